/*
 * Shows the "message" extra of the starting intent in a modal dialog titled with the app name, and
 * closes the activity when OK is pressed.
 */
package jp.co.evsavia.members;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * 来店ポイント付与の結果をダイアログで表示します．
 */
public class AddVisitPointDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setCancelable(false) stops back presses and outside taps from dismissing the dialog, so
        // the OK button is the only path to finish().
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(getIntent().getStringExtra("message"))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }
}
