/*
 * Hosts the game player full screen, forwarding lifecycle, configuration, memory and input events
 * to it, and lets game code reach ads and purchases through static methods. Those methods use the
 * static instance set in onCreate, so an activity must have been created first. Results return to
 * the game by UnitySendMessage: rewarded videos call the object and method the caller named,
 * purchase results call changePurchaseState on ASSDK. Activity results, permission results, new
 * intents and restarts are also passed to the SdkApi bound in onCreate.
 */
package com.zenletia.stickmanarcher;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Toast;

import com.zenletia.common.sdk.ResultCallback;
import com.zenletia.common.sdk.SdkApi;
import com.zenletia.common.sdk.SdkManager;
import com.zenletia.sdk.pay.PurchaseListener;
import com.zenletia.sdk.pay.PayApi;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity implements IUnityPlayerLifecycleEvents {
    private static final String TAG = "GameAct";
    protected UnityPlayer mUnityPlayer;
    private static UnityPlayerActivity instance;

    /**
     * The id is converted with toTestProductId before the lookup, while the raw id is what gets
     * logged.
     */
    public static int getRepeatPurchasedState(String productId) {
        int state = PayApi.getInstance().getPurchaseState(instance.sdkApi.toTestProductId(productId));
        Log.d(TAG, String.format("getRepeatPurchasedState: %s, %s", productId, state));
        return state;
    }

    /**
     * Only logs the id; no SDK call is made here.
     */
    public static void showBanner(String adUnitId) {
        Log.d(TAG, String.format("showBanner: %s", adUnitId));
    }

    public static void showInsert(String adUnitId) {
        Log.d(TAG, String.format("showInsert: %s", adUnitId));
        instance.sdkApi.showInterstitialAd(adUnitId);
    }

    public static void showPurchase(String productId) {
        Log.d(TAG, String.format("showPurchase: %s", productId));
        instance.sdkApi.purchase(productId);
    }

    /**
     * The game is notified only when the SDK reports true, with an empty message; false produces
     * no callback.
     */
    public static void showVideo(final String gameObject, final String methodName, final String adUnitId) {
        Log.d(TAG, String.format("showVideo: %s, %s, %s", gameObject, methodName, adUnitId));
        instance.sdkApi.showRewardVideoAd(adUnitId, new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                if (result) {
                    Log.d(TAG, "showVideo.rewarded");
                    UnityPlayer.UnitySendMessage(gameObject, methodName, "");
                }
            }
        });
    }

    private SdkApi sdkApi;

    /**
     * Sends "productId,state" to ASSDK.changePurchaseState with state 3 on success, 4 on failure
     * and 2 on cancel, e.g. a finished purchase of gold sends gold,3. Restores send nothing.
     */
    private PurchaseListener buyCallback = new PurchaseListener() {
        @Override
        public void onRestored(String productId) {

        }

        @Override
        public void onSuccess(String productId) {
            String arg = String.format("%s,%s", productId, 3);
            Log.d(TAG, String.format("changePurchaseState: %s", arg));
            UnityPlayer.UnitySendMessage("ASSDK", "changePurchaseState", arg);
        }

        @Override
        public void onFailure(String productId, Throwable tr, String msg) {
            String arg = String.format("%s,%s", productId, 4);
            Log.d(TAG, String.format("changePurchaseState: %s", arg));
            UnityPlayer.UnitySendMessage("ASSDK", "changePurchaseState", arg);
            // Failures also show the SDK message to the user as a short toast.
            Toast.makeText(UnityPlayerActivity.this, msg, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(String productId) {
            String arg = String.format("%s,%s", productId, 2);
            Log.d(TAG, String.format("changePurchaseState: %s", arg));
            UnityPlayer.UnitySendMessage("ASSDK", "changePurchaseState", arg);
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Multiple-action key events go straight to the player; others follow normal dispatch,
        // which reaches onKeyDown and onKeyUp.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sdkApi.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        instance = this;

        // The possibly rewritten command line is stored back in the intent before the player is
        // constructed.
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);

        mUnityPlayer = new UnityPlayer(this, this);

        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        // The SDK is bound once the player exists, and the pay listener is attached at once so
        // purchase results can reach the game.
        sdkApi = SdkManager.getInstance().bindActivity(this);
        sdkApi.setPayListener(buyCallback);
    }

    @Override
    protected void onDestroy() {
        // The player is torn down before the activity completes its own destruction.
        mUnityPlayer.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Keep the latest intent so the player and the SDK can read it.
        setIntent(intent);
        mUnityPlayer.newIntent(intent);
        sdkApi.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        sdkApi.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        sdkApi.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the critical running level is passed on as low memory.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            mUnityPlayer.lowMemory();
        }
    }

    @Override
    public void onUnityPlayerQuitted() {
        // Quitting the player ends the whole process, not just this activity.
        Process.killProcess(Process.myPid());
    }

    @Override
    public void onUnityPlayerUnloaded() {
        // Unloading the player sends the task to the background instead of finishing the activity.
        moveTaskToBack(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    /**
     * Returns the argument unchanged; a subclass can override it to alter the command line kept in
     * the "unity" extra.
     */
    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }
}
