/*
 * Stores and looks up favorite entries in the "favorite" table of the DBOpenHelper database,
 * turning each row into a FavoriteEntity. Rows are matched by the pair of type and newsId, so
 * these two values act as the lookup key for reads, upserts and deletes. Each data operation takes
 * the instance lock, opens the database through getWritableDatabase and closes the helper before
 * it returns. As a result nothing stays open between calls, and callers need no open or close step
 * of their own.
 */
package com.lanrotro.zxnews.Manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanrotro.zxnews.Bean.FavoriteEntity;
import com.lanrotro.zxnews.Database.DBOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class FavoriteManager {
    /**
     * Distinct codes for the type column. Lookups always pair type with newsId, so a favorite for
     * newsId 5 under type 0 is a different row from newsId 5 under type 1.
     */
    public static final int TYPE_NEWS = 0;
    public static final int TYPE_TOPIC = 1;
    public static final int TYPE_BIG_DATA = 2;
    private DBOpenHelper dbOpenHelper;

    public FavoriteManager(Context context) {
        dbOpenHelper = new DBOpenHelper(context);
    }

    /**
     * Closes the helper's database. Every data method calls this itself, and the next
     * getWritableDatabase call opens the database again.
     */
    public void close(){
        dbOpenHelper.close();
    }

    /**
     * A null where clause matches all rows, so this empties the favorite table for every type.
     */
    public void clear() {
        synchronized (this) {
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            db.delete("favorite", null, null);
            this.close();
        }
    }

    /**
     * Returns all favorites, highest _id first. An empty table yields an empty list, never null.
     */
    public List<FavoriteEntity> getFavEntityListFromDb() {
        List<FavoriteEntity> favoriteEntityList = new ArrayList<>();
        synchronized (this) {
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            Cursor cursor = db.rawQuery("select * from favorite order by _id desc", null);
            try {
                // moveToNext starts before the first row, so the loop visits each row once and
                // does not run at all on an empty result.
                while (cursor.moveToNext()) {
                    FavoriteEntity favoriteEntity = new FavoriteEntity();
                    favoriteEntity.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    favoriteEntity.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    favoriteEntity.setNewsId(cursor.getInt(cursor.getColumnIndex("newsId")));
                    favoriteEntity.setShowType(cursor.getInt(cursor.getColumnIndex("showType")));
                    favoriteEntity.setNewsTitle(cursor.getString(cursor.getColumnIndex("newsTitle")));
                    favoriteEntity.setNewsUrl(cursor.getString(cursor.getColumnIndex("newsUrl")));

                    favoriteEntityList.add(favoriteEntity);
                }
            } finally {
                cursor.close();
                this.close();
            }
        }

        return favoriteEntityList;
    }


    /**
     * Adds a row without checking for an existing type and newsId pair. updateNewsFavorite is the
     * path that looks one up first.
     */
    public void insertFavorite(FavoriteEntity favoriteEntity) {
        synchronized (this) {
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("type", favoriteEntity.getType());
            cv.put("newsId", favoriteEntity.getNewsId());
            cv.put("showType", favoriteEntity.getShowType());
            cv.put("newsTitle", favoriteEntity.getNewsTitle());
            cv.put("newsUrl", favoriteEntity.getNewsUrl());

            db.insert("favorite", null, cv);
            this.close();
        }
    }

    /**
     * Returns the first row matching type and newsId, or null when none matches. The bound
     * arguments are strings, so type 1 and newsId 42 become "1" and "42".
     */
    public FavoriteEntity getFavoriteFromDb(int type, int newsId) {
        FavoriteEntity favoriteEntity = null;
        synchronized (this) {
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            String str[] = {String.valueOf(type), String.valueOf(newsId)};
            Cursor cursor = db.rawQuery("select * from favorite where type=? and newsId =?", str);
            try {
                if (cursor.moveToFirst()) {
                    favoriteEntity = new FavoriteEntity();
                    favoriteEntity.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    favoriteEntity.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    favoriteEntity.setNewsId(cursor.getInt(cursor.getColumnIndex("newsId")));
                    favoriteEntity.setShowType(cursor.getInt(cursor.getColumnIndex("showType")));
                    favoriteEntity.setNewsTitle(cursor.getString(cursor.getColumnIndex("newsTitle")));
                    favoriteEntity.setNewsUrl(cursor.getString(cursor.getColumnIndex("newsUrl")));
                }
            } finally {
                cursor.close();
                this.close();
            }
        }
        return favoriteEntity;
    }

    /**
     * Inserts when no row has the entity's type and newsId, otherwise overwrites every matching
     * row with the entity's fields. The nested calls re-enter the same monitor, which Java allows,
     * so no other thread using this instance can act between the lookup and the write.
     * getFavoriteFromDb closes the helper, so getWritableDatabase in the else branch opens it
     * again.
     */
    public void updateNewsFavorite(FavoriteEntity favoriteEntity) {
        synchronized (this) {
            FavoriteEntity oldFavoriteEntity = this.getFavoriteFromDb(favoriteEntity.getType(),favoriteEntity.getNewsId());
            if(oldFavoriteEntity == null){
                this.insertFavorite(favoriteEntity);
            }else{
                SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("type", favoriteEntity.getType());
                cv.put("newsId", favoriteEntity.getNewsId());
                cv.put("showType", favoriteEntity.getShowType());
                cv.put("newsTitle", favoriteEntity.getNewsTitle());
                cv.put("newsUrl", favoriteEntity.getNewsUrl());

                db.update("favorite", cv, "type=? and newsId =?",
                        new String[]{favoriteEntity.getType() + "", favoriteEntity.getNewsId() + ""});
                this.close();

            }
        }
    }

    /**
     * Only existence is checked. The result becomes true once a matching row is found, and no
     * columns are read.
     */
    public boolean isNewsHasFavorite(int type, int newsId) {
        boolean result = false;
        synchronized (this) {
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            String str[] = {String.valueOf(type), String.valueOf(newsId)};
            Cursor cursor = db.rawQuery("select * from favorite where type=? and newsId =?", str);
            try {
                if (cursor.moveToFirst()) {
                    result = true;
                }
            } finally {
                cursor.close();
                this.close();
            }
        }
        return result;
    }

    /**
     * Only the entity's type and newsId are used. Every row with that pair is removed, and when
     * nothing matches, nothing is deleted.
     */
    public void deleteFavorite(FavoriteEntity favoriteEntity){
        synchronized (this) {
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            String str[] = {String.valueOf(favoriteEntity.getType()), String.valueOf(favoriteEntity.getNewsId())};
            db.delete("favorite", "type=? and newsId =?", str);
            this.close();
        }
    }
}
