/*
 * Builds a column of title, description, a status panel and an About button in code, then keeps
 * the panel in step with the application's framework fields while the screen is resumed. onResume
 * sets refresh as the application's onFrameworkChanged callback and runs it once. onPause clears
 * that callback and any pending delayed refresh, so nothing updates a paused screen. refresh shows
 * one of four states: bound (with framework name, version and API), disconnected after an earlier
 * bind, still waiting, or not active.
 */
package io.github.torvetia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.libxposed.service.XposedService;

/** The launcher screen: what the module is, and whether the Xposed framework has bound it. */
public final class HomeActivity extends Activity {
    /** How long after the app starts a missing framework still counts as not connected yet. */
    private static final long BIND_WAIT_MS = 3000;

    /**
     * One Runnable instance, so removeCallbacks cancels the exact object that postDelayed queued.
     */
    private final Runnable refresh = this::refresh;
    private HomeApplication app;
    private TextView status;
    private GradientDrawable statusBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (HomeApplication) getApplication();
        int padding = NativeUi.dp(this, 20);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText(R.string.app_name);
        title.setTextSize(28);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        column.addView(title);
        TextView description = new TextView(this);
        description.setText(R.string.module_description);
        description.setTextSize(16);
        description.setPadding(0, NativeUi.dp(this, 8), 0, NativeUi.dp(this, 16));
        column.addView(description);

        status = new TextView(this);
        status.setTextSize(16);
        status.setPadding(padding, padding, padding, padding);
        statusBackground = new GradientDrawable();
        statusBackground.setCornerRadius(NativeUi.dp(this, 16));
        status.setBackground(statusBackground);
        column.addView(status);

        Button about = new Button(this);
        about.setText("关于");
        about.setOnClickListener(view -> startActivity(new Intent(this, AboutActivity.class)));
        LinearLayout.LayoutParams aboutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        aboutParams.topMargin = NativeUi.dp(this, 16);
        column.addView(about, aboutParams);
        // The frame takes the window insets, so the column keeps its own padding.
        FrameLayout root = new FrameLayout(this);
        root.setFitsSystemWindows(true);
        root.setBackgroundColor(getColor(R.color.home_background));
        root.addView(column);
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a resumed screen is registered; whatever invokes onFrameworkChanged reruns refresh
        // here.
        app.onFrameworkChanged = refresh;
        refresh();
    }

    @Override
    protected void onPause() {
        app.onFrameworkChanged = null;
        // The delayed refresh is posted on the status view, so it must be removed from that same
        // view.
        status.removeCallbacks(refresh);
        super.onPause();
    }

    private void refresh() {
        // Dropping any pending post first keeps at most one delayed refresh queued, whether this
        // run came from onResume, the callback or the timer.
        status.removeCallbacks(refresh);
        XposedService framework = app.framework;
        boolean active = framework != null;
        if (active) {
            status.setText("模块已激活\n框架：" + framework.getFrameworkName() + " "
                    + framework.getFrameworkVersion() + " · API " + framework.getApiVersion());
        } else if (app.everBound) {
            status.setText("框架连接已断开\n请检查 Xposed 框架是否仍在运行");
        } else {
            // Measured on elapsedRealtime from app.startedAt, so the wait spans screen restarts,
            // not just this activity.
            long waited = SystemClock.elapsedRealtime() - app.startedAt;
            if (waited < BIND_WAIT_MS) {
                status.setText("正在等待 Xposed 框架连接…");
                // Example: started 1200 ms ago, so the waiting text shows and refresh reruns 1800
                // ms later, when waited reaches 3000 and the not-active text appears unless a
                // framework has bound by then.
                status.postDelayed(refresh, BIND_WAIT_MS - waited);
            } else {
                status.setText("模块未激活\n未检测到 Xposed 框架（需要 API 102），请在框架中启用本模块并将 Chrome 加入作用域");
            }
        }
        // Active gets an accent panel with on-status text; every other state gets the plain panel
        // with accent text.
        statusBackground.setColor(getColor(active ? R.color.home_accent : R.color.home_panel));
        status.setTextColor(active ? getColor(R.color.home_on_status) : getColor(R.color.home_accent));
    }
}
