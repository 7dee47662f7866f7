/*
 * Shows a logo layout with a progress indicator while the SDK initializes, then hands off to an ad
 * page or ends the splash. applyLayout picks the layout from the logo style, starts a countdown
 * that drives the progress, and registers an init callback. On success it builds an AdChain and
 * navigates once, when the ad loads or when adWaitMillis elapses, whichever comes first; on
 * failure the splash finishes at once.
 */
package com.zenletia.splash;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenletia.internal.sdk.tpwel.widget.ProgressDrawable;
import com.zenletia.sdk.base.AppState;
import com.zenletia.sdk.base.InitCallback;
import com.zenletia.sdk.tpwel.R;
import com.zenletia.sdk.tpwel.SplashManager;
import com.zenletia.sdk.tpwel.ZenletiaSplashActivity;

import java.util.Locale;

/**
 * Splash page with a logo and a loading progress, shown while the SDK
 * initializes and the ads load.
 */
public class LoadingSplashPage extends BasePage {

    public ProgressDrawable spinnerDrawable;
    public TextView progressText;
    public ObjectAnimator spinAnimator;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the page.
     */
    public Handler handler = new Handler();
    /**
     * Shared by the ad-loaded path and the timeout path so the two together navigate at most once.
     */
    public boolean navigated;

    public LoadingSplashPage(ZenletiaSplashActivity activity) {
        super(activity);
    }

    @Override
    public void applyLayout() {
        // BasePage sets content only for a nonzero layoutRes, which this class does not set, so
        // the switch supplies the layout.
        super.applyLayout();
        // The layout follows the configured logo style.
        switch (SplashManager.getInstance().logoStyle) {
            case BLUE:
                activity.setContentView(R.layout.zenletia_wel_logo_blue);
                progressText = activity.findViewById(R.id.zenletia_tv_progress);
                ImageView ivProgress = activity.findViewById(R.id.zenletia_iv_progress);
                spinnerDrawable = new ProgressDrawable(activity);
                ivProgress.setImageDrawable(spinnerDrawable);
                break;
            case RED:
                activity.setContentView(R.layout.zenletia_wel_logo_red);
                progressText = activity.findViewById(R.id.zenletia_tv_progress);
                // RED, BLACK and CYAN differ only in layout; each spins the progress image instead
                // of using a ProgressDrawable.
                spinAnimator = startSpin(activity.findViewById(R.id.zenletia_iv_progress));
                break;
            case BLACK:
                activity.setContentView(R.layout.zenletia_wel_logo_black);
                progressText = activity.findViewById(R.id.zenletia_tv_progress);
                spinAnimator = startSpin(activity.findViewById(R.id.zenletia_iv_progress));
                break;
            case CYAN:
                activity.setContentView(R.layout.zenletia_wel_logo_cyan);
                progressText = activity.findViewById(R.id.zenletia_tv_progress);
                spinAnimator = startSpin(activity.findViewById(R.id.zenletia_iv_progress));
                break;
        }

        // Progress shown over the splash duration.
        final long durationMs = AppState.getInstance().getSplashDuration();
        CountDownTimer countDownTimer = new CountDownTimer(durationMs, 10) {
            float progress = 0.0f;
            @Override
            public void onTick(long millisUntilFinished) {
                // Elapsed fraction of the duration; example: durationMs 3000 with 1500 ms left
                // gives 0.5, shown as "Loading 50.00%".
                float newProgress = (float) (durationMs - millisUntilFinished) / durationMs;
                // Only rising values are applied, so the indicator never moves backward.
                if (newProgress > progress) {
                    update(newProgress);
                }
            }

            @Override
            public void onFinish() {
                // The last tick can land short of the end, so finishing forces 100%.
                update(1.0f);
            }
            public void update(float progress) {
                this.progress = progress;
                if (spinnerDrawable != null) {
                    spinnerDrawable.setProgress(progress);
                }
                if (progressText != null) {
                    String text = String.format(
                            Locale.getDefault(),
                            "Loading %.2f%%",
                            progress * 100
                    );
                    progressText.setText(text);
                }
            }
        };
        countDownTimer.start();

        // Once the SDK is initialized, load the ads and navigate.
        AppState.getInstance().addInitCallback(new InitCallback() {
            @Override
            public void onInitSuccess(boolean success) {
                // A new chain per successful init; loadAds starts loading at once, and when it
                // adds no page only the timeout below navigates.
                AdChain chain = new AdChain(activity);
                chain.loadAds(new Runnable() {
                    @Override
                    public void run() {
                        // The ad loaded faster than the delay.
                        if (!navigated) {
                            navigated = true;
                            navigate(chain);
                        }
                    }
                });
                // Stop waiting for the ad after the configured delay.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Fires regardless of the load outcome; if no ad is ready by then,
                        // navigate finds no page and finishes the splash.
                        if (!navigated) {
                            navigated = true;
                            navigate(chain);
                        }
                    }
                }, SplashManager.getInstance().adWaitMillis);
            }

            @Override
            public void onInitError(Throwable t, String stage) {
                // Initialization failed, so leave the splash right away.
                SplashManager.getInstance().onSplashFinished(activity);
            }
        });
    }

    @Override
    public void release() {
        super.release();
        // Drops the pending timeout so it cannot navigate after the page is released.
        handler.removeCallbacksAndMessages(null);
    }

    private void navigate(AdChain chain) {
        AdSplashPage page = chain.nextPage();
        if (page == null) {
            // No ad to show, leave the splash.
            SplashManager.getInstance().onSplashFinished(activity);
        } else {
            activity.showPage(page);
        }
    }

    private ObjectAnimator startSpin(View target) {
        // A single target value animates from the view's current rotation to 360 degrees; linear
        // timing and infinite repeat give a steady turn every 800 ms.
        ObjectAnimator spin = ObjectAnimator.ofFloat(target, "rotation", 360f);
        spin.setDuration(800);
        spin.setRepeatMode(ValueAnimator.RESTART);
        spin.setInterpolator(new LinearInterpolator());
        spin.setRepeatCount(ValueAnimator.INFINITE);
        spin.start();
        return spin;
    }

    public void stopSpin() {
        if (spinAnimator != null) {
            spinAnimator.cancel();
            spinAnimator = null;
        }
    }
}
