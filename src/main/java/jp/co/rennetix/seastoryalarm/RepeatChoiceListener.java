/*
 * Empty multi-choice listener. The dialog itself records each tick in the checked array, which
 * RepeatConfirmListener later saves.
 */
package jp.co.rennetix.seastoryalarm;

import android.content.DialogInterface;

class RepeatChoiceListener implements DialogInterface.OnMultiChoiceClickListener {

    final ConfigRepeatClickListener owner;

    RepeatChoiceListener(ConfigRepeatClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
    }
}
