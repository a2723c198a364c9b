/*
 * Reads a YouTube link or a bare id from the text field and pulls the 11-character video id out
 * with a regex. It then opens the creation screen for the campaign type this screen was started
 * with, passing on the id and the running-campaign path list unchanged. Finally it closes itself,
 * so back from the creation screen skips it.
 */
package cymelio.sub4sub.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cymelio.sub4sub.R;
import cymelio.sub4sub.like.LikeTaoChienDichActivity;
import cymelio.sub4sub.linhtinh.AppUtils;
import cymelio.sub4sub.sub.SubTaoChienDichActivity;
import cymelio.sub4sub.view.ViewTaoChienDichActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes the YouTube video of a new campaign, as a link or an id, and opens the creation screen of
 * the chosen type.
 */
public class ChonVideoActivity extends AppCompatActivity {
    /**
     * The id is 11 characters from A-Z, a-z, 0-9, underscore and hyphen, after v=, youtu.be/,
     * shorts/ or the start of the text, and must be followed by ?, &, #, / or the end; for
     * watch?v=abcdefghijk&t=5 the id is abcdefghijk, while 12 such characters after v= fail
     * because the twelfth is not a separator.
     */
    private static final Pattern VIDEO_ID = Pattern.compile("(?:v=|youtu\\.be/|shorts/|^)([A-Za-z0-9_-]{11})(?:[?&#/]|$)");
    private EditText linkEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chon_video);
        linkEdit = findViewById(R.id.video_link);
        findViewById(R.id.toolbar_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_next).setOnClickListener(v -> openCreationScreen());
    }

    private void openCreationScreen() {
        Matcher m = VIDEO_ID.matcher(linkEdit.getText().toString().trim());
        // find() looks anywhere in the text, so the rest of the URL is skipped; with no match the
        // screen stays open for another try.
        if (!m.find()) {
            Toast.makeText(this, R.string.video_link_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        // A missing type extra means a view campaign, and any value other than typeSub or typeLike
        // also opens the view screen.
        int type = getIntent().getIntExtra(AppUtils.createCampaignType, AppUtils.typeView);
        Class<?> screen = type == AppUtils.typeSub ? SubTaoChienDichActivity.class
                : type == AppUtils.typeLike ? LikeTaoChienDichActivity.class : ViewTaoChienDichActivity.class;
        Intent intent = new Intent(this, screen);
        intent.putExtra(AppUtils.videoIdExtra, m.group(1));
        intent.putStringArrayListExtra(AppUtils.runningCampaignPathExtra,
                getIntent().getStringArrayListExtra(AppUtils.runningCampaignPathExtra));
        startActivity(intent);
        finish();
    }
}
