/*
 * Sends Chrome downloads to a user-chosen app or to Android's DownloadManager. A false return
 * always leaves the download or downloads screen to Chrome. externalDownload checks the address,
 * the stored setting and the tab, then picks a target through ExternalDownloader. It either starts
 * an explicit intent or calls enqueueSystemDownload, which enqueues right away or first probes
 * metadata on the network executor. A details text is built up along the way and logged through
 * ModuleLog. Choice backs the settings dropdown: it shows two fixed entries, reloads the app list
 * on the file thread, and applies the result through ui.post.
 */
package io.github.torvetia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

final class ExternalDownloaderController {
    private final NativeScriptUi ui;
    private final ScriptStore store;
    private final ExecutorService network;
    private final ModuleLog log;

    ExternalDownloaderController(NativeScriptUi ui, ScriptStore store,
                                 ExecutorService network, ModuleLog log) {
        this.ui = ui;
        this.store = store;
        this.network = network;
        this.log = log;
    }

    /**
     * True means another downloads screen was opened. An effective target of "" goes through
     * launchIntent to the system downloads view, and a null intent leaves Chrome's own list on
     * screen.
     */
    boolean openDownloaderDownloads(Activity activity) {
        if (!ui.alive(activity)) return false;
        try {
            if (!store.externalDownloaderEnabled()) return false;
            Intent intent = ExternalDownloader.launchIntent(activity,
                    ExternalDownloader.effectiveTarget(activity, store.externalDownloader()));
            if (intent == null) {
                ui.toast(activity, "下载器没有可用的打开入口，显示 Chrome 下载内容");
                return false;
            }
            activity.startActivity(intent);
            return true;
        } catch (RuntimeException exception) {
            log.failure(ModuleLog.Source.MODULE, "download_home", "下载器打开失败，显示 Chrome 下载内容", "", exception);
            return false;
        }
    }

