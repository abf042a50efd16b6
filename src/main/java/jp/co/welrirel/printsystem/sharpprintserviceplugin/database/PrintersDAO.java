/*
 * Reads and writes rows of the printer table (_id, modelname, location, hostname) in the SQLite
 * database passed to the constructor. Lookups build raw SELECT text with the host name escaped as
 * a quoted SQL literal. Writes and deletes use compiled statements with bound parameters. Every
 * public method ends by closing that database, so each call needs a database opened for it.
 * Deleting a list of printers runs in one transaction, so either all of the rows are removed or
 * none are.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.DbPrinterInfo;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.LogUtil;

public class PrintersDAO {

    /**
     * SQLiteDatabaseオブジェクト
     */
    private final SQLiteDatabase database;

    /**
     * テーブル名
     */
    private static final String TABLE_NAME = "printer";

    /**
     * コンストラクタ.
     *
     * @param database SQLiteDatabase
     */
    public PrintersDAO(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * 全件取得.
     *
     * @return 全てのプリンタ情報を格納したリスト
     */
    public ArrayList<DbPrinterInfo> findAll() {
        final ArrayList<DbPrinterInfo> dbPrinterInfoList = new ArrayList<>();
        final String selectqry = "SELECT _id, modelname, location, hostname FROM "
                + TABLE_NAME;
        final Cursor cursor;
        // There are no ? placeholders in the query, so no selection arguments are passed.
        cursor = this.database.rawQuery(selectqry, null);

        while (cursor.moveToNext()) {
            // Columns are looked up by name, so the SELECT order does not matter. The constructor
            // takes host name before location, which is the reverse of the column list.
            final DbPrinterInfo dbPrinterInfo = new DbPrinterInfo(
                    cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("modelname")),
                    cursor.getString(cursor.getColumnIndex("hostname")),
                    cursor.getString(cursor.getColumnIndex("location"))
            );
            dbPrinterInfoList.add(dbPrinterInfo);
        }
        // The cursor is closed before the database that produced it.
        cursor.close();
        database.close();
        // An empty table gives an empty list, never null.
        return dbPrinterInfoList;
    }

    /**
     * 一件取得.
     *
     * @param hostName ホスト名(IPアドレス)
     * @return DbPrinterInfo オブジェクト
     */
    public DbPrinterInfo findByHostName(String hostName) {
        DbPrinterInfo dbPrinterInfo = null;
        // sqlEscapeString wraps the value in single quotes and doubles any quote inside it. For
        // example, a'b becomes 'a''b'.
        final String selectqry = "SELECT _id, modelname, location, hostname FROM "
                + TABLE_NAME
                + " WHERE hostname = "
                + DatabaseUtils.sqlEscapeString(hostName);
        final Cursor cursor;
        cursor = this.database.rawQuery(selectqry, null);

        // The break keeps only the first matching row, so duplicate host names return whichever
        // row SQLite yields first. If no row matches, the method returns null.
        while (cursor.moveToNext()) {
            dbPrinterInfo = new DbPrinterInfo(
                    cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("modelname")),
                    cursor.getString(cursor.getColumnIndex("hostname")),
                    cursor.getString(cursor.getColumnIndex("location"))
            );
            break;
        }
        cursor.close();
        database.close();
        return dbPrinterInfo;
    }

    /**
     * プリンタ情報追加.
     *
     * @param dbPrinterInfo DbPrinterInfo オブジェクト
     * @return 追加された _idカラムの値
     */
    public long insert(DbPrinterInfo dbPrinterInfo) {
        final String qry = "INSERT INTO "
                + TABLE_NAME +
                " (modelname,"
                + "location,"
                + "hostname) "
                + " VALUES (?,?,?)"
                ;
        final SQLiteStatement statement;
        statement = this.database.compileStatement(qry);
        // bindString rejects null, so the model name and host name must be set; the schema also
        // declares both NOT NULL. Only location may be missing, and it is stored as SQL NULL.
        statement.bindString(1, dbPrinterInfo.getModelName());
        if (dbPrinterInfo.getLocation() != null) {
            statement.bindString(2, dbPrinterInfo.getLocation());
        } else {
            statement.bindNull(2);
        }
        statement.bindString(3, dbPrinterInfo.getHostName());

        // Returns the new _id assigned by AUTOINCREMENT, or -1 if the insert fails.
        long ret = statement.executeInsert();
        statement.close();
        database.close();
        return ret;
    }

    /**
     * 一件更新.
     *
     * @param dbPrinterInfo DbPrinterInfo オブジェクト
     * @return 更新行数(1か0(該当レコード無し))
     */
    public int update(DbPrinterInfo dbPrinterInfo) {
        // Matches by _id and overwrites all three data columns, including hostname.
        String qry = "UPDATE "
                + TABLE_NAME +
                " SET modelname = ?, location = ?, hostname = ? WHERE _id = ?";
        SQLiteStatement statement = this.database.compileStatement(qry);
        statement.bindString(1, dbPrinterInfo.getModelName());
        if (dbPrinterInfo.getLocation() != null) {
            statement.bindString(2, dbPrinterInfo.getLocation());
        } else {
            statement.bindNull(2);
        }
        statement.bindString(3, dbPrinterInfo.getHostName());
        // The integer id is bound as a double. SQLite still compares it numerically with the
        // INTEGER key.
        statement.bindDouble(4, dbPrinterInfo.getId());

        int ret = statement.executeUpdateDelete();
        statement.close();
        database.close();
        return ret;
    }

    /**
     * 一件更新.
     *
     * @param dbPrinterInfo DbPrinterInfo オブジェクト
     * @return 更新行数(1か0(該当レコード無し))
     */
    public int updateByHostName(DbPrinterInfo dbPrinterInfo) {
        // Matches by host name and leaves hostname and _id unchanged. Every row sharing that host
        // name is updated, so the count can exceed 1.
        String qry = "UPDATE "
                + TABLE_NAME +
                " SET modelname = ?, location = ? WHERE hostname = ?";
        SQLiteStatement statement = this.database.compileStatement(qry);
        statement.bindString(1, dbPrinterInfo.getModelName());
        if (dbPrinterInfo.getLocation() != null) {
            statement.bindString(2, dbPrinterInfo.getLocation());
        } else {
            statement.bindNull(2);
        }
        statement.bindString(3, dbPrinterInfo.getHostName());

        int ret = statement.executeUpdateDelete();
        statement.close();
        database.close();
        return ret;
    }

    /**
     * 一件削除.
     *
     * @param dbPrinterInfo DbPrinterInfo オブジェクト
     * @return 削除行数(1か0(該当レコード無し))
     */
    public int delete(DbPrinterInfo dbPrinterInfo) {
        String qry = "DELETE FROM "
                + TABLE_NAME +
                " WHERE _id = ?";
        SQLiteStatement statement = this.database.compileStatement(qry);
        // Removes at most one row, since _id is the primary key.
        statement.bindDouble(1, dbPrinterInfo.getId());
        int ret = statement.executeUpdateDelete();
        statement.close();
        database.close();
        return ret;
    }

    /**
     * 複数件削除.
     *
     * @param dbPrinterInfos DbPrinterInfo オブジェクトのリスト
     * @return true:削除処理が例外なく完了した, false:例外が発生した
     */
    public boolean delete(ArrayList<DbPrinterInfo> dbPrinterInfos) {
        // The transaction starts before the statement is compiled. The deletes in the loop only
        // become permanent if setTransactionSuccessful is reached.
        this.database.beginTransaction();
        try {
            String qry = "DELETE FROM "
                    + TABLE_NAME +
                    " WHERE _id = ?";
            SQLiteStatement statement = this.database.compileStatement(qry);
            // One compiled statement is rebound for each item. An empty list deletes nothing,
            // commits, and returns true.
            for (DbPrinterInfo dbPrinterInfo : dbPrinterInfos) {
                statement.bindDouble(1, dbPrinterInfo.getId());
                statement.executeUpdateDelete();
            }
            statement.close();
            this.database.setTransactionSuccessful();
            LogUtil.w("Log", "Successful");
        } catch (Exception e) {
            e.printStackTrace();
            // The finally block runs before this value is returned. endTransaction then sees no
            // success mark and rolls back the deletes already done in this batch.
            return false;
        } finally {
            LogUtil.w("Log", "finally");
            // Commits or rolls back depending on whether setTransactionSuccessful ran. The
            // database is closed only after that.
            this.database.endTransaction();
            database.close();
        }
        return true;
    }

    /**
     * hostnameに当たる重複データがあるかを確認する
     *
     * @return true:existing data,false:does not exist
     */
    public boolean checkDuplicate(String hostName) {
        Cursor cursor = null;
        try {
            // String.valueOf turns a null host name into the text "null", so a null argument looks
            // for that literal value.
            final String selectqry = "SELECT _id FROM printer WHERE hostname = "
                    + DatabaseUtils.sqlEscapeString(String.valueOf(hostName));
            cursor = database.rawQuery(selectqry, null);
            // True when at least one row with this host name exists.
            boolean exists = cursor.moveToNext();
            cursor.close();
            database.close();
            return exists;
        } catch (SQLiteException se) {
            // An SQLite error is reported the same way as "no duplicate".
            return false;
        }
    }
}
