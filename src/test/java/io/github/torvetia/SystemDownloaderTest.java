/*
 * Covers the download helpers on Robolectric. One group checks how SystemDownloader names a
 * download from its Content-Disposition, URL and MIME type, and when a name needs a metadata
 * probe. Another checks which addresses and package names DownloadRequest accepts. The last checks
 * that an app declaring a VIEW filter for https APK links is listed by ExternalDownloader and
 * receives the download.
 */
package io.github.torvetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import org.robolectric.shadows.ShadowPackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemDownloaderTest {
    /**
     * Runs before each test, so every test's own enqueue gets a nonzero id.
     */
    @Before
    public void skipRobolectricsFirstDownloadId() {
        // Robolectric's DownloadManager gives id 0 first, which SystemDownloader takes as refused.
        RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class)
                .enqueue(new DownloadManager.Request(Uri.parse("https://files.test/")));
    }

    /**
     * Uses the download URL as the metadata URL too and returns only the chosen file name.
     */
    private static String enqueued(String url, String disposition, String type) {
        return SystemDownloader.enqueue(RuntimeEnvironment.getApplication(), url,
                new SystemDownloader.Metadata(url, disposition, type)).filename();
    }

    @Test
    public void downloadIsNamedFromItsHeadersOrUrlAndTypedFromItsMimeType() {
        // The type is read case-insensitively with its parameters ignored; the name "report" comes
        // from the path and ".pdf" from the type.
        assertEquals("report.pdf", enqueued("https://files.test/get/report?id=7", null,
                "Application/PDF; charset=binary"));
        // The UTF-8 filename* value wins over the plain filename and is percent-decoded.
        assertEquals("报告 2024.txt", enqueued("https://files.test/get/x",
                "attachment; filename=\"fallback.bin\"; filename*=UTF-8''%E6%8A%A5%E5%91%8A%202024.txt", null));
        // The path is percent-decoded and the fragment dropped; the existing .zip extension is
        // kept even though the type says PDF.
        assertEquals("a b.zip", enqueued("https://files.test/dir/a%20b.zip#part", null, "application/pdf"));
        // text/html adds no extension.
        assertEquals("page", enqueued("https://files.test/page", null, "text/html"));
        // An inline disposition with no filename, on an empty path, falls back to "download".
        assertEquals("download", enqueued("https://files.test/", "inline", null));
    }

    @Test
    public void onlyNamesWithoutAnExtensionNeedAProbe() {
        // The last path segment, a.tar.gz, already has an extension; the query is not consulted.
        assertFalse(SystemDownloader.needsMetadataProbe("https://files.test/a.tar.gz?x=1"));
        // The segment "download" has no extension, even though the query names a.zip.
        assertTrue(SystemDownloader.needsMetadataProbe("https://files.test/download?file=a.zip"));
    }

    @Test
    public void addressesAreHttpGetsWithoutCredentials() {
        // The method is compared case-insensitively; the fragment is dropped, and the %20 escape
        // is kept.
        assertEquals("https://files.test/a?q=%20", DownloadRequest.address("https://files.test/a?q=%20#f", "get"));
        assertNull(DownloadRequest.address("https://files.test/a", "POST"));
        assertNull(DownloadRequest.address("ftp://files.test/a", "GET"));
        // An address with user info is refused.
        assertNull(DownloadRequest.address("https://user:pw@files.test/a", "GET"));
        // A name holding characters outside a package name yields the empty string; surrounding
        // spaces are trimmed.
        assertEquals("", DownloadRequest.packageName("com.example; rm"));
        assertEquals("com.example.dl", DownloadRequest.packageName(" com.example.dl "));
    }

    @Test
    public void anAppListedForApkLinksReceivesTheChosenDownload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName fetcher = new ComponentName("com.example.fetcher", "com.example.fetcher.Download");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(fetcher).exported = true;
        IntentFilter apkLinks = new IntentFilter(Intent.ACTION_VIEW);
        apkLinks.addCategory(Intent.CATEGORY_DEFAULT);
        apkLinks.addDataScheme("https");
        apkLinks.addDataType("application/vnd.android.package-archive");
        packages.addIntentFilterForActivity(fetcher, apkLinks);
        assertTrue(ExternalDownloader.applications(app).stream()
                .anyMatch(listed -> listed.packageName().equals("com.example.fetcher")));
        // resolve builds an intent aimed at the chosen package's matching activity.
        assertEquals(fetcher, ExternalDownloader.resolve(app, "com.example.fetcher", "https://files.test/a.zip").getComponent());
    }
}
