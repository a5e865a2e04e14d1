/*
 * Keeps a queue of courses, each with a list of courseware items, and downloads one course at a
 * time through an OkDownload DownloadContext whose tasks run serially. loadData and append fill
 * the shared static courseItems list from CourseItem queries and from JSON. DownloadUrlPathTask
 * resolves missing file names over HTTP off the main thread, and startDownloadTasks then binds one
 * DownloadTask per courseware. Listener callbacks write total size, speed text, progress and
 * status onto the matching item; when a queue ends, the course becomes complete or paused, the
 * context is torn down and the next downloading or pending course is started. Completed zip items
 * are unpacked, and their path is pointed at the first item href in scorm.xml.
 */
package com.soldenor.mlplayer.common.db;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Xml;

import com.liulishuo.okdownload.DownloadContext;
import com.liulishuo.okdownload.DownloadContextListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.listener.DownloadListener1;
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist;
import com.soldenor.mlplayer.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * The status constants below are stored on both courses and courseware items; STATE_INIT_APPEND
 * marks a course whose file names still have to be resolved before it can download.
 */
public class DownloadUtils {

    //等待队列
    public static final int STATE_PENDING = -1;
    //初始化追加
    public static final int STATE_INIT_APPEND = -2;
    //下载中
    public static final int STATE_DOWNING = 4;
    //暂停
    public static final int STATE_PAUSE = 1;
    //完成
    public static final int STATE_COMPLETE = 0;

    /**
     * Created lazily by getInstance on its first call and returned by every later call.
     */
    private static DownloadUtils mDownloadUtils;

    /**
     * Static, so the list outlives any one instance; getCourseData hands out this same list, and
     * the first loadData and destroy empty it.
     */
    private static final List<CourseItem> courseItems = new ArrayList<CourseItem>();

    /**
     * Non-null only while a course's tasks are built; startDownloadTasks refuses to start another
     * course while this and the builder are set, and clearDownloadTasks nulls both.
     */
    private DownloadContext mDownloadContext;

    /**
     * QueueSet builder rooted at the current course's folder; every courseware task is bound to it
     * before build() creates the context.
     */
    private DownloadContext.Builder mDownloadBuilder;

    /**
     * The course whose tasks are in the running context; the listener callbacks only look for
     * items in this course's mList, matched by coursewareId.
     */
    private CourseItem mCurrentCourseItem;

    /**
     * Time of the last listener callback; progress uses the gap since this value as the interval
     * for the download speed.
     */
    private long mCurrentSystemTime;

    /**
     * Session id sent as a sid cookie and appended to each download URL; DownloadUrlPathTask also
     * sends it when resolving file names.
     */
    private String mLoginSid;

    private String mLoginName;

    /**
     * Set after the first loadData so later calls do not re-read courses; destroy resets it.
     */
    private boolean mIsLoad;

    // 判断传入的课程是否都在下载列表中存在
    // 如果存在则不需要插入数据库和重新下载
    private boolean mIsNotExistsCourse;


    /**
     * Context-level listener; only queueEnd acts, once all tasks of the current course have ended.
     */
    private DownloadContextListener mBuilderListener;

    /**
     * Per-task listener; it finds the courseware through the KEY_ID tag set in startDownloadTasks.
     */
    private DownloadListener1 mDownloadListener;

    private DatabaseHelper mHelper;

    private DataChangeListener mDataChangeListener;

