/*
 * Maps rows of the course table, looked up by the pair of courseId and username. Static finders
 * and the instance update, refresh and delete each fetch the course DAO from the helper held by
 * DownloadUtils. A SQLException is printed and swallowed, so the static methods return null and
 * the instance methods silently do nothing. getAllCourse also attaches each course's courseware
 * rows to its in-memory mList.
 */
package com.soldenor.mlplayer.common.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@DatabaseTable(tableName = "course")
public class CourseItem {
	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField(canBeNull = false, defaultValue = "")
	public String title;
	@DatabaseField(defaultValue = "")
	public String flag;
	@DatabaseField(canBeNull = false, defaultValue = "")
	public String courseId;
	/**
	 * Starts at -2 in Java; unlike CoursewareItem, no column default is declared.
	 */
	@DatabaseField(canBeNull = false)
	public int status = -2;
	@DatabaseField(defaultValue = "")
	public String image;
	@DatabaseField(defaultValue = "")
	public String username;
	/**
	 * Not a column: only getAllCourse fills it, so items returned by the other methods keep an
	 * empty list.
	 */
	public List<CoursewareItem> mList = new ArrayList<CoursewareItem>();
	/**
	 * Find and create if not already there!
	 */
	public static CourseItem getOrCreateFromDB(String courseId, String title,
			String flag, String image, String username) {
		try {
			Dao<CourseItem, String> mDao = DownloadUtils.getInstance()
					.getHelper().getCourseDao();
			QueryBuilder<CourseItem, String> queryBuilder = mDao
					.queryBuilder();
			queryBuilder.where().eq("courseId", courseId).and()
					.eq("username", username);
			PreparedQuery<CourseItem> retrieveItem = queryBuilder.prepare();
			// queryForFirst takes one match, so if a courseId and username pair is stored twice,
			// only one row comes back.
			CourseItem item = mDao.queryForFirst(retrieveItem);
			if (item == null) {
				item = new CourseItem();
				item.courseId = courseId;
				item.title = title;
				item.flag = flag;
				item.image = image;
				item.username = username;
				// ORMLite's create inserts the row and writes the generated id back into item, so
				// later update or delete calls can find it.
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
			Dao<CourseItem, String> mDao = DownloadUtils.getInstance()
					.getHelper().getCourseDao();
			mDao.update(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void refresh() {
		try {
			Dao<CourseItem, String> mDao = DownloadUtils.getInstance()
					.getHelper().getCourseDao();
			mDao.refresh(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void delete() {
		try {
			Dao<CourseItem, String> mDao = DownloadUtils.getInstance()
					.getHelper().getCourseDao();
			// Removes only this course row by id; its courseware rows remain in their table.
			mDao.delete(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static CourseItem query(String courseId, String username) {
		try {
			Dao<CourseItem, String> mDao = DownloadUtils.getInstance()
					.getHelper().getCourseDao();
			QueryBuilder<CourseItem, String> queryBuilder = mDao
					.queryBuilder();
			queryBuilder.where().eq("courseId", courseId).and()
					.eq("username", username);
			PreparedQuery<CourseItem> retrieveItem = queryBuilder.prepare();
			CourseItem item = mDao.queryForFirst(retrieveItem);
			return item;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static List<CourseItem> getAllCourse(String username) {
		try {
			Dao<CourseItem, String> mDao = DownloadUtils.getInstance()
					.getHelper().getCourseDao();
			QueryBuilder<CourseItem, String> queryBuilder = mDao
					.queryBuilder();
			queryBuilder.where().eq("username", username);
			PreparedQuery<CourseItem> retrieveItem = queryBuilder.prepare();
			List<CourseItem> list = mDao.query(retrieveItem);
			for (CourseItem item : list) {
				// Runs one courseware query per course, each filtered by the same username.
				item.mList = CoursewareItem.getAllCoursewareByCourseID(item.courseId,username);
			}
			// No ordering is set on the query, so this only reverses whatever order the database
			// returned.
			Collections.reverse(list);
			return list;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
}
