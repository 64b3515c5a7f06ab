/*
 * Turns a stored alarm into its next trigger time and registers it with AlarmManager as a wakeup
 * that starts AlarmService. The stored alarm gives the time as minutes since midnight and a
 * seven-digit repeat string that starts on Monday. Depending on the flags it also shows a toast
 * and a status-bar notification. setAlarm reads the alarm file and picks the daily or the weekly
 * calculation. cancelAlarm rebuilds a matching PendingIntent to undo the registration. alarmId is
 * both the PendingIntent request code and the notification id, so setAlarmId must be called first
 * whenever the stored id differs from the one given to the constructor.
 */
package jp.co.rennetix.seastoryalarm;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

import jp.co.rennetix.log.DebugLog;

public class AlarmScheduler {

    /**
     * Static, so each constructor call overwrites it for every instance. The static helpers
     * showSetToast and getSavedTime also read it, so some AlarmScheduler must have been
     * constructed before they are called.
     */
    private static Context context;
    /**
     * Used both as the PendingIntent request code for AlarmService and as the notification id.
     * This shared value is what lets cancelAlarm and cancelNotification match what setAlarm and
     * the notifications created.
     */
    private int alarmId;
    AlarmFileStore alarmStore;

    public AlarmScheduler(Context context, int alarmId) {
        this.context = context;
        setAlarmId(alarmId);
        alarmStore = new AlarmFileStore(context);
    }

    /**
     * 次のアラーム時間を設定します。
     *
     * @return 設定したアラーム日時
     */
    private long nextDailyTime(int hoursOfDay, int minute, boolean toastVisibility, boolean notificationVisibility) {

        // 現在日時
        Date now = new Date();

        // 現在時刻(秒を1に設定)
        Calendar dateNow = Calendar.getInstance();
        dateNow.setTime(new Date());
        // Now's seconds are forced to 1 while dueDate's are set to 0, so an alarm for the current
        // minute counts as already passed. Example: at 7:30:45, an alarm for 7:30 compares 7:30:00
        // against 7:30:01 and moves to tomorrow, while an alarm for 7:31 stays today.
        dateNow.set(Calendar.SECOND, 1);

        // 設定時刻
        Calendar dueDate = Calendar.getInstance();
        dueDate.setTime(now);

        //Calendarに取得した時・分をセット
        dueDate.set(Calendar.HOUR_OF_DAY, hoursOfDay);
        dueDate.set(Calendar.MINUTE, minute);
        dueDate.set(Calendar.SECOND, 0);


        // 設定時刻が過ぎている場合は翌日
        if (dueDate.before(dateNow)) {
            // Adding to DAY_OF_MONTH rolls over month and year ends, so 31 December becomes 1
            // January.
            dueDate.add(Calendar.DAY_OF_MONTH, 1);
            DebugLog.debug("\u540c\u3058\u6642\u9593\u306bSet\u3055\u308c\u305f!!");
        }


        // onTimeSet has an empty body, so this call does not change the result.
        onTimeSet(dueDate);
        // トースト表示
        if (toastVisibility) {
            showSetToast(dueDate, hoursOfDay, minute);
        }
        if (notificationVisibility) {

            // ステータスバーへの設定
            showAlarmNotification(formatTriggerLabel(dueDate, hoursOfDay, minute));
        }
        DebugLog.debug("\u30a2\u30e9\u30fc\u30e0\u30bb\u30c3\u30c8\u6642\u9593" + dueDate.getTimeInMillis());

        // These epoch milliseconds are the value setAlarm passes to AlarmManager.
        return dueDate.getTimeInMillis();
    }

