/*
 * Keeps a local SQLite table of question rows built from DataList objects. The table is created
 * the first time SQLiteOpenHelper opens the database. addDataQuestion drops and recreates the
 * table before each insert, so after it runs the table holds that one row. getDataProfile reads
 * every row back into DataList objects by column position, which ties it to the column order of
 * the create statement, and deleteTable empties the table by the same drop-and-create step.
 */
package com.ralrelix.replyme.supports;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class SqliteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_REPLY_NAME = "reply_db";
    public static final String REPLY_TABLE = "reply_table";
    public static final String _ID = "_id";

    public static final String COVER_IMAGE = "pr_prof";
    public static final String ANSWER_ID = "pr_dob";
    public static final String ANSWER_TEXT = "pr_sex";
    public static final String NAME = "pr_name";
    public static final String QUESTION_TEXT = "pr_interests";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which discards every stored row.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * The column order here fixes the cursor indexes used by getDataProfile: _id 0, NAME 1,
     * ANSWER_ID 2, ANSWER_TEXT 3, COVER_IMAGE 4, QUESTION_TEXT 5.
     */
    private static final String DATABASE_PROFILE_QUERY = "create table " + REPLY_TABLE + "(" + _ID + " integer primary key autoincrement, " +
            NAME + " TEXT, " +
            ANSWER_ID + " TEXT, " +
            ANSWER_TEXT + " TEXT, " +
            COVER_IMAGE + " TEXT, " +
            QUESTION_TEXT + " TEXT" +
            " )";

    public SqliteHelper(Context context) {
        super(context, DATABASE_REPLY_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_PROFILE_QUERY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the table rather than migrating it, so an upgrade loses all rows.
        db.execSQL("DROP TABLE IF EXISTS " + REPLY_TABLE);
        onCreate(db);
    }

    public void addDataQuestion(DataList profile) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The table is recreated before the insert, so earlier rows are wiped and only this
        // profile remains.
        db.execSQL("DROP TABLE IF EXISTS " + REPLY_TABLE);
        db.execSQL(DATABASE_PROFILE_QUERY);
        values.put(NAME, profile.getName());
        // The profile's get_id value is stored in the ANSWER_ID column, and getDataProfile hands
        // it back through set_id.
        values.put(ANSWER_ID, profile.get_id());
        values.put(COVER_IMAGE, profile.getImage_url());
        values.put(QUESTION_TEXT, profile.getQuestion());
        db.insert(REPLY_TABLE, null, values);
        db.close();
    }

    public List<DataList> getDataProfile() {
        List<DataList> dataList = new ArrayList<DataList>();
        String selectQuery = "SELECT  * FROM " + REPLY_TABLE;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // moveToFirst returns false on an empty table, so an empty list is returned.
        if (cursor.moveToFirst()) {
            do {
                DataList data = new DataList();
                // Indexes follow the create statement; column 3, ANSWER_TEXT, is not read.
                data.setName(cursor.getString(1));
                data.set_id(cursor.getString(2));
                data.setImage_url(cursor.getString(4));
                data.setQuestion(cursor.getString(5));

                dataList.add(data);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return dataList;
    }


    public void deleteTable() {
        // Leaves an empty table with the same schema rather than no table, so later inserts and
        // reads still find it.
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + REPLY_TABLE);
        db.execSQL(DATABASE_PROFILE_QUERY);
        db.close();
    }
}
