package com.lanrotro.zxnews.Manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanrotro.zxnews.Bean.BigDataEntity;
import com.lanrotro.zxnews.Database.DBOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes BigDataEntity rows in the bigData table. Every method works under this object's
 * lock and closes the helper before returning, so no connection stays open between calls.
 */
public class BigDataManager {
    private DBOpenHelper dbOpenHelper;

    public BigDataManager(Context context){
        this.dbOpenHelper = new DBOpenHelper(context);
    }

    /**
     * Closes the helper; the next getWritableDatabase call opens a fresh connection, so the other
     * methods can call this after each operation.
     */
    public void close(){
        this.dbOpenHelper.close();
    }

    /**
     * Deletes every bigData row, whatever its classId or newsType.
     */
    public void clear(){
        synchronized (this){
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            db.delete("bigData", null, null);
            close();
        }
    }

    /**
     * Replaces the rows for one classId and newsType pair: the old rows are deleted first, then
     * each entity is inserted. A null or empty list returns before the delete, so existing rows
     * survive an empty result.
     */
    public void insertBigDataListToDb(int classId, int newsType, List<BigDataEntity> bigDataEntityList){
        if (bigDataEntityList != null && bigDataEntityList.size() > 0){
            synchronized (this){
                SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
                db.execSQL("delete from bigData where classId = " + classId + " and newsType = " + newsType);
                for (int i = 0; i < bigDataEntityList.size(); i++){
                    ContentValues cv = new ContentValues();
                    cv.put("newsId", bigDataEntityList.get(i).getNewsId());
                    // Each row keeps the entity's own classId and newsType, not the method
                    // arguments. An entity carrying other values is stored under those values, and
                    // the next call for this pair will not delete it.
                    cv.put("classId", bigDataEntityList.get(i).getClassId());
                    cv.put("isRead", bigDataEntityList.get(i).getIsRead());
                    cv.put("title", bigDataEntityList.get(i).getTitle());
                    cv.put("picUrl", bigDataEntityList.get(i).getPicUrl());
                    cv.put("addDate", bigDataEntityList.get(i).getAddDate());
                    cv.put("url", bigDataEntityList.get(i).getUrl());
                    cv.put("intro", bigDataEntityList.get(i).getIntro());
                    cv.put("newsType", bigDataEntityList.get(i).getNewsType());
                    db.insert("bigData", null, cv);
                }
                close();
            }
        }
    }

    /**
     * Appends without checking for an existing newsId; updateBigDataEntity is the insert-or-update
     * path.
     */
    public void insertBigDataEntity(BigDataEntity bigDataEntity){
        synchronized (this){
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("newsId", bigDataEntity.getNewsId());
            cv.put("classId", bigDataEntity.getClassId());
            cv.put("isRead", bigDataEntity.getIsRead());
            cv.put("title", bigDataEntity.getTitle());
            cv.put("picUrl", bigDataEntity.getPicUrl());
            cv.put("addDate", bigDataEntity.getAddDate());
            cv.put("url", bigDataEntity.getUrl());
            cv.put("intro", bigDataEntity.getIntro());
            cv.put("newsType", bigDataEntity.getNewsType());
            db.insert("bigData", null, cv);
            close();
        }
    }

    /**
     * Returns the first row with this newsId, or null when there is none.
     */
    public BigDataEntity getBigDataEntityFromDb(int newsId){
        BigDataEntity bigDataEntity = null;
        synchronized (this){
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            Cursor c             = db.rawQuery("select * from bigData where newsId = " + newsId, null);
            try {
                if (c.moveToFirst()) {
                    bigDataEntity = new BigDataEntity();
                    bigDataEntity.setNewsId(c.getInt(c.getColumnIndex("newsId")));
                    bigDataEntity.setClassId(c.getInt(c.getColumnIndex("classId")));
                    bigDataEntity.setIsRead(c.getInt(c.getColumnIndex("isRead")));
                    bigDataEntity.setTitle(c.getString(c.getColumnIndex("title")));
                    bigDataEntity.setPicUrl(c.getString(c.getColumnIndex("picUrl")));
                    bigDataEntity.setAddDate(c.getString(c.getColumnIndex("addDate")));
                    bigDataEntity.setUrl(c.getString(c.getColumnIndex("url")));
                    bigDataEntity.setIntro(c.getString(c.getColumnIndex("intro")));
                    bigDataEntity.setNewsType(c.getInt(c.getColumnIndex("newsType")));
                }
            } finally {
                c.close();
                close();
            }
        }
        return bigDataEntity;
    }

