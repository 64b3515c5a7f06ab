/*
 * Dialog button handler for the list screen that does nothing, so the button only dismisses the
 * dialog; the stored activity is never read.
 */
package jp.co.rennetix.seastoryalarm;

import android.content.DialogInterface;

class ListViewNoOpDialogListener implements DialogInterface.OnClickListener {
    final ListViewActivity activity;

    ListViewNoOpDialogListener( ListViewActivity activity ) {
        this.activity = activity;
    }

    @Override
    public void onClick( DialogInterface dialog , int which ) {
        // NOP, ダイアログを閉じるだけ
    }
}
