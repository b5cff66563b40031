/*
 * Keeps the statistics data and the cash-flow rows in one SQLite table with an auto-numbered id
 * and two text columns, x and y. The table is created at version 1 the first time the store is
 * opened. getRows reads every row back in id order as [Long, String, String] lists, and the other
 * methods insert, change or remove rows, with single rows addressed by that id.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltaza.customcalcfree.Main;

import java.util.ArrayList;

/**
 * The SQLite table behind the statistics data (Util) and the cash flows (Fin). The store is named
 * by Main.databaseName at construction. Rows are [id (Long), x (String), y (String)].
 */
public class FinanceHelper extends SQLiteOpenHelper {
    public static final String TABLE = "rows";

    public FinanceHelper(Context context) {
        super(context, Main.databaseName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT stops SQLite from reusing the id of a deleted row, so an id a caller still
        // holds cannot come to name a newer row.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, x TEXT, y TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<ArrayList<Object>> getRows() {
        ArrayList<ArrayList<Object>> rows = new ArrayList<>();
        // Ordering by id returns the rows in the order they were added, and try-with-resources
        // closes the cursor even if reading throws.
        try (Cursor c = getReadableDatabase().query(TABLE, new String[]{"id", "x", "y"}, null, null, null, null, "id")) {
            while (c.moveToNext()) {
                ArrayList<Object> row = new ArrayList<>();
                row.add(c.getLong(0));
                row.add(c.getString(1));
                row.add(c.getString(2));
                rows.add(row);
            }
        }
        return rows;
    }

    public void addRow(String x, String y) {
        getWritableDatabase().insert(TABLE, null, values(x, y));
    }

    public void updateRow(long id, String x, String y) {
        // The id goes in as a bound argument, and an id that matches no row changes nothing.
        getWritableDatabase().update(TABLE, values(x, y), "id = ?", new String[]{Long.toString(id)});
    }

    public void deleteRow(long id) {
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{Long.toString(id)});
    }

    public void deleteAll() {
        getWritableDatabase().delete(TABLE, null, null);
    }

    private static ContentValues values(String x, String y) {
        ContentValues v = new ContentValues();
        v.put("x", x);
        v.put("y", y);
        return v;
    }
}