    /**
     * Insert-or-update keyed by newsId. The nested calls take this same lock again, which Java
     * monitors allow, so no other thread can write between the lookup and the write.
     */
    public void updateBigDataEntity(BigDataEntity bigDataEntity){
        synchronized (this){
            BigDataEntity oldBigDataEntity = getBigDataEntityFromDb(bigDataEntity.getNewsId());
            if (oldBigDataEntity == null){
                insertBigDataEntity(bigDataEntity);
            }
            else{
                // The lookup above already closed the helper, so this reopens the database.
                SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("newsId", bigDataEntity.getNewsId());
                cv.put("classId", bigDataEntity.getClassId());
                cv.put("isRead", bigDataEntity.getIsRead());
                cv.put("title", bigDataEntity.getTitle());
                cv.put("picUrl", bigDataEntity.getPicUrl());
                cv.put("addDate", bigDataEntity.getAddDate());
                cv.put("url", bigDataEntity.getUrl());
                cv.put("intro", bigDataEntity.getIntro());
                cv.put("newsType", bigDataEntity.getNewsType());
                // Overwrites every column of every row that shares this newsId.
                db.update("bigData", cv, "newsId = ?", new String[]{("" + bigDataEntity.getNewsId())});
                close();
            }
        }
    }

    /**
     * Returns all rows of one classId across every newsType. Gives an empty list, never null, when
     * no rows match.
     */
    public List<BigDataEntity> getBigDataEntityListFromDb(int classId){
        List<BigDataEntity> bigDataEntityList = new ArrayList<>();
        synchronized (this){
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            Cursor c             = db.rawQuery("select * from bigData where classId = " + classId, null);
            try
            {
                while (c.moveToNext())
                {
                    BigDataEntity bigDataEntity = new BigDataEntity();
                    bigDataEntity.setNewsId(c.getInt(c.getColumnIndex("newsId")));
                    bigDataEntity.setClassId(c.getInt(c.getColumnIndex("classId")));
                    bigDataEntity.setIsRead(c.getInt(c.getColumnIndex("isRead")));
                    bigDataEntity.setTitle(c.getString(c.getColumnIndex("title")));
                    bigDataEntity.setPicUrl(c.getString(c.getColumnIndex("picUrl")));
                    bigDataEntity.setAddDate(c.getString(c.getColumnIndex("addDate")));
                    bigDataEntity.setUrl(c.getString(c.getColumnIndex("url")));
                    bigDataEntity.setIntro(c.getString(c.getColumnIndex("intro")));
                    bigDataEntity.setNewsType(c.getInt(c.getColumnIndex("newsType")));
                    bigDataEntityList.add(bigDataEntity);
                }
            } finally {
                c.close();
                close();
            }
        }
        return bigDataEntityList;
    }

    /**
     * Returns the rows that match both classId and newsType, or an empty list when none match.
     */
    public List<BigDataEntity> getBigDataEntityListFromDb(int classId, int newsType){
        List<BigDataEntity> bigDataEntityList = new ArrayList<>();
        synchronized (this){
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            Cursor c             = db.rawQuery("select * from bigData where classId = " + classId + " and newsType = " + newsType, null);
            try
            {
                while (c.moveToNext())
                {
                    BigDataEntity bigDataEntity = new BigDataEntity();
                    bigDataEntity.setNewsId(c.getInt(c.getColumnIndex("newsId")));
                    bigDataEntity.setClassId(c.getInt(c.getColumnIndex("classId")));
                    bigDataEntity.setIsRead(c.getInt(c.getColumnIndex("isRead")));
                    bigDataEntity.setTitle(c.getString(c.getColumnIndex("title")));
                    bigDataEntity.setPicUrl(c.getString(c.getColumnIndex("picUrl")));
                    bigDataEntity.setAddDate(c.getString(c.getColumnIndex("addDate")));
                    bigDataEntity.setUrl(c.getString(c.getColumnIndex("url")));
                    bigDataEntity.setIntro(c.getString(c.getColumnIndex("intro")));
                    bigDataEntity.setNewsType(c.getInt(c.getColumnIndex("newsType")));
                    bigDataEntityList.add(bigDataEntity);
                }
            } finally {
                c.close();
                close();
            }
        }
        return bigDataEntityList;
    }
}
