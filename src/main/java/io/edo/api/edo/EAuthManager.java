/*
 * Handles sign-in with the Edo server: email sign-up, password and Google login, refreshing
 * tokens, premium subscription calls and logout. Each login-style call posts a serialized
 * LoginInput and, on a 200, parses the body into a LoginResult. It then hands that to complete,
 * which stores the user, possibly the home container, and both tokens. The access token is cached
 * in a static field backed by Shared Preferences; getHeaders reads it for authenticated calls, and
 * on a 401 several calls refresh it through refreshAccessToken and retry. State-based sign-up
 * needs getSignUpState before completeSignUp, because both use the static lastSignupState.
 */
package io.edo.api.edo;

import android.content.Context;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.gson.JsonElement;

import io.edo.api.edo.support.ERequest;
import io.edo.db.EActivity;
import io.edo.db.EContact;
import io.edo.db.EContainer;
import io.edo.db.EContainerDAO;
import io.edo.db.EResource;
import io.edo.db.EUserDAO;
import io.edo.db.support.CurrentUser;
import io.edo.db.support.DBManager;
import io.edo.db.support.EEntity;
import io.edo.edomobile.App;
import io.edo.edomobile.MainSocketService;
import io.edo.ui.utils.eLog;
import io.edo.utils.AndroidOS;
import io.edo.utils.AppUtils;
import io.edo.utils.HttpRequests;
import io.edo.utils.JsonParser;
import io.edo.utils.MSDate;
import io.edo.utils.Preferences;
import io.edo.utils.Strings;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.HashMap;

public class EAuthManager {
    /**
     * Key of the recovery-mode flag, read and written only through the recovery preferences by
     * isRecoveryModeEnabled and setRecoveryModeEnabled.
     */
    private static final  String KEY_RECOVERY_LOGIN = "isRecoveryLogin";

    /**
     * The static resource URLs
     */
    public static final String URL_PATH_AUTH_SERVICE =  "/auth/service";
    public static final String URL_PATH_SERVICE =  "/service";
    public static final String URL_PATH_SUCCESS =  "/success";
    public static final String URL_PATH_LOGIN =  "/auth/login";
    public static final String URL_PATH_AUTH_EMAIL =  "/auth/email";
    public static final String URL_PATH_LOGOUT = "/auth/logout";
    public static final String URL_PATH_SUBSCRIBE = "/auth/subscribe";
    public static final String URL_PATH_UNSUBSCRIBE = "/auth/unsubscribe";
    public static final String URL_PATH_ACTIVATE = "/auth/activate";
    public static final String URL_PATH_SIGNUP = "/auth/signup";

    /**
     * The params for {@Link io.edo.api.edo.support.ERequest}
     */
    public static final String VALUE_SERVICEID = "serviceId";
    public static final String VALUE_STATE = "state";
    public static final String VALUE_CONFIGURE = "configure";
    public static final String VALUE_KEEP = "keep";
    public static final String VALUE_AUTHENTICATION_CODE = "authentication_code";
    public static final String VALUE_TOKEN = "token";

    /**
     * The URL of success page on Edo server
     * @return {@Link java.lang.String}
     */
    public static String URL_SERVICE_SUCCESS(){
        // Built on every call from ERequest.URL(), so it follows the current base URL, ending in
        // "/service/success".
        return ERequest.URL() + URL_PATH_SERVICE + URL_PATH_SUCCESS;
    }

