/*
 * Splash screen that decides between an immediate jump to the landing page and an animated intro.
 * onCreate starts the startup jobs and binds SpeedCamDetectorService. When the binder connects, a
 * radar that is already started goes straight to startNextScreen. Otherwise a chain runs: the text
 * slides up and fades in, its end starts the icon fade, and the icon fade's end posts a delayed
 * start. startNextScreen may start the database auto-update, then opens the landing page and
 * finishes. onPause and onResume use mFadeEnded so the delayed start is never lost and never fires
 * while the screen is paused.
 */
package com.talvofen.speedcam;

import android.animation.Animator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.crypto.CryptoUtils;
import com.talvofen.speedcam.controller.ServerPoiManager;
import com.talvofen.speedcam.light.R;
import com.talvofen.speedcam.partners.anagog.PartnersUtils;
import com.talvofen.speedcam.service.DownloadService;
import com.talvofen.speedcam.service.SpeedCamDetectorService;
import com.talvofen.speedcam.util.AppPreferences;
import com.talvofen.speedcam.util.RemotePermissionHelper;
import com.mdf.mdfop;

import jobs.AdsPermitJobScheduler;
import mma.mdfupdate.upSend;

public class SplashActivity extends AppCompatActivity {
    private static String TAG = "SplashScreen";

    private Handler mHandler;
    private Animation myFadeInAnimation;
    private TextView mTextView;
    private ImageView mImageView;
    /**
     * Posted with a delay after the icon fade-in. The isFinishing guard stops it from starting the
     * landing page from an activity that is already closing. onPause removes it and onResume posts
     * it again once the fade has ended.
     */
    private Runnable mStartNextActivityRunnable = new Runnable() {
        @Override
        public void run() {
            if(!isFinishing()) {
                startNextScreen();
            }
        }
    };
    /**
     * Set once the icon fade has ended. onResume reads it to post again the delayed start that
     * onPause removed.
     */
    private boolean mFadeEnded;
    /**
     * Saved in onServiceConnected and cleared in onDestroy.
     */
    private SpeedCamDetectorService.LocalBinder mServiceBinder;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            // A binder of any other type is ignored. Neither flow then runs, and the splash stays
            // as it is.
            if (service instanceof SpeedCamDetectorService.LocalBinder) {
                mServiceBinder = (SpeedCamDetectorService.LocalBinder) service;
                if(mServiceBinder.isRadarStarted()) {
                    Log.d(TAG, "onServiceConnected isRadarStarted ");
                    startNextScreen();
                } else {
                    Log.d(TAG, "onServiceConnected isRadarStarted FALSE ");
                    notRadarStartedFlow();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
        }
    };

