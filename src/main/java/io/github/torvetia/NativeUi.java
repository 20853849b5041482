/*
 * Builds the Material-style views for the settings screens (buttons, chips, switches, text fields,
 * dialogs, snackbars and banners), all colored from one palette. Most factories first wrap the
 * caller's context with settingsContext, and every color getter walks the context chain back to
 * that wrapper's palette, so views built from the same wrapped context share one light or dark
 * scheme. Most button backgrounds are a StateListDrawable of disabled, focused and default shapes
 * inside a ripple, then a vertical inset that keeps a 48 dp touch target. OutlinedField keeps its
 * own error and focus state and repaints itself on each change.
 */
package io.github.torvetia;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.autofill.AutofillValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/** Shared M3 surfaces and support utilities used by native settings. */
final class NativeUi {
    /**
     * Reports whether the context's theme is dark. A theme that resolves isLightTheme decides it,
     * and a zero value means not light. Only when that attribute is missing does the
     * configuration's night-mode bit decide.
     */
    static boolean dark(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.isLightTheme, value, true)) {
            return value.data == 0;
        }
        return (context.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Module UI follows its own light/dark palette instead of the host application. The caller's
     * context is wrapped in a fresh Material theme chosen from that palette.
     */
    static Context settingsContext(Context context) {
        // A context that is already a ThemeContext is returned as is, so passing the result of
        // this method back in adds no further wrapper.
        if (context instanceof ThemeContext) {
            return context;
        }
        // Any other context gets a new ThemeContext, including a wrapper around an existing one.
        // palette() reuses the palette found further down that chain, so the colors do not change.
        return new ThemeContext(context, palette(context));
    }

    /**
     * Finds the palette of the nearest ThemeContext by following getBaseContext links. The walk
     * stops after 32 steps, at a context that is not a ContextWrapper, or at one whose base is
     * itself. If no ThemeContext is found, a new UiPalette is built from the original context on
     * every call.
     */
    private static UiPalette palette(Context context) {
        Context cursor = context;
        for (int i = 0; i < 32 && cursor != null; ++i) {
            if (cursor instanceof ThemeContext) {
                return ((ThemeContext) cursor).palette;
            }
            if (!(cursor instanceof ContextWrapper)) {
                break;
            }
            Context base = ((ContextWrapper) cursor).getBaseContext();
            if (base == cursor) {
                break;
            }
            cursor = base;
        }
        return new UiPalette(context);
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: 5 dp at density 2.75 gives 13.75,
     * which rounds to 14. Callers that need a visible stroke wrap this in max(1, ...) because a
     * very low density can round 1 dp down to 0.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Only the primary and secondary text color attributes map to the palette. Any other attribute
     * throws, so a new text role needs its own branch here.
     */
    static int color(Context context, int attr) {
        if (attr == android.R.attr.textColorPrimary) {
            return palette(context).text;
        }
        if (attr == android.R.attr.textColorSecondary) {
            return palette(context).secondaryText;
        }
        throw new IllegalArgumentException("Unknown native UI color");
    }

    /**
     * This getter and those below each read one field of the palette found for the context. None
     * of them consults the theme's own attributes.
     */
    static int accent(Context context) {
        return palette(context).primary;
    }

    static int onAccent(Context context) {
        return palette(context).onPrimary;
    }

    static int error(Context context) {
        return palette(context).error;
    }

    static int onError(Context context) {
        return palette(context).onError;
    }

    static int errorContainer(Context context) {
        return palette(context).errorContainer;
    }

    static int onErrorContainer(Context context) {
        return palette(context).onErrorContainer;
    }

    static int disabledContainer(Context context) {
        return palette(context).disabledContainer;
    }

    static int disabledContent(Context context) {
        return palette(context).disabledContent;
    }

    static int warning(Context context) {
        return palette(context).warning;
    }

    static int warningContainer(Context context) {
        return palette(context).warningContainer;
    }

    static int success(Context context) {
        return palette(context).success;
    }

    static int successContainer(Context context) {
        return palette(context).successContainer;
    }

    static int divider(Context context) {
        return palette(context).divider;
    }

    static int outlineVariant(Context context) {
        return palette(context).outlineVariant;
    }

    static int secondaryContainer(Context context) {
        return palette(context).secondaryContainer;
    }

    static int onSecondaryContainer(Context context) {
        return palette(context).onSecondaryContainer;
    }

    static int inverseSurface(Context context) {
        return palette(context).inverseSurface;
    }

    static int inverseOnSurface(Context context) {
        return palette(context).inverseOnSurface;
    }

    static int inversePrimary(Context context) {
        return palette(context).inversePrimary;
    }

    static int surfaceHighest(Context context) {
        return palette(context).surfaceHighest;
    }

    static int groupSurface(Context context) {
        return palette(context).group;
    }

    static int surface(Context context) {
        return palette(context).surface;
    }

    static int dialogSurface(Context context) {
        return palette(context).dialogSurface;
    }

    static int panelSurface(Context context) {
        return palette(context).panel;
    }

    /**
     * Caps a width at a dp maximum. At density 3 on a 1080 px screen, readableWidth(c, 600)
     * returns min(1080, 1800) = 1080.
     */
    static int readableWidth(Context context, int maximumDp) {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        return Math.min(screenWidth, dp(context, maximumDp));
    }

    /**
     * An overload of the int-returning surface(Context): it paints that surface color into a
     * rounded shape.
     */
    static GradientDrawable surface(Context context, int radiusDp) {
        return shape(context, surface(context), radiusDp);
    }

    /**
     * Dialogs use a 28 dp radius. Only the dark palette adds an outlineVariant stroke of at least
     * 1 px.
     */
    static GradientDrawable dialogBackground(Context context) {
        GradientDrawable background = shape(context, dialogSurface(context), 28);
        if (palette(context).dark) {
            background.setStroke(Math.max(1, dp(context, 1)), outlineVariant(context));
        }
        return background;
    }

    /**
     * Base rounded rectangle behind most surfaces. The radius is given in dp and converted here.
     */
    static GradientDrawable shape(Context context, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    /**
     * Rounds the top corners of the first item and the bottom corners of the last item to 20 dp,
     * and every other corner to 5 dp. With count 3, position 0 gets top 20 and bottom 5, position
     * 1 gets 5 and 5, position 2 gets 5 and 20. With count 1, both ends get 20.
     */
    static GradientDrawable groupedItemShape(Context context, int color, int position, int count) {
        float outer = dp(context, 20);
        float inner = dp(context, 5);
        float top = position == 0 ? outer : inner;
        float bottom = position == count - 1 ? outer : inner;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // The radii array holds four x/y pairs in the order top-left, top-right, bottom-right,
        // bottom-left.
        drawable.setCornerRadii(
                new float[] {
                    top, top, top, top, bottom, bottom, bottom, bottom
                });
        return drawable;
    }

    /**
     * Builds a content color list keyed by ENABLED_STATES. The disabled entry keeps the RGB and
     * replaces the alpha with 0x61, which is 97 of 255.
     */
    static ColorStateList enabledColors(int contentColor) {
        // M3 disabled content uses 38% of the owning contrast color. This is deliberately
        // content-alpha, not a container color.
        int disabledAlpha = 0x61;
        return new ColorStateList(ENABLED_STATES, new int[] {
            (disabledAlpha << 24) | (contentColor & 0xffffff),
            contentColor,
        });
    }

    /**
     * Radius 0 gives a square ripple mask.
     */
    static void selectable(View view) {
        selectable(view, 0);
    }

    /**
     * Puts the ripple in the foreground, so the view's existing background is kept. The ripple is
     * the accent RGB at alpha 0x20 (about 12%), and the white rounded mask limits it to the given
     * corner radius. Setting focusable lets keyboard navigation reach the view.
     */
    static void selectable(View view, int radiusDp) {
        int ripple = accent(view.getContext());
        view.setForeground(
                new RippleDrawable(
                        ColorStateList.valueOf((ripple & 0xffffff) | 0x20000000),
                        null,
                        shape(view.getContext(), Color.WHITE, radiusDp)));
        view.setFocusable(true);
    }

    /**
     * Shared state specs: disabled first, then the empty set as the default. A ColorStateList
     * returns the first matching entry, so every color array built with these specs must list the
     * disabled color first.
     */
    private static final int[][] ENABLED_STATES = {
            new int[] {-android.R.attr.state_enabled},
            new int[] {},
    };

    /**
     * Adds a named icon before the text, following layout direction. It is tinted with the
     * button's text color list, so it dims with the label when disabled. Bounds are set explicitly
     * because setCompoundDrawablesRelative draws the drawable at its current bounds.
     */
    void icon(Button button, String name) {
        ChromeUiIcon drawable = new ChromeUiIcon(button.getContext(), name);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        button.setCompoundDrawablesRelative(drawable, null, null, null);
        button.setCompoundDrawableTintList(button.getTextColors());
        button.setCompoundDrawablePadding(dp(button.getContext(), 8));
    }

    /**
     * Draws the icon as a centered foreground instead of a compound drawable, so text and padding
     * do not move it. Tinting it with the text colors makes it follow the enabled state.
     */
    static void centeredIcon(Button button, String name) {
        button.setForeground(new ChromeUiIcon(button.getContext(), name));
        button.setForegroundTintList(button.getTextColors());
        button.setForegroundGravity(Gravity.CENTER);
    }

    Button button(Context context) {
        return button(context, false);
    }

    /**
     * strong selects the accent fill. The default uses the same secondary-container fill as
     * tonalButton.
     */
    Button button(Context context, boolean strong) {
        Context themed = settingsContext(context);
        if (strong) {
            return pillButton(themed, accent(themed), 0, onAccent(themed), false);
        }
        return pillButton(
                themed, secondaryContainer(themed), 0, onSecondaryContainer(themed), false);
    }

    /**
     * Outlined variants pass 0 as the fill, which equals Color.TRANSPARENT. pillButton then keeps
     * the disabled state transparent and draws an accent focus ring.
     */
    Button outlinedButton(Context context) {
        Context themed = settingsContext(context);
        return pillButton(themed, 0, outlineVariant(themed), accent(themed), false);
    }

    Button compactOutlinedButton(Context context) {
        Context themed = settingsContext(context);
        return pillButton(themed, 0, outlineVariant(themed), accent(themed), true);
    }

    Button compactPrimaryButton(Context context) {
        Context themed = settingsContext(context);
        return pillButton(themed, accent(themed), 0, onAccent(themed), true);
    }

    Button dangerButton(Context context) {
        Context themed = settingsContext(context);
        return pillButton(themed, error(themed), 0, onError(themed), false);
    }

    Button tonalButton(Context context) {
        Context themed = settingsContext(context);
        return pillButton(
                themed, secondaryContainer(themed), 0, onSecondaryContainer(themed), false);
    }

    Button compactNeutralButton(Context context) {
        Context themed = settingsContext(context);
        return pillButton(
                themed, secondaryContainer(themed), 0, onSecondaryContainer(themed), true);
    }

    Button compactDangerButton(Context context) {
        Context themed = settingsContext(context);
        return pillButton(themed, errorContainer(themed), 0, onErrorContainer(themed), true);
    }

    /**
     * No fill and no stroke, so only the text, ripple and focus ring show. The 48 dp minimum width
     * and 12 dp padding replace the wider pill defaults.
     */
    Button textButton(Context context) {
        Context themed = settingsContext(context);
        Button button = pillButton(themed, 0, 0, accent(themed), false);
        button.setMinWidth(dp(themed, 48));
        button.setMinimumWidth(dp(themed, 48));
        button.setPaddingRelative(dp(themed, 12), 0, dp(themed, 12), 0);
        return button;
    }

    /**
     * Shared builder for every pill button. A fill or stroke of 0 means none. compact chooses
     * smaller text, width, padding and radius and a larger inset. A normal button paints a 40 dp
     * pill (48 dp minus 4 dp top and bottom) with a 20 dp radius, and a compact one a 36 dp pill
     * with an 18 dp radius, so both ends are full semicircles.
     */
    private Button pillButton(
            Context context, int fill, int stroke, int contentColor, boolean compact) {
        Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
        button.setAllCaps(false);
        button.setTextSize(compact ? 13 : 14);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setGravity(Gravity.CENTER);
        int minWidth = dp(context, compact ? 60 : 72);
        int radius = compact ? 18 : 20;
        int horizontalPadding = dp(context, compact ? 16 : 20);
        // The touch target stays at least 48 dp tall; the painted pill is inset vertically
        // inside that height by a transparent margin.
        int inset = compact ? 6 : 4;
        button.setMinWidth(minWidth);
        button.setMinimumWidth(minWidth);
        button.setMinHeight(dp(context, 48));
        button.setMinimumHeight(dp(context, 48));
        button.setPaddingRelative(horizontalPadding, 0, horizontalPadding, 0);
        // Elevation, the state animator and the background tint are cleared, so the borderless
        // style adds no shadow or tint over the custom background.
        button.setElevation(0);
        button.setStateListAnimator(null);
        button.setBackgroundTintList(null);
        // Label color follows ENABLED_STATES: disabledContent when disabled, contentColor
        // otherwise.
        button.setTextColor(
                new ColorStateList(
                        ENABLED_STATES, new int[] {disabledContent(context), contentColor}));

        int strokeWidth = Math.max(1, dp(context, 1));
        int focusStroke = Math.max(2, dp(context, 2));
        GradientDrawable content = shape(context, fill, radius);
        if (stroke != 0) {
            content.setStroke(strokeWidth, stroke);
        }
        GradientDrawable focus = shape(context, fill, radius);
        // The focus ring is 60% alpha (0x99) of the accent when the button has no fill. Otherwise
        // it uses the content color, which already contrasts with the fill.
        focus.setStroke(
                focusStroke,
                (0x99000000 | ((fill == Color.TRANSPARENT ? accent(context) : contentColor) & 0xffffff)));
        // A transparent button stays transparent when disabled. A filled one switches to the
        // disabled container color, and an outline switches to that color too.
        GradientDrawable disabled =
                shape(
                        context,
                        fill == Color.TRANSPARENT ? Color.TRANSPARENT : disabledContainer(context),
                        radius);
        if (stroke != 0) {
            disabled.setStroke(strokeWidth, disabledContainer(context));
        }
        // StateListDrawable picks the first matching state, so disabled is checked before focused
        // and the empty default comes last. A button that is both disabled and focused shows the
        // disabled shape.
        StateListDrawable backing = new StateListDrawable();
        backing.addState(new int[] {-android.R.attr.state_enabled}, disabled);
        backing.addState(new int[] {android.R.attr.state_focused}, focus);
        backing.addState(new int[] {}, content);
        // The ripple is the content color at alpha 0x26 (about 15%). A white mask of the same
        // radius keeps it from spilling past the pill.
        RippleDrawable ripple =
                new RippleDrawable(
                        ColorStateList.valueOf((contentColor & 0xffffff) | 0x26000000),
                        backing,
                        shape(context, Color.WHITE, radius));
        // The inset wraps the whole ripple, so fill, focus ring and ripple all shrink together
        // while the view keeps its full height.
        button.setBackground(insetVertical(context, ripple, inset));
        return button;
    }

    /**
     * Vertical dialog card with 24 dp padding on three sides, 20 dp at the bottom and the dialog
     * background. presentDialog clears the window background, so only this shape shows.
     */
    static LinearLayout dialogContainer(Context context) {
        Context themed = settingsContext(context);
        LinearLayout layout = new LinearLayout(themed);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPaddingRelative(dp(themed, 24), dp(themed, 24), dp(themed, 24), dp(themed, 20));
        layout.setBackground(dialogBackground(themed));
        layout.setElevation(dp(themed, 6));
        return layout;
    }

    /**
     * A 44 dp tile with a 22 dp radius, which makes it a circle, holding a 22 dp tinted icon. It
     * is hidden from accessibility, so the nearby title carries the meaning. The LinearLayout
     * params expect a vertical LinearLayout parent such as dialogContainer.
     */
    static View dialogHeroIcon(Context context, String name, int background, int foreground) {
        Context themed = settingsContext(context);
        FrameLayout frame = new FrameLayout(themed);
        frame.setBackground(shape(themed, background, 22));
        frame.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        ImageView image = new ImageView(themed);
        ChromeUiIcon drawable = new ChromeUiIcon(themed, name);
        drawable.setTint(foreground);
        image.setImageDrawable(drawable);
        int iconSize = dp(themed, 22);
        frame.addView(
                image,
                new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));
        int frameSize = dp(themed, 44);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(frameSize, frameSize);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.bottomMargin = dp(themed, 14);
        frame.setLayoutParams(params);
        return frame;
    }

    /**
     * Marked as an accessibility heading so screen readers can jump to it.
     */
    static TextView dialogTitle(Context context, String value, boolean centered) {
        Context themed = settingsContext(context);
        TextView view = new TextView(themed);
        view.setText(value);
        view.setTextSize(20);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        view.setTextColor(color(themed, android.R.attr.textColorPrimary));
        view.setAccessibilityHeading(true);
        if (centered) view.setGravity(Gravity.CENTER_HORIZONTAL);
        return view;
    }

    /**
     * Secondary-colored body text with a 1.42 line-spacing multiplier.
     */
    static TextView dialogBody(Context context, String value, boolean centered) {
        Context themed = settingsContext(context);
        TextView view = new TextView(themed);
        view.setText(value);
        view.setTextSize(14);
        view.setLineSpacing(0, 1.42f);
        view.setTextColor(color(themed, android.R.attr.textColorSecondary));
        if (centered) view.setGravity(Gravity.CENTER_HORIZONTAL);
        return view;
    }

    /**
     * Pads the root by the system bar and display cutout insets, added on top of its own padding.
     * The base padding is read once, before the listener exists, so each new inset pass replaces
     * the earlier addition instead of stacking on it. Clip-to-padding is turned off so scrolling
     * content can draw under the bars.
     */
    static void applySystemBarInsets(View root) {
        if (root instanceof ViewGroup) {
            ((ViewGroup) root).setClipToPadding(false);
        }
        int start = root.getPaddingLeft();
        int top = root.getPaddingTop();
        int end = root.getPaddingRight();
        int bottom = root.getPaddingBottom();
        // The insets are returned as received, so children still see them.
        root.setOnApplyWindowInsetsListener(
                (view, insets) -> {
                    int left;
                    int systemTop;
                    int right;
                    int systemBottom;
                    // API 30 added typed insets, which here also include the cutout. Older
                    // releases fall back to the system window insets.
                    if (Build.VERSION.SDK_INT >= 30) {
                        android.graphics.Insets systemInsets =
                                insets.getInsets(
                                        android.view.WindowInsets.Type.systemBars()
                                                | android.view.WindowInsets.Type.displayCutout());
                        left = systemInsets.left;
                        systemTop = systemInsets.top;
                        right = systemInsets.right;
                        systemBottom = systemInsets.bottom;
                    } else {
                        left = insets.getSystemWindowInsetLeft();
                        systemTop = insets.getSystemWindowInsetTop();
                        right = insets.getSystemWindowInsetRight();
                        systemBottom = insets.getSystemWindowInsetBottom();
                    }
                    // Only left and right are used, so start and end actually hold the left and
                    // right padding in either layout direction.
                    view.setPadding(
                            start + left, top + systemTop, end + right, bottom + systemBottom);
                    return insets;
                });
        // Requests a fresh dispatch, so the listener runs even if insets were applied before it
        // was set.
        root.requestApplyInsets();
    }

    /**
     * Sets the content and shows the dialog first, then styles its window. The transparent window
     * background leaves the content's own rounded background as the only visible frame.
     */
    static void presentDialog(Activity activity, Dialog dialog, View content, int maximumDp) {
        Context context = content.getContext();
        dialog.setContentView(content);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // Keep the dialog resized above the IME and clamp its width between 280 dp and the
            // requested maximum, within the screen margins.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Native M3 uses a light scrim without blurring the host app.
            window.setDimAmount(0.4f);
            // The preferred width is the screen minus 48 dp, capped at maximumDp. The floor is 280
            // dp, capped at the screen minus 32 dp, and the larger of the two wins. At density 2
            // on 1080 px with maximumDp 560: preferred is min(984, 1120) = 984, floor is min(1016,
            // 560) = 560, width 984. On 600 px with maximumDp 400: preferred 504, floor 536, width
            // 536.
            int widthPixels =
                    activity.getResources().getDisplayMetrics().widthPixels;
            int preferredWidth = Math.min(widthPixels - dp(context, 48), dp(context, maximumDp));
            int minimumWidth = Math.max(Math.min(widthPixels - dp(context, 32), dp(context, 280)),
                    preferredWidth);
            window.setLayout(minimumWidth,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
    }

    /** M3 standard icon button: no fill, no minimum size, and a rounded ripple. */
    Button iconButton(Context context) {
        // Starts from a default button to get its themed context and text colors, then clears
        // every minimum and the padding so the icon sets the size. The only background left is a
        // ripple with no base layer.
        Button button = button(context, false);
        Context themed = button.getContext();
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(0, 0, 0, 0);
        button.setBackgroundTintList(null);
        button.setBackground(
                new RippleDrawable(
                        ColorStateList.valueOf((accent(themed) & 0xffffff) | 0x20000000),
                        null,
                        // A generous solid mask prevents square ripple overflow at the four corners.
                        shape(themed, Color.WHITE, 24)));
        return button;
    }

    /**
     * Builds one segment of a row of joined icon-only buttons. emphasis 1 uses the accent fill
     * with on-accent content, 2 uses the surface with error-colored content, and any other value
     * uses the surface with the primary text color.
     */
    Button connectedIconButton(
            Context context, String icon, String label, int position, int count, int emphasis) {
        Context themed = settingsContext(context);
        int background;
        int content;
        if (emphasis == 1) {
            background = accent(themed);
            content = onAccent(themed);
        } else if (emphasis == 2) {
            background = surface(themed);
            content = error(themed);
        } else {
            background = surface(themed);
            content = color(themed, android.R.attr.textColorPrimary);
        }
        Button button = new Button(themed, null, android.R.attr.borderlessButtonStyle);
        button.setText("");
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(themed, 48));
        button.setMinimumHeight(dp(themed, 48));
        button.setPadding(0, 0, 0, 0);
        button.setElevation(0);
        button.setStateListAnimator(null);
        button.setBackgroundTintList(null);
        // The label goes into the content description and tooltip because the visible text is
        // empty.
        button.setContentDescription(label);
        button.setTooltipText(label);
        // This color list also tints the centered icon added at the end.
        button.setTextColor(
                new ColorStateList(
                        ENABLED_STATES, new int[] {disabledContent(themed), content}));
        // The outer corners of the group follow the configured layout direction.
        boolean rtl =
                themed.getResources().getConfiguration().getLayoutDirection()
                        == View.LAYOUT_DIRECTION_RTL;
        // Left corners get rounded and right corners get square. In left-to-right layout, position
        // 0 rounds its left side to 20 dp and the last position rounds its right side. In
        // right-to-left the first item sits on the right, so the roles swap. With count 3 in
        // left-to-right: 20/6, then 6/6, then 6/20. With count 1: 20/20.
        boolean first = position == 0;
        boolean last = position == count - 1;
        float rounded = dp(themed, (rtl ? last : first) ? 20 : 6);
        float square = dp(themed, (rtl ? first : last) ? 20 : 6);
        // Pairs run top-left, top-right, bottom-right, bottom-left, so the first and last pairs
        // form the left side.
        float[] horizontalRadii =
                new float[] {
                    rounded, rounded, square, square, square, square, rounded, rounded
                };
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(background);
        shape.setCornerRadii(horizontalRadii);
        GradientDrawable focus = new GradientDrawable();
        focus.setColor(background);
        focus.setCornerRadii(horizontalRadii);
        // The default emphasis uses the accent for its focus ring. The others reuse their content
        // color.
        int focusColor = emphasis == 0 ? accent(themed) : content;
        focus.setStroke(
                Math.max(2, dp(themed, 2)), 0x99000000 | (focusColor & 0xffffff));
        GradientDrawable disabled = new GradientDrawable();
        disabled.setColor(disabledContainer(themed));
        disabled.setCornerRadii(horizontalRadii);
        GradientDrawable maskDrawable = new GradientDrawable();
        maskDrawable.setColor(Color.WHITE);
        maskDrawable.setCornerRadii(horizontalRadii);
        // Same first-match order as pillButton: disabled, then focused, then default.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {-android.R.attr.state_enabled}, disabled);
        states.addState(new int[] {android.R.attr.state_focused}, focus);
        states.addState(new int[] {}, shape);
        // The 2 dp inset leaves a 44 dp painted segment inside the 48 dp minimum height.
        button.setBackground(
                insetVertical(
                        themed,
                        new RippleDrawable(
                                ColorStateList.valueOf((content & 0xffffff) | 0x26000000),
                                states,
                                maskDrawable),
                        2));
        // Called after the text colors are set because centeredIcon reads them for its tint.
        centeredIcon(button, icon);
        return button;
    }

    /**
     * M3 filter chip: a rounded toggle button that shows a checkmark when selected and a thin
     * outline when unselected.
     */
    static void styleFilterChip(Button button, boolean selected, String label) {
        // Restyles an existing button without keeping any state. Call it again with the new
        // selected value on each toggle, since the check mark, fill and text color are all rebuilt
        // here.
        Context context = button.getContext();
        button.setText((selected ? "\u2713 " : "") + label);
        button.setTextSize(13);
        button.setMinWidth(dp(context, 56));
        button.setMinimumWidth(dp(context, 56));
        button.setMinHeight(dp(context, 48));
        button.setMinimumHeight(dp(context, 48));
        button.setPaddingRelative(dp(context, 14), 0, dp(context, 14), 0);
        button.setBackgroundTintList(null);
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(context, 8));
        if (selected) {
            shape.setColor(secondaryContainer(context));
        } else {
            shape.setColor(Color.TRANSPARENT);
            shape.setStroke(Math.max(1, dp(context, 1)), outlineVariant(context));
        }
        // The 7 dp inset paints a 34 dp chip inside the 48 dp minimum height. The accent ripple is
        // masked to the same 8 dp corners.
        button.setBackground(
                insetVertical(
                        context,
                        new RippleDrawable(
                                ColorStateList.valueOf(
                                        (accent(context) & 0xffffff) | 0x20000000),
                                shape,
                                shape(context, Color.WHITE, 8)),
                        7));
        button.setTextColor(
                selected
                        ? onSecondaryContainer(context)
                        : color(context, android.R.attr.textColorSecondary));
    }

    /** Reserve transparent shape bounds for state layers without shrinking the 48 dp target. */
    private static InsetDrawable insetVertical(Context context, Drawable drawable, int verticalDp) {
        // Only the top and bottom are inset, so the drawable still spans the full width.
        int vertical = dp(context, verticalDp);
        return new InsetDrawable(drawable, 0, vertical, 0, vertical);
    }

    /** M3 snackbar; replaces a snackbar already shown in the same host. */
    static void snackbar(View anchor, String message, String actionLabel, Runnable action) {
        // A null anchor does nothing. With no FrameLayout host, the message falls back to a short
        // Toast and the action is dropped.
        if (anchor == null) {
            return;
        }
        Context context = settingsContext(anchor.getContext());
        ViewGroup host = findSnackbarHost(anchor);
        if (host == null) {
            Toast.makeText(anchor.getContext(), message, Toast.LENGTH_SHORT).show();
            return;
        }
        // The tag marks one snackbar per host, so a new call removes the previous one at once
        // instead of queueing behind it.
        View existing = host.findViewWithTag("torvetia_snackbar");
        if (existing != null) {
            host.removeView(existing);
        }

        int surface = inverseSurface(context);
        int textColor = inverseOnSurface(context);
        int action_color = inversePrimary(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setTag("torvetia_snackbar");
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBackground(shape(context, surface, 12));
        layout.setElevation(dp(context, 6));
        // End padding is 8 dp to sit next to an action button, and becomes 16 dp when actionLabel
        // is null.
        layout.setPaddingRelative(
                dp(context, 16), dp(context, 8), dp(context, 8), dp(context, 8));
        if (actionLabel == null) {
            layout.setPaddingRelative(
                    dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 8));
        }
        layout.setMinimumHeight(dp(context, 48));

        TextView label = new TextView(context);
        label.setText(message);
        label.setTextSize(14);
        label.setTextColor(textColor);
        label.setMaxLines(2);
        label.setEllipsize(android.text.TextUtils.TruncateAt.END);
        // Width 0 with weight 1 gives the message whatever space the action button leaves. It
        // wraps to two lines, then ellipsizes.
        layout.addView(label, new LinearLayout.LayoutParams(0, -2, 1f));

        // Fades out and slides down 12 dp over 150 ms, then removes the view. Both parent checks
        // make it a no-op once the snackbar was replaced, removed by its action, or already
        // dismissed.
        Runnable dismiss =
                () -> {
                    if (layout.getParent() != host) return;
                    layout.animate()
                            .alpha(0f)
                            .translationY(dp(context, 12))
                            .setDuration(150)
                            .withEndAction(
                                    () -> {
                                        if (layout.getParent() == host) host.removeView(layout);
                                    })
                            .start();
                };
        // The action button is added only with a non-empty label and a non-null action.
        if (actionLabel != null && !actionLabel.isEmpty() && action != null) {
            Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
            button.setText(actionLabel);
            button.setAllCaps(false);
            button.setTextSize(14);
            button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            button.setTextColor(action_color);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setMinHeight(dp(context, 48));
            button.setMinimumHeight(dp(context, 48));
            button.setPaddingRelative(dp(context, 12), 0, dp(context, 12), 0);
            button.setBackground(
                    new RippleDrawable(
                            ColorStateList.valueOf((action_color & 0xffffff) | 0x24000000),
                            null,
                            shape(context, Color.WHITE, 20)));
            // A click cancels the pending auto-dismiss and removes the snackbar at once, then runs
            // the action.
            button.setOnClickListener(
                    v -> {
                        layout.removeCallbacks(dismiss);
                        if (layout.getParent() == host) host.removeView(layout);
                        action.run();
                    });
            layout.addView(button, new LinearLayout.LayoutParams(-2, -2));
        }

        // Lifts the snackbar above the bottom system inset. While the host has no window insets,
        // the lift is 0.
        int bottomInset =
                host.getRootWindowInsets() != null
                        ? host.getRootWindowInsets().getSystemWindowInsetBottom()
                        : 0;
        // Width is the screen minus 16 dp on each side, capped at 560 dp. At density 2 on 1080 px
        // that is min(1016, 1120) = 1016 px.
        int maxWidth = Math.min(
                context.getResources().getDisplayMetrics().widthPixels - dp(context, 32),
                dp(context, 560));
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(maxWidth, -2, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        params.bottomMargin = bottomInset + dp(context, 16);
        // The snackbar starts transparent and 16 dp low, then animates in over 180 ms. The
        // auto-dismiss is posted to run 3400 ms after it is added.
        layout.setAlpha(0f);
        layout.setTranslationY(dp(context, 16));
        host.addView(layout, params);
        layout.animate().alpha(1f).translationY(0f).setDuration(180).start();
        layout.postDelayed(dismiss, 3400);
        // If the snackbar leaves the window for any reason, the pending dismiss is cancelled and
        // never runs on a detached view.
        layout.addOnAttachStateChangeListener(
                new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View view) {}

                    @Override
                    public void onViewDetachedFromWindow(View view) {
                        layout.removeCallbacks(dismiss);
                    }
                });
    }

    /**
     * Prefers the activity content FrameLayout, then a FrameLayout root view. Otherwise it takes
     * the outermost FrameLayout among the anchor's ancestors, because best is overwritten on each
     * match while walking up. Returns null when there is none.
     */
    private static ViewGroup findSnackbarHost(View anchor) {
        View root = anchor.getRootView();
        if (root != null) {
            View content = root.findViewById(android.R.id.content);
            if (content instanceof FrameLayout) return (FrameLayout) content;
            if (root instanceof FrameLayout) return (FrameLayout) root;
        }
        ViewGroup best = null;
        View cursor = anchor;
        while (cursor != null) {
            if (cursor instanceof FrameLayout) best = (FrameLayout) cursor;
            ViewParent parent = cursor.getParent();
            cursor = parent instanceof View ? (View) parent : null;
        }
        return best;
    }

    /**
     * Clipping to the outline makes children follow the 16 dp rounded background.
     */
    FrameLayout card(Context context) {
        FrameLayout layout = new FrameLayout(context);
        layout.setBackground(shape(context, groupSurface(context), 16));
        layout.setClipToOutline(true);
        return layout;
    }

    /**
     * Builds a switch with a custom 56 by 32 dp track and a palette-colored thumb, a 48 dp minimum
     * touch size, and a round accent ripple.
     */
    CompoundButton toggle(Context context) {
        Context themed = settingsContext(context);
        Switch toggle = new Switch(themed);
        // The built-in OFF/ON text would widen the switch; surrounding settings rows supply the
        // label.
        toggle.setShowText(false);
        toggle.setTextSize(16);
        toggle.setTextColor(color(themed, android.R.attr.textColorPrimary));
        toggle.setMinHeight(dp(themed, 48));
        toggle.setMinimumWidth(dp(themed, 48));
        toggle.setSwitchPadding(dp(themed, 12));
        UiPalette palette = palette(themed);

        final int horizontalPadding = dp(themed, 4);
        // getPadding is overridden to report 4 dp on each horizontal side. Switch reads the track
        // padding when it lays out the thumb.
        GradientDrawable track =
                new GradientDrawable() {
                    @Override
                    public boolean getPadding(android.graphics.Rect padding) {
                        padding.set(
                                horizontalPadding, 0, horizontalPadding, 0);
                        return true;
                    }
                };
        track.setCornerRadius(dp(themed, 16));
        // One fixed-size M3 track is used for both states.
        track.setSize(dp(themed, 56), dp(themed, 32));
        track.setColor(palette.switchTrack);
        track.setStroke(dp(themed, 2), palette.switchOutline);
        // Tint lists are cleared so the palette colors set on the drawables show unchanged.
        toggle.setThumbTintList(null);
        toggle.setTrackTintList(null);
        toggle.setThumbDrawable(
                new SwitchThumbDrawable(
                        palette.switchThumb,
                        dp(themed, 24),
                        dp(themed, 32)));
        toggle.setTrackDrawable(track);
        toggle.setSplitTrack(false);
        // Keep the switch at least as wide as the track.
        toggle.setSwitchMinWidth(dp(themed, 56));
        toggle.setGravity(Gravity.CENTER_VERTICAL);
        toggle.setBackground(
                new RippleDrawable(
                        ColorStateList.valueOf((palette.primary & 0xffffff) | 0x20000000),
                        null,
                        shape(themed, Color.WHITE, 24)));
        return toggle;
    }

    /**
     * Labeled text field with an outlined box, an optional trailing action button, and a
     * supporting line showing either the helper text or an error. It is an inner class because it
     * builds its input through the enclosing instance. Callers add root to their layout and read
     * or write text through input.
     */
    final class OutlinedField {
        final LinearLayout root;
        final EditText input;
        private final LinearLayout box;
        private final TextView labelView;
        private final TextView supporting;
        private final String helperText;
        /**
         * True while an error message is shown. It drives the colors in syncState and lets the
         * next edit clear the error.
         */
        private boolean hasError;

        OutlinedField(
                Context context,
                String label,
                String hint,
                String helper,
                boolean secureInputSurface,
                String actionLabel,
                Runnable actionRunnable) {
            Context themed = settingsContext(context);
            // A null helper is stored as empty, so the supporting line hides when there is no
            // error.
            helperText = helper == null ? "" : helper;
            root = new LinearLayout(themed);
            root.setOrientation(LinearLayout.VERTICAL);

            labelView = new TextView(themed);
            labelView.setText(label);
            labelView.setTextSize(12);
            labelView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            labelView.setTextColor(color(themed, android.R.attr.textColorSecondary));
            labelView.setPaddingRelative(dp(themed, 4), 0, dp(themed, 4), dp(themed, 6));
            root.addView(labelView, new LinearLayout.LayoutParams(-1, -2));

            box = new LinearLayout(themed);
            box.setOrientation(LinearLayout.HORIZONTAL);
            box.setGravity(Gravity.CENTER_VERTICAL);
            box.setMinimumHeight(dp(themed, 52));
            // End padding is 8 dp when an actionLabel is given, else 14 dp.
            box.setPaddingRelative(
                    dp(themed, 14),
                    dp(themed, 4),
                    dp(themed, actionLabel == null ? 14 : 8),
                    dp(themed, 4));
            root.addView(box, new LinearLayout.LayoutParams(-1, -2));

            // secureInputSurface selects the input that opts out of autofill. styleInput already
            // styled either one, and the settings below override its size, height and background.
            input =
                    secureInputSurface
                            ? inputNoAutofill(themed)
                            : NativeUi.this.input(themed);
            input.setHint(hint);
            // The hint uses the secondary text color at 60% alpha.
            input.setHintTextColor(
                    (color(themed, android.R.attr.textColorSecondary) & 0xffffff) | 0x99000000);
            input.setTextSize(15);
            input.setSingleLine(true);
            // The parent box owns the only frame. EditText at minimum height otherwise draws an inset
            // inner rectangle, producing the unwanted "box in a box" appearance.
            input.setBackground(null);
            input.setBackgroundTintList(null);
            input.setPadding(0, dp(themed, 8), 0, dp(themed, 8));
            input.setMinHeight(dp(themed, 44));
            input.setContentDescription(label);
            box.addView(input, new LinearLayout.LayoutParams(0, -2, 1));

            // The action button is added only when both a label and a runnable are given.
            if (actionLabel != null && actionRunnable != null) {
                Button action = compactNeutralButton(themed);
                action.setText(actionLabel);
                action.setTextSize(12);
                action.setMinWidth(dp(themed, 52));
                action.setMinimumWidth(dp(themed, 52));
                action.setPaddingRelative(dp(themed, 12), 0, dp(themed, 12), 0);
                action.setOnClickListener(ignored -> actionRunnable.run());
                LinearLayout.LayoutParams actionParams =
                        new LinearLayout.LayoutParams(-2, -2);
                actionParams.setMarginStart(dp(themed, 8));
                box.addView(action, actionParams);
            }

            supporting = new TextView(themed);
            supporting.setTextSize(12);
            supporting.setLineSpacing(0, 1.30f);
            supporting.setPaddingRelative(dp(themed, 4), dp(themed, 5), dp(themed, 4), 0);
            root.addView(supporting, new LinearLayout.LayoutParams(-1, -2));

            // Focus changes repaint the box and label. Any text change clears a shown error, which
            // also brings back the helper text.
            input.setOnFocusChangeListener((view, hasFocus) -> syncState());
            input.addTextChangedListener(
                    new TextWatcher() {
                        @Override
                        public void beforeTextChanged(
                                CharSequence sequence, int start, int count, int after) {}

                        @Override
                        public void onTextChanged(
                                CharSequence sequence, int start, int before, int count) {
                            if (hasError) {
                                setError(null);
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {}
                    });
            // Runs after every view and listener exists. It sets the helper text, its visibility
            // and the first box background, none of which is set before this call.
            setError(null);
        }

        /**
         * Switches to a top-aligned multi-line field and returns this for chaining.
         */
        OutlinedField setMultiline(int minimumLines, int maximumLines) {
            box.setGravity(Gravity.TOP);
            input.setSingleLine(false);
            input.setMinLines(minimumLines);
            input.setMaxLines(maximumLines);
            input.setGravity(Gravity.TOP | Gravity.START);
            return this;
        }

        /**
         * A null or empty message clears the error and shows the helper instead. The supporting
         * line is hidden whenever the chosen text is empty.
         */
        void setError(String message) {
            hasError = message != null && !message.isEmpty();
            String text = hasError ? message : helperText;
            supporting.setText(text);
            supporting.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
            syncState();
        }

        /**
         * Error beats focus, and focus beats idle: the stroke, label and supporting colors follow
         * that order. The stroke is 2 dp for an error or focus, 1 dp otherwise. A new background
         * drawable is built on each call.
         */
        private void syncState() {
            Context context = root.getContext();
            boolean focused = input.hasFocus();
            int stroke =
                    hasError
                            ? error(context)
                            : focused ? accent(context) : outlineVariant(context);
            int width = dp(context, hasError || focused ? 2 : 1);
            GradientDrawable shape = shape(context, surface(context), 14);
            shape.setStroke(Math.max(1, width), stroke);
            box.setBackground(shape);
            labelView.setTextColor(
                    hasError
                            ? error(context)
                            : focused
                                    ? accent(context)
                                    : color(context, android.R.attr.textColorSecondary));
            supporting.setTextColor(
                    hasError
                            ? error(context)
                            : color(context, android.R.attr.textColorSecondary));
        }
    }

    /**
     * Needs an instance because OutlinedField is an inner class.
     */
    OutlinedField outlinedField(
            Context context,
            String label,
            String hint,
            String helper,
            boolean secureInputSurface,
            String actionLabel,
            Runnable actionRunnable) {
        return new OutlinedField(
                context,
                label,
                hint,
                helper,
                secureInputSurface,
                actionLabel,
                actionRunnable);
    }

    /**
     * Paste from the system clipboard into an editor, either replacing its contents or appending
     * the clipboard text on a fresh line.
     */
    static void pasteToField(Activity activity, OutlinedField field, boolean append) {
        // Reads the first clip item as text. No clipboard service, no clip, no items or blank text
        // all end with an error on the field and leave the input unchanged.
        ClipboardManager clipboard =
                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = clipboard == null ? null : clipboard.getPrimaryClip();
        CharSequence text =
                data == null || data.getItemCount() <= 0
                        ? null
                        : data.getItemAt(0).coerceToText(activity);
        String incoming = text == null ? "" : text.toString().trim();
        if (incoming.isEmpty()) {
            field.setError("剪贴板为空");
            return;
        }
        String current = field.input.getText().toString();
        // Appends only when the field already holds non-blank text, adding a newline unless the
        // text already ends with one. Current text a plus clipboard b gives a, a newline, then b.
        // Blank current text is replaced.
        if (append && !current.trim().isEmpty()) {
            String separator = current.endsWith("\n") ? "" : "\n";
            incoming = current + separator + incoming;
        }
        // The cursor moves to the end and any earlier error is cleared.
        field.input.setText(incoming);
        field.input.setSelection(incoming.length());
        field.setError(null);
    }

    /** A vertical scroller whose measured height is capped at a fraction of the display height. */
    static ScrollView boundedScroll(Context context, float maximumHeightFraction) {
        return new ScrollView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // An UNSPECIFIED parent gets the cap itself. Otherwise the parent's size also
                // limits the height. The spec is always AT_MOST, so content shorter than the cap
                // keeps its own height. With a 2000 px display, fraction 0.5 and an EXACTLY 1400
                // spec, the child spec is AT_MOST 1000.
                int maximum =
                        Math.round(
                                getResources().getDisplayMetrics().heightPixels
                                        * maximumHeightFraction);
                int mode = MeasureSpec.getMode(heightMeasureSpec);
                int size = MeasureSpec.getSize(heightMeasureSpec);
                int clampedHeight = mode == MeasureSpec.UNSPECIFIED ? maximum : Math.min(maximum, size);
                super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(clampedHeight, MeasureSpec.AT_MOST));
            }
        };
    }

    /**
     * Copies the text as a plain clip and returns whether that was possible. Feedback is a
     * snackbar without an action, shown only when there is an anchor, and on success only for a
     * non-empty message.
     */
    static boolean copyText(
            Context context, View anchor, String label, String text, String message) {
        ClipboardManager clipboard =
                (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            if (anchor != null) snackbar(anchor, "剪贴板不可用", null, null);
            return false;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        if (anchor != null && message != null && !message.isEmpty()) {
            snackbar(anchor, message, null, null);
        }
        return true;
    }

    /**
     * Warning-colored notice on the warning container with a 16 dp radius. The caller decides
     * where and when to add it.
     */
    static TextView reloadDeferredBanner(Context context) {
        TextView banner = new TextView(context);
        banner.setText("模块已更新，重启 Chrome 后完整生效");
        banner.setTextSize(13);
        banner.setTextColor(warning(context));
        banner.setBackground(shape(context, warningContainer(context), 16));
        banner.setPaddingRelative(
                dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12));
        return banner;
    }

    /** Gives the page itself focus when attached and hides the IME so no field opens it. */
    static void focusPageOnAttach(ViewGroup page) {
        // FOCUS_BEFORE_DESCENDANTS lets the page take focus ahead of any child field. Touch-mode
        // focusability lets requestFocus succeed while the device is in touch mode.
        page.setFocusableInTouchMode(true);
        page.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        page.addOnAttachStateChangeListener(
                new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View view) {
                        page.requestFocus();
                        // Hiding is posted to run after the attach pass. It is skipped if the page
                        // has since detached or a field has taken focus.
                        page.post(
                                () -> {
                                    if (page.isAttachedToWindow() && page.isFocused()) {
                                        InputMethodManager manager =
                                                (InputMethodManager)
                                                        page.getContext()
                                                                .getSystemService(
                                                                        Context
                                                                                .INPUT_METHOD_SERVICE);
                                        if (manager != null) {
                                            manager.hideSoftInputFromWindow(page.getWindowToken(), 0);
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onViewDetachedFromWindow(View view) {}
                });
    }

    EditText input(Context context) {
        return styleInput(new EditText(settingsContext(context)));
    }

    /**
     * Sets the text colors, a 16 sp size and a 48 dp minimum height. The background tint is the
     * accent while focused and the secondary text color otherwise.
     */
    private EditText styleInput(EditText input) {
        Context context = input.getContext();
        input.setTextColor(color(context, android.R.attr.textColorPrimary));
        input.setHintTextColor(color(context, android.R.attr.textColorSecondary));
        input.setTextSize(16);
        input.setMinHeight(dp(context, 48));
        input.setBackgroundTintList(
                new ColorStateList(
                        new int[][] {
                            new int[] {android.R.attr.state_focused}, new int[] {},
                        },
                        new int[] {
                            accent(context), color(context, android.R.attr.textColorSecondary),
                        }));
        return input;
    }

    /** Input for explicitly entered secrets; it opts out of autofill entirely. */
    EditText inputNoAutofill(Context context) {
        // The overrides report no autofill type or value and ignore fill requests. This adds to
        // excluding the view and its descendants from autofill below.
        EditText input =
                new EditText(settingsContext(context)) {
                    @Override
                    public int getAutofillType() {
                        return AUTOFILL_TYPE_NONE;
                    }

                    @Override
                    public AutofillValue getAutofillValue() {
                        return null;
                    }

                    @Override
                    public void autofill(AutofillValue value) {}
                };
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        input.setAutofillHints((String[]) null);
        // setIsCredential exists only from API 34, so older releases skip it.
        if (Build.VERSION.SDK_INT >= 34) {
            input.setIsCredential(false);
        }
        return styleInput(input);
    }

    /**
     * Pairs the chosen palette with a fresh theme built from the base resources. palette() finds
     * it by walking the context chain.
     */
    private static final class ThemeContext extends ContextThemeWrapper {
        final UiPalette palette;

        ThemeContext(Context base, UiPalette palette) {
            // A new theme object is used, so applying the Material style leaves the base context's
            // own theme untouched.
            super(base, base.getResources().newTheme());
            this.palette = palette;
            getTheme()
                    .applyStyle(
                            palette.dark
                                    ? android.R.style.Theme_Material_NoActionBar
                                    : android.R.style.Theme_Material_Light_NoActionBar,
                            true);
        }
    }
}