    /**
     * Both listeners are created once here and read mCurrentCourseItem at callback time, so they
     * always act on whichever course is current then.
     */
    public DownloadUtils() {

        mCurrentSystemTime = System.currentTimeMillis();

        mBuilderListener = new DownloadContextListener() {
            @Override
            public void taskEnd(DownloadContext context,
                                DownloadTask task,
                                EndCause cause,
                                Exception realCause,
                                int remainCount) {

            }

            @Override
            public void queueEnd(DownloadContext context) {

                // Pause and delete set mCurrentCourseItem to null before clearing tasks, so for
                // those courses no status is written here.
                if (mCurrentCourseItem != null) {
                    // The course counts as complete only if every item is STATE_COMPLETE; items
                    // with statuses 0, 0 and 1 make the course STATE_PAUSE.
                    boolean complete = true;
                    for (CoursewareItem item : mCurrentCourseItem.mList) {
                        if (item.status != STATE_COMPLETE) {
                            complete = false;
                        }
                    }

                    mCurrentCourseItem.status = complete ?
                            STATE_COMPLETE : STATE_PAUSE;
                    mCurrentCourseItem.update();
                    noticePostDownloadData();
                }
                // Releasing the context lets the guard in startDownloadTasks pass; the finished
                // course now holds COMPLETE or PAUSE, so the scan below skips it.
                clearDownloadTasks();
                queueQueryEnableDownload();
            }
        };

        mDownloadListener = new DownloadListener1() {
            @Override
            public void taskStart(DownloadTask task, Listener1Assist.Listener1Model model) {
                // KEY_ID holds the coursewareId added to the task in startDownloadTasks.
                saveCoursewareStatus((String) task.getTag(TagUtils.KEY_ID), DownloadUtils.STATE_DOWNING);
                // Resets the clock so the first progress interval is measured from task start.
                mCurrentSystemTime = System.currentTimeMillis();
            }

            @Override
            public void retry(DownloadTask task, ResumeFailedCause cause) {

            }

            @Override
            public void connected(DownloadTask task,
                                  int blockCount,
                                  long currentOffset,
                                  long totalLength) {
                // Records the server-reported total length on the item as soon as the connection
                // is made.
                mCurrentSystemTime = System.currentTimeMillis();
                if (mCurrentCourseItem != null) {
                    for (CoursewareItem item : mCurrentCourseItem.mList) {
                        if (item.coursewareId.equalsIgnoreCase((String) task.getTag(TagUtils.KEY_ID))) {
                            item.totalSize = totalLength;
                            break;
                        }
                    }
                }
            }

            @Override
            public void progress(DownloadTask task, long currentOffset, long totalLength) {
                TagUtils.saveStatus(task, "progress");
                TagUtils.saveOffset(task, currentOffset);

                if (mCurrentCourseItem != null) {
                    for (CoursewareItem item : mCurrentCourseItem.mList) {
                        if (item.coursewareId.equalsIgnoreCase((String) task.getTag(TagUtils.KEY_ID))) {
                            item.totalSize = totalLength;
                            item.status = DownloadUtils.STATE_DOWNING;
                            //计算下载速度和进度
                            updateSpeedAndProgress(item, currentOffset, (System.currentTimeMillis() - mCurrentSystemTime));
                            // currSize is written only after updateSpeedAndProgress, which needs
                            // the previous value to get the bytes received in this interval.
                            item.currSize = currentOffset;
                            item.update();
                            // Listeners are notified on every progress callback; the builder
                            // limits these to one per 1000 ms.
                            noticePostDownloadData();
                            break;
                        }
                    }
                }

                // Resetting after each callback makes the next delta the time between two
                // consecutive progress events.
                mCurrentSystemTime = System.currentTimeMillis();
            }

            @Override
            public void taskEnd(DownloadTask task, EndCause cause, Exception e, Listener1Assist.Listener1Model model) {
                mCurrentSystemTime = System.currentTimeMillis();
                TagUtils.saveStatus(task, cause.toString());
                // Any end cause other than COMPLETED marks the item paused, which
                // continueCourseById later turns back into pending.
                if (cause == EndCause.COMPLETED) {
                    saveCoursewareStatus((String) task.getTag(TagUtils.KEY_ID), STATE_COMPLETE);
                } else {
                    saveCoursewareStatus((String) task.getTag(TagUtils.KEY_ID), STATE_PAUSE);
                }
            }
        };
    }

    public static DownloadUtils getInstance() {
        if (mDownloadUtils == null) {
            mDownloadUtils = new DownloadUtils();
        }
        return mDownloadUtils;
    }

    public DatabaseHelper getHelper() {
        return mHelper;
    }

    public void setHelper(DatabaseHelper helper) {
        mHelper = helper;
    }

    public boolean isIsNotExistsCourse() {
        return mIsNotExistsCourse;
    }

    public void setDataChangeListener(DataChangeListener dataChangeListener) {
        mDataChangeListener = dataChangeListener;
    }

    /**
     * Returns the live static list, so the caller sees later changes and shares it with this
     * class.
     */
    public List<CourseItem> getCourseData() {
        return courseItems;
    }

    public CourseItem getCurrentCourseData() {
        return mCurrentCourseItem;
    }