    /**
     * The google and password policy constants
     */
    public static final String WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
    public static final String SERVICE_GOOGLE = "google";
    public static final String SERVICE_EDO = "edo";
    public static final String SERVICE_ONEDRIVE= "onedrive";
    /**
     * Index 0 (profile) and index 1 (email) are read by position in GOOGLE_WEB_SCOPE and
     * getGoogleApiClient, so their order matters.
     */
    public static final String[] GOOGLE_LOGIN_OAUTH_SCOPES = {"https://www.googleapis.com/auth/userinfo.profile", "https://www.googleapis.com/auth/userinfo.email"};
    public static final String[] GOOGLE_CALENDAR_READ_ONLY_OAUTH_SCOPES = {"https://www.googleapis.com/auth/calendar.readonly"};
    public static final String[] GOOGLE_CALENDAR_READ_WRITE_OAUTH_SCOPES = {"https://www.googleapis.com/auth/calendar"};
    /**
     * Yields "oauth2:server:client_id:" + client id + ":api_scope:" followed by the profile and
     * email scopes separated by one space.
     */
    public static final String GOOGLE_WEB_SCOPE = "oauth2:server:client_id:" + WEB_CLIENT_ID + ":api_scope:" + GOOGLE_LOGIN_OAUTH_SCOPES[0] + " " + GOOGLE_LOGIN_OAUTH_SCOPES[1];
    /**
     * Requires at least one digit, one lowercase and one uppercase letter, no whitespace anywhere,
     * and 8 or more characters: "Passw0rd" matches, "password1" fails for lack of an uppercase
     * letter.
     */
    public static final String PASSWORD_REGEX = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{8,}$";

    /**
     * Set by getSignUpState after a 200 with a parsable body, sent by completeSignUp, and reset to
     * null when completeSignUp gets a 404.
     */
    private static String lastSignupState = null;

    /**
     * Completes the logged-in user profile by saving in Shared Preferences {@link Preferences}
     * the user's tokens {@link #setTokens(String, String)} and in the local database the new {@link EContact} and the home {@link EContainer}
     * @param result a {@link LoginResult} instance
     * @return the result code of the operation
     */
    public static int complete(Realm realm, LoginResult result) {
        // A null result, which LoginResult.fromJson returns for an empty body, yields 500 without
        // touching the database or the tokens.
        if (result!=null) {
            EContact curUser = result.user;
            curUser.setCurrentUser(true);
            EUserDAO.saveCurrentUser(realm, curUser);
            CurrentUser.saveSuggestedEmail(curUser.getEmailAddress());
            // Outside recovery mode the server's home container is always upserted; in recovery
            // mode it is upserted only when no local home exists, so a home kept by recoveryLogout
            // is not replaced.
            if(saveNewHomeContainer(realm)){
                EContainerDAO containerDao = new EContainerDAO(true);
                containerDao.upsert(realm, result.home);
            }
            // Tokens are stored last, and 200 is returned whatever the DAO calls did.
            setTokens(result.access_token, result.refresh_token);
            return 200;
        } else
            return 500;
    }

    /**
     * Returns true outside recovery mode. In recovery mode it returns true only when homeQuery
     * finds zero containers; for example, after recoveryLogout kept one home, it returns false.
     */
    public static boolean saveNewHomeContainer(Realm realm){
        if(isRecoveryModeEnabled()) {
            EContainerDAO containerDao = new EContainerDAO(true);
            RealmResults<EContainer> homeContainers = containerDao.homeQuery(realm).findAll();
            if (homeContainers.size() == 0) return true;
            return false;
        }
        return true;
    }

    /**
     * In-memory copy of the stored access token; null means not loaded yet or cleared, so
     * getAccessToken reads preferences again. setTokens and clearLocalData keep it in step with
     * the stored value.
     */
    private static String accessToken;

    public static String getAccessToken(){
        // When no token is stored the field stays null, and preferences are read again on the next
        // call.
        if(accessToken == null)
            accessToken = new Preferences().getString(PREF_ACCESS_TOKEN, null);
        return accessToken;
    }

    /**
     * Builds a new map on every call: empty when there is no token, so the request goes out
     * without authorization; otherwise a single "Authorization: Bearer <token>" entry.
     */
    public static HashMap getHeaders(){
        HashMap<String, String> headers = new HashMap<>();
        String accessToken=getAccessToken();
        if(accessToken != null)
            headers.put("Authorization", "Bearer " + accessToken);
        return headers;
    }

    /**
     * The Shared Preferences keys constants
     */
    public static final String PREF_ACCESS_TOKEN = "ACCESS_TOKEN";
    public static final String PREF_REFRESH_TOKEN = "REFRESH_TOKEN";

