/*
 * Builds one fixed set of UI colors for a Context by resolving each color through a chain of
 * fallbacks. The chain tries an app theme attribute (or its inverse alias, or one from
 * ChromeHostResolver), then an optional framework attribute, then a system color resource with a
 * dark or light suffix, then a tonal system color, and finally a constant or an earlier field. The
 * constructor resolves fields in order, so later colors can fall back on earlier ones such as
 * text, primary, group and outline. Switch tints prefer app color-state-list resources and
 * otherwise use state lists built here.
 */
package io.github.torvetia;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * All fields are final and are read once in the constructor, so a theme or night-mode change is
 * only picked up by building a new instance.
 */
final class UiPalette {
    /**
     * This field is assigned first because dynamic() reads it to choose the _dark or _light
     * resource suffix and the tonal fallback names.
     */
    final boolean dark;

    final int text;
    final int secondaryText;
    final int primary;
    final int onPrimary;
    final int surface;
    final int group;
    final int panel;
    final int dialogSurface;
    final int surfaceHighest;
    final int outline;
    final int outlineVariant;
    final int secondaryContainer;
    final int onSecondaryContainer;
    final int inverseSurface;
    final int inverseOnSurface;
    final int inversePrimary;
    final int divider;

    final int error;
    final int onError;
    final int errorContainer;
    final int onErrorContainer;

    final int disabledContainer;
    final int disabledContent;
    final int warning;
    final int warningContainer;
    final int success;
    final int successContainer;
    final ColorStateList switchThumb;
    final ColorStateList switchTrack;
    final ColorStateList switchOutline;

