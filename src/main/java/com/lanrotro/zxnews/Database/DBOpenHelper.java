/*
 * Creates the app's SQLite database with ten tables and rebuilds them when the stored schema
 * version is lower than DATABASE_VERSION. SQLiteOpenHelper calls onCreate on the first open of a
 * missing database file. It calls onUpgrade on a later open when the file's version is older.
 * onUpgrade always drops and recreates the cached content tables. It keeps user, favorite and
 * readRecord when upgrading from version 5 or later, so their rows survive the upgrade. Any column
 * change therefore has to be made in both methods to keep fresh installs and upgraded installs
 * identical.
 */
package com.lanrotro.zxnews.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanrotro.zxnews.Tools.ZxnewsLog;

/**
 * 程序创建数据库，数据表
 *
 */
public class DBOpenHelper extends SQLiteOpenHelper {

    /**
     * Changing this name makes the helper open a different, empty database file instead of the
     * existing one.
     */
    private static final String DATABASE_NAME = "zxnews.db";
    /**
     * Raising this value makes onUpgrade run on the next open for installs at a lower version.
     * With the current rule, an install at 4 loses every table. An install at 5, upgraded to 6,
     * keeps user, favorite and readRecord.
     */
    private static final int DATABASE_VERSION = 5;

    private static final String TAG = "DBOpenHelper";

    public DBOpenHelper(Context context) {

        // The null cursor factory selects the default cursors. The database is opened later, on
        // the first getReadableDatabase or getWritableDatabase call, not here.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        ZxnewsLog.e(TAG, "In constructor context name = " + context.getClass().getCanonicalName());
    }

