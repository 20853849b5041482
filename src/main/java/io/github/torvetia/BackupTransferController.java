/*
 * Moves scripts, data backups and the module log between the app and user-chosen documents through
 * the system document pickers. The export methods store a payload per activity and open a
 * create-document picker, and selectFile records a pending import and opens an open-document
 * picker. handleActivityResult matches the returned request code against those maps and then does
 * the reading or writing on one background thread. Results come back through ui.main posts, which
 * check again that the activity is still alive. destroy must be called when an activity goes away
 * so that unfinished exports delete their temp files.
 */
package io.github.torvetia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class BackupTransferController {
  /**
   * These are the request codes passed to startActivityForResult. handleActivityResult claims only
   * these three codes and returns false for any other, so the host can route that result
   * elsewhere.
   */
  static final int IMPORT_SCRIPT = 28741;

  static final int IMPORT_BACKUP = 28743;
  static final int EXPORT = 28742;

  /**
   * A single thread runs file jobs one at a time, in the order they were submitted; close
   * interrupts it through shutdownNow.
   */
  private final ExecutorService files =
      Executors.newSingleThreadExecutor(ReloadWorkers.named("Script-files"));
  private final NativeScriptUi ui;
  private final ScriptStore store;
  private final AdBlockService adblock;
  private final ModuleLog log;
  /**
   * Counts the runFile tasks that are queued or running. The caller increments it and a
   * main-thread post decrements it, so it is meant to be read on the main thread.
   */
  private int fileJobs;
  /**
   * Holds the pending export for each activity, from the picker launch until the result arrives or
   * destroy runs. A payload may own a temp file that has to be deleted.
   */
  private final Map<Activity, ExportPayload>
      exports = new WeakHashMap<>();
  private final Map<Activity, ImportRequest>
      imports = new WeakHashMap<>();

  BackupTransferController(
      NativeScriptUi ui, ScriptStore store, AdBlockService adblock, ModuleLog log) {
    this.ui = ui;
    this.store = store;
    this.adblock = adblock;
    this.log = log;
  }
  boolean isBusy() {
    return fileJobs != 0 || !exports.isEmpty() || !imports.isEmpty();
  }
  /**
   * The finally block lowers the counter even when the task throws. The decrement is posted, so
   * isBusy stays true until the main loop has handled it.
   */
  void runFile(Runnable task) {
    fileJobs++;
    files.execute(
        () -> {
          try {
            task.run();
          } finally {
            ui.main.post(() -> fileJobs--);
          }
        });
  }
  void close() {
    files.shutdownNow();
  }
  /**
   * Removing the payload deletes the temp backup file of an export the user never finished.
   */
  void destroy(Activity activity) {
    var payload = exports.remove(activity);
    if (payload != null) payload.cleanup();
    imports.remove(activity);
  }

  void startBackupExport(Activity activity, EnumSet<BackupArchive.Part> parts) {
    ui.toast(activity, "正在准备备份…");
    runFile(() -> {
      File target = null;
      try {
        // The backup is first written to a temp zip in the cache, because the destination document
        // only exists once the user picks one.
        target =
            File.createTempFile(
                "torvetia-backup-", ".zip", activity.getCacheDir());
        File exported = target;
        store.backupToFile(parts, exported);
        // From here on the posted task owns the file.
        target = null;
        ui.main.post(
            () -> {
              // If the activity died while the backup was being built, no picker can be shown, so
              // the file is deleted here.
              if (!ui.alive(activity)) {
                exported.delete();
                return;
              }
              ui.attempt(
                  activity,
                  () ->
                      exportFile(
                          activity, exported, BackupPage.exportFileName(), "application/zip"));
            });
      } catch (Exception e) {
        // target is non-null only when the failure came before ownership was handed off, for
        // example inside backupToFile.
        if (target != null) target.delete();
        ui.main.post(
            () -> {
              if (ui.alive(activity)) {
                ui.fileError(activity, "导出失败", e.getMessage());
              }
            });
      }
    });
  }

  /**
   * Builds a header with the module, Chrome and Android versions plus runtime and DevTools status,
   * then exports the log as chrome-userscripts-yyyyMMdd-HHmmss.log.
   */
  void exportModuleLog(Activity activity) {
    try {
      String version;
      try {
        // If the Chrome package lookup fails for any reason, the version shows the unknown label
        // instead of stopping the export.
        version =
            activity
                .getPackageManager()
                .getPackageInfo("com.android.chrome", 0)
                .versionName;
      } catch (Exception ignored) {
        version = "未知";
      }
      String conditions =
          "Module: "
              + BuildConfig.VERSION_NAME
              + " ("
              + BuildConfig.VERSION_CODE
              + ") | Chrome: "
              + version
              + " | Android: "
              + Build.VERSION.RELEASE
              + " (API "
              + Build.VERSION.SDK_INT
              + ")\n"
              + "Runtime: "
              + HookStatus.runtime()
              + "\n"
              + "Native DevTools: "
              + NativeDevToolsBridge.status();
      String stamp =
          new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
      export(
          activity,
          log.exportLog(conditions),
          "chrome-userscripts-" + stamp + ".log",
          "text/plain");
    } catch (Exception e) {
      ui.fileError(activity, "导出日志失败", e.getMessage());
    }
  }

  void export(Activity activity, String text, String name, String type) {
    export(activity, text.getBytes(StandardCharsets.UTF_8), name, type);
  }
  /**
   * A payload that is still pending is cleaned up before it is replaced, so each activity has at
   * most one pending export. If the picker cannot start, the payload is dropped and the exception
   * goes to the caller.
   */
  private void export(Activity activity, byte[] data, String name, String type) {
    var previous = exports.put(activity, new ExportPayload(data, null));
    if (previous != null) previous.cleanup();
    try {
      activity.startActivityForResult(
          new Intent(Intent.ACTION_CREATE_DOCUMENT)
              .addCategory(Intent.CATEGORY_OPENABLE)
              .setType(type)
              .putExtra(Intent.EXTRA_TITLE, name),
          EXPORT);
    } catch (RuntimeException e) {
      exports.remove(activity);
      throw e;
    }
  }
  private void exportFile(Activity activity, File source, String name, String type) {
    // On a launch failure the payload is removed and also cleaned up, which deletes the temp file
    // this variant owns.
    var previous = exports.put(activity, new ExportPayload(null, source));
    if (previous != null) previous.cleanup();
    try {
      activity.startActivityForResult(
          new Intent(Intent.ACTION_CREATE_DOCUMENT)
              .addCategory(Intent.CATEGORY_OPENABLE)
              .setType(type)
              .putExtra(Intent.EXTRA_TITLE, name),
          EXPORT);
    } catch (RuntimeException e) {
      var payload = exports.remove(activity);
      if (payload != null) payload.cleanup();
      throw e;
    }
  }

  /**
   * Each activity tracks only one import, and a second call overwrites the first.
   * handleActivityResult ignores a result whose code differs from the stored one.
   */
  void selectFile(Activity activity, int code) {
    imports.put(
        activity,
        new ImportRequest(
            code,
            EnumSet.noneOf(BackupArchive.Part.class)));
    try {
      activity.startActivityForResult(
          new Intent(Intent.ACTION_OPEN_DOCUMENT)
              .addCategory(Intent.CATEGORY_OPENABLE)
              .setType("*/*")
              .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false),
          code);
    } catch (RuntimeException e) {
      imports.remove(activity);
      // Only a failure of the script picker is written to the module log; a failure of the backup
      // picker just propagates.
      if (code == IMPORT_SCRIPT) {
        log.failure(
            ModuleLog.Source.SCRIPT, "", "打开脚本文件选择器失败", "", e);
      }
      throw e;
    }
  }

  /**
   * Returns true when the result is consumed, which includes cancellations and errors. It returns
   * false for foreign codes, or when no matching request is pending, for example after destroy
   * cleared it.
   */
  boolean handleActivityResult(Activity activity, int code, int result, Intent data) {
    if (code != IMPORT_SCRIPT && code != IMPORT_BACKUP && code != EXPORT) {
      return false;
    }

    ImportRequest request = imports.get(activity);
    boolean importRequest = code != EXPORT;
    if (importRequest) {
      // The import request is removed before anything else, so it is consumed once even when the
      // user cancelled.
      if (request == null || request.code != code) return false;
      imports.remove(activity);
    }
    // For EXPORT the payload is removed here, and from this point every path of this method has to
    // clean it up.
    ExportPayload pending = code == EXPORT ? exports.remove(activity) : null;
    if (pending == null && code == EXPORT) return false;

    // A cancelled picker only deletes the temp file and changes no data.
    if (result != Activity.RESULT_OK) {
      if (pending != null) pending.cleanup();
      return true;
    }

    Log.i(
        "Torvetia",
        "US_FILE_RESULT request="
            + code
            + " data="
            + (data != null && data.getData() != null)
            + " clips="
            + (data != null && data.getClipData() != null ? data.getClipData().getItemCount() : 0));
    final Uri target;
    try {
      // If singleUri rejects the result data, the failure is reported right away and no background
      // job is started.
      target = DocumentResult.singleUri(data);
    } catch (IllegalArgumentException e) {
      if (pending != null) pending.cleanup();
      if (code == IMPORT_SCRIPT) {
        log.failure(
            ModuleLog.Source.SCRIPT, "", "脚本文件导入失败", "", e);
      }
      ui.fileError(activity, "文件操作失败", e.getMessage());
      return true;
    }
    // The background job keeps only a weak reference plus the application context. UI steps look
    // the activity up again and skip the work if it is gone or no longer alive.
    final var owner = new WeakReference<Activity>(activity);
    final var appContext = activity.getApplicationContext();
    runFile(
        () -> {
          try {
            if (code == EXPORT) {
              try (OutputStream out =
                  appContext.getContentResolver().openOutputStream(target, "wt")) {
                if (out == null) {
                  throw new IllegalArgumentException("无法写入文件");
                }
                // A file payload is streamed in 8192-byte chunks, and a byte payload is written in
                // one call.
                if (pending.tempFile != null) {
                  byte[] buffer = new byte[8192];
                  try (InputStream in = new FileInputStream(pending.tempFile)) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                      out.write(buffer, 0, read);
                    }
                  }
                } else {
                  out.write(pending.bytes);
                }
              } finally {
                // The temp file is deleted whether the copy succeeded or failed.
                pending.cleanup();
              }
              ui.main.post(
                  () ->
                      ui.toast(
                          appContext,
                          "已导出"));
              return;
            }
            String text;
            ScriptStore.BackupPreview preview = null;
            try (InputStream in = appContext.getContentResolver().openInputStream(target)) {
              if (code == IMPORT_BACKUP) {
                // The backup is only inspected here. Nothing is restored until the user confirms
                // the parts and the mode in the dialog.
                preview = ScriptStore.inspectBackup(in);
                text = null;
              } else {
                // The text is read with a size cap and then parsed, so an invalid script fails
                // here on the file thread and is reported by the catch below instead of opening
                // the editor.
                text = ScriptFile.read(in, UserScript.MAX_BYTES);
                ScriptFile.script(text);
              }
            }
            Handler handler = ui.main;
            // These are effectively-final copies for the lambda. Exactly one of offer and selected
            // is non-null, and that choice decides between the restore dialog and the editor.
            ScriptStore.BackupPreview offer = preview;
            var selected = text;
            handler.post(
                () -> {
                  Activity importActivity = owner.get();
                  if (importActivity == null || !ui.alive(importActivity)) return;
                  ui.attempt(
                      importActivity,
                      () -> {
                        if (offer != null) {
                          BackupPage.showRestoreDialog(
                              importActivity,
                              ui.dialog(importActivity, "恢复数据备份", false),
                              ui.material,
                              offer,
                              (parts, mode) -> {
                                ui.toast(
                                    importActivity,
                                    mode
                                            == ScriptStore.RestoreMode
                                                .MERGE
                                        ? "正在合并恢复…"
                                        : "正在恢复…");
                                // The restore itself runs on the file thread, and its follow-up
                                // effects run on the main thread after it succeeds.
                                runFile(
                                    () -> {
                                      try {
                                        store.restore(offer, parts, mode);
                                        ui.main.post(
                                            () -> {
                                              // Ad-block rules and the Chrome network policy are
                                              // reloaded only when those parts were restored.
                                              if (parts.contains(BackupArchive.Part.ADBLOCK)) {
                                                adblock.reload(true);
                                              }
                                              if (parts.contains(BackupArchive.Part.CHROME)) {
                                                ChromeNetworkPolicy.sync(store);
                                              }
                                              ui.notifyUpdates();
                                              String verb =
                                                  mode
                                                          == ScriptStore.RestoreMode
                                                              .MERGE
                                                      ? "已合并"
                                                      : "已恢复";
                                              ui.toast(
                                                  appContext,
                                                  verb
                                                      + "："
                                                      + offer.contents(parts)
                                                      + "；刷新网页后生效");
                                            });
                                      } catch (Exception e) {
                                        // On failure the message tells the user that the original
                                        // data was kept.
                                        ui.main.post(
                                            () -> {
                                              if (ui.alive(importActivity)) {
                                                ui.fileError(
                                                    importActivity,
                                                    "恢复失败",
                                                    "原数据已保留。\n"
                                                        + e.getMessage());
                                              }
                                            });
                                      }
                                    });
                              });
                        } else {
                          ui.openEditor(
                              importActivity,
                              null,
                              selected);
                        }
                      });
                }
            );
          } catch (Exception e) {
            // For exports the finally block above has already called cleanup; calling it again
            // only repeats the delete of the temp file.
            if (pending != null) pending.cleanup();
            ui.post(
                () -> {
                  // The log entry and the error dialog both run on the main thread.
                  if (code == IMPORT_SCRIPT) {
                    log.failure(
                        ModuleLog.Source.SCRIPT, "", "脚本文件导入失败", "", e);
                  }
                  Activity resultActivity = owner.get();
                  if (resultActivity != null && ui.alive(resultActivity)) {
                    // Import errors add the note that the original data is unchanged, and export
                    // errors show only the exception message.
                    ui.fileError(
                        resultActivity,
                        "文件操作失败",
                        (code != EXPORT
                                ? "原数据未更改。\n"
                                : "")
                            + e.getMessage());
                  }
                });
          }
        });
    return true;
  }

  private record ImportRequest(int code, EnumSet<BackupArchive.Part> selected) {}

  /**
   * The export methods set exactly one of bytes and tempFile, and cleanup deletes only the temp
   * file.
   */
  private record ExportPayload(byte[] bytes, File tempFile) {
    void cleanup() {
      if (tempFile != null) tempFile.delete();
    }
  }
}
