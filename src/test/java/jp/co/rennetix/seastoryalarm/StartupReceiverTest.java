/*
 * Checks that a boot-completed broadcast schedules one alarm for each alarm file whose on flag is
 * 1, with the id stored in that file as the pending intent's request code. Alarm files and the
 * stored count are written through TestAlarms first, then the shadow alarm manager is read back.
 */
package jp.co.rennetix.seastoryalarm;

import static jp.co.rennetix.seastoryalarm.TestAlarms.alarmManager;
import static jp.co.rennetix.seastoryalarm.TestAlarms.app;
import static jp.co.rennetix.seastoryalarm.TestAlarms.write;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartupReceiverTest {

    @Test
    public void bootSchedulesEachAlarmThatIsOnUnderItsOwnId() {
        write("100.txt", true, 450, "1111111", 5, "");
        write("101.txt", false, 450, "1111111", 6, "");
        write("102.txt", true, 600, "0101010", 8, "");
        TestAlarms.setCount(3);

        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Robolectric queues broadcast delivery on the main looper, so it must be idled before any
        // alarm can appear.
        ShadowLooper.idleMainLooper();

        Map<Integer, String> scheduled = new HashMap<>();
        for (ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
            scheduled.put(shadowOf(alarm.operation).getRequestCode(),
                    shadowOf(alarm.operation).getSavedIntent().getStringExtra("alarmTypeService"));
        }
        Map<Integer, String> expected = new HashMap<>();
        expected.put(5, "100.txt");
        expected.put(8, "102.txt");
        // Whole-map equality also proves that the off file (id 6) got nothing and that no alarm
        // was added beyond the two.
        assertEquals(expected, scheduled);
    }
}