    /**
     * Return the single refresh token saved in Shared Preferences
     * @return {@Link String}
     */
    public static String getRefreshToken(){
        // Not cached: each call reads the preference, so a value replaced by setTokens or cleared
        // by clearLocalData is seen at once.
        return new Preferences().getString(PREF_REFRESH_TOKEN, null);
    }

    /**
     * Save the tokens in Shared Preferences and in the static
     * @param accessToken new Access token
     * @param refreshToken new Refresh token
     */
    private static void setTokens(String accessToken, String refreshToken){
        // A null value skips its write, so the previously stored token stays in preferences; a
        // null refresh token is also reported as a crash log. The cache is assigned even when
        // accessToken is null, and the next getAccessToken then reloads the old stored token.
        Preferences pref = new Preferences();
        if(accessToken != null) pref.put(PREF_ACCESS_TOKEN, accessToken);
        if(refreshToken != null) pref.put(PREF_REFRESH_TOKEN, refreshToken);
        else {
            App.getInstance().sendCrashLog("SET_REFRESH_TOKEN_NULL", "Try to save a null refresh token");
        }
        EAuthManager.accessToken = accessToken;
    }

    /**
     * Posts to the same sign-up endpoint with defer_verification set, and on a 200 with a body
     * logs the user in at once through complete. The HTTP code is returned rather than complete's
     * result, so a 200 with an empty body still returns 200 although nothing was saved.
     */
    public static int signUp2ndVerification(Context context, Realm realm, String full_name, String email, String password) {
        LoginInput lInput=new LoginInput(context, email, password);
        lInput.full_name = full_name;
        lInput.defer_verification = true;

        HttpRequests.Response response=HttpRequests.execute().post(ERequest.URL() + URL_PATH_SIGNUP, null, lInput.toJson());

        if(response.code==200) {
            LoginResult result = LoginResult.fromJson(response.content);
            if (result != null) {
                complete(realm, result);
            }
        }

        return response.code;
    }

    /**
     * Posts sign-up with defer_verification left false and only remembers the returned state for
     * completeSignUp; nothing is saved locally and the tokens are not touched.
     */
    public static int getSignUpState(Context context, String full_name, String email, String password) {
        LoginInput lInput=new LoginInput(context, email, password);
        lInput.full_name = full_name;

        HttpRequests.Response response=HttpRequests.execute().post(ERequest.URL() + URL_PATH_SIGNUP, null, lInput.toJson());

        if(response.code==200) {
            LoginResult result = LoginResult.fromJson(response.content);
            if(result!=null) {
                lastSignupState = result.state;
            }
        }

        return response.code;
    }

    /**
     * Sends lastSignupState as the "state" parameter of a GET to the login path. A 404 clears the
     * state so it is not sent again; a 200 returns complete's 200 or 500; any other code is
     * returned with the state kept for a later retry.
     */
    public static int completeSignUp(final Realm realm) {
        HttpRequests.Response response= HttpRequests.execute().get(ERequest.URL() + URL_PATH_LOGIN, new HashMap<String,String>() {{
            put(EAuthManager.VALUE_STATE, lastSignupState);
        }});

        if(response.code==404) {
            lastSignupState=null;
            return response.code;
        }

        if(response.code==200) {
            return complete(realm, LoginResult.fromJson(response.content));
        }

        return response.code;
    }

    /**
     * Check if the password typed by the user is not empty and has at least 8 characters.
     * @param password a password
     * @return true if it is valid, else false
     */
    public static boolean isValidPassword(String password){
        // Checks only that the password is non-empty and at least 8 characters long: "abcdefgh"
        // passes here.
        if(Strings.isEmpty(password)) return false;
        if(password.length() >= 8) return true;
        return false;
    }

    public static int resendConfirmationEmail ()
    {
        // Authenticated GET returning only the status code; unlike the subscription calls, it does
        // not refresh the token on a 401.
        return HttpRequests.execute().get(ERequest.URL() + EAuthManager.URL_PATH_AUTH_EMAIL, null, getHeaders()).code;
    }

