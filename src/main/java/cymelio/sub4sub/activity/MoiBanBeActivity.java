/*
 * Opens the system share chooser with a text holding this app's Play Store link, built from the
 * package name. It finishes at once, so no empty screen is left behind the chooser.
 */
package cymelio.sub4sub.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cymelio.sub4sub.R;

/** Invites friends: shares the app's store link. */
public class MoiBanBeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text,
                "https://play.google.com/store/apps/details?id=" + getPackageName()));
        startActivity(Intent.createChooser(send, getString(R.string.nav_share)));
        finish();
    }
}
