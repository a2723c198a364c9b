/*
 * Runs the Google sign-in flow and exchanges the returned account's ID token for a Firebase
 * credential. On success it stores the Firebase uid in UChannelApplication.currentUser, writes the
 * user's name and photo URL under the user's database nodes, and replaces itself with
 * MainActivity. A failure at either the Google or the Firebase step shows a toast and leaves the
 * screen open for another try.
 */
package cymelio.sub4sub.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import cymelio.sub4sub.R;
import cymelio.sub4sub.UChannelApplication;
import cymelio.sub4sub.linhtinh.FirebaseRefs;

/** Signs the user in with Google, then opens the main screen. */
public class DangNhapActivity extends AppCompatActivity {
    /**
     * Request code that ties onActivityResult to the sign-in intent; results for other codes are
     * ignored.
     */
    private static final int RC_SIGN_IN = 9001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dang_nhap);
        findViewById(R.id.sign_in_button).setOnClickListener(v -> {
            // requestIdToken makes the returned account carry the ID token that GoogleAuthProvider
            // needs to build the Firebase credential below.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.default_web_client_id))
                    .requestEmail()
                    .build();
            startActivityForResult(GoogleSignIn.getClient(this, gso).getSignInIntent(), RC_SIGN_IN);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RC_SIGN_IN) return;
        try {
            // getResult throws ApiException when the user cancels or Google sign-in fails, and the
            // catch turns that into a toast.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(account.getIdToken(), null))
                    .addOnCompleteListener(this, task -> {
                        if (task.isSuccessful()) onSignedIn(FirebaseAuth.getInstance().getCurrentUser());
                        else Toast.makeText(this, R.string.sign_in_failed, Toast.LENGTH_SHORT).show();
                    });
        } catch (ApiException e) {
            Toast.makeText(this, R.string.sign_in_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void onSignedIn(FirebaseUser user) {
        UChannelApplication.currentUser = user.getUid();
        FirebaseRefs.getUserNameRef(user.getUid()).setValue(user.getDisplayName());
        // A user with no profile photo gets null written, which removes the photo node in the
        // Realtime Database.
        FirebaseRefs.getUserPhotoRef(user.getUid()).setValue(user.getPhotoUrl() == null ? null : user.getPhotoUrl().toString());
        // finish takes the sign-in screen off the back stack, so back from the main screen does
        // not return here.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
