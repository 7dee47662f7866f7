/*
 * Covers Google, Facebook and Twitter login from the login dialog. Each button starts the
 * provider's screen for a result on the game activity, and the result delivered back through the
 * activity either reports a cancel or completes a PlatLogin call to ApiServer. platformLogin runs
 * the shared cancel-then-succeed script and checks that the platform number reaches both UserInfo
 * and PayManager. Other tests cover a second tap while a login is pending, a provider left without
 * config, a Facebook screen left with no result, and ad_login choosing which buttons show.
 */
package com.zenletia.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.zenletia.apistub.ApiServer;
import com.zenletia.internal.sdk.base.FeatureRegistry;
import com.zenletia.internal.sdk.login.LoginHelper;
import com.zenletia.internal.sdk.pay.PayManager;
import com.zenletia.login.provider.TwitterLogin;
import com.zenletia.sdk.base.AppState;
import com.zenletia.sdk.base.util.HttpResponseData;
import com.zenletia.sdk.login.LoginCallbackAdapter;
import com.zenletia.sdk.login.LoginManager2;
import com.zenletia.sdk.login.R;
import com.zenletia.sdk.login.bean.ErrorInfo;
import com.zenletia.sdk.login.bean.UserInfo;
import com.zenletia.stickmanarcher.UnityPlayerActivity;
import com.zenletia.test.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Google, Facebook and Twitter login through the login dialog and the game activity's results. */
@RunWith(RobolectricTestRunner.class)
public class PlatformLoginTest {
    private ActivityController<UnityPlayerActivity> controller;
    private UnityPlayerActivity activity;
    private final List<String> events = new ArrayList<>();

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    @Before
    public void setUp() {
        // Login needs init finished, so setUp waits for state 2 before building and showing the
        // game activity.
        TestSupport.waitFor(() -> AppState.getInstance().getState() == 2);
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
        // Events record start as well. After a cancel the recorded order is an optional error
        // followed by start, which platformLogin compares exactly.
        LoginManager2.getInstance().addCallback(new LoginCallbackAdapter() {
            @Override
            public void onStart() {
                events.add("start");
            }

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
        LoginManager2.getInstance().login(activity);
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the provider's button and checks the host screen was started for a result. */
    private IntentForResult click(View button, int requestCode) {
        button.performClick();
        // Takes the next intent started for a result; its request code shows which provider's
        // button started it.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    /** A cancelled login keeps the dialog; a second try with the account logs in through PlatLogin. */
    private void platformLogin(int buttonId, int plat, int requestCode, Intent ok, String nick, String... cancelEvents) {
        Dialog d = open();
        View button = d.findViewById(buttonId);
        assertEquals(View.VISIBLE, button.getVisibility());
        // RESULT_CANCELED delivered through the activity acts as if the provider screen were
        // closed without signing in.
        shadowOf(activity).receiveResult(click(button, requestCode).intent, Activity.RESULT_CANCELED, new Intent());
        TestSupport.idleFor(100);
        assertEquals(Arrays.asList(cancelEvents), events);
        if (cancelEvents.length > 1) {
            // When an error comes before start, its text minus the six-character "error:" prefix
            // is also the latest toast.
            assertEquals(cancelEvents[0].substring(6), ShadowToast.getTextOfLatestToast());
        }
        // A cancel leaves the dialog open with the button enabled for another try.
        assertTrue(d.isShowing() && button.isEnabled());
        assertFalse(LoginManager2.getInstance().isLoggedIn());

        events.clear();
        // The second try returns RESULT_OK with the provider's extras; the nickname in the success
        // event comes from them.
        shadowOf(activity).receiveResult(click(button, requestCode).intent, Activity.RESULT_OK, ok);
        TestSupport.waitFor(() -> LoginManager2.getInstance().isLoggedIn());
        assertEquals(Arrays.asList("success:" + nick), events);
        assertFalse(d.isShowing());
        assertEquals(plat, LoginManager2.getInstance().getUserInfo().getPlat());
        // The platform number, 2, 3 or 4 as passed by the tests, reaches both UserInfo and
        // PayManager.
        assertEquals(plat, PayManager.getCurrentPlatform());
        assertTrue(ApiServer.calls().contains("PlatLogin"));
    }

    @Test
    public void googleLogin() {
        // An earlier account login saved for silent login; the platform login clears it.
        FeatureRegistry.getInstance().putString("login.lastUsername", "earlier1");
        FeatureRegistry.getInstance().putString("login.lastPassword", "pw9");
        // The extras model a signed-in Google account; 9001 is the request code the Google button
        // is expected to use.
        Intent ok = new Intent().putExtra(GoogleSignIn.EXTRA_NAME, "Gina").putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "gtok")
                .putExtra(GoogleSignIn.EXTRA_ID, "g-1").putExtra(GoogleSignIn.EXTRA_EMAIL, "gina@mail.com")
                .putExtra(GoogleSignIn.EXTRA_PHOTO, "http://pic/g.png");
        platformLogin(R.id.zenletia_google, 2, 9001, ok, "Gina", "error:Sign-in canceled", "start");
        assertNull(FeatureRegistry.getInstance().getString("login.lastUsername"));
        assertNull(FeatureRegistry.getInstance().getString("login.lastPassword"));
    }

    @Test
    public void facebookLogin() {
        Intent ok = new Intent().putExtra(LoginManager.EXTRA_ID, "fb-1").putExtra(LoginManager.EXTRA_NAME, "Fay")
                .putExtra(LoginManager.EXTRA_EMAIL, "fay@mail.com").putExtra(LoginManager.EXTRA_TOKEN, "ftok");
        // A Facebook cancel yields only start, with no error event and so no toast check.
        platformLogin(R.id.zenletia_facebook, 3, LoginManager.REQUEST_CODE, ok, "Fay", "start");
    }

    @Test
    public void facebookLoginEndsWhenTheGameIsLeftWithoutAResult() {
        View button = open().findViewById(R.id.zenletia_facebook);
        // The Facebook screen is started and then the game is paused without any result coming
        // back.
        click(button, LoginManager.REQUEST_CODE);
        controller.pause();
        TestSupport.idleFor(1000);
        // A resume after one second keeps the attempt alive: two more seconds pass with no event.
        controller.resume();
        TestSupport.idleFor(2000);
        assertTrue(events.isEmpty());
        controller.pause();
        TestSupport.idleFor(2200);
        // A second pause lasting 2.2 s ends the attempt, recording start and enabling the button
        // again.
        assertEquals(Arrays.asList("start"), events);
        assertTrue(button.isEnabled());
    }

    @Test
    public void twitterLogin() {
        Intent ok = new Intent().putExtra(TwitterAuthClient.EXTRA_TOKEN, "ttok")
                .putExtra(TwitterAuthClient.EXTRA_USER_NAME, "Tom").putExtra(TwitterAuthClient.EXTRA_USER_ID, 42L);
        // A Twitter cancel reports an error with its own message before start.
        platformLogin(R.id.zenletia_twitter, 4, TwitterAuthClient.REQUEST_CODE, ok, "Tom",
                "error:Authorize failed or canceled.", "start");
    }

    /** A tap while another login runs, or on a provider that is not configured, leaves the dialog usable. */
    @Test
    public void aPlatformTapThatCannotRunLeavesTheDialogUsable() {
        Dialog d = open();
        View google = d.findViewById(R.id.zenletia_google);
        View facebook = d.findViewById(R.id.zenletia_facebook);
        View twitter = d.findViewById(R.id.zenletia_twitter);
        // While the Google screen is pending, a Facebook tap starts nothing. The Facebook button
        // stays enabled and the newest dialog is not showing.
        IntentForResult signIn = click(google, 9001);
        facebook.performClick();
        assertTrue(facebook.isEnabled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The pending Google login can still be cancelled normally, which re-enables its button.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, new Intent());
        TestSupport.idleFor(100);
        assertTrue(google.isEnabled());

        events.clear();
        // the server's config gave no Twitter keys
        ((TwitterLogin) ((LoginHelper) LoginManager2.getInstance()).getProvider(4)).authClient = null;
        twitter.performClick();
        assertEquals(Arrays.asList("error:Twitter not config.", "start"), events);
        assertTrue(twitter.isEnabled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The failed tap records an error then start, leaves the helper in state 1, and keeps the
        // login dialog open.
        assertEquals(1, ((LoginHelper) LoginManager2.getInstance()).getState());
        assertTrue(d.isShowing());
    }

    @Test
    public void buttonsFollowTheServerConfig() {
        // ad_login lists the platforms that get buttons: with 1 and 3 the bottom area and Facebook
        // show while Google and Twitter are hidden.
        FeatureRegistry.getInstance().setConfig(HttpResponseData.parse("{\"ad_login\":[1,3]}"));
        Dialog d = open();
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE, View.VISIBLE, View.GONE),
                Arrays.asList(d.findViewById(R.id.zenletia_bottom).getVisibility(), d.findViewById(R.id.zenletia_google).getVisibility(),
                        d.findViewById(R.id.zenletia_facebook).getVisibility(), d.findViewById(R.id.zenletia_twitter).getVisibility()));
        FeatureRegistry.getInstance().setConfig(HttpResponseData.parse("{\"ad_login\":[1]}"));
        // With only 1 in the list, the whole bottom area is hidden.
        assertEquals(View.GONE, open().findViewById(R.id.zenletia_bottom).getVisibility());
    }
}
