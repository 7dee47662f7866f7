/*
 * Drives account login, quick register, password reset and silent login through the dialogs
 * LoginManager2 shows on the game activity. ApiServer answers each request and records it by its
 * func name. setUp waits for init state 2 before building the activity, then registers a callback
 * that appends each error and success to events. Tests poll events with TestSupport.waitFor
 * because replies arrive asynchronously. count shows whether input checks stopped a request before
 * it reached the server.
 */
package com.zenletia.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Environment;
import android.widget.TextView;

import com.zenletia.apistub.ApiServer;
import com.zenletia.common.sdk.SdkApi;
import com.zenletia.internal.sdk.base.SdkConstants;
import com.zenletia.internal.sdk.pay.PayManager;
import com.zenletia.login.provider.AutoLoginDialog;
import com.zenletia.login.provider.ForgetPasswordDialog;
import com.zenletia.sdk.base.AppState;
import com.zenletia.sdk.login.LoginCallbackAdapter;
import com.zenletia.sdk.login.LoginManager2;
import com.zenletia.sdk.login.R;
import com.zenletia.sdk.login.bean.ErrorInfo;
import com.zenletia.sdk.login.bean.UserInfo;
import com.zenletia.stickmanarcher.UnityPlayerActivity;
import com.zenletia.test.TestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** Account login, quick register, password reset and silent login through the login dialogs. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {
    private UnityPlayerActivity activity;
    private final List<String> events = new ArrayList<>();

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    @Before
    public void setUp() {
        TestSupport.waitFor(() -> AppState.getInstance().getState() == 2);
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        LoginManager2.getInstance().addCallback(new LoginCallbackAdapter() {
            @Override
            public void onError(ErrorInfo error) {
                events.add("error:" + error.getMsg());
            }

            @Override
            public void onSuccess(UserInfo info) {
                events.add("success:" + info.getUsername());
            }
        });
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    private Dialog open() {
        // login shows a dialog, and the newest Robolectric dialog is taken to be it.
        LoginManager2.getInstance().login(activity);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Fills both fields and clicks sign-in, the path a user takes, so the dialog's own input
     * checks run.
     */
    private void signIn(Dialog d, String username, String password) {
        ((TextView) d.findViewById(R.id.zenletia_username)).setText(username);
        ((TextView) d.findViewById(R.id.zenletia_password)).setText(password);
        d.findViewById(R.id.zenletia_signIn).performClick();
    }

    private static int count(String func) {
        // Counts recorded calls with exactly this func name, so a test can compare the number of
        // requests before and after.
        return (int) ApiServer.calls().stream().filter(func::equals).count();
    }

    /** Posts a form to the API stand-in directly, as another client of the server would. */
    public static JSONObject post(String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SdkConstants.TIT_API_URL).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        // The Scanner delimiter \A matches only at the start of input, so next() reads the whole
        // reply as one token; the data object inside the JSON reply is returned.
        return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getJSONObject("data");
    }

    @Test
    public void accountLoginChecksInputShowsServerErrorsAndRemembersTheAccount() {
        ApiServer.seedAccount("alice1", "pw_1.a");
        Dialog d = open();
        // Baseline taken before the bad inputs, so only Login calls made below are counted.
        int logins = count("Login");
        String empty = activity.getString(R.string.zenletia_login_toast_emptyUsernameOrPassword);
        String invalid = activity.getString(R.string.zenletia_login_toast_invalidUsernameOrPassword);
        // Each row holds username, password and expected toast. A blank username or empty password
        // gives the empty message, while a space inside the username or a $ in the password gives
        // the invalid one.
        for (String[] bad : new String[][]{{" ", "x", empty}, {"alice1", "", empty}, {"al ice", "x", invalid}, {"alice1", "pw$", invalid}}) {
            ShadowToast.reset();
            signIn(d, bad[0], bad[1]);
            assertEquals(bad[2], ShadowToast.getTextOfLatestToast());
        }
        // Idles long enough for any request to go out, then confirms none of the rejected inputs
        // reached the server.
        TestSupport.idleFor(500);
        assertEquals(logins, count("Login"));

        // Well-formed input reaches the server; its error text goes to the callbacks and also
        // appears as a toast.
        signIn(d, "bob@mail.com", "x");
        TestSupport.waitFor(() -> events.contains("error:Unknown account"));
        assertEquals("Unknown account", ShadowToast.getTextOfLatestToast());
        signIn(d, "alice1", "wrong");
        TestSupport.waitFor(() -> events.contains("error:Wrong password"));
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        // After a server error the dialog stays open with sign-in enabled again, ready for another
        // try.
        assertTrue(d.isShowing() && d.findViewById(R.id.zenletia_signIn).isEnabled());
        assertFalse(LoginManager2.getInstance().isLoggedIn());

        // The spaces around the username are trimmed before the request, since the success reports
        // the bare name.
        signIn(d, " alice1 ", "pw_1.a");
        TestSupport.waitFor(() -> LoginManager2.getInstance().isLoggedIn());
        assertEquals("success:alice1", events.get(events.size() - 1));
        assertFalse(d.isShowing());
        // Three Login requests: the unknown account, the wrong password and the success.
        assertEquals(logins + 3, count("Login"));

        Dialog again = open();
        // Reopening the dialog pre-fills the last successful username and password.
        assertEquals("alice1", text(again, R.id.zenletia_username));
        assertEquals("pw_1.a", text(again, R.id.zenletia_password));
    }

    @Test
    public void quickRegisterCountsDownLogsInAndSavesItsPictureOnceAllowed() {
        // The quick-register button makes a FastReg call and opens an AutoLoginDialog holding a
        // generated guest account.
        open().findViewById(R.id.zenletia_autoRegister).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AutoLoginDialog);
        Dialog auto = ShadowDialog.getLatestDialog();
        assertTrue(ApiServer.calls().contains("FastReg"));
        String username = text(auto, R.id.zenletia_username);
        assertTrue(username.startsWith("guest") && !text(auto, R.id.zenletia_password).isEmpty());
        // The login button counts down from 3, one step per second.
        assertEquals("Login 3", text(auto, R.id.zenletia_login));
        TestSupport.idleFor(1000);
        assertEquals("Login 2", text(auto, R.id.zenletia_login));
        // After 3.8 s the label has no number left, yet login has not happened; the activity has
        // asked for the storage permission and nothing has been saved.
        TestSupport.idleFor(2800);
        assertEquals("Login ", text(auto, R.id.zenletia_login));
        assertFalse(LoginManager2.getInstance().isLoggedIn());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(ShadowLog.getLogsForTag("SaveTask").isEmpty());

        // Granting the permission lets the flow go on: the login completes, the dialog closes and
        // one non-empty jpg is written under the public DCIM directory in zenletia.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestSupport.waitFor(() -> LoginManager2.getInstance().isLoggedIn());
        assertEquals("success:" + username, events.get(events.size() - 1));
        assertFalse(auto.isShowing());
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "zenletia");
        TestSupport.waitFor(() -> ShadowLog.getLogsForTag("SaveTask").size() == 1);
        File[] files = dir.listFiles();
        // The SaveTask log names the saved file's full path.
        assertEquals("Save picture success: " + files[0], ShadowLog.getLogsForTag("SaveTask").get(0).msg);
        assertTrue(files.length == 1 && files[0].getName().endsWith(".jpg") && files[0].length() > 0);
    }

    @Test
    public void quickRegisterCancelledDuringTheCountdownDoesNotLogIn() {
        open().findViewById(R.id.zenletia_autoRegister).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AutoLoginDialog);
        Dialog auto = ShadowDialog.getLatestDialog();
        TestSupport.idleFor(1000);
        // Cancelled one second into the countdown, the dialog must not log in later.
        auto.cancel();
        TestSupport.idleFor(4000);
        // Four more seconds pass with no newer dialog and no login, so cancelling stopped the
        // countdown.
        assertSame(auto, ShadowDialog.getLatestDialog());
        assertFalse(LoginManager2.getInstance().isLoggedIn());
    }

    @Test
    public void forgetPasswordChecksTheEmailAndShowsTheServerMessage() {
        Dialog login = open();
        login.findViewById(R.id.zenletia_forget).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof ForgetPasswordDialog);
        // An empty address, one with nothing after the @, and one with a space each give the
        // invalid-email toast, and none makes an EmailChangePwd call.
        for (String bad : new String[]{"", "bob@", "bob mail.com"}) {
            ShadowToast.reset();
            ((TextView) d.findViewById(R.id.zenletia_email)).setText(bad);
            d.findViewById(R.id.zenletia_ok).performClick();
            assertEquals(activity.getString(R.string.zenletia_login_toast_invalidEmail), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(ApiServer.calls().contains("EmailChangePwd"));
        ((TextView) d.findViewById(R.id.zenletia_email)).setText(" bob@mail.com ");
        d.findViewById(R.id.zenletia_ok).performClick();
        TestSupport.waitFor(() -> !d.isShowing());
        assertEquals("A password reset mail has been sent to bob@mail.com.", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isShowing());
    }

    @Test
    public void savedAccountLogsInSilentlyWhenTheAppStartsAgain() {
        ApiServer.seedAccount("carol1", "pw2");
        signIn(open(), "carol1", "pw2");
        TestSupport.waitFor(() -> LoginManager2.getInstance().isLoggedIn());
        // After the restart no dialog is touched, so the login that follows comes from the saved
        // account; plat 1 marks an account login.
        TestSupport.restartApp();
        TestSupport.waitFor(() -> LoginManager2.getInstance().isLoggedIn());
        UserInfo user = LoginManager2.getInstance().getUserInfo();
        assertEquals(Arrays.asList("carol1", "pw2", 1), Arrays.asList(user.getUsername(), user.getPassword(), user.getPlat()));
    }

    @Test
    public void loginReachesTheGameAndPayModules() throws Exception {
        ApiServer.seedAccount("dave1", "pw3");
        signIn(open(), "dave1", "pw3");
        TestSupport.waitFor(() -> LoginManager2.getInstance().isLoggedIn());
        String pid = LoginManager2.getInstance().getUserInfo().getPid();
        // sdkApi is a private field declared on the activity's own class, read by reflection to
        // see the no-ads flag the game side holds.
        SdkApi api = (SdkApi) field(activity, "sdkApi");
        assertFalse(api.isNoAds());
        // Login hands the user id and platform 1 to PayManager.
        assertEquals(pid, PayManager.getCurrentUserId());
        assertEquals(1, PayManager.getCurrentPlatform());

        // Places, pays for and claims an order directly with the server, outside the SDK's pay
        // flow; the server then reports no ads for this user.
        String order = post("func=PlaceOrderNew&plat_type=1&goods_id=game_noads&pid=" + pid).getString("order_id");
        post("func=Pay&purchase_token=t1&order_id=" + order);
        post("func=Props&is_ad=1&order_id=" + order);
        assertTrue(ApiServer.noAds(pid));
        // Only a new silent login pulls the flag into UserInfo and the game's SdkApi, which is why
        // the wait comes after it.
        LoginManager2.getInstance().silentLogin();
        TestSupport.waitFor(api::isNoAds);
        assertTrue(LoginManager2.getInstance().getUserInfo().isNoAds());
    }

    private static Object field(Object target, String name) throws ReflectiveOperationException {
        // getDeclaredField searches only the exact runtime class, not its superclasses, so the
        // field must be declared there.
        java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