    private void showAlarmNotification(String formatTime) {
        Intent alarmIntent = new Intent(context, ListViewActivity.class);
        // NEW_TASK lets the activity launch from a non-Activity context. CLEAR_TOP brings an
        // existing ListViewActivity forward and clears any activities above it.
        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent alarmPending = PendingIntent.getActivity(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setTicker("\u30a2\u30e9\u30fc\u30e0\u304c\u30bb\u30c3\u30c8\u3055\u308c\u307e\u3057\u305f\u3002");
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle("\u6b21\u56de\u30a2\u30e9\u30fc\u30e0");
        builder.setContentText("" + formatTime);
        builder.setContentIntent(alarmPending);
        builder.setWhen(System.currentTimeMillis());
        // Auto-cancel removes the notification when it is tapped. It is posted under alarmId, so a
        // later notification for the same alarm replaces it and cancelNotification removes it.
        builder.setAutoCancel(true);

        //Notificationの通知
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(alarmId, builder.getNotification());
    }

    /**
     * アラーム日時決定時に呼ばれます(処理なし)。
     *
     * @param dueDate 設定したアラーム日時
     */
    public final static void onTimeSet(final Calendar dueDate) {
    }

    /**
     * アラームを設定したことを通知します。
     *
     * @param dueDate   設定したアラーム日時
     * @param hourOfDay 時
     * @param minute    分
     */
    public final static void showSetToast(final Calendar dueDate,
                                          int hourOfDay, int minute) {
        // The toast text is the day of the month followed by the time text from
        // TimePickerPreference.formatSetTimeMessage.
        int day = dueDate.get(Calendar.DAY_OF_MONTH);
        Toast.makeText(context,
                "\u30a2\u30e9\u30fc\u30e0\u304c" + day + "\u65e5 " + TimePickerPreference
                        .formatSetTimeMessage(hourOfDay, minute), Toast.LENGTH_SHORT).show();
    }

    /**
     * 設定されている時刻をint型で取得します。
     *
     * @return 設定時刻(hourOfDay * 60 + minute)
     */
    public static int getSavedTime() {
        final SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context);
        // The stored value is minutes since midnight. When the key is absent, 0 is returned, which
        // reads as 00:00.
        return pref.getInt(context.getString(R.string.pre_key_time), 0);
    }

