/*
 * Splash screen. onCreate records the screen metrics in DisplayScale, then sizes the centered
 * title logo from them and starts a fade animation whose listener receives this activity. A touch
 * before openListAndFinish has run opens ListViewActivity and finishes this activity. The started
 * flag stops a later touch from launching the list again.
 */
package jp.co.rennetix.seastoryalarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.co.rennetix.log.DebugLog;

public class TitleLogoActivity extends Activity {

    private Animation logoAnimation;
    /**
     * False until openListAndFinish runs. onTouchEvent checks it.
     */
    boolean started;

    private void startLogoAnimation() {
        try {
            this.started = false;

            ImageView logoImage = (ImageView) findViewById(R.id.imageTitleLogo);

            // The logo is 280 by 140 scaled by degreeScale and density. Example: a screen 1080 px
            // wide at density 3 gives degreeScale 360.5 / 360, about 1.0014, so 280 becomes 841 px
            // and 140 becomes 421 px.
            int logoWidth = DisplayScale.multiplyRounded(DisplayScale.multiply(280f, DisplayScale.getDegreeScale()), DisplayScale.getDensity());
            int logoHeight = DisplayScale.multiplyRounded(DisplayScale.multiply(140f, DisplayScale.getDegreeScale()), DisplayScale.getDensity());

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(logoWidth, logoHeight);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            logoImage.setLayoutParams(layoutParams);

            logoAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fade);
            logoAnimation.setAnimationListener(new SplashAnimationListener(this));
            logoImage.startAnimation(logoAnimation);

        } catch (Exception e) {
            // Any failure in this setup is only logged, and the activity stays open.
            DebugLog.debug("\u521d\u671f\u5316\u51e6\u7406\u3067\u4f8b\u5916\u304c\u767a\u751f\u3057\u307e\u3057\u305f" + e.toString());
        }
    }

    final void openListAndFinish() {
        // Set first, so a touch that arrives while the list is starting does not call this method
        // again through onTouchEvent.
        started = true;
        Intent intent = new Intent(getApplicationContext(), ListViewActivity.class);
        startActivity(intent);
        clearLogoImage();
        finish();
    }

    private void clearLogoImage() {
        ImageView imageView = (ImageView) findViewById(R.id.imageTitleLogo);
        // Removes the image from the view before the activity finishes.
        imageView.setImageDrawable(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // アプリ起動中にアイコンがタッチされた
            finish();
        } else {
            // The layout is set only on this path. The other branch finishes without one and
            // leaves the existing task in front.
            setContentView(R.layout.titlelogoactivity);

            //densityを取得
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float density = metrics.density;
            // Width and height are stored in density-independent units.
            float screenWidth = metrics.widthPixels / metrics.density;
            float screenHeight = metrics.heightPixels / metrics.density;
            DisplayScale.setDensity(density);
            DisplayScale.setHalfWidth(DisplayScale.getDensity());
            DisplayScale.setScreenWidth(screenWidth);
            DisplayScale.setScreenHeight(screenHeight);

            // degreeScale comes from the width in dp plus 0.5, divided by 360. DisplayScale must
            // be filled before startLogoAnimation reads it.
            DisplayScale.setDegreeScale(DisplayScale.divideRounded(metrics.widthPixels, DisplayScale.getDensity()));

            startLogoAnimation();


        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!started) {
            openListAndFinish();
        }
        // Every touch is consumed, whether or not it starts the list.
        return true;
    }

}
