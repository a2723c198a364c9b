/*
 * Starts the app's launcher activity on a 360x640dp xhdpi screen with native graphics. If that
 * activity finishes after starting another activity named by class, the run follows it, once. It
 * then prints every visible non-empty text and saves the decor view as
 * target/screenshots/first-screen.png. It registers Picasso's provider itself because it does not
 * extend AppTestBase.
 */
package cymelio.sub4sub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import cymelio.sub4sub.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The run command (see README): starts the app as Android does, with the manifest's Application
 * and its launcher activity, follows the screen that one opens, prints the texts shown and saves a
 * picture of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

    @Test
    public void run() throws Exception {
        // This is the provider authority AppTestBase registers, repeated here because this class
        // does not extend it.
        Robolectric.setupContentProvider(PicassoProvider.class, "cymelio.sub4sub.com.squareup.picasso");
        Activity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(shown).getNextStartedActivity();
        // Follows only when the first screen is finishing and the next intent names a component,
        // as when a signed-out start goes to the sign-in screen; implicit intents are not
        // followed.
        if (shown.isFinishing() && next != null && next.getComponent() != null) {
            // The class is loaded by name, and asSubclass throws if it is not an Activity.
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        }
        // Runs posted work so texts and layout have settled before they are read and drawn.
        ShadowLooper.idleMainLooper();
        View decor = shown.getWindow().getDecorView();
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        printTexts(decor);
        // Sized to the laid-out decor view; the 2x density of xhdpi turns the 360x640dp screen
        // into 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/first-screen.png");
        // Creates target/screenshots when it is missing, so the stream can open.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Picture: " + out.getAbsolutePath());
    }

    /**
     * Walks the view tree depth-first. An invisible or gone view returns at once, so its whole
     * subtree is skipped. Buttons are TextViews, so their labels print too.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
