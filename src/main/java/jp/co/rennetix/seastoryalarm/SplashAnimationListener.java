/*
 * Moves from the title screen to the alarm list once the splash animation ends, and only while the
 * activity's started flag is false.
 */
package jp.co.rennetix.seastoryalarm;

import android.view.animation.Animation;

class SplashAnimationListener implements Animation.AnimationListener {
    final TitleLogoActivity activity;

    SplashAnimationListener( TitleLogoActivity activity ) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd( Animation animation ) {
        if( !activity.started ) {
            activity.openListAndFinish();
        }
    }

    /**
     * Start and repeat events need no action; only the end of the animation matters.
     */
    @Override
    public void onAnimationRepeat( Animation animation ) {
        // 未使用

    }

    @Override
    public void onAnimationStart( Animation animation ) {
        // 未使用

    }
}
