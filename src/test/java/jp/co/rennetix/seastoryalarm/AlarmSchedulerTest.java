/*
 * Checks which wall-clock time AlarmScheduler hands the alarm manager for a file's minute of day
 * and Monday-first weekday pattern, and that its PendingIntent starts AlarmService for that file.
 * setUp truncates now to the whole minute, so from(days, minutes) names exact expected instants;
 * schedule() writes 100.txt under id 9, schedules it and returns the trigger in whole seconds, and
 * the expected side is divided the same way. Each call to schedule() rewrites the same file and
 * id, and peekNextScheduledAlarm reads the result straight after.
 */
package jp.co.rennetix.seastoryalarm;

import static jp.co.rennetix.seastoryalarm.TestAlarms.alarmManager;
import static jp.co.rennetix.seastoryalarm.TestAlarms.app;
import static jp.co.rennetix.seastoryalarm.TestAlarms.write;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {

    /** The current minute, whole: the tests' times of day are set from it. */
    private Calendar now;

    /**
     * Seconds and milliseconds are zeroed because the file holds only a minute of day, so the
     * scheduler's trigger times fall on whole minutes.
     */
    @Before
    public void setUp() {
        now = Calendar.getInstance();
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
    }

    private Calendar from(int days, int minutes) {
        // Cloned so that adding days and minutes never moves the shared now.
        Calendar at = (Calendar) now.clone();
        at.add(Calendar.DAY_OF_MONTH, days);
        at.add(Calendar.MINUTE, minutes);
        return at;
    }

    private static int minuteOfDay(Calendar at) {
        // For example 07:30 gives 7 * 60 + 30 = 450.
        return at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE);
    }

    /** Monday-first pattern with only the weekday of the given day ticked. */
    private static String only(Calendar day) {
        char[] days = "0000000".toCharArray();
        // DAY_OF_WEEK is 1 for Sunday to 7 for Saturday; adding 5 and taking mod 7 maps Monday (2)
        // to slot 0 and Sunday (1) to slot 6.
        days[(day.get(Calendar.DAY_OF_WEEK) + 5) % 7] = '1';
        return new String(days);
    }

    /** Schedules a file with that time and pattern under id 9 and returns its trigger time in whole seconds. */
    private long schedule(Calendar time, String repeat) {
        write("100.txt", true, minuteOfDay(time), repeat, 9, "");
        new AlarmScheduler(app(), 9).setAlarm("100.txt", false, false);
        ScheduledAlarm alarm = alarmManager().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        return alarm.triggerAtTime / 1000;
    }

    @Test
    public void scheduledIntentStartsTheServiceWithTheFileName() {
        // Minute 0 with every day ticked under id 3, enough to get any scheduled intent.
        write("100.txt", true, 0, "1111111", 3, "");
        new AlarmScheduler(app(), 3).setAlarm("100.txt", false, false);

        PendingIntent operation = alarmManager().peekNextScheduledAlarm().operation;
        Intent intent = shadowOf(operation).getSavedIntent();
        assertEquals(AlarmService.class.getName(), intent.getComponent().getClassName());
        assertEquals("100.txt", intent.getStringExtra("alarmTypeService"));
        // The request code equals the id given to the scheduler, which is what lets a new
        // AlarmScheduler with id 3 cancel it below.
        assertEquals(3, shadowOf(operation).getRequestCode());

        new AlarmScheduler(app(), 3).cancelAlarm();
        assertEquals(0, alarmManager().getScheduledAlarms().size());
    }

    @Test
    public void onceOrEveryDayTakesTheNextTimeOfDay() {
        // An hour from now with no day ticked fires later the same day.
        assertEquals(from(0, 60).getTimeInMillis() / 1000, schedule(from(0, 60), "0000000"));
        // A time equal to the truncated now has already passed, so every day takes tomorrow at the
        // same minute.
        assertEquals(from(1, 0).getTimeInMillis() / 1000, schedule(now, "1111111"));
    }

    @Test
    public void otherPatternsTakeTheNextTickedWeekday() {
        // Only today ticked and the time still ahead: today.
        assertEquals(from(0, 60).getTimeInMillis() / 1000, schedule(from(0, 60), only(from(0, 60))));
        assertEquals(from(2, 0).getTimeInMillis() / 1000, schedule(now, only(from(2, 0))));
        // Only today ticked but the minute has passed, so the next match is the same weekday seven
        // days on.
        assertEquals(from(7, 0).getTimeInMillis() / 1000, schedule(now, only(now)));
    }
}
