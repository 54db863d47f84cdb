/*
 * Keeps the client's local data in messaggi.db across four tables: received messages, topics with
 * an on/off flag, preferred cities, and one row of user details. Almost every method opens the
 * database, runs one query or change, and closes it again. The read methods turn cursor rows into
 * string maps or joined strings. getTopicFlagsString and getCitiesString build the compact strings
 * that are sent to the server. Schema version 2 adds the datiutente table, so installs still on
 * version 1 get it through onUpgrade.
 */
package com.pritetec.cipclient;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MessageDbHelper extends SQLiteOpenHelper {
    /**
     * Shared scratch map reused by every list-building loop; each loop sets it to null after
     * adding the row, so it never carries a row over between calls.
     */
    HashMap<String, String> currentRow;

    public MessageDbHelper(Context context) {
        // Version 2 must stay in step with onUpgrade, which accepts only newVersion 2.
        super(context, "messaggi.db", null, 2);
    }



    /**
     * A fresh install goes straight to version 2, so it creates datiutente here as well as the
     * other three tables; onUpgrade is not run in that case.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table messaggi(id integer primary key, data DATETIME,codice_inserzione text,titolo_inserzione text, data_validita DATETIME,link text,imglnk text,id_inserzionista text)");
        db.execSQL("create table argomenti (id integer primary key, argomento text,flag text)");
        db.execSQL("create table pref_utente (id integer primary key, citta text,campo1 text)");
        db.execSQL("CREATE TABLE datiutente (id\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,mail\tTEXT NOT NULL DEFAULT '-',cel1\tTEXT NOT NULL DEFAULT '-',cel2\tTEXT NOT NULL DEFAULT '-',telfisso\tTEXT NOT NULL DEFAULT '-',indirizzo\tTEXT NOT NULL DEFAULT '-',paeseresidenza\tTEXT NOT NULL DEFAULT '-',opzioni\tTEXT NOT NULL DEFAULT '0000000000000000000',nazionalita\tTEXT NOT NULL DEFAULT 'italiano',nome TEXT NOT NULL DEFAULT '-',cognome TEXT NOT NULL DEFAULT '-',sesso TEXT NOT NULL DEFAULT '-');");
    }

    /**
     * On API 16 and above, write-ahead logging is switched off on every open, so the database
     * keeps the rollback journal.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            db.disableWriteAheadLogging();
        }
    }

    /**
     * Runs only for a database created at version 1, and adds the user-data table that version
     * lacked; any other target version throws IllegalStateException, so raising the constructor
     * version needs a new branch here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(newVersion == 2){
            db.execSQL("CREATE TABLE datiutente (id\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,mail\tTEXT NOT NULL DEFAULT '-',cel1\tTEXT NOT NULL DEFAULT '-',cel2\tTEXT NOT NULL DEFAULT '-',telfisso\tTEXT NOT NULL DEFAULT '-',indirizzo\tTEXT NOT NULL DEFAULT '-',paeseresidenza\tTEXT NOT NULL DEFAULT '-',opzioni\tTEXT NOT NULL DEFAULT '0000000000000000000',nazionalita\tTEXT NOT NULL DEFAULT 'italiano',nome TEXT NOT NULL DEFAULT '-',cognome TEXT NOT NULL DEFAULT '-',sesso TEXT NOT NULL DEFAULT '-');");
        }
        else{
            throw new IllegalStateException("onUpgrade() with unknown newVersion" + newVersion);
        }
    }


    /**
     * Returns false if opening or deleting throws; an already empty table still gives true.
     */
    public boolean clearTopics() {

        try {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("delete from argomenti");
            db.close();
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    public boolean clearMessages() {

        try {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("delete from messaggi");
            db.close();
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * All four fields are compared with LIKE, so matching ignores ASCII case and treats % and _ in
     * the arguments as wildcards. A null argument becomes the text "null" through String.valueOf
     * and does not match a stored NULL.
     */
    public boolean messageExists(String data_validita,String titolo_inserzione , String id_inserzionista, String imglnk ){
        final String SELEZIONE = "(data_validita LIKE ?) AND (titolo_inserzione LIKE ?) AND (id_inserzionista LIKE ?) AND (imglnk LIKE ?)";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from messaggi WHERE "+SELEZIONE, new String[]{String.valueOf(data_validita), String.valueOf(titolo_inserzione), String.valueOf(id_inserzionista), String.valueOf(imglnk)});
        cursor.moveToFirst();
        boolean messaggio_esiste = cursor.getCount() > 0;
        cursor.close();
        db.close();
        return messaggio_esiste;
    }

    /**
     * Always returns true: the row id that insert returns, which is -1 on failure, is not checked.
     */
    public boolean insertMessage(String data,String codice_inserzione,String titolo_inserzione,String data_validita,String link,String imglnk,String id_inserzionista) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("data", data);
        contentValues.put("codice_inserzione", codice_inserzione);
        contentValues.put("titolo_inserzione", titolo_inserzione);
        contentValues.put("data_validita", data_validita);
        contentValues.put("link", link);
        contentValues.put("imglnk", imglnk);
        contentValues.put("id_inserzionista", id_inserzionista);
        db.insert("messaggi", null, contentValues);
        db.close();
        return true;
    }

    /**
     * Expects at least eight non-null entries; those checks run outside the try, so a short or
     * null array throws instead of returning false. Blank entries are replaced with "-" in the
     * caller's own array.
     */
    public boolean saveUserData(String[] datiUtente) {

        if(datiUtente[0].trim().equalsIgnoreCase(""))   datiUtente[0] = "-";    //nome
        if(datiUtente[1].trim().equalsIgnoreCase(""))   datiUtente[1] = "-";    //cognome
        if(datiUtente[2].trim().equalsIgnoreCase(""))   datiUtente[2] = "-";    //indirizzo
        if(datiUtente[3].trim().equalsIgnoreCase(""))   datiUtente[3] = "-";    //mail
        if(datiUtente[4].trim().equalsIgnoreCase(""))   datiUtente[4] = "-";    //cellulare1
        if(datiUtente[5].trim().equalsIgnoreCase(""))   datiUtente[5] = "-";    //telfisso
        if(datiUtente[6].trim().equalsIgnoreCase(""))   datiUtente[6] = "-";    //nazionalita
        if(datiUtente[7].trim().equalsIgnoreCase(""))   datiUtente[7] = "-";    //paeseresidenza


        try {
            //Controllo se ci sono dati utenti
            SQLiteDatabase db = this.getReadableDatabase();
            // datiutente is kept as a single row: if any row exists, the first one is overwritten
            // by its id; otherwise a new row is inserted.
            Cursor cursor = db.rawQuery("select * from datiutente", null);
            if (cursor.getCount() > 0) {// se ci sono dati Utenti
                cursor.moveToFirst();
                // Column 0 is id, the first column in the CREATE TABLE.
                String id = cursor.getString(0);//recupero id
                cursor.close();
                db.close();
                db = this.getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("nome", datiUtente[0]);
                contentValues.put("cognome", datiUtente[1]);
                contentValues.put("indirizzo", datiUtente[2]);
                contentValues.put("mail", datiUtente[3]);
                contentValues.put("cel1", datiUtente[4]);
                contentValues.put("telfisso", datiUtente[5]);
                contentValues.put("nazionalita", datiUtente[6]);
                contentValues.put("paeseresidenza", datiUtente[7]);
                // sesso and opzioni are reset to their defaults on every save, whatever was stored
                // before.
                contentValues.put("sesso", "-");
                contentValues.put("opzioni", "0000000000000000000");
                db.update("datiutente",contentValues,"id = ?",new String[] {id});
                db.close();
            } else { //se non ci sono dati utente li inserisco
                db.close();
                cursor.close();
                db = this.getWritableDatabase();

                ContentValues contentValues = new ContentValues();
                contentValues.put("nome", datiUtente[0]);
                contentValues.put("cognome", datiUtente[1]);
                contentValues.put("indirizzo", datiUtente[2]);
                contentValues.put("mail", datiUtente[3]);
                contentValues.put("cel1", datiUtente[4]);
                contentValues.put("telfisso", datiUtente[5]);
                contentValues.put("nazionalita", datiUtente[6]);
                contentValues.put("paeseresidenza", datiUtente[7]);
                contentValues.put("sesso", "-");
                contentValues.put("opzioni", "0000000000000000000");
                db.insert("datiutente", null, contentValues);
                db.close();
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * First tries "yyyy-MM-dd HH:mm:ss" and rewrites it as "dd-MM-yyyy HH:mm:ss" in the default
     * locale. If that fails, it tries "dd/MM/yyyy", which gives the same output with the time
     * 00:00:00. If neither pattern parses, the input is returned unchanged.
     */
    public String formatDate(String str_date) {

        Date date = null;
        boolean convertito = false;
        Log.d("dataeora", "FormattazioneData: " + str_date);

        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            date = inputFormat.parse(str_date);
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
            str_date = outputFormat.format(date);
            // Marks success so the second pattern is tried only when the first one failed.
            convertito = true;

        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (!convertito) {
            try {
                SimpleDateFormat inputFormat = new SimpleDateFormat("dd/MM/yyyy");
                date = inputFormat.parse(str_date);
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
                str_date = outputFormat.format(date);

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return str_date;
    }

    /**
     * The caller supplies the primary key, so an existing id makes the insert fail; the result is
     * not checked, and the method still returns true.
     */
    public boolean insertTopic(String id,String argomento,String flag) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", id);
        contentValues.put("argomento", argomento);
        contentValues.put("flag", flag);
        db.insert("argomenti", null, contentValues);
        db.close();
        return true;
    }

    public boolean insertPreference(String citta) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("citta", citta);
        contentValues.put("campo1", "-");
        // insert returns the new row id, or -1 on error, so a positive value means the city was
        // stored.
        long result = db.insert("pref_utente", null, contentValues);
        db.close();
        return result>0;
    }

    /**
     * Exact, case-sensitive match on citta; the caller can use this before insertPreference to
     * avoid duplicate cities.
     */
    public boolean preferenceExists(String citta) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from pref_utente where citta = ?", new String[]{String.valueOf(citta)});
        cursor.moveToFirst();
        int preferenceCount = cursor.getCount();
        cursor.close();
        db.close();
        return preferenceCount > 0;
    }

    /**
     * Returns true even when no row has that id; false only if opening or deleting throws.
     */
    public boolean deletePreference(String id) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.execSQL("delete from pref_utente where id=?", new Object[]{id});
            db.close();

        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    public boolean updateTopicFlag(String id,String flag) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("flag", flag);
        db.update("argomenti", contentValues, "id = ? ", new String[]{id});
        db.close();
        return true;

    }


    /**
     * Updates every topic whose argomento equals the name exactly, so duplicate names all receive
     * the new flag.
     */
    public boolean updateTopicFlagByName(String nome_argomento,String flag) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("flag", flag);
        db.update("argomenti", contentValues, "argomento = ? ", new String[]{String.valueOf(nome_argomento)});
        db.close();
        return true;

    }

    /**
     * Slots follow the same order as saveUserData's input: nome, cognome, indirizzo, mail, cel1,
     * telfisso, nazionalita, paeseresidenza.
     */
    public String[] getUserData() {

        String[] dati =new String[8];

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from datiutente ", null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            dati[0] = cursor.getString(cursor.getColumnIndex("nome"));
            dati[1] = cursor.getString(cursor.getColumnIndex("cognome"));
            dati[2] = cursor.getString(cursor.getColumnIndex("indirizzo"));
            dati[3] = cursor.getString(cursor.getColumnIndex("mail"));
            dati[4] = cursor.getString(cursor.getColumnIndex("cel1"));
            dati[5] = cursor.getString(cursor.getColumnIndex("telfisso"));
            dati[6] = cursor.getString(cursor.getColumnIndex("nazionalita"));
            dati[7] = cursor.getString(cursor.getColumnIndex("paeseresidenza"));
        }else {
            // Slots 1 to 7 stay null here, which is what sets this case apart from a saved row
            // whose blank name was stored as "-".
            dati[0] = "-"; //imposto "-" nel campo 0 per segnalare che non ci sono dati utente
        }
        cursor.close();
        db.close();

        return dati;
    }


    public ArrayList<HashMap<String, String>> getMessages() {

        ArrayList<HashMap<String, String>> messagesList = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase db = this.getReadableDatabase();
        // datetime() yields NULL for values not in an SQLite date format, such as dd/MM/yyyy text,
        // and NULLs sort first in ascending order.
        Cursor cursor = db.rawQuery("select * from messaggi ORDER BY datetime(data_validita) ASC",null);
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            currentRow = new HashMap<>();
            // The "data" key holds the formatted data_validita value, not the table's data column.
            currentRow.put("data", formatDate(cursor.getString(cursor.getColumnIndex("data_validita"))));
            currentRow.put("titolo_inserzione", cursor.getString(cursor.getColumnIndex("titolo_inserzione")));
            currentRow.put("imglnk", cursor.getString(cursor.getColumnIndex("imglnk")));
            currentRow.put("codice_inserzione", cursor.getString(cursor.getColumnIndex("codice_inserzione")));
            currentRow.put("id_inserzionista", cursor.getString(cursor.getColumnIndex("id_inserzionista")));
            cursor.moveToNext();
            messagesList.add(currentRow);
            currentRow = null;
        }
        cursor.close();
        db.close();
        return messagesList;
    }

    public ArrayList<HashMap<String, String>> getTopics() {
        ArrayList<HashMap<String, String>> topicsList = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Sorted by argomento, the same order getTopicFlagsString uses, so list positions line up
        // with flag positions in that string.
        Cursor cursor = db.rawQuery("select * from argomenti ORDER BY argomento ASC",null);
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            currentRow = new HashMap<>();
            currentRow.put("id", cursor.getString(cursor.getColumnIndex("id")));
            currentRow.put("argomento", cursor.getString(cursor.getColumnIndex("argomento")));
            currentRow.put("flag", cursor.getString(cursor.getColumnIndex("flag")));

            cursor.moveToNext();
            topicsList.add(currentRow);
            currentRow = null;

        }
        cursor.close();
        db.close();
        return topicsList;
    }

    public ArrayList<HashMap<String, String>> getActiveTopics() {
        ArrayList<HashMap<String, String>> topicsList = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Only rows whose flag is the text '1' count as active.
        Cursor cursor = db.rawQuery("select * from argomenti WHERE flag='1' ORDER BY argomento ASC", null);
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            currentRow = new HashMap<>();
            currentRow.put("id", cursor.getString(cursor.getColumnIndex("id")));
            currentRow.put("argomento", cursor.getString(cursor.getColumnIndex("argomento")));
            currentRow.put("flag", cursor.getString(cursor.getColumnIndex("flag")));
            cursor.moveToNext();
            topicsList.add(currentRow);
            currentRow = null;
        }
        cursor.close();
        db.close();

        return topicsList;
    }

    public ArrayList<HashMap<String, String>> getPreferences() {

        ArrayList<HashMap<String, String>> preferencesList = new ArrayList<HashMap<String, String>>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from pref_utente ORDER BY id ASC", null);
        cursor.moveToFirst();

        while (cursor.isAfterLast() == false) {
            currentRow = new HashMap<>();
            currentRow.put("id", cursor.getString(cursor.getColumnIndex("id")));
            currentRow.put("citta", cursor.getString(cursor.getColumnIndex("citta")));
            currentRow.put("campo1", cursor.getString(cursor.getColumnIndex("campo1")));
            cursor.moveToNext();
            preferencesList.add(currentRow);
            currentRow = null;
        }
        cursor.close();
        db.close();
        return preferencesList;
    }

    /**
     * Joins every topic's flag in argomento order with no separator; the position of each flag in
     * the string identifies its topic, so inserting or renaming a topic moves later positions.
     */
    public String getTopicFlagsString() {

        String stringaFlagArgomenti;//stringa dei flag degli argomenti da inviare al server
        SQLiteDatabase dB = this.getReadableDatabase();
        Cursor cursor =  dB.rawQuery("select * from argomenti ORDER BY argomento ASC",null);
        cursor.moveToFirst();
        stringaFlagArgomenti ="";
        while (cursor.isAfterLast() == false){
            stringaFlagArgomenti = stringaFlagArgomenti + cursor.getString(cursor.getColumnIndex("flag"));
            cursor.moveToNext();
        }

        cursor.close();

        dB.close();


        Log.i("DBHelper","getStringaArgomenti per invio a server: "+stringaFlagArgomenti);

        return stringaFlagArgomenti;
    }

    /**
     * Each city is followed by "-", so cities A and B give "A-B-", and no preferences give "".
     * Order follows id, which is insertion order.
     */
    public String getCitiesString() {
            String citiesString = "";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from pref_utente ORDER BY id ASC", null);
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            citiesString = citiesString + cursor.getString(cursor.getColumnIndex("citta")) + "-";
            cursor.moveToNext();
        }
        cursor.close();
        db.close();

        return citiesString;
    }

}
