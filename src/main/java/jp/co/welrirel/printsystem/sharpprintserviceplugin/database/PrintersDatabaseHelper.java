package jp.co.welrirel.printsystem.sharpprintserviceplugin.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens "printerdb". onCreate runs only when the file does not exist yet. Any schema change
 * therefore also needs DATABASE_VERSION raised and the change applied in onUpgrade.
 */
public class PrintersDatabaseHelper extends SQLiteOpenHelper {

    /**
     * データベース名.
     */
    private static final String DATABASE_NAME = "printerdb";

    /**
     * データベースバージョン.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * コンストラクタ
     */
    public PrintersDatabaseHelper(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
    }

    // This method is only called if a database doesn't exist yet.
    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps _id values from being reused after deletes. hostname is not declared
        // UNIQUE; PrintersDAO.checkDuplicate can test for an existing host name.
        String qry = "CREATE TABLE printer("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "modelname TEXT NOT NULL,"
                + "location TEXT,"
                + "hostname TEXT NOT NULL"
                + ");";

        db.execSQL(qry);
    }

    // This method is only called if the database needs to be upgraded.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
