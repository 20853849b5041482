/*
 * Stores user scripts, each script's key-value data, cached dependency assets, exclusion rules,
 * on/off policies, ad-block configuration and module settings in one SQLite database. It also
 * exports all of this to JSON or ZIP backups and restores it from them. Reads go through in-memory
 * caches: the entry list and id map, parsed scripts, values, exclusions, policies, ad-block config
 * and settings flags. Writers update or clear those caches only after the database write. Most
 * methods lock the instance, while several getters read a volatile cache first and lock only on a
 * miss. Revision counters go up after relevant writes, so callers can detect configuration
 * changes. Backups are parsed into a private Backup, wrapped in a BackupPreview for display, then
 * passed to restore, which replaces or merges the chosen parts in one transaction.
 */
package io.github.torvetia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ScriptStore extends SQLiteOpenHelper {
  /**
   * Policy-table keys with the "ui:" prefix. allowed() treats a missing row as enabled. A REPLACE
   * restore of scripts leaves these rows alone; only the CHROME part writes them.
   */
  static final String PAGE_INFO_ENTRY = "ui:page_info_entry";
  static final String APP_MENU_ENTRY = "ui:app_menu_entry";
  /**
   * Serves two roles: as the global opt-in key, and as the suffix of each per-script key built by
   * cookiePermission. Values under either form are never restored from a backup.
   */
  public static final String COOKIE_HTTP_ONLY = "permission:cookieHttpOnly";
  /**
   * The limit applies to the UTF-8 byte length of the JSON text, checked both when exporting and
   * when parsing a backup.
   */
  public static final int MAX_BACKUP_BYTES = 64 * 1024 * 1024;

  /**
   * Immutable snapshot of one scripts row with its parsed script. Instances from all() are shared
   * through the entry caches until a write invalidates them.
   */
  public static final class Entry {
    public final String id;
    public final UserScript script;
    public final boolean enabled;
    public final String sourceUrl;
    public final long updatedAt;

    Entry(String id, String source, boolean enabled) {
      this(id, source, enabled, "");
    }

    Entry(String id, String source, boolean enabled, String sourceUrl) {
      this(id, source, enabled, sourceUrl, 0);
    }

    /**
     * Parses the source text here, so a parse failure from UserScript.parse propagates out of
     * construction. This matters during backup parsing.
     */
    Entry(String id, String source, boolean enabled, String sourceUrl, long updatedAt) {
      this(id, UserScript.parse(source), enabled, sourceUrl, updatedAt);
    }

    Entry(String id, UserScript script, boolean enabled, String sourceUrl, long updatedAt) {
      this.id = id;
      this.script = script;
      this.enabled = enabled;
      // An empty URL stays empty. Any other URL is normalized through ScriptRemote.url, so
      // sameContent compares normalized forms.
      this.sourceUrl = sourceUrl.isEmpty() ? "" : ScriptRemote.url(sourceUrl);
      this.updatedAt = updatedAt;
    }

    /**
     * Ignores enabled and updatedAt, so toggling a script does not count as a content change. A
     * null other, meaning a deleted script, returns false, which cacheAssets and installOnline
     * rely on.
     */
    boolean sameContent(Entry other) {
      return other != null && id.equals(other.id)
          && script.source.equals(other.script.source)
          && sourceUrl.equals(other.sourceUrl);
    }
  }

  /**
   * REPLACE wipes and rewrites the chosen parts. MERGE matches scripts by name and namespace and
   * combines values, exclusions and ad-block config.
   */
  enum RestoreMode {
    REPLACE,
    MERGE
  }

  record DataOverview(
      int scriptCount,
      long scriptBytes,
      int subscriptionCount,
      int customRuleCount,
      int disabledSiteCount) {
  }

  /**
   * Parsed backup contents. A null Boolean or String means the key was absent, so restore leaves
   * that setting untouched. A non-null adblock marks the ADBLOCK part as present, and a non-null
   * disableWebRtc marks the CHROME part.
   */
  private static final class Backup {
    final List<Entry> scripts = new ArrayList<>();
    final Map<String, Boolean> policies = new LinkedHashMap<>();
    final Map<String, JSONObject> values = new LinkedHashMap<>();
    final Map<String, ScriptExclusions> exclusions = new LinkedHashMap<>();
    AdBlockConfig adblock;
    boolean includesScripts;
    int customRuleCount;
    int disabledSiteCount;
    int strippedHttpOnlyPermissions;
    int strippedTrustedSubscriptions;
    Boolean disableWebRtc;
    Boolean disableQuic;
    String externalDownloader;
    Boolean externalDownloaderEnabled;
    Boolean pageInfoEntry;
    Boolean appMenuEntry;
    long exportedAt;
    String moduleVersion = "";
  }

  /**
   * Read-only summary of a parsed backup. It keeps the Backup itself, so restore reuses the parsed
   * data without reading the input again.
   */
  public static final class BackupPreview {
    private final Backup backup;
    public final boolean includesScripts;
    public final int scriptCount;
    public final boolean includesAdBlock;
    public final int subscriptionCount;
    public final int customRuleCount;
    public final int disabledSiteCount;
    public final boolean includesChrome;
    public final int strippedHttpOnlyPermissions;
    public final int strippedTrustedSubscriptions;
    public final long exportedAt;
    public final String moduleVersion;
    private final EnumSet<BackupArchive.Part> available;
    private final EnumSet<BackupArchive.Part> missing;

    /**
     * available lists the parts the backup actually holds; missing is the requested parts minus
     * those. Example: if USERSCRIPTS and CHROME are requested but only scripts are present,
     * available is {USERSCRIPTS} and missing is {CHROME}. A backup with none of the three parts is
     * rejected here.
     */
    private BackupPreview(Backup backup, Set<BackupArchive.Part> requested) {
      this.backup = backup;
      includesScripts = backup.includesScripts;
      scriptCount = backup.scripts.size();
      includesAdBlock = backup.adblock != null;
      subscriptionCount = includesAdBlock ? backup.adblock.subscriptionCount : 0;
      customRuleCount = backup.customRuleCount;
      disabledSiteCount = backup.disabledSiteCount;
      includesChrome = backup.disableWebRtc != null;
      strippedHttpOnlyPermissions = backup.strippedHttpOnlyPermissions;
      strippedTrustedSubscriptions = backup.strippedTrustedSubscriptions;
      exportedAt = backup.exportedAt;
      moduleVersion = backup.moduleVersion;
      available = EnumSet.noneOf(BackupArchive.Part.class);
      if (includesScripts) available.add(BackupArchive.Part.USERSCRIPTS);
      if (includesAdBlock) available.add(BackupArchive.Part.ADBLOCK);
      if (includesChrome) available.add(BackupArchive.Part.CHROME);
      missing = EnumSet.copyOf(requested);
      missing.removeAll(available);
      if (available.isEmpty()) {
        throw new IllegalArgumentException("备份中没有勾选的内容，请调整勾选项后重试");
      }
    }

    /**
     * Returns a copy, so callers can edit their selection without changing the preview.
     */
    EnumSet<BackupArchive.Part> availableParts() {
      return EnumSet.copyOf(available);
    }

    /**
     * The rule and site-exception segments are added only when their counts are positive. Example:
     * 3 subscriptions, 0 rules and 2 sites give the subscription count followed by the site
     * segment only.
     */
    String partDetail(BackupArchive.Part part) {
      return switch (part) {
        case USERSCRIPTS -> scriptCount + " 个脚本，含脚本数据与站点规则";
        case ADBLOCK -> subscriptionCount + " 个订阅"
            + (customRuleCount > 0 ? " · " + customRuleCount + " 条规则" : "")
            + (disabledSiteCount > 0 ? " · " + disabledSiteCount + " 个站点例外" : "");
        case CHROME -> "WebRTC、QUIC、下载器与快捷入口";
      };
    }

    String contents() {
      return contents(available);
    }

    /**
     * Lists only parts that are both present in the backup and selected, joined with the
     * ideographic comma. It returns an empty string when nothing qualifies.
     */
    String contents(Set<BackupArchive.Part> selected) {
      List<String> result = new ArrayList<>();
      if (includesScripts && selected.contains(BackupArchive.Part.USERSCRIPTS)) {
        result.add("用户脚本（" + scriptCount + " 个）");
      }
      if (includesAdBlock && selected.contains(BackupArchive.Part.ADBLOCK)) {
        result.add("广告拦截（" + subscriptionCount + " 个订阅）");
      }
      if (includesChrome && selected.contains(BackupArchive.Part.CHROME)) {
        result.add("Chrome 设置");
      }
      return String.join("、", result);
    }

    /**
     * Titles of parts that were requested but are absent from the backup, in enum order.
     */
    String missingContents() {
      List<String> result = new ArrayList<>();
      for (BackupArchive.Part part : missing) result.add(part.title);
      return String.join("、", result);
    }

    String strippedSecurityNote() {
      return strippedSecurityNote(available);
    }

    /**
     * A stripped count is reported only when its part is selected: cookie permissions belong to
     * USERSCRIPTS, trusted-subscription flags to ADBLOCK. It returns an empty string when nothing
     * selected was stripped. Example: 2 permissions stripped with ADBLOCK unselected mentions only
     * the permissions.
     */
    String strippedSecurityNote(Set<BackupArchive.Part> selected) {
      int permissions = selected.contains(BackupArchive.Part.USERSCRIPTS)
          ? strippedHttpOnlyPermissions : 0;
      int trusted = selected.contains(BackupArchive.Part.ADBLOCK)
          ? strippedTrustedSubscriptions : 0;
      if (permissions + trusted == 0) return "";
      List<String> removed = new ArrayList<>();
      if (permissions > 0) removed.add(permissions + " 项 HttpOnly Cookie 授权");
      if (trusted > 0) removed.add(trusted + " 个受信任广告订阅标记");
      return "出于安全考虑，导入时已自动移除 "
          + String.join("与", removed)
          + "；如需开启请在恢复后手动重新授权。";
    }
  }

  /**
   * A script's values together with their running byte total. changeValues uses the total for its
   * size check, and valuesCache uses it as the entry's weight.
   */
  private static final class CachedValues {
    final LinkedHashMap<String, String> entries;
    final long totalBytes;

    CachedValues(LinkedHashMap<String, String> entries, long totalBytes) {
      this.entries = entries;
      this.totalBytes = totalBytes;
    }
  }

  /**
   * Carries the id (possibly newly generated) and the parsed script out of the write, so caches
   * are refreshed only after it succeeds.
   */
  private record SavedScript(String id, UserScript script) {
  }

  /**
   * Enforced when saving a new script, when parsing a backup, and when merging a backup.
   */
  public static final int MAX_SCRIPTS = 100;
  /**
   * Both entry caches are null when stale. all() rebuilds them together, and invalidateEntries
   * clears them together.
   */
  private volatile List<Entry> cachedEntries;
  private volatile Map<String, Entry> cachedById;
  private volatile AdBlockConfig cachedAdBlockConfig;
  /**
   * A null settings cache means not yet loaded. The first read fills it under the lock; close and
   * a CHROME restore reset it.
   */
  private volatile Boolean cachedWebRtcBlocked;
  private volatile Boolean cachedQuicDisabled;
  private volatile String cachedExternalDownloader;
  private volatile Boolean cachedExternalDownloaderEnabled;
  /**
   * Goes up on every change that can affect which scripts run where: saves, toggles, deletes,
   * exclusion edits, script-related policy writes and script restores.
   */
  private final AtomicLong scriptRevision = new AtomicLong();
  private final AtomicLong adBlockRevision = new AtomicLong();
  /**
   * A plain volatile counter. Every increment happens inside a synchronized method.
   */
  private volatile long valuesRevision;
  /**
   * Cached policy state: 1 for enabled, 0 for disabled, -1 for no row, so each caller's own
   * fallback applies. The whole map is cleared once it passes 512 keys.
   */
  private final ConcurrentHashMap<String, Integer> policyCache = new ConcurrentHashMap<>();
  /**
   * A plain HashMap; every method that reads or writes it is synchronized on the store.
   */
  private final Map<String, ScriptExclusions> exclusions = new HashMap<>();
  /**
   * Parsed scripts keyed by script id, with a 32 MiB budget. Because the key is the id alone,
   * every source change must replace or evict the entry, as save, delete and restore do.
   */
  private final LruCache<String, UserScript> parsed = new LruCache<String, UserScript>(32 << 20) {
    @Override
    protected int sizeOf(String key, UserScript value) {
      // 按 UTF-16 每字符两字节估算缓存大小。
      return value.source.length() * 2;
    }
  };

  /**
   * Each entry is weighted by its byte total, clamped to at least 1 so empty value maps still
   * count, and to the int range.
   */
  private final LruCache<String, CachedValues> valuesCache = new LruCache<String, CachedValues>(12 << 20) {
    @Override
    protected int sizeOf(String key, CachedValues value) {
      return (int) Math.max(1, Math.min(Integer.MAX_VALUE, value.totalBytes));
    }
  };

  /**
   * The helper keeps the application context when one exists. Schema version 6 drives onCreate and
   * onUpgrade.
   */
  ScriptStore(Context context, String name) {
    super(context.getApplicationContext() != null ? context.getApplicationContext() : context,
        name, null, 6);
  }

  /**
   * The sum changes whenever either the script revision or the values revision is incremented.
   */
  long configurationRevision() { return scriptRevision.get() + valuesRevision; }
  long scriptConfigurationRevision() { return scriptRevision.get(); }
  long adBlockRevision() { return adBlockRevision.get(); }

  private void invalidateEntries() {
    cachedEntries = null;
    cachedById = null;
  }

  /**
   * Drops the values cache and settings flags. The entry, parsed, policy, exclusion and ad-block
   * caches stay as they are.
   */
  @Override public synchronized void close() {
    valuesCache.evictAll();
    cachedWebRtcBlocked = null;
    cachedQuicDisabled = null;
    cachedExternalDownloader = null;
    cachedExternalDownloaderEnabled = null;
    super.close();
  }

  public ScriptStore(Context context) {
    this(context, "chrome_userscripts.db");
  }

  /**
   * WAL and synchronous = NORMAL are applied only on writable connections, and only when enabling
   * WAL succeeds.
   */
  @Override public void onConfigure(SQLiteDatabase db) {
    super.onConfigure(db);
    if (!db.isReadOnly() && db.enableWriteAheadLogging()) {
      db.execSQL("PRAGMA synchronous = NORMAL");
    }
  }

  /**
   * Creates the full version-6 schema directly, so a new database never runs onUpgrade.
   */
  @Override public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE scripts (id TEXT PRIMARY KEY, source TEXT NOT NULL, enabled INTEGER NOT NULL,"
        + " source_url TEXT NOT NULL DEFAULT '', updated_at INTEGER NOT NULL DEFAULT 0)");
    db.execSQL("CREATE TABLE policy (key TEXT PRIMARY KEY, enabled INTEGER NOT NULL)");
    createModuleSettings(db);
    createValues(db);
    createRules(db);
  }

  /**
   * Each step is gated on the old version, so a version-1 database runs all five steps in order.
   * Example: upgrading from version 4 runs only createValues and createRules.
   */
  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    if (oldVersion < 2) createModuleSettings(db);
    if (oldVersion < 3) db.execSQL("ALTER TABLE scripts ADD COLUMN source_url TEXT NOT NULL DEFAULT ''");
    if (oldVersion < 4) db.execSQL("ALTER TABLE scripts ADD COLUMN updated_at INTEGER NOT NULL DEFAULT 0");
    if (oldVersion < 5) createValues(db);
    if (oldVersion < 6) createRules(db);
  }

  /**
   * One row per script holding its exclusion patterns as a JSON array string.
   */
  private static void createRules(SQLiteDatabase database) {
    database.execSQL("CREATE TABLE script_rules "
        + "(script_id TEXT PRIMARY KEY, exclude_match TEXT NOT NULL)");
  }

  /**
   * An absent row loads as an empty rule set, which is cached as well. Invalid stored JSON raises
   * IllegalStateException, while over-limit or non-string entries raise IllegalArgumentException
   * from parseExclusions.
   */
  synchronized ScriptExclusions exclusions(String id) {
    ScriptExclusions cached = exclusions.get(id);
    if (cached != null) return cached;
    try (Cursor cursor = getReadableDatabase().query("script_rules",
        new String[] { "exclude_match" }, "script_id = ?", new String[] { id },
        null, null, null)) {
      ScriptExclusions loaded = parseExclusions(
          cursor.moveToFirst() ? new JSONArray(cursor.getString(0)) : new JSONArray());
      exclusions.put(id, loaded);
      return loaded;
    } catch (JSONException e) {
      throw new IllegalStateException("保存的排除规则无效", e);
    }
  }

  /**
   * Rejects more than 256 entries or any non-string item. Any further normalization is left to the
   * ScriptExclusions constructor.
   */
  private static ScriptExclusions parseExclusions(JSONArray array) throws JSONException {
    if (array.length() > 256) throw new IllegalArgumentException("排除规则数量超过限制");
    List<String> rules = new ArrayList<>();
    for (int index = 0; index < array.length(); index++) {
      Object item = array.get(index);
      if (!(item instanceof String)) throw new IllegalArgumentException("排除规则必须是字符串");
      rules.add((String) item);
    }
    return new ScriptExclusions(rules);
  }

  /**
   * The rules are built before the existence check, so invalid rules fail before any lookup. The
   * cache and revision change only after the row is written.
   */
  synchronized void saveExclusions(String id, List<String> rules) {
    ScriptExclusions normalized = new ScriptExclusions(rules);
    if (find(id) == null) throw new IllegalStateException("脚本已删除");
    writeExclusions(getWritableDatabase(), id, normalized);
    exclusions.put(id, normalized);
    scriptRevision.incrementAndGet();
  }

  synchronized void addExclusion(String id, String pattern) {
    replaceExclusion(id, null, pattern);
  }

  /**
   * oldPattern acts as an optimistic check: it must still be in the current rules, or the edit is
   * refused. A null oldPattern makes this an add. The new pattern is normalized and appended only
   * if absent. Example: rules [a, b], replacing a with b, gives [b].
   */
  synchronized void replaceExclusion(String id, String oldPattern, String newPattern) {
    List<String> rules = new ArrayList<>(exclusions(id).rules);
    String value = ScriptExclusions.normalize(newPattern);
    if (oldPattern != null && !rules.remove(oldPattern)) {
      throw new IllegalStateException("规则已变化，请重新打开编辑");
    }
    if (!rules.contains(value)) rules.add(value);
    saveExclusions(id, rules);
  }

  /**
   * A pattern that is not present changes nothing, but the rules are still rewritten and the
   * revision still goes up.
   */
  synchronized void removeExclusion(String id, String pattern) {
    List<String> rules = new ArrayList<>(exclusions(id).rules);
    rules.remove(pattern);
    saveExclusions(id, rules);
  }

  /**
   * An upsert. A -1 result throws, which aborts any enclosing transaction when the caller is
   * inside one.
   */
  private static void writeExclusions(SQLiteDatabase database, String id,
      ScriptExclusions exclusions) {
    ContentValues values = new ContentValues();
    values.put("script_id", id);
    values.put("exclude_match", new JSONArray(exclusions.rules).toString());
    if (database.insertWithOnConflict("script_rules", null, values,
        SQLiteDatabase.CONFLICT_REPLACE) < 0) {
      throw new IllegalStateException("排除规则保存失败");
    }
  }

  /** 兼容读取旧版以 script:<id>:<站点> 策略键写入的站点排除规则。 */
  List<String> legacyExcludedSites(String id) {
    List<String> legacy = new ArrayList<>();
    String prefix = "script:" + id + ":";
    try (Cursor cursor = getReadableDatabase().query("policy", new String[] { "key" },
        "key LIKE ? AND enabled = 0", new String[] { prefix + "%" }, null, null, "key")) {
      while (cursor.moveToNext()) {
        String value = cursor.getString(0).substring(prefix.length());
        if (!value.isEmpty() && value.equals(UserScript.site("https://" + value + "/"))) {
          legacy.add(value);
        }
      }
    }
    return legacy;
  }

  /**
   * Per-script legacy sites come first. After them come the globally disabled "site:" keys with
   * their five-character prefix removed.
   */
  List<String> disabledSites(String id) {
    List<String> sites = new ArrayList<>(legacyExcludedSites(id));
    try (Cursor cursor = getReadableDatabase().rawQuery(
        "SELECT key FROM policy WHERE enabled = 0 AND key LIKE 'site:%'", null)) {
      while (cursor.moveToNext()) sites.add(cursor.getString(0).substring(5));
    }
    return sites;
  }

  /**
   * A script is excluded when its per-script site policy is disabled or one of its stored patterns
   * matches the URL. A missing policy row counts as allowed.
   */
  boolean excluded(String id, String url) {
    return !allowed("script:" + id + ":" + UserScript.site(url))
        || exclusions(id).matches(url);
  }

  /**
   * script_values holds one JSON object per script. script_assets stores the source text next to
   * the payload, so cached assets are tied to one exact source.
   */
  private static void createValues(SQLiteDatabase database) {
    database.execSQL(
        "CREATE TABLE script_values (script_id TEXT PRIMARY KEY, payload TEXT NOT NULL)");
    database.execSQL("CREATE TABLE script_assets ("
        + "script_id TEXT PRIMARY KEY, source TEXT NOT NULL, payload TEXT NOT NULL)");
  }

  long valuesRevision() { return valuesRevision; }

  /**
   * Callers hold the lock. The whole payload is read with no size cap, and a missing row gives an
   * empty map. Either result is cached.
   */
  private CachedValues cachedValues(String id) throws JSONException {
    CachedValues cached = valuesCache.get(id);
    if (cached != null) return cached;
    String saved = readLargeText(getReadableDatabase(), "script_values", "payload",
        "script_id", id, Integer.MAX_VALUE);
    LinkedHashMap<String, String> loaded = new LinkedHashMap<>();
    long totalBytes = 0;
    if (saved != null) {
      JSONObject stored = new JSONObject(saved);
      Iterator<String> keys = stored.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        String value = stored.getString(key);
        loaded.put(key, value);
        totalBytes += ScriptValues.entryBytes(key, value);
      }
    }
    cached = new CachedValues(loaded, totalBytes);
    valuesCache.put(id, cached);
    return cached;
  }

  private static JSONObject toJsonObject(LinkedHashMap<String, String> values)
      throws JSONException {
    JSONObject object = new JSONObject();
    for (Map.Entry<String, String> item : values.entrySet()) {
      object.put(item.getKey(), item.getValue());
    }
    return object;
  }

  synchronized JSONObject values(String id) throws JSONException {
    return toJsonObject(cachedValues(id).entries);
  }

  /**
   * Sets are applied first, then deletes, so a key in both ends up removed. The byte total is
   * adjusted per entry: replacing a value that counted 10 bytes with one that counts 14 adds 4.
   * The 1024-key and 8 MiB limits are checked after both steps, so a batch that frees as much as
   * it adds passes.
   */
  synchronized JSONObject changeValues(String id, JSONObject set, JSONArray delete)
      throws Exception {
    SQLiteDatabase database = getWritableDatabase();
    database.beginTransaction();
    JSONObject updated;
    LinkedHashMap<String, String> nextEntries;
    long totalBytes;
    try {
      // The existence check runs inside the transaction, so values are not written for a script
      // that was already deleted.
      if (find(id) == null) throw new IllegalStateException("脚本已删除");
      CachedValues cached = cachedValues(id);
      // The work is done on a copy, so a failure partway through leaves the cached entries
      // untouched.
      nextEntries = new LinkedHashMap<>(cached.entries);
      totalBytes = cached.totalBytes;
      if (set != null) {
        Iterator<String> keys = set.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          String value = ScriptValues.validateEntry(key, set.get(key));
          String previous = nextEntries.put(key, value);
          if (previous != null) totalBytes -= ScriptValues.entryBytes(key, previous);
          totalBytes += ScriptValues.entryBytes(key, value);
        }
      }
      if (delete != null) {
        for (int index = 0; index < delete.length(); index++) {
          Object key = delete.get(index);
          if (!(key instanceof String)) throw new IllegalArgumentException("无效的存储键");
          String previous = nextEntries.remove((String) key);
          if (previous != null) {
            totalBytes -= ScriptValues.entryBytes((String) key, previous);
          }
        }
      }
      if (nextEntries.size() > 1024) {
        throw new IllegalArgumentException("脚本存储键数量超过 1024 上限");
      }
      if (totalBytes > 8388608L) {
        throw new IllegalArgumentException("脚本存储总大小超过 8 MiB 上限");
      }
      updated = toJsonObject(nextEntries);
      writeValues(database, id, updated);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
    // The cache and revision change only after the commit; an exception skips these lines.
    valuesCache.put(id, new CachedValues(nextEntries, totalBytes));
    valuesRevision++;
    return updated;
  }

  private static void writeValues(SQLiteDatabase database, String id, JSONObject values) {
    ContentValues row = new ContentValues();
    row.put("script_id", id);
    row.put("payload", values.toString());
    if (database.insertWithOnConflict("script_values", null, row,
        SQLiteDatabase.CONFLICT_REPLACE) < 0) {
      throw new IllegalStateException("脚本数据保存失败");
    }
  }

  /**
   * Returns cached assets only when all three hold: the stored row's source equals this entry's
   * current source, the payload is within MAX_CACHE_BYTES, and its format matches CACHE_FORMAT.
   * Otherwise it returns null. An oversized payload throws from readLargeText.
   */
  synchronized JSONObject assets(Entry entry) throws JSONException {
    SQLiteDatabase database = getReadableDatabase();
    try (Cursor cursor = database.rawQuery(
        "SELECT 1 FROM script_assets WHERE script_id = ? AND source = ?",
        new String[] { entry.id, entry.script.source })) {
      if (!cursor.moveToFirst()) return null;
    }
    String payload = readLargeText(database, "script_assets", "payload", "script_id",
        entry.id, ScriptDependencies.MAX_CACHE_BYTES);
    if (payload == null) return null;
    JSONObject stored = new JSONObject(payload);
    return stored.optInt("format") == ScriptDependencies.CACHE_FORMAT ? stored : null;
  }

  /**
   * Skipped when the stored script no longer matches this entry, because it was edited or deleted,
   * so assets are never attached to a different source.
   */
  synchronized void cacheAssets(Entry entry, JSONObject assets) {
    if (!entry.sameContent(find(entry.id))) return;
    ContentValues values = new ContentValues();
    values.put("script_id", entry.id);
    values.put("source", entry.script.source);
    values.put("payload", assets.toString());
    getWritableDatabase().insertWithOnConflict("script_assets", null, values,
        SQLiteDatabase.CONFLICT_REPLACE);
  }

  /**
   * Settings stored as string payloads keyed by a section name.
   */
  private static void createModuleSettings(SQLiteDatabase database) {
    database.execSQL("CREATE TABLE module_settings (section TEXT PRIMARY KEY, payload TEXT NOT NULL)");
  }

  /**
   * Double-checked read: first the volatile field without the lock, then again under the lock
   * before querying. A missing row reads as false. The other settings getters follow the same
   * pattern.
   */
  boolean webRtcBlocked() {
    Boolean cached = cachedWebRtcBlocked;
    if (cached != null) return cached;
    synchronized (this) {
      cached = cachedWebRtcBlocked;
      if (cached != null) return cached;
      SQLiteDatabase database = getReadableDatabase();
      try (Cursor cursor = database.query("module_settings", new String[] { "payload" },
          "section = ?", new String[] { "disableWebRtc" }, null, null, null)) {
        boolean blocked = cursor.moveToFirst() && "true".equals(cursor.getString(0));
        cachedWebRtcBlocked = blocked;
        return blocked;
      }
    }
  }

  /** 覆盖写入一条模块设置，可在调用方的事务中使用。 */
  private static void writeModuleSettingInTx(SQLiteDatabase database, String key, String value) {
    ContentValues v = new ContentValues();
    v.put("section", key);
    v.put("payload", value);
    database.replaceOrThrow("module_settings", null, v);
  }

  /**
   * The database is written first. If the write throws, the cached flag keeps its old value.
   */
  synchronized void setWebRtcBlocked(boolean value) {
    writeModuleSettingInTx(getWritableDatabase(), "disableWebRtc", Boolean.toString(value));
    cachedWebRtcBlocked = value;
  }

  boolean quicDisabled() {
    Boolean cached = cachedQuicDisabled;
    if (cached != null) return cached;
    synchronized (this) {
      cached = cachedQuicDisabled;
      if (cached != null) return cached;
      SQLiteDatabase database = getReadableDatabase();
      try (Cursor cursor = database.query("module_settings", new String[] { "payload" },
          "section = ?", new String[] { "disableQuic" }, null, null, null)) {
        boolean disabled = cursor.moveToFirst() && "true".equals(cursor.getString(0));
        cachedQuicDisabled = disabled;
        return disabled;
      }
    }
  }

  synchronized void setQuicDisabled(boolean value) {
    writeModuleSettingInTx(getWritableDatabase(), "disableQuic", Boolean.toString(value));
    cachedQuicDisabled = value;
  }

  /**
   * The stored value is normalized again on read through DownloadRequest.packageName. A missing
   * row gives an empty string.
   */
  String externalDownloader() {
    String cached = cachedExternalDownloader;
    if (cached != null) return cached;
    synchronized (this) {
      cached = cachedExternalDownloader;
      if (cached != null) return cached;
      try (Cursor cursor = getReadableDatabase().query("module_settings", new String[] { "payload" },
          "section = ?", new String[] { "externalDownloader" }, null, null, null)) {
        String value = cursor.moveToFirst() ? DownloadRequest.packageName(cursor.getString(0)) : "";
        cachedExternalDownloader = value;
        return value;
      }
    }
  }

  synchronized void setExternalDownloader(String packageName) {
    String normalized = DownloadRequest.packageName(packageName);
    writeModuleSettingInTx(getWritableDatabase(), "externalDownloader", normalized);
    cachedExternalDownloader = normalized;
  }

  /**
   * Without a stored flag, the downloader counts as enabled exactly when a package name is set.
   * That fallback calls externalDownloader() while already holding this monitor, which works
   * because Java monitors are reentrant.
   */
  boolean externalDownloaderEnabled() {
    Boolean cached = cachedExternalDownloaderEnabled;
    if (cached != null) return cached;
    synchronized (this) {
      cached = cachedExternalDownloaderEnabled;
      if (cached != null) return cached;
      try (Cursor cursor = getReadableDatabase().query("module_settings", new String[] { "payload" },
          "section = ?", new String[] { "externalDownloaderEnabled" }, null, null, null)) {
        boolean enabled = cursor.moveToFirst() ? "true".equals(cursor.getString(0))
            : !externalDownloader().isEmpty();
        cachedExternalDownloaderEnabled = enabled;
        return enabled;
      }
    }
  }

  synchronized void setExternalDownloaderEnabled(boolean enabled) {
    writeModuleSettingInTx(getWritableDatabase(), "externalDownloaderEnabled",
        Boolean.toString(enabled));
    cachedExternalDownloaderEnabled = enabled;
  }

  /**
   * 下载器包名与启用开关在同一事务内写入，任一写入失败都整体回滚。
   */
  synchronized void selectDownloader(String packageName, boolean enabled) {
    String value = DownloadRequest.packageName(packageName);
    SQLiteDatabase database = getWritableDatabase();
    database.beginTransaction();
    try {
      writeModuleSettingInTx(database, "externalDownloader", value);
      writeModuleSettingInTx(database, "externalDownloaderEnabled", Boolean.toString(enabled));
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
    // Reached only after the transaction ends without an exception, so the cached values always
    // match a committed pair.
    cachedExternalDownloader = value;
    cachedExternalDownloaderEnabled = enabled;
  }

  /**
   * Not cached: every call queries the database. A missing row gives McpSettings.DISABLED.
   */
  synchronized McpSettings mcpSettings() {
    try (Cursor cursor = getReadableDatabase().query("module_settings",
        new String[] { "payload" }, "section = ?", new String[] { "mcp" },
        null, null, null)) {
      return cursor.moveToFirst()
          ? McpSettings.fromJson(cursor.getString(0)) : McpSettings.DISABLED;
    }
  }

  /**
   * Null is stored as DISABLED. A JSON serialization failure is rethrown unchecked.
   */
  synchronized void saveMcpSettings(McpSettings settings) {
    if (settings == null) settings = McpSettings.DISABLED;
    ContentValues values = new ContentValues();
    values.put("section", "mcp");
    try {
      values.put("payload", settings.toJson().toString());
    } catch (JSONException e) {
      throw new IllegalStateException("MCP 设置保存失败", e);
    }
    getWritableDatabase().replaceOrThrow("module_settings", null, values);
  }

  /**
   * Built from the cached getters and the two ui: policies, which read as true when no row exists.
   */
  private JSONObject chromeBackup() throws JSONException {
    return new JSONObject()
        .put("disableWebRtc", webRtcBlocked())
        .put("disableQuic", quicDisabled())
        .put("externalDownloader", externalDownloader())
        .put("externalDownloaderEnabled", externalDownloaderEnabled())
        .put("pageInfoEntry", allowed(PAGE_INFO_ENTRY))
        .put("appMenuEntry", allowed(APP_MENU_ENTRY));
  }

  /**
   * 汇总脚本数量与体积及广告拦截的订阅、规则和站点例外数量；广告配置读取或解析异常时对应摘要记为 0。
   */
  synchronized DataOverview dataOverview() {
    List<Entry> scripts = all();
    long bytes = 0;
    // Script size comes from ScriptDetails.bytes for each parsed script, summed over every entry
    // all() returns.
    for (Entry script : scripts) bytes += ScriptDetails.bytes(script.script);
    int subscriptions = 0;
    int customRules = 0;
    int disabledSites = 0;
    try {
      AdBlockConfig config = adBlockConfig();
      JSONObject json = config.toJson();
      subscriptions = config.subscriptionCount;
      customRules = AdBlockConfig.countRuleLines(json.optString("customRules"));
      JSONArray disabled = json.optJSONArray("disabledSites");
      disabledSites = disabled == null ? 0 : disabled.length();
    } catch (Exception ignored) {
    }
    return new DataOverview(scripts.size(), bytes, subscriptions, customRules, disabledSites);
  }

  public synchronized AdBlockConfig adBlockConfig() throws JSONException {
    AdBlockConfig cached = cachedAdBlockConfig;
    if (cached != null) return cached;
    String saved = readLargeText(getReadableDatabase(), "module_settings", "payload", "section",
        "adblock", AdBlockConfig.MAX_BYTES);
    AdBlockConfig loaded = saved != null
        ? AdBlockConfig.parse(new JSONObject(saved))
        : AdBlockConfig.defaults();
    cachedAdBlockConfig = loaded;
    return loaded;
  }

  private static void writeAdBlockInTx(SQLiteDatabase database, AdBlockConfig config)
      throws JSONException {
    ContentValues values = new ContentValues();
    values.put("section", "adblock");
    values.put("payload", config.toJson().toString());
    if (database.insertWithOnConflict("module_settings", null, values,
        SQLiteDatabase.CONFLICT_REPLACE) < 0) {
      throw new IllegalStateException("广告拦截配置保存失败");
    }
  }

  public synchronized void saveAdBlockConfig(AdBlockConfig config) throws JSONException {
    writeAdBlockInTx(getWritableDatabase(), config);
    cachedAdBlockConfig = config;
    adBlockRevision.incrementAndGet();
  }

  /**
   * 在同一个写事务中重新读取并校验当前配置、经确认后更新单个字段并写回。只有提交成功的配置
   * 才进入缓存；失败时清空缓存。
   */
  synchronized void updateAdBlockField(String field, Object value,
      String expectedConfigJson, BooleanSupplier confirmTrustedSources)
      throws JSONException {
    SQLiteDatabase database = getWritableDatabase();
    database.beginTransaction();
    AdBlockConfig committed = null;
    try {
      // Clearing the cache forces adBlockConfig() to reread the stored row inside this write
      // transaction rather than reuse a stale copy.
      cachedAdBlockConfig = null;
      JSONObject latest = adBlockConfig().toJson();
      // The comparison is on serialized JSON strings; a null expectation skips it.
      if (expectedConfigJson != null && !expectedConfigJson.equals(latest.toString())) {
        throw new IllegalStateException("广告配置已变化，请重新保存");
      }
      // The callback runs while the lock and the write transaction are held. Returning false
      // aborts with CancellationException and leaves the cache empty.
      if (!confirmTrustedSources.getAsBoolean()) {
        throw new CancellationException();
      }
      // Putting the field on the latest JSON and parsing it again runs AdBlockConfig's usual
      // validation on the changed config.
      committed = AdBlockConfig.parse(latest.put(field, value));
      writeAdBlockInTx(database, committed);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      if (committed != null) {
        cachedAdBlockConfig = committed;
        adBlockRevision.incrementAndGet();
      } else {
        cachedAdBlockConfig = null;
      }
    }
  }

  /**
   * Returns a fresh mutable list on every call, so callers cannot change the cached list. Rows
   * come in rowid order.
   */
  public synchronized List<Entry> all() {
    List<Entry> snapshot = cachedEntries;
    if (snapshot != null) return new ArrayList<>(snapshot);
    List<Entry> result = new ArrayList<>();
    Map<String, Entry> map = new HashMap<>();
    // The source column is left out here. entry() reads it separately in chunks, and only when the
    // parsed cache lacks it.
    try (Cursor cursor = getReadableDatabase().query("scripts",
        new String[] { "id", "enabled", "source_url", "updated_at" },
        null, null, null, null, "rowid")) {
      while (cursor.moveToNext()) {
        Entry entry = entry(cursor);
        result.add(entry);
        map.put(entry.id, entry);
      }
    }
    cachedById = Collections.unmodifiableMap(map);
    cachedEntries = Collections.unmodifiableList(new ArrayList<>(result));
    return result;
  }

  /**
   * Lock-free on a cache hit. On a miss, all() rebuilds both caches under the lock. Null or
   * unknown ids give null.
   */
  public Entry find(String id) {
    if (id == null) return null;
    Map<String, Entry> byId = cachedById;
    if (byId != null) return byId.get(id);
    synchronized (this) {
      byId = cachedById;
      if (byId != null) return byId.get(id);
      all();
      return cachedById.get(id);
    }
  }

  /**
   * Expects the cursor to hold id, enabled, source_url and updated_at, in the order all() selects
   * them.
   */
  private Entry entry(Cursor cursor) {
    String id = cursor.getString(0);
    UserScript script = parsed.get(id);
    if (script == null) {
      String source = readLargeText(getReadableDatabase(), "scripts", "source", "id",
          id, UserScript.MAX_BYTES);
      script = UserScript.parse(source);
      parsed.put(id, script);
    }
    return new Entry(id, script, cursor.getInt(1) != 0,
        cursor.getString(2), cursor.getLong(3));
  }

  /**
   * 分块读取大文本列：先查询按 BLOB 计的字节长度并校验上限，再按 256 KiB 的窗口逐块复制，
   * 最后以 UTF-8 解码。行不存在时返回 null。
   */
  private static String readLargeText(SQLiteDatabase database, String table, String column,
      String idColumn, String id, int maxBytes) {
    // Casting to BLOB makes length() and substr() count bytes, not characters, so the chunks line
    // up with the byte array.
    String value = "CAST(" + column + " AS BLOB)";
    String from = " FROM " + table + " WHERE " + idColumn + " = ?";
    long declaredSize;
    try (Cursor cursor = database.rawQuery(
        "SELECT length(" + value + ")" + from, new String[] { id })) {
      if (!cursor.moveToFirst()) return null;
      declaredSize = cursor.getLong(0);
      // A negative or over-limit size is rejected before allocation, so the array is never larger
      // than maxBytes.
      if (declaredSize < 0 || declaredSize > maxBytes) {
        throw new IllegalStateException("保存的脚本内容超过大小限制");
      }
    }
    int size = (int) declaredSize;
    byte[] bytes = new byte[size];
    int copied = 0;
    while (copied < size) {
      // substr is 1-based, hence copied + 1. Example: 600000 bytes are read as 262144, 262144 and
      // 75712 bytes over three queries.
      try (Cursor cursor = database.rawQuery(
          "SELECT substr(" + value + ", ?, 262144)" + from,
          new String[] { String.valueOf(copied + 1), id })) {
        // Because each chunk is a separate query, the row can disappear or change between reads. A
        // missing row, an empty chunk or an oversized chunk throws instead of returning mixed
        // text.
        if (!cursor.moveToFirst()) throw new IllegalStateException("脚本已删除");
        byte[] chunk = cursor.getBlob(0);
        if (chunk.length == 0 || chunk.length > size - copied) {
          throw new IllegalStateException("脚本内容不完整");
        }
        System.arraycopy(chunk, 0, bytes, copied, chunk.length);
        copied += chunk.length;
      }
    }
    return new String(bytes, StandardCharsets.UTF_8);
  }

  /**
   * Scripts are identified by name plus namespace. The script with ignoredId is skipped so an edit
   * does not match itself; a null ignoredId skips nothing.
   */
  public Entry duplicate(UserScript script, String ignoredId) {
    for (Entry entry : all()) {
      if (!entry.id.equals(ignoredId)
          && entry.script.name.equals(script.name)
          && entry.script.namespace.equals(script.namespace)) return entry;
    }
    return null;
  }

  /**
   * An edit keeps the stored source URL, and a new script gets an empty one.
   */
  public synchronized String save(String id, String source, boolean enabled) {
    Entry existing = id == null ? null : find(id);
    return save(id, source, enabled, existing == null ? "" : existing.sourceUrl);
  }

  /**
   * Starts no transaction of its own: it uses whatever the caller opened, or none, as in save.
   * Parsing and the duplicate check run before the id checks. A null id creates a new script
   * within the cap, and an unknown id is refused.
   */
  private SavedScript writeScriptInTx(
      SQLiteDatabase database, String id, String source, boolean enabled, String sourceUrl) {
    UserScript script = UserScript.parse(source);
    Entry existing = id == null ? null : find(id);
    if (duplicate(script, id) != null) {
      throw new IllegalArgumentException("已存在同名、同命名空间脚本，请编辑原脚本");
    }
    if (id == null) {
      if (all().size() >= MAX_SCRIPTS) throw new IllegalArgumentException("最多保存 " + MAX_SCRIPTS + " 个脚本");
      id = UUID.randomUUID().toString();
    } else if (existing == null) {
      throw new IllegalArgumentException("脚本已被删除");
    }
    ContentValues values = new ContentValues();
    values.put("id", id);
    values.put("source", script.source);
    values.put("enabled", enabled ? 1 : 0);
    values.put("source_url", sourceUrl.isEmpty() ? "" : ScriptRemote.url(sourceUrl));
    // updated_at changes only when the source text changes. Saving the same source with a
    // different enabled flag keeps the old timestamp.
    values.put("updated_at", existing != null && existing.script.source.equals(script.source)
        ? existing.updatedAt : System.currentTimeMillis());
    if (database.insertWithOnConflict("scripts", null, values, SQLiteDatabase.CONFLICT_REPLACE) < 0) {
      throw new IllegalStateException("脚本保存失败");
    }
    return new SavedScript(id, script);
  }

  /**
   * The parsed cache gets the new script directly, and the entry caches are cleared, so the next
   * read sees the new row.
   */
  private String save(String id, String source, boolean enabled, String sourceUrl) {
    SavedScript saved = writeScriptInTx(getWritableDatabase(), id, source, enabled, sourceUrl);
    parsed.put(saved.id, saved.script);
    invalidateEntries();
    scriptRevision.incrementAndGet();
    return saved.id;
  }

  /**
   * 在同一写事务中核对预览时的脚本未被修改、远程脚本身份一致后写入；任何失败都会回滚。
   */
  synchronized String installOnline(Entry expected, String remoteSource, String sourceUrl) {
    SavedScript saved = null;
    SQLiteDatabase database = getWritableDatabase();
    database.beginTransaction();
    try {
      // A null expectation means a fresh install. writeScriptInTx then generates an id, and its
      // duplicate check still refuses an existing name and namespace.
      Entry existing = expected == null ? null : find(expected.id);
      if (expected != null && !expected.sameContent(existing)) {
        throw new IllegalStateException("脚本已修改或删除，请重新检查更新");
      }
      UserScript source = UserScript.parse(remoteSource);
      if (expected != null && (!expected.script.name.equals(source.name)
          || !expected.script.namespace.equals(source.namespace))) {
        throw new IllegalArgumentException("脚本身份与预览不一致");
      }
      String id = existing == null ? null : existing.id;
      // A new install starts enabled; an update keeps the existing enabled flag.
      saved = writeScriptInTx(database, id, remoteSource,
          existing == null || existing.enabled, sourceUrl);
      database.setTransactionSuccessful();
      return saved.id;
    } finally {
      database.endTransaction();
      // saved is set only once the write has finished, so caches refresh only when the row was
      // written.
      if (saved != null) {
        parsed.put(saved.id, saved.script);
        invalidateEntries();
        scriptRevision.incrementAndGet();
      }
    }
  }

  /**
   * No existence check. An unknown id updates no row, but the entry caches are still cleared and
   * the revision still goes up.
   */
  public synchronized void enable(String id, boolean enabled) {
    ContentValues values = new ContentValues();
    values.put("enabled", enabled ? 1 : 0);
    getWritableDatabase().update("scripts", values, "id = ?", new String[] { id });
    invalidateEntries();
    scriptRevision.incrementAndGet();
  }

  /**
   * Removes the script row and every dependent row in one transaction, including per-script policy
   * keys matching script:<id>:%.
   */
  public synchronized void delete(String id) {
    SQLiteDatabase database = getWritableDatabase();
    database.beginTransaction();
    try {
      database.delete("scripts", "id = ?", new String[] { id });
      database.delete("script_values", "script_id = ?", new String[] { id });
      database.delete("script_assets", "script_id = ?", new String[] { id });
      database.delete("script_rules", "script_id = ?", new String[] { id });
      database.delete("policy", "key LIKE ?", new String[] { "script:" + id + ":%" });
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
    parsed.remove(id);
    exclusions.remove(id);
    valuesCache.remove(id);
    invalidateEntries();
    // The policy cache is cleared entirely because per-script keys cannot be listed from the
    // cache.
    policyCache.clear();
    valuesRevision++;
    scriptRevision.incrementAndGet();
  }

  /**
   * A missing policy row counts as enabled here and as disabled in optedIn.
   */
  public boolean allowed(String key) {
    return policyValue(key, true);
  }

  public static String cookiePermission(String id) {
    return "script:" + id + ":" + COOKIE_HTTP_ONLY;
  }

  public boolean optedIn(String key) {
    return policyValue(key, false);
  }

  /**
   * Both the global opt-in and the script's own opt-in must be stored as enabled.
   */
  public boolean cookieHttpOnly(String id) {
    return optedIn(COOKIE_HTTP_ONLY) && optedIn(cookiePermission(id));
  }

  /**
   * Absence is cached as -1, so the same key answers with each caller's fallback. Example: with no
   * row for site:example.com, allowed returns true and optedIn returns false.
   */
  private boolean policyValue(String key, boolean fallback) {
    Integer cached = policyCache.get(key);
    if (cached != null) return cached < 0 ? fallback : cached != 0;
    synchronized (this) {
      cached = policyCache.get(key);
      if (cached != null) return cached < 0 ? fallback : cached != 0;
      try (Cursor cursor = getReadableDatabase().query(
          "policy", new String[] { "enabled" }, "key = ?", new String[] { key }, null, null, null)) {
        int state = cursor.moveToFirst() ? (cursor.getInt(0) != 0 ? 1 : 0) : -1;
        if (policyCache.size() > 512) policyCache.clear();
        policyCache.put(key, state);
        return state != -1 ? state != 0 : fallback;
      }
    }
  }

  private static void writePolicyInTx(SQLiteDatabase database, String key, boolean enabled) {
    ContentValues values = new ContentValues();
    values.put("key", key);
    values.put("enabled", enabled ? 1 : 0);
    if (database.insertWithOnConflict(
        "policy", null, values, SQLiteDatabase.CONFLICT_REPLACE) < 0) {
      throw new IllegalStateException("设置保存失败");
    }
  }

  /**
   * Updates the cache in place instead of clearing it. Only script-related keys bump the script
   * revision, so ui: entry toggles do not.
   */
  public synchronized void policy(String key, boolean enabled) {
    writePolicyInTx(getWritableDatabase(), key, enabled);
    policyCache.put(key, enabled ? 1 : 0);
    if (isScriptPolicyKey(key)) scriptRevision.incrementAndGet();
  }

  /**
   * An unparseable URL gives an empty site and returns false. The exclusion lookup runs last,
   * after the cheaper flag and match checks.
   */
  public boolean runnable(Entry entry, String urlText) {
    String site = UserScript.site(urlText);
    return !site.isEmpty() && entry.enabled && entry.script.limitations.isEmpty()
        && entry.script.matches(urlText) && allowed("global")
        && allowed("site:" + site) && !excluded(entry.id, urlText);
  }

  public synchronized String backup() throws JSONException {
    // 三类数据在同一事务中读取，得到一致的快照。
    SQLiteDatabase database = getWritableDatabase();
    database.beginTransaction();
    String backup;
    try {
      // Version 2 bundles all three sections at the root. toString(2) indents the output, and the
      // size check runs before the transaction is marked successful, so an oversized export
      // throws.
      backup = new JSONObject()
          .put("format", "chrome-enhancements")
          .put("version", 2)
          .put("userscripts", scriptBackup())
          .put("adblock", adBlockConfig().toJson())
          .put("chrome", chromeBackup())
          .toString(2);
      checkBackupSize(backup);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
    return backup;
  }

  /**
   * 导出选中的部分为一个 ZIP 备份包。
   */
  synchronized byte[] backup(Set<BackupArchive.Part> requested) throws JSONException, IOException {
    // All sections are gathered in one transaction before the archive is built, so they form one
    // consistent snapshot.
    Map<BackupArchive.Part, String> sections = collectBackupSections(requested);
    return BackupArchive.write(sections, buildManifest());
  }

  synchronized void backupToFile(Set<BackupArchive.Part> requested, File destination)
      throws JSONException, IOException {
    Map<BackupArchive.Part, String> sections = collectBackupSections(requested);
    // The stream is closed by try-with-resources even if writing the archive throws.
    try (FileOutputStream output = new FileOutputStream(destination)) {
      BackupArchive.write(output, sections, buildManifest());
    }
  }

  private Map<BackupArchive.Part, String> collectBackupSections(
      Set<BackupArchive.Part> requested) throws JSONException {
    // An empty selection is refused before any database work.
    requireSelection(requested);
    Map<BackupArchive.Part, String> sections = new EnumMap<>(BackupArchive.Part.class);
    SQLiteDatabase database = getWritableDatabase();
    database.beginTransaction();
    try {
      for (BackupArchive.Part part : requested) {
        JSONObject data = switch (part) {
          case USERSCRIPTS -> scriptBackup();
          case ADBLOCK -> adBlockConfig().toJson();
          case CHROME -> chromeBackup();
        };
        // Each section is wrapped with a format, version 1 and its part key.
        // previewBackup(InputStream) checks these same three fields when reading.
        sections.put(part, new JSONObject()
            .put("format", "chrome-enhancements-section")
            .put("version", 1)
            .put("section", part.key)
            .put("data", data)
            .toString());
      }
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
    return sections;
  }

  /**
   * exportedAt is the time of export. parseManifest reads these fields on a best-effort basis.
   */
  private static String buildManifest() throws JSONException {
    return new JSONObject()
        .put("format", "torvetia-backup-manifest").put("version", 1)
        .put("exportedAt", System.currentTimeMillis())
        .put("moduleVersion", "0.4.105")
        .put("moduleCode", 149)
        .toString();
  }

  /**
   * Decides which policy rows go into the scripts backup and which writes bump the script
   * revision. ui: keys fall outside both.
   */
  private static boolean isScriptPolicyKey(String key) {
    return key.equals("global") || key.equals(COOKIE_HTTP_ONLY)
        || key.startsWith("site:") || key.startsWith("script:");
  }

  private static void requireSelection(Set<BackupArchive.Part> parts) {
    if (parts.isEmpty()) throw new IllegalArgumentException("请至少勾选一项备份内容");
  }

  /**
   * Each script carries its values and exclusion rules; policies are limited to script-related
   * keys.
   */
  private JSONObject scriptBackup() throws JSONException {
    JSONObject backup = new JSONObject();
    JSONArray array = new JSONArray();
    for (Entry entry : all()) {
      array.put(new JSONObject()
          .put("id", entry.id)
          .put("source", entry.script.source)
          .put("enabled", entry.enabled)
          .put("sourceUrl", entry.sourceUrl)
          .put("updatedAt", entry.updatedAt)
          .put("values", values(entry.id))
          .put("excludeMatch", new JSONArray(exclusions(entry.id).rules)));
    }
    backup.put("scripts", array);
    JSONObject policies = new JSONObject();
    try (Cursor cursor = getReadableDatabase().query(
        "policy", null, null, null, null, null, null)) {
      while (cursor.moveToNext()) {
        String key = cursor.getString(cursor.getColumnIndexOrThrow("key"));
        if (!isScriptPolicyKey(key)) continue;
        policies.put(key, cursor.getInt(cursor.getColumnIndexOrThrow("enabled")) != 0);
      }
    }
    backup.put("policies", policies);
    return backup;
  }

  private static void checkBackupSize(String backup) {
    // Measured in UTF-8 bytes, so non-ASCII text counts more than its character length.
    if (backup.getBytes(StandardCharsets.UTF_8).length > MAX_BACKUP_BYTES) {
      throw new IllegalArgumentException("模块备份超过 64 MiB，请减少脚本或规则数据后重试");
    }
  }

  private static Backup parseBackup(String text, Set<BackupArchive.Part> wanted)
      throws JSONException {
    checkBackupSize(text);
    // A quick check that the text starts with a JSON object, so a script file gets a specific
    // message instead of a JSON parse error.
    if (!text.trim().startsWith("{")) {
      throw new IllegalArgumentException("请选择 ZIP 或 JSON 数据备份；安装 .user.js 请使用“导入脚本”");
    }
    JSONObject root = new JSONObject(text);
    Backup backup = new Backup();
    JSONObject scripts;
    // Format and version must match exactly; root.get throws if either is absent. In the version-2
    // layout the adblock object is required even when it is not wanted, while chrome is optional.
    if ("chrome-enhancements".equals(root.get("format")) && Integer.valueOf(2).equals(root.get("version"))) {
      scripts = root.getJSONObject("userscripts");
      JSONObject adblock = root.getJSONObject("adblock");
      if (wanted.contains(BackupArchive.Part.ADBLOCK)) {
        parseSection(backup, BackupArchive.Part.ADBLOCK, adblock);
      }
      if (wanted.contains(BackupArchive.Part.CHROME) && root.has("chrome")) {
        parseSection(backup, BackupArchive.Part.CHROME, root.getJSONObject("chrome"));
      }
    } else if ("chrome-userscripts".equals(root.get("format")) && Integer.valueOf(1).equals(root.get("version"))) {
      // The version-1 layout holds only scripts and policies at its root.
      scripts = root;
    } else {
      throw new IllegalArgumentException("不支持的备份格式或版本");
    }
    if (wanted.contains(BackupArchive.Part.USERSCRIPTS)) {
      parseSection(backup, BackupArchive.Part.USERSCRIPTS, scripts);
    }
    return backup;
  }

  private static void parseSection(Backup backup, BackupArchive.Part part, JSONObject root)
      throws JSONException {
    switch (part) {
      case USERSCRIPTS -> {
        parseScripts(backup, root);
        backup.includesScripts = true;
      }
      case ADBLOCK -> {
        // Counts for custom rules and disabled sites come from the raw JSON. The stripped
        // trusted-subscription count is added from the parsed config.
        backup.adblock = AdBlockConfig.parseForBackup(root);
        backup.strippedTrustedSubscriptions += backup.adblock.strippedTrustedSubscriptions;
        backup.customRuleCount = AdBlockConfig.countRuleLines(root.optString("customRules"));
        JSONArray disabledSites = root.optJSONArray("disabledSites");
        backup.disabledSiteCount = disabledSites == null ? 0 : disabledSites.length();
      }
      case CHROME -> {
        // disableWebRtc is required and must be a Boolean. Its presence is what marks the CHROME
        // part as included.
        Object value = root.get("disableWebRtc");
        if (!(value instanceof Boolean)) throw new IllegalArgumentException("备份中的 WebRTC 开关无效");
        backup.disableWebRtc = (Boolean) value;
        if (root.has("disableQuic")) {
          Object quic = root.get("disableQuic");
          if (!(quic instanceof Boolean)) throw new IllegalArgumentException("备份中的 QUIC 开关无效");
          backup.disableQuic = (Boolean) quic;
        }
        if (root.has("externalDownloader")) {
          Object downloader = root.get("externalDownloader");
          if (!(downloader instanceof String)) {
            throw new IllegalArgumentException("下载器设置必须是应用包名");
          }
          backup.externalDownloader = DownloadRequest.packageName((String) downloader);
          // A downloader package on its own implies the enabled flag. An explicit
          // externalDownloaderEnabled read below overrides it. Example: only externalDownloader
          // set to a non-empty name gives enabled true.
          backup.externalDownloaderEnabled = !backup.externalDownloader.isEmpty();
        }
        if (root.has("externalDownloaderEnabled")) {
          Object enabled = root.get("externalDownloaderEnabled");
          if (!(enabled instanceof Boolean)) {
            throw new IllegalArgumentException("备份中的自定义下载器开关无效");
          }
          backup.externalDownloaderEnabled = (Boolean) enabled;
        }
        if (root.has("pageInfoEntry")) {
          Object enabled = root.get("pageInfoEntry");
          if (!(enabled instanceof Boolean)) {
            throw new IllegalArgumentException("备份中的网站控件入口设置无效");
          }
          backup.pageInfoEntry = (Boolean) enabled;
        }
        if (root.has("appMenuEntry")) {
          Object enabled = root.get("appMenuEntry");
          if (!(enabled instanceof Boolean)) {
            throw new IllegalArgumentException("备份中的右上角菜单入口设置无效");
          }
          backup.appMenuEntry = (Boolean) enabled;
        }
      }
    }
  }

  private static void parseScripts(Backup backup, JSONObject root) throws JSONException {
    JSONArray scripts = root.getJSONArray("scripts");
    if (scripts.length() > MAX_SCRIPTS) throw new IllegalArgumentException("备份超过 " + MAX_SCRIPTS + " 个脚本");
      Set<String> ids = new HashSet<>();
      Set<List<String>> identities = new HashSet<>();
    for (int i = 0; i < scripts.length(); i++) {
      JSONObject data = scripts.getJSONObject(i);
      // Ids must be UUIDs and are stored in canonical form, so two spellings of one UUID count as
      // duplicates.
      String id = UUID.fromString(data.getString("id")).toString();
      Object source = data.get("source");
      Object enabled = data.get("enabled");
      if (!(source instanceof String) || !(enabled instanceof Boolean)) {
        throw new IllegalArgumentException("备份中的脚本字段无效");
      }
      Object sourceUrl = data.has("sourceUrl") ? data.get("sourceUrl") : "";
      if (!(sourceUrl instanceof String)) {
        throw new IllegalArgumentException("备份中的来源地址无效");
      }
      // Only Integer or Long values within the checked bounds pass; decimal numbers are rejected.
      Object updatedAt = data.has("updatedAt") ? data.get("updatedAt") : 0L;
      if (!(updatedAt instanceof Integer) && !(updatedAt instanceof Long)
          || ((Number) updatedAt).longValue() < 0
          || ((Number) updatedAt).longValue() > 253402300799999L) {
        throw new IllegalArgumentException("备份中的更新时间无效");
      }
      Entry entry = new Entry(id, (String) source, (Boolean) enabled,
          (String) sourceUrl, ((Number) updatedAt).longValue());
      // Both the id and the name-plus-namespace pair must be unique within the backup.
      if (!ids.add(id) || !identities.add(Arrays.asList(entry.script.name, entry.script.namespace))) {
        throw new IllegalArgumentException("备份中包含重复脚本");
      }
      backup.scripts.add(entry);
      backup.exclusions.put(id, parseExclusions(data.has("excludeMatch")
          ? data.getJSONArray("excludeMatch") : new JSONArray()));
      try {
        // Values are validated up front, so restore can write them without further checks.
        backup.values.put(id, ScriptValues.validate(
            data.has("values") ? data.getJSONObject("values") : new JSONObject()));
      } catch (Exception e) {
        throw new IllegalArgumentException("备份中的脚本存储无效", e);
      }
    }
    JSONObject policies = root.getJSONObject("policies");
    Iterator<String> keys = policies.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      Object value = policies.get(key);
      // Keys over 600 characters, keys outside the script-related prefixes, and non-Boolean values
      // reject the whole backup.
      if (key.length() > 600 || !(key.equals("global") || key.equals(COOKIE_HTTP_ONLY)
          || key.startsWith("site:") || key.startsWith("script:"))
          || !(value instanceof Boolean)) {
        throw new IllegalArgumentException("备份中的设置无效");
      }
      // HttpOnly Cookie 授权不从备份恢复，只统计被移除的已授权项，恢复后需手动重新开启。
      if (key.equals(COOKIE_HTTP_ONLY) || key.endsWith(":" + COOKIE_HTTP_ONLY)) {
        if (Boolean.TRUE.equals(value)) backup.strippedHttpOnlyPermissions++;
        continue;
      }
      // 只保留属于备份内脚本的 script:<id>: 设置。
      if (key.startsWith("script:")) {
        // Example: script:abc:example.com has its separator right after abc, giving the id abc.
        // script::x has the separator at the prefix length and is skipped.
        int separator = key.indexOf(':', "script:".length());
        if (separator <= "script:".length()
            || !ids.contains(key.substring("script:".length(), separator))) continue;
      }
      backup.policies.put(key, (Boolean) value);
    }
  }

  /**
   * Any invalid content throws; a valid backup returns its script count.
   */
  public static int validateBackup(String json) throws JSONException {
    return previewBackup(json).scriptCount;
  }

  public static BackupPreview previewBackup(String json) throws JSONException {
    // Every part is requested, so missing lists whatever the JSON lacks.
    Set<BackupArchive.Part> all = EnumSet.allOf(BackupArchive.Part.class);
    return new BackupPreview(parseBackup(json, all), all);
  }

  static BackupPreview inspectBackup(InputStream input) throws JSONException, IOException {
    return previewBackup(input, EnumSet.allOf(BackupArchive.Part.class));
  }

  static BackupPreview previewBackup(InputStream input,
      Set<BackupArchive.Part> wanted) throws JSONException, IOException {
    requireSelection(wanted);
    BackupArchive.Contents contents = BackupArchive.read(input);
    // A plain JSON backup inside the archive goes through the JSON parser instead of the
    // per-section path.
    if (contents.legacy() != null) {
      return new BackupPreview(parseBackup(contents.legacy(), wanted), wanted);
    }
    Backup backup = new Backup();
    parseManifest(backup, contents.manifest());
    for (BackupArchive.Part part : wanted) {
      String section = contents.sections().get(part);
      // Absent sections are skipped here; BackupPreview lists them as missing and rejects the
      // backup if nothing is left.
      if (section == null) continue;
      JSONObject root = new JSONObject(section);
      if (!"chrome-enhancements-section".equals(root.get("format"))
          || !Integer.valueOf(1).equals(root.get("version"))
          || !part.key.equals(root.get("section"))) {
        throw new IllegalArgumentException(part.title + "的备份格式或版本无效");
      }
      parseSection(backup, part, root.getJSONObject("data"));
    }
    return new BackupPreview(backup, wanted);
  }

  /**
   * Best effort: a malformed manifest, a timestamp outside the checked range, or a version over 64
   * characters leaves the default values in place.
   */
  private static void parseManifest(Backup backup, String text) {
    if (text == null || text.isEmpty()) return;
    try {
      JSONObject manifest = new JSONObject(text);
      if (!"torvetia-backup-manifest".equals(manifest.optString("format"))) return;
      long exportedAt = manifest.optLong("exportedAt", 0);
      if (exportedAt > 0 && exportedAt <= 253402300799999L) backup.exportedAt = exportedAt;
      String version = manifest.optString("moduleVersion", "");
      if (version.length() <= 64) backup.moduleVersion = version;
    } catch (Exception ignored) {
    }
  }

  /**
   * Restores every part the JSON contains, replacing current data.
   */
  public synchronized int restore(String json) throws JSONException {
    return restore(previewBackup(json));
  }

  synchronized int restore(BackupPreview preview) throws JSONException {
    return restore(preview, preview.availableParts(), RestoreMode.REPLACE);
  }

  synchronized int restore(BackupPreview preview, Set<BackupArchive.Part> selected,
      RestoreMode mode) throws JSONException {
    requireSelection(selected);
    Backup backup = preview.backup;
    boolean canScripts = backup.includesScripts && selected.contains(BackupArchive.Part.USERSCRIPTS);
    boolean canAdBlock = backup.adblock != null && selected.contains(BackupArchive.Part.ADBLOCK);
    boolean canChrome = backup.disableWebRtc != null && selected.contains(BackupArchive.Part.CHROME);
    // Refused before opening a transaction when the selection matches nothing in the backup.
    if (!canScripts && !canAdBlock && !canChrome) {
      throw new IllegalArgumentException("备份中没有所选的可恢复内容");
    }
    boolean merge = mode == RestoreMode.MERGE;

    SQLiteDatabase database = getWritableDatabase();
    AdBlockConfig restoredAdBlock = null;
    database.beginTransaction();
    try {
      if (canScripts) {
        if (merge) mergeScriptsInTx(database, backup);
        else {
          // REPLACE wipes every script table and all non-ui policy rows, including site and cookie
          // keys, then inserts the backup. Ids are unique from parsing, so insertOrThrow cannot
          // hit a conflict on the emptied table.
          database.delete("scripts", null, null);
          // 仅清除脚本与站点策略；ui: 开头的入口设置也存放在该表，不随脚本恢复改写。
          database.delete("policy", "key NOT LIKE 'ui:%'", null);
          database.delete("script_values", null, null);
          database.delete("script_assets", null, null);
          database.delete("script_rules", null, null);
          for (Entry entry : backup.scripts) {
            ContentValues values = new ContentValues();
            values.put("id", entry.id);
            values.put("source", entry.script.source);
            values.put("enabled", entry.enabled ? 1 : 0);
            values.put("source_url", entry.sourceUrl);
            values.put("updated_at", entry.updatedAt);
            database.insertOrThrow("scripts", null, values);
            writeValues(database, entry.id, backup.values.get(entry.id));
            writeExclusions(database, entry.id, backup.exclusions.get(entry.id));
          }
          for (Map.Entry<String, Boolean> policy : backup.policies.entrySet()) {
            writePolicyInTx(database, policy.getKey(), policy.getValue());
          }
        }
      }
      if (canAdBlock) {
        // MERGE combines the current config with the backup's; REPLACE takes the backup's as is.
        restoredAdBlock = merge
            ? AdBlockConfig.merge(adBlockConfig(), backup.adblock) : backup.adblock;
        writeAdBlockInTx(database, restoredAdBlock);
      }
      if (canChrome) {
        // The WebRTC flag is always written; the other settings only when the backup held them.
        writeModuleSettingInTx(database, "disableWebRtc", Boolean.toString(backup.disableWebRtc));
        if (backup.disableQuic != null) {
          writeModuleSettingInTx(database, "disableQuic", Boolean.toString(backup.disableQuic));
        }
        if (backup.externalDownloader != null) {
          writeModuleSettingInTx(database, "externalDownloader", DownloadRequest.packageName(backup.externalDownloader));
        }
        if (backup.externalDownloaderEnabled != null) {
          writeModuleSettingInTx(database, "externalDownloaderEnabled",
              Boolean.toString(backup.externalDownloaderEnabled));
        }
        if (backup.pageInfoEntry != null) {
          writePolicyInTx(database, PAGE_INFO_ENTRY, backup.pageInfoEntry);
        }
        if (backup.appMenuEntry != null) {
          writePolicyInTx(database, APP_MENU_ENTRY, backup.appMenuEntry);
        }
      }
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
    // Caches change only after the transaction ends without an exception. A failure rolls back and
    // skips every line below.
    if (canAdBlock) {
      cachedAdBlockConfig = restoredAdBlock;
      adBlockRevision.incrementAndGet();
    }
    if (canScripts) {
      parsed.evictAll();
      exclusions.clear();
      valuesCache.evictAll();
      invalidateEntries();
      policyCache.clear();
      valuesRevision++;
      scriptRevision.incrementAndGet();
    }
    if (canChrome) {
      policyCache.clear();
      // 清除缓存后，下一次读取会反映刚写入的持久值。
      cachedWebRtcBlocked = null;
      cachedQuicDisabled = null;
      cachedExternalDownloader = null;
      cachedExternalDownloaderEnabled = null;
    }
    // Returns the number of scripts in the backup when scripts were restored, even under MERGE,
    // and 0 otherwise.
    return canScripts ? backup.scripts.size() : 0;
  }

  /**
   * Incoming scripts that match an existing name and namespace take over that script's id and
   * overwrite its row. Other scripts keep their backup id unless it is taken, in which case a new
   * UUID is generated. The script cap applies only to new additions.
   */
  private void mergeScriptsInTx(SQLiteDatabase database, Backup backup)
      throws JSONException {
    List<Entry> current = all();
    Map<List<String>, Entry> identities = new HashMap<>();
    Set<String> ids = new HashSet<>();
    for (Entry entry : current) {
      identities.put(Arrays.asList(entry.script.name, entry.script.namespace), entry);
      ids.add(entry.id);
    }
    Map<String, String> idMap = new HashMap<>();
    for (Entry incoming : backup.scripts) {
      Entry existing = identities.get(Arrays.asList(incoming.script.name, incoming.script.namespace));
      String id;
      if (existing != null) id = existing.id;
      else {
        if (ids.size() >= MAX_SCRIPTS) throw new IllegalArgumentException("合并后超过 " + MAX_SCRIPTS + " 个脚本上限");
        id = ids.contains(incoming.id) ? UUID.randomUUID().toString() : incoming.id;
        ids.add(id);
      }
      idMap.put(incoming.id, id);
      ContentValues values = new ContentValues();
      values.put("id", id);
      values.put("source", incoming.script.source);
      values.put("enabled", incoming.enabled ? 1 : 0);
      values.put("source_url", incoming.sourceUrl);
      values.put("updated_at", incoming.updatedAt);
      database.insertWithOnConflict("scripts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
      // Cached assets are dropped because the source may have changed.
      database.delete("script_assets", "script_id = ?", new String[] { id });
      // values(id) builds a new JSONObject, so overlaying keys does not touch the cache. Imported
      // keys replace existing ones, and the result is validated again against the limits.
      JSONObject mergedValues = existing != null ? values(id) : new JSONObject();
      JSONObject importedValues = backup.values.get(incoming.id);
      if (importedValues != null) {
        Iterator<String> keys = importedValues.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          mergedValues.put(key, importedValues.get(key));
        }
      }
      try {
        writeValues(database, id, ScriptValues.validate(mergedValues));
      } catch (Exception e) {
        throw new IllegalArgumentException("合并后脚本存储无效或超过限制", e);
      }
      // Existing rules come first, then imported ones; the set removes duplicates. The 256-rule
      // limit applies to the union.
      LinkedHashSet<String> mergedExclusions = new LinkedHashSet<>();
      if (existing != null) mergedExclusions.addAll(exclusions(id).rules);
      ScriptExclusions imported = backup.exclusions.get(incoming.id);
      if (imported != null) mergedExclusions.addAll(imported.rules);
      if (mergedExclusions.size() > 256) {
        throw new IllegalArgumentException("合并后排除规则数量超过限制");
      }
      writeExclusions(database, id, new ScriptExclusions(new ArrayList<>(mergedExclusions)));
    }
    // script:<id>: 策略键按导入时的脚本 ID 映射改写；映射不到的脚本策略跳过。
    for (Map.Entry<String, Boolean> policy : backup.policies.entrySet()) {
      String key = policy.getKey();
      if (key.startsWith("script:")) {
        int separator = key.indexOf(':', "script:".length());
        if (separator <= "script:".length()) continue;
        String id = idMap.get(key.substring("script:".length(), separator));
        if (id == null) continue;
        key = "script:" + id + key.substring(separator);
      }
      writePolicyInTx(database, key, policy.getValue());
    }
  }
}
