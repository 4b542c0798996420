/*
 * Stores and reads picture-detail rows in the "picDetail" table, each row tying a picture (picId,
 * title, picUrl, intro, orderId) to a news item by newsId. Every operation locks this manager
 * instance, opens the database through the helper, does its work and then calls close(), so no
 * connection is held between calls. Readers turn cursor rows back into PicDetailEntity objects by
 * column name, and writers fill ContentValues with the same six columns. updatePicDetailEntity
 * combines the single-row lookup and the insert, calling them while it already holds the lock,
 * which works because Java monitors are reentrant.
 */
package com.lanrotro.zxnews.Manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanrotro.zxnews.Bean.PicDetailEntity;
import com.lanrotro.zxnews.Database.DBOpenHelper;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.util.ArrayList;
import java.util.List;

public class PicDetailManager {
	public static final String TAG = "PicDetailManager";

	/**
	 * Each manager builds its own helper, and each method locks this manager instance, so calls
	 * through separate manager instances are not serialized against each other.
	 */
	private DBOpenHelper dbOpenHelper;

	public PicDetailManager(Context context) {
		dbOpenHelper = new DBOpenHelper(context);
	}

	public void close() {
		dbOpenHelper.close();
	}

	/**
	 * Removes every row in the table, for all news items.
	 */
	public void clear() {
		synchronized (PicDetailManager.this) {
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			db.delete("picDetail", null, null);

			close();
		}
	}

	public void insertPicDetailListToDb(int newsId,
			List<PicDetailEntity> picDetailList) {
		ZxnewsLog.d(TAG, "In insertPicDetailListToDb picDetailList.size() = "
				+ (picDetailList == null ? 0 : picDetailList.size()));
		// A null or empty list returns before the database is touched, so existing rows for newsId
		// are kept rather than wiped.
		if (picDetailList == null || picDetailList.size() <= 0) {
			return;
		}

		synchronized (PicDetailManager.this) {
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

			// Replaces rather than appends: for example, calling with newsId 7 and three entities
			// first drops all old rows whose newsId is 7, then inserts three rows. The delete
			// matches on the newsId argument, while each inserted row takes its newsId from its
			// own entity.
			db.execSQL("delete  from picDetail where newsId = " + newsId);

			for (int i = 0; i < picDetailList.size(); i++) {
				ContentValues cv = new ContentValues();
				cv.put("newsId", picDetailList.get(i).getNewsId());
				cv.put("picId", picDetailList.get(i).getPicId());
				cv.put("title", picDetailList.get(i).getTitle());
				cv.put("picUrl", picDetailList.get(i).getPicUrl());
				cv.put("intro", picDetailList.get(i).getIntro());
				cv.put("orderId", picDetailList.get(i).getOrderId());

				db.insert("picDetail", null, cv);
			}

			close();
		}
	}

	/**
	 * Adds one row with no existence check; updatePicDetailEntity calls this only when no row with
	 * the same picId is found.
	 */
	public void insertPicDetailEntity(PicDetailEntity picDetailEntity) {
		synchronized (PicDetailManager.this) {
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

			ContentValues cv = new ContentValues();
			cv.put("newsId", picDetailEntity.getNewsId());
			cv.put("picId", picDetailEntity.getPicId());
			cv.put("title", picDetailEntity.getTitle());
			cv.put("picUrl", picDetailEntity.getPicUrl());
			cv.put("intro", picDetailEntity.getIntro());
			cv.put("orderId", picDetailEntity.getOrderId());

			db.insert("picDetail", null, cv);

			close();
		}
	}

	/**
	 * Returns the first row whose picId matches, or null when none does; the finally block closes
	 * the cursor and the helper even if reading a column throws.
	 */
	public PicDetailEntity getPicDetailEntityFromDb(int picId) {
		PicDetailEntity picDetailEntity = null;
		synchronized (PicDetailManager.this) {
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

			Cursor cursor = db.rawQuery(
					"select * from picDetail where picId = " + picId, null);

			try {
				if (cursor.moveToFirst()) {
					picDetailEntity = new PicDetailEntity();

					picDetailEntity.setNewsId(cursor.getInt(cursor
							.getColumnIndex("newsId")));
					picDetailEntity.setPicId(cursor.getInt(cursor
							.getColumnIndex("picId")));
					picDetailEntity.setTitle(cursor.getString(cursor
							.getColumnIndex("title")));
					picDetailEntity.setPicUrl(cursor.getString(cursor
							.getColumnIndex("picUrl")));
					picDetailEntity.setIntro(cursor.getString(cursor
							.getColumnIndex("intro")));
					picDetailEntity.setOrderId(cursor.getInt(cursor
							.getColumnIndex("orderId")));
				}
			} finally {
				cursor.close();
				close();
			}

			return picDetailEntity;
		}
	}

	public void updatePicDetailEntity(PicDetailEntity picDetailEntity) {
		synchronized (PicDetailManager.this) {
			// The lookup closes the helper in its finally block, so the update branch below calls
			// getWritableDatabase again before writing.
			PicDetailEntity oldPicDetailEntity = getPicDetailEntityFromDb(picDetailEntity
					.getPicId());

			if (oldPicDetailEntity == null) {
				insertPicDetailEntity(picDetailEntity);
			} else {
				SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

				ContentValues cv = new ContentValues();
				cv.put("newsId", picDetailEntity.getNewsId());
				cv.put("picId", picDetailEntity.getPicId());
				cv.put("title", picDetailEntity.getTitle());
				cv.put("picUrl", picDetailEntity.getPicUrl());
				cv.put("intro", picDetailEntity.getIntro());
				cv.put("orderId", picDetailEntity.getOrderId());

				// Rewrites all six columns of every row with this picId, with picId bound as a
				// string argument.
				db.update("picDetail", cv, "picId = ?",
						new String[] { picDetailEntity.getPicId() + "", });

				close();
			}
		}
	}

	/**
	 * Returns the rows for one news item sorted by orderId ascending, or an empty list (not null)
	 * when none match.
	 */
	public List<PicDetailEntity> getPicDetailListFromDb(int newsId) {
		ZxnewsLog.d(TAG, "In getPicDetailListFromDb newsId = " + newsId);

		List<PicDetailEntity> picDetailEntityList = new ArrayList<PicDetailEntity>();

		synchronized (PicDetailManager.this) {
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

			Cursor cursor = db
					.rawQuery("select * from picDetail where newsId = "
							+ newsId + " order by orderId", null);

			try {
				while (cursor.moveToNext()) {
					PicDetailEntity picDetailEntity = new PicDetailEntity();

					picDetailEntity.setNewsId(cursor.getInt(cursor
							.getColumnIndex("newsId")));
					picDetailEntity.setPicId(cursor.getInt(cursor
							.getColumnIndex("picId")));
					picDetailEntity.setTitle(cursor.getString(cursor
							.getColumnIndex("title")));
					picDetailEntity.setPicUrl(cursor.getString(cursor
							.getColumnIndex("picUrl")));
					picDetailEntity.setIntro(cursor.getString(cursor
							.getColumnIndex("intro")));
					picDetailEntity.setOrderId(cursor.getInt(cursor
							.getColumnIndex("orderId")));

					picDetailEntityList.add(picDetailEntity);
				}
			} finally {
				cursor.close();
				close();
			}
		}

		return picDetailEntityList;
	}
}