    /**
     * Execute the login call.
     * Get the two tokens if the call is successful
     * @param username The username of the user
     * @param password The plain text password of the user
     * @return the result code of the login
     */
    public static int login (Context context, Realm realm, String username, String password)
    {
        // LoginInput sets service "edo" and attaches device details without a push id; only a 200
        // reaches complete, and other codes are returned unchanged.
        LoginInput lInput=new LoginInput(context, username, password);

        HttpRequests.Response response=HttpRequests.execute().post(ERequest.URL() + URL_PATH_LOGIN, null, lInput.toJson());

        if(response.code==200) {
            return complete(realm, LoginResult.fromJson(response.content));
        }

        return response.code;
    }


    /**
     * Continue Google OAuth2 flow toward Edo server by completing the
     * authentication with the new authentication token.
     * If the User registration went successfull, completes the user profile initializing the instance variable
     * @param context
     * @param realm
     * @param acct The {@Link com.google.android.gms.auth.api.signin.GoogleSignInAccount} of the logged in user
     * @return the result code of the login
     */
    public static int completeGoogleOAuth2WithToken (Context context, Realm realm, GoogleSignInAccount acct)
    {
        // The body carries service "google", the account's server auth code, display name and
        // email, and goes to the "/google" variant of the login path.
        LoginInput lInput = LoginInput.createGoogle(context, acct);

        HttpRequests.Response response=HttpRequests.execute().post(ERequest.URL() + URL_PATH_LOGIN + "/google", null, lInput.toJson());

        if(response.code==200) {
            return complete(realm, LoginResult.fromJson(response.content));
        }

        return response.code;
    }

    /**
     * Sends the calendar scope with update_service true to the authenticated service endpoint; it
     * changes no local data or tokens and does not retry on a 401.
     */
    public static int completeGoogleCalendarOAuth2WithToken (Context context, GoogleSignInAccount acct, String scope)
    {
        LoginInput lInput = LoginInput.createGoogleCalendar(context, acct, scope);

        HttpRequests.Response response=HttpRequests.execute().post(ERequest.URL() + URL_PATH_AUTH_SERVICE + "/google", null, getHeaders(), lInput.toJson());
        return response.code;
    }

    /**
     * The scope argument picks the extra calendar scope: "calendar.write" adds read-write,
     * "calendar.read" adds read-only, and any other value, including null, keeps only the two
     * login scopes. requestServerAuthCode with true asks Google to force a code usable for a
     * refresh token. The builder is returned unbuilt so the caller can add callbacks.
     */
    public static GoogleApiClient.Builder getGoogleApiClient(Context context, String accountName, String scope)
    {
        GoogleSignInOptions gso;

        GoogleSignInOptions.Builder gsob=new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(App.getInstance().getGoogleServerClientId(), true)
                .setAccountName(accountName);
        // Calling equals on the literal keeps a null scope from throwing and sends it to the
        // default branch.
        if("calendar.write".equals(scope)) {
            gso = gsob
                    .requestScopes(new Scope(GOOGLE_LOGIN_OAUTH_SCOPES[0]), new Scope(GOOGLE_LOGIN_OAUTH_SCOPES[1]), new Scope(GOOGLE_CALENDAR_READ_WRITE_OAUTH_SCOPES[0]))
                    .build();
        } else if("calendar.read".equals(scope)) {
            gso = gsob.
                    requestScopes(new Scope(GOOGLE_LOGIN_OAUTH_SCOPES[0]), new Scope(GOOGLE_LOGIN_OAUTH_SCOPES[1]), new Scope(GOOGLE_CALENDAR_READ_ONLY_OAUTH_SCOPES[0]))
                    .build();
        } else {
            gso = gsob
                    .requestScopes(new Scope(GOOGLE_LOGIN_OAUTH_SCOPES[0]), new Scope(GOOGLE_LOGIN_OAUTH_SCOPES[1]))
                    .build();
        }

        // Build a GoogleApiClient with access to GoogleSignIn.API and the options above.
        GoogleApiClient.Builder gacb =  new GoogleApiClient.Builder(context)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso);

