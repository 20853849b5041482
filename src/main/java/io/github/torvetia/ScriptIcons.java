/*
 * Loads small icons into image views and menu text on demand. Decoded bitmaps go into a
 * size-bounded cache and recent failures into a second one. bind resets the view, tags it with the
 * normalized address, and either shows a cached bitmap or joins a single load per address. The
 * worker reads and decodes, then posts to the main thread, which fills the caches and updates
 * every waiting view that still carries the tag.
 */
package io.github.torvetia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class ScriptIcons {
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Two threads and a queue of 100; when the queue is full, execute throws and the address is
     * dropped from pending.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(100), ReloadWorkers.named("Script-icon"));
    /**
     * The budget is 2 MiB of bitmap allocation bytes, not an entry count.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(2_097_152) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
    };
    /**
     * Failure times per address, so a failed address is not retried for 60 seconds.
     */
    private final LruCache<String, Long> failed = new LruCache<>(128);
    /**
     * Views waiting per address; weak references let a discarded view be collected. This
     * unsynchronized map is used by bind and by the posted result, so bind must run on the main
     * thread.
     */
    private final Map<String, List<WeakReference<View>>> pending = new HashMap<>();

    void close() {
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
        pending.clear();
    }

    void bind(ImageView image, UserScript script, String icon) {
        bind(image, ScriptDetails.icon(script, icon), null);
    }

    void bind(TextView menuItem, String icon, Drawable placeholder) {
        bind((View) menuItem, icon, placeholder);
    }

    private void bind(View target, String rawAddress, Drawable placeholder) {
        String address = ScriptImageSource.address(rawAddress);
        // The tag holds the address being shown or loaded, so rebinding the same address leaves
        // the view as it is, and results skip views whose tag has since changed.
        if (address.equals(target.getTag())) return;
        target.setTag(address);
        if (target instanceof ImageView) {
            ((ImageView) target).setImageDrawable(null);
            target.setVisibility(View.GONE);
        } else {
            ((TextView) target).setCompoundDrawablesRelative(placeholder, null, null, null);
        }
        if (address.isEmpty()) return;
        Bitmap cached = cache.get(address);
        if (cached != null) { display(target, cached); return; }
        Long failedAt = failed.get(address);
        if (failedAt != null && SystemClock.elapsedRealtime() - failedAt < 60_000) return;
        List<WeakReference<View>> targets = pending.get(address);
        if (targets != null) { targets.add(new WeakReference<>(target)); return; }
        targets = new ArrayList<>();
        targets.add(new WeakReference<>(target));
        pending.put(address, targets);
        try {
            worker.execute(() -> {
                Bitmap bitmap = null;
                try { bitmap = decode(ScriptImageSource.read(address, new ScriptNetwork.Cancellation())); } catch (Exception ignored) {}
                Bitmap value = bitmap;
                main.post(() -> {
                    // Removing the pending entry lets the next bind for this address hit the cache
                    // or the failure record instead of joining a finished load.
                    List<WeakReference<View>> refs = pending.remove(address);
                    if (value != null) cache.put(address, value); else failed.put(address, SystemClock.elapsedRealtime());
                    if (refs != null && value != null) for (WeakReference<View> ref : refs) { View view = ref.get(); if (view != null && address.equals(view.getTag())) display(view, value); }
                });
            });
        } catch (RejectedExecutionException e) {
            pending.remove(address);
        }
    }

    private static void display(View target, Bitmap bitmap) {
        if (target instanceof ImageView) { ((ImageView) target).setImageBitmap(bitmap); target.setVisibility(View.VISIBLE); return; }
        Drawable drawable = new BitmapDrawable(target.getResources(), bitmap);
        // 18 density-independent pixels, e.g. density 2.75 gives 49.5, rounded to 50.
        int size = Math.round(18 * target.getResources().getDisplayMetrics().density);
        drawable.setBounds(0, 0, size, size);
        ((TextView) target).setCompoundDrawablesRelative(drawable, null, null, null);
    }

    /**
     * Reads only the bounds first and rejects empty sizes or sides above 8192. It then picks the
     * smallest power-of-two sample that brings the longest side to 128 or less, e.g. 1000 by 600
     * gives 8 and about 125 by 75. Returns null when decoding fails.
     */
    static Bitmap decode(byte[] bytes) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 8192 || bounds.outHeight > 8192) return null;
        bounds.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) > 128 * bounds.inSampleSize) bounds.inSampleSize *= 2;
        bounds.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
    }
}
