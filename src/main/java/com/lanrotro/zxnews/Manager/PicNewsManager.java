/*
 * Caches picture-news list entries in the "picNews" table, one row per newsId holding a read flag,
 * title, picture and link URLs, intro, reply, display type, picture count and browse text. Each
 * method locks this manager instance, opens the database through its own helper, and calls close()
 * when done, so nothing stays open between calls. The list writer treats the table as a snapshot
 * and wipes it before inserting. updatePicNewsEntity instead does a per-row upsert keyed on newsId
 * by calling the lookup and the single insert under the same reentrant lock. Reads map cursor
 * columns back to PicNewsEntity by name.
 */
package com.lanrotro.zxnews.Manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanrotro.zxnews.Bean.PicNewsEntity;
import com.lanrotro.zxnews.Database.DBOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class PicNewsManager {
	private DBOpenHelper dbOpenHelper;

	public PicNewsManager(Context context) {
		dbOpenHelper = new DBOpenHelper(context);
	}

	public void close() {
		dbOpenHelper.close();
	}

	/**
	 * Deletes every cached row.
	 */
	public void clear() {
		synchronized (PicNewsManager.this) {
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			db.delete("picNews", null, null);

			close();
		}
	}

	public void insertPicNewsListToDb(List<PicNewsEntity> picNewsEntityList) {
		// Null or empty input returns before the delete, so an empty list does not erase the
		// existing snapshot.
		if (picNewsEntityList == null || picNewsEntityList.size() <= 0) {
			return;
		}

		synchronized (PicNewsManager.this) {
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

			// The whole table is cleared, not just the rows for the incoming newsIds. After a list
			// of five entries is stored, the table holds only rows from that list, each inserted
			// as a new row.
			db.delete("picNews", null, null);

			for (int i = 0; i < picNewsEntityList.size(); i++) {
				ContentValues cv = new ContentValues();
				cv.put("newsId", picNewsEntityList.get(i).getNewsId());
				cv.put("isRead", picNewsEntityList.get(i).getIsRead());
				cv.put("title", picNewsEntityList.get(i).getTitle());
				cv.put("picUrl", picNewsEntityList.get(i).getPicUrl());
				cv.put("url", picNewsEntityList.get(i).getUrl());
				cv.put("intro", picNewsEntityList.get(i).getIntro());
				cv.put("reply", picNewsEntityList.get(i).getReply());
				cv.put("showType", picNewsEntityList.get(i).getShowType());
				// The entity's num value goes into the column named picNum, and the read methods
				// map it back through setNum.
				cv.put("picNum", picNewsEntityList.get(i).getNum());
				cv.put("browse", picNewsEntityList.get(i).getBrowse());

				db.insert("picNews", null, cv);
			}

			close();
		}
	}

	/**
	 * Appends one row without checking for an existing newsId; updatePicNewsEntity uses it only
	 * when the lookup finds nothing.
	 */
	public void insertPicNewsEntity(PicNewsEntity picNewsEntity) {
		synchronized (PicNewsManager.this) {
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

			ContentValues cv = new ContentValues();
			cv.put("newsId", picNewsEntity.getNewsId());
			cv.put("isRead", picNewsEntity.getIsRead());
			cv.put("title", picNewsEntity.getTitle());
			cv.put("picUrl", picNewsEntity.getPicUrl());
			cv.put("url", picNewsEntity.getUrl());
			cv.put("intro", picNewsEntity.getIntro());
			cv.put("reply", picNewsEntity.getReply());
			cv.put("showType", picNewsEntity.getShowType());
			cv.put("picNum", picNewsEntity.getNum());
			cv.put("browse", picNewsEntity.getBrowse());

			db.insert("picNews", null, cv);

			close();
		}
	}

	/**
	 * Returns the first row with this newsId, or null when none exists; the cursor and the helper
	 * are closed in the finally block.
	 */
	public PicNewsEntity getPicNewsEntityFromDb(int newsId) {
		PicNewsEntity picNewsEntity = null;
		synchronized (PicNewsManager.this) {
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

			Cursor cursor = db.rawQuery(
					"select * from picNews where newsId = " + newsId, null);

			try {
				if (cursor.moveToFirst()) {
					picNewsEntity = new PicNewsEntity();

					picNewsEntity
							.setNewsId(cursor.getInt(cursor
									.getColumnIndex("newsId")));
					picNewsEntity
							.setIsRead(cursor.getInt(cursor
									.getColumnIndex("isRead")));
					picNewsEntity.setTitle(cursor.getString(cursor
							.getColumnIndex("title")));
					picNewsEntity.setPicUrl(cursor.getString(cursor
							.getColumnIndex("picUrl")));
					picNewsEntity.setUrl(cursor.getString(cursor
							.getColumnIndex("url")));
					picNewsEntity.setIntro(cursor.getString(cursor
							.getColumnIndex("intro")));
					picNewsEntity.setReply(cursor.getString(cursor
							.getColumnIndex("reply")));
					picNewsEntity.setShowType(cursor.getInt(cursor
							.getColumnIndex("showType")));
					picNewsEntity.setNum(cursor.getInt(cursor
							.getColumnIndex("picNum")));
					picNewsEntity.setBrowse(cursor.getString(cursor
							.getColumnIndex("browse")));
				}
			} finally {
				cursor.close();
				close();
			}

			return picNewsEntity;
		}
	}

	public void updatePicNewsEntity(PicNewsEntity picNewsEntity) {
		synchronized (PicNewsManager.this) {
			// The lookup closes the helper before returning, so the update branch reopens it with
			// getWritableDatabase.
			PicNewsEntity oldPicNewsEntity = getPicNewsEntityFromDb(picNewsEntity
					.getNewsId());

			if (oldPicNewsEntity == null) {
				insertPicNewsEntity(picNewsEntity);
			} else {
				SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

				ContentValues cv = new ContentValues();
				cv.put("newsId", picNewsEntity.getNewsId());
				cv.put("isRead", picNewsEntity.getIsRead());
				cv.put("title", picNewsEntity.getTitle());
				cv.put("picUrl", picNewsEntity.getPicUrl());
				cv.put("url", picNewsEntity.getUrl());
				cv.put("intro", picNewsEntity.getIntro());
				cv.put("reply", picNewsEntity.getReply());
				cv.put("showType", picNewsEntity.getShowType());
				cv.put("picNum", picNewsEntity.getNum());
				cv.put("browse", picNewsEntity.getBrowse());

				// Every column of all rows with this newsId is overwritten, including isRead, so
				// the stored read flag takes whatever value the passed entity holds.
				db.update("picNews", cv, "newsId = ?",
						new String[] { picNewsEntity.getNewsId() + "", });

				close();
			}
		}
	}

	/**
	 * Returns every cached row, or an empty list. The query has no ORDER BY, so the rows come back
	 * in whatever order SQLite returns them.
	 */
	public List<PicNewsEntity> getPicNewsEntityListFromDb() {
		List<PicNewsEntity> picNewsEntityList = new ArrayList<PicNewsEntity>();

		synchronized (PicNewsManager.this) {
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

			Cursor cursor = db.rawQuery("select * from picNews ", null);

			try {
				while (cursor.moveToNext()) {
					PicNewsEntity picNewsEntity = new PicNewsEntity();

					picNewsEntity.setNewsId(cursor.getInt(cursor
							.getColumnIndex("newsId")));
					picNewsEntity
							.setIsRead(cursor.getInt(cursor
									.getColumnIndex("isRead")));
					picNewsEntity.setTitle(cursor.getString(cursor
							.getColumnIndex("title")));
					picNewsEntity.setPicUrl(cursor.getString(cursor
							.getColumnIndex("picUrl")));
					picNewsEntity.setUrl(cursor.getString(cursor
							.getColumnIndex("url")));
					picNewsEntity.setIntro(cursor.getString(cursor
							.getColumnIndex("intro")));
					picNewsEntity.setReply(cursor.getString(cursor
							.getColumnIndex("reply")));
					picNewsEntity.setShowType(cursor.getInt(cursor
							.getColumnIndex("showType")));
					picNewsEntity.setNum(cursor.getInt(cursor
							.getColumnIndex("picNum")));
					picNewsEntity.setBrowse(cursor.getString(cursor
							.getColumnIndex("browse")));

					picNewsEntityList.add(picNewsEntity);
				}
			} finally {
				cursor.close();
				close();
			}
		}

		return picNewsEntityList;
	}
}