    /**
     * 次のアラーム時間を設定します。
     *
     * @return 設定したアラーム日時
     */
    private long nextWeeklyTime(int hoursOfDay, int minute, String repeatDayStr, boolean showToast, boolean notificationVisibility) {

        // 現在日時
        Date now = new Date();

        // 現在時刻
        Calendar dateNow = Calendar.getInstance();
        // Unlike nextDailyTime, the seconds are not forced here. An alarm for the current minute
        // is therefore never after now and falls through to the search for the next flagged day.
        dateNow.setTime(new Date());


        // 設定時刻
        Calendar dueDate = Calendar.getInstance();
        dueDate.setTime(now);
        dueDate.set(Calendar.HOUR_OF_DAY, hoursOfDay);
        dueDate.set(Calendar.MINUTE, minute);
        dueDate.set(Calendar.SECOND, 0);

        // アラームファイルのリピート曜日（7桁、月曜始まり）
        int todayIndex = 0;
        // Index 0 is Monday and index 6 is Sunday, the same order as the repeat string.
        boolean[] repeatDays = new boolean[7];

        // int型リピート日に現在の曜日を変換
        switch (dateNow.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                todayIndex = 0;
                break;
            case Calendar.TUESDAY:
                todayIndex = 1;
                break;
            case Calendar.WEDNESDAY:
                todayIndex = 2;
                break;
            case Calendar.THURSDAY:
                todayIndex = 3;
                break;
            case Calendar.FRIDAY:
                todayIndex = 4;
                break;
            case Calendar.SATURDAY:
                todayIndex = 5;
                break;
            case Calendar.SUNDAY:
                todayIndex = 6;
                break;
        }

        // リピート曜日(true/false)にリピート曜日配列を変換
        for (int i = 0; i < 7; i++) {
            // repeatDayStr needs at least seven characters, each a digit. Any digit other than 1
            // counts as off, and a non-digit makes parseInt throw NumberFormatException.
            if (Integer.parseInt(repeatDayStr.substring(i, i + 1)) == 1) {
                repeatDays[i] = true;
            } else {
                repeatDays[i] = false;
            }
        }

        // Today qualifies only when its flag is set and the time of day is still ahead.
        if (repeatDays[todayIndex] && dueDate.after(dateNow)) {
            // 本日　Setできる
            DebugLog.debug("\u672c\u65e5\u3000Set\u3067\u304d\u308b");
            onTimeSet(dueDate);
            if (showToast) {
                showSetToast(dueDate, hoursOfDay, minute);
            }
            if (notificationVisibility) {

                // ステータスバーへの設定
                showAlarmNotification(formatTriggerLabel(dueDate, hoursOfDay, minute));
            }
            // Returns here, so the steps after the else branch run only for the search path.
            return dueDate.getTimeInMillis();
        } else {
            // Setできない

            // 次回以降セットできるか
            boolean isNextSet = false;

            // インクリメント曜日
            int nextDayIndex = todayIndex + 1;

            // 配列ループ
            for (int i = 0; i < 7; i++) {
                // This looks from tomorrow for 7 days, so today comes last and is reached one week
                // on. Example: today Wednesday (2) with only Monday set gives nextDayIndex 0.
                if (repeatDays[(nextDayIndex + i) % 7]) {
                    nextDayIndex = (nextDayIndex + i) % 7;
                    isNextSet = true;
                    break;
                }
            }

            // 次回のSetを決定
            if (isNextSet) {
                // Setting DAY_OF_WEEK moves the date within the current calendar week, and the
                // first day of that week depends on the locale. The result can therefore fall
                // before now, which the check below corrects.
                switch (nextDayIndex) {
                    case 0:
                        dueDate.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                        break;
                    case 1:
                        dueDate.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                        break;
                    case 2:
                        dueDate.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                        break;
                    case 3:
                        dueDate.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                        break;
                    case 4:
                        dueDate.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                        break;
                    case 5:
                        dueDate.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                        break;
                    case 6:
                        dueDate.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                        break;
                }
            }

            // 過去の日時になった場合は1週間後
            if (dueDate.before(dateNow)) {
                // Example: today is Wednesday and only Monday is set. Setting MONDAY lands on this
                // week's Monday, which has passed, so adding seven days gives next Monday. If no
                // flag is set at all, dueDate stays today and moves a week ahead when its time has
                // passed.
                dueDate.add(Calendar.DAY_OF_MONTH, 7);
            }
        }
        onTimeSet(dueDate);

        if (showToast) {
            showSetToast(dueDate, hoursOfDay, minute);
        }
        if (notificationVisibility) {
            showAlarmNotification(formatTriggerLabel(dueDate, hoursOfDay, minute));
        }

        return dueDate.getTimeInMillis();
    }

    /**
     * ステータスバーの表示書式
     *
     * @param dueDate   アラーム日時
     * @param hourOfDay 時
     * @param minute    分
     * @return 「日 時分」形式の文字列
     */
    private String formatTriggerLabel(Calendar dueDate,
                                      int hourOfDay, int minute) {
        // Hour and minute are zero-padded to two digits, each followed by its unit character. The
        // day of the month, its own unit character and a space are put in front. Example: hour 7,
        // minute 5 on day 3 gives 3, unit, space, 07, unit, 05, unit.
        String formatTime = "";
        if (hourOfDay < 10) {
            formatTime += "0" + hourOfDay;
        } else {
            formatTime += hourOfDay;
        }
        formatTime += "\u6642";
        if (minute < 10) {
            formatTime += "0" + minute;
        } else {
            formatTime += minute;
        }
        formatTime += "\u5206";
        int day = dueDate.get(Calendar.DAY_OF_MONTH);
        formatTime = "" + day + "\u65e5 " + formatTime;
        return formatTime;
    }

