package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;

public class LocationDatabaseHelper extends SQLiteOpenHelper {
    private static LocationDatabaseHelper instance;

    public static final String TEXT_ALPHA = SQLiteLocationDAO.onCreate(SQLiteLocationDAO$SQLiteLocationDAO.unlock(""));
    public static final String TEXT_BETA = SQLiteLocationDAO.onCreate(SQLiteLocationDAO$SQLiteLocationDAO.unlock(""));
    private static final String TEXT_GAMMA = SQLiteLocationDAO.onCreate(SQLiteLocationDAO$SQLiteLocationDAO.unlock(""));
    private static final int DATABASE_VERSION = 4;

    private static final String TEXT_DELTA = SQLiteLocationDAO.onCreate(SQLiteLocationDAO$SQLiteLocationDAO.unlock(""));
    private static final String TEXT_EPSILON = SQLiteLocationDAO.onCreate(SQLiteLocationDAO$SQLiteLocationDAO.unlock(""));
    private static final String TEXT_ZETA = SQLiteLocationDAO.onCreate(SQLiteLocationDAO$SQLiteLocationDAO.unlock(""));
    private static final String TEXT_ETA = SQLiteLocationDAO.onCreate(SQLiteLocationDAO$SQLiteLocationDAO.unlock(""));
    private static final String TEXT_THETA = SQLiteLocationDAO.onCreate(SQLiteLocationDAO$SQLiteLocationDAO.unlock(""));
    private static final String TEXT_IOTA = SQLiteLocationDAO.onCreate(SQLiteLocationDAO$SQLiteLocationDAO.unlock(""));
    private static final String TEXT_KAPPA = SQLiteLocationDAO.onCreate(SQLiteLocationDAO$SQLiteLocationDAO.unlock(""));
    private static final String TEXT_LAMBDA = SQLiteLocationDAO.onCreate(SQLiteLocationDAO$SQLiteLocationDAO.unlock(""));

    public static LocationDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LocationDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private LocationDatabaseHelper(Context context) {
        super(context, SQLiteLocationDAO.onCreate(SQLiteLocationDAO$SQLiteLocationDAO.unlock("")), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQLiteLocationDAO.onCreate(SQLiteLocationDAO$SQLiteLocationDAO.unlock("")));
        db.execSQL(SQLiteLocationDAO.onCreate(SQLiteLocationDAO$SQLiteLocationDAO.unlock("")));
        TSLog.logger.debug(SQLiteLocationDAO.onCreate(SQLiteLocationDAO$SQLiteLocationDAO.unlock("")));
        TSLog.logger.debug(SQLiteLocationDAO.onCreate(SQLiteLocationDAO$SQLiteLocationDAO.unlock("")));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(SQLiteLocationDAO.onCreate(SQLiteLocationDAO$SQLiteLocationDAO.unlock("")),
                SQLiteLocationDAO.onCreate(SQLiteLocationDAO$SQLiteLocationDAO.unlock(""))
                + oldVersion + SQLiteLocationDAO.onCreate(SQLiteLocationDAO$SQLiteLocationDAO.unlock("")) + newVersion);

        // Each step falls through to apply every later migration as well.
        switch(oldVersion) {
            case 1:
                db.execSQL(SQLiteLocationDAO.onCreate(SQLiteLocationDAO$SQLiteLocationDAO.unlock("")));
            case 2:
                try {
                    db.execSQL(SQLiteLocationDAO.onCreate(SQLiteLocationDAO$SQLiteLocationDAO.unlock("")));
                } catch (SQLiteException e) {
                    Log.i(SQLiteLocationDAO.onCreate(SQLiteLocationDAO$SQLiteLocationDAO.unlock("")),
                            SQLiteLocationDAO.onCreate(SQLiteLocationDAO$SQLiteLocationDAO.unlock(""))
                            + e.getMessage());
                }
            case 3:
                db.execSQL(SQLiteLocationDAO.onCreate(SQLiteLocationDAO$SQLiteLocationDAO.unlock("")));
                try {
                    db.execSQL(SQLiteLocationDAO.onCreate(SQLiteLocationDAO$SQLiteLocationDAO.unlock("")));
                } catch (SQLiteException e) {
                    Log.i(SQLiteLocationDAO.onCreate(SQLiteLocationDAO$SQLiteLocationDAO.unlock("")),
                            SQLiteLocationDAO.onCreate(SQLiteLocationDAO$SQLiteLocationDAO.unlock(""))
                            + e.getMessage());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch(newVersion) {
            case 1:
                db.execSQL(SQLiteLocationDAO.onCreate(SQLiteLocationDAO$SQLiteLocationDAO.unlock("")));
            case 2:
                db.execSQL(SQLiteLocationDAO.onCreate(SQLiteLocationDAO$SQLiteLocationDAO.unlock("")));
                break;
            default:
                break;
        }
        onCreate(db);
    }
}
