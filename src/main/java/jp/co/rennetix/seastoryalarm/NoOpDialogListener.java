/*
 * Dialog button handler that does nothing, so pressing the button only closes the dialog; the
 * stored owner is never read here.
 */
package jp.co.rennetix.seastoryalarm;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener {
    final ConfigRepeatClickListener owner;

    NoOpDialogListener( ConfigRepeatClickListener owner ) {
        this.owner = owner;
    }

    @Override
    public void onClick( DialogInterface dialog , int which ) {
        // NOP, ダイアログを閉じるだけ
    }
}
