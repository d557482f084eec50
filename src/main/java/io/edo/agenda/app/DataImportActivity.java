/*
 * Lets the user choose where imported content goes: a day picked on a calendar, or a project of
 * the home container picked from a list. A choice is stored in day or parent and confirmed in a
 * dialog; confirming calls processExtras, which shows a saving indicator and defers to the
 * superclass. When exactly one resource arrives, addContent attaches it to that day's page,
 * creating the page if needed, or to the project. processResponse then shows a result dialog that
 * closes the screen. Each tab method clears the other tab's choice.
 */
package io.edo.agenda.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.sydalio.android.Sydalio;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import io.edo.agenda.R;
import io.edo.agenda.db.EPageDAO;
import io.edo.agenda.ui.utils.AgendaIcons;
import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.EResponse;
import io.edo.db.EContainer;
import io.edo.db.EContainerDAO;
import io.edo.db.EContentDAO;
import io.edo.db.EResource;
import io.edo.db.support.CurrentUser;
import io.edo.db.support.DBManager;
import io.edo.edomobile.BaseActivity;
import io.edo.edomobile.DataImportBaseActivity;
import io.edo.ui.adapters.SimpleMenuAdapter;
import io.edo.ui.dialogs.EdoDialog;
import io.edo.ui.utils.EUIUtils;
import io.edo.ui.utils.Toasts;
import io.edo.ui.views.TextViews;
import io.edo.utils.Colors;
import io.edo.utils.Lists;
import io.edo.utils.MSDate;
import io.edo.utils.Strings;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DataImportActivity extends DataImportBaseActivity
{
   @BindView(R.id.tv_title) public TextView tvTitle;
   @BindView(R.id.tv_subtitle) public TextView tvSubtitle;
   @BindView(R.id.bt_dayPicker) public Button btDayPicker;
   @BindView(R.id.ll_dayPicker) public LinearLayout llDayPicker;
   @BindView(R.id.bt_projectPicker) public Button btProjectPicker;
   @BindView(R.id.ll_projectPicker) public LinearLayout llProjectPicker;
   @BindView(R.id.my_recycler_view) public RecyclerView recyclerView;
   @BindView(R.id.datePicker) public MaterialCalendarView datePicker;
   @BindView(R.id.bt_done) public Button btDone;

   SimpleMenuAdapter adapter;

   /**
    * Midnight of the chosen date in milliseconds, or null; addContent checks it before parent, so
    * a day choice takes precedence.
    */
   Long day = null;
   /**
    * Chosen project, or null after the day tab is selected.
    */
   EResource parent = null;
   /**
    * Home projects sorted newest mDate first; replaced by an empty list when there are none.
    */
   List<EResource> projects = new ArrayList<>();
   /**
    * Name of the chosen day or project, shown under the saving indicator and in the success
    * message.
    */
   String selectedItemTitle = "";

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Without a signed-in user the screen closes after a retry error, before any picker is set
      // up.
      if (!CurrentUser.isAuthenticated())
      {
         // UI
         Toasts.show(Strings.get(R.string.errorRetry), Toasts.Duration.LONG);

         finish();
         return;
      }

      // UI SETUP
      Sydalio.setText(tvTitle, Strings.get(R.string.addTo) + "...");

      // LISTENERS
      btDayPicker.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            selectDayPicker();
         }
      });
      btProjectPicker.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            selectProjectPicker();
         }
      });

      // UI SETUP
      setupDayPicker();
      // Both pickers are built before the day tab is selected, so the day tab is the default and
      // the project list is ready if the user switches.
      setupProjectPicker();

      // UI
      selectDayPicker();
   }

   /**
    * The indicator is shown before superclass processing starts and is dismissed later in
    * processResponse or onResourcesNotFound.
    */
   @Override
   public void processExtras()
   {
      // DB & UI
      loading.show(Strings.get(R.string.saving), selectedItemTitle);

      super.processExtras();
   }

   /**
    * Only a single resource is imported: 1 goes to addContent, while 0 or, say, 3 resources are
    * handled as none found and the screen closes.
    */
   @Override
   public void onResourcesFound(List<EResource> resources)
   {
      if (Lists.size(resources) == 1)
      {
         addContent(resources.get(0));
      }
      else
      {
         onResourcesNotFound();
      }
   }

   /**
    * Closes without any message: the indicator is dismissed and the activity finished.
    */
   @Override
   public void onResourcesNotFound()
   {
      loading.dismiss();

      finish();
   }

   /**
    * Does nothing when neither day nor parent is set.
    */
   public void addContent(final EResource content)
   {
      // STORE
      if (day != null)
      {
         // The chosen day is turned into a page date and looked up; an existing page simply
         // receives the content.
         long pageDate = EResource.convertToPageDate(day);
         final EPageDAO pageDao = new EPageDAO();
         final EContentDAO contentDao = new EContentDAO();

         final BaseServerDAO.WebTransaction transaction = new BaseServerDAO.WebTransaction()
         {
            @Override
            public void onComplete(EResponse response)
            {
               processResponse(response);
            }
         };

         EResource existingPage = pageDao.findPage(getDB(), pageDate).findFirst();
         if (existingPage != null)
         {
            contentDao.addContent(getDB(), existingPage.getId(), content, transaction);
         }
         else
         {
            // Non-file content is handed to createNewPage together with the new page in a single
            // call.
            if (!content.isFile())
            {
               pageDao.createNewPage(getDB(), content, pageDate, transaction);
            }
            else
            {
               // Files need a connection here: the offline dialog's first runnable retries
               // addContent, the second closes the screen.
               if (EUIUtils.isInternetOffDialog(c, new Runnable()
               {
                  @Override
                  public void run()
                  {
                     addContent(content);
                  }
               }, new Runnable()
               {
                  @Override
                  public void run()
                  {
                     finish();
                  }
               }))
               {
                  return;
               }

               final long finalPageDate = pageDate;
               // For files the page is created empty first; once that completes, a fresh async
               // transaction finds the page again by the same date and adds the content to it,
               // ending in the shared transaction.
               pageDao.createNewPage(getDB(), null, pageDate, new BaseServerDAO.WebTransaction()
               {
                  @Override
                  public void onComplete(EResponse response)
                  {
                     DBManager.async(new DBManager.Transaction()
                     {
                        @Override
                        public void execute(Realm realm)
                        {
                           EResource page = pageDao.findPage(realm, finalPageDate).findFirst();
                           new EContentDAO().addContent(realm, page.getId(), content, transaction);
                        }
                     });
                  }
               });
            }
         }
      }
      else if (parent != null)
      {
         EContentDAO contentDao = new EContentDAO();
         BaseServerDAO.WebTransaction transaction = new BaseServerDAO.WebTransaction()
         {
            @Override
            public void onComplete(EResponse response)
            {
               processResponse(response);
            }
         };

         // Project target: the content is added directly under the project's id.
         contentDao.addContent(getDB(), parent.getId(), content, transaction);
      }
   }

   /**
    * Posted to the UI thread because it dismisses the indicator and shows dialogs while being
    * called from data-layer completions. Both outcomes show a dialog whose positive button
    * finishes the screen; success shows the addedTo text followed by selectedItemTitle, failure
    * the retry error.
    */
   public void processResponse(final EResponse eResponse)
   {
      c.runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            loading.dismiss();

            if (eResponse.isOK())
            {
               String message = Strings.get(R.string.addedTo) + " " + selectedItemTitle;

               final EdoDialog dialog = new EdoDialog(c, true);

               dialog.setMessage(message);
               dialog.setOnPositiveClickListener(new View.OnClickListener()
               {
                  @Override
                  public void onClick(View v)
                  {
                     dialog.dismiss();
                     c.finish();
                  }
               });
               dialog.show();
            }
            else
            {
               final EdoDialog dialog = new EdoDialog(c, true);

               dialog.setMessage(R.string.errorRetry);
               dialog.setOnPositiveClickListener(new View.OnClickListener()
               {
                  @Override
                  public void onClick(View v)
                  {
                     dialog.dismiss();
                     c.finish();
                  }
               });
               dialog.show();
            }
         }
      });
   }

   // CONTEXT
   @Override
   public BaseActivity.ActivityStyle getActivityStyleType()
   {
      return BaseActivity.ActivityStyle.noActionBar;
   }

   @Override
   public boolean forceLightTheme()
   {
      return true;
   }

   @Override
   public int getLayoutRes()
   {
      return R.layout.activity_data_import;
   }

   // UI
   public void selectDayPicker()
   {
      // Switching to the day tab clears any chosen project; the active tab button is fully opaque,
      // while the other is dimmed to 0.3 and its panel hidden.
      parent = null;

      btDayPicker.setAlpha(1);
      llDayPicker.setVisibility(View.VISIBLE);

      btProjectPicker.setAlpha(0.3f);
      llProjectPicker.setVisibility(View.GONE);

      Sydalio.setText(tvSubtitle, R.string.selectDate);
   }

   // DAY PICKER
   public void setupDayPicker()
   {
      // The calendar starts on today's date, and the Done button below confirms the day choice
      // through addToDay.
      datePicker.setSelectedDate(new Date());
      datePicker.setBackgroundColor(0);
      datePicker.setSelectionColor(Colors.get(R.color.colorAccent));
      datePicker.setArrowColor(Colors.get(R.color.tintColorPrimary));
      datePicker.setHeaderTextAppearance(R.style.Base_Dark_Widget_MaterialCalendarView_TextAppearance_Header);
      datePicker.setWeekDayTextAppearance(R.style.Base_Dark_Widget_MaterialCalendarView_TextAppearance_WeekDay);
      datePicker.setDateTextAppearance(R.style.Base_Dark_Widget_MaterialCalendarView_TextAppearance_Date);

      btDone.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            addToDay();
         }
      });

      TextViews.setDefaultBoldTypeface(btDone);
   }

   public void addToDay()
   {
      // The selected date is cut to midnight by withTime(0, 0), so any time on the same date
      // yields the same day value; the title is the today string for the current date, otherwise
      // the date's text.
      Date initialDate = datePicker.getSelectedDate().getDate();
      final MSDate date = new MSDate(initialDate.getTime()).withTime(0, 0);

      day = date.toMillis();
      selectedItemTitle = date.isToday() ? Strings.get(R.string.today) : date.toString();

      String message = Strings.get(R.string.addToQuestion, selectedItemTitle);

      final EdoDialog dialog = new EdoDialog(c, false);

      dialog.setTitle(selectedItemTitle);
      dialog.setMessage(message);
      dialog.setCancelable(false);
      dialog.setOnPositiveClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(final View view)
         {
            // While offline, the retry runnable re-runs this same click handler with the same view
            // and the other runnable closes the screen; only with a connection is the dialog
            // dismissed and processing started.
            if (EUIUtils.isInternetOffDialog(c, new Runnable()
            {
               @Override
               public void run()
               {
                  onClick(view);
               }
            }, new Runnable()
            {
               @Override
               public void run()
               {
                  finish();
               }
            }))
            {
               return;
            }

            dialog.dismiss();
            processExtras();
         }
      });
      dialog.setOnNegativeClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
         }
      });
      dialog.show();
   }

   // PROJECT PICKER
   public void selectProjectPicker()
   {
      // Mirror of selectDayPicker: clears the chosen day and shows the project list.
      day = null;

      btDayPicker.setAlpha(0.3f);
      llDayPicker.setVisibility(View.GONE);

      btProjectPicker.setAlpha(1);
      llProjectPicker.setVisibility(View.VISIBLE);

      Sydalio.setText(tvSubtitle, R.string.projects);
   }

   public void setupProjectPicker()
   {
      final List<SimpleMenuAdapter.Item> values = new ArrayList<>();

      // Layout Mgr
      recyclerView.setLayoutManager(new LinearLayoutManager(c));

      // Projects come from the home container in the local database; with no home or no projects
      // the list stays empty.
      final EContainer home = new EContainerDAO().homeQuery(getDB()).findFirst();

      if (home != null && Lists.size(home.getProjects()) > 0)
      {
         projects.clear();
         // Sorted by mDate descending, so the most recent project is listed first.
         projects.addAll(DBManager.toRealmResults((RealmList) home.getProjects()).sort("mDate", Sort.DESCENDING));

         for (final EResource project : projects)
         {
            // Each row's background is the project's color from getUIColor, given the background
            // color; its icon is drawn in the contrasting color so it stays visible.
            int projectColor = project.getUIColor(Colors.get(R.color.backgroundColor));

            values.add(new SimpleMenuAdapter.Item(AgendaIcons.projectThin(Colors.getContrastColor(projectColor), null),
                                                  project.getTitle(),
                                                  new Runnable()
                                                  {
                                                     @Override
                                                     public void run()
                                                     {
                                                        addToParent(project);
                                                     }
                                                  }).setBackgroundColor(projectColor));
         }
      }
      else
      {
         // Without projects
         projects = new ArrayList<>();
      }

      adapter = new SimpleMenuAdapter(values, true);
      recyclerView.setAdapter(adapter);
   }

   public void addToParent(final EResource parent)
   {
      // Same confirmation flow as addToDay, but stores the project in parent and uses its title.
      this.parent = parent;
      selectedItemTitle =  parent.getTitle();

      String message = Strings.get(R.string.addToQuestion, selectedItemTitle);

      final EdoDialog dialog = new EdoDialog(c, false);

      dialog.setTitle( selectedItemTitle);
      dialog.setMessage(message);
      dialog.setCancelable(false);
      dialog.setOnPositiveClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(final View view)
         {
            if (EUIUtils.isInternetOffDialog(c, new Runnable()
            {
               @Override
               public void run()
               {
                  onClick(view);
               }
            }, new Runnable()
            {
               @Override
               public void run()
               {
                  finish();
               }
            }))
            {
               return;
            }

            dialog.dismiss();
            processExtras();
         }
      });
      dialog.setOnNegativeClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
         }
      });
      dialog.show();
   }

   @Override
   protected void attachBaseContext(Context newBase)
   {
      // The base context is wrapped so strings resolved through it come from Sydalio.
      super.attachBaseContext(Sydalio.wrap(newBase));
   }
}
