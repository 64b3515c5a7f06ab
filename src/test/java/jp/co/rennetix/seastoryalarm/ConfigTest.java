/*
 * Exercises the Config preference screen opened for the first list row with alarm id 0, over a
 * file written in setUp, with preferences seeded to character 1 and minute 450. tap() clicks the
 * preference row whose key matches and returns the latest dialog; press() and choose() click a
 * dialog button or list item; each idles the main looper so queued dialog callbacks run before the
 * test reads the stored preference and the summary shown for it. The character test also runs
 * ChareSelect and hands its result back to Config through receiveResult.
 */
package jp.co.rennetix.seastoryalarm;

import static jp.co.rennetix.seastoryalarm.TestAlarms.app;
import static jp.co.rennetix.seastoryalarm.TestAlarms.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    private Config config;

    @Before
    public void setUp() {
        TestAlarms.write("100.txt", true, 450, "1111111", 0, "");
        TestAlarms.setCount(1);
        // Seeded so summaries start from known values: 450 shows as 07:30 and character 1 as that
        // character's name.
        prefs().edit().putString("pre_key_char_list", "1").putInt("pre_key_time", 450).commit();
        Intent open = new Intent(app(), Config.class).putExtra("listViewId", 0).putExtra("alarmSetId", 0);
        // setup() builds the preference screen whose summaries are read below.
        config = Robolectric.buildActivity(Config.class, open).setup().get();
    }

    private CharSequence summary(String key) {
        return config.findPreference(key).getSummary();
    }

    /** Taps the settings item with that key and returns the dialog it opened, if any. */
    private AlertDialog tap(String key) {
        PreferenceScreen screen = config.getPreferenceScreen();
        // The list position passed to performItemClick is the preference index, which holds while
        // the screen is a flat list; with no matching key nothing is clicked and the latest dialog
        // is whatever was shown last.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (screen.getPreference(i).getKey().equals(key)) {
                config.getListView().performItemClick(null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void choose(AlertDialog dialog, int item) {
        dialog.getListView().performItemClick(null, item, item);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search of a view tree; returns the first view of that type, the root included,
     * or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void timeAndRepeatDialogsStoreTheirChoiceAndShowIt() {
        assertEquals("07:30", summary("pre_key_time"));
        // The time dialog holds a TimePicker inside its decor view, found by walking the tree.
        TimePicker picker = find(tap("pre_key_time").getWindow().getDecorView(), TimePicker.class);
        picker.setHour(21);
        picker.setMinute(5);
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Stored as minute of day: 21 * 60 + 5 = 1265.
        assertEquals(21 * 60 + 5, prefs().getInt("pre_key_time", 0));
        assertEquals("21:05", summary("pre_key_time"));

        assertEquals("毎日", summary("pre_key_repeat"));
        AlertDialog days = tap("pre_key_repeat");
        // The weekday list starts on Monday, matching the Monday-first repeat string.
        assertEquals("月曜日", days.getListView().getAdapter().getItem(0));
        // Starting from all seven ticked, unticking slots 1, 3, 5 and 6 leaves slots 0, 2 and 4
        // set, giving 1010100.
        for (int day : new int[] {1, 3, 5, 6}) {
            choose(days, day);
        }
        press(days, DialogInterface.BUTTON_POSITIVE);
        assertEquals("1010100", prefs().getString("pre_key_repeat", null));
        assertEquals("月水金", summary("pre_key_repeat"));

        days = tap("pre_key_repeat");
        // Unticking the three remaining days leaves none, which shows as no repeat.
        for (int day : new int[] {0, 2, 4}) {
            choose(days, day);
        }
        press(days, DialogInterface.BUTTON_POSITIVE);
        assertEquals("繰り返しなし", summary("pre_key_repeat"));
    }

    @Test
    public void listsSwitchesAndMessageStoreTheirChoiceAndShowIt() {
        assertEquals("アラーム音1", summary("pre_key_alarm_list"));
        // List choices are stored as the item index in text: item 3 becomes "3", shown as the
        // fourth sound.
        choose(tap("pre_key_alarm_list"), 3);
        assertEquals("3", prefs().getString("pre_key_alarm_list", null));
        assertEquals("アラーム音4", summary("pre_key_alarm_list"));
        choose(tap("pre_key_snooze"), 2);
        assertEquals("2", prefs().getString("pre_key_snooze", null));
        assertEquals("15分", summary("pre_key_snooze"));
        choose(tap("pre_key_auto"), 5);
        assertEquals("30分", summary("pre_key_auto"));

        // Each tap flips a switch from the unset default false to true.
        tap("pre_key_on_off");
        tap("pre_key_vib");
        tap("pre_key_manner");
        assertTrue(prefs().getBoolean("pre_key_on_off", false));
        assertTrue(prefs().getBoolean("pre_key_vib", false));
        assertTrue(prefs().getBoolean("pre_key_manner", false));

        AlertDialog text = tap("pre_key_text");
        ((EditTextPreference) config.findPreference("pre_key_text")).getEditText().setText("おはよう");
        press(text, DialogInterface.BUTTON_POSITIVE);
        assertEquals("おはよう", prefs().getString("pre_key_text", null));
        assertEquals("おはよう", summary("pre_key_text"));
    }

    @Test
    public void volumeSliderPlaysWhileHeldOkStoresItCancelPutsTheStreamBack() {
        TestAlarms.describeSounds();
        // Sound choice 2 makes the preview player load notify_sound3.
        prefs().edit().putString("pre_key_alarm_list", "2").commit();
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        SeekBarPreference volume = (SeekBarPreference) config.findPreference("pre_key_volume");

        AlertDialog dialog = tap("pre_key_volume");
        SeekBar slider = dialog.findViewById(R.id.pref_seekbar);
        // The preview player is a private field of SeekBarPreference, read through reflection.
        MediaPlayer player = ReflectionHelpers.getField(volume, "player");
        assertEquals(DataSource.toDataSource(app(), TestAlarms.soundUri(R.raw.notify_sound3)), shadowOf(player).getDataSource());
        long t = SystemClock.uptimeMillis();
        // A touch at the slider's right end moves it to the maximum and starts the preview;
        // lifting the touch stops it.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, slider.getWidth(), 5, 0));
        assertTrue(player.isPlaying());
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, slider.getWidth(), 5, 0));
        assertFalse(player.isPlaying());
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // The alarm stream follows the slider while the dialog is open, before any button is
        // pressed.
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(max, prefs().getInt("pre_key_volume", 0));

        dialog = tap("pre_key_volume");
        ((SeekBar) dialog.findViewById(R.id.pref_seekbar)).setProgress(1);
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(max, prefs().getInt("pre_key_volume", 0));
    }

    @Test
    public void characterPickerShowsStoresAndReportsTheChoice() {
        assertEquals("ウリン①", summary("pre_key_char_list"));
        tap("pre_key_char_list");
        // Config starts ChareSelect for a result, passing the current character as text.
        IntentForResult opened = shadowOf(config).getNextStartedActivityForResult();
        assertEquals("1", opened.intent.getStringExtra("char"));
        ChareSelect select = Robolectric.buildActivity(ChareSelect.class, opened.intent).setup().get();
        int[] small = {R.id.char0, R.id.char1, R.id.char2, R.id.char3, R.id.char4};
        ImageView large = select.findViewById(R.id.char_view);
        assertEquals(R.drawable.clock1, shadowOf(large.getDrawable()).getCreatedFromResId());
        for (int i = 0; i < 5; i++) {
            // Only the current character's thumbnail, index 1, has no color filter; all others
            // carry one.
            assertEquals(i != 1, ((ImageView) select.findViewById(small[i])).getColorFilter() != null);
        }

        select.findViewById(R.id.char3).performClick();
        assertEquals(R.drawable.clock3, shadowOf(large.getDrawable()).getCreatedFromResId());
        assertNull(((ImageView) select.findViewById(R.id.char3)).getColorFilter());
        assertNotNull(((ImageView) select.findViewById(R.id.char1)).getColorFilter());
        // Picking a thumbnail stores the choice right away, before OK is pressed.
        assertEquals("3", prefs().getString("pre_key_char_list", null));
        select.findViewById(R.id.charOkButton).performClick();
        assertTrue(select.isFinishing());

        // The result goes back to Config, which toasts the new name, updates the summary and stays
        // open.
        shadowOf(config).receiveResult(opened.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("マリン②を選択しました", ShadowToast.getTextOfLatestToast());
        assertEquals("マリン②", summary("pre_key_char_list"));
        assertFalse(config.isFinishing());
    }
}
