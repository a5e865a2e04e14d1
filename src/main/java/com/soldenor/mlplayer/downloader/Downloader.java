/*
 * Persists one download per URL in the downloads table through ORMLite and carries it between
 * processes as a Parcelable. getOrCreateFromDB looks up a record by URL and creates it if none
 * exists. It then checks a completed file against a given MD5 and turns a downloading record into
 * a paused one. refresh and update reload or save an existing record through the same DAO.
 * Database errors are printed and swallowed, so callers get a null or unchanged object rather than
 * an exception.
 */
package com.soldenor.mlplayer.downloader;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.soldenor.mlplayer.common.XmppConnection;
import com.soldenor.mlplayer.utils.FileUtils;

import java.io.File;
import java.sql.SQLException;

@DatabaseTable(tableName = "downloads")
public class Downloader implements Parcelable {

    /**
     * Codes stored in the status column. A fresh record holds -1, which matches none of them, and
     * resetDownloader puts a record back to -1.
     */
    public final static int STATE_COMPLETE = 0, STATE_PAUSE = 1, STATE_CANCEL = 2, STATE_FAIL = 3, STATE_DOWNING = 4;

    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField(canBeNull = false)
    public String downUrl;

    @DatabaseField(canBeNull = true)
    public long currSize = 0,
            totalSize = 0;

    @DatabaseField(canBeNull = true)
    public String filename = null, suffix = null;

    @DatabaseField(canBeNull = true)
    public int status = -1;


    public int notificationId = 0;
    public NotificationCompat.Builder builder = null;
    public IDownloadCallback listener = null;

    /**
     * No-argument constructor used by createFromParcel and required by ORMLite to build objects
     * from rows.
     */
    public Downloader() {

    }

    public Downloader(String downUrl) {
        this.downUrl = downUrl;
    }

    /**
     * Returns the stored record for downUrl, or a newly inserted one, after checking it. A
     * completed record with a filename is kept only if md5 is non-empty, filename.suffix exists
     * under the app update directory and its MD5 equals md5. Otherwise the file is deleted and the
     * record reset to -1; for example, a completed entry checked with an empty md5 is always
     * reset. Returns null if the DAO lookup or query fails before a record is obtained.
     */
    public static Downloader getOrCreateFromDB(String downUrl, String md5) {
        Downloader downloader = null;
        try {
            Dao<Downloader, Integer> dao = XmppConnection.getInstance().getHelper().getDownloaderDao();
            QueryBuilder<Downloader, Integer> qb = dao.queryBuilder();
            qb.where().eq("downUrl", downUrl);
            downloader = dao.queryForFirst(qb.prepare());
            if (downloader == null) {
                downloader = new Downloader(downUrl);
                dao.create(downloader);
            }
            if (downloader.status == STATE_COMPLETE) {
                if (!TextUtils.isEmpty(downloader.filename)) {
                    File file = new File(FileUtils.getAppUpdateDir(), downloader.filename + "." + downloader.suffix);
                    if (md5 == null || md5.length() == 0 || !file.exists()) {
                        resetDownloader(downloader);
                    } else {
                        String md5str = FileUtils.getFileMD5(file);
                        if (!md5str.equals(md5)) {
                            resetDownloader(downloader);
                        }
                    }
                    // Saved whether or not a reset happened, so the row matches the object in
                    // memory.
                    dao.update(downloader);
                }
            }
            // A record found as downloading is saved as paused, so the returned record is never
            // marked as downloading.
            if (downloader.status == STATE_DOWNING) {
                downloader.status = STATE_PAUSE;
                dao.update(downloader);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return downloader;
    }

    /**
     * Deletes the stored file named filename.suffix and clears the name, suffix, current size and
     * status in memory only; the caller must save the change.
     */
    private static void resetDownloader(Downloader downloader) {
        File file = new File(FileUtils.getAppUpdateDir(), downloader.filename + "." + downloader.suffix);
        if (file.exists()) {
            file.delete();
        }
        downloader.filename = null;
        downloader.suffix = null;
        downloader.status = -1;
        downloader.currSize = 0;
    }

    /**
     * Reloads the record's columns from the database by its id, overwriting the values in memory.
     */
    public static void refresh(Downloader downloader) {
        try {
            XmppConnection.getInstance().getHelper().getDownloaderDao().refresh(downloader);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void update(Downloader downloader) {
        try {
            XmppConnection.getInstance().getHelper().getDownloaderDao().update(downloader);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public interface OnDownloadListener {
        void onProgress(int downid, int progress, long curr, long total, long speed);

        void onSuccess(int downid, String path);

        void onStart(int downid);

        void onFail(int downid);

        void onDowning(int downid);

        void onServiceConnected();

        void onPause(int downid);

        void onCancel(int downid);

        void onServiceDisconnected();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, downUrl, currSize,
     * totalSize, filename, suffix, status. Changing the order on one side only misreads every
     * field after the change.
     */
    public static final Parcelable.Creator<Downloader> CREATOR = new Parcelable.Creator<Downloader>() {
        public Downloader createFromParcel(Parcel in) {
            Downloader obj = new Downloader();
            obj.id = in.readInt();
            obj.downUrl = in.readString();
            obj.currSize = in.readLong();
            obj.totalSize = in.readLong();
            obj.filename = in.readString();
            obj.suffix = in.readString();
            obj.status = in.readInt();

            return obj;
        }

        public Downloader[] newArray(int size) {
            return new Downloader[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(downUrl);
        out.writeLong(currSize);
        out.writeLong(totalSize);
        out.writeString(filename);
        out.writeString(suffix);
        out.writeInt(status);
    }

}
