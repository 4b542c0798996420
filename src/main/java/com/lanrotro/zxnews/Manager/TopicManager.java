package com.lanrotro.zxnews.Manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanrotro.zxnews.Bean.TopicEntity;
import com.lanrotro.zxnews.Database.DBOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the "topics" table. Every public method locks on this instance and calls close()
 * before returning, so no database handle is kept between calls.
 */
public class TopicManager {
    private DBOpenHelper dbOpenHelper;

    public TopicManager(Context context) {
        dbOpenHelper = new DBOpenHelper(context);
    }

    public void close() {
        dbOpenHelper.close();
    }

    public void clear() {
        synchronized (this) {
            SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
            database.delete("topics", null, null);
            close();
        }
    }

    /**
     * Replaces the whole table with the given list. A null or empty list returns at once and
     * leaves the stored rows untouched. It does not clear them.
     */
    public void insertTopicListToDb(List<TopicEntity> topicEntityList) {
        if (topicEntityList != null && topicEntityList.size() > 0) {
            synchronized (this) {
                SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
                // Old rows go first, so after this call the table holds exactly the rows of the
                // list, in list order.
                database.delete("topics", null, null);
                for (int i = 0 ; i < topicEntityList.size(); i ++){
                    ContentValues cv = new ContentValues();
                    cv.put("topicId",topicEntityList.get(i).getTopicId());
                    cv.put("title",topicEntityList.get(i).getTitle());
                    cv.put("intro",topicEntityList.get(i).getIntro());
                    cv.put("url", topicEntityList.get(i).getUrl());
                    // The column is spelled "clickCtn" here and in both readers. A rename must
                    // change all of them together.
                    cv.put("clickCtn", topicEntityList.get(i).getClickCnt());
                    cv.put("addDate", topicEntityList.get(i).getAddDate());
                    cv.put("picUrl", topicEntityList.get(i).getPicUrl());
                    cv.put("isRead", topicEntityList.get(i).getIsRead());
                    database.insert("topics", null, cv);
                }
                close();
            }
        }
    }

    // insert
    public void insertTopicEntity(TopicEntity topicEntity) {
        synchronized (this) {
            SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("topicId",topicEntity.getTopicId());
            cv.put("title",topicEntity.getTitle());
            cv.put("intro",topicEntity.getIntro());
            cv.put("url", topicEntity.getUrl());
            cv.put("clickCtn", topicEntity.getClickCnt());
            cv.put("addDate", topicEntity.getAddDate());
            cv.put("picUrl", topicEntity.getPicUrl());
            cv.put("isRead", topicEntity.getIsRead());
            database.insert("topics", null, cv);
            close();
        }
    }

    // select
    public TopicEntity getTopicEntityFromDb(int topiId) {
        synchronized (this) {
            SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
            // The id is an int, so the concatenated SQL only ever holds a plain number.
            Cursor cursor = database.rawQuery("select * from topics where topicId = " + topiId, null);
            TopicEntity topicEntity = null;
            try {
                // Only the first matching row is read. Null is returned when none matches.
                if (cursor.moveToFirst()) {
                    topicEntity = new TopicEntity();
                    topicEntity.setTopicId(cursor.getInt(cursor.getColumnIndex("topicId")));
                    topicEntity.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    topicEntity.setIntro(cursor.getString(cursor.getColumnIndex("intro")));
                    topicEntity.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                    topicEntity.setClickCnt(cursor.getString(cursor.getColumnIndex("clickCtn")));
                    topicEntity.setAddDate(cursor.getString(cursor.getColumnIndex("addDate")));
                    topicEntity.setPicUrl(cursor.getString(cursor.getColumnIndex("picUrl")));
                    topicEntity.setIsRead(cursor.getInt(cursor.getColumnIndex("isRead")));
                }
            } finally {
                cursor.close();
                close();
            }
            return topicEntity;
        }
    }

    // update
    public void updateTopicEntity(TopicEntity topicEntity) {
        synchronized (this) {
            // The lock is reentrant, so nesting the same monitor here does not block. This call
            // closes the helper before the update below reopens the database.
            TopicEntity oldTopicEntity = getTopicEntityFromDb(topicEntity.getTopicId());
            if (oldTopicEntity == null) {
                insertTopicEntity(topicEntity);
            } else {
                SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("topicId",topicEntity.getTopicId());
                cv.put("title",topicEntity.getTitle());
                cv.put("intro",topicEntity.getIntro());
                cv.put("url", topicEntity.getUrl());
                cv.put("clickCtn", topicEntity.getClickCnt());
                cv.put("addDate", topicEntity.getAddDate());
                cv.put("picUrl", topicEntity.getPicUrl());
                cv.put("isRead", topicEntity.getIsRead());
                // The id is turned into a String because selection arguments are bound as strings.
                // Example: 42 becomes "42".
                database.update("topics", cv, "topicId = ?", new String[]{"" + topicEntity.getTopicId()});
                close();
            }
        }
    }

    // select
    public List<TopicEntity> getTopicEntityListFromDb() {
        // Stays empty, never null, when the table has no rows.
        List<TopicEntity> TopicEntityList = new ArrayList<TopicEntity>();
        synchronized (this) {
            SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
            Cursor cursor = database.rawQuery("select * from topics ", null);
            try {
                while (cursor.moveToNext()) {
                    TopicEntity topicEntity = new TopicEntity();
                    topicEntity.setTopicId(cursor.getInt(cursor.getColumnIndex("topicId")));
                    topicEntity.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    topicEntity.setIntro(cursor.getString(cursor.getColumnIndex("intro")));
                    topicEntity.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                    topicEntity.setClickCnt(cursor.getString(cursor.getColumnIndex("clickCtn")));
                    topicEntity.setAddDate(cursor.getString(cursor.getColumnIndex("addDate")));
                    topicEntity.setPicUrl(cursor.getString(cursor.getColumnIndex("picUrl")));
                    topicEntity.setIsRead(cursor.getInt(cursor.getColumnIndex("isRead")));
                    TopicEntityList.add(topicEntity);
                }
            } finally {
                cursor.close();
                close();
            }
            return TopicEntityList;
        }
    }
}