    UiPalette(Context ctx) {
        dark = NativeUi.dark(ctx);
        // The last-resort value -0x1 is 0xFFFFFFFF, opaque white, and it applies only when no
        // attribute or system color resolves.
        text = semantic(ctx, "colorOnSurface", android.R.attr.textColorPrimary,
                dynamic(ctx, "on_surface", dark ? "neutral1_100" : "neutral1_900", -0x1));
        secondaryText = semantic(ctx, "colorOnSurfaceVariant", android.R.attr.textColorSecondary,
                dynamic(ctx, "on_surface_variant", dark ? "neutral2_200" : "neutral2_700", text));
        primary = semantic(ctx, "colorPrimary", android.R.attr.colorAccent,
                dynamic(ctx, "primary", dark ? "accent1_200" : "accent1_600", text));
        // A fallbackAttr of 0 skips the framework step, because read() returns null for 0. The
        // contrast fallback picks black (-0x1000000) when primary's luminance is above 0.179, else
        // white. For example, grey 0xFF808080 has luminance of about 0.216, so it gets black.
        onPrimary = semantic(ctx, "colorOnPrimary", 0,
                dynamic(ctx, "on_primary", dark ? "accent1_800" : "accent1_0",
                        luminance(primary) > 0.179 ? -0x1000000 : -0x1));
        // Nested fallbacks mean a missing system color drops to the framework window background,
        // and then to a plain black or white.
        surface = semantic(ctx, "colorSurfaceContainerHigh", 0,
                dynamic(ctx, "surface_container_high",
                        dark ? "neutral1_800" : "neutral1_100",
                        framework(ctx, android.R.attr.colorBackground, dark ? -0x1000000 : -0x1)));
        group = semantic(ctx, "colorSurfaceBright", 0,
                dynamic(ctx, "surface_bright",
                        dark ? "neutral1_700" : "neutral1_10",
                        framework(ctx, android.R.attr.colorBackgroundFloating,
                                framework(ctx, android.R.attr.colorBackground,
                                        dark ? -0x1000000 : -0x1))));
        panel = semantic(ctx, "colorSurface", 0,
                dynamic(ctx, "surface", dark ? "neutral1_900" : "neutral1_10",
                        framework(ctx, android.R.attr.colorBackground, dark ? -0x1000000 : -0x1)));
        // Dark and light modes query different attributes here, container-high versus bright, so
        // the two branches are not mirror images.
        dialogSurface = dark
                ? semantic(ctx, "colorSurfaceContainerHigh", 0,
                        dynamic(ctx, "surface_container_high", "neutral1_800", 0xff282a31))
                : semantic(ctx, "colorSurfaceBright", 0,
                        dynamic(ctx, "surface_bright", "neutral1_10", -0x1));
        // This depends on group having been assigned above, so the two assignments cannot be
        // reordered.
        surfaceHighest = semantic(ctx, "colorSurfaceContainerHighest", 0,
                dynamic(ctx, "surface_container_highest",
                        dark ? "neutral1_700" : "neutral1_200", group));
        outline = semantic(ctx, "colorOutline", 0,
                dynamic(ctx, "outline", dark ? "neutral2_400" : "neutral2_500", secondaryText));
        outlineVariant = semantic(ctx, "colorOutlineVariant", 0,
                dynamic(ctx, "outline_variant", dark ? "neutral2_700" : "neutral2_200",
                        alpha(outline, 0.35f)));
        secondaryContainer = semantic(ctx, "colorSecondaryContainer", 0,
                dynamic(ctx, "secondary_container", dark ? "accent2_700" : "accent2_100",
                        alpha(primary, dark ? 0.24f : 0.14f)));
        onSecondaryContainer = semantic(ctx, "colorOnSecondaryContainer", 0,
                dynamic(ctx, "on_secondary_container", dark ? "accent2_100" : "accent2_900", text));
        inverseSurface = semantic(ctx, "colorInverseSurface", 0,
                dynamic(ctx, "inverse_surface", dark ? "neutral1_100" : "neutral1_800",
                        dark ? 0xffe2e5ee : 0xff2d313a));
        inverseOnSurface = semantic(ctx, "colorInverseOnSurface", 0,
                dynamic(ctx, "inverse_on_surface", dark ? "neutral1_800" : "neutral1_50",
                        dark ? 0xff191c22 : 0xfff2f4f8));
        inversePrimary = semantic(ctx, "colorInversePrimary", 0,
                dynamic(ctx, "inverse_primary", dark ? "accent1_600" : "accent1_200",
                        dark ? 0xff1d4ed8 : 0xffb4c8ff));
        // Dividers are never themed. The alpha 0x1f (about 12%) over white is used in dark mode,
        // and 0x14 (about 8%) over black in light mode.
        divider = dark ? 0x1fffffff : 0x14000000;
        error = semantic(ctx, "colorError", 0,
                dynamic(ctx, "error", dark ? "error_200" : "error_600",
                        dark ? 0xfff2b8b5 : 0xffb3261e));
        onError = semantic(ctx, "colorOnError", 0,
                dynamic(ctx, "on_error", dark ? "error_800" : "error_0",
                        luminance(error) > 0.179 ? 0xff601410 : -0x1));
        errorContainer = semantic(ctx, "colorErrorContainer", 0,
                dynamic(ctx, "error_container", dark ? "error_700" : "error_100",
                        dark ? 0xff8c1d18 : 0xfff9dedc));
        onErrorContainer = semantic(ctx, "colorOnErrorContainer", 0,
                dynamic(ctx, "on_error_container", dark ? "error_100" : "error_900",
                        dark ? 0xfff9dedc : 0xff410e0b));
        // These derive from text by scaling its alpha. With opaque text, 255 × 0.12 rounds to 31
        // and 255 × 0.38 rounds to 97.
        disabledContainer = alpha(text, 0.12f);
        disabledContent = alpha(text, 0.38f);
        warning = dark ? 0xfffcd34d : 0xff8c5000;
        warningContainer = dark ? 0xff3b2e12 : 0xfffef3c7;
        success = dark ? 0xff81c995 : 0xff137333;
        successContainer = dark ? 0xff1e3a2a : 0xffe6f4ea;
        // ColorStateList returns the color of the first state set that matches. The disabled
        // entries must therefore precede the checked ones, and the empty set must come last as the
        // default. A negated attribute requires that state to be absent.
        ColorStateList switchThumbTint = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked},
                        new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked, android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_checked},
                        new int[]{android.R.attr.state_pressed},
                        new int[0]
                },
                new int[]{
                        alpha(text, 0.38f),
                        panel,
                        semantic(ctx, "colorPrimaryContainer", 0,
                                dynamic(ctx, "primary_container",
                                        dark ? "accent1_700" : "accent1_100", primary)),
                        onPrimary, secondaryText, outline
                });
        // An app resource with this name replaces the locally built list entirely.
        switchThumb = selector(ctx,
                "mtrl_switch_thumb_tint", switchThumbTint);
        // Track base color uses its own tonal fallbacks, not those of surfaceHighest
        int trackBase = semantic(ctx, "colorSurfaceContainerHighest", 0,
                dynamic(ctx, "surface_container_highest",
                        dark ? "neutral1_800" : "neutral1_100", group));
        // Disabled tracks fade trackBase or text to 12%, and checked tracks use primary whether or
        // not they are pressed.
        switchTrack = selector(ctx,
                "mtrl_switch_track_tint", new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked},
                                new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked},
                                new int[]{android.R.attr.state_checked, android.R.attr.state_pressed},
                                new int[]{android.R.attr.state_checked},
                                new int[]{android.R.attr.state_pressed},
                                new int[0]
                        },
                        new int[]{
                                alpha(trackBase, 0.12f),
                                alpha(text, 0.12f),
                                primary, primary, trackBase, trackBase
                        }));
        // A checked switch gets outline color 0, which is fully transparent, so the decoration
        // only shows when the switch is unchecked.
        switchOutline = selector(ctx, "mtrl_switch_track_decoration_tint",
                new ColorStateList(new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{-android.R.attr.state_enabled}, new int[0]},
                        new int[]{0, alpha(text, 0.12f), outline}));
    }

    /**
     * Tries system_<name>_dark or system_<name>_light first, then system_<fallbackName>. For
     * example, "primary" in dark mode tries system_primary_dark, then system_accent1_200, and only
     * then returns the supplied fallback.
     */
    private int dynamic(Context ctx, String name, String fallbackName, int fallback) {
        Integer value = systemColor(ctx, "system_" + name + (dark ? "_dark" : "_light"));
        if (value == null) value = systemColor(ctx, "system_" + fallbackName);
        return value == null ? fallback : value;
    }

    private static Integer systemColor(Context ctx, String name) {
        // Names are looked up in the "android" package. getIdentifier returns 0 when the name does
        // not exist, which is mapped to null so the caller falls back.
        int id = ctx.getResources().getIdentifier(name, "color", "android");
        if (id == 0) return null;
        try {
            return ctx.getResources().getColor(id, ctx.getTheme());
        } catch (Resources.NotFoundException | UnsupportedOperationException ignored) {
            return null;
        }
    }

    private static int framework(Context ctx, int attr, int fallback) {
        Integer value = read(ctx, attr);
        return value == null ? fallback : value;
    }

    /**
     * This scales the color's existing alpha instead of replacing it. An opaque color at 0.35
     * gives round(89.25) = 89 (0x59), while a color already at alpha 0x80 gives round(44.8) = 45.
     * The RGB bits are kept unchanged.
     */
    private static int alpha(int color, float fraction) {
        return Math.round(Color.alpha(color) * fraction) << 24 | (color & 0x00ffffff);
    }

    private static ColorStateList selector(Context ctx, String name,
                                           ColorStateList fallback) {
        // Unlike systemColor, this searches the app's own package, so the list only applies when
        // the app or one of its libraries defines it.
        int id = ctx.getResources().getIdentifier(
                name, "color", ctx.getPackageName());
        if (id == 0) return fallback;
        try {
            return ctx.getResources().getColorStateList(id, ctx.getTheme());
        } catch (Resources.NotFoundException | UnsupportedOperationException ignored) {
            return fallback;
        }
    }

    /**
     * Resolution order is: the attribute by name in the app package, then its inverse alias, then
     * ChromeHostResolver, then fallbackAttr, then the constant fallback. Any step that yields null
     * or a transparent color moves on to the next step.
     */
    private static int semantic(Context ctx, String name, int fallbackAttr, int fallback) {
        int attr = ctx.getResources().getIdentifier(name, "attr", ctx.getPackageName());
        if (attr == 0) {
            String alternate = inverseAlias(name);
            if (alternate != null)
                attr = ctx.getResources().getIdentifier(alternate, "attr", ctx.getPackageName());
        }
        if (attr == 0) attr = ChromeHostResolver.themeAttr(ctx, name);
        Integer value = read(ctx, attr);
        if (value == null) value = read(ctx, fallbackAttr);
        return value == null ? fallback : value;
    }

    /**
     * Returns an alternate spelling for only the three inverse color names, and null for every
     * other name, so the alias step is skipped.
     */
    private static String inverseAlias(String name) {
        switch (name) {
            case "colorInverseSurface": return "colorSurfaceInverse";
            case "colorInverseOnSurface": return "colorOnSurfaceInverse";
            case "colorInversePrimary": return "colorPrimaryInverse";
            default: return null;
        }
    }

    // Resolves a theme color attribute; fully transparent results count as unset
    private static Integer read(Context ctx, int attr) {
        // An unresolved attribute (0) returns null immediately instead of calling
        // obtainStyledAttributes.
        if (attr == 0) return null;
        TypedArray a = null;
        try {
            a = ctx.obtainStyledAttributes(new int[]{attr});
            // Attributes the theme leaves undefined return null here, so no default color is ever
            // used.
            if (!a.hasValue(0)) return null;
            ColorStateList states = a.getColorStateList(0);
            if (states == null) return null;
            // When the attribute holds a state list, its enabled color is used, falling back to
            // its default color if no enabled entry matches.
            int value = states.getColorForState(
                    new int[]{android.R.attr.state_enabled}, states.getDefaultColor());
            // A transparent result is reported as unset so the fallback chain keeps going instead
            // of yielding an invisible color.
            return Color.alpha(value) == 0 ? null : value;
        } catch (Resources.NotFoundException | UnsupportedOperationException ignored) {
            return null;
        } finally {
            // The array is recycled on every path, including early returns and caught exceptions.
            if (a != null) a.recycle();
        }
    }

    /**
     * Computes sRGB relative luminance from linearized channels weighted 0.2126, 0.7152 and
     * 0.0722. Alpha is ignored.
     */
    private static double luminance(int color) {
        return 0.2126 * linear(Color.red(color))
                + 0.7152 * linear(Color.green(color))
                + 0.0722 * linear(Color.blue(color));
    }

    /**
     * This is the sRGB decoding curve. Channel 10 gives 0.039, which is at most 0.04045, so the
     * result is 0.039 / 12.92 ≈ 0.0030. Channel 128 gives 0.502, so the power branch yields about
     * 0.216.
     */
    private static double linear(int channel) {
        double v = channel / 255.0;
        return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }
}
