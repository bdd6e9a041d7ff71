/*
 * Keeps one SQLite table of recorded calls and offers insert, update, delete, search and filtered
 * list queries over it, all working with Record objects. Rows become Records through readCall,
 * which takes the display name from the contact preferences and the color from CallUtils rather
 * than from the stored name column. Each operation runs in a transaction and catches exceptions,
 * returning an empty list, null, false or -1 instead of throwing. getInstance shares one helper
 * built on the application context. deleteExpiredCalls and queryCalls clear that instance when the
 * database cannot be opened.
 */
package com.dallavan.callrecorder.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.dallavan.callrecorder.model.Record;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Database Helper
 */
public class CallDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Any change to this value makes onUpgrade drop the calls table, discarding every stored call.
     */
    private static final int DB_VERSION = 1;
    private static final String TABLE_CALLS = "calls";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_PHONE_NUMBER = "phoneNumber";
    private static final String COLUMN_PEOPLE_NAME = "peopleName";
    private static final String COLUMN_PEOPLE_NAME_EN = "peopleNameEn";
    private static final String COLUMN_TYPE = "type";//1 là nhan dc, 2 là goi
    private static final String COLUMN_CALL_AT = "callAt";
    private static final String COLUMN_NOTE = "note";
    private static final String COLUMN_IS_FAV = "isFav";
    private static final String COLUMN_FILE_PATH = "filePath";
    private static final String COLUMN_FILE_DURATION = "fileDuration";
    private static final String COLUMN_CREATE_DAY = "createDay";

    private static final String DB_NAME = "callRecorder";

    private static final String TAG = "DatabaseHelper";

    /**
     * Shared helper created lazily by getInstance; it is set back to null after a failure to open
     * the database, so the next getInstance builds a fresh one.
     */
    private static CallDatabaseHelper instance = null;
    /**
     * Context used by readCall for the contact name and color lookups; the weak reference means
     * the helper alone does not keep it alive.
     */
    private WeakReference<Context> contextRef;

	/**
	 * The constructor is public, so helpers made directly here are separate from the shared
	 * instance that getInstance returns.
	 */
	public CallDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
        contextRef = new WeakReference<>(context);
	}

    /**
     * Creates the calls table
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        // id is INTEGER PRIMARY KEY, so SQLite assigns it when insertCall leaves it out; isFav
        // holds 1 or 0.
        final String CREATE_CALLS_TABLE = "CREATE TABLE " + TABLE_CALLS
                + "(" + COLUMN_ID + " INTEGER PRIMARY KEY,"
                + COLUMN_PHONE_NUMBER + " TEXT,"
                + COLUMN_PEOPLE_NAME + " TEXT,"
                + COLUMN_PEOPLE_NAME_EN + " TEXT,"
                + COLUMN_TYPE + " INTEGER,"
                + COLUMN_CALL_AT + " LONG,"
                + COLUMN_NOTE + " TEXT,"
                + COLUMN_IS_FAV + " INTEGER,"
                + COLUMN_FILE_PATH + " TEXT,"
                + COLUMN_FILE_DURATION + " LONG,"
                + COLUMN_CREATE_DAY + " LONG)";
        try {
            // A failure here is only printed, which leaves the database without the calls table.
            database.execSQL(CREATE_CALLS_TABLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    /**
     * Drops the calls table when the database version changes
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Any version difference drops the table; no rows are carried over.
        if (oldVersion != newVersion) {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_CALLS);
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one helper. It wraps the application
     * context, so the shared instance does not hold on to an activity.
     */
    public static synchronized  CallDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            DebugLog.debug("_instance == null");
            instance = new CallDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    public List<Record> searchCalls(String keyword) {
        List<Record> callList = new ArrayList<>();
        // A null or empty keyword returns an empty list without opening the database.
        if (TextUtils.isEmpty(keyword))
            return callList;

        String selectQuery;
        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        try {
            // Always true here, because empty keywords have already returned. The keyword is
            // wrapped in % so LIKE matches it anywhere in the name, the number or the accent-free
            // name; for example, "an" becomes "%an%".
            if (keyword.length() != 0) {
                keyword = "%" + keyword + "%";
            }
            selectQuery = "select * from " + TABLE_CALLS + " where " + COLUMN_PEOPLE_NAME + " like ? or " + COLUMN_PHONE_NUMBER + " like ? or " + COLUMN_PEOPLE_NAME_EN + " like ? order by " + COLUMN_CALL_AT + " desc";
            // The pattern is bound as a parameter for all three placeholders, so it is not parsed
            // as SQL. A % or _ typed by the user still acts as a LIKE wildcard. Results come back
            // with the newest call first.
            Cursor cursor = db.rawQuery(selectQuery, new String[]{keyword, keyword, keyword});
            if (cursor.moveToFirst()) {
                do {
                    Record call = readCall(cursor);
                    callList.add(call);
                } while (cursor.moveToNext());

                // Reached only when at least one row matched.
                db.setTransactionSuccessful();
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error while trying to get all calls from database");
        } finally {
            db.endTransaction();
        }
        return callList;
    }

    /**
     * Deletes non-favorite calls older than the age chosen in the AUTO_DELETE_RECORD preference,
     * together with their audio files. Settings 1 to 5 mean 1, 2, 7, 14 and 30 days; 0 turns
     * deletion off, and any other value falls back to the one-day default. For example, setting 3
     * gives 7 days, so a non-favorite call made 8 days ago is removed, while a favorite of the
     * same age stays.
     */
    public void deleteExpiredCalls(Context context) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            try {
                // Loads every row, newest first, and checks each row's age in Java rather than
                // filtering in SQL.
                Cursor cursor = db.query(TABLE_CALLS, null, null, null, null, null, COLUMN_CALL_AT
                        + " DESC");
                // The preference is read only when the table has rows.
                if (cursor.moveToFirst()) {
                    SharedPreferences pref = CallUtils.getDefaultPrefs(context.getApplicationContext());
                    int typeAuto = pref.getInt(PreferenceKeys.AUTO_DELETE_RECORD, 0);
                    long maxAge = DateUtils.DAY_IN_MILLIS;
                    switch (typeAuto) {
                        case 0://Don't delete
                            maxAge = 0;
                            break;
                        case 1:
                            maxAge = DateUtils.DAY_IN_MILLIS;
                            break;
                        case 2:
                            maxAge = DateUtils.DAY_IN_MILLIS * 2L;
                            break;
                        case 3:
                            maxAge = DateUtils.DAY_IN_MILLIS * 7L;
                            break;
                        case 4:
                            maxAge = DateUtils.DAY_IN_MILLIS * 14L;
                            break;
                        case 5:
                            maxAge = DateUtils.DAY_IN_MILLIS * 30L;
                            break;
                    }
                    long now = System.currentTimeMillis();
                    do {
                        Record call = readCall(cursor);
                        // A maxAge of 0 skips every row. The age is now minus callAt, both in
                        // milliseconds.
                        if (!call.isFavorite() && maxAge != 0 && now - call.getCallAt() >= maxAge) {
                            db.delete(TABLE_CALLS, COLUMN_ID + "=?",
                                    new String[]{String.valueOf(call.getId())});
                            // The recording on disk is removed along with its row; a file that no
                            // longer exists is skipped.
                            File f = new File(call.getFilePath());
                            if (f.exists()) {
                                if (f.delete()) {
                                    DebugLog.error("delete "+call.getFilePath());
                                }
                            }
                        }
                    } while (cursor.moveToNext());

                    // The row deletions are kept only because the transaction is marked successful
                    // here, which happens only when the table had rows.
                    db.setTransactionSuccessful();
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error while trying to get all calls from database");
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Opening the database failed, so the helper is closed and the shared instance
            // cleared; the next getInstance then creates a new one.
            super.close();
            instance = null;
        }
    }

    /**
     * Sets a new name on all entries with the given phone number
     *
     * @param phoneNumber Phone number of the entries to update
     * @param peopleName New name to be set
     * @return Number of rows updated, or -1 on error
     */
    public int updateName(String phoneNumber, String peopleName) {
        // Stays -1 if opening the database or the update throws.
        int responeValue = -1;

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();

            try {
                ContentValues values = new ContentValues();
                values.put(COLUMN_PEOPLE_NAME, peopleName);
                // An accent-free copy of the name is stored too, because searchCalls matches
                // against it.
                values.put(COLUMN_PEOPLE_NAME_EN, CallUtils.removeAccents(peopleName));

                // updating row
                responeValue =  db.update(TABLE_CALLS, values,
                        COLUMN_PHONE_NUMBER + " = ?",
                        new String[]{phoneNumber});

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            // The database is closed after this write; later calls reopen it through
            // getReadableDatabase or getWritableDatabase.
            db.close();
        } catch (Exception e){
            e.printStackTrace();
        }
        return responeValue;
    }

    /**
     * Extracts call from received cursor
     */
    private Record readCall(Cursor cursor) {
        // A null cursor yields a null record.
        if (cursor == null) {
            return null;
        } else {
            Record call = new Record();
            call.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
            call.setPhoneNumber(cursor.getString(cursor.getColumnIndex(COLUMN_PHONE_NUMBER)));
            // The name comes from the contact preferences keyed by phone number, not from the
            // stored peopleName column, so it is null when there is no entry for that number.
            String contactName = CallUtils.getContactPrefs(contextRef.get()).getString(call.getPhoneNumber(), null);
            call.setPeopleName(contactName);
            call.setType(cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE)));
            call.setCallAt(cursor.getLong(cursor.getColumnIndex(COLUMN_CALL_AT)));
            call.setNote(cursor.getString(cursor.getColumnIndex(COLUMN_NOTE)));
            // isFav is stored as 1 for favorite and 0 otherwise.
            call.setFavorite(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_FAV)) == 1);
            call.setFilePath(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_PATH)));
            call.setFileDuration(cursor.getLong(cursor.getColumnIndex(COLUMN_FILE_DURATION)));
            call.setCreateDay(cursor.getString(cursor.getColumnIndex(COLUMN_CREATE_DAY)));
            call.setColor(CallUtils.getContactColor(contextRef.get(), call.getPhoneNumber()));
            return call;
        }
    }

    /**
     * Inserts a new call into the database
     *
     * @return Whether the insertion was completed successfully
     */
    public boolean insertCall(Record call) {
        // Becomes false only when an exception is thrown while building or inserting the row.
        boolean isSuccess = true;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_PHONE_NUMBER, call.getPhoneNumber());
            values.put(COLUMN_PEOPLE_NAME, call.getPeopleName());
            values.put(COLUMN_PEOPLE_NAME_EN, CallUtils.removeAccents(call.getPeopleName()));
            values.put(COLUMN_TYPE, call.getType());
            values.put(COLUMN_CALL_AT, call.getCallAt());
            values.put(COLUMN_NOTE, call.getNote());
            values.put(COLUMN_IS_FAV, call.isFavorite() ? 1 : 0);
            values.put(COLUMN_FILE_PATH, call.getFilePath());
            values.put(COLUMN_FILE_DURATION, call.getFileDuration());
            values.put(COLUMN_CREATE_DAY, call.getCreateDay());

            // Inserting Row
            db.insert(TABLE_CALLS, null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            isSuccess = false;
            e.printStackTrace();
            Log.e(TAG, "Error while trying to add call to database");
        } finally {
            db.endTransaction();
        }
        // The database is closed after each insert; the next call reopens it.
        db.close();
        return isSuccess;
    }

    /**
     * Returns the call with the given id
     *
     * @return Call with the given id or <code>null</code> if not found
     */
    public Record getCallById(int id) {
        // Stays null when no row has this id.
        Record call = null;

        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        try {
            Cursor cursor = db.query(TABLE_CALLS, null, COLUMN_ID + "=?", new String[]{String.valueOf(id)}, null,
                    null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    call = readCall(cursor);
                }

                cursor.close();
                db.setTransactionSuccessful();
            } else {
                // The finally block still ends the transaction before this null is returned.
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error while trying to get call from database");
        } finally {
            db.endTransaction();
        }
        return call;
    }

    /**
     * Returns a list with all calls
     *
     * @return List of all calls
     */
    public List<Record> getAllCalls() {
        // With no condition, every row is returned, newest first.
        return queryCalls(null, null);
    }

    /**
     * Runs a query with an optional WHERE clause whose ? placeholders are filled from params; a
     * null condition selects all rows. Rows are ordered by callAt descending and each is mapped
     * through readCall. If the query fails partway, the records gathered so far are returned. If
     * the database cannot be opened, the shared instance is reset.
     */
    public List<Record> queryCalls(String condition, String[] params) {
        List<Record> calls = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            db.beginTransaction();
            try {
                Cursor cursor = db.query(TABLE_CALLS, null, condition, params, null, null, COLUMN_CALL_AT
                        + " DESC");
                if (cursor.moveToFirst()) {
                    do {
                        Record call = readCall(cursor);
                        calls.add(call);
                    } while (cursor.moveToNext());

                    db.setTransactionSuccessful();
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error while trying to get all calls from database");
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
            super.close();
            instance = null;
        }

        return calls;
    }

    /**
     * Returns a list with all incoming calls
     *
     * @return List of incoming calls
     */
    public List<Record> getIncomingCalls() {
        return queryCalls(COLUMN_TYPE + "=?", new String[]{String.valueOf(Record.TYPE_INCOMING)});
    }

    /**
     * Returns a list with all outgoing calls
     *
     * @return List of outgoing calls
     */
    public List<Record> getOutgoingCalls() {
        return queryCalls(COLUMN_TYPE + "=?", new String[]{String.valueOf(Record.TYPE_OUTGOING)});
    }

    /**
     * Returns a list with all favorite calls
     *
     * @return List of favorite calls
     */
    public List<Record> getFavoriteCalls() {
        // Favorites are the rows with isFav = 1.
        return queryCalls(COLUMN_IS_FAV + "=?", new String[]{String.valueOf(1)});
    }

    /**
     * Returns a list with all calls from the phone with the given number
     *
     * @return List of calls with that number
     */
    public List<Record> getCallsByNumber(String number) {
        // Matches the stored number exactly, unlike the LIKE search in searchCalls.
        return queryCalls(COLUMN_PHONE_NUMBER + "=?", new String[]{number});
    }


    /**
     * Updates the stored data of the given call
     *
     * @return Number of rows updated, or -1 on error
     */
    public int updateCall(Record call) {
        // Rewrites every column of the row whose id equals call.getId(). The update count is 0
        // when no row has that id, and -1 when the update throws.
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        int responeValue = -1;
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_PHONE_NUMBER, call.getPhoneNumber());
            values.put(COLUMN_PEOPLE_NAME, call.getPeopleName());
            values.put(COLUMN_PEOPLE_NAME_EN, CallUtils.removeAccents(call.getPeopleName()));
            values.put(COLUMN_TYPE, call.getType());
            values.put(COLUMN_CALL_AT, call.getCallAt());
            values.put(COLUMN_NOTE, call.getNote());
            values.put(COLUMN_IS_FAV, call.isFavorite() ? 1 : 0);
            values.put(COLUMN_FILE_PATH, call.getFilePath());
            values.put(COLUMN_FILE_DURATION, call.getFileDuration());
            values.put(COLUMN_CREATE_DAY, call.getCreateDay());

            // updating row
            responeValue = db.update(TABLE_CALLS, values,
                    COLUMN_ID + " = ?",
                    new String[]{String.valueOf(call.getId())});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error while trying to update call from database");
        } finally {
            db.endTransaction();
        }
        db.close();
        return responeValue;
    }

    /**
     * Deletes a call with the given ID from the database
     *
     * @param call The call to be removed
     * @return Number of rows affected (ideally <code>1</code>)
     */
    public int deleteCall(Record call) {
        int responeValue = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            // Delete row by calls' ID
            responeValue = db.delete(TABLE_CALLS, COLUMN_ID + "=?", new String[]{String.valueOf(call.getId())});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // The exception is only logged, and -1 is returned.
            Log.e(TAG, "Error while trying to update call from database");
        } finally {
            db.endTransaction();
        }
        db.close();
        return responeValue;
    }

    /**
     * Returns the people name
     *
     * @return people name
     */
    public String getPeopleName(String phoneNumber) {
        String peopleName = null;

        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        try {
            // The limit of "1" returns the stored name of a single matching row. No order is
            // given, so which row is used is unspecified when a number has several rows.
            Cursor cursor = db.query(TABLE_CALLS, new String[]{COLUMN_PEOPLE_NAME}, COLUMN_PHONE_NUMBER + "=?", new String[]{phoneNumber}, null,
                    null, null, "1");
            // A null cursor or a number with no rows returns null.
            if (cursor != null && cursor.moveToFirst()) {
                peopleName = cursor.getString(cursor.getColumnIndex(COLUMN_PEOPLE_NAME));
                cursor.close();
                db.setTransactionSuccessful();
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return peopleName;
    }
}
