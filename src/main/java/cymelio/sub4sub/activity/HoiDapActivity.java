/*
 * Shows the questions-and-answers layout with a toolbar whose back button closes the screen.
 */
package cymelio.sub4sub.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cymelio.sub4sub.R;

/** Questions and answers. */
public class HoiDapActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hoi_dap);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        findViewById(R.id.toolbar_back).setOnClickListener(v -> finish());
    }
}
