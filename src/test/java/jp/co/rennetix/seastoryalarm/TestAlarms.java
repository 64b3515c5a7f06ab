/*
 * Gives the Robolectric tests shared access to the app's files directory, default shared
 * preferences and shadow alarm manager. Tests call write and setCount to lay down alarm files and
 * a stored count before acting, then read files back or inspect scheduled alarms. describeSounds
 * registers media info for each raw sound so MediaPlayer can prepare them. I/O failures become
 * AssertionError, so the test fails at the step that broke.
 */
package jp.co.rennetix.seastoryalarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Alarm files and stored counts as the app keeps them, written and read by the tests. */
final class TestAlarms {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** An alarm file's 13 lines: on, time, repeat, character 2, volume 3, snooze 1, vibrate, manner, auto 0, name, id, sound 2, text. */
    static void write(String name, boolean on, int time, String repeat, int id, String text) {
        // For example, write("100.txt", true, 450, "1111111", 5, "") gives 1, 450, 1111111, 2, 3,
        // 1, 1, 0, 0, 100.txt, 5, 2 and an empty line. The final newline keeps the text line
        // present, so read still returns 13 lines when the text is empty.
        String lines = (on ? "1" : "0") + "\n" + time + "\n" + repeat + "\n2\n3\n1\n1\n0\n0\n" + name + "\n" + id + "\n2\n" + text + "\n";
        try {
            Files.write(new File(app().getFilesDir(), name).toPath(), lines.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** The app's sounds, described to Robolectric's MediaPlayer as an hour long. */
    static void describeSounds() {
        for (int id : new int[] {R.raw.ring_01, R.raw.ring_02, R.raw.ring_03, R.raw.ring_04, R.raw.ring_05,
                R.raw.notify_sound1, R.raw.notify_sound2, R.raw.notify_sound3, R.raw.notify_sound4, R.raw.notify_sound5}) {
            // Robolectric matches media info by data source, so each entry is keyed by the same
            // URI that soundUri builds. The duration is 3600000 ms, and the second value is a
            // preparation delay of zero.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), soundUri(id)), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
    }

    static Uri soundUri(int id) {
        return Uri.parse("android.resource://jp.co.rennetix.seastoryalarm/" + id);
    }

    static void setCount(int count) {
        // commit writes synchronously, so the count is stored before the test triggers the code
        // that reads it.
        prefs().edit().putInt("pre_key_alarm_num", count).commit();
    }

    static List<String> read(String name) {
        try {
            return Files.readAllLines(new File(app().getFilesDir(), name).toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private TestAlarms() {
    }
}
