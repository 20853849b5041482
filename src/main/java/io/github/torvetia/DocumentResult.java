package io.github.torvetia;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

/** Reads what a system document picker handed back. */
final class DocumentResult {
    private DocumentResult() {
    }

    /**
     * The one document picked: the result's data, or the single item of its clip data. No
     * document, or several different ones, is refused.
     */
    static Uri singleUri(Intent data) {
        Uri single = data == null ? null : data.getData();
        ClipData clip = data == null ? null : data.getClipData();
        if (clip != null) {
            for (int index = 0; index < clip.getItemCount(); index++) {
                Uri item = clip.getItemAt(index).getUri();
                if (item == null) continue;
                if (single != null && !single.equals(item)) {
                    throw new IllegalArgumentException("只能选择一个文件");
                }
                single = item;
            }
        }
        if (single == null) throw new IllegalArgumentException("没有选择文件");
        return single;
    }
}
