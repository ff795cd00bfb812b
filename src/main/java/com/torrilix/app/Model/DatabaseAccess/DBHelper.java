/*
 * Opens the Quotes SQLite database through ORMLite, creates the AffirmationObject table when the
 * database is first created, and hands out that table's DAO. Callers build one helper per
 * operation and close it when they are done.
 */
package com.torrilix.app.Model.DatabaseAccess;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.torrilix.app.Model.DatabaseAccess.AffirmationDetails.AffirmationObject;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DBHelper extends OrmLiteSqliteOpenHelper {

    private Context context;

    public DBHelper(Context context) {
        super(context, DBConstants.DB_NAME ,
                null, DBConstants.DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            // onCreate cannot throw a checked exception, so a failed table creation is rethrown as
            // a RuntimeException.
            TableUtils.createTable(connectionSource, AffirmationObject.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Does nothing, so raising DB_VERSION leaves the existing table and its rows unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {

    }

    public Dao<AffirmationObject,Integer> getDaoChapterDetails() throws SQLException {
        return getDao(AffirmationObject.class);
    }

}
