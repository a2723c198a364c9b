/*
 * Draws a text window above other apps and runs a countdown in it, one tick per second, from the
 * campaign time and coin extras. When the countdown ends, the window shows a ready message. Each
 * start removes the previous window and timer first, so repeated starts leave one overlay. The
 * window fills the screen and takes touches only when the is_need_block_touch preference is true;
 * otherwise it is a wrap-sized, touch-through box in the top-end corner.
 */
package cymelio.sub4sub.dichvu;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import cymelio.sub4sub.R;
import cymelio.sub4sub.linhtinh.AppUtils;
import cymelio.sub4sub.linhtinh.Prefs;

/**
 * While the user watches in YouTube, shows over it the seconds left and the coins to earn. When
 * is_need_block_touch is set, the overlay covers the screen and takes the touches.
 */
public class DemNguocThoiGianServices extends Service {
    private WindowManager windowManager;
    private TextView overlayText;
    private CountDownTimer timer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing time extra gives 0 seconds, so the timer finishes at once and shows the ready
        // text.
        int seconds = intent.getIntExtra(AppUtils.campaignTimeExtra, 0);
        final long coins = intent.getLongExtra(AppUtils.campaignCoinExtra, 0L);
        // This must run before the new view is built, while windowManager and overlayText still
        // refer to the old overlay.
        removeOverlay();
        boolean blockTouch = Prefs.getBoolean("is_need_block_touch", false);
        int size = blockTouch ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        // API 26 and later require TYPE_APPLICATION_OVERLAY for app windows over other apps, and
        // older versions use TYPE_PHONE. Both need the draw-over-other-apps permission.
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | (blockTouch ? 0 : WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE),
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.END;
        overlayText = new TextView(this);
        overlayText.setBackgroundColor(0xCC000000);
        overlayText.setTextColor(Color.WHITE);
        overlayText.setPadding(24, 12, 24, 12);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(overlayText, params);
        // seconds is widened to long before multiplying by 1000, and the timer ticks every 1000
        // ms, so the text drops by one each second.
        timer = new CountDownTimer(seconds * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                overlayText.setText(getString(R.string.overlay_countdown, millisUntilFinished / 1000, coins));
            }

            @Override
            public void onFinish() {
                overlayText.setText(getString(R.string.overlay_ready, coins));
            }
        }.start();
        // With START_NOT_STICKY a killed service is not restarted, so onStartCommand is not called
        // again with a null intent.
        return START_NOT_STICKY;
    }

    private void removeOverlay() {
        if (timer != null) timer.cancel();
        // overlayText is only non-null after onStartCommand has set windowManager, so removeView
        // always has a manager.
        if (overlayText != null) windowManager.removeView(overlayText);
        overlayText = null;
    }

    @Override
    public void onDestroy() {
        removeOverlay();
        super.onDestroy();
    }
}