    public void cancelAlarm() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, AlarmService.class);
        // PendingIntent matching ignores extras, so an Intent to the same service with the same
        // request code matches the one setAlarm registered. Cancelling both the alarm and the
        // PendingIntent stops any later trigger.
        PendingIntent pendingIntent = PendingIntent.getService(context, alarmId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();

        // The status notification posted under the same id is removed as well.
        cancelNotification();

        DebugLog.debug("stopAlarm id = " + alarmId);
    }

    public void setAlarmId(int alarmId) {
        // Must be called before setAlarm, cancelAlarm or cancelNotification whenever the stored
        // alarm id differs from the value given to the constructor.
        this.alarmId = alarmId;
    }


    public void showSnoozeNotification(String snoozeTimeStr, String fileName, boolean snoozeFlag) {

        Intent notificationIntent = new Intent(context, NotificationService.class);
        notificationIntent.putExtra("fileNameNotification", fileName);
        // Every snooze notification uses request code 0 with FLAG_UPDATE_CURRENT. They therefore
        // share one PendingIntent, and its fileNameNotification extra is overwritten by the latest
        // call.
        PendingIntent pending = PendingIntent.getService(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // snoozeFlag chooses between the two ticker texts. The title embeds snoozeTimeStr exactly
        // as it is given.
        if (snoozeFlag) {
            builder.setTicker("\u30b9\u30cc\u30fc\u30ba\u3055\u308c\u307e\u3057\u305f\u3002");
        } else {
            builder.setTicker("\u81ea\u52d5\u6d88\u97f3\u3055\u308c\u307e\u3057\u305f\u3002");
        }
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle("" + snoozeTimeStr + "\u5206\u9593\u306e\u30b9\u30cc\u30fc\u30ba\u4e2d");
        builder.setContentText("\u30bf\u30c3\u30d7\u3067\u30a2\u30e9\u30fc\u30e0\u3092\u89e3\u9664\u3057\u307e\u3059\u3002");
        builder.setContentIntent(pending);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);

        //Notificationの通知
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(alarmId, builder.getNotification());
    }

    public void setAlarm(String fileName, boolean toastVisibility, boolean notificationVisibility) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, AlarmService.class);
        // The alarm file's second line holds the time as minutes since midnight, and its third
        // line holds the seven-digit repeat string. A file with fewer lines, or a time that is not
        // a number, makes the lines below throw.
        String[] alarmData = alarmStore.readFileLines(fileName);
        alarmIntent.putExtra("alarmTypeService", fileName);
        // FLAG_CANCEL_CURRENT drops any PendingIntent already held for this request code. Setting
        // an alarm again therefore replaces its earlier trigger and extra instead of adding a
        // second one.
        PendingIntent pending = PendingIntent.getService(context, alarmId, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        int[] alarmTime = TimePickerPreference.splitMinutes(Integer.parseInt(alarmData[1]));
        DebugLog.debugWithTag("setAlarm", alarmTime[0] + ":" + alarmTime[1]);
        String repeatPattern = alarmData[2];

        DebugLog.debug("\u7e70\u308a\u8fd4\u3057" + repeatPattern);
        // 繰り返し無し、または毎日
        if (repeatPattern.equals("0000000") || repeatPattern.equals("1111111")) {
            DebugLog.debugWithTag("setAlarm", "\u7e70\u308a\u8fd4\u3057\u306a\u3057or\u6bce\u65e5");
            // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextDailyTime(alarmTime[0], alarmTime[1], toastVisibility, notificationVisibility), pending);
        } else {
            // 繰り返しあり
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextWeeklyTime(alarmTime[0],
                    alarmTime[1], repeatPattern, toastVisibility, notificationVisibility), pending);
        }
        DebugLog.debug("setAlarm id = " + alarmId);
    }

    /* リクエストコードを指定して通知を消す */
    public void cancelNotification() {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(alarmId);
    }
}
