/*
 * Drives the launcher activity through Robolectric. It checks that the list screen starts exactly
 * once, whether the title fade ends first or a touch comes first, and that a launch brought to
 * front finishes without starting anything. launch builds every controller from the package's
 * launch intent, so each test also proves that intent still targets the title activity.
 */
package jp.co.rennetix.seastoryalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.animation.Animation;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TitleLogoActivityTest {

    private ActivityController<TitleLogoActivity> launch(int flags) {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Fails early if the manifest's launcher entry stops pointing at the title activity.
        assertEquals(TitleLogoActivity.class.getName(), intent.getComponent().getClassName());
        intent.addFlags(flags);
        return Robolectric.buildActivity(TitleLogoActivity.class, intent);
    }

    private static void assertListOpenedOnce(TitleLogoActivity logo) {
        assertEquals(ListViewActivity.class.getName(),
                shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
        // A second started activity here would mean both the touch and the fade end opened the
        // list.
        assertNull(shadowOf(logo).getNextStartedActivity());
        assertTrue(logo.isFinishing());
    }

    @Test
    public void listOpensOnceWhenTheFadeEnds() {
        TitleLogoActivity logo = launch(0).create().start().resume().get();
        Animation fade = logo.findViewById(R.id.imageTitleLogo).getAnimation();
        assertFalse(fade.hasEnded());
        assertNull(shadowOf(logo).getNextStartedActivity());

        // Advances the main looper's clock three seconds, which the test expects to carry the fade
        // to its end.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        assertTrue(fade.hasEnded());
        assertListOpenedOnce(logo);
    }

    @Test
    public void touchOpensTheListOnceAndTheFadeEndAddsNoSecond() {
        ActivityController<TitleLogoActivity> controller = launch(0).create().start().resume();
        TitleLogoActivity logo = controller.get();
        long now = SystemClock.uptimeMillis();
        logo.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        logo.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        // The activity becomes visible only after the touch, and the looper then runs past the
        // fade. This gives the fade end its chance to start a second list before the check.
        controller.visible();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        assertListOpenedOnce(logo);
    }

    @Test
    public void broughtToFrontFinishesAtOnce() {
        // setup runs the full create-to-visible sequence, so the activity must already be
        // finishing by its end, with no list started.
        TitleLogoActivity logo = launch(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT).setup().get();
        assertTrue(logo.isFinishing());
        assertNull(shadowOf(logo).getNextStartedActivity());
    }
}
