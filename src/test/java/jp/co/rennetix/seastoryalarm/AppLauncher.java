package jp.co.rennetix.seastoryalarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start here, where Robolectric stands in for Android: launches the manifest's launcher
 * activity, lets the logo hand over, opens the screen it handed over to and prints the alarm rows.
 * Kept out of the default test run; start it with: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher activity is read from the manifest, not named here.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity logo = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Five seconds of main-looper time let the logo's delayed handover run. Without it, no
        // next activity is recorded and next is null.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Intent next = shadowOf(logo).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Lets the list's adapter and layout settle before rows are read.
        ShadowLooper.idleMainLooper();
        ListView rows = (ListView) screen.findViewById(R.id.listView1);
        System.out.println(screen.getClass().getSimpleName() + ": " + rows.getAdapter().getCount() + " alarm(s)");
        // getChildCount counts only rows laid out as views, which can be fewer than the adapter
        // count printed above.
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println(((TextView) rows.getChildAt(i).findViewById(R.id.txtBookName)).getText() + "  "
                    + ((TextView) rows.getChildAt(i).findViewById(R.id.txtBookId)).getText() + "  "
                    + (((ToggleButton) rows.getChildAt(i).findViewById(R.id.ToggleButton01)).isChecked() ? "ON" : "OFF"));
        }
    }
}
