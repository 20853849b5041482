/*
 * Collects one top-level subscription's expansion during prepare: member rows keyed by requested
 * URL, which were fetched and whether each needs a full rewrite or only a checked update, and a
 * tolerated message or fatal failure.
 */
package io.github.torvetia;

import android.content.ContentValues;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

/// 单个顶层订阅展开后的可变结果。
/// members 的插入顺序由递归展开与 include 顺序决定。
class SubResult {
    final String url;
    final boolean enabled;
    final boolean trustedSub;
    final LinkedHashMap<String, ContentValues> members;
    /**
     * prepare checks the root URL here to fill Batch.refreshed.
     */
    final Set<String> refreshedUrls;
    final Set<String> dirty;
    final Set<String> checkedOnly;
    boolean bodyChanged;
    String failureMessage;
    AdBlockLists.UpdateFailure fatalFailure;
    final AdBlockLists owner;

    SubResult(AdBlockLists lists, String url, boolean enabled, boolean trustedSub) {
        owner = lists;
        members = new LinkedHashMap<>();
        refreshedUrls = new HashSet<>();
        dirty = new HashSet<>();
        checkedOnly = new HashSet<>();
        this.url = url;
        this.enabled = enabled;
        this.trustedSub = trustedSub;
    }
}
