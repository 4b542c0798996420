/*
 * Keeps a local copy of news items in the news table of the DBOpenHelper database and turns rows
 * back into NewsEntity objects. Items are grouped by classId: a whole class can be replaced at
 * once, read back in full, or filtered by displayType. Single items are looked up and upserted by
 * newsId. Each data method takes the instance lock, opens the database with getWritableDatabase
 * and closes the helper before returning, so no connection stays open between calls. Some methods
 * call others while holding the lock, which works because Java monitors are reentrant.
 */
package com.lanrotro.zxnews.Manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanrotro.zxnews.Bean.NewsEntity;
import com.lanrotro.zxnews.Database.DBOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class NewsManager {

    /**
     * Owned by this manager; each data method opens its database and closes it again.
     */
    private DBOpenHelper dbOpenHelper;

    public NewsManager(Context context) {
        dbOpenHelper = new DBOpenHelper(context);
    }

    public void close(){
        dbOpenHelper.close();
    }

    /**
     * Empties the news table for all classes.
     */
    public void clear() {
        synchronized (this) {
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            db.delete("news", null, null);
            this.close();
        }
    }

    /**
     * count(*) always returns exactly one row, so moveToFirst needs no check. An empty table gives
     * 0.
     */
    public long getNewsCountInDb() {
        long count = 0;
        synchronized (this) {
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            Cursor cursor = db.rawQuery("select count(*) from news", null);
            try {
                cursor.moveToFirst();
                count = cursor.getLong(0);
            } finally {
                cursor.close();
                this.close();
            }
        }
        return count;
    }



    /**
     * Replaces the stored items of one class: the old rows for classId are deleted, then each list
     * item is inserted. A null or empty list changes nothing, so the old rows stay when no items
     * are given. The delete uses the classId argument, while each inserted row takes its entity's
     * own classId.
     */
    public void insertNewsListToDb(int classId,List<NewsEntity> newsEntityList) {
        if ((newsEntityList != null) && (newsEntityList.size() > 0)) {
            synchronized (this) {
                SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

                //必须先把之前的从数据库中删除掉
                db.delete("news", "classId = ?", new String[]{classId + ""});

                // Inserts run one by one in list order, each with the same eleven columns as
                // insertNewsEntity.
                for (int i = 0; i < newsEntityList.size(); i++) {
                    ContentValues cv = new ContentValues();
                    cv.put("newsId", newsEntityList.get(i).getNewsId());
                    cv.put("classId", newsEntityList.get(i).getClassId());
                    cv.put("displayType", newsEntityList.get(i).getDisplayType());
                    cv.put("isRead", newsEntityList.get(i).getIsRead());
                    cv.put("title", newsEntityList.get(i).getTitle());
                    cv.put("picUrl", newsEntityList.get(i).getPicUrl());
                    cv.put("url", newsEntityList.get(i).getUrl());
                    cv.put("intro", newsEntityList.get(i).getIntro());
                    cv.put("reply", newsEntityList.get(i).getReply());
                    cv.put("clickCnt", newsEntityList.get(i).getClickCnt());
                    cv.put("showType", newsEntityList.get(i).getShowType());

                    db.insert("news", null, cv);
                }
                this.close();
            }
        }
    }

    /**
     * Adds one row with no duplicate check. updateNewsEntity is the path that checks for the
     * newsId first.
     */
    public void insertNewsEntity(NewsEntity newsEntity){

        synchronized (this) {
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("newsId", newsEntity.getNewsId());
            cv.put("classId", newsEntity.getClassId());
            cv.put("displayType", newsEntity.getDisplayType());
            cv.put("isRead", newsEntity.getIsRead());
            cv.put("title", newsEntity.getTitle());
            cv.put("picUrl", newsEntity.getPicUrl());
            cv.put("url", newsEntity.getUrl());
            cv.put("intro", newsEntity.getIntro());
            cv.put("reply", newsEntity.getReply());
            cv.put("clickCnt", newsEntity.getClickCnt());
            cv.put("showType", newsEntity.getShowType());

            db.insert("news", null, cv);
            this.close();

        }
    }

    /**
     * Returns the first row with this newsId, or null when there is none. The int is written into
     * the SQL text, so 42 gives where newsId = 42.
     */
    public NewsEntity getNewsEntityFromDb(int newsId){
        NewsEntity newsEntity = null;
        synchronized (this) {
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

            Cursor cursor = db.rawQuery("select * from news where newsId = " + newsId, null);
            try {
                if (cursor.moveToFirst()) {
                    newsEntity = new NewsEntity();
                    newsEntity.setNewsId(cursor.getInt(cursor.getColumnIndex("newsId")));
                    newsEntity.setClassId(cursor.getInt(cursor.getColumnIndex("classId")));
                    newsEntity.setDisplayType(cursor.getInt(cursor.getColumnIndex("displayType")));
                    newsEntity.setIsRead(cursor.getInt(cursor.getColumnIndex("isRead")));
                    newsEntity.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    newsEntity.setPicUrl(cursor.getString(cursor.getColumnIndex("picUrl")));
                    newsEntity.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                    newsEntity.setIntro(cursor.getString(cursor.getColumnIndex("intro")));
                    newsEntity.setReply(cursor.getString(cursor.getColumnIndex("reply")));
                    newsEntity.setClickCnt(cursor.getInt(cursor.getColumnIndex("clickCnt")));
                    newsEntity.setShowType(cursor.getInt(cursor.getColumnIndex("showType")));
                }
            } finally {
                cursor.close();
                this.close();
            }
        }
        return newsEntity;
    }

    /**
     * Upsert by newsId: inserts when no row exists, otherwise rewrites every column of each row
     * with that newsId. The lookup closes the helper, so getWritableDatabase in the else branch
     * opens it again. Holding the lock across both steps keeps other threads using this instance
     * from acting in between.
     */
    public void updateNewsEntity(NewsEntity newsEntity){
        NewsEntity oldNewsEntity = null;
        synchronized (this){
            oldNewsEntity = this.getNewsEntityFromDb(newsEntity.getNewsId());
            if(oldNewsEntity == null){
                this.insertNewsEntity(newsEntity);
            }else{
                SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("newsId", newsEntity.getNewsId());
                cv.put("classId", newsEntity.getClassId());
                cv.put("displayType", newsEntity.getDisplayType());
                cv.put("isRead", newsEntity.getIsRead());
                cv.put("title", newsEntity.getTitle());
                cv.put("picUrl", newsEntity.getPicUrl());
                cv.put("url", newsEntity.getUrl());
                cv.put("intro", newsEntity.getIntro());
                cv.put("reply", newsEntity.getReply());
                cv.put("clickCnt", newsEntity.getClickCnt());
                cv.put("showType", newsEntity.getShowType());
                db.update("news", cv, "newsId = ?", new String[]{newsEntity.getNewsId() + ""});

                this.close();
            }
        }
    }



    /**
     * All rows of one class, in whatever order SQLite returns them since no order by is given. No
     * match gives an empty list.
     */
    public List<NewsEntity> getNewsEntityListFromDb(int classId){
        List<NewsEntity> newsEntityList = new ArrayList<NewsEntity>();
        synchronized (this) {
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

            Cursor cursor = db.rawQuery("select * from news where classId = " + classId, null);
            try {
                // moveToNext starts before the first row, so each row is visited once and an empty
                // result skips the loop.
                while (cursor.moveToNext()) {
                    NewsEntity newsEntity = new NewsEntity();
                    newsEntity.setNewsId(cursor.getInt(cursor.getColumnIndex("newsId")));
                    newsEntity.setClassId(cursor.getInt(cursor.getColumnIndex("classId")));
                    newsEntity.setDisplayType(cursor.getInt(cursor.getColumnIndex("displayType")));
                    newsEntity.setIsRead(cursor.getInt(cursor.getColumnIndex("isRead")));
                    newsEntity.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    newsEntity.setPicUrl(cursor.getString(cursor.getColumnIndex("picUrl")));
                    newsEntity.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                    newsEntity.setIntro(cursor.getString(cursor.getColumnIndex("intro")));
                    newsEntity.setReply(cursor.getString(cursor.getColumnIndex("reply")));
                    newsEntity.setClickCnt(cursor.getInt(cursor.getColumnIndex("clickCnt")));
                    newsEntity.setShowType(cursor.getInt(cursor.getColumnIndex("showType")));

                    newsEntityList.add(newsEntity);

                }
            } finally {
                cursor.close();
                this.close();
            }
        }
        return newsEntityList;
    }

    /**
     * Rows of one class with a given displayType, filtered further in Java when displayType is 0.
     */
    public List<NewsEntity> getNewsEntityListFromDb(int classId,int displayType){
        List<NewsEntity> newEntityList = new ArrayList<NewsEntity>();
        synchronized (this) {
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

            Cursor cursor = db.rawQuery("select * from news where classId = " + classId + " and displayType = " + displayType, null);
            try {
                while (cursor.moveToNext()) {
                    NewsEntity newsEntity = new NewsEntity();
                    newsEntity.setNewsId(cursor.getInt(cursor.getColumnIndex("newsId")));
                    newsEntity.setClassId(cursor.getInt(cursor.getColumnIndex("classId")));
                    newsEntity.setDisplayType(cursor.getInt(cursor.getColumnIndex("displayType")));
                    newsEntity.setIsRead(cursor.getInt(cursor.getColumnIndex("isRead")));
                    newsEntity.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    newsEntity.setPicUrl(cursor.getString(cursor.getColumnIndex("picUrl")));
                    newsEntity.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                    newsEntity.setIntro(cursor.getString(cursor.getColumnIndex("intro")));
                    newsEntity.setReply(cursor.getString(cursor.getColumnIndex("reply")));
                    newsEntity.setClickCnt(cursor.getInt(cursor.getColumnIndex("clickCnt")));
                    newsEntity.setShowType(cursor.getInt(cursor.getColumnIndex("showType")));

                    // For displayType 0, only rows whose showType is also 0 are kept. For example,
                    // three matching rows with showType 0, 1 and 0 give a list of two. Any other
                    // displayType keeps every matching row.
                    if((displayType == 0) && (newsEntity.getShowType() != 0)){
                        continue;
                    }
                    newEntityList.add(newsEntity);

                }
            } finally {
                cursor.close();
                this.close();
            }
        }
        return newEntityList;
    }

}
