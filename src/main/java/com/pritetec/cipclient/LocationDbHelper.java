/*
 * Looks up municipalities in a prebuilt "comuni" table inside location.db: it lists every name,
 * lists rows as maps, and converts between a name and its codice_alfanumerico_istat in either
 * direction. The helper never creates or migrates the schema, so the file must already exist at
 * databasePath. isDatabaseAvailable can be called first to check that it opens. Lookups that find
 * no row return an empty string.
 */
package com.pritetec.cipclient;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class LocationDbHelper extends SQLiteOpenHelper {
    /**
     * Scratch map for the row being built in getComuniList; it is set to null after each row is
     * added.
     */
    HashMap<String, String> currentRow;
    /**
     * Absolute path of location.db, resolved once from the Context so isDatabaseAvailable can open
     * the file directly without going through the helper.
     */
    public String databasePath;


    public LocationDbHelper(Context context) {
        super(context, "location.db", null,1);
        databasePath = context.getDatabasePath("location.db").getPath();
    }



    /**
     * The array is sized from the cursor's row count and filled at each row's cursor position, so
     * slot i holds row i; an empty table gives a zero-length array.
     */
    public String[] getAllNames(){

        String[] nomi;

        SQLiteDatabase dB = this.getReadableDatabase();
        Cursor cursor =  dB.rawQuery("select * from comuni",null);
        nomi =  new String[cursor.getCount()];
        cursor.moveToFirst();

        while (cursor.isAfterLast() == false){
            nomi[cursor.getPosition()] = cursor.getString(cursor.getColumnIndex("name"));
            cursor.moveToNext();
        }


        cursor.close();

        return nomi;
    }


    /**
     * Each row becomes a map with the keys id, name and codice_alfanumerico_istat, in table order;
     * the lowercase key id is read from the ID column.
     */
    public ArrayList<HashMap<String,String>> getComuniList(String locationName){

        SQLiteDatabase dB = this.getReadableDatabase();

        ArrayList<HashMap<String,String>> list = new ArrayList<>();
        Cursor cursor = dB.rawQuery("select * from comuni",null);
        cursor.moveToFirst();

        while (cursor.isAfterLast() == false){
            currentRow = new HashMap<>();
            currentRow.put("id", cursor.getString(cursor.getColumnIndex("ID")));
            currentRow.put("name", cursor.getString(cursor.getColumnIndex("name")));
            currentRow.put("codice_alfanumerico_istat", cursor.getString(cursor.getColumnIndex("codice_alfanumerico_istat")));
            cursor.moveToNext();

            list.add(currentRow);
            currentRow = null;
        }


        cursor.close();

        return list;
    }

    public String getIstatCodeByName(String locationName){

        String codeString="";
        SQLiteDatabase dB = this.getReadableDatabase();
        // LIKE makes the match case-insensitive for ASCII letters, and any % or _ in locationName
        // acts as a wildcard; when several rows match, the first one's code is returned.
        Cursor cursor =  dB.rawQuery("select * from comuni where name LIKE ?", new String[]{String.valueOf(locationName)});

        cursor.moveToFirst();
        if (cursor.getCount() > 0){
             codeString = cursor.getString(cursor.getColumnIndex("codice_alfanumerico_istat"));
        }
        cursor.close();
        return  codeString;//ritorna un codice vuoto se non trova il nome
    }

    /**
     * checkDB stays null only if openDatabase throws, so the result is true whenever the file
     * opened read-only, even though it is closed straight away.
     */
    public boolean isDatabaseAvailable() {
        SQLiteDatabase checkDB = null;

        try {
            checkDB = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
            checkDB.close();
        } catch (SQLiteException e) {
            // database doesn't exist yet.
        }
        return checkDB != null ;
    }


    public String getNameByIstatCode(String istatCode){
        String nameString="";
        SQLiteDatabase dB = this.getReadableDatabase();
        // Exact match on the code; with several matches the first row's name wins.
        Cursor cursor =  dB.rawQuery("select * from comuni where codice_alfanumerico_istat = ?", new String[]{String.valueOf(istatCode)});

        cursor.moveToFirst();
        if (cursor.getCount() > 0){
             nameString = cursor.getString(cursor.getColumnIndex("name"));
        }
        cursor.close();
        return  nameString;//ritorna un nome vuoto solo se non trova il nome dato l'istatcode
    }



    /**
     * Left empty: the schema comes with the shipped database file, not from this helper.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
