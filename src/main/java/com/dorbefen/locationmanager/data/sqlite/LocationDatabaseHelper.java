/*
 * Opens and versions a SQLite database through Android's SQLiteOpenHelper, with one lazily created
 * helper shared by the whole process. The framework calls onCreate when the file has no schema
 * yet, onUpgrade when the stored version is below DATABASE_VERSION, and onDowngrade when it is
 * above it. Every SQL statement, name and log text is produced at run time by
 * SQLiteLocationDAO.decode calls.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;

public class LocationDatabaseHelper extends SQLiteOpenHelper {
    private static LocationDatabaseHelper instance;

    public static final String TEXT_ALPHA = SQLiteLocationDAO.decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""));
    public static final String TEXT_BETA = SQLiteLocationDAO.decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""));
    private static final String TEXT_GAMMA = SQLiteLocationDAO.decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""));
    /**
     * Passed to SQLiteOpenHelper; raising it makes the framework call onUpgrade with the stored
     * version as oldVersion.
     */
    private static final int DATABASE_VERSION = 4;

    private static final String TEXT_DELTA = SQLiteLocationDAO.decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""));
    private static final String TEXT_EPSILON = SQLiteLocationDAO.decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""));
    private static final String TEXT_ZETA = SQLiteLocationDAO.decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""));
    private static final String TEXT_ETA = SQLiteLocationDAO.decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""));
    private static final String TEXT_THETA = SQLiteLocationDAO.decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""));
    private static final String TEXT_IOTA = SQLiteLocationDAO.decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""));
    private static final String TEXT_KAPPA = SQLiteLocationDAO.decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""));
    private static final String TEXT_LAMBDA = SQLiteLocationDAO.decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""));

    /**
     * Builds the helper on the first call and returns that same object afterwards; keeping the
     * application context stops the helper from holding on to a short-lived caller such as an
     * Activity.
     */
    public static LocationDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LocationDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Private, so instances come only from getInstance; the null factory gives default cursors.
     */
    private LocationDatabaseHelper(Context context) {
        super(context, SQLiteLocationDAO.decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The framework runs this inside a transaction, so the two statements run in order and are
        // committed only together.
        db.execSQL(SQLiteLocationDAO.decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")));
        db.execSQL(SQLiteLocationDAO.decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")));
        TSLog.logger.debug(SQLiteLocationDAO.decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")));
        TSLog.logger.debug(SQLiteLocationDAO.decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(SQLiteLocationDAO.decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")),
                SQLiteLocationDAO.decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""))
                + oldVersion + SQLiteLocationDAO.decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")) + newVersion);

        // Each step falls through to apply every later migration as well.
        switch(oldVersion) {
            // Worked example: a store at version 2 enters at case 2 and runs the statements of
            // cases 2 and 3, then stops at break; version 1 runs all four statements.
            case 1:
                db.execSQL(SQLiteLocationDAO.decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")));
            case 2:
                // A failure of this statement is logged and swallowed so the later migrations
                // still run, while an SQLiteException from the unguarded statements propagates and
                // aborts the upgrade.
                try {
                    db.execSQL(SQLiteLocationDAO.decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")));
                } catch (SQLiteException e) {
                    Log.i(SQLiteLocationDAO.decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")),
                            SQLiteLocationDAO.decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""))
                            + e.getMessage());
                }
            case 3:
                db.execSQL(SQLiteLocationDAO.decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")));
                try {
                    db.execSQL(SQLiteLocationDAO.decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")));
                } catch (SQLiteException e) {
                    Log.i(SQLiteLocationDAO.decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")),
                            SQLiteLocationDAO.decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""))
                            + e.getMessage());
                }
                break;
            // Any other oldVersion changes nothing here.
            default:
                break;
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The switch is on the target version: target 1 runs both statements and target 2 runs
        // only the second, while any other target runs neither.
        switch(newVersion) {
            case 1:
                db.execSQL(SQLiteLocationDAO.decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")));
            case 2:
                db.execSQL(SQLiteLocationDAO.decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")));
                break;
            default:
                break;
        }
        // Reached in every case, so a downgrade always ends by running the same schema statements
        // as a fresh install.
        onCreate(db);
    }
}
