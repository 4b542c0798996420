/*
 * Keeps a user profile in a local SQLite table named "user", with one column per UserEntity field.
 * Each method that touches the table locks this instance, opens the database through the shared
 * helper, and closes the helper again before returning, so no connection stays open between calls.
 * add replaces the table's contents with one row. updateUser merges non-null fields into a row
 * found through getUserFromDb, or falls back to add. find and getUserFromDb rebuild a UserEntity
 * from a cursor row.
 */
package com.lanrotro.zxnews.Manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.Database.DBOpenHelper;

public class UserManager {
    /**
     * Single helper shared by every method; it is closed after each operation and reopened lazily
     * by getWritableDatabase on the next one.
     */
    private DBOpenHelper dbOpenHelper;

    public UserManager(Context context) {
        dbOpenHelper = new DBOpenHelper(context);
    }

    /**
     * The other methods call this themselves when they finish, so callers need not; a later call
     * still works because getWritableDatabase reopens the database.
     */
    public void close() {
        dbOpenHelper.close();
    }

    /**
     * Deletes before inserting, so through this path the table keeps at most one stored user.
     */
    public void add(UserEntity user) {
        synchronized (this) {
            SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
            // A null where clause deletes every row, including a stored user with a different
            // user_id.
            database.delete("user", null, null);

            ContentValues cv = new ContentValues();
            cv.put("user_id",user.getUserId());
            cv.put("username",user.getUsername());
            cv.put("tokey",user.getTokey());
            cv.put("truename", user.getTruename());
            cv.put("homesite", user.getHomesite());
            cv.put("is_mysite", user.getIsMysite());
            cv.put("xingxiaourl", user.getXingxiaourl());
            cv.put("zhaoshangurl", user.getZhaoshangurl());
            cv.put("wmpurl", user.getWmpurl());
            cv.put("province", user.getProvince());
            cv.put("city", user.getCity());
            cv.put("job_corp", user.getJobCorp());
            cv.put("job_status", user.getJobStatus());
            cv.put("bbs_intro", user.getBbsIntro());
            cv.put("icon", user.getIcon());
            database.insert("user", null, cv);
            // Closed while still holding the lock, so a caller waiting on this monitor gets a
            // freshly opened connection.
            close();
        }
    }

    // update; fields left null keep their stored values
    public void updateUser(UserEntity user) {
        // The monitor is reentrant, so getUserFromDb and add below can lock it again from this
        // thread without deadlock.
        synchronized (this) {
            // A null id becomes the text "null", which fails the digit check in getUserFromDb, so
            // that user is inserted through add instead of updated. Example: id 7 becomes "7" and
            // triggers a row lookup.
            UserEntity oldUser = getUserFromDb(""+user.getUserId());
            if (oldUser == null) {
                add(user);
            } else {
                // getUserFromDb closed the helper in its finally block, so this call reopens it.
                SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("user_id", user.getUserId() == null ? oldUser.getUserId() : user.getUserId());
                cv.put("username", user.getUsername() == null ? oldUser.getUsername() : user.getUsername());
                cv.put("tokey", user.getTokey() == null ? oldUser.getTokey() : user.getTokey());
                cv.put("truename", user.getTruename() == null ? oldUser.getTruename() : user.getTruename());
                cv.put("homesite", user.getHomesite() == null ? oldUser.getHomesite() : user.getHomesite());
                cv.put("is_mysite", user.getIsMysite() == null ? oldUser.getIsMysite() : user.getIsMysite());
                cv.put("xingxiaourl", user.getXingxiaourl() == null ? oldUser.getXingxiaourl() : user.getXingxiaourl());
                cv.put("zhaoshangurl", user.getZhaoshangurl() == null ? oldUser.getZhaoshangurl() : user.getZhaoshangurl());
                cv.put("wmpurl", user.getWmpurl() == null ? oldUser.getWmpurl() : user.getWmpurl());
                cv.put("province", user.getProvince() == null ? oldUser.getProvince() : user.getProvince());
                cv.put("city", user.getCity() == null ? oldUser.getCity() : user.getCity());
                cv.put("job_corp", user.getJobCorp() == null ? oldUser.getJobCorp() : user.getJobCorp());
                cv.put("job_status", user.getJobStatus() == null ? oldUser.getJobStatus() : user.getJobStatus());
                cv.put("bbs_intro", user.getBbsIntro() == null ? oldUser.getBbsIntro() : user.getBbsIntro());
                cv.put("icon", user.getIcon() == null ? oldUser.getIcon() : user.getIcon());
                // The row is matched on the incoming id, which is bound as a parameter. Example:
                // id 7 with only city set rewrites city and copies every other column from the
                // stored row.
                database.update("user", cv, "user_id = ?", new String[]{"" + user.getUserId()});
                close();
            }
        }
    }

