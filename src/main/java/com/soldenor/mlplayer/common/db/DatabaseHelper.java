/*
 * Opens the SQLite file with a fixed version, hands out one cached DAO per entity, and creates or
 * migrates tables through ORMLite's TableUtils. onCreate builds the download and message tables.
 * onUpgrade steps the known versions 5 to 8 forward table by table; for any other version pair it
 * drops those two tables and calls onCreate again. Table errors are logged and not rethrown.
 */
package com.soldenor.mlplayer.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.soldenor.mlplayer.downloader.Downloader;

import java.sql.SQLException;

/**
 * <p>
 * DatabaseHelper主要用来管理数据库的创建
 * </p>
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String LOG_NAME = DatabaseHelper.class.getName();
    
    // name of the database file
    private static final String DATABASE_NAME = "hudong.db";
    /**
     * Raising this past 8 sends every upgrade to the drop-and-recreate branch in onUpgrade.
     */
    private static final int DATABASE_VERSION = 8;
    
	/**
	 * Private and never changed in this class, so onCreate skips the course and courseware tables.
	 */
	private boolean isCourseDownload = false;
    private Dao<Downloader, Integer> downloaderDao = null;
    private Dao<CourseItem, String> courseDao = null;
    private Dao<CoursewareItem, String> coursewareDao = null;
    private Dao<MessageItem, String> messageDao = null;
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

    /**
     * Each getter creates its DAO on first call and returns the same one afterwards.
     */
    public Dao<Downloader, Integer> getDownloaderDao() throws SQLException {
        if (downloaderDao == null) {
        	downloaderDao = getDao(Downloader.class);
        }
        return downloaderDao;
    }
    
    public Dao<CourseItem, String> getCourseDao() throws SQLException {
        if (courseDao == null) {
        	courseDao = getDao(CourseItem.class);
        }
        return courseDao;
    }
    
    public Dao<CoursewareItem, String> getCoursewareDao() throws SQLException {
        if (coursewareDao == null) {
        	coursewareDao = getDao(CoursewareItem.class);
        }
        return coursewareDao;
    }
    public Dao<MessageItem, String> getMessageDao() throws SQLException {
        if (messageDao == null) {
        	messageDao = getDao(MessageItem.class);
        }
        return messageDao;
    }

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // creates the Downloader and message tables, plus the course tables if enabled
            TableUtils.createTable(connectionSource, Downloader.class);
            TableUtils.createTable(connectionSource, MessageItem.class);
        	if(isCourseDownload){
        		TableUtils.createTable(connectionSource, CourseItem.class);
        		TableUtils.createTable(connectionSource, CoursewareItem.class);
        	}
        } catch (SQLException e) {
            // Logged only, so a failed create leaves the database without that table and later DAO
            // calls meet the error.
            Log.e(LOG_NAME, "Could not create new table", e);
        }
	}

	@Override
	public void onUpgrade(SQLiteDatabase database,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
        	// 逐版本升级：5→6 建下载表，6→7 建消息表，7→8 重建消息表
        	if(oldVersion>=5 && oldVersion<newVersion && newVersion<=8){
        		if(oldVersion==5){
        			TableUtils.createTable(connectionSource, Downloader.class);
        		}
        		if(oldVersion<=6 && newVersion>=7){
        			TableUtils.createTable(connectionSource, MessageItem.class);
        		}else if(newVersion==8){
        			// ignoreErrors set to true lets the drop go on even if the table is missing.
        			TableUtils.dropTable(connectionSource, MessageItem.class, true);
        			TableUtils.createTable(connectionSource, MessageItem.class);
        		}
        	}else{
        		// Any other version pair, such as from 4 or to 9, lands here; the course tables
        		// are left as they are.
        		TableUtils.dropTable(connectionSource, Downloader.class, true);
        		TableUtils.dropTable(connectionSource, MessageItem.class, true);
        		onCreate(database, connectionSource);
        	}
        } catch (SQLException e) {
            Log.e(LOG_NAME, "Could not upgrade the table", e);
        }
	}

}
