package com.soldenor.mlplayer.common.db;

import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

@DatabaseTable(tableName = "message")
public class MessageItem{

	@DatabaseField(generatedId = true)
	public int id;

	@DatabaseField(canBeNull = false, defaultValue = "")
	public String msgId;

	@DatabaseField(canBeNull = false, defaultValue = "")
	public String msg;
	
	@DatabaseField(canBeNull = false, defaultValue = "")
	public String type;

	@DatabaseField(canBeNull = false, defaultValue = "")
	public String key;

	@DatabaseField(canBeNull = false, defaultValue = "")
	public String addDate;
	
	@DatabaseField(canBeNull = false, defaultValue = "0")
	public int isRead;
	
	@DatabaseField(canBeNull = false, defaultValue = "")
	public String actionUrl;
	
	@DatabaseField(canBeNull = false, defaultValue = "")
	public String username;
	
	@DatabaseField(canBeNull = false, defaultValue = "")
	public String title;
	
	@DatabaseField(canBeNull = false, defaultValue = "0")
	public int notifyId; 

	/**
	 * Find and create if not already there!
	 */
	public static MessageItem getOrCreateFromDB(String msgId, String msg,
			String type, String key, String addDate, int isRead, String actionUrl
			,String username,String title, int notifyId) {
		// Returns null for an empty username, so this method never stores a message without an
		// owner.
		try {
			if(TextUtils.isEmpty(username)){
				return null;
			}
			if(TextUtils.isEmpty(msgId)){
				// A message without an id gets the current time in milliseconds as its id. Such
				// messages never match an earlier row unless two arrive in the same millisecond.
				msgId = ""+System.currentTimeMillis();
			}
			// The actionUrl and title columns are not nullable, so null or empty input is stored
			// as "".
			if(TextUtils.isEmpty(actionUrl)){
				actionUrl = "";
			}
			if(TextUtils.isEmpty(title)){
				title = "";
			}
			Dao<MessageItem, String> mDao = DownloadUtils.getInstance()
					.getHelper().getMessageDao();
			QueryBuilder<MessageItem, String> queryBuilder = mDao.queryBuilder();
			// If this msgId and username pair already exists, that row is returned untouched; the
			// new text, isRead and notifyId are dropped.
			queryBuilder.where().eq("msgId", msgId).and().eq("username", username);
			PreparedQuery<MessageItem> retrieveItem = queryBuilder.prepare();
			MessageItem item = mDao.queryForFirst(retrieveItem);
			if (item == null) {
				item = new MessageItem();
				item.msgId = msgId;
				item.msg = msg;
				item.type = type;
				item.key = key;
				item.addDate = addDate;
				item.isRead = isRead;
				item.actionUrl = actionUrl;
				item.username = username;
				item.title = title;
				item.notifyId = notifyId;
				mDao.create(item);
			}
			return item;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Synonymous with "save". Used for consistency purposes.
	 */
	public void update() {
		try {
			Dao<MessageItem, String> mDao = DownloadUtils.getInstance()
					.getHelper().getMessageDao();
			mDao.update(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void refresh() {
		try {
			Dao<MessageItem, String> mDao = DownloadUtils.getInstance()
					.getHelper().getMessageDao();
			mDao.refresh(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void delete() {
		try {
			Dao<MessageItem, String> mDao = DownloadUtils.getInstance()
					.getHelper().getMessageDao();
			mDao.delete(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null both when nothing matches and on a database error.
	 */
	public static MessageItem query(String msgId, String username) {
		try {
			Dao<MessageItem, String> mDao = DownloadUtils.getInstance()
					.getHelper().getMessageDao();
			QueryBuilder<MessageItem, String> queryBuilder = mDao.queryBuilder();
			queryBuilder.where().eq("msgId", msgId).and().eq("username", username);
			PreparedQuery<MessageItem> retrieveItem = queryBuilder.prepare();
			MessageItem item = mDao.queryForFirst(retrieveItem);
			return item;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	public static List<MessageItem> getAllMessage(String username) {
		try {
			Dao<MessageItem, String> mDao = DownloadUtils.getInstance()
					.getHelper().getMessageDao();
			QueryBuilder<MessageItem, String> queryBuilder = mDao
					.queryBuilder();
			queryBuilder.where().eq("username", username);
			// Sorted by isRead descending and then reversed, so lower isRead values come first:
			// rows with isRead 1,1,0 come back as 0,1,1. Within equal isRead values, the query's
			// order is reversed too.
			queryBuilder.orderBy("isRead", false);
			PreparedQuery<MessageItem> retrieveItem = queryBuilder.prepare();
			List<MessageItem> list = mDao.query(retrieveItem);
			Collections.reverse(list);
			return list;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
}