    /**
     * After this, find returns null and count returns 0.
     */
    public void clear() {
        synchronized (this) {
            SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
            database.delete("user", null, null);
            close();
        }
    }

    // select
    public UserEntity find() {
        // Reads the first row of an unfiltered, unordered query; because add deletes before it
        // inserts, that is normally the single stored user. Returns null on an empty table. The
        // cursor and the helper are closed in finally even if a column read throws.
        synchronized (this) {
            SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
            Cursor cursor = database.rawQuery("select * from user", null);
            UserEntity user = null;
            try {
                if (cursor.moveToFirst()) {
                    user = new UserEntity();
                    // user_id and is_mysite are read as ints and the rest as strings. Columns are
                    // looked up by name, so they rely on the schema in DBOpenHelper using exactly
                    // these names.
                    user.setUserId(cursor.getInt(cursor.getColumnIndex("user_id")));
                    user.setUsername(cursor.getString(cursor.getColumnIndex("username")));
                    user.setTokey(cursor.getString(cursor.getColumnIndex("tokey")));
                    user.setTruename(cursor.getString(cursor.getColumnIndex("truename")));
                    user.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
                    user.setHomesite(cursor.getString(cursor.getColumnIndex("homesite")));
                    user.setIsMysite(cursor.getInt(cursor.getColumnIndex("is_mysite")));
                    user.setXingxiaourl(cursor.getString(cursor.getColumnIndex("xingxiaourl")));
                    user.setZhaoshangurl(cursor.getString(cursor.getColumnIndex("zhaoshangurl")));
                    user.setWmpurl(cursor.getString(cursor.getColumnIndex("wmpurl")));
                    user.setProvince(cursor.getString(cursor.getColumnIndex("province")));
                    user.setCity(cursor.getString(cursor.getColumnIndex("city")));
                    user.setJobCorp(cursor.getString(cursor.getColumnIndex("job_corp")));
                    user.setJobStatus(cursor.getString(cursor.getColumnIndex("job_status")));
                    user.setBbsIntro(cursor.getString(cursor.getColumnIndex("bbs_intro")));
                }
            } finally {
                cursor.close();
                close();
            }
            return user;
        }
    }

    /**
     * Returns null without touching the database for null, blank or non-digit input, and returns
     * null when no row has that id.
     */
    public UserEntity getUserFromDb(String userId) {
        UserEntity user = null;
        // matches requires the whole string to be digits, and this check is what keeps the
        // concatenated query below limited to a number. Example: "42" passes, while " 42" or "4a"
        // fail and yield null.
        if(userId != null && userId.trim().length() >= 1 && userId.matches("[0-9]+")){
            // The lock is taken only after validation, so rejected ids never wait on other
            // database work.
            synchronized (this) {
                SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
                Cursor cursor = database.rawQuery("select * from user where user_id = " + userId, null);
                try {
                    if (cursor.moveToFirst()) {
                        user = new UserEntity();
                        user.setUserId(cursor.getInt(cursor.getColumnIndex("user_id")));
                        user.setUsername(cursor.getString(cursor.getColumnIndex("username")));
                        user.setTokey(cursor.getString(cursor.getColumnIndex("tokey")));
                        user.setTruename(cursor.getString(cursor.getColumnIndex("truename")));
                        user.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
                        user.setHomesite(cursor.getString(cursor.getColumnIndex("homesite")));
                        user.setIsMysite(cursor.getInt(cursor.getColumnIndex("is_mysite")));
                        user.setXingxiaourl(cursor.getString(cursor.getColumnIndex("xingxiaourl")));
                        user.setZhaoshangurl(cursor.getString(cursor.getColumnIndex("zhaoshangurl")));
                        user.setWmpurl(cursor.getString(cursor.getColumnIndex("wmpurl")));
                        user.setProvince(cursor.getString(cursor.getColumnIndex("province")));
                        user.setCity(cursor.getString(cursor.getColumnIndex("city")));
                        user.setJobCorp(cursor.getString(cursor.getColumnIndex("job_corp")));
                        user.setJobStatus(cursor.getString(cursor.getColumnIndex("job_status")));
                        user.setBbsIntro(cursor.getString(cursor.getColumnIndex("bbs_intro")));
                    }
                } finally {
                    cursor.close();
                    close();
                }
            }
        }
        return user;
    }

    public long count() {
        synchronized (this) {
            SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
            // count(*) returns one row even on an empty table, so moveToFirst succeeds and column
            // 0 holds the total. Under add's delete-then-insert this is normally 0 or 1.
            Cursor cursor = database.rawQuery("select count(*) from user", null);
            Long count = null;
            try {
                cursor.moveToFirst();
                count = cursor.getLong(0);
            } finally {
                cursor.close();
                close();
            }
            return count == null ? 0 : count.longValue();
        }
    }
}
