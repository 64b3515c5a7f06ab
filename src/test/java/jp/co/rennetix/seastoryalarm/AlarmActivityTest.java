/*
 * Drives the ringing path end to end: each test writes an alarm file, and ring() schedules it with
 * AlarmScheduler, takes the saved intent from the PendingIntent as the alarm manager would fire
 * it, starts AlarmService with that intent and builds the AlarmActivity the service started.
 * Assertions then read the static AlarmActivity.mp player, the shadow vibrator, notifications,
 * toasts, the alarm manager's queue and the alarm file's first line after a stop, snooze, user
 * leave or auto-silence. The controller kept in ringing lets a test destroy the screen afterwards,
 * and some checks, such as the scheduled snooze, are only made after that destroy.
 */
package jp.co.rennetix.seastoryalarm;

import static jp.co.rennetix.seastoryalarm.TestAlarms.alarmManager;
import static jp.co.rennetix.seastoryalarm.TestAlarms.app;
import static jp.co.rennetix.seastoryalarm.TestAlarms.read;
import static jp.co.rennetix.seastoryalarm.TestAlarms.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {

    /**
     * Controller of the screen the last ring() call opened; tests call destroy() or userLeaving()
     * on it to drive the later lifecycle steps.
     */
    private ActivityController<AlarmActivity> ringing;

    @Before
    public void setUp() {
        TestAlarms.describeSounds();
        // mp is static, so a player left by an earlier test would leak into the next test's
        // assertNull and isPlaying checks; clearing it starts each test with no player.
        AlarmActivity.mp = null;
        // A player used in a state that a device refuses throws IllegalStateException, as on a device.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
    }

    /**
     * Shadow of the app's NotificationManager, used to read both the ongoing ringing notification
     * and the per-alarm snooze notification.
     */
    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Fires the alarm scheduled for that file as AlarmManager would and opens the screen the service starts. */
    private AlarmActivity ring(String name, int id) {
        // The request code of the scheduled PendingIntent is id, which is how scheduled(id) finds
        // it below.
        new AlarmScheduler(app(), id).setAlarm(name, false, false);
        // The intent is read before the cancel on the next line, because scheduled(id) returns
        // null once the alarm is gone; cancelling leaves only what the service and screen schedule
        // later, which the snooze and reschedule checks count.
        Intent fired = shadowOf(scheduled(id).operation).getSavedIntent();
        ((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).cancel(scheduled(id).operation);
        // Start id 1 runs the service's handling of the fired intent, which must start
        // AlarmActivity for the check below.
        Robolectric.buildService(AlarmService.class, fired).create().startCommand(0, 1);
        Intent screen = shadowOf(app()).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), screen.getComponent().getClassName());
        // setup() runs create, start and resume, so the screen is ringing when returned.
        ringing = Robolectric.buildActivity(AlarmActivity.class, screen).setup();
        return ringing.get();
    }

    /**
     * Linear search by request code; returns null when no alarm with that id is queued, which
     * tests use to prove a cancel.
     */
    private static ScheduledAlarm scheduled(int id) {
        for (ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == id) {
                return alarm;
            }
        }
        return null;
    }

    private static String text(AlarmActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Checks each sign of a finished ring: static player released, vibration off, AlarmService
     * stopped and the screen finishing. getNextStoppedService takes the next stop record off the
     * shadow's list, so each call checks one stop.
     */
    private static void assertStopped(AlarmActivity screen) {
        assertNull(AlarmActivity.mp);
        assertFalse(shadowOf(screen.getSystemService(Vibrator.class)).isVibrating());
        assertEquals(AlarmService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void serviceOpensTheRingingScreenThatPlaysItsSound() {
        // Switch on, minute of day 450 (07:30), no weekday ticked, id 6, empty message.
        write("100.txt", true, 450, "0000000", 6, "");
        AlarmActivity screen = ring("100.txt", 6);

        // While ringing the service posts an ongoing notification that cannot be swiped away.
        Notification ongoing = notifications().getNotification(1111);
        assertEquals("アラーム鳴動中！", shadowOf(ongoing).getContentText());
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // FLAG_SHOW_WHEN_LOCKED lets the ringing screen appear over the lock screen.
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        ImageView clock = screen.findViewById(R.id.clock);
        assertEquals(R.drawable.clock2, shadowOf(clock.getDrawable()).getCreatedFromResId());
        assertEquals("ワリンちゃんタッチでアラーム解除", text(screen, R.id.textViewMessage));
        Calendar today = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes the
        // Sunday-first string; on a Wednesday (4) it takes the character at index 3.
        String weekday = "日月火水木金土".substring(today.get(Calendar.DAY_OF_WEEK) - 1, today.get(Calendar.DAY_OF_WEEK));
        // MONTH is zero-based, hence the +1: January gives 0 and shows as 1.
        assertEquals((today.get(Calendar.MONTH) + 1) + "月" + today.get(Calendar.DATE) + "日(" + weekday + ")", text(screen, R.id.textDay));
        // With the file's values the screen loads ring_03, loops it and sets the alarm stream to
        // 3.
        assertEquals(DataSource.toDataSource(app(), TestAlarms.soundUri(R.raw.ring_03)), shadowOf(AlarmActivity.mp).getDataSource());
        assertTrue(AlarmActivity.mp.isPlaying());
        assertTrue(AlarmActivity.mp.isLooping());
        assertEquals(3, ((AudioManager) screen.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(shadowOf(screen.getSystemService(Vibrator.class)).isVibrating());

        // Back returns true and the screen doesn't finish, so the back key alone doesn't dismiss a
        // ringing alarm.
        assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(screen.isFinishing());

        // An incoming call stops playback, yet mp stays set, since isPlaying is called on it.
        shadowOf(screen.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "0");
        assertFalse(AlarmActivity.mp.isPlaying());
    }

    @Test
    public void silentModeStaysQuietWithoutMannerMode() {
        write("100.txt", true, 450, "0000000", 6, "");
        write("101.txt", true, 450, "0000000", 7, "");
        ring("101.txt", 7).findViewById(R.id.clock).performClick();
        ringing.destroy();
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);

        // Silent ringer mode without the manner setting: the screen opens but creates no player.
        AlarmActivity screen = ring("100.txt", 6);

        assertNull(AlarmActivity.mp);
        // A tap on the clock still finishes the screen even though no player exists.
        screen.findViewById(R.id.clock).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aSoundThatFailsToLoadStaysQuietAndStillStops() {
        write("100.txt", true, 450, "0000000", 6, "");
        // Registers an IOException for ring_03's data source, so loading that sound throws when
        // the screen starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app(), TestAlarms.soundUri(R.raw.ring_03)), new IOException());

        AlarmActivity screen = ring("100.txt", 6);

        // The failed load leaves mp null, and the stop below must still release vibration, stop
        // the service and finish.
        assertNull(AlarmActivity.mp);
        screen.findViewById(R.id.clock).performClick();
        assertStopped(screen);
    }

    @Test
    public void settingsThatConfigSavesAreTheOnesThatRing() {
        // Written with the switch off and Config's OK below then overwrites it from the
        // preferences set next; each value the ring shows must come from those preferences, not
        // from this line.
        write("100.txt", false, 450, "0000000", 6, "");
        TestAlarms.setCount(1);
        // Each preference maps to a check below: char_list 4 to clock4, alarm_list 4 to ring_05,
        // volume 6 to the stream volume, vib false to no vibration, manner true to playing in
        // silent mode, snooze 3 to the toast's minutes, text to the message.
        TestAlarms.prefs().edit().putBoolean("pre_key_on_off", true).putInt("pre_key_time", 600)
                .putString("pre_key_repeat", "1111111").putString("pre_key_char_list", "4").putInt("pre_key_volume", 6)
                .putString("pre_key_snooze", "3").putBoolean("pre_key_vib", false).putBoolean("pre_key_manner", true)
                .putString("pre_key_auto", "1").putString("pre_key_alarm_list", "4").putString("pre_key_text", "起きて\n朝だよ").commit();
        // Opens Config for the first list row with alarm id 6, the id of the file written above.
        Intent open = new Intent(app(), Config.class).putExtra("listViewId", 0).putExtra("alarmSetId", 6);
        Robolectric.buildActivity(Config.class, open).setup().get().findViewById(R.id.configOkButton).performClick();
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);

        AlarmActivity screen = ring("100.txt", 6);

        ImageView clock = screen.findViewById(R.id.clock);
        assertEquals(R.drawable.clock4, shadowOf(clock.getDrawable()).getCreatedFromResId());
        assertEquals("起きて\n朝だよ", text(screen, R.id.textViewMessage));
        assertEquals(DataSource.toDataSource(app(), TestAlarms.soundUri(R.raw.ring_05)), shadowOf(AlarmActivity.mp).getDataSource());
        assertTrue(AlarmActivity.mp.isPlaying());
        assertEquals(6, ((AudioManager) screen.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_ALARM));
        assertFalse(shadowOf(screen.getSystemService(Vibrator.class)).isVibrating());
        // The snooze toast takes its minutes from the saved snooze choice rather than the 10
        // minutes of the unchanged files.
        screen.findViewById(R.id.snoozeButton).performClick();
        assertEquals("20分のスヌーズ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopSwitchesOffAOneShotAlarm() {
        write("100.txt", true, 450, "0000000", 6, "");
        AlarmActivity screen = ring("100.txt", 6);

        screen.findViewById(R.id.clock).performClick();

        assertStopped(screen);
        assertEquals("アラームを停止しました", ShadowToast.getTextOfLatestToast());
        // A one-shot alarm, with no weekday ticked, has its switch line set to 0 once stopped.
        assertEquals("0", read("100.txt").get(0));
        ringing.destroy();
        // Checked again after destroy, so the screen's teardown doesn't write the switch back on
        // or schedule anything.
        assertEquals("0", read("100.txt").get(0));
        assertEquals(0, alarmManager().getScheduledAlarms().size());
    }

    @Test
    public void leavingTheScreenSchedulesARepeatingAlarmAgain() {
        // Every weekday ticked, so the alarm must come back after it rings.
        write("100.txt", true, 450, "1111111", 6, "");
        AlarmActivity screen = ring("100.txt", 6);

        // userLeaving is the step run when the user leaves by Home; it stops the ring just as the
        // clock tap does.
        ringing.userLeaving();

        assertStopped(screen);
        assertEquals("アラームを停止しました", ShadowToast.getTextOfLatestToast());
        assertEquals("1", read("100.txt").get(0));
        // The next occurrence is queued again as an RTC_WAKEUP alarm under the same request code
        // 6.
        ScheduledAlarm next = alarmManager().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, next.type);
        assertEquals(6, shadowOf(next.operation).getRequestCode());
    }

    /**
     * A snooze is exactly one ELAPSED_REALTIME_WAKEUP alarm, within one second of from plus 10
     * minutes, that restarts the service for 100.txt, plus a snooze notification posted under the
     * alarm's id 6; the 10 minutes hold for the files these tests write.
     */
    private void assertSnoozed(long from) {
        ScheduledAlarm snooze = alarmManager().peekNextScheduledAlarm();
        assertEquals(1, alarmManager().getScheduledAlarms().size());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, snooze.type);
        // 10 * 60 * 1000 = 600000 ms; the 1000 ms delta absorbs clock movement between the snooze
        // and this check.
        assertEquals(from + 10 * 60 * 1000, snooze.triggerAtTime, 1000);
        assertEquals("100.txt", shadowOf(snooze.operation).getSavedIntent().getStringExtra("alarmTypeService"));
        assertEquals("10分間のスヌーズ中", shadowOf(notifications().getNotification(6)).getContentTitle());
    }

    @Test
    public void snoozeSchedulesTheServiceAgainAfterTheSnoozeMinutes() {
        write("100.txt", true, 450, "0000000", 6, "");
        AlarmActivity screen = ring("100.txt", 6);

        screen.findViewById(R.id.snoozeButton).performClick();

        assertStopped(screen);
        assertEquals("10分のスヌーズ", ShadowToast.getTextOfLatestToast());
        ringing.destroy();
        // No looper is idled since the snooze tap, so elapsedRealtime still reads the moment the
        // snooze was scheduled from.
        assertSnoozed(SystemClock.elapsedRealtime());
        // Unlike a stop, a snooze keeps the one-shot alarm's switch on.
        assertEquals("1", read("100.txt").get(0));
    }

    @Test
    public void noTouchForTheAutoSilenceMinutesSnoozes() {
        write("100.txt", true, 450, "1111111", 6, "");
        AlarmActivity screen = ring("100.txt", 6);
        long rang = SystemClock.elapsedRealtime();

        // Four minutes in the player still plays; one more minute reaches the auto-silence limit
        // and the screen snoozes itself.
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES);
        assertTrue(AlarmActivity.mp.isPlaying());
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);

        assertStopped(screen);
        assertEquals("自動消音しました", ShadowToast.getTextOfLatestToast());
        ringing.destroy();
        // The snooze counts from when auto-silence fired: rang plus 300000 ms, then plus 600000 ms
        // inside assertSnoozed.
        assertSnoozed(rang + 5 * 60 * 1000);
    }

    @Test
    public void snoozeNotificationTapStopsTheAlarm() {
        write("100.txt", true, 450, "0000000", 6, "");
        // A second file with Monday, Wednesday and Friday ticked, so one one-shot and one
        // repeating alarm are compared.
        write("101.txt", true, 450, "1010100", 7, "");
        for (String name : new String[] {"100.txt", "101.txt"}) {
            int id = name.equals("100.txt") ? 6 : 7;
            ring(name, id).findViewById(R.id.snoozeButton).performClick();
            ringing.destroy();
            shadowOf(app()).clearStartedServices();
            // The snooze notification's content intent is what a tap would send, so it is replayed
            // into NotificationService.
            Intent tap = shadowOf(notifications().getNotification(id).contentIntent).getSavedIntent();

            Robolectric.buildService(NotificationService.class, tap).create().startCommand(0, 1);

            assertEquals(AlarmService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        }
        // After the taps the one-shot alarm is switched off with nothing queued, while the
        // repeating one stays on with its next RTC_WAKEUP alarm.
        assertEquals("0", read("100.txt").get(0));
        assertNull(scheduled(6));
        assertEquals("1", read("101.txt").get(0));
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled(7).type);
    }
}
