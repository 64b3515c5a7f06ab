/*
 * Covers ListViewActivity, the alarm list: how it loads alarm files from app storage, adds, edits,
 * switches and deletes them, and keeps the pre_key_alarm_num preference and the alarm manager in
 * step. start() builds the activity, rows() idles the main looper before reading the ListView so
 * adapter changes are laid out, and settings() with back() play the Config activity the list
 * started for a result, then deliver its result to the list. Files are compared by sorted name,
 * and tests use peek rather than get when settings() must still find the same start record.
 */
package jp.co.rennetix.seastoryalarm;

import static jp.co.rennetix.seastoryalarm.TestAlarms.alarmManager;
import static jp.co.rennetix.seastoryalarm.TestAlarms.app;
import static jp.co.rennetix.seastoryalarm.TestAlarms.prefs;
import static jp.co.rennetix.seastoryalarm.TestAlarms.read;
import static jp.co.rennetix.seastoryalarm.TestAlarms.setCount;
import static jp.co.rennetix.seastoryalarm.TestAlarms.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListViewActivityTest {

    private ListViewActivity list;

    private ListViewActivity start() {
        list = Robolectric.buildActivity(ListViewActivity.class).setup().get();
        return list;
    }

    private ListView rows() {
        // Idled first so a list refreshed by a click, dialog or result is drawn before its rows
        // are read.
        ShadowLooper.idleMainLooper();
        return list.findViewById(R.id.listView1);
    }

    private void assertRow(int position, String time, String repeat, boolean on) {
        assertEquals(time, ((TextView) rows().getChildAt(position).findViewById(R.id.txtBookName)).getText().toString());
        assertEquals(repeat, ((TextView) rows().getChildAt(position).findViewById(R.id.txtBookId)).getText().toString());
        assertEquals(on, toggle(position).isChecked());
    }

    private ToggleButton toggle(int position) {
        return rows().getChildAt(position).findViewById(R.id.ToggleButton01);
    }

    private static String[] files() {
        // fileList() gives no order, so names are sorted for index-based checks.
        String[] names = app().fileList();
        Arrays.sort(names);
        return names;
    }

    /** Runs the settings screen that the list opened, presses OK or Cancel, and hands its result back. */
    private IntentForResult settings(boolean ok) {
        // get consumes the start record; a test that inspected the intent with peek leaves it here
        // for this call.
        IntentForResult opened = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(Config.class.getName(), opened.intent.getComponent().getClassName());
        Config config = Robolectric.buildActivity(Config.class, opened.intent).setup().get();
        config.findViewById(ok ? R.id.configOkButton : R.id.configCancelButton).performClick();
        back(opened, config);
        return opened;
    }

    private void back(IntentForResult opened, Activity config) {
        assertTrue(config.isFinishing());
        shadowOf(list).receiveResult(opened.intent, shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());
    }

    private AlertDialog longPress(int position) {
        rows().getChildAt(position).showContextMenu();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(AlertDialog menu, int item) {
        menu.getListView().performItemClick(null, item, item);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Today at that minute, or tomorrow when that instant is not after now; at 21:00, 1230 gives
     * tomorrow 20:30. Weekdays are ignored, so it suits only one-shot and every-day files.
     */
    private static long nextOccurrence(int minuteOfDay) {
        Calendar due = Calendar.getInstance();
        due.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
        due.set(Calendar.MINUTE, minuteOfDay % 60);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        if (!due.after(Calendar.getInstance())) {
            due.add(Calendar.DAY_OF_MONTH, 1);
        }
        return due.getTimeInMillis();
    }

    @Test
    public void firstStartWritesOneDefaultAlarmAndShowsIt() {
        start();

        assertEquals(1, files().length);
        List<String> lines = read(files()[0]);
        assertEquals(Arrays.asList("0", "0", "1111111"), lines.subList(0, 3));
        assertEquals("0", lines.get(10));
        assertEquals(1, prefs().getInt("pre_key_alarm_num", 0));
        assertEquals(1, rows().getCount());
        assertRow(0, "00:00", "毎日", false);
    }

    @Test
    public void laterStartShowsTheStoredAlarmsInFileNameOrder() {
        write("102.txt", true, 450, "1010100", 2, "");
        write("101.txt", false, 1380, "0000000", 1, "");
        write("103.txt", true, 5, "1111111", 3, "");
        write("104.txt", true, 5, "1111111", 4, "");
        // The count is 3 although four files exist, so only the first three names are listed and
        // the fourth file is left in place.
        setCount(3);
        start();

        assertEquals(3, rows().getCount());
        // 1380 shows as 23:00, and no ticked day as no repeat.
        assertRow(0, "23:00", "繰り返しなし", false);
        assertRow(1, "07:30", "月水金", true);
        assertRow(2, "00:05", "毎日", true);
        assertEquals(4, files().length);
    }

    @Test
    public void addOpensANewAlarmsSettingsAndOkAddsAndSchedulesIt() {
        write("100.txt", false, 0, "1111111", 0, "");
        setCount(1);
        start();
        // The added alarm takes the current minute; reading the clock before and after the click
        // accepts either minute if it turns over in between.
        Calendar before = Calendar.getInstance();

        list.findViewById(R.id.addButton).performClick();

        assertEquals(2, files().length);
        String added = files()[1];
        List<String> lines = read(added);
        assertEquals("1", lines.get(0));
        int minute = Integer.parseInt(lines.get(1));
        assertTrue(minute == before.get(Calendar.HOUR_OF_DAY) * 60 + before.get(Calendar.MINUTE)
                || minute == Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + Calendar.getInstance().get(Calendar.MINUTE));
        assertEquals("1111111", lines.get(2));
        assertEquals("1", lines.get(10));
        IntentForResult opened = shadowOf(list).peekNextStartedActivityForResult();
        assertTrue(opened.intent.getBooleanExtra("newFlg", false));
        // The new alarm is row 1 and gets id 1, the next after the existing id 0.
        assertEquals(1, opened.intent.getIntExtra("listViewId", -1));
        assertEquals(1, opened.intent.getIntExtra("alarmSetId", -1));

        settings(true);

        assertEquals(2, rows().getCount());
        assertRow(1, TimePickerPreference.formatTime(minute), "毎日", true);
        ScheduledAlarm alarm = alarmManager().peekNextScheduledAlarm();
        // OK schedules the new file under its id, with the file name as the service extra.
        assertEquals(1, shadowOf(alarm.operation).getRequestCode());
        assertEquals(added, shadowOf(alarm.operation).getSavedIntent().getStringExtra("alarmTypeService"));
        assertEquals(2, prefs().getInt("pre_key_alarm_num", 0));
    }

    @Test
    public void cancelOrBackOnANewAlarmDeletesItsFile() {
        write("100.txt", false, 0, "1111111", 0, "");
        setCount(1);
        start();

        list.findViewById(R.id.addButton).performClick();
        settings(false);
        assertEquals(1, files().length);
        assertEquals(1, rows().getCount());

        list.findViewById(R.id.addButton).performClick();
        IntentForResult opened = shadowOf(list).getNextStartedActivityForResult();
        Config config = Robolectric.buildActivity(Config.class, opened.intent).setup().get();
        // Both key events are sent because back handling runs on the key-up; back must drop the
        // new file like Cancel.
        config.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        config.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        back(opened, config);

        assertEquals(Arrays.asList("100.txt"), Arrays.asList(files()));
        assertEquals(1, rows().getCount());
        assertEquals(1, prefs().getInt("pre_key_alarm_num", 0));
        // Nothing is scheduled and the count stays 1, so a cancelled add leaves no trace.
        assertEquals(0, alarmManager().getScheduledAlarms().size());
    }

    @Test
    public void theEleventhAlarmIsRefused() {
        // Ten files 100.txt to 109.txt with ids 0 to 9, the most the list accepts.
        for (int i = 0; i < 10; i++) {
            write("10" + i + ".txt", false, 0, "1111111", i, "");
        }
        setCount(10);
        start();

        list.findViewById(R.id.addButton).performClick();

        assertEquals("アラームの登録は10個までとなります", ShadowToast.getTextOfLatestToast());
        assertEquals(10, files().length);
        // The refusal starts no settings screen and writes no file.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void tapOpensThatAlarmsOwnSettingsAndOkSavesThem() {
        write("100.txt", false, 0, "1111111", 0, "");
        write("101.txt", true, 450, "1010100", 7, "起きて");
        setCount(2);
        start();
        // Scheduled beforehand so the single alarm counted after OK proves the old one was
        // replaced, not joined.
        new AlarmScheduler(app(), 7).setAlarm("101.txt", false, false);

        rows().performItemClick(rows().getChildAt(1), 1, 1);

        IntentForResult opened = shadowOf(list).peekNextStartedActivityForResult();
        assertFalse(opened.intent.getBooleanExtra("newFlg", true));
        assertEquals(1, opened.intent.getIntExtra("listViewId", -1));
        assertEquals(7, opened.intent.getIntExtra("alarmSetId", -1));
        // Tapping a row copies that file's time, repeat and message into the preferences Config
        // reads.
        assertEquals(450, prefs().getInt("pre_key_time", 0));
        assertEquals("1010100", prefs().getString("pre_key_repeat", null));
        assertEquals("起きて", prefs().getString("pre_key_text", null));
        // Edits the preferences as the user would in Config before pressing OK.
        prefs().edit().putInt("pre_key_time", 1230).putString("pre_key_repeat", "0000000").commit();

        settings(true);

        List<String> lines = read("101.txt");
        assertEquals(Arrays.asList("1", "1230", "0000000"), lines.subList(0, 3));
        // The lines from index 9 keep the file name, the id 7 and the message through the save.
        assertEquals(Arrays.asList("101.txt", "7", "2", "起きて"), lines.subList(9, 13));
        assertRow(1, "20:30", "繰り返しなし", true);
        assertEquals(1, alarmManager().getScheduledAlarms().size());
        // 1230 with no day ticked triggers at the next 20:30.
        assertEquals(nextOccurrence(1230) / 1000, alarmManager().peekNextScheduledAlarm().triggerAtTime / 1000);
    }

    @Test
    public void cancelAfterATapLeavesTheFileAsItWas() {
        write("100.txt", true, 450, "1010100", 7, "");
        setCount(1);
        start();
        List<String> before = read("100.txt");

        rows().performItemClick(rows().getChildAt(0), 0, 0);
        // A change left in the preferences must not reach the file when Cancel is pressed.
        prefs().edit().putInt("pre_key_time", 1230).commit();
        settings(false);

        assertEquals(before, read("100.txt"));
        assertRow(0, "07:30", "月水金", true);
    }

    @Test
    public void toggleSchedulesOrCancelsAndSavesTheSwitch() {
        write("100.txt", false, 450, "1111111", 4, "");
        setCount(1);
        start();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

        // Switching on schedules under id 4, posts a notification under the same id, toasts the
        // day and time, and writes 1 to the file.
        toggle(0).performClick();

        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(nextOccurrence(450));
        // The day of month in the toast is taken from the next 07:30, today or tomorrow.
        assertEquals("アラームが" + due.get(Calendar.DAY_OF_MONTH) + "日 07時30分に設定されました", ShadowToast.getTextOfLatestToast());
        assertEquals("次回アラーム", shadowOf(shadowOf(notifications).getNotification(4)).getContentTitle());
        assertEquals(4, shadowOf(alarmManager().peekNextScheduledAlarm().operation).getRequestCode());
        assertEquals("1", read("100.txt").get(0));

        toggle(0).performClick();

        assertEquals(0, alarmManager().getScheduledAlarms().size());
        assertNull(shadowOf(notifications).getNotification(4));
        // A switched-off row's time is drawn in gray.
        assertEquals(Color.GRAY, ((TextView) rows().getChildAt(0).findViewById(R.id.txtBookName)).getCurrentTextColor());
        assertEquals("0", read("100.txt").get(0));
    }

    @Test
    public void longPressMenuSwitchesEditsAndDeletes() {
        write("100.txt", false, 450, "1111111", 4, "");
        write("101.txt", false, 600, "1111111", 5, "");
        setCount(2);
        start();

        AlertDialog menu = longPress(1);
        // The menu is titled with the row's time, 600 shown as 10:00, and its first item offers
        // the opposite of the current switch.
        assertEquals("10:00", shadowOf(menu).getTitle().toString());
        assertEquals("アラームをONにする", menu.getListView().getAdapter().getItem(0).toString());
        choose(menu, 0);
        assertEquals("1", read("101.txt").get(0));
        assertTrue(toggle(1).isChecked());
        assertEquals(5, shadowOf(alarmManager().peekNextScheduledAlarm().operation).getRequestCode());

        menu = longPress(1);
        assertEquals("アラームをOFFにする", menu.getListView().getAdapter().getItem(0).toString());
        // Item 1 opens Config for alarm id 5 after loading that file's minute 600 into the
        // preferences.
        choose(menu, 1);
        assertEquals(5, shadowOf(list).getNextStartedActivityForResult().intent.getIntExtra("alarmSetId", -1));
        assertEquals(600, prefs().getInt("pre_key_time", 0));

        choose(longPress(1), 2);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("アラームを削除しますか？", shadowOf(ask).getMessage().toString());
        // The delete item asks first; the negative button keeps both files and rows.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, files().length);
        assertEquals(2, rows().getCount());

        choose(longPress(1), 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("100.txt"), Arrays.asList(files()));
        assertEquals(1, rows().getCount());
        assertEquals(1, prefs().getInt("pre_key_alarm_num", 0));
        // Deleting row 1 removes its file, lowers the count to 1 and cancels the alarm that the
        // menu switched on earlier.
        assertEquals(0, alarmManager().getScheduledAlarms().size());
    }
}