    /**
     * True means the link was handed off and Chrome must not download it itself. Every early
     * return keeps Chrome's download.
     */
    boolean externalDownload(Object tab, String url, String mime) {
        if (ui.isClosed()) return false;
        String address = DownloadRequest.address(url, mime);
        // Addresses that DownloadRequest.address rejects, or that ScriptInstallLink.address
        // recognizes, stay with Chrome.
        if (address == null || ScriptInstallLink.address(address) != null) return false;
        try {
            if (!store.externalDownloaderEnabled()) return false;
            String selected = store.externalDownloader();
            // Destroyed and incognito tabs are never diverted.
            if (tab == null || ChromeHost.destroyed(tab) || ChromeHost.incognito(tab)) return false;
            Activity activity = ChromeHost.activity(tab);
            if (activity == null) return false;
            String target = ExternalDownloader.effectiveTarget(activity, selected);
            String details = "目标应用　" + (target.isEmpty() ? "系统下载器" : target)
                    + "\n请求地址　" + ModuleLog.safeUrl(address)
                    + "\n请求方法　" + mime
                    + "\n传递内容　原始链接（保留编码及查询参数）；不附加 Cookie 或请求头";
            // A tab in the background or an unfocused window is only logged; the download is left
            // to Chrome.
            if (!ui.foregroundContents(activity, tab) || !activity.hasWindowFocus()) {
                log.diagnostic(ModuleLog.Source.MODULE, "外部下载器",
                        "使用 Chrome", details + "\n原因　来源标签页不在前台或窗口没有焦点");
                return false;
            }
            // The fallback reason is added only when a specific app was chosen and effectiveTarget
            // rejected it. A selection of "" or a provider package means the system downloader was
            // chosen on purpose.
            if (!selected.isEmpty() && target.isEmpty()
                    && !ExternalDownloader.systemTarget(selected)) {
                details += "\n回退原因　所选应用已卸载或停用";
            }
            if (target.isEmpty()) return enqueueSystemDownload(activity, address, details);
            Intent intent = ExternalDownloader.resolve(activity, target, address);
            if (intent == null) {
                return enqueueSystemDownload(activity, address, details
                        + "\n回退原因　所选应用没有可用的链接接收入口");
            }
            details += "\n接收入口　" + intent.getComponent().flattenToShortString()
                    + "\nMIME　" + (intent.getType() == null ? "未指定" : intent.getType());
            // ActivityNotFoundException means the app became unavailable after resolve, so the
            // link still goes to the system downloader. Any other launch failure returns it to
            // Chrome instead.
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException exception) {
                return enqueueSystemDownload(activity, address, details + "\n回退原因　所选应用已不可用");
            } catch (RuntimeException exception) {
                log.warnFailure(ModuleLog.Source.MODULE, "external_download", "外部下载器启动失败，使用 Chrome", details, exception);
                ui.toast(activity, "无法打开下载器，继续使用 Chrome 下载");
                return false;
            }
            // The activity has already started, so a logging failure is swallowed to keep the
            // result true.
            try {
                log.diagnostic(ModuleLog.Source.MODULE, "外部下载器", "已交付链接",
                        details + "\n结果　Android 已接受启动；下载是否成功由目标应用处理");
            } catch (RuntimeException ignored) {
            }
            return true;
        } catch (Exception exception) {
            log.warnFailure(ModuleLog.Source.MODULE, "external_download", "下载转交失败，保留 Chrome 下载", "", exception);
            return false;
        }
    }

    /**
     * Returns true once a task is enqueued or the probe is scheduled, and false to let Chrome
     * download. The application context is used so the enqueue does not depend on the activity
     * staying alive.
     */
    private boolean enqueueSystemDownload(Activity activity, String address, String details) {
        if (!SystemDownloader.available(activity)) {
            log.warnFailure(ModuleLog.Source.MODULE, "system_download", "系统下载服务不可用，使用 Chrome", details,
                    new IllegalStateException("系统下载服务不可用"));
            ui.toast(activity, "系统下载器不可用，继续使用 Chrome 下载");
            return false;
        }
        Context context = activity.getApplicationContext();
        if (!SystemDownloader.needsMetadataProbe(address)) {
            SystemDownloader.Task task;
            try {
                task = SystemDownloader.enqueue(context, address, SystemDownloader.Metadata.empty(address));
            } catch (RuntimeException exception) {
                log.warnFailure(ModuleLog.Source.MODULE, "system_download", "系统下载任务创建失败，使用 Chrome", details, exception);
                ui.toast(activity, "系统下载任务创建失败，继续使用 Chrome 下载");
                return false;
            }
            // The task already exists, so a failing log or toast must not report false and cause a
            // second download in Chrome.
            try {
                log.diagnostic(ModuleLog.Source.MODULE, "系统下载器", "已创建任务", details
                        + "\n下载服务　Android DownloadManager"
                        + "\n任务编号　" + task.id()
                        + "\n保存文件　Download/" + task.filename());
                ui.toast(activity, "已添加到系统下载器：" + task.filename());
            } catch (RuntimeException ignored) {
            }
            return true;
        }

        // The weak reference keeps the pending probe from holding the activity. Both toasts fall
        // back to the application context when the activity is gone or no longer alive.
        WeakReference<Activity> reference = new WeakReference<>(activity);
        try {
            // The method returns true as soon as this is scheduled. Later probe or enqueue
            // failures can only be logged and toasted, because Chrome has already been told not to
            // download.
            network.execute(() -> {
                SystemDownloader.Metadata metadata = SystemDownloader.probeMetadata(address);
                final SystemDownloader.Task task;
                try {
                    task = SystemDownloader.enqueue(context, address, metadata);
                } catch (RuntimeException exception) {
                    log.failure(ModuleLog.Source.MODULE, "system_download", "系统下载任务创建失败", details, exception);
                    ui.post(() -> {
                        Activity current = reference.get();
                        ui.toast(current != null && ui.alive(current)
                                ? current : context, "系统下载任务创建失败");
                    });
                    return;
                }
                try {
                    String confirmation = "\n下载服务　Android DownloadManager"
                            + "\n任务编号　" + task.id()
                            + "\n保存文件　Download/" + task.filename();
                    // The header note appears only for a non-null, non-empty Content-Disposition.
                    if (metadata.contentDisposition() != null && !metadata.contentDisposition().isEmpty()) {
                        confirmation += "\n文件头　已解析 Content-Disposition";
                    }
                    log.diagnostic(ModuleLog.Source.MODULE, "系统下载器", "已创建任务", details + confirmation);
                    ui.post(() -> {
                        Activity current = reference.get();
                        ui.toast(current != null && ui.alive(current)
                                ? current : context, "已添加到系统下载器：" + task.filename());
                    });
                } catch (RuntimeException ignored) {
                }
            });
            return true;
        } catch (RuntimeException exception) {
            log.warnFailure(ModuleLog.Source.MODULE, "system_download", "系统下载任务调度失败，使用 Chrome", details, exception);
            ui.toast(activity, "系统下载器不可用，继续使用 Chrome 下载");
            return false;
        }
    }

    /**
     * apps and icons are replaced only inside ui.post callbacks. The loading flag stops a second
     * background scan from starting while one is running.
     */
    final class Choice {
        final List<ExternalDownloader.App> apps = new ArrayList<>();
        final Map<String, Drawable> icons = new HashMap<>();
        final ChromeSettingsPages.Page page;
        final NativePreferences.DropDown dropdown;
        boolean loading;

        /**
         * The two fixed entries match the first two rows from applications(), so the dropdown
         * works before the scan finishes.
         */
        Choice(ChromeSettingsPages.Page page, NativePreferences preferences, Object parent) {
            this.page = page;
            apps.add(new ExternalDownloader.App(page.activity.getPackageName(), "Chrome"));
            apps.add(new ExternalDownloader.App("", "系统下载器"));
            // Choosing Chrome stores "" with the feature disabled; any other row stores its
            // package with it enabled. Choosing the system row stores "" enabled, which
            // effectiveTarget resolves to the system downloader. sync() then re-reads the store.
            dropdown = preferences.dropdown(parent, "自定义下载器", index -> {
                if (index < 0 || index >= apps.size()) return;
                String packageName = apps.get(index).packageName();
                boolean enabled = !page.activity.getPackageName().equals(packageName);
                ui.attempt(page.activity, () -> store.selectDownloader(
                        enabled ? packageName : "", enabled));
                sync();
            });
            dropdown.dialogSubtitle("选择接管网页下载任务的应用");
        }

        void sync() {
            List<NativePreferences.DropDown.Option> options = new ArrayList<>();
            String self = page.activity.getPackageName();
            // When disabled, the current choice is the host itself, so index 0 (Chrome) is
            // selected. Otherwise the default is index 1, the system row. A stored app that is
            // uninstalled resolves to "" and therefore also lands on the system row.
            String current = store.externalDownloaderEnabled()
                    ? ExternalDownloader.effectiveTarget(page.activity, store.externalDownloader())
                    : self;
            int selected = current.equals(self) ? 0 : 1;
            for (int i = 0; i < apps.size(); i++) {
                ExternalDownloader.App app = apps.get(i);
                String packageName = app.packageName();
                String subtitle = self.equals(packageName) ? "使用 Chrome 内置下载"
                        : packageName.isEmpty() ? "交由系统默认下载应用处理"
                        : packageName;
                options.add(new NativePreferences.DropDown.Option(app.name(),
                        subtitle, icons.get(packageName)));
                if (current.equals(packageName)) selected = i;
            }
            dropdown.options(options, selected);
        }

        /**
         * The first sync shows what is already known; the scan result replaces it later.
         */
        void refresh() {
            sync();
            if (loading) return;
            loading = true;
            ui.runFile(() -> {
                try {
                    List<ExternalDownloader.App> list = ExternalDownloader.applications(page.activity);
                    PackageManager packages = page.activity.getPackageManager();
                    Map<String, Drawable> values = new HashMap<>();
                    for (ExternalDownloader.App app : list) {
                        String packageName = app.packageName();
                        // The system entry has no package to take an icon from; the Chrome entry
                        // gets the host's own icon.
                        if (packageName.isEmpty()) continue;
                        try {
                            values.put(packageName, packages.getApplicationIcon(packageName));
                        } catch (Exception ignored) {
                        }
                    }
                    ui.post(() -> {
                        // loading is cleared before the alive check, so a later refresh can scan
                        // again even if this result is discarded.
                        loading = false;
                        if (!ui.alive(page.activity) || page.leaving) return;
                        apps.clear();
                        apps.addAll(list);
                        icons.clear();
                        icons.putAll(values);
                        sync();
                    });
                } catch (RuntimeException exception) {
                    log.failure(ModuleLog.Source.MODULE, "download_apps", "读取下载器列表失败", "", exception);
                    ui.post(() -> loading = false);
                }
            });
        }
    }
}
