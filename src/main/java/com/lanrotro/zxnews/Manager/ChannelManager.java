/*
 * Stores and reads two channel tables, "channels" and "bdChannels", in a SQLite database reached
 * through one DBOpenHelper. Each public method locks on this manager, asks the helper for a
 * writable database, runs its statement, and closes the helper before it returns, so no connection
 * stays open between calls and the next call reopens it. The update methods first look the row up
 * by classId and insert when none is found, so callers can use them as insert-or-update. Reads
 * build new entity objects, and the list queries sort by orderId.
 */
package com.lanrotro.zxnews.Manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanrotro.zxnews.Bean.BdChannelEntity;
import com.lanrotro.zxnews.Bean.ChannelEntity;
import com.lanrotro.zxnews.Database.DBOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class ChannelManager {
    /**
     * Single helper shared by all methods; it is closed after each operation and reopened by the
     * next getWritableDatabase call.
     */
    private DBOpenHelper dbOpenHelper;

    public ChannelManager(Context context){
        this.dbOpenHelper = new DBOpenHelper(context);
    }

    /**
     * Closes the helper's database. Every method here calls it before returning, and a later
     * getWritableDatabase reopens it.
     */
    public void close(){
        this.dbOpenHelper.close();
    }

    /**
     * Deletes every row of channels, since a null where clause matches all rows.
     */
    public void clearChannels(){
        synchronized (this){
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            db.delete("channels", null, null);
            close();
        }
    }

    /**
     * count(*) always yields exactly one row, so moveToFirst succeeds and column 0 holds the
     * total, e.g. 0 for an empty table. The finally block closes the cursor and the helper only
     * after the value has been read.
     */
    public long getChannelCountInDb(){
        synchronized (this){
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            Cursor c             = db.rawQuery("select count(*) from channels", null);
            try {
                c.moveToFirst();
                return c.getLong(0);
            } finally {
                c.close();
                close();
            }
        }
    }

    /**
     * Inserts each entity as a new row in list order; null or empty input returns without opening
     * the database. Unlike updateChannel, no lookup for an existing classId happens here.
     */
    public void insertChannelListToDb(List<ChannelEntity> channelEntityList){
        if (channelEntityList != null && channelEntityList.size() > 0) {
            synchronized (this) {
                SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
                for (int i = 0; i < channelEntityList.size(); i++) {
                    ContentValues cv = new ContentValues();
                    cv.put("classId", channelEntityList.get(i).getId());
                    cv.put("name", channelEntityList.get(i).getName());
                    cv.put("orderId", channelEntityList.get(i).getOrderId());
                    // selected is stored exactly as given, but the two list queries below only
                    // match 1 or 0.
                    cv.put("selected", channelEntityList.get(i).getSelected());
                    db.insert("channels", null, cv);
                }
                close();
            }
        }
    }

    /**
     * Inserts one row without checking for an existing classId; updateChannel relies on this for
     * its not-found case.
     */
    public void insertChannel(ChannelEntity channelEntity){
        synchronized (this){
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("classId", channelEntity.getId());
            cv.put("name", channelEntity.getName());
            cv.put("orderId", channelEntity.getOrderId());
            cv.put("selected", channelEntity.getSelected());
            db.insert("channels", null, cv);
            close();
        }
    }

    /**
     * Returns the first row with this classId as a new entity, or null when no row matches.
     */
    public ChannelEntity getChannelFromDb(int classId){
        ChannelEntity channelEntity = null;
        synchronized (this){
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            // classId is an int, so it is appended as digits, e.g. 12 gives "where classId = 12".
            Cursor c             = db.rawQuery("select * from channels where classId = " + classId, null);
            try {
                if (c.moveToFirst()) {
                    channelEntity = new ChannelEntity();
                    channelEntity.setId(c.getInt(c.getColumnIndex("classId")));
                    channelEntity.setName(c.getString(c.getColumnIndex("name")));
                    channelEntity.setOrderId(c.getInt(c.getColumnIndex("orderId")));
                    channelEntity.setSelected(c.getInt(c.getColumnIndex("selected")));
                }
            } finally {
                c.close();
                close();
            }
        }
        return channelEntity;
    }

    /**
     * Insert-or-update keyed by classId. The lookup and the write both run inside this lock, and
     * because Java monitors are reentrant, the nested synchronized blocks in getChannelFromDb and
     * insertChannel do not block.
     */
    public void updateChannel(ChannelEntity channelEntity){
        synchronized (this){
            // getChannelFromDb closes the helper, so the update branch below must fetch the
            // database again.
            ChannelEntity oldChannelEntity = getChannelFromDb(channelEntity.getId());
            if (oldChannelEntity == null){
                insertChannel(channelEntity);
            }
            else{
                SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("classId", channelEntity.getId());
                cv.put("name", channelEntity.getName());
                cv.put("orderId", channelEntity.getOrderId());
                cv.put("selected", channelEntity.getSelected());
                // Every row with this classId is overwritten; the id is passed as text, e.g. 7
                // becomes "7".
                db.update("channels", cv, "classId = ?", new String[]{("" + channelEntity.getId())});
                close();
            }
        }
    }

    /**
     * Returns rows with selected = 1 in ascending orderId; an empty table gives an empty list, not
     * null.
     */
    public List<ChannelEntity> getSelectedChannelList(){
        synchronized (this){
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            Cursor c             = db.rawQuery("select * from channels where selected = 1 order by orderId", null);
            List<ChannelEntity> channelEntityList = new ArrayList<>();
            try
            {
                // The cursor starts before the first row, so moveToNext visits each row once and
                // stops at the end.
                while (c.moveToNext())
                {
                    ChannelEntity channelEntity = new ChannelEntity();
                    channelEntity.setId(c.getInt(c.getColumnIndex("classId")));
                    channelEntity.setName(c.getString(c.getColumnIndex("name")));
                    channelEntity.setOrderId(c.getInt(c.getColumnIndex("orderId")));
                    channelEntity.setSelected(c.getInt(c.getColumnIndex("selected")));
                    channelEntityList.add(channelEntity);
                }
            } finally {
                c.close();
                close();
            }
            return channelEntityList;
        }
    }

    /**
     * Counterpart for selected = 0. A row whose selected holds any other value, e.g. 2, appears in
     * neither list.
     */
    public List<ChannelEntity> getUnSelectedChannelList(){
        synchronized (this){
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            Cursor c             = db.rawQuery("select * from channels where selected = 0 order by orderId", null);
            List<ChannelEntity> channelEntityList = new ArrayList<>();
            try
            {
                while (c.moveToNext())
                {
                    ChannelEntity channelEntity = new ChannelEntity();
                    channelEntity.setId(c.getInt(c.getColumnIndex("classId")));
                    channelEntity.setName(c.getString(c.getColumnIndex("name")));
                    channelEntity.setOrderId(c.getInt(c.getColumnIndex("orderId")));
                    channelEntity.setSelected(c.getInt(c.getColumnIndex("selected")));
                    channelEntityList.add(channelEntity);
                }
            } finally {
                c.close();
                close();
            }
            return channelEntityList;
        }
    }

    /**
     * Same pattern as the channels methods, applied to bdChannels, whose rows carry classId, title
     * and orderId but no selected flag.
     */
    public void clearBdChannels(){
        synchronized (this){
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            db.delete("bdChannels", null, null);
            close();
        }
    }

    /**
     * Single-row count query, read and closed as in getChannelCountInDb.
     */
    public long getBdChannelCountInDb(){
        synchronized (this){
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            Cursor c             = db.rawQuery("select count(*) from bdChannels", null);
            try {
                c.moveToFirst();
                return c.getLong(0);
            } finally {
                c.close();
                close();
            }
        }
    }

    /**
     * Appends each entity as a new bdChannels row in list order; null or empty input does nothing.
     */
    public void insertBdChannelListToDb(List<BdChannelEntity> bdChannelEntityList){
        if (bdChannelEntityList != null && bdChannelEntityList.size() > 0) {
            synchronized (this) {
                SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
                for (int i = 0; i < bdChannelEntityList.size(); i++) {
                    ContentValues cv = new ContentValues();
                    cv.put("classId", bdChannelEntityList.get(i).getClassId());
                    cv.put("title", bdChannelEntityList.get(i).getTitle());
                    cv.put("orderId", bdChannelEntityList.get(i).getOrderId());
                    db.insert("bdChannels", null, cv);
                }
                close();
            }
        }
    }

    /**
     * Plain insert with no existing-row check; updateBdChannel calls it when its lookup finds
     * nothing.
     */
    public void insertBdChannel(BdChannelEntity bdChannelEntity){
        synchronized (this){
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("classId", bdChannelEntity.getClassId());
            cv.put("title", bdChannelEntity.getTitle());
            cv.put("orderId", bdChannelEntity.getOrderId());
            db.insert("bdChannels", null, cv);
            close();
        }
    }

    /**
     * Returns the first bdChannels row with this classId, or null when none matches.
     */
    public BdChannelEntity getBdChannelFromDb(int classId){
        BdChannelEntity bdChannelEntity = null;
        synchronized (this){
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            Cursor c             = db.rawQuery("select * from bdChannels where classId = " + classId, null);
            try {
                if (c.moveToFirst()) {
                    bdChannelEntity = new BdChannelEntity();
                    bdChannelEntity.setClassId(c.getInt(c.getColumnIndex("classId")));
                    bdChannelEntity.setTitle(c.getString(c.getColumnIndex("title")));
                    bdChannelEntity.setOrderId(c.getInt(c.getColumnIndex("orderId")));
                }
            } finally {
                c.close();
                close();
            }
        }
        return bdChannelEntity;
    }

    /**
     * Insert-or-update on bdChannels keyed by classId, with the same reentrant locking as
     * updateChannel.
     */
    public void updateBdChannel(BdChannelEntity bdChannelEntity){
        synchronized (this){
            // This lookup closes the helper, so the update branch opens the database again.
            BdChannelEntity oldBdChannelEntity = getBdChannelFromDb(bdChannelEntity.getClassId());
            if (oldBdChannelEntity == null){
                insertBdChannel(bdChannelEntity);
            }
            else{
                SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("classId", bdChannelEntity.getClassId());
                cv.put("title", bdChannelEntity.getTitle());
                cv.put("orderId", bdChannelEntity.getOrderId());
                db.update("bdChannels", cv, "classId = ?", new String[]{("" + bdChannelEntity.getClassId())});
                close();
            }
        }
    }

    /**
     * Returns all bdChannels rows sorted by orderId. The list is created before locking and is
     * empty when the table has no rows.
     */
    public List<BdChannelEntity> getBdChannelList(){
        List<BdChannelEntity> bdChannelEntityList = new ArrayList<>();
        synchronized (this){
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            Cursor c             = db.rawQuery("select * from bdChannels order by orderId", null);
            try
            {
                while (c.moveToNext())
                {
                    BdChannelEntity bdChannelEntity = new BdChannelEntity();
                    bdChannelEntity.setClassId(c.getInt(c.getColumnIndex("classId")));
                    bdChannelEntity.setTitle(c.getString(c.getColumnIndex("title")));
                    bdChannelEntity.setOrderId(c.getInt(c.getColumnIndex("orderId")));
                    bdChannelEntityList.add(bdChannelEntity);
                }
            } finally {
                c.close();
                close();
            }
        }
        return bdChannelEntityList;
    }
}
