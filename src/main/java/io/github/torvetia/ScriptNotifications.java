/*
 * Posts Android notifications on behalf of userscripts and follows each one by a random token. The
 * token is used in the notification tag and as an extra on the notification's click and dismiss
 * intents. show validates the options, posts the notification and records it in the notices map
 * and the static LIVE set; it may also schedule a timeout and a large-icon load. Clicks (intent),
 * dismiss broadcasts, timeouts, remove, prune and close all end in finish, which cancels the
 * notification and reports the outcome once through complete. leave can instead keep a notice
 * posted as a zombie until its zombieTimeout, reporting it as not clicked at once.
 */
package io.github.torvetia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;

final class ScriptNotifications {
    /**
     * Marks tags owned by this class; the constructor cancels leftover tagged notifications that
     * no instance lists in LIVE.
     */
    private static final String PREFIX = "chrome_userscripts:";
    private static final String CHANNEL = "chrome_userscripts_notifications";
    static final String EXTRA = "io.github.torvetia.notification";
    /**
     * Optional hook that receives the script and the full tag after each notification is posted.
     */
    BiConsumer<String, String> published;
    /**
     * Static, so it is shared by every instance in the process and holds the full tags of tracked
     * notices; a new instance therefore never cancels notifications that another live instance
     * still tracks.
     */
    private static final Set<String> LIVE = ConcurrentHashMap.newKeySet();

    private final Context context;
    private final android.app.NotificationManager manager;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BroadcastReceiver receiver;
    /**
     * Random per instance, so each receiver gets only the delete intents of its own notifications.
     */
    private final String dismissAction = "io.github.torvetia.DISMISS_" + UUID.randomUUID();
    private final Predicate<String> enabled;
    /**
     * notices is keyed by token; clickedLinks holds clicked notices that have a url for up to 30
     * seconds, until consumeLink takes them.
     */
    private final Map<String, Notice> notices = new HashMap<>(), clickedLinks = new HashMap<>();
    private final ScriptNotificationImages images = new ScriptNotificationImages();

    private static final class Notice {
        /**
         * Serves as the tag suffix and the intent extra, and its hashCode is the PendingIntent
         * request code.
         */
        final String token = UUID.randomUUID().toString();
        /**
         * Held weakly; once the owner is collected, prune finishes the notice unless it is a
         * zombie.
         */
        final WeakReference<Object> owner;
        final String script, tag, request, url, zombieUrl;
        final long zombieTimeout;
        final BiConsumer<Boolean, String> done;
        /**
         * expiry and zombieExpiry are pending main-looper callbacks that finish the notice;
         * cancelImage stops an image load still in progress.
         */
        Runnable expiry, zombieExpiry, cancelImage;
        /**
         * completed makes done run at most once; zombie marks a notice kept on screen after its
         * owner left.
         */
        boolean completed, zombie;

        Notice(Object owner, String script, String request, String tag, String url,
               String zombieUrl, long zombieTimeout, BiConsumer<Boolean, String> done) {
            this.owner = new WeakReference<>(owner);
            this.script = script;
            this.tag = tag;
            this.request = request;
            this.url = url;
            this.done = done;
            this.zombieUrl = zombieUrl;
            this.zombieTimeout = zombieTimeout;
        }
    }