    /**
     * Safe to call with nothing running; update() is called on the course and its items before the
     * context is stopped and each task is unbound, and both fields are then nulled so the next
     * startDownloadTasks can build a new context.
     */
    public void clearDownloadTasks() {
        if (mCurrentCourseItem != null) {
            mCurrentCourseItem.update();
            for (CoursewareItem current : mCurrentCourseItem.mList) {
                current.update();
            }
        }
        if (mDownloadContext != null && mDownloadBuilder != null) {
            mDownloadContext.stop();
            for (DownloadTask task : mDownloadContext.getTasks()) {
                mDownloadBuilder.unbind(task);
            }
        }
        mDownloadContext = null;
        mDownloadBuilder = null;
    }

    /**
     * Starts the first course in list order whose status is downloading or pending;
     * startDownloadTasks does nothing while a context exists, so callers clear the tasks first.
     */
    private void queueQueryEnableDownload() {

        for (CourseItem item : courseItems) {
            if (item.status == STATE_DOWNING || item.status == STATE_PENDING) {
                startDownloadTasks(item);
                break;
            }
        }
    }

    /**
     * Applies the status to the matching courseware of the current course; on completion the path
     * and unzip state are worked out first, and listeners are notified even when no id matches.
     */
    private void saveCoursewareStatus(String coursewareId, int state) {
        if (mCurrentCourseItem != null) {
            for (CoursewareItem item : mCurrentCourseItem.mList) {
                if (item.coursewareId.equalsIgnoreCase(coursewareId)) {
                    if (state == STATE_COMPLETE) {
                        initCourseware(item);
                    }
                    item.status = state;
                    item.update();
                    break;
                }
            }
            noticePostDownloadData();
        }
    }