    /**
     * SQLiteOpenHelper runs onCreate inside a transaction, so if one CREATE statement fails, none
     * of the tables are kept.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        ZxnewsLog.e(TAG, "In onCreate");
        // 数据库第一次被创建时onCreate会被调用

        // 用户表:user
        db.execSQL("CREATE TABLE user (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "user_id INTEGER, username VARCHAR, tokey VARCHAR, truename VARCHAR, "
                + "icon VARCHAR, homesite VARCHAR, is_mysite INTEGER, "
                + "xingxiaourl VARCHAR, zhaoshangurl VARCHAR, wmpurl VARCHAR, "
                +  "province VARCHAR, city VARCHAR, job_corp VARCHAR, job_status VARCHAR, bbs_intro VARCHAR"
                + ")");

        /// 频道表
        // channel (classId,name,orderId,selected)
        db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "classId INTEGER, name VARCHAR, orderId INTEGER, selected INTEGER"
                + ")");

        // 资讯新闻表
        //   classId: 新闻类别
        //   displayType: 新闻显示类型
        //   showType:是否显示为图文新闻
        db.execSQL("CREATE TABLE news (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "newsId INTEGER, classId INTEGER, displayType INTEGER, isRead INTEGER, "
                + "title VARCHAR, picUrl VARCHAR, url VARCHAR, intro VARCHAR, reply VARCHAR, "
                + "clickCnt INTEGER, showType INTEGER"
                + ")");

        // 社区话题表
        db.execSQL("CREATE TABLE topics (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "topicId INTEGER, title VARCHAR, intro VARCHAR, url VARCHAR, "
                + "clickCtn VARCHAR, addDate VARCHAR, picUrl VARCHAR, isRead INTEGER"
                + ")");

        // 图文新闻表
        //   isRead： 是否已读
        db.execSQL("CREATE TABLE picNews (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "newsId INTEGER, isRead INTEGER, title VARCHAR, picUrl VARCHAR, "
                + "url VARCHAR, intro VARCHAR, reply VARCHAR, showType INTEGER, "
                + "picNum INTEGER, browse VARCHAR"
                + ")");

        // 大数据表
        //   isRead： 是否已读
        //   newsType: 类型（news: 0, book: 1）
        db.execSQL("CREATE TABLE bigData (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "newsId INTEGER, classId INTEGER, isRead INTEGER, title VARCHAR, picUrl VARCHAR, "
                + "addDate VARCHAR, url VARCHAR, intro VARCHAR, newsType INTEGER"
                + ")");

        // 大数据抽屉频道列表
        db.execSQL("CREATE TABLE bdChannels (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "classId INTEGER, title VARCHAR, orderId INTEGER"
                + ")");

        // 图文新闻的图片列表
        db.execSQL("CREATE TABLE picDetail (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "newsId INTEGER, picId INTEGER,title VARCHAR, intro VARCHAR, picUrl VARCHAR,"
                + "orderId INTEGER"
                + ")");

        // 收藏文章列表
        // type:
        //      0: 图文新闻
        //      1: 大数据
        //      2:  话题
        db.execSQL("CREATE TABLE favorite (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "type INTEGER, newsId INTEGER, newsTitle VARCHAR,"
                        + "newsUrl VARCHAR, showType INTEGER"
                        + ")"
        );
        // 阅读记录列表
        // type:
        //      0: 图文新闻
        //      1: 大数据
        db.execSQL("CREATE TABLE readRecord (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "type INTEGER, newsId INTEGER"
                        + ")"
        );

    }

    /**
     * Like onCreate, this runs inside the helper's transaction, so a failing statement rolls back
     * all the drops as well.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ZxnewsLog.e(TAG, "In onUpgrade");
        // 用户、收藏和阅读记录升级时保留，只有从版本 5 以前升级时重建
        if (oldVersion < 5) {
            // The user table is dropped only for upgrades from before version 5; otherwise its
            // rows are kept.
            db.execSQL("DROP TABLE IF EXISTS user");
        }
        // These seven content tables are dropped on every upgrade regardless of oldVersion, so
        // their rows are always lost.
        db.execSQL("DROP TABLE IF EXISTS channels");
        db.execSQL("DROP TABLE IF EXISTS news");
        db.execSQL("DROP TABLE IF EXISTS topics");
        db.execSQL("DROP TABLE IF EXISTS picNews");
        db.execSQL("DROP TABLE IF EXISTS bigData");
        db.execSQL("DROP TABLE IF EXISTS bdChannels");
        db.execSQL("DROP TABLE IF EXISTS picDetail");
        // Same rule as for user: favorite and readRecord are rebuilt only when coming from version
        // 1 to 4. Example: oldVersion 3 drops all ten tables, while oldVersion 5 drops seven.
        if (oldVersion < 5) {
            db.execSQL("DROP TABLE IF EXISTS favorite");
            db.execSQL("DROP TABLE IF EXISTS readRecord");
        }

        // 创建新的表
        db.execSQL("CREATE TABLE IF NOT EXISTS user (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "user_id INTEGER, username VARCHAR, tokey VARCHAR, truename VARCHAR, "
                + "icon VARCHAR, homesite VARCHAR, is_mysite INTEGER, "
                + "xingxiaourl VARCHAR, zhaoshangurl VARCHAR, wmpurl VARCHAR, "
                + "province VARCHAR, city VARCHAR, job_corp VARCHAR, job_status VARCHAR, bbs_intro VARCHAR"
                + ")");

        /// 频道表
        // channel (classId,name,orderId,selected)
        db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "classId INTEGER, name VARCHAR, orderId INTEGER, selected INTEGER"
                + ")");

        // 资讯新闻表
        //   classId: 新闻类别
        //   displayType: 新闻显示类型
        //   showType:是否显示为图文新闻
        db.execSQL("CREATE TABLE news (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "newsId INTEGER, classId INTEGER, displayType INTEGER, isRead INTEGER, "
                + "title VARCHAR, picUrl VARCHAR, url VARCHAR, intro VARCHAR, reply VARCHAR, clickCnt INTEGER,"
                + "showType INTEGER"
                + ")");

        // Plain CREATE TABLE works for the content tables only because each one was dropped above.
        // user, favorite and readRecord use IF NOT EXISTS so that a kept copy does not make the
        // statement fail. No ALTER runs on a kept table, so its old columns must already match
        // this definition.
        db.execSQL("CREATE TABLE topics (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "topicId INTEGER, title VARCHAR, intro VARCHAR, url VARCHAR, "
                + "clickCtn VARCHAR, addDate VARCHAR, picUrl VARCHAR, isRead INTEGER"
                + ")");

        // 图文新闻表
        //   isRead： 是否已读
        db.execSQL("CREATE TABLE picNews (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "newsId INTEGER, isRead INTEGER, title VARCHAR, picUrl VARCHAR, "
                + "url VARCHAR, intro VARCHAR, reply VARCHAR, showType INTEGER, "
                + "picNum INTEGER, browse VARCHAR"
                + ")");

        // 大数据表
        //   isRead： 是否已读
        //   newsType: 类型（news: 0, book: 1）
        db.execSQL("CREATE TABLE bigData (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "newsId INTEGER, classId INTEGER,isRead INTEGER, title VARCHAR, picUrl VARCHAR, "
                + "addDate VARCHAR, url VARCHAR, intro VARCHAR, newsType INTEGER"
                + ")");
        // 大数据抽屉频道列表
        db.execSQL("CREATE TABLE bdChannels (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "classId INTEGER, title VARCHAR, orderId INTEGER"
                + ")");

        // 图文新闻的图片列表
        db.execSQL("CREATE TABLE picDetail (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "newsId INTEGER, picId INTEGER,title VARCHAR, intro VARCHAR, picUrl VARCHAR,"
                + "orderId INTEGER"
                + ")");

        // 收藏夹列表
        db.execSQL("CREATE TABLE IF NOT EXISTS favorite (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "type INTEGER, newsId INTEGER, newsTitle VARCHAR,"
                        + "newsUrl VARCHAR, showType INTEGER"
                        + ")"
        );
        // 阅读记录列表
        // type:
        //      0: 图文新闻
        //      1: 大数据
        db.execSQL("CREATE TABLE IF NOT EXISTS readRecord (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "type INTEGER, newsId INTEGER"
                        + ")"
        );
    }
}