    private void checkPendingPoi(Context context) {
        Log.d(TAG, "checkPendingPoi");
        // Runs on its own thread, so the check never blocks onCreate on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "checkPendingPoi run()");
                ServerPoiManager.INSTANCE.checkPending(context);
            }
        }).start();
    }

    /**
     * Moves the text one full display height below its place and hides it, for example 1920 px
     * down on a 1920 px tall display. startTextAnimation then slides it back to 0 and fades it in.
     */
    private void init() {
        WindowManager wm = getWindowManager();
        Display d = wm.getDefaultDisplay();

        Point size = new Point();
        d.getSize(size);
        int height = size.y;
        mTextView.setTranslationY(height);
        mTextView.setAlpha(0f);

        // The listener set here is what chains the icon fade to startNextActivity.
        myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
        myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
                // start next activity

                Log.d(TAG, "myFadeInAnimation onAnimationEnd");

                startNextActivity();
            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationStart(Animation animation) {
                Log.d(TAG, "myFadeInAnimation onAnimationStart");
                mImageView.setVisibility(View.VISIBLE);
            }
        });
    }

    private Animator.AnimatorListener mAnimationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            Log.d(TAG, "onAnimationEnd 1");
            // Both the end and the cancel of the text animation move on to the icon fade, so a
            // cancelled slide still reaches the next screen.
            startIconAnimation();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        Log.d(TAG, "onAnimationCancel 1");
            startIconAnimation();
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    private void initialJobs() {
        // Called from onCreate before the service is bound, so these jobs start on every splash
        // launch whichever flow follows. The partner services call receives the activity; every
        // other call receives the application context.
        CryptoUtils.requestRemoteSecureToken(getApplicationContext());

        AdsPermitJobScheduler.startInitialJob(getApplicationContext(), false);
        RemotePermissionHelper.requestRemotePermissions(getApplicationContext());

        Log.d(TAG, "before  tryToStartPartnersServices()");
        PartnersUtils.tryToStartPartnersServices(this);

        Log.d(TAG, "onCreate before starting InAppPurchaseCheckService");
        AdsPermitJobScheduler.startInAppCheckJob(getApplicationContext());

        checkPendingPoi(getApplicationContext());
    }

    private void notRadarStartedFlow() {
        Log.d(TAG, "notRadarStartedFlow");
        // init must come first. It moves the text off-screen and loads myFadeInAnimation, which
        // the text animation's listener later starts. Without it that field would still be null.
        init();
        startTextAnimation();
    }

    public static void start(Context context) {
        Log.d(TAG, "start");
        Intent intent = new Intent(context, SplashActivity.class);
        context.startActivity(intent);
    }

    private void startTextAnimation() {
        Log.d(TAG, "startTextAnimation");
        mTextView
                .animate()
                .alpha(1f)
                .setStartDelay(400)
                .setDuration(1000)
                .translationY(0).setInterpolator(new DecelerateInterpolator())
                .setListener(mAnimationListener).start();
    }

    private void startIconAnimation() {
        Log.d(TAG, "startIconAnimation");
        mImageView.startAnimation(myFadeInAnimation);
    }

    private void startLandingPage() {
        Log.d(TAG, "startLandingPage");
        Intent intent = LandingActivity.makeIntentNewTask(SplashActivity.this);
        startActivity(intent);
    }

    private void startNextScreen() {
        Log.d(TAG, "startNextScreen");
        // Called both from the service connection and from the delayed runnable. finish() makes
        // isFinishing true, so a second call cannot open the landing page again.
        if(!isFinishing()) {
            // start next activity
            Log.d(TAG, "startNextScreen case 1.1");

            if (AppPreferences.isAutoUpdatingDatabasesEnabled(this)) {
                Log.d(TAG, "startNextScreen isAutoUpdatingDatabasesEnabled TRUE");
                DownloadService.startAutoUpdate(getApplicationContext());
            }

            startLandingPage();

            // Removes the splash, so Back from the landing page does not return here.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        upSend.mdfprocess(this);
        mdfop.process(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mHandler = new Handler();

        mTextView = (TextView) findViewById(R.id.text1);

        mImageView = (ImageView) findViewById(R.id.icon);

        initialJobs();

        // BIND_AUTO_CREATE creates the service if needed. The choice of flow waits for
        // onServiceConnected.
        bindService(SpeedCamDetectorService.makeIntent(getApplicationContext()), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");

        try {
            if (mServiceBinder != null) {
                mServiceBinder = null;
            }
            // Inside the try because unbinding a connection that is not bound throws
            // IllegalArgumentException.
            unbindService(mServiceConnection);
        } catch (Exception ex) {
            Log.w(TAG, "error mServiceBinder.unregister()", ex);
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        // Stops the landing page from opening while the screen is paused.
        mHandler.removeCallbacks(mStartNextActivityRunnable);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before the fade ends nothing is posted, and the animation listener will post the start
        // itself.
        if (mFadeEnded) {
            startNextActivity();
        }
    }

    private void startNextActivity() {
        // Start the next screen after a short delay
        mFadeEnded = true;
        mHandler.postDelayed(mStartNextActivityRunnable, 200);
    }
}