    ScriptNotifications(Context context, Predicate<String> enabled) {
        this.enabled = enabled;
        this.context = context.getApplicationContext();
        manager = this.context.getSystemService(android.app.NotificationManager.class);
        if (manager == null) throw new IllegalStateException("系统通知不可用");
        // The default and the low-importance "_silent" channel; show picks between them with the
        // silent option.
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL, "用户脚本通知", NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL + "_silent", "用户脚本静默通知", NotificationManager.IMPORTANCE_LOW));
        // Drop notifications left over from an earlier process that no instance tracks anymore.
        for (var notification : manager.getActiveNotifications())
            if (notification.getTag() != null && notification.getTag().startsWith(PREFIX)
                    && !LIVE.contains(notification.getTag()))
                manager.cancel(notification.getTag(), 1);
        // A swiped-away notification sends its delete intent here and is finished as not clicked.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (dismissAction.equals(intent.getAction()))
                    finish(intent.getStringExtra(EXTRA), false);
            }
        };
        // On API 33 and later the receiver is registered as not exported, so only this app can
        // reach it.
        if (Build.VERSION.SDK_INT >= 33)
            this.context.registerReceiver(receiver, new IntentFilter(dismissAction),
                    Context.RECEIVER_NOT_EXPORTED);
        else
            this.context.registerReceiver(receiver, new IntentFilter(dismissAction));
    }

    /**
     * Unregisters first so no dismiss arrives mid-teardown, then finishes each notice as not
     * clicked, which calls its done with (false, ""). Removing all main callbacks also drops
     * pending 30-second link expiries.
     */
    void close() {
        context.unregisterReceiver(receiver);
        for (var token : new ArrayList<>(notices.keySet()))
            finish(token, false);
        clickedLinks.clear();
        images.close();
        main.removeCallbacksAndMessages(null);
    }

    /**
     * All validation happens before anything is posted, so a thrown exception leaves no
     * notification or state behind.
     */
    void show(Object owner, String script, String request, String fallbackTitle,
              JSONObject options, BooleanSupplier callerReady,
              BiConsumer<Boolean, String> done) throws Exception {
        if (!manager.areNotificationsEnabled())
            throw new IllegalStateException("请在 Android 设置中开启 Chrome 通知权限");
        var text = options.getString("text");
        var title = options.optString("title", fallbackTitle);
        var tag = options.optString("tag");
        // Text must be 1 to 4096 chars, the title at most 160 and the tag at most 128.
        if (text.isEmpty() || text.length() > 4096 || title.length() > 160 || tag.length() > 128)
            throw new IllegalArgumentException("通知内容或标记长度无效");
        var rawUrl = options.optString("url");
        var url = rawUrl.isEmpty() ? rawUrl : ScriptRemote.url(rawUrl);
        var rawZombieUrl = options.optString("zombieUrl");
        var zombieUrl = rawZombieUrl.isEmpty() ? rawZombieUrl : ScriptRemote.url(rawZombieUrl);
        var zombieTimeout = options.optLong("zombieTimeout", 0);
        // 86_400_000 ms is 24 hours; 0 means the notice is finished at once when its owner leaves.
        if (zombieTimeout < 0 || zombieTimeout > 86_400_000)
            throw new IllegalArgumentException("离页通知保留时间必须为 0 到 24 小时");
        var timeout = options.optLong("timeout", 0);
        if (timeout < 0 || timeout > 86_400_000)
            throw new IllegalArgumentException("通知超时必须为 0 到 24 小时");
        var channel = CHANNEL + (options.optBoolean("silent") ? "_silent" : "");
        // Fails early if the user switched the chosen channel off.
        if (manager.getNotificationChannel(channel).getImportance() == NotificationManager.IMPORTANCE_NONE)
            throw new IllegalStateException("用户脚本通知频道已关闭");
        Notice replaced = null;
        // Limits are 32 notices in total and 8 per script, but a same-tag replacement skips them
        // because the old notice is finished after the new one is posted. For example, a script at
        // 8 notices may still post with tag "a" if one of its notices has tag "a".
        var scriptCount = (int) notices.values().stream().filter(it -> it.script.equals(script)).count();
        // An empty tag never replaces anything; if several notices match, the last one iterated
        // wins.
        for (var existing : notices.values())
            if (existing.script.equals(script) && !tag.isEmpty() && existing.tag.equals(tag))
                replaced = existing;
        if (replaced == null && (notices.size() >= 32 || scriptCount >= 8))
            throw new IllegalStateException("通知数量超过上限");
        var notice = new Notice(owner, script, request, tag, url, zombieUrl, zombieTimeout, done);
        var launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) throw new IllegalStateException("无法打开 Chrome");
        // The token extra lets intent() recognise the click when the launch activity receives it.
        launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA, notice.token);
        // The request code comes from the token so that PendingIntents of different notices are
        // not merged.
        var contentIntent = PendingIntent.getActivity(context, notice.token.hashCode(), launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        var dismiss = new Intent(dismissAction).setPackage(context.getPackageName())
                .putExtra(EXTRA, notice.token);
        var deleteIntent = PendingIntent.getBroadcast(context, notice.token.hashCode(), dismiss,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(context, channel)
                .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(title)
                .setContentText(text).setSubText(fallbackTitle)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent).setDeleteIntent(deleteIntent)
                .setAutoCancel(true).setOnlyAlertOnce(true);
        // The notice is recorded only after notify succeeds; the replaced notice is finished
        // afterwards under its own tag, so its done gets (false, "").
        manager.notify(PREFIX + notice.token, 1, builder.build());
        notices.put(notice.token, notice);
        LIVE.add(PREFIX + notice.token);
        if (published != null) published.accept(script, PREFIX + notice.token);
        if (replaced != null) finish(replaced.token, false);
        // A timeout of 0 means the notice never expires by itself.
        if (timeout > 0) {
            notice.expiry = () -> finish(notice.token, false);
            main.postDelayed(notice.expiry, timeout);
        }
        // Before the loaded image is applied, the check requires the notice to be still current,
        // its owner alive, the caller ready and the notification still showing. Reposting with the
        // same tag and id 1 then updates it in place.
        var imageAddress = ScriptImageSource.address(options.optString("image"));
        if (!imageAddress.isEmpty())
            notice.cancelImage = images.load(imageAddress, () ->
                            notices.get(notice.token) == notice && notice.owner.get() != null
                                    && callerReady.getAsBoolean() && visible(notice),
                    image -> manager.notify(PREFIX + notice.token, 1,
                            builder.setLargeIcon(image).build()));
    }

    /**
     * Looks for the active notification with this notice's tag and id 1; returns false once the
     * user has dismissed it.
     */
    private boolean visible(Notice notice) {
        for (var notification : manager.getActiveNotifications())
            if ((PREFIX + notice.token).equals(notification.getTag()) && notification.getId() == 1)
                return true;
        return false;
    }

    /**
     * Only tokens still tracked are handled; the extra is removed so that the same intent
     * delivered again cannot finish another click.
     */
    void intent(Intent intent) {
        if (intent == null) return;
        var token = intent.getStringExtra(EXTRA);
        if (token != null && notices.containsKey(token)) {
            intent.removeExtra(EXTRA);
            finish(token, true);
        }
    }

    /**
     * Idempotent: a second call for a token finds nothing in notices and returns. The cleanup
     * stops the image load and both timers before cancelling the notification.
     */
    private void finish(String token, boolean open) {
        var notice = notices.remove(token);
        if (notice == null) return;
        LIVE.remove(PREFIX + token);
        cancelImage(notice);
        if (notice.expiry != null) main.removeCallbacks(notice.expiry);
        if (notice.zombieExpiry != null) main.removeCallbacks(notice.zombieExpiry);
        manager.cancel(PREFIX + token, 1);
        // A zombie already reported through leave, so a click only opens zombieUrl in this app,
        // and only if the script is still enabled.
        if (notice.zombie) {
            if (!open || notice.zombieUrl.isEmpty() || !enabled.test(notice.script)) return;
            var intent = new Intent(Intent.ACTION_VIEW, Uri.parse(notice.zombieUrl))
                    .setPackage(context.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (RuntimeException ignored) {
                Log.w("Torvetia", "无法打开离页通知链接");
            }
            return;
        }
        // A click on a notice with a url keeps it for 30 seconds and passes the token to done so
        // the caller can fetch the url with consumeLink; otherwise done gets an empty token.
        if (open && !notice.url.isEmpty()) {
            clickedLinks.put(token, notice);
            main.postDelayed(() -> clickedLinks.remove(token), 30_000);
        }
        complete(notice, open, open && !notice.url.isEmpty() ? token : "");
    }

    /**
     * One-shot: the owner must be the same object and the script must match, else it throws;
     * removing the entry makes a second call throw too.
     */
    String consumeLink(Object owner, String script, String token) {
        var notice = clickedLinks.get(token);
        if (notice == null || notice.owner.get() != owner || !notice.script.equals(script))
            throw new IllegalArgumentException("通知点击已失效");
        clickedLinks.remove(token);
        return notice.url;
    }

    /**
     * Finishes the first notice matching owner, script and request; returning right after finish
     * avoids continuing to iterate a map that finish has just changed.
     */
    void remove(Object owner, String script, String request) {
        for (var notice : notices.values())
            if (notice.owner.get() == owner && notice.script.equals(script)
                    && notice.request.equals(request)) {
                finish(notice.token, false);
                return;
            }
    }

    /**
     * Stops image loads for each of the owner's notices and leaves existing zombies alone. With a
     * zombieTimeout and the script enabled, the notice stays posted as a zombie, reports (false,
     * "") now and expires after zombieTimeout; otherwise it is finished.
     */
    void leave(Object owner, boolean disabled) {
        for (var notice : new ArrayList<>(notices.values()))
            if (notice.owner.get() == owner) {
                cancelImage(notice);
                if (notice.zombie)
                    continue;
                if (notice.zombieTimeout > 0 && enabled.test(notice.script)) {
                    notice.zombie = true;
                    notice.zombieExpiry = () -> finish(notice.token, false);
                    main.postDelayed(notice.zombieExpiry, notice.zombieTimeout);
                    complete(notice, false, "");
                } else
                    finish(notice.token, false);
            }
    }

    /**
     * Guards done so that finish after leave, or a repeated path, never reports twice.
     */
    private static void complete(Notice notice, boolean clicked, String token) {
        if (notice.completed) return;
        notice.completed = true;
        notice.done.accept(clicked, token);
    }

    private static void cancelImage(Notice notice) {
        if (notice.cancelImage != null) {
            notice.cancelImage.run();
            notice.cancelImage = null;
        }
    }

    /**
     * By operator precedence, this finishes non-zombie notices whose owner was collected, and any
     * notice whose script is inactive or disabled. Pending clicked links are dropped when their
     * owner is gone or their script is inactive.
     */
    void prune(Predicate<String> active) {
        for (var notice : new ArrayList<>(notices.values()))
            if (!notice.zombie && notice.owner.get() == null || !active.test(notice.script)
                    || !enabled.test(notice.script))
                finish(notice.token, false);
        clickedLinks.values().removeIf(notice ->
                notice.owner.get() == null || !active.test(notice.script));
    }
}
