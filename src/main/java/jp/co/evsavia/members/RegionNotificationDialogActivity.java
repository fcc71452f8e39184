/*
 * Reads the message and url extras once in onCreate. The dialog cannot be cancelled, so every way
 * out goes through a button that finishes this activity.
 */
package jp.co.evsavia.members;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * お知らせ・クーポンをダイアログで通知します．「はい」で URL を Splash で開きます．
 */
public class RegionNotificationDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Held in a final local so the click listener can still use it after onCreate returns.
        final String url = getIntent().getStringExtra("url");
        // With setCancelable(false), back presses and outside taps leave the dialog open.
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(getIntent().getStringExtra("message"))
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ステータスバー通知と同じく Splash で開く
                        Intent intent = new Intent(getApplicationContext(), Splash.class);
                        // Splash loads this url, or its top page when the extra is null.
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.putExtra("url", url);
                        startActivity(intent);
                        // Finishing after startActivity takes the dialog activity off the back
                        // stack, so back from Splash does not return to it.
                        finish();
                    }
                })
                .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }
}
