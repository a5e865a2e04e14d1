/*
 * Maps rows of the courseware table, each tied to a course through courseId and to a user through
 * username. Each row carries download bookkeeping: sizes, file name, suffix, path, status and an
 * unzip flag. Static finders look rows up by coursewareId and username, or list all rows of one
 * course, while update, refresh and delete act on this row by id. Every method gets its DAO from
 * the DownloadUtils helper, prints any SQLException and then returns null or nothing.
 */
package com.soldenor.mlplayer.common.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * 下载的数据表实体
 * </p>
 */

@DatabaseTable(tableName = "courseware")
public class CoursewareItem {

	/**
	 * Generated on insert; update, refresh and delete locate the row by this value.
	 */
	@DatabaseField(generatedId = true)
	public int id;

	@DatabaseField(canBeNull = false, defaultValue = "")
	public String title;

	@DatabaseField(canBeNull = false, defaultValue = "")
	public String coursewareId;

	@DatabaseField(canBeNull = false, defaultValue = "")
	public String courseId;

	@DatabaseField(canBeNull = false, defaultValue = "")
	public String zipUrl;
	
	@DatabaseField(canBeNull = false, defaultValue = "")
	public String url;
	
	@DatabaseField(canBeNull = false, defaultValue = "")
	public String type;

	// Current download size of resource.
	@DatabaseField(canBeNull = false, defaultValue = "0")
	public long currSize = 0;

	// Total download size of resource.
	@DatabaseField(canBeNull = false, defaultValue = "0")
	public long totalSize = 0;

	// FileName
	@DatabaseField(canBeNull = false, defaultValue = "")
	public String filename = null;

	/*
	 * 后缀
	 */
	@DatabaseField(canBeNull = false, defaultValue = "")
	public String suffix = null;
	
	@DatabaseField(canBeNull = false, defaultValue = "")
	public String path = null;
	
	/**
	 * -2 is both the Java initial value and the column default, so a new row and a fresh object
	 * agree.
	 */
	@DatabaseField(canBeNull = false, defaultValue = "-2")
	public int status = -2;

	@DatabaseField(canBeNull = false, defaultValue = "0")
	public int unzip = 0;

	@DatabaseField(canBeNull = false, defaultValue = "")
	public String username = null;
	
	/**
	 * Not columns: these two strings live only in memory, so every item loaded from the table
	 * starts with empty values and saving never stores them.
	 */
	public String downloadSpeed="";
	
	public String downloadProgress="";

	/**
	 * Find and create if not already there!
	 */
	public static CoursewareItem getOrCreateFromDB(String coursewareId,
			String title, String courseId, String zipUrl, String url,String type,
			String username) {
		try {
			Dao<CoursewareItem, String> mDao = DownloadUtils.getInstance()
					.getHelper().getCoursewareDao();
			QueryBuilder<CoursewareItem, String> queryBuilder = mDao
					.queryBuilder();
			queryBuilder.where().eq("coursewareId", coursewareId).and()
					.eq("username", username);
			PreparedQuery<CoursewareItem> retrieveItem = queryBuilder.prepare();
			// Only one match is taken when a coursewareId and username pair repeats.
			CoursewareItem item = mDao.queryForFirst(retrieveItem);
			// A new row receives only the passed fields; sizes start at 0 and status at -2.
			if (item == null) {
				item = new CoursewareItem();
				item.coursewareId = coursewareId;
				item.title = title;
				item.courseId = courseId;
				item.zipUrl = zipUrl;
				item.url = url;
				item.type = type;
				item.username = username;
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
			Dao<CoursewareItem, String> mDao = DownloadUtils.getInstance()
					.getHelper().getCoursewareDao();
			mDao.update(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void refresh() {
		try {
			Dao<CoursewareItem, String> mDao = DownloadUtils.getInstance()
					.getHelper().getCoursewareDao();
			mDao.refresh(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void delete() {
		try {
			Dao<CoursewareItem, String> mDao = DownloadUtils.getInstance()
					.getHelper().getCoursewareDao();
			// Removes the database row only; nothing here touches the file at path.
			mDao.delete(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static CoursewareItem query(String coursewareId, String username) {
		try {
			Dao<CoursewareItem, String> mDao = DownloadUtils.getInstance()
					.getHelper().getCoursewareDao();
			QueryBuilder<CoursewareItem, String> queryBuilder = mDao
					.queryBuilder();
			queryBuilder.where().eq("coursewareId", coursewareId).and()
					.eq("username", username);
			PreparedQuery<CoursewareItem> retrieveItem = queryBuilder.prepare();
			// Null means either no stored row for this pair or a failed query; callers cannot tell
			// the two apart.
			CoursewareItem item = mDao.queryForFirst(retrieveItem);
			return item;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Used by CourseItem.getAllCourse to fill each course's list.
	 */
	public static List<CoursewareItem> getAllCoursewareByCourseID(
			String courseId, String username) {
		try {
			Dao<CoursewareItem, String> mDao = DownloadUtils.getInstance()
					.getHelper().getCoursewareDao();
			QueryBuilder<CoursewareItem, String> queryBuilder = mDao
					.queryBuilder();
			queryBuilder.where().eq("courseId", courseId).and()
					.eq("username", username);
			PreparedQuery<CoursewareItem> retrieveItem = queryBuilder.prepare();
			List<CoursewareItem> list = mDao.query(retrieveItem);
			// With no ordering set, this reverses the database's return order, not a sorted one.
			Collections.reverse(list);
			return list;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
}
