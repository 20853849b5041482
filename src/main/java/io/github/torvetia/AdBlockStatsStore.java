/*
 * Keeps the all-time blocked-request total in a SQLite database, in a one-row table created at
 * version 1. add validates the increment, then updates and reads the row. The row update caps the
 * total at Long.MAX_VALUE.
 */
package io.github.torvetia;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class AdBlockStatsStore extends SQLiteOpenHelper implements AdBlockCounts.Store {
	AdBlockStatsStore(Context context) {
		// The one-argument constructor uses a fixed database file name.
		this(context, "chrome_adblock_stats.db");
	}

	AdBlockStatsStore(Context context, String fileName) {
		// 优先使用 application Context。
		super(context.getApplicationContext() != null
			? context.getApplicationContext()
			: context, fileName, null, 1);
	}

	// totals 表只有 id = 1 的一行。
	@Override public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE totals (id INTEGER PRIMARY KEY CHECK(id = 1), blocked INTEGER NOT NULL CHECK(blocked >= 0))");
		db.execSQL("INSERT INTO totals (id, blocked) VALUES (1, 0)");
	}

	// 数据库只有版本 1；遇到升级直接拒绝。
	@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		throw new IllegalStateException("Unsupported statistics database version");
	}

	// 在同一事务内读取更新后的总数。
	@Override public long add(long value) {
		if (value < 0)
			throw new IllegalArgumentException("Negative blocked count");
		var writable = getWritableDatabase();
		// Adding zero only reads the current total and skips the transaction.
		if (value == 0)
			return read(writable);
		// Worked example: with blocked at Long.MAX_VALUE - 2 and value 5, MIN gives Long.MAX_VALUE
		// - 5, and adding 5 lands exactly on Long.MAX_VALUE.
		writable.beginTransaction();
		try {
			// 剩余容量不足时饱和到 Long.MAX_VALUE，避免溢出。
			writable.execSQL(
				"UPDATE totals SET blocked = MIN(blocked, " + Long.MAX_VALUE
					+ " - ?) + ? WHERE id = 1",
				new Object[] {value, value}
			);
			long total = read(writable);
			writable.setTransactionSuccessful();
			return total;
		} finally {
			writable.endTransaction();
		}
	}

	private static long read(SQLiteDatabase db) {
		try (var cursor = db.rawQuery("SELECT blocked FROM totals WHERE id = 1", null)) {
			// A missing row means the table was not set up by onCreate, so this fails instead of
			// reporting zero.
			if (!cursor.moveToFirst())
				throw new IllegalStateException("拦截统计记录缺失");
			return cursor.getLong(0);
		}
	}
}
