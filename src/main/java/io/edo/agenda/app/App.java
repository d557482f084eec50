/*
 * Sets up the agenda application and drives data sync and widget refresh. At startup it sets the
 * backend host, starts crash reporting, tags reports with the signed-in user, loads remote config
 * defaults and re-sends the push token. Static helpers chain a full sync: pending retries, pages,
 * the home container, calendars, then optionally the user. Screens get that sync wrapped in an
 * offline check and a loading indicator. Sync completion, login, going to the background and
 * finished socket work all end in updateWidgets, which redraws nine widget providers and refreshes
 * the today and local notifications.
 */
package io.edo.agenda.app;

import androidx.annotation.NonNull;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import io.edo.agenda.R;
import io.edo.agenda.app.login.LoginActivity;
import io.edo.agenda.db.EPageDAO;
import io.edo.agenda.utils.AgendaRecoveryUtils;
import io.edo.agenda.utils.LocalNotificationManager;
import io.edo.agenda.widgets.JournalWidgetProvider;
import io.edo.agenda.widgets.MinimalJournalWidgetProvider;
import io.edo.agenda.widgets.MinimalNotesWidgetProvider;
import io.edo.agenda.widgets.MinimalProjectsWidgetProvider;
import io.edo.agenda.widgets.MinimalTaskListsWidgetProvider;
import io.edo.agenda.widgets.MonthlyWidgetProvider;
import io.edo.agenda.widgets.NotesWidgetProvider;
import io.edo.agenda.widgets.ProjectsWidgetProvider;
import io.edo.agenda.widgets.TaskListsWidgetProvider;
import io.edo.api.edo.EMainSocket;
import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.ERequest;
import io.edo.api.edo.support.EResponse;
import io.edo.db.ECalendarDAO;
import io.edo.db.EContainerDAO;
import io.edo.db.EEventDAO;
import io.edo.db.EUserDAO;
import io.edo.db.support.CurrentUser;
import io.edo.db.support.DBManager;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.utils.EUIUtils;
import io.edo.ui.utils.eLog;
import io.edo.utils.AndroidOS;
import io.edo.utils.CompletionListener;
import io.edo.utils.EUtils;
import io.edo.utils.Lists;
import io.fabric.sdk.android.Fabric;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class App extends io.edo.edomobile.App
{
   /**
    * Assigned in onCreate; getRemoteConfigValue relies on onCreate having run first.
    */
   private FirebaseRemoteConfig mFirebaseRemoteConfig;

   @Override
   public void onCreate()
   {
      // The host name, unless the setting backend.host points the app at another server.
      ERequest.HOST_PRODUCTION = System.getProperty("backend.host", "api.example");

      // Crash reporting is started before super.onCreate runs, so it is already active during the
      // superclass setup.
      Fabric.with(this, new Crashlytics());

      super.onCreate();

      // Id, name and email are attached only when a user is already authenticated at launch; a
      // later login does not pass through this block.
      if (CurrentUser.isAuthenticated())
      {
         Crashlytics.setUserIdentifier(CurrentUser.getId());
         Crashlytics.setUserName(CurrentUser.getFullName());
         Crashlytics.setUserEmail(CurrentUser.getEmailAddress());
      }

      // Setup remote config
      FirebaseApp.initializeApp(this);
      mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
      FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
            .setDeveloperModeEnabled(false)
            .build();
      mFirebaseRemoteConfig.setConfigSettings(configSettings);
      // The XML defaults make the keys defined there readable before any fetch succeeds, and they
      // stay in effect if fetches fail.
      mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

      // Sending device token at start
      ServiceFirebaseMessaging.sendLastPushTokenId(this);

      eLog.i("DEVICE", "ID " + AndroidOS.getDeviceId(this));
   }

   @Override
   public void startLoginActivity()
   {
      LoginActivity.start(this);
   }


   /**
    * Fetches with a 5-second cache, so calls within 5 seconds of a completed fetch may be answered
    * from cache. The listener is called after both success and failure with the same config
    * object; only success activates new values.
    */
   public void getRemoteConfigValue(final CompletionListener<FirebaseRemoteConfig> completionListener)
   {
      long cacheExpiration = 5L; // seconds
      // With developer mode on, the cache age drops to 0 and every call goes to the server;
      // onCreate builds the settings with it off.
      if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled())
      {
         cacheExpiration = 0;
      }

      mFirebaseRemoteConfig
            .fetch(cacheExpiration)
            .addOnCompleteListener(new OnCompleteListener<Void>()
            {
               @Override
               public void onComplete(@NonNull Task<Void> task)
               {
                  if (task.isSuccessful())
                  {
                     eLog.i("FIREBASE_REMOTE_CONFIG", "Fetch Succeeded");
                     // Activation is what makes fetched values visible to getters; until then they
                     // stay pending.
                     mFirebaseRemoteConfig.activateFetched();
                  }
                  else
                  {
                     eLog.w("FIREBASE_REMOTE_CONFIG", "Fetch ERROR");
                  }
                  completionListener.onComplete(mFirebaseRemoteConfig);
               }
            });
   }

   /**
    * After the superclass handling, writes the user's email, id and device id to the Crashlytics
    * log, then records a synthetic exception. Failures inside the try block are only printed and
    * are not passed to the caller.
    */
   @Override
   public void sendCrashLog(String className, String methodName)
   {
      super.sendCrashLog(className, methodName);

      try
      {
         // Crashlytics
         Crashlytics.log("***********\n" +
               "User: \n\n" + CurrentUser.getEmailAddress() + "\n\n" +
               "***********\n\n" +
               "***********\n" +
               "User Id: \n\n" + CurrentUser.getId() + "\n\n" +
               "***********\n\n" +
               "***********\n" +
               "Device ID: \n\n" + AndroidOS.getDeviceId(this) + "\n\n" +
               "***********\n\n");

         Exception crashException = new Exception();
         StackTraceElement crashElement = new StackTraceElement(className, methodName, "", 0);
         StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
         List<StackTraceElement> callStack = new ArrayList<>();

         callStack.add(crashElement);

         if (stackTraceElements != null && stackTraceElements.length > 0)
         {
            // The current thread's stack follows, including this method's own frames, so the
            // report shows both the named method and where sendCrashLog was called from.
            callStack.addAll(Lists.newList(stackTraceElements));
         }

         crashException.setStackTrace(callStack.toArray(new StackTraceElement[callStack.size()]));

         Crashlytics.logException(crashException);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Push token, superclass login handling and widget refresh happen only for an authenticated
    * user; otherwise the call does nothing.
    */
   @Override
   public void onLoginComplete()
   {
      if (CurrentUser.isAuthenticated())
      {
         // Sending device token
         ServiceFirebaseMessaging.sendLastPushTokenId(this);

         super.onLoginComplete();
         updateWidgets();
      }
   }

   // UTILITIES
   public static void initializeData(BaseServerDAO.WebTransaction transaction)
   {
      // When the recovery helper returns true, this call stops, and its listener later re-enters
      // initializeData, which repeats the check. Only a false return starts the sync with
      // initialization set, which skips the user fetch.
      if (!AgendaRecoveryUtils.doRecovery(new CompletionListener<Boolean>()
      {
         @Override
         public void onComplete(Boolean value)
         {
            App.initializeData(transaction);
         }
      }))
      {
         App.syncAllData(true, new BaseServerDAO.WebTransaction()
         {
            @Override
            public void onComplete(EResponse response)
            {
               // onLoginComplete runs before the caller is notified, so the push token, login
               // handling and widgets are current when the transaction fires.
               getInstance().onLoginComplete();
               transaction.onComplete(response);
            }
         });
      }
   }

   /**
    * When offline, the dialog's retry runnable calls this method again and nothing else happens
    * now. Otherwise the full chain runs with the user refresh included, then widgets update, the
    * indicator closes and the optional transaction gets the final response.
    */
   public static void syncAllData(final BaseActivity baseActivity, final BaseServerDAO.WebTransaction transaction)
   {
      if (EUIUtils.isInternetOffDialog(baseActivity, new Runnable()
      {
         @Override
         public void run()
         {
            App.syncAllData(baseActivity, transaction);
         }
      }, null))
      {
         return;
      }

      baseActivity.loading.show(R.string.loading, R.string.sync);
      syncAllData(false, new BaseServerDAO.WebTransaction()
      {
         @Override
         public void onComplete(final EResponse response)
         {
            updateWidgets();

            // Dismissed through runOnUiThread so the view is touched on the main thread whichever
            // thread delivers the completion.
            baseActivity.runOnUiThread(new Runnable()
            {
               @Override
               public void run()
               {
                  baseActivity.loading.dismiss();
               }
            });

            if (transaction != null)
            {
               transaction.onComplete(response);
            }
         }
      });
   }

   /**
    * Same offline check and loading flow as syncAllData, but only calendars are synced, inside an
    * asynchronous database transaction.
    */
   public static void syncAllCalendarData(final BaseActivity baseActivity, final BaseServerDAO.WebTransaction transaction)
   {
      if (EUIUtils.isInternetOffDialog(baseActivity, new Runnable()
      {
         @Override
         public void run()
         {
            App.syncAllCalendarData(baseActivity, transaction);
         }
      }, null))
      {
         return;
      }

      baseActivity.loading.show(R.string.loading, R.string.sync);
      DBManager.async(new DBManager.Transaction()
      {
         @Override
         public void execute(Realm realm)
         {
            new ECalendarDAO().syncAllData(realm, new BaseServerDAO.WebTransaction()
            {
               @Override
               public void onComplete(EResponse response)
               {
                  updateWidgets();

                  baseActivity.runOnUiThread(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        baseActivity.loading.dismiss();
                     }
                  });

                  if (transaction != null)
                  {
                     transaction.onComplete(response);
                  }
               }
            });
         }
      });
   }

   /**
    * Each step starts from the previous step's completion and ignores that response, so
    * transaction gets only the last one: the user fetch's, or the calendar sync's when
    * initialization is true. transaction is called without a null check and must be non-null.
    */
   private static void syncAllData(final boolean initialization, final BaseServerDAO.WebTransaction transaction)
   {
      // NOTE: each data re-sync reset the reSync required flag
      EMainSocket.getInstance().requireResyncData = false;

      DBManager.sync(new DBManager.Transaction()
      {
         @Override
         public void execute(Realm realm)
         {
            // Retrying failed updates if necessary
            EUtils.retryFailedOperations(realm);

            new EPageDAO().dropAllAndReget(realm, new BaseServerDAO.WebTransaction()
            {
               @Override
               public void onComplete(EResponse response)
               {
                  new EContainerDAO().getContainerByKind("edo#home", new BaseServerDAO.WebTransaction()
                  {
                     @Override
                     public void onComplete(EResponse response)
                     {
                        // Calendar sync gets its own asynchronous transaction instead of reusing
                        // the realm of the outer synchronous one.
                        DBManager.async(new DBManager.Transaction()
                        {
                           @Override
                           public void execute(Realm realm)
                           {
                              new ECalendarDAO().syncAllData(realm, new BaseServerDAO.WebTransaction()
                              {
                                       @Override
                                       public void onComplete(EResponse response)
                                       {
                                          if (!initialization)
                                          {
                                             new EUserDAO().getUser(new BaseServerDAO.WebTransaction()
                                             {
                                                @Override
                                                public void onComplete(EResponse response)
                                                {
                                                   transaction.onComplete(response);
                                                }
                                             });
                                          }
                                          else
                                          {
                                             transaction.onComplete(response);
                                          }
                                       }
                              });
                           }
                        });
                     }
                  });
               }
            });
         }
      });
   }
   // END UTILITIES

   // NOTIFICATION MANAGEMENT
   @Override
   public void onBecameBackground()
   {
      // Widgets are redrawn every time the app goes to the background, not only after syncs.
      super.onBecameBackground();

      // Resets the checked days
      EEventDAO.resetCheckedDays(true);

      updateWidgets();

      BaseActivity.resetInternetBanner();
   }

   /**
    * Finished socket work triggers the same widget refresh as a database change.
    */
   @Override
   public void onSocketEndWork()
   {
      super.onSocketEndWork();

      onDatabaseUpdated();
   }

   public void onDatabaseUpdated()
   {
      // Updating widgets
      updateWidgets();
   }

   /**
    * Static so sync callbacks can call it without an instance; getInstance supplies the context
    * for each provider. Order: widgets, then the today notification, then the local notification
    * schedule.
    */
   public static void updateWidgets()
   {
      // Updating widgets
      JournalWidgetProvider.updateWidget(getInstance());
      MinimalJournalWidgetProvider.updateWidget(getInstance());
      ProjectsWidgetProvider.updateWidget(getInstance());
      MinimalProjectsWidgetProvider.updateWidget(getInstance());
      TaskListsWidgetProvider.updateWidget(getInstance());
      MinimalTaskListsWidgetProvider.updateWidget(getInstance());
      NotesWidgetProvider.updateWidget(getInstance());
      MinimalNotesWidgetProvider.updateWidget(getInstance());
      MonthlyWidgetProvider.updateWidget(getInstance());

      // Updating today notification
      NotificationActionsReceiver.showTodayNotification();

      // Sets the time schedule for notifications
      LocalNotificationManager.asyncLoadNotifications();
   }

   @Override
   public void onTerminate()
   {
      super.onTerminate();

      BaseActivity.resetInternetBanner();
   }
   // END NOTIFICATION MANAGEMENT

   @Override
   public String getGoogleServerClientId()
   {
      return "YOUR_GOOGLE_SERVER_CLIENT_ID.apps.googleusercontent.com";
   }

   @Override
   public int getNotificationIconResource()
   {
      return R.mipmap.ic_not_icon;
   }
}
