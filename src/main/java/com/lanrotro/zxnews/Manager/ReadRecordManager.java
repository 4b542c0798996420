/*
 * Records which items the user has read in the "readRecord" table, one row per (type, id) pair.
 * The type value separates news, topics and big-data items, and all three kinds keep their id in
 * the newsId column. Each kind has an insert, a delete and a check method. The insert first calls
 * the matching check under the same reentrant lock and writes only when no row exists, so repeated
 * inserts leave a single record. Every method locks this manager and closes the helper when
 * finished, including the check, which is why insert reopens the database afterwards.
 */
package com.lanrotro.zxnews.Manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanrotro.zxnews.Database.DBOpenHelper;

public class ReadRecordManager {
	/**
	 * These values are stored in the type column, so the same id can be recorded once under each
	 * type; for example, id 42 can be both news (0) and topic (1) without conflict.
	 */
	private final static int TYPE_NEWS = 0;
	private final static int TYPE_TOPIC = 1;
	private final static int TYPE_BIG_DATA = 2;

	private DBOpenHelper dbOpenHelper;

	public ReadRecordManager(Context context) {
		dbOpenHelper = new DBOpenHelper(context);
	}

	public void close() {
		dbOpenHelper.close();
	}

	public void clear() {
		synchronized (ReadRecordManager.this) {
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			db.delete("readRecord", null, null);

			close();
		}
	}

	public void insertReadNewsToDb(int newsId) {
		synchronized (ReadRecordManager.this) {

			// isNewsHasRead closes the helper in its finally block, so the getWritableDatabase
			// call below opens it again.
			if (!isNewsHasRead(newsId)) {
				SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

				ContentValues contentValues = new ContentValues();
				contentValues.put("type", TYPE_NEWS);
				contentValues.put("newsId", newsId);

				db.insert("readRecord", null, contentValues);

				close();
			}

		}
	}

	/**
	 * Removes every news-type row for this id; the same id recorded under the topic or big-data
	 * type is left untouched.
	 */
	public void deleteReadNewsFromDb(int newsId) {
		synchronized (ReadRecordManager.this) {
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			db.delete("readRecord", "type=? and newsId=?", new String[] {
					String.valueOf(ReadRecordManager.TYPE_NEWS),
					String.valueOf(newsId) });

			close();
		}
	}

	/**
	 * Returns true as soon as at least one matching row exists; type and id are bound as string
	 * arguments.
	 */
	public boolean isNewsHasRead(int newsId) {
		synchronized (ReadRecordManager.this) {
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

			boolean result = false;
			Cursor cursor = db.rawQuery(
					"select * from readRecord where type=? and newsId =? ",
					new String[] {
							String.valueOf(ReadRecordManager.TYPE_NEWS),
							String.valueOf(newsId) });
			try {
				if (cursor.moveToFirst()) {
					result = true;
				} else {
					result = false;
				}
			} finally {
				cursor.close();
				close();
			}
			return result;
		}
	}

	/**
	 * Follows the same pattern as insertReadNewsToDb but is tagged TYPE_TOPIC, with the topic id
	 * written into the newsId column.
	 */
	public void insertReadTopicToDb(int topicId) {
		synchronized (ReadRecordManager.this) {

			if (!isTopicHasRead(topicId)) {
				SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

				ContentValues contentValues = new ContentValues();
				contentValues.put("type", TYPE_TOPIC);
				contentValues.put("newsId", topicId);

				db.insert("readRecord", null, contentValues);

				close();
			}

		}
	}

	public void deleteReadTopicFromDb(int topicId) {
		synchronized (ReadRecordManager.this) {
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			db.delete("readRecord", "type=? and newsId=?", new String[] {
					String.valueOf(ReadRecordManager.TYPE_TOPIC),
					String.valueOf(topicId) });

			close();
		}
	}

	public boolean isTopicHasRead(int topicId) {
		synchronized (ReadRecordManager.this) {
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

			boolean result = false;
			Cursor cursor = db.rawQuery(
					"select * from readRecord where type=? and newsId =? ",
					new String[] {
							String.valueOf(ReadRecordManager.TYPE_TOPIC),
							String.valueOf(topicId) });
			try {
				if (cursor.moveToFirst()) {
					result = true;
				} else {
					result = false;
				}
			} finally {
				cursor.close();
				close();
			}
			return result;
		}
	}

	/**
	 * Tagged TYPE_BIG_DATA. The id goes into the newsId column, which is where isBigDataHasRead
	 * and deleteReadBigDataFromDb look for it.
	 */
	public void insertReadBigDataToDb(int bigDataId) {
		synchronized (ReadRecordManager.this) {

			if (!isBigDataHasRead(bigDataId)) {
				SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

				ContentValues contentValues = new ContentValues();
				contentValues.put("type", TYPE_BIG_DATA);
				contentValues.put("newsId", bigDataId);

				db.insert("readRecord", null, contentValues);

				close();
			}

		}
	}

	public void deleteReadBigDataFromDb(int bigDataId) {
		synchronized (ReadRecordManager.this) {
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			db.delete("readRecord", "type=? and newsId=?", new String[] {
					String.valueOf(ReadRecordManager.TYPE_BIG_DATA),
					String.valueOf(bigDataId) });

			close();
		}
	}

	/**
	 * Returns false when no row with type 2 and this id exists; it runs the same query as
	 * isNewsHasRead with a different type.
	 */
	public boolean isBigDataHasRead(int bigDataId) {
		synchronized (ReadRecordManager.this) {
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

			boolean result = false;
			Cursor cursor = db.rawQuery(
					"select * from readRecord where type=? and newsId =? ",
					new String[] {
							String.valueOf(ReadRecordManager.TYPE_BIG_DATA),
							String.valueOf(bigDataId) });
			try {
				if (cursor.moveToFirst()) {
					result = true;
				} else {
					result = false;
				}
			} finally {
				cursor.close();
				close();
			}
			return result;
		}
	}
}