        return gacb;
    }

    /**
     * Sends the stored refresh token in a PUT to the login path. A 200 with a body stores both new
     * tokens and returns true; a 403 calls forceLogout and returns false; a null response, empty
     * body or other code returns false with local state unchanged. With no stored refresh token it
     * logs a crash, runs recoveryLogout, which keeps the home container, and returns false.
     */
    public static boolean refreshAccessToken()
    {
        String refresh_token=getRefreshToken();

        if(refresh_token!=null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("refresh_token", refresh_token);

            HttpRequests.Response response = HttpRequests.execute().put(ERequest.URL() + URL_PATH_LOGIN, null, JsonParser.getInstance().serialize(params));

            if(response!=null){
                if (response.code == 200) {
                    LoginResult loginResult = LoginResult.fromJson(response.content);
                    if (loginResult != null) {
                        setTokens(loginResult.access_token, loginResult.refresh_token);
                        return true;
                    }
                } else if (response.code == 403) {
                    forceLogout();
                    return false;
                }
            }
            return false;
        }
        App.getInstance().sendCrashLog("REFRESH_TOKEN_NULL", "Can't refresh token because refreshtoken is null");
        recoveryLogout();
        return false;
    }

    public static void sendDevicePushId(Context context, String token)
    {
        // The push token is wrapped in a Device and sent as an "update" activity with no entity
        // id; the request runs asynchronously and this method returns without its result.
        eLog.d("PUSH_ID", token);
        Device device=new Device(context, token);

        EActivity activity=new EActivity();
        activity.setEvent("update");
        activity.setEntity(device);
        activity.setEntityId(null);
        ERequest.asyncExecute(activity, null);
    }

    /**
     * On a 401 the token is refreshed and the whole POST is sent again by calling itself,
     * repeating for as long as refreshes succeed and the server still answers 401. If the refresh
     * fails, 401 is returned.
     */
    public static int subscribeToPremium(String fullname, String subscriptionToken) {
        eLog.d("Subscription token", "sending subscription token");
        LoginInput input = LoginInput.createSubscribeBody(fullname, SERVICE_GOOGLE, subscriptionToken);
        HttpRequests.Response response = HttpRequests.execute().post(ERequest.URL() + URL_PATH_SUBSCRIBE, null, getHeaders(), input.toJson());
        if(response.code==401) {
            if(refreshAccessToken()) {
                return EAuthManager.subscribeToPremium(fullname, subscriptionToken);
            }
        }
        return response.code;
    }

    /**
     * Returns the whole Response rather than its code, so the caller can also read the body; it
     * retries on a 401 in the same way as subscribeToPremium.
     */
    public static HttpRequests.Response unsubscribeFromPremium() {
        eLog.w("Unsubscribe", "Unsubscribe");
        HttpRequests.Response response = HttpRequests.execute().post(ERequest.URL() + URL_PATH_UNSUBSCRIBE, null, getHeaders(), null);
        if(response.code==401) {
            if(refreshAccessToken()) {
                return EAuthManager.unsubscribeFromPremium();
            }
        }
        return response;
    }

    /**
     * The plan code travels in the authentication_code field alongside the current user's email;
     * it retries on a 401 like subscribeToPremium.
     */
    public static int  sendPlanCode(String planCode) {
        eLog.d("planCode", planCode);
        LoginInput input = LoginInput.createPlanBody(CurrentUser.getEmailAddress(), planCode);
        HttpRequests.Response response = HttpRequests.execute().post(ERequest.URL() + URL_PATH_ACTIVATE, null, getHeaders(), input.toJson());
        if(response.code==401) {
            if(refreshAccessToken()) {
                return EAuthManager.sendPlanCode(planCode);
            }
        }
        return response.code;
    }

    /**
     * Execute the logout service call.
     * Reset all the data in the local db
     * @param context
     * @param pushId
     * @return the result of {@link #logoutFromServer(Context, String)}
     */
    public static boolean logout(Context context, String pushId) {
        // The socket is closed first, and the server logout runs before clearLocalData because it
        // needs the token headers and the stored refresh token.
        MainSocketService.closeSocket(context);
        boolean res = logoutFromServer(context, pushId);
        clearLocalData(false);
        return res;
    }

    /**
     * keepHome false drops the whole database; true deletes only the user records in a synchronous
     * write, so containers such as the home survive for recovery mode.
     */
    public static void clearLocalData(boolean keepHome){
        CurrentUser.saveSuggestedEmail(CurrentUser.getEmailAddress());
        CurrentUser.remove();
        new Preferences().clearAll();
        // Reset so getAccessToken reloads from the cleared preferences instead of returning the
        // old token.
        accessToken=null;
        if(!keepHome) {
            DBManager.dropDB();
        } else {
            DBManager.writeSync(new DBManager.WriteTransaction() {
                @Override
                public void execute(Realm realm) {
                    new EUserDAO().query(realm).findAll().deleteAllFromRealm();
                }
            });
        }
    }

    /**
     * The body holds the device with its push id and the stored refresh token. A 401 triggers one
     * refresh and a recursive retry; every path, including a null response or any other error
     * code, returns true.
     */
    public static boolean logoutFromServer(Context context, String pushId) {
        HttpRequests.Response response = HttpRequests.execute().post(ERequest.URL() + URL_PATH_LOGOUT, null,
                getHeaders(), LoginInput.createLogoutBody(context, pushId).toJson());
        if(response!=null) {
            if (response.code == 401) {
                if (refreshAccessToken()) {
                    return logoutFromServer(context, pushId);
                }
            }
        }

        return true;
    }

    /**
     * Synchronized on the class together with recoveryLogout; it clears everything, including the
     * home container, then opens the login screen.
     */
    public static synchronized void forceLogout() {
        clearLocalData(false);
        App.getInstance().startLoginActivity();
    }

    public static boolean isRecoveryModeEnabled() {
        return Preferences.getRecoveryPreferences().getBoolean(KEY_RECOVERY_LOGIN, false);
    }

    public static void setRecoveryModeEnabled(boolean enabled) {
        Preferences.getRecoveryPreferences().put(KEY_RECOVERY_LOGIN, enabled);
    }
    /**
     * Keeps the home container and sets the recovery flag after clearing, so the next complete
     * call skips saving a home when one already exists locally.
     */
    public static synchronized void recoveryLogout(){
        clearLocalData(true);
        setRecoveryModeEnabled(true);
        App.getInstance().startLoginActivity();
    }


    /**
     * Serialized whole by JsonParser, so field names are the JSON keys sent; fields a factory
     * doesn't set go out with their defaults.
     */
    public static class LoginInput {
        String email, password, authentication_code, service, full_name, scope, refresh_token;
        boolean defer_verification = false;
        /**
         * Capture time, converted by EResource.convertToPageDate when the object is created rather
         * than when it is sent.
         */
        long date = EResource.convertToPageDate(System.currentTimeMillis());
        boolean update_service = false;
        String timezone = MSDate.getDeviceTimezoneId();
        Device device;

        public LoginInput(){}

        /**
         * Used for email/password login and sign-up: service "edo" and a device with no push id.
         */
        public LoginInput(Context context, String email, String password){
            this.service = EAuthManager.SERVICE_EDO;
            this.email = email;
            this.password = password;
            this.device = new Device(context, null);
        }

        public static LoginInput createGoogle(Context context, GoogleSignInAccount acct){
            LoginInput lInput=new LoginInput();

            lInput.service = EAuthManager.SERVICE_GOOGLE;
            lInput.device=new Device(context, null);

            lInput.authentication_code = acct.getServerAuthCode();
            lInput.full_name = acct.getDisplayName();
            lInput.email = acct.getEmail();
            lInput.update_service = false;

            return lInput;
        }

        /**
         * Leaves service null and sets update_service true, with only the auth code and scope
         * describing the request.
         */
        public static LoginInput createGoogleCalendar(Context context, GoogleSignInAccount acct, String scope){
            LoginInput lInput=new LoginInput();

            lInput.device=new Device(context, null);
            lInput.authentication_code = acct.getServerAuthCode();

            lInput.scope = scope;

            lInput.update_service = true;

            return lInput;
        }

        /**
         * Build a json object to send to the Edo server to
         * activate a subscription plan
         *
         * @param email Customer email address
         * @param planCode the plan code
         * @return the body to use for activating the plan
         */
        public static LoginInput createPlanBody(String email, String planCode){
            // The plan code reuses the authentication_code field.
            LoginInput lInput=new LoginInput();

            lInput.email = email;
            lInput.authentication_code = planCode;

            return lInput;
        }

        /**
         * Build a json object to send to the Edo server to
         * activate a subscription
         *
         * @param full_name the user's full name
         * @param subs_token the subscription token
         * @return the body to use for activating the subscription
         */
        public static LoginInput createSubscribeBody(String full_name, String service, String subs_token){
            LoginInput lInput=new LoginInput();

            lInput.full_name = full_name;
            lInput.service = service;
            lInput.authentication_code = subs_token;

            return lInput;
        }
        
        /**
         * Reads the refresh token from preferences at build time, so it must be built before
         * clearLocalData runs.
         */
        public static LoginInput createLogoutBody(Context context, String pushId) {
            LoginInput lInput = new LoginInput();
            lInput.device = new Device(context, pushId);
            lInput.refresh_token = EAuthManager.getRefreshToken();
            return lInput;
        }

        public String toJson(){
            return JsonParser.getInstance().serialize(this);
        }
    }

    /**
     * Filled by deserialization from the server's JSON keys; registration is not read by this
     * class.
     */
    public static class LoginResult {
        String refresh_token, access_token, state;
        EContact user;
        EContainer home;
        boolean registration;

        public static LoginResult fromJson(String json){
            // A null or empty body yields null, which complete turns into 500.
            if(Strings.isNotEmpty(json)) return JsonParser.getInstance().deserialize(json, LoginResult.class);
            return null;
        }
    }

    /**
     * Describes this device as an EEntity, sent nested in LoginInput bodies or alone inside an
     * "update" EActivity.
     */
    public static class Device implements EEntity {
        public static final String DEVICE_TYPE_DESKTOP = "desktop";
        public static final String DEVICE_TYPE_SMARTPHONE = "smartphone";
        public static final String DEVICE_TYPE_TABLET    = "tablet";
        public static final String DEVICE_TYPE_TV    = "tv";

        /**
         * The null initial values of os_ver and push_id are overwritten by the only constructor.
         */
        String _id, type, model, name, os, os_ver=null, push_id=null, cli_ver;

        public Device(Context context, String pushId) {
            this._id = AndroidOS.getDeviceId(context);
            // Only "tablet" or "smartphone" is produced here; the desktop and tv constants are
            // never chosen by this class.
            this.type=getDeviceType(context);
            this.model=AndroidOS.getDeviceModel();
            this.os="android";
            this.os_ver=AndroidOS.get_OS_RELEASE_Version();
            this.push_id=pushId;
            this.cli_ver=AppUtils.getAppVersion(context);
        }

        public static String getDeviceType(Context context)
        {
            return (AndroidOS.isTablet(context)?DEVICE_TYPE_TABLET:DEVICE_TYPE_SMARTPHONE);
        }

        @Override
        public String getId() {
            return _id;
        }

        @Override
        public String getKind() {
            // Fixed kind string that labels this entity as a device.
            return "edo#device";
        }

        @Override
        public String toJson() {
            return JsonParser.getInstance().serialize(this);
        }

        @Override
        public JsonElement toJSONObject() {
            return JsonParser.getInstance().serializeToJSONObject(this);
        }

        @Override
        public EEntity getEEntity() {
            // A Device is its own entity, so it returns itself.
            return this;
        }
    }
}
