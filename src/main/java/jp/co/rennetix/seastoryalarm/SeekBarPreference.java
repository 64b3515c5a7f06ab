/*
 * Volume dialog for the alarm stream. Opening it prepares a looping MediaPlayer for the sound
 * chosen in Config; moving the bar sets the system alarm volume live, and touching the bar plays
 * the sound until the touch ends. Closing with OK saves the bar position under the preference key,
 * while cancelling restores the alarm volume captured when the dialog opened. The player is
 * created in onBindDialogView and released in onDialogClosed, and the touch callbacks use it in
 * between.
 */
package jp.co.rennetix.seastoryalarm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import java.io.IOException;

import jp.co.rennetix.log.DebugLog;

/**
 * ボリューム設定用のSeekBarPreferenceクラス 
 *
 */
public class SeekBarPreference extends DialogPreference
    implements SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar;
    private MediaPlayer player;
    private AudioManager audioManager;
    /**
     * Static, so each construction reassigns the one instance shared by every SeekBarPreference.
     */
    private static SharedPreferences prefs;
    // オリジナルの音量を保持する。Dialog閉じ時の戻り先
    private int originalVolume;
    private Context context;
    /**
     * Indexed by Config.getAlarmListValue(), which must therefore be 0 to 4.
     */
    private final int[] soundResIds = { R.raw.notify_sound1, R.raw.notify_sound2,
            R.raw.notify_sound3, R.raw.notify_sound4, R.raw.notify_sound5 };
    private String soundUri;
    private final String uriPrefix = "android.resource://jp.co.rennetix.seastoryalarm/";
    /**
     * True between a touch start and its stop, so start is called only once per touch.
     */
    private boolean touching;

    public SeekBarPreference(Context c, AttributeSet attrs) {
        super(c, attrs);
        context = c;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        audioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        touching = false;
        setDialogLayoutResource(R.layout.seekbar);
    }

    // フィールドを設定メモリから参照
    private int getStoredProgress() {
        // Returns the stored volume for this preference's key, or 0 when nothing has been saved.
        return prefs.getInt(getKey(), 0);
    }

    // プログレスを設定メモリに保存
    private void saveProgress(int progress) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(getKey(), progress);
        editor.commit();
    }

    // 音量設定ダイアログビューの呼び出し
    @Override
    protected void onBindDialogView(View dview) {
        DebugLog.debug("onBindDialogView ");
        super.onBindDialogView(dview);
        // 音源の選択
        int alarmResId = Config.getAlarmListValue();
        // 参考URI : android.resource://パッケージ名(uri接頭辞)/リソースID
        soundUri = uriPrefix + soundResIds[alarmResId];
        Uri uri = Uri.parse(soundUri);
        player = new MediaPlayer();
        try {
            player.setDataSource(context, uri);

            player.setAudioStreamType(AudioManager.STREAM_ALARM);
            player.setLooping(true);
            // Any failure in this block is only printed, and the player stays unprepared.
            player.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        final int ringMaxVolume =
                audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        DebugLog.debug("ringMaxVolume = " + ringMaxVolume);
        final int ringVolume =
                audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        DebugLog.debugWithTag("config", "ringVolume = " + ringVolume);
        // Captured before the bar moves, because onProgressChanged changes the real stream volume
        // and cancel must restore this value.
        originalVolume = ringVolume;

        seekBar = (SeekBar) dview.findViewById(R.id.pref_seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        // The bar runs from 0 to the stream maximum, so each progress value is directly a stream
        // volume step.
        seekBar.setMax(ringMaxVolume);
        // When the stored value differs from the bar's current one, this fires onProgressChanged,
        // which applies it to the alarm stream as soon as the dialog opens.
        seekBar.setProgress(getStoredProgress());
        
        DebugLog.debug("getKey:" + getKey());
        DebugLog.debug("getVal:" + getStoredProgress());
    }

    /**
     * ボリューム設定ダイアログが閉じられた際に呼ばれる処理
     * 設定が保存された場合はSharedPreferenceに音量を保存する。 
     * 設定がキャンセルされた場合、オリジナルの音量に戻す。
     */
    @Override
    protected void onDialogClosed(boolean saveChange) {
        DebugLog.debug("onDialogClosed + " + saveChange);
        if (saveChange) {
            // The stream already holds this volume from onProgressChanged; OK only records it.
            saveProgress(seekBar.getProgress());
        }
        else {
            audioManager.setStreamVolume(
                    AudioManager.STREAM_ALARM, originalVolume, 0);
        }

        if (player != null) {
            // Released on every close and set to null, so the next open builds a fresh player.
            player.reset();
            player.release();
            player = null;
        }
    }

    // 音量設定ダイアログの準備
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        DebugLog.debug("onPrepareDialogBuilder");

        super.onPrepareDialogBuilder(builder);

        builder.setCancelable(true);
    }
    
    /* 
     * シークバーの進捗が変更された場合。
     */
    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // 音量の変更を反映
        audioManager.setStreamVolume(
                AudioManager.STREAM_ALARM, progress, 0); 
        DebugLog.debug("progress = " + progress);
        DebugLog.debug("onProgressChanged");
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
        DebugLog.debug("onStartTrackingTouch");
        if (!touching) {
            player.start();
        }
        touching = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        if (touching) {
            player.pause();
            // A stopped MediaPlayer must be prepared again before it can start, so prepare is
            // called here to let the next touch play at once.
            player.stop();
    
            try {
                player.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        touching = false;
        DebugLog.debug("onStopTrackingTouch");
    }
}