    /**
     * Relies on mCurrentCourseItem being set. Example: filename "abc", suffix "zip" gives
     * cache/dld/download/user/course/abc.zip; it unpacks into .../course/abc/, and if scorm.xml's
     * first item href is "index.html", path becomes .../course/abc/index.html.
     */
    public void initCourseware(CoursewareItem item) {

        //保存文件路径
        if (TextUtils.isEmpty(item.suffix)) {
            item.path = FileUtils.getCacheDirectory().getAbsolutePath()
                    + "/dld/download/" + item.username + File.separator
                    + mCurrentCourseItem.courseId + File.separator
                    + item.filename;
        } else {
            item.path = FileUtils.getCacheDirectory().getAbsolutePath()
                    + "/dld/download/" + item.username + File.separator
                    + mCurrentCourseItem.courseId + File.separator
                    + item.filename + "." + item.suffix;
        }

        // 预防zip包文件还没有解压
        if (item.unzip != 1) {
            //开启解压
            if (item.path.endsWith(".zip") || item.path.endsWith(".ZIP")) {
                String output = FileUtils.getCacheDirectory().getAbsolutePath()
                        + "/dld/download/" + item.username + File.separator
                        + mCurrentCourseItem.courseId + File.separator + item.filename;

                if (upZipFile(item.path, output)) {

                    //a)判断是否有scorm.xml
                    //b)解析scorm.xml是否存在第一个item标记的文件
                    try {
                        // A missing scorm.xml throws FileNotFoundException, which is caught, so
                        // the item keeps its .zip path.
                        File scorm = new File(output + File.separator + "scorm.xml");
                        FileInputStream fileInputStream = new FileInputStream(scorm);
                        // parseDataForHref closes the stream itself, whether or not parsing
                        // succeeds.
                        String firstItem = parseDataForHref(fileInputStream);

                        if (!TextUtils.isEmpty(firstItem)) {
                            item.path = FileUtils.getCacheDirectory().getAbsolutePath()
                                    + "/dld/download/" + item.username + File.separator
                                    + mCurrentCourseItem.courseId + File.separator
                                    + item.filename + File.separator + firstItem;
                            item.unzip = 1;
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                item.unzip = 1;
            }
        }
    }

    public void noticePostDownloadData() {
        if (mDataChangeListener != null) {
            mDataChangeListener.noticeDataChange();
        }
    }

    /**
     * 解压到指定目录
     */
    public static boolean upZipFile(String zipPath, String descDir) {
        // Returns false at the first failure; files already written by earlier entries stay on
        // disk.
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zipPath);
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        }

        Enumeration<? extends ZipEntry> entries = zipFile.entries();

        byte[] buffer = new byte[1024];
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            // An entry whose canonical path lands outside descDir, such as "../x", stops the whole
            // extraction with false.
            if (!isInside(descDir, new File(descDir, entry.getName()))) {
                return false;
            }
            // mkdir makes only one level; parent folders of file entries are created by
            // getRealFileName instead.
            if (entry.isDirectory()) {
                File f = new File(descDir, entry.getName());
                f.mkdir();
                continue;
            }

            File targetFile = getRealFileName(descDir, entry.getName());
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(targetFile);
            } catch (FileNotFoundException e) {
                return false;
            }

            BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
            BufferedInputStream bis = null;
            try {
                bis = new BufferedInputStream(zipFile.getInputStream(entry));
                int readCount;
                // Copies the entry in 1024-byte chunks; read returns -1 at the end of the entry's
                // data.
                while ((readCount = bis.read(buffer, 0, 1024)) != -1) {
                    bos.write(buffer, 0, readCount);
                }
                //一定要关闭这两个流
                bis.close();
                bos.close();
            } catch (IOException e) {
                return false;
            }
        }
        try {
            zipFile.close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * 解压条目是否仍在目标目录内
     */
    private static boolean isInside(String descDir, File file) {
        // The separator is appended so a sibling such as "/out2" does not match "/out"; a path
        // equal to descDir itself also gives false.
        try {
            return file.getCanonicalPath().startsWith(new File(descDir).getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 给定根目录，返回一个相对路径所对应的实际文件名.
     *
     * @param baseDir     指定根目录
     * @param absFileName 相对路径名，来自于ZipEntry中的name
     * @return java.io.File 实际的文件
     */
    public static File getRealFileName(String baseDir, String absFileName) {
        // Backslashes become slashes so Windows-made zips split the same way. Example: "a\b\c.txt"
        // gives baseDir/a/b/c.txt, with baseDir/a/b created; a name without a slash goes straight
        // under baseDir.
        absFileName = absFileName.replace("\\", "/");
        String[] dirs = absFileName.split("/");
        File ret = new File(baseDir);

        if (dirs.length > 1) {
            for (int i = 0; i < dirs.length - 1; i++) {
                ret = new File(ret, dirs[i]);
            }

            if (!ret.exists()) {
                ret.mkdirs();
            }
            ret = new File(ret, dirs[dirs.length - 1]);
        } else {
            ret = new File(ret, absFileName);
        }
        return ret;
    }

    /**
     * Returns the href attribute of the first item start tag, compared case-insensitively, or null
     * if there is none or parsing throws; it stops at the end of the document or at a closing
     * scorm tag, and always closes the stream.
     */
    public static String parseDataForHref(InputStream ins) {
        if (ins == null)
            return null;
        String href = null;
        try {
            boolean flag = false;
            XmlPullParser pullParser = Xml.newPullParser();
            pullParser.setInput(ins, "utf-8");

            int eventType = pullParser.getEventType();
            while (!flag) {
                switch (eventType) {
                    case XmlPullParser.END_DOCUMENT:
                        flag = true;
                        break;
                    case XmlPullParser.START_TAG:
                        if (href == null && "item".equalsIgnoreCase(pullParser.getName())) {
                            href = pullParser.getAttributeValue("", "href");
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("scorm".equalsIgnoreCase(pullParser.getName())) {
                            flag = true;
                        }
                        break;
                    default:
                        break;
                }

                // next() is called only while not finished, so the parser is never advanced past
                // the stop event.
                if (!flag) {
                    eventType = pullParser.next();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ins.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return href;
    }

   /**
    * 更新计算下载速度和进度
    * param currItem 当前下载的子项
    * param currentOffset 当前的下载字节
    * param delta 相差的毫秒时间*/
    private void updateSpeedAndProgress(CoursewareItem currItem,
                                        long currentOffset,
                                        long delta) {
        //计算下载速度
        if (delta < 1000 || currItem.totalSize <= 0) return;

        // Bytes since the last callback scaled to bytes per second: 512000 bytes over 2000 ms
        // gives 256000 per second before formatting.
        String speedStr = FileUtils.FormetFileSize((currentOffset - currItem.currSize) * 1000 / delta);
        // Integer percent from the previous currSize, e.g. 250 of 1000 bytes gives 25; the early
        // return above keeps totalSize from being zero here.
        int p = (int) (currItem.currSize * 100 / currItem.totalSize);
        StringBuilder builder = new StringBuilder().append(speedStr)
                .append("/s").append(" - ").append(FileUtils.FormetFileSize(currentOffset))
                .append("/").append(FileUtils.FormetFileSize(currItem.totalSize));

        currItem.downloadSpeed = builder.toString().toUpperCase();
        // Stores the percent as a fraction string, so 25 becomes "0.25".
        currItem.downloadProgress = String.valueOf(p * 1.0 / 100);
    }

    /**
     * Implemented by the UI side; noticePostDownloadData calls it after status and progress
     * changes.
     */
    public interface DataChangeListener {

        void noticeDataChange();
    }

    /**
     * Stops any download, calls update() on every course and item, then empties the lists and
     * clears mIsLoad so the next loadData reads courses again.
     */
    public void destroy() {
        clearDownloadTasks();
        mCurrentCourseItem = null;

        for (CourseItem item : courseItems) {
            item.update();
            for (CoursewareItem itm : item.mList) {
                itm.update();
            }
            item.mList.clear();
        }
        courseItems.clear();
        mIsLoad = false;
    }

    /**
     * 删除课程*/
    public int deleteCourseById(String courseId, String username) {
        // Returns 0 for a blank id or name or when deleting the folder throws; otherwise 1, even
        // if no course record was found.
        if (TextUtils.isEmpty(courseId) || TextUtils.isEmpty(username)) return 0;

        // Course ids match case-insensitively, usernames exactly.
        CourseItem fromCacheItem = null;
        for (CourseItem item : courseItems) {
            if (item.courseId.equalsIgnoreCase(courseId)
                    && item.username.equals(username)) {
                fromCacheItem = item;
                break;
            }
        }

        // Remembers whether the course came from the in-memory list, because only then must it be
        // removed from that list.
        boolean isAppendCourseItem = (fromCacheItem != null);

        if (fromCacheItem == null) {
            fromCacheItem = CourseItem.query(courseId, username);
        }

        //不处于下载列表和数据库中，则末端处理
        if (fromCacheItem != null) {

            if (isAppendCourseItem) {
                courseItems.remove(fromCacheItem);
            }

            // Matches the running course by courseId alone; it is stopped and the next queued
            // course started before its records are deleted.
            if (mCurrentCourseItem != null && mCurrentCourseItem.courseId.equalsIgnoreCase(courseId)) {
                mCurrentCourseItem = null;
                clearDownloadTasks();
                queueQueryEnableDownload();
            }

            fromCacheItem.delete();
            for (CoursewareItem item : fromCacheItem.mList) {
                item.delete();
            }

            if (fromCacheItem.mList.size() > 0) {
                fromCacheItem.mList.clear();
            }
        }

        try {
            // The course folder is removed whether or not a record was found.
            File zoneFile = new File(FileUtils.getCacheDirectory(), "/dld/download/"
                    + username + File.separator + courseId + File.separator);
            if (zoneFile.exists()) {
                FileUtils.deleteFile(zoneFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return 1;
    }

    /**
     * 暂停课程*/
    public CourseItem pauseCourseById(String courseId, String username) {
        // Moves downloading items and the course to STATE_PAUSE and returns the course, or null if
        // it is neither listed nor found by query; pending items keep their status.
        if (TextUtils.isEmpty(courseId) || TextUtils.isEmpty(username)) return null;

        CourseItem fromCacheItem = null;
        for (CourseItem item : courseItems) {
            if (item.courseId.equalsIgnoreCase(courseId)
                    && item.username.equals(username)) {
                fromCacheItem = item;
                break;
            }
        }

        if (fromCacheItem == null) {
            fromCacheItem = CourseItem.query(courseId, username);
        }

        //从下载列表和数据库中都没有，则末端处理
        if (fromCacheItem != null) {
            if (fromCacheItem.mList != null && fromCacheItem.mList.size() > 0) {
                for (CoursewareItem item : fromCacheItem.mList) {
                    if (item.status == STATE_DOWNING) {
                        item.status = STATE_PAUSE;
                        item.update();
                    }
                }
            }

            if (fromCacheItem.status == STATE_DOWNING) {
                fromCacheItem.status = STATE_PAUSE;
                fromCacheItem.update();
            }

            // Only when the paused course is the running one is its context stopped and the next
            // queued course started.
            if (mCurrentCourseItem != null && mCurrentCourseItem.courseId.equalsIgnoreCase(courseId)) {
                mCurrentCourseItem = null;
                clearDownloadTasks();
                queueQueryEnableDownload();
            }
            return fromCacheItem;
        }
        return null;
    }

    /**
     * 继续下载*/
    public CourseItem continueCourseById(String courseId, String username) {
        // Pending items will be picked up again, but a course found only through CourseItem.query
        // is not in courseItems, so the scan below cannot start it.
        if (TextUtils.isEmpty(courseId) || TextUtils.isEmpty(username)) return null;

        CourseItem fromCacheItem = null;
        for (CourseItem item : courseItems) {
            if (item.courseId.equalsIgnoreCase(courseId)
                    && item.username.equals(username)) {
                fromCacheItem = item;
                break;
            }
        }

        if (fromCacheItem == null) {
            fromCacheItem = CourseItem.query(courseId, username);
        }
        //从下载列表和数据库中都没有，则末端处理
        if (fromCacheItem != null) {
            if (fromCacheItem.mList != null && fromCacheItem.mList.size() > 0) {
                for (CoursewareItem item : fromCacheItem.mList) {
                    if (item.status == STATE_PAUSE) {
                        item.status = STATE_PENDING;
                        item.update();
                    }
                }
            }

            if (fromCacheItem.status == STATE_PAUSE) {
                fromCacheItem.status = STATE_PENDING;
                fromCacheItem.update();
            }
            // Always stops the running course; that course keeps STATE_DOWNING, so it is restarted
            // if it comes before the resumed one in the list.
            clearDownloadTasks();
            queueQueryEnableDownload();
        }
        return fromCacheItem;
    }

    /**
     * Requires a JSON course with "_id", "_title", "_flag", "_image" and an "item" array; any
     * missing key throws and is caught, leaving the queue as it was.
     */
    public void append(JSONObject projObj, String lsid, String loginName) {
        if (projObj == null || TextUtils.isEmpty(lsid)
                || TextUtils.isEmpty(loginName)) return;

        mLoginSid = lsid;
        mLoginName = loginName;

        // Loads stored courses first, so the match below can find a course already on the list.
        loadData(lsid, loginName);

        try {
            String courseId = projObj.getString("_id");
            JSONArray array = projObj.getJSONArray("item");

            if (TextUtils.isEmpty(courseId) || array == null || array.length() <= 0) return;

            CourseItem fcourse = null;

            if (!TextUtils.isEmpty(courseId)) {
                // Unlike the delete, pause and continue lookups, the username here matches
                // case-insensitively.
                for (CourseItem itm : courseItems) {
                    if (itm.courseId.equalsIgnoreCase(courseId)
                            && itm.username.equalsIgnoreCase(mLoginName)) {
                        fcourse = itm;
                        break;
                    }
                }
            }
            // Keeps the listed object so it can be taken off the list if it is rebuilt below.
            CourseItem listed = fcourse;

            if (fcourse != null) {
                // The listed course is reused only if it has as many items as the JSON and every
                // stored id appears there; stored [a, b] against JSON [a, c] counts 1 of 2, so the
                // course is rebuilt.
                if (fcourse.mList.size() == array.length()) {
                    int count = 0;
                    for (int g = 0; g < fcourse.mList.size(); g++) {
                        for (int c = 0; c < array.length(); c++) {
                            if (fcourse.mList.get(g).coursewareId.equalsIgnoreCase(array.getJSONObject(c).getString("_id"))) {
                                count++;
                                break;
                            }
                        }
                    }

                    if (count != array.length()) fcourse = null;
                } else {
                    fcourse = null;
                }
            }

            // True whenever the course is rebuilt from JSON rather than reused.
            mIsNotExistsCourse = (fcourse == null);

            if (fcourse != null) {
                // A reused course that is complete or still waiting for file names is left alone;
                // any other is started, which does nothing while another course is downloading.
                if (fcourse.status == STATE_COMPLETE || fcourse.status == STATE_INIT_APPEND) {
                    //下载完成
                    //拥有下载任务
                } else {
                    //没有下载任务
                    startDownloadTasks(fcourse);
                }
            } else {

                fcourse = CourseItem.getOrCreateFromDB(projObj.getString("_id"),
                        URLDecoder.decode(projObj.getString("_title"), "utf-8"),
                        projObj.getString("_flag"),
                        projObj.getString("_image"), mLoginName);

                if (fcourse != null && array.length() > 0) {
                    // The item list is refilled from JSON so it follows the order and content of
                    // the new array.
                    fcourse.mList.clear();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject itemObj = array.getJSONObject(i);
                        CoursewareItem item = CoursewareItem.getOrCreateFromDB(itemObj.getString("_id"),
                                URLDecoder.decode(itemObj.getString("_title"), "utf-8"),
                                projObj.getString("_id"),
                                itemObj.getString("_zipurl"),
                                itemObj.getString("_url"),
                                itemObj.getString("_type"),
                                mLoginName);
                        if (item != null)
                            fcourse.mList.add(item);
                    }
                }

                // Removing null is a no-op when the course was not listed before.
                courseItems.remove(listed); // 课件有变的课程换成新取的，不重复
                courseItems.add(fcourse);
                //如果当前课程中存在文件名字为空，先执行下载地址更新，然后在startDownloadTasks任务
                if (fcourse != null && fcourse.status == STATE_INIT_APPEND) {
                    //就启动这任务
                    new DownloadUrlPathTask(fcourse, true).execute();
                } else {
                    startDownloadTasks(fcourse);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载课程数据*/
    public void loadData(String lsid, String loginName) {
        // Only the first call after start or destroy reads courses; later calls, even for another
        // login name, just update the session fields.
        if (TextUtils.isEmpty(lsid) || TextUtils.isEmpty(loginName)) return;

        mLoginSid = lsid;
        mLoginName = loginName;

        if (!mIsLoad) {
            courseItems.clear();
            List<CourseItem> array = CourseItem.getAllCourse(loginName);
            if (array != null && array.size() > 0) {
                courseItems.addAll(array);

                for (CourseItem item : courseItems) {
                    if (item.status == STATE_INIT_APPEND) {
                        // Courses still missing file names get them resolved without being
                        // started.
                        new DownloadUrlPathTask(item, false).execute();
                    } else {
                        if (item.status != STATE_COMPLETE) {
                            // Other unfinished courses become paused in memory only, so nothing
                            // resumes by itself after loading.
                            item.status = STATE_PAUSE;
                        }
                    }
                }
            }
        }
        mIsLoad = true;
    }

    /**
     * Resolves file names for items with none in the background, then on the main thread starts
     * the course (when needStart) or marks it paused, but only if every item ended up named.
     */
    private class DownloadUrlPathTask extends AsyncTask<Void, Void, String> {

        private CourseItem item;
        private Boolean needStart;


        public DownloadUrlPathTask(CourseItem currItem, boolean start) {
            item = currItem;
            needStart = start;
        }

        @Override
        protected String doInBackground(Void... voids) {

            if (item.mList.size() > 0) {
                for (CoursewareItem itm : item.mList) {
                    if (TextUtils.isEmpty(itm.filename)) {

                        //pdf，文件名通过UUID唯一名字
                        if (itm.zipUrl.endsWith(".pdf") || itm.zipUrl.endsWith(".PDF")) {
                            itm.filename = UUID.randomUUID().toString().replaceAll("-", "");
                            itm.suffix = "pdf";
                            itm.update();
                            continue;
                        }

                        // Makes an HTTP request per item; getFileName falls back to a random name,
                        // so it never returns an empty string here.
                        String name = getFileName(itm.zipUrl, mLoginSid);
                        if (!TextUtils.isEmpty(name)) {

                            // If the URL already ends with the resolved name, the coursewareId
                            // becomes the filename with no suffix.
                            if (itm.zipUrl.endsWith(name)) {
                                itm.filename = itm.coursewareId;
                                itm.suffix = "";
                                itm.update();
                                continue;
                            }

                            if (name.endsWith(".pdf") || name.endsWith(".PDF")) {
                                itm.filename = UUID.randomUUID().toString().replaceAll("-", "");
                                itm.suffix = "pdf";
                                itm.update();
                                continue;
                            }

                            int lastIndex = name.lastIndexOf(".");

                            // A name with no dot leaves the item unnamed, which stops
                            // onPostExecute from starting or pausing the course.
                            if (lastIndex < 0) continue;
                            itm.filename = name.substring(0, lastIndex);
                            // Example: "lesson.zip" gives filename "lesson" and suffix "zip"; the
                            // zip suffix later triggers unpacking in initCourseware.
                            itm.suffix = name.substring(lastIndex + 1);
                            itm.update();
                        }
                    }
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String params) {
            super.onPostExecute(params);

            boolean allNamed = true;
            //判断文件名是否有为空
            for (CoursewareItem itm : item.mList) {
                if (TextUtils.isEmpty(itm.filename)) {
                    allNamed = false;
                    break;
                }
            }

            // With any item still unnamed, the course keeps STATE_INIT_APPEND and is retried on a
            // later loadData or append.
            if (!allNamed) return;

            if (needStart) {
                item.status = STATE_PENDING;
                item.update();
                startDownloadTasks(item);
            } else {
                item.status = STATE_PAUSE;
                item.update();
            }
        }
    }

    /**
     * 获取下载地址中的文件名*/
    public static String getFileName(String urlPath, String sid) {
        // Redirects are not followed, so a 3xx response's Location header can be read; both
        // timeouts are 6 seconds.
        String filename = "";

        try {
            URL url = new URL(urlPath);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if (connection == null) return null;

            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            connection.setRequestProperty("Charsert", "utf-8");
            connection.setRequestProperty("Cookie", "sid=" + sid);

            connection.connect();

            String disposition = connection.getHeaderField("Content-Disposition");
            String location = connection.getHeaderField("Location");

            if (!TextUtils.isEmpty(disposition)) {
                int dispositionIndex = disposition.indexOf("filename=");

                if (dispositionIndex > 0) {
                    // Takes everything after "filename=", and getName drops folder parts:
                    // "attachment; filename=dir/abc.zip" gives "abc.zip"; the match must not be at
                    // index 0.
                    filename = new File(disposition.substring(dispositionIndex + "filename=".length())).getName();
                }
            } else if (!TextUtils.isEmpty(location)) {
                int headerIndex = location.lastIndexOf("/");
                // Uses the last path segment of the redirect, e.g. ".../files/a.pdf" gives
                // "a.pdf".
                filename = location.substring(headerIndex + 1);
            }

            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any failure or missing header falls back to a random 32-character hex name, so the
        // result is empty only if openConnection returned null.
        if (TextUtils.isEmpty(filename)) {
            filename = UUID.randomUUID().toString().replaceAll("-", "");
        }

        return filename;
    }

    /**
     * Skips empty or id-less courses and does nothing while another context exists, so at most one
     * course downloads at a time.
     */
    private void startDownloadTasks(CourseItem currItem) {

        if (currItem == null || TextUtils.isEmpty(currItem.courseId)
                || currItem.mList.size() <= 0) return;

        if (mDownloadContext != null && mDownloadBuilder != null) return;

        // Marked pending before building; if building throws before the builder exists, the course
        // stays pending and nothing starts.
        currItem.status = STATE_PENDING;
        try {
            // Files go to cache/dld/download/<login name>/<courseId>/.
            File zoneFile = new File(FileUtils.getCacheDirectory(),
                    "/dld/download/" + mLoginName + File.separator
                            + currItem.courseId + File.separator);

            if (!zoneFile.exists()) {
                zoneFile.mkdirs();
            }

            // A 1000 ms minimum callback interval paces progress events, and
            // passIfAlreadyCompleted(false) keeps finished files from being skipped.
            if (mDownloadBuilder == null) {
                mDownloadBuilder = new DownloadContext.QueueSet()
                        .setParentPath(zoneFile.getAbsolutePath())
                        .setMinIntervalMillisCallbackProcess(1000)
                        .setPassIfAlreadyCompleted(false)
                        .commit();
            }

            for (CoursewareItem item : currItem.mList) {

                Map<String, List<String>> headermap = new HashMap<>();
                List<String> filedslist = new ArrayList<>();
                filedslist.add("sid=" + mLoginSid);
                headermap.put("Cookie", filedslist);

                // The sid goes both into the query and as a Cookie header; zipUrl is expected to
                // already hold a query string, since sid is joined with "&".
                DownloadTask task = new DownloadTask.Builder(item.zipUrl + "&sid=" + mLoginSid, zoneFile)
                        .setFilename(TextUtils.isEmpty(item.suffix) ? item.filename : item.filename + "." + item.suffix)
                        .setHeaderMapFields(headermap)
                        .build();

                // The listeners read these tags to find the matching courseware.
                task.addTag(TagUtils.KEY_ID, item.coursewareId);
                task.addTag(TagUtils.KEY_TITLE, item.title);
                mDownloadBuilder.bindSetTask(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only with a builder is the course made current and marked downloading before its context
        // is built.
        if (mDownloadBuilder != null) {
            currItem.status = STATE_DOWNING;
            mCurrentCourseItem = currItem;

            mDownloadBuilder.setListener(mBuilderListener);
            mDownloadContext = mDownloadBuilder.build();
            // Serial start runs the course's tasks one after another and reports each to
            // mDownloadListener.
            mDownloadContext.startOnSerial(mDownloadListener);

        }
    }
}
