package io.github.torvetia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** Keeps the module log across restarts: the recording flag and the rows of the last snapshot. */
final class ModuleLogStore extends SQLiteOpenHelper implements ModuleLog.Store {
    ModuleLogStore(Context context) {
        super(context.getApplicationContext() != null ? context.getApplicationContext() : context,
                "torvetia_module_log.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE state (id INTEGER PRIMARY KEY CHECK(id = 1), recording INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE rows (position INTEGER PRIMARY KEY, kind TEXT NOT NULL, subject TEXT NOT NULL,"
                + " time INTEGER NOT NULL, level TEXT NOT NULL, source TEXT NOT NULL, title TEXT NOT NULL,"
                + " status TEXT NOT NULL, context TEXT NOT NULL, target_url TEXT NOT NULL, rule TEXT NOT NULL,"
                + " details TEXT NOT NULL, count INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new IllegalStateException("Unsupported module log database version");
    }

    @Override
    public ModuleLog.History read() {
        SQLiteDatabase db = getReadableDatabase();
        boolean recording = false;
        try (Cursor cursor = db.rawQuery("SELECT recording FROM state WHERE id = 1", null)) {
            if (cursor.moveToFirst()) recording = cursor.getInt(0) != 0;
        }
        List<ModuleLog.Saved> rows = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT kind, subject, time, level, source, title, status, context,"
                + " target_url, rule, details, count FROM rows ORDER BY position", null)) {
            while (cursor.moveToNext()) {
                ModuleLog.Kind kind;
                ModuleLog.Level level;
                ModuleLog.Source source;
                try {
                    kind = ModuleLog.Kind.valueOf(cursor.getString(0));
                    level = ModuleLog.Level.valueOf(cursor.getString(3));
                    source = ModuleLog.Source.valueOf(cursor.getString(4));
                } catch (IllegalArgumentException unknown) {
                    // A row written by another version with a name this one lacks is dropped.
                    continue;
                }
                // Ids and orders are given anew when ModuleLog restores the rows.
                ModuleLog.Entry entry = new ModuleLog.Entry(0, 0, cursor.getLong(2), level, kind, source,
                        cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8),
                        cursor.getString(9), cursor.getString(10), cursor.getLong(11));
                rows.add(new ModuleLog.Saved(kind, cursor.getString(1), entry));
            }
        }
        return new ModuleLog.History(recording, rows);
    }

    /** Replaces the stored snapshot in one transaction, so a failed write keeps the previous one. */
    @Override
    public void write(ModuleLog.History history) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL("INSERT OR REPLACE INTO state (id, recording) VALUES (1, ?)",
                    new Object[] {history.recording() ? 1 : 0});
            db.delete("rows", null, null);
            int position = 0;
            for (ModuleLog.Saved saved : history.rows()) {
                ModuleLog.Entry entry = saved.entry();
                ContentValues values = new ContentValues();
                values.put("position", position++);
                values.put("kind", saved.kind().name());
                values.put("subject", saved.subject() == null ? "" : saved.subject());
                values.put("time", entry.time());
                values.put("level", entry.level().name());
                values.put("source", entry.source().name());
                values.put("title", entry.title());
                values.put("status", entry.status());
                values.put("context", entry.context());
                values.put("target_url", entry.targetUrl());
                values.put("rule", entry.rule());
                values.put("details", entry.details());
                values.put("count", entry.count());
                db.insertOrThrow("rows", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
