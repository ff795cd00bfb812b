/*
 * Upserts, looks up, counts and deletes AffirmationObject rows through the ORMLite DAO that
 * DBHelper provides, behind a lazily created singleton. Each method builds its own DBHelper from
 * the Context it is given, runs one DAO call, logs the outcome through Logger and closes the
 * helper in a finally block, so no helper or connection is kept between calls. Caught failures are
 * logged and the method returns its starting value (0 or null) instead of throwing;
 * setChapterDetails catches any Exception, the others only SQLException.
 */
package com.torrilix.app.Model.DatabaseAccess.AffirmationDetails;

import android.content.Context;

import com.torrilix.app.Model.DatabaseAccess.DBConstants;
import com.torrilix.app.Model.DatabaseAccess.DBHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.calbetra.logger.Business.Logger;

import java.sql.SQLException;

public class AffirmationDBManager {

    private static final String TAG = "AffirmationDBManager";
    private static AffirmationDBManager manager = null;

    private AffirmationDBManager() {
    }

    /**
     * Creates the instance on its first call; the class keeps no per-call state in fields, so
     * every call works only with its own local helper and DAO.
     */
    public static AffirmationDBManager getInstance() {
        if (manager == null) {
            manager = new AffirmationDBManager();
        }
        return manager;
    }

    /**
     * Inserts the object when no row with its id exists and updates that row otherwise, returning
     * the lines changed as reported by ORMLite, or 0 when an exception was caught.
     */
    public long setChapterDetails(Context context, AffirmationObject chapterobject){
        DBHelper helper = new DBHelper(context);
        long insertVal = 0;
        try {
            Dao<AffirmationObject,Integer> dao = helper.getDaoChapterDetails();
            Dao.CreateOrUpdateStatus status = dao.createOrUpdate(chapterobject);
            insertVal = status.getNumLinesChanged();
            Logger.getInstance().write(Logger.LogLevel.Debug, TAG, "setChapterDetails", "Rows affected - " + insertVal );
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error,TAG,"setChapterDetails", "" + e.getMessage(), e.getStackTrace());
        }finally {
            if(helper!=null)
                helper.close();
        }
        return insertVal;
    }


    /**
     * Returns the first row whose Position column equals the given position, or null when no row
     * matches or the query fails; if several rows share a position, only the first one the query
     * returns comes back.
     */
    public AffirmationObject getChapterByPosition(Context context, int position){
        DBHelper helper = new DBHelper(context);
        AffirmationObject chapterobject = null;
        try {
            Dao<AffirmationObject,Integer> dao = helper.getDaoChapterDetails();
            QueryBuilder<AffirmationObject, Integer> builder = dao.queryBuilder();
            builder.where().eq(DBConstants.CHAPTER_POSITION, position);
            chapterobject = builder.queryForFirst();
            Logger.getInstance().write(Logger.LogLevel.Debug,TAG,"getChapterByPosition", "Row fetched");
        } catch (SQLException e) {
            Logger.getInstance().write(Logger.LogLevel.Error,TAG,"getChapterByPosition", "Row could not be fetched " + e.getMessage(), e.getStackTrace());
            e.printStackTrace();
        }finally {
            if(helper!=null)
                helper.close();
        }
        return chapterobject;
    }


    /**
     * Counts every row in the table, since the count query has no where clause, and returns 0 when
     * the query fails.
     */
    public int getDownloadedChapterCount(Context context) {
        DBHelper helper = new DBHelper(context);
        int count = 0;
        try {
            QueryBuilder<AffirmationObject, Integer> builder = helper.getDaoChapterDetails().queryBuilder();
            builder.setCountOf(true);
            // countOf returns a long, which is narrowed to int here.
            count = (int)helper.getDaoChapterDetails().countOf(builder.prepare());
            Logger.getInstance().write(Logger.LogLevel.Debug,TAG,"getDownloadedChapterCount", "Row fetched");
        } catch (SQLException e) {
            Logger.getInstance().write(Logger.LogLevel.Error,TAG,"getDownloadedChapterCount", "Row could not be fetched " + e.getMessage(), e.getStackTrace());
            e.printStackTrace();
        }finally {
            if(helper!=null)
                helper.close();
        }
        return count;
    }

    /**
     * Deletes every row in the table, because the delete builder has no where clause, and returns
     * how many rows were removed, or 0 on failure.
     */
    public long deleteAll(Context context){
        DBHelper helper = new DBHelper(context);
        long deleteVal = 0;
        try {
            Dao<AffirmationObject,Integer> dao = helper.getDaoChapterDetails();
            DeleteBuilder<AffirmationObject, Integer> deleteBuilder = dao.deleteBuilder();
            deleteVal = deleteBuilder.delete();
            Logger.getInstance().write(Logger.LogLevel.Debug, TAG, "deleteAll", "Rows deleted - " + deleteVal );
        } catch (SQLException e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error,TAG,"deleteAll", "" + e.getMessage(), e.getStackTrace());
        }finally {
            if(helper!=null)
                helper.close();
        }
        return deleteVal;
    }



}
