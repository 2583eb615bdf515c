/*
 * Stores location records in SQLite for the LocationDAO interface, writing them from a TSLocation
 * or a JSONObject and reading them back into LocationModel objects through hydrate. allWithLocking
 * and first set a decoded column to 1 on the rows they return, and the unlock methods put 0 back;
 * destroy, destroyAll, prune, shrink and clear delete rows. Every method gets the handle from
 * getDatabase and synchronizes on it, and writes run inside a transaction. Table, column and
 * clause strings and log texts are produced at runtime by passing each literal through the helper
 * class's decode and then this class's own decode, both keyed on a stack frame, so they depend on
 * the calling method.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dorbefen.locationmanager.data.LocationDAO;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteLocationDAO implements LocationDAO {
    /**
     * Used only to obtain the database helper when a handle has to be opened.
     */
    private Context context;
    /**
     * Cached handle; getDatabase replaces it when it is null or has been closed.
     */
    private SQLiteDatabase _dbh;
    /**
     * Declared before TAG with no initializer, so nothing resets it after TAG's initializer fills
     * it through decode during class initialization.
     */
    private static Object[] cipherTables;

    /**
     * Like every string below, it goes through the helper's decode first and this class's decode
     * second.
     */
    private static final String TAG = decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""));

    public SQLiteLocationDAO(Context context) {
        this.context = context;

        // Opens the handle at construction; later calls reuse it until close().
        getDatabase();
    }
    private SQLiteDatabase getDatabase() {
        // Reopens after close(), which leaves _dbh set but no longer open.
        if (_dbh == null || !_dbh.isOpen()) {
            try {
                _dbh = LocationDatabaseHelper.getInstance(context).getWritableDatabase();
                TSLog.logger.debug(TSLog.ok(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""))));
            } catch (SQLiteCantOpenDatabaseException e) {
                // On failure only the error is logged, and the previous _dbh, null if nothing was
                // ever opened, is returned.
                TSLog.logger.error(TSLog.error(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""))), e);
                e.printStackTrace();
            }
        }
        return _dbh;
    }

    @Override
    public List<LocationModel> all() {
        SQLiteDatabase db = getDatabase();
        List<LocationModel> rs = new ArrayList<>();
        Cursor cursor = null;
        // Every method locks on the handle object itself, so calls sharing that handle run one at
        // a time.
        synchronized (db) {
            try {
                // The arguments are table, columns, selection, selection arguments, group by,
                // having and order by; null columns and selection return every column of every
                // row, and the order text is a decoded string with the Settings direction
                // appended.
                cursor = db.query(
                        decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")),
                        null,
                        null,
                        null,
                        null,
                        null,
                        decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")) + Settings.getLocationsOrderDirection(),
                        null
                );

                while (cursor.moveToNext()) {
                    rs.add(hydrate(cursor));
                }
            } finally {
                // Closing in finally releases the cursor even when hydrate throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return rs;
    }

    /**
     * Fetch records and lock them.
     * @param limit Number of results to include.  0 or less = unlimited.
     * @return List of {@link LocationModel}
     */
    @Override
    public List<LocationModel> allWithLocking(Integer limit) {
        SQLiteDatabase db = getDatabase();

        List<LocationModel> locations = new ArrayList<>();

        String max = null;
        // limit is unboxed here, so it must not be null; 0 or less leaves max null, which query
        // takes as no row limit.
        if (limit > 0) {
            max = limit.toString();
        }
        Cursor cursor = null;
        synchronized (db) {
            try {
                // Unlike all(), a decoded selection filters the rows and max caps how many come
                // back.
                cursor = db.query(
                        decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")),
                        null,
                        decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")),
                        null,
                        null,
                        null,
                        decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")) + Settings.getLocationsOrderDirection(),
                        max
                );
                List<Integer> ids = new ArrayList<>();
                while (cursor.moveToNext()) {
                    // Column 0 of each row is taken as the id used to lock it below, and hydrate
                    // reads the id again by column name.
                    int id = cursor.getInt(0);
                    ids.add(id);
                    locations.add(hydrate(cursor));
                }
                // Lock the records just retrieved
                ContentValues values = new ContentValues();
                values.put(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")), 1);
                // The where clause is a decoded prefix, the ids joined by a decoded separator, and
                // a decoded suffix; for ids [3, 7] the middle is "3", the separator, "7". Reading
                // and updating under one lock keeps other methods on this handle from changing the
                // rows in between.
                int locked = db.update(
                        decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")),
                        values,
                        decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""))
                                + TextUtils.join(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")), ids)
                                + decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")),
                        null
                );

                TSLog.logger.debug(TSLog.ok(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")) + locked
                        + decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""))));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return locations;
    }

    /**
     * Fetch the first record and lock it.
     * @return the record, or null when there is none
     */
    @Nullable
    @Override
    public LocationModel first() {
        SQLiteDatabase db = getDatabase();
        LocationModel location = null;
        Cursor cursor = null;
        synchronized (db) {
            try {
                // Here the last argument is a decoded string instead of a computed limit.
                cursor = db.query(
                        decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")),
                        null,
                        decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")),
                        null,
                        null,
                        null,
                        decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")) + Settings.getLocationsOrderDirection(),
                        decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""))
                );

                // An empty result leaves location null and no update runs.
                if (cursor.moveToFirst()) {
                    location = hydrate(cursor);
                    // Lock the record just retrieved
                    ContentValues values = new ContentValues();
                    values.put(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")), 1);
                    int locked = db.update(
                            decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")),
                            values,
                            decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")) + location.id,
                            null
                    );
                    TSLog.logger.debug(TSLog.ok(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")) + locked
                            + decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""))));
                }
                // Returning inside try still runs finally, so the cursor is closed before the
                // caller gets the record.
                return location;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public boolean unlock(LocationModel model) {
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            // The single update commits when endTransaction runs after setTransactionSuccessful.
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")), 0);
            int successCount = db.update(
                decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")),
                values,
                decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")),
                new String[] { model.id.toString() }
            );
            db.setTransactionSuccessful();
            db.endTransaction();
            TSLog.logger.debug(TSLog.ok(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")) + model.getUUID()));
            // True only when exactly one row changed.
            return (successCount == 1);
        }
    }

    @Override
    public boolean unlock(List<LocationModel> models) {
        SQLiteDatabase db = getDatabase();
        // The ids are collected in list order before the lock is taken.
        List<Integer> ids = new ArrayList<>();
        for (LocationModel record : models) {
            ids.add(record.id);
        }
        ContentValues values = new ContentValues();
        values.put(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")), 0);
        synchronized (db) {
            db.beginTransaction();
            Integer rows = db.update(
                    decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")),
                    values,
                    decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""))
                            + TextUtils.join(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")), ids)
                            + decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")),
                    null
            );

            // rows counts changed table rows, so success needs one changed row per model; the
            // transaction commits either way.
            boolean success = (rows == models.size());
            if (success) {
                TSLog.logger.debug(TSLog.ok(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")) + rows
                        + decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""))));
            } else {
                TSLog.logger.error(TSLog.error(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")) + rows
                        + decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""))));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            return success;
        }
    }

    @Override
    public boolean unlock() {
        SQLiteDatabase db = getDatabase();

        synchronized (db) {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")), 0);
            // A null where clause updates every row; the result is true if any row changed, false
            // on an empty table.
            int rows = db.update(
                decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")),
                values,
                null,
                null
            );
            db.setTransactionSuccessful();
            db.endTransaction();
            return (rows > 0);
        }
    }

    @Override
    public boolean persist(TSLocation location) {
        SQLiteDatabase db = getDatabase();

        try {
            // Building the values inside the try means a failure in renderJson or getUUID is
            // caught and reported as false.
            ContentValues values = getContentValues(location);

            long rowId = 0;
            synchronized (db) {
                db.beginTransaction();
                // insert returns -1 on failure, which the check below tests.
                rowId = db.insert(
                    decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")),
                    null,
                    values);
                TSLog.logger.info(TSLog.ok(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")) + location.getUUID()));
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            // Trimming runs after the lock is released, and shrink takes it again.
            if (rowId > -1) {
                int maxRecords = Settings.getMaxRecordsToPersist();
                // 0 still trims, through shrink(0); only a negative setting such as -1 skips
                // trimming.
                if (maxRecords >= 0) {
                    shrink(maxRecords);
                }
                return true;
            } else {
                TSLog.logger.error(TSLog.error(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")) + rowId));
                return false;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")) + e.getMessage()));
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean persist(JSONObject json) {
        SQLiteDatabase db = getDatabase();

        // getContentValues catches its own JSONException, so values may lack fields and the insert
        // may then return -1.
        ContentValues values = getContentValues(json);

        long rowId = 0;
        synchronized (db) {
            db.beginTransaction();
            rowId = db.insert(
                decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")),
                null,
                values);
            try {
                // A missing key only prints the stack trace, and the insert result stands.
                String value = json.getString(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")));
                TSLog.logger.info(TSLog.ok(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")) + value));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        if (rowId > -1) {
            int maxRecords = Settings.getMaxRecordsToPersist();
            if (maxRecords >= 0) {
                shrink(maxRecords);
            }
            return true;
        } else {
            TSLog.logger.error(TSLog.error(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")) + rowId));
            return false;
        }
    }

    public void shrink(int maxRows) {
        SQLiteDatabase db = getDatabase();

        synchronized (db) {
            db.beginTransaction();
            TSLog.logger.debug(TSLog.info(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")) + maxRows));

            // The where clause is a decoded prefix, maxRows as decimal digits, and a decoded
            // suffix; with maxRows 500 the text 500 sits between them. The delete count is not
            // checked.
            String sql = decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""))
                    + maxRows + decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""));
            db.delete(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")),
                    sql,
                    null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public void prune(int age) {
        SQLiteDatabase db = getDatabase();

        synchronized (db) {
            db.beginTransaction();
            TSLog.logger.debug(TSLog.info(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")) + age
                    + decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""))));

            // Same pattern with age in the middle; rows matching the resulting clause are deleted
            // and the count is discarded.
            String sql = decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")) + age
                    + decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""));
            db.delete(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")),
                    sql,
                    null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public boolean destroy(LocationModel model) {
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            db.beginTransaction();
            // The one selection argument binds model.id into the decoded clause.
            int rows = db.delete(
                    decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")),
                    decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")),
                    new String[]{model.id.toString()}
            );
            // Only exactly one deleted row counts as success; the transaction commits either way.
            if (rows == 1) {
                TSLog.logger.debug(TSLog.ok(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")) + model.getUUID()));
            } else {
                TSLog.logger.error(TSLog.error(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")) + model.getUUID()));
            }
            db.setTransactionSuccessful();
            db.endTransaction();

            return (rows == 1);
        }
    }

    @Override
    public void destroyAll(List<LocationModel> models) {
        SQLiteDatabase db = getDatabase();

        List<Integer> ids = new ArrayList<>();
        for (LocationModel record : models) {
            ids.add(record.id);
        }

        synchronized (db) {
            db.beginTransaction();
            // The delete clause joins the ids between a decoded prefix and suffix, as
            // allWithLocking does for its update.
            Integer rows = db.delete(
                    decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")),
                    decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""))
                            + TextUtils.join(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")), ids)
                            + decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")),
                    null
            );

            // Models are marked destroyed only when every id matched a deleted row; on a mismatch
            // none are marked, including any whose rows were removed.
            if (rows == models.size()) {
                TSLog.logger.debug(TSLog.ok(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")) + rows
                        + decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""))));
                for (LocationModel model : models) {
                    model.destroyed = true;
                }
            } else {
                TSLog.logger.error(TSLog.error(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")) + rows
                        + decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""))));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }
    @Override
    public boolean clear() {
        SQLiteDatabase db = getDatabase();

        synchronized (db) {
            db.beginTransaction();
            // A null where clause deletes every row; the method returns true whatever the count.
            db.delete(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")), null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
            return true;
        }
    }

    @Override
    public int count() {
        SQLiteDatabase db = getDatabase();

        // The whole query is a single decoded SQL string.
        String q = decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""));

        Cursor cursor = null;
        synchronized (db) {
            try {
                cursor = db.rawQuery(q, null);
                cursor.moveToFirst();
                // Returns column 0 of the first result row.
                return cursor.getInt(0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public void close() {
        // close() leaves _dbh set, so getDatabase sees it is not open and reopens it on next use.
        if ((_dbh != null) && (_dbh.isOpen())) {
            TSLog.logger.info(TSLog.ok(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""))));
            _dbh.close();
        }
    }

    private LocationModel hydrate(Cursor cursor) {
        // Passes this DAO with one int and three strings read by decoded column names, and the
        // column indexes are looked up again for every row.
        return new LocationModel(
                this,
                cursor.getInt(cursor.getColumnIndex(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")))),
                cursor.getString(cursor.getColumnIndex(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")))),
                cursor.getString(cursor.getColumnIndex(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")))),
                cursor.getString(cursor.getColumnIndex(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""))))
        );
    }

    private ContentValues getContentValues(JSONObject json) {
        ContentValues values = new ContentValues();
        try {
            // The full JSON text is put first, so it is kept even when the getString below throws.
            values.put(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")), json.toString());
            values.put(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")),
                    json.getString(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode(""))));
            // When getString throws, this put is skipped, the error is logged and the partial
            // values are returned.
            values.put(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")), 0);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return values;
    }

    private ContentValues getContentValues(TSLocation tsLocation) {
        ContentValues values = new ContentValues();
        // Four columns are filled: the rendered JSON, the value from getUUID, the value from
        // getTimestamp, and a decoded column set to 0.
        values.put(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")), tsLocation.renderJson().toString());
        values.put(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")), tsLocation.getUUID());
        values.put(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")), tsLocation.getTimestamp());
        values.put(decode(SQLiteLocationDAO$SQLiteLocationDAO.decode("")), 0);
        return values;
    }

    // Rotates x right by n bits
    private static final int rotateWord(final int x, final int n) {
        // A negative shift count acts as 32 - n, because Java keeps only its low five bits.
        return x >>> n | x << -n;
    }

    /**
     * Runs each of the word's four bytes through sbox in its own position, for the key schedule's
     * every fourth word.
     */
    private static final int subWord(final byte[] sbox, final int word) {
        try {
            return (sbox[word & 0xff] & 0xff) | (sbox[(word >> 8) & 0xff] & 0xff) << 8 |
                    (sbox[(word >> 16) & 0xff] & 0xff) << 16 | sbox[(word >> 24) & 0xff] << 24;
        } catch (Exception e) {}
        try {
            return sbox[word & 0x7f] >> 8;
        } catch (Exception e) {}
        return sbox[14] << 16;
    }

    /**
     * Builds the same kinds of tables as the helper's initTables into this class's own
     * cipherTables; the four seed ints differ, so the two decode functions give different key
     * streams for the same frame.
     */
    private static final void initTables() {
        // Powers of 3 in GF(2^8)
        final int[] pow = new int[256];
        // AES S-Box
        final byte[] sbox = new byte[256];
        // AES T-Tables
        final int[] te0 = new int[256];
        final int[] te1 = new int[256];
        final int[] te2 = new int[256];
        final int[] te3 = new int[256];
        // Round Constants
        final int[] rcon = new int[30];

        int x = 1;
        for (int i = 0; i < 256; i++) {
            pow[i] = x;
            // x*2 + x, reduced by 0x11B on overflow
            x ^= (x << 1) ^ ((x >>> 7) * 0x011B);
        }
        sbox[0] = 0x63;
        try {
            // S-Box from the inverse of each element and the affine transform
            for (int i = 0; i < 255; i++) {
                // pow[255 - i] is the inverse of pow[i], since pow[255] is 1.
                x = pow[0xff - i];
                x |= x << 8;
                sbox[pow[i]] = (byte) (x ^ ((x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7)) ^ 0x63);
            }
            for (int i = 0; i < 256; i++) {
                x = sbox[i] & 0xff;
                int x2 = (x << 1) ^ ((x >>> 7) * 0x11B);
                // 2x lands in the low byte, x in the middle two bytes and 3x in the top byte,
                // matching the byte order the rounds read.
                int t = ((x ^ x2) << 24) ^ (x << 16) ^ (x << 8) ^ x2;
                te0[i] = t;
                te1[i] = (t << 8) | (t >>> 24);
                te2[i] = (t << 16) | (t >>> 16);
                te3[i] = (t << 24) | (t >>> 8);
            }
            x = 1;
            for (int i = 0; i < 30; i++) {
                rcon[i] = x;
                x = (x << 1) ^ ((x >>> 7) * 0x11B);
            }
        } catch (Exception e) {
        }

        // 128-bit key
        final byte[] key = new byte[16];
        final int _Nk = 4;
        final int _Nr = _Nk + 6;
        final int[] w = new int[(_Nr + 1) * 4];
        try {
            for (int i = 0, k = 0; k < 16; k += 4, i++) {
                w[i] = (key[k] & 0xff) | (key[k + 1] & 0xff) << 8 | (key[k + 2] & 0xff) << 16 | key[k + 3] << 24;
            }
            final int nb_nr = (_Nr + 1) << 2;
            // Fills words 4 to 43, each the word four back XORed with the previous word, which is
            // transformed at every fourth index.
            for (int i = _Nk; i < nb_nr; i++) {
                int last = w[i - 1];
                if (i % _Nk == 0) {
                    last = subWord(sbox, rotateWord(last, 8)) ^ rcon[(i / _Nk) - 1];
                } else if (_Nk > 6 && (i % _Nk == 4)) {
                    last = subWord(sbox, last);
                }
                w[i] = w[i - _Nk] ^ last;
            }
        } catch (Exception e) {
        }

        // These seed ints differ from the helper's, so the same frame hash yields a different
        // state here.
        final int[] keyParts = new int[] { 2006202491, -402120539, 415040291, 809686318 };
        cipherTables = new Object[] { sbox, te0, te1, te2, te3, w, keyParts, 2 };
        findCallerIndex();
    }

    /**
     * Same frame search as in the helper class, with its own hash constant, so the index it stores
     * can differ from the helper's.
     */
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            // Hash of the class and method name of the frame to key on
            int hash = 1840947039;
            for (int i = 1, len = stack.length; i < len; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stack[i].getClassName()).append(stack[i].getMethodName());
                } catch (Exception e) {
                    cipherTables[7] = 4;
                } finally {
                    if (builder.toString().hashCode() == hash) {
                        cipherTables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            cipherTables[7] = 3;
        }
    }

    /**
     * Runs second on every literal in this class, taking the helper's output as input; each of the
     * two steps hashes the frame at its own stored index.
     */
    static final String decode(String encrypted) {
        if (cipherTables == null) {
            initTables();
        }
        // The key stream is seeded by the class and method name of the calling frame
        final StackTraceElement[] STE = Thread.currentThread().getStackTrace();
        final int call = (STE[((Integer) cipherTables[7]).intValue()].getClassName()
                + STE[((Integer) cipherTables[7]).intValue()].getMethodName()).hashCode();
        final int[] KEY_PARTS = (int[]) cipherTables[6];
        // The state starts as the frame hash XORed into each seed int.
        int s0 = call ^ KEY_PARTS[0];
        int s1 = call ^ KEY_PARTS[1];
        int s2 = call ^ KEY_PARTS[2];
        int s3 = call ^ KEY_PARTS[3];
        final int[] w = (int[]) cipherTables[5];
        final int[] te0 = (int[]) cipherTables[1];
        final int[] te1 = (int[]) cipherTables[2];
        final int[] te2 = (int[]) cipherTables[3];
        final int[] te3 = (int[]) cipherTables[4];
        final byte[] sbox = (byte[]) cipherTables[0];

        final char[] data = encrypted.toCharArray();

        try {
            for (int k = 0, len = data.length; k < len; k++) {
                // Every 8 chars, encrypt the state with AES-128 to get the next key stream block
                if ((k % 8) == 0) {
                    int x0 = s0 ^ w[0];
                    int x1 = s1 ^ w[1];
                    int x2 = s2 ^ w[2];
                    int x3 = s3 ^ w[3];
                    int i;
                    // Four passes of two rounds each cover round keys w[4] to w[35]; the ninth
                    // round and the S-box-only final round follow.
                    for (i = 4; i < 36; i += 8) {
                        int t0 = te0[x0 & 0xff] ^ te1[(x1 >> 8) & 0xff] ^ te2[(x2 >> 16) & 0xff] ^ te3[x3 >>> 24] ^ w[i];
                        int t1 = te0[x1 & 0xff] ^ te1[(x2 >> 8) & 0xff] ^ te2[(x3 >> 16) & 0xff] ^ te3[x0 >>> 24] ^ w[i + 1];
                        int t2 = te0[x2 & 0xff] ^ te1[(x3 >> 8) & 0xff] ^ te2[(x0 >> 16) & 0xff] ^ te3[x1 >>> 24] ^ w[i + 2];
                        int t3 = te0[x3 & 0xff] ^ te1[(x0 >> 8) & 0xff] ^ te2[(x1 >> 16) & 0xff] ^ te3[x2 >>> 24] ^ w[i + 3];
                        x0 = te0[t0 & 0xff] ^ te1[(t1 >> 8) & 0xff] ^ te2[(t2 >> 16) & 0xff] ^ te3[t3 >>> 24] ^ w[i + 4];
                        x1 = te0[t1 & 0xff] ^ te1[(t2 >> 8) & 0xff] ^ te2[(t3 >> 16) & 0xff] ^ te3[t0 >>> 24] ^ w[i + 5];
                        x2 = te0[t2 & 0xff] ^ te1[(t3 >> 8) & 0xff] ^ te2[(t0 >> 16) & 0xff] ^ te3[t1 >>> 24] ^ w[i + 6];
                        x3 = te0[t3 & 0xff] ^ te1[(t0 >> 8) & 0xff] ^ te2[(t1 >> 16) & 0xff] ^ te3[t2 >>> 24] ^ w[i + 7];
                    }
                    int t0 = te0[x0 & 0xff] ^ te1[(x1 >> 8) & 0xff] ^ te2[(x2 >> 16) & 0xff] ^ te3[x3 >>> 24] ^ w[i];
                    int t1 = te0[x1 & 0xff] ^ te1[(x2 >> 8) & 0xff] ^ te2[(x3 >> 16) & 0xff] ^ te3[x0 >>> 24] ^ w[i + 1];
                    int t2 = te0[x2 & 0xff] ^ te1[(x3 >> 8) & 0xff] ^ te2[(x0 >> 16) & 0xff] ^ te3[x1 >>> 24] ^ w[i + 2];
                    int t3 = te0[x3 & 0xff] ^ te1[(x0 >> 8) & 0xff] ^ te2[(x1 >> 16) & 0xff] ^ te3[x2 >>> 24] ^ w[i + 3];
                    i += 4;
                    // Last round is special
                    s0 = (sbox[t0 & 0xff] & 0xff)
                            ^ ((sbox[(t1 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sbox[(t2 >> 16) & 0xff] & 0xff) << 16)
                            ^ (sbox[t3 >>> 24] << 24)
                            ^ w[i];
                    s1 = (sbox[t1 & 0xff] & 0xff)
                            ^ ((sbox[(t2 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sbox[(t3 >> 16) & 0xff] & 0xff) << 16)
                            ^ (sbox[t0 >>> 24] << 24)
                            ^ w[i + 1];
                    s2 = (sbox[t2 & 0xff] & 0xff)
                            ^ ((sbox[(t3 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sbox[(t0 >> 16) & 0xff] & 0xff) << 16)
                            ^ (sbox[t1 >>> 24] << 24)
                            ^ w[i + 2];
                    s3 = (sbox[t3 & 0xff] & 0xff)
                            ^ ((sbox[(t0 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sbox[(t1 >> 16) & 0xff] & 0xff) << 16)
                            ^ (sbox[t2 >>> 24] << 24)
                            ^ w[i + 3];
                }

                // Each char is XORed with 16 bits of the key stream block
                switch (k % 8) {
                    case 0:
                        // Even k takes the high half of a state word and odd k the low half, so
                        // eight chars use up one 128-bit block.
                        data[k] ^= s0 >> 16;
                        break;
                    case 1:
                        data[k] ^= s0;
                        break;
                    case 2:
                        data[k] ^= s1 >> 16;
                        break;
                    case 3:
                        data[k] ^= s1;
                        break;
                    case 4:
                        data[k] ^= s2 >> 16;
                        break;
                    case 5:
                        data[k] ^= s2;
                        break;
                    case 6:
                        data[k] ^= s3 >> 16;
                        break;
                    case 7:
                        data[k] ^= s3;
                        break;
                }
            }
        } catch (Exception e) {
        }
        final String result = new String(data);
        return result;
    }
}
