/*
 * Builds the About and licences screens as plain views in code, with no layout resources. Each
 * screen is a padded vertical column from column(), filled with text() labels and row() entries,
 * then wrapped by scroll() in a ScrollView. The link rows start a view intent through open(). The
 * licences row only runs the Runnable it is given, so the caller decides how the licences screen
 * is shown. On that screen, each licence text is read only when its entry is first tapped.
 */
package io.github.torvetia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Builds the module app's About and open-source licence screens. */
final class AboutPage {
    /**
     * Holds static builders only, so it is never instantiated.
     */
    private AboutPage() {
    }

    /** Name, version and description, the project links, and a row that opens the licences. */
    static View buildAboutScreen(Context context, Runnable openLicenses) {
        LinearLayout column = column(context);
        column.addView(text(context, context.getString(R.string.app_name), 24, true));
        // Joins the version name and code, so name 1.2 with code 12 shows as "版本 1.2 (12)".
        column.addView(text(context, "版本 " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")", 14, false));
        column.addView(text(context, context.getString(R.string.module_description), 16, false));
        // Each link row hands its URL to whatever app takes a view intent; open swallows the case
        // where none does.
        column.addView(row(context, "项目主页", () -> open(context, OpenSourceLicenses.REPO_URL)));
        column.addView(row(context, "版本发布", () -> open(context, OpenSourceLicenses.RELEASES_URL)));
        // This row only runs the callback; building and showing the licences screen is left to the
        // caller.
        column.addView(row(context, "开源许可", openLicenses));
        return scroll(context, column);
    }

    /** One entry per bundled component; tapping an entry shows or hides its licence text. */
    static View buildLicensesScreen(Context context) {
        LinearLayout column = column(context);
        column.addView(text(context, "开源许可", 24, true));
        for (OpenSourceLicenses.Entry entry : OpenSourceLicenses.ENTRIES) {
            TextView title = text(context, entry.name(), 17, true);
            TextView summary = text(context, entry.author() + " · " + entry.license() + "\n" + entry.description(), 14, false);
            // The licence view starts empty and hidden, and its empty text marks that the licence
            // has not been read yet.
            TextView license = text(context, "", 12, false);
            license.setTypeface(Typeface.MONOSPACE);
            license.setVisibility(View.GONE);
            LinearLayout item = new LinearLayout(context);
            item.setOrientation(LinearLayout.VERTICAL);
            item.addView(title);
            item.addView(summary);
            item.addView(license);
            item.setOnClickListener(view -> {
                // The text is read on the first tap only.
                if (license.getText().length() == 0) {
                    // If readLicenseText gives back empty text, the marker stays empty, so the
                    // read is tried again on the next tap.
                    license.setText(OpenSourceLicenses.readLicenseText(context, entry));
                }
                // Switches between VISIBLE and GONE; GONE, unlike INVISIBLE, lets a hidden licence
                // take no space in the column.
                license.setVisibility(license.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            });
            column.addView(item);
        }
        return scroll(context, column);
    }

    /** A right-pointing chevron in the given colour, mirrored in right-to-left layouts. */
    static View chevronView(Context context, int color) {
        View chevron = new View(context) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Path path = new Path();

            @Override
            protected void onDraw(Canvas canvas) {
                float width = getWidth();
                float height = getHeight();
                boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
                // The chevron's open end and tip sit at fractions of the width. In left-to-right
                // layouts the tip is at 0.65, pointing right; right-to-left swaps this to 0.35,
                // pointing left. For example, a width of 18 px gives near 7.2 and far 11.7.
                float near = width * (rtl ? 0.6f : 0.4f);
                float far = width * (rtl ? 0.35f : 0.65f);
                paint.setColor(color);
                paint.setStyle(Paint.Style.STROKE);
                // The stroke is a tenth of the width but at least 2 px, so an 18 px view gets 2
                // rather than 1.8.
                paint.setStrokeWidth(Math.max(2f, width / 10f));
                paint.setStrokeCap(Paint.Cap.ROUND);
                // The same Path object is reused on every draw, so it must be cleared before the
                // three points are added again.
                path.reset();
                path.moveTo(near, height * 0.25f);
                path.lineTo(far, height * 0.5f);
                path.lineTo(near, height * 0.75f);
                canvas.drawPath(path, paint);
            }
        };
        // The chevron is decorative, so screen readers announce only the row's label.
        chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return chevron;
    }

    /**
     * A clickable row at least 48dp tall. The label takes the spare width through weight 1, and an
     * 18dp chevron sits at the end.
     */
    private static View row(Context context, String label, Runnable action) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(NativeUi.dp(context, 48));
        TextView title = text(context, label, 16, false);
        row.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The chevron takes the label's current text colour, so it matches whatever theme colours
        // the text.
        row.addView(chevronView(context, title.getCurrentTextColor()),
                new LinearLayout.LayoutParams(NativeUi.dp(context, 18), NativeUi.dp(context, 18)));
        row.setOnClickListener(view -> action.run());
        return row;
    }

    private static void open(Context context, String url) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets the intent start even when the context is not an
            // Activity.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException noBrowser) {
            // Nothing to open the link with; the row stays as it is.
        }
    }

    private static LinearLayout column(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        int padding = NativeUi.dp(context, 20);
        column.setPadding(padding, padding, padding, padding);
        return column;
    }

    private static ScrollView scroll(Context context, View content) {
        ScrollView scroll = new ScrollView(context);
        // Fitting system windows pads the content clear of the status and navigation bars.
        scroll.setFitsSystemWindows(true);
        scroll.addView(content);
        return scroll;
    }

    private static TextView text(Context context, String value, int size, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        // setTextSize with a plain number reads the size as scaled pixels (sp).
        view.setTextSize(size);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        // Each text view gets 6dp above and below, which spaces the stacked lines evenly.
        view.setPadding(0, NativeUi.dp(context, 6), 0, NativeUi.dp(context, 6));
        return view;
    }
}
