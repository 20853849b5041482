/*
 * Decides which app receives a web download and builds the intents that hand the link over. An
 * empty package name or either Android download provider package stands for the system downloader,
 * and the host app's own package stands for Chrome's built-in download. applications() finds
 * candidate apps by asking the package manager which activities view download-like http and https
 * links, filtered through available(). resolve() later turns the chosen package into an explicit
 * VIEW intent, and launchIntent() opens that app or the system downloads list. All members are
 * static and keep no state.
 */
package io.github.torvetia;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.text.Collator;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

final class ExternalDownloader {
    private static final String[] DISCOVERY_TYPES = {
            "application/octet-stream",
            "application/zip",
            "application/vnd.android.package-archive"
    };
    /**
     * Tried in order by resolve(); the trailing null makes the last attempt carry only the URL
     * with no MIME type, which catches apps whose filters match plain links.
     */
    private static final String[] TYPES = {
            "application/octet-stream",
            "application/zip",
            "application/vnd.android.package-archive",
            null
    };

    private ExternalDownloader() {
    }

    /**
     * The package name must be non-null; an empty string means the user chose the system
     * downloader rather than naming a package.
     */
    static boolean systemTarget(String packageName) {
        return packageName.isEmpty()
                || packageName.equals("com.android.providers.downloads.ui")
                || packageName.equals("com.android.providers.downloads");
    }

    /**
     * Turns a stored selection into the package actually used, with "" meaning the system
     * downloader. A system name, the host's own package, an uninstalled app
     * (NameNotFoundException) or a disabled app all give "", so a removed app falls back to the
     * system downloader without an error.
     */
    static String effectiveTarget(Context context, String packageName) {
        if (systemTarget(packageName) || context.getPackageName().equals(packageName)) return "";
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).enabled
                    ? packageName : "";
        } catch (PackageManager.NameNotFoundException ignored) {
            return "";
        }
    }

    /**
     * A null MIME uses setData so the intent has no type, and a null package leaves the intent
     * implicit so every matching app is queried.
     */
    private static Intent intent(String url, String mime, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (mime == null) intent.setData(Uri.parse(url));
        else intent.setDataAndType(Uri.parse(url), mime);
        if (packageName != null) intent.setPackage(packageName);
        return intent;
    }

    /**
     * Skips null activity info, disabled or unexported activities, disabled apps, the host itself,
     * and activities guarded by a permission this process has not been granted.
     */
    private static boolean available(Context context, ActivityInfo activity) {
        return activity != null && activity.enabled && activity.exported
                && activity.applicationInfo.enabled
                && !context.getPackageName().equals(activity.packageName)
                && (activity.permission == null
                || context.checkSelfPermission(activity.permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Runs six queries (two schemes times three types). The LinkedHashMap keeps the first hit per
     * package, so an app matching several queries is listed once, and the system provider packages
     * are left out because they get their own fixed entry.
     */
    static List<App> applications(Context context) {
        PackageManager manager = context.getPackageManager();
        LinkedHashMap<String, App> apps = new LinkedHashMap<>();
        for (String scheme : new String[]{"https", "http"}) {
            for (String type : DISCOVERY_TYPES) {
                List<ResolveInfo> candidates = manager.queryIntentActivities(
                        intent(scheme + "://example.com/download.zip", type, null),
                        PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo candidate : candidates) {
                    ActivityInfo activity = candidate.activityInfo;
                    if (!available(context, activity) || systemTarget(activity.packageName)
                            || apps.containsKey(activity.packageName)) continue;
                    apps.put(activity.packageName, new App(activity.packageName,
                            manager.getApplicationLabel(activity.applicationInfo).toString()));
                }
            }
        }
        ArrayList<App> result = new ArrayList<>(apps.values());
        Collator collator = Collator.getInstance();
        result.sort((left, right) -> collator.compare(left.name(), right.name()));
        // Inserting at index 0 twice leaves Chrome first and the system downloader second. Choice
        // starts with the same two fixed entries in the same order.
        result.add(0, new App("", "系统下载器"));
        result.add(0, new App(context.getPackageName(), "Chrome"));
        return result;
    }

    /**
     * Returns null for the host's own package and when the system downloads view has no handler.
     * Otherwise it returns the app's launcher intent, which can also be null.
     */
    static Intent launchIntent(Context context, String packageName) {
        if (context.getPackageName().equals(packageName)) return null;
        if (systemTarget(packageName)) {
            Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            return intent.resolveActivity(context.getPackageManager()) == null ? null : intent;
        }
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    /**
     * Types are tried in TYPES order and the first available activity wins. Pinning its component
     * keeps Android from showing a chooser. For example, an app that only accepts untyped links
     * finds nothing for the first three types and is matched on the null pass.
     */
    static Intent resolve(Context context, String packageName, String url) {
        if (packageName.isEmpty() || context.getPackageName().equals(packageName)) return null;
        for (String type : TYPES) {
            Intent intent = intent(url, type, packageName);
            for (ResolveInfo resolved : context.getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                ActivityInfo activity = resolved.activityInfo;
                if (!available(context, activity)) continue;
                intent.setComponent(new ComponentName(activity.packageName, activity.name));
                return intent;
            }
        }
        return null;
    }

    /**
     * packageName "" stands for the system downloader and the host's package stands for Chrome;
     * name is the label shown in the settings list.
     */
    record App(String packageName, String name) {
    }
}
