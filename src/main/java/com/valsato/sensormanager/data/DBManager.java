/*
 * Keeps the app's local SQLite store of users, devices and measurements, with one method for each
 * read or write. Each method gets a database from the SQLiteOpenHelper base and runs one query,
 * insert, update or delete; most writers then close it, and the next call opens it again. Every
 * measurement kind shares the MEDICION table and is keyed by user and by the integer code that
 * TipoMedicion.ToInteger gives the kind. The insert methods fill only the columns of their kind,
 * and findDatosByTipo reads columns back by position, so the column order in onCreate and the read
 * indices must stay in step.
 */
package com.valsato.sensormanager.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.valsato.sensormanager.model.Dispositivo;
import com.valsato.sensormanager.model.Medicion;
import com.valsato.sensormanager.model.TipoMedicion;
import com.valsato.sensormanager.model.Usuario;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * The SQLiteOpenHelper base calls onCreate the first time the database is opened, and onUpgrade
 * when the stored version is lower than DATABASE_VERSION. Raising that constant therefore wipes
 * every table through onUpgrade.
 */
public class DBManager extends SQLiteOpenHelper {
    // Version de la base de datos
    private static final int DATABASE_VERSION = 21;
    // Nombre de la base de datos
    private static final String DATABASE_NAME = "SensorManager";

    // Nombre de nuestras tablas
    private static final String TABLE_USER = "USUARIO";
    private static final String TABLE_DATA = "MEDICION";
    private static final String TABLE_DEVICE = "DISPOSITIVO";
    private static final String TABLE_TYPE = "TIPO";
    
    // Nombre de nuestras columnas
    
    private static final String[] COLUMNS_USER = {"id", "email", "password"};
    /**
     * The order here matches the indices 0 to 5 that cargarPastillero reads, and also the CREATE
     * order that findAllDispositivos reads through SELECT *.
     */
    private static final String[] COLUMNS_DEVICE = {"dispositivoId", "nombre", "MAC", "servicio", "usuarioId", "tipoId"};

    private static final String[] COLUMNS_TYPE = {"id", "nombre", "clase"};

    /**
     * Holds only the first nine MEDICION columns, so a query that uses this projection never
     * returns the activity or sleep columns. addActividadFitbit and addSuenoFitbit read only index
     * 0, the row id, from it.
     */
    private static final String[] COLUMNS_DATA =
            {"id", "fecha_medicion", "tipo_medicion", "sincronizado", "id_usuario", "peso_medicion", "sistolica_medicion",
                    "diastolica_medicion", "pulso_medicion"};

    /**
     * Used as the log tag by the row-type trace in findDatosByTipo.
     */
    private String TAG = "DBMAnager";
    public DBManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is AUTOINCREMENT, so the ids that addUser returns are never reused, even after rows
        // are deleted.
        String CREATE_USUARIO_TABLE = "CREATE TABLE " + TABLE_USER + " ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "email TEXT not null, " +
                "password TEXT not null);";

        // usuarioId is declared as a foreign key to USUARIO.id, while tipoId is a plain integer
        // with no constraint. existsFitbitDevice and existePastillero filter on tipoId using
        // TipoMedicion codes.
        String CREATE_DISPOSITIVO_TABLE = "CREATE TABLE " + TABLE_DEVICE + " ( " +
                "dispositivoId INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "nombre TEXT not null, " +
                "MAC TEXT, " +
                "servicio TEXT, " +
                "usuarioId INTEGER not null, " +
                "tipoId INTEGER not null, " +
                "FOREIGN KEY (" + "usuarioId" + ") REFERENCES " + TABLE_USER + " (" + "id" + "));";

        // All kinds of measurement share this one wide table, and a row fills only the columns of
        // its kind, leaving the rest NULL. Because findDatosByTipo uses SELECT * and reads by
        // position, the indices run in this order: 0 id, 1 fecha, 2 tipo, 3 sincronizado, 4
        // id_usuario, 5 peso, 6 to 8 tension, 9 to 11 actividad, 12 to 15 sueño. Adding or moving
        // a column here shifts those indices.
        String CREATE_MEDICION_TABLE = "CREATE TABLE " + TABLE_DATA + " ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "fecha_medicion TEXT not null, " +
                "tipo_medicion INTEGER not null, " +
                "sincronizado INTEGER not null," +
                "id_usuario INTEGER not null, " +
                "peso_medicion FLOAT, " +
                " sistolica_medicion INTEGER, " +
                "diastolica_medicion INTEGER, " +
                "pulso_medicion INTEGER, " +
                "pasos_medicion INTEGER, " +
                "calorias_medicion INTEGER, " +
                "distancia_recorrida_medicion FLOAT, " +
                "tiempo_tarda_en_dormir_medicion INTEGER, " +
                "tiempo_en_cama_dormido_medicion INTEGER, " +
                "tiempo_en_cama_despierto_medicion INTEGER, " +
                "num_veces_inquieto INTEGER, " +
                "FOREIGN KEY (" + "id_usuario" + ") REFERENCES " + TABLE_USER + " (" + "id" + "));";

        // Crear tablas
        db.execSQL(CREATE_USUARIO_TABLE);
        db.execSQL(CREATE_MEDICION_TABLE);
        db.execSQL(CREATE_DISPOSITIVO_TABLE);
        ContentValues values = new ContentValues();

        db.insert(TABLE_USER, null, values);


    }

    /**
     * Runs for any version increase and keeps no data, because it drops the three tables and
     * rebuilds them through onCreate. Users, devices and measurements are all lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DATA);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICE);

        this.onCreate(db);
    }

    /**
     * Stores only email and password and lets SQLite assign the id. The method returns the new row
     * id, or -1 if the insert fails, for example when email is null against the NOT NULL column.
     */
    public long addUser(Usuario user) {
        Log.d("addUser", user.toString());
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("email", user.email);
        values.put("password", user.password);

        long id = db.insert(TABLE_USER, null, values);

        db.close();

        return id;
    }

    /**
     * Changes only the password column of the row whose id equals user.id; the email stays as it
     * is. The method returns the number of rows changed, which is 0 when no user has that id.
     */
    public int updateUser(Usuario user) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("password", user.password);

        int i = db.update(TABLE_USER, values, " id = ?", new String[] { String.valueOf(user.id) });

        db.close();

        return i;
    }

    /**
     * Returns null when no row has this id. The id column is read as text and parsed with
     * Integer.parseInt, which works because the column is an INTEGER primary key.
     */
    public Usuario findUser(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor =
                db.query(TABLE_USER,
                        COLUMNS_USER,
                        " id = ?",
                        new String[] { String.valueOf(id) },
                        null,
                        null,
                        null,
                        null);

        Usuario usuario = null;
        if (cursor != null && cursor.moveToFirst()) {
            usuario = new Usuario();
            usuario.id = Integer.parseInt(cursor.getString(0));
            usuario.email = cursor.getString(1);
            usuario.password = cursor.getString(2);
            Log.d("findUser(" + id + ")", usuario.toString());
        }
        if (cursor != null)
            cursor.close();

        return usuario;
    }

    /**
     * The email column has no UNIQUE constraint, so if two rows share an email, the row the cursor
     * yields first is returned. If none matches, the method returns null.
     */
    public Usuario findUserByUsername(String email) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor =
                db.query(TABLE_USER, // a. table

                        COLUMNS_USER, // b. column names
                        " email = ?", // c. selections
                        new String[] { email }, // d. selections args
                        null, // e. group by
                        null, // f. having
                        null, // g. order by
                        null); // h. limit

        Usuario usuario = null;
        if (cursor != null && cursor.moveToFirst()) {
            usuario = new Usuario();
            usuario.id = Integer.parseInt(cursor.getString(0));
            usuario.email = cursor.getString(1);
            usuario.password = cursor.getString(2);
            Log.d("findUser(" + email + ")", usuario.toString());
        }
        if (cursor != null)
            cursor.close();

        return usuario;
    }

    ////////////// Dispositivos //////////////////

    // Comprueba si el usuario ya tiene un dispositivo con esa MAC
    public boolean existsDevice(String mac, String user) {
        // The selection uses "mac" while the column is created as "MAC". The match still works
        // because SQLite column names are case-insensitive. A result of true means at least one
        // row has both this MAC and this user id.
        SQLiteDatabase db = this.getReadableDatabase();

        boolean result = false;

        Cursor cursor =
                db.query(TABLE_DEVICE,
                        COLUMNS_DEVICE,
                        " mac = ? AND usuarioId = ? ",
                        new String[] { String.valueOf(mac), String.valueOf(user) },
                        null,
                        null,
                        null,
                        null);

        if(cursor != null){
            int count = cursor.getCount();
            if(count > 0){
                result = true;
            }
            cursor.close();
        }

        return result;
    }

    // Add a new row to the DEVICE table
    public void addDevice(Dispositivo device) {
        Log.d("addDevice", device.toString());

        // 1. Get a reference to the writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();
        values.put("nombre", device.nombre);
        values.put("MAC", device.MAC);
        values.put("servicio", device.servicio);
        values.put("usuarioId", device.usuario);
        values.put("tipoId", device.tipo);

        // 3. Insert
        db.insert(TABLE_DEVICE, // table
                null, //nullColumnHack
                values);

        // 4. Close
        db.close();
    }

    // Get all dispositivos
    public List<Dispositivo> findAllDispositivos() {
        // Returns null, not an empty list, when the table has no rows, so callers must check for
        // null before iterating. Unlike findDispositivosByUsuario, this method returns the devices
        // of every user.
        List<Dispositivo> dispositivos = new LinkedList<Dispositivo>();

        // 1. Generate the query
        String query = "SELECT * FROM " + TABLE_DEVICE;

        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        // 3. go over each row, build device and add it to list
        Dispositivo device = null;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                device = new Dispositivo();
                // The column positions 0 to 5 come from SELECT * and follow the CREATE order of
                // DISPOSITIVO. The integer columns are read as text and parsed.
                device.id = Integer.parseInt(cursor.getString(0));
                device.nombre = cursor.getString(1);
                device.MAC = cursor.getString(2);
                device.servicio = cursor.getString(3);
                device.usuario = Integer.parseInt(cursor.getString(4));
                device.tipo = Integer.parseInt(cursor.getString(5));
                dispositivos.add(device);
            } while (cursor.moveToNext());

            Log.d("findAllDispositivos()", dispositivos.toString());
            cursor.close();
        }
        else {
            dispositivos = null;
            if (cursor != null)
                cursor.close();
        }

        // return
        return dispositivos;
    }

    /**
     * Deletes only by dispositivoId. The other fields of device are used just for the log line
     * after the database has been closed.
     */
    public void deleteDevice(Dispositivo device) {
        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. delete
        db.delete(TABLE_DEVICE, //table name
                "dispositivoId = ?",  // selections
                new String[]{String.valueOf(device.id)}); //selections args

        // 3. close
        db.close();

        Log.d("deleteDevice", device.toString());
    }

    /**
     * Overwrites every column of the matching row. Writing dispositivoId back with its own value
     * leaves the key unchanged. The method returns the number of rows updated, which is 0 if
     * device.id matches no row.
     */
    public int updateDevice(Dispositivo device) {
        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();
        values.put("dispositivoId", device.id);
        values.put("nombre", device.nombre);
        values.put("MAC", device.MAC);
        values.put("servicio", device.servicio);
        values.put("usuarioId", device.usuario);
        values.put("tipoId", device.tipo);

        // 3. Update
        int i = db.update(TABLE_DEVICE, //table
                values, // column/value
                " dispositivoId = ?", // selections
                new String[] { String.valueOf(device.id) }); //selection args

        // 4. close
        db.close();

        return i;
    }

    /**
     * Device rows carry a TipoMedicion code in tipoId, so a Fitbit device is found by comparing
     * against the code of TipoMedicion.fitbit together with the user id.
     */
    public boolean existsFitbitDevice(int idUsuario) {
        SQLiteDatabase db = this.getReadableDatabase();

        boolean result = false;

        Cursor cursor =
                db.query(TABLE_DEVICE,
                        COLUMNS_DEVICE,
                        " tipoId = ? AND usuarioId = ? ",
                        new String[] { String.valueOf(TipoMedicion.ToInteger(TipoMedicion.fitbit)), String.valueOf(idUsuario) },
                        null,
                        null,
                        null,
                        null);

        if(cursor != null){
            int count = cursor.getCount();
            if(count > 0){
                result = true;
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Uses the same query as existsFitbitDevice but with the code of TipoMedicion.pastillero. It
     * returns true if the user has one or more such rows.
     */
    public boolean existePastillero(int idUsuario) {
        SQLiteDatabase db = this.getReadableDatabase();

        boolean result = false;

        Cursor cursor =
                db.query(TABLE_DEVICE,
                        COLUMNS_DEVICE,
                        " tipoId = ? AND usuarioId = ? ",
                        new String[] { String.valueOf(TipoMedicion.ToInteger(TipoMedicion.pastillero)), String.valueOf(idUsuario) },
                        null,
                        null,
                        null,
                        null);

        if(cursor != null){
            int count = cursor.getCount();
            if(count > 0){
                result = true;
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Runs the same filter as existePastillero and returns the first matching row as a
     * Dispositivo, or null if the user has none. It is meant to be called after existePastillero
     * has returned true.
     */
    public Dispositivo cargarPastillero(int idUsuario) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor =
                db.query(TABLE_DEVICE,
                        COLUMNS_DEVICE,
                        " tipoId = ? AND usuarioId = ? ",
                        new String[] { String.valueOf(TipoMedicion.ToInteger(TipoMedicion.pastillero)), String.valueOf(idUsuario) },
                        null,
                        null,
                        null,
                        null);

        Dispositivo dispositivo = null;
        if (cursor != null && cursor.moveToFirst()) {
            dispositivo = new Dispositivo();
            dispositivo.id = Integer.parseInt(cursor.getString(0));
            dispositivo.nombre = cursor.getString(1);
            dispositivo.MAC = cursor.getString(2);
            dispositivo.servicio = cursor.getString(3);
            dispositivo.usuario = Integer.parseInt(cursor.getString(4));
            dispositivo.tipo = Integer.parseInt(cursor.getString(5));
        }
        if (cursor != null)
            cursor.close();

        return dispositivo;
    }



    /**
     * Like findAllDispositivos, but limited to one user through a bound usuarioId argument. It
     * returns null instead of an empty list when the user has no devices.
     */
    public List<Dispositivo> findDispositivosByUsuario(int idUsuario) {
        List<Dispositivo> dispositivos = new LinkedList<Dispositivo>();

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor =
                db.query(TABLE_DEVICE,
                        COLUMNS_DEVICE,
                        " usuarioId = ?",
                        new String[] { String.valueOf(idUsuario) },
                        null,
                        null,
                        null,
                        null);

        Dispositivo device = null;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                device = new Dispositivo();
                device.id = Integer.parseInt(cursor.getString(0));
                device.nombre = cursor.getString(1);
                device.MAC = cursor.getString(2);
                device.servicio = cursor.getString(3);
                device.usuario = Integer.parseInt(cursor.getString(4));
                device.tipo = Integer.parseInt(cursor.getString(5));
                dispositivos.add(device);
            } while (cursor.moveToNext());

            Log.d("finDispositivosByUser()", dispositivos.toString());
            cursor.close();
        }
        else {
            dispositivos = null;
            if (cursor != null)
                cursor.close();
        }

        return dispositivos;
    }

    ////////////// Mediciones //////////////////

    public long addPeso(Medicion data) {
        Log.d("addData", data.toString());
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("fecha_medicion", data.fecha);
        values.put("tipo_medicion", TipoMedicion.ToInteger(data.tipoMedicion));
        values.put("peso_medicion", data.pesoMedicion);
        values.put("sincronizado", data.sincronizado);
        values.put("id_usuario", data.idUsuario);

        long id = db.insert(TABLE_DATA, null, values);

        db.close();

        return id;
    }

    /**
     * Writes the three blood-pressure columns together with the common ones and leaves peso and
     * the Fitbit columns NULL. Like addPeso, it always inserts a new row and never checks for an
     * existing one.
     */
    public long addTension(Medicion data) {
        Log.d("addData", data.toString());
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("fecha_medicion", data.fecha);
        values.put("tipo_medicion", TipoMedicion.ToInteger(data.tipoMedicion));
        values.put("sistolica_medicion", data.sistolicaMedicion);
        values.put("diastolica_medicion", data.diastolicaMedicion);
        values.put("pulso_medicion", data.pulsoMedicion);
        values.put("sincronizado", data.sincronizado);
        values.put("id_usuario", data.idUsuario);

        long id = db.insert(TABLE_DATA, null, values);

        db.close();

        return id;
    }

    /**
     * Works as an upsert keyed on date, measurement code and user. If such a row exists, only its
     * activity columns and sync flag are overwritten and its existing id is returned; otherwise a
     * new row is inserted and its id, or -1, is returned. For example, a second sync of the same
     * day's steps for the same user updates the stored row instead of adding a duplicate.
     */
    public long addActividadFitbit(Medicion d) {
        Log.d("addData", d.toString());

        // Both branches below assign id again, so the starting value taken from d.id is never
        // returned.
        long id = d.id;

        // Miro si el nuevo dato ya existe o no, si ya existe lo actualizo, y sino lo añado como nuevo
        SQLiteDatabase db2 = this.getReadableDatabase();
        Cursor c = db2.query(TABLE_DATA,
                COLUMNS_DATA,
                " fecha_medicion = ? AND tipo_medicion = ? AND id_usuario = ?",
                new String[] { String.valueOf(d.fecha), String.valueOf(TipoMedicion.ToInteger(d.tipoMedicion)), String.valueOf(d.idUsuario) },
                null,
                null,
                null,
                null);


        if (c != null && c.moveToFirst()) {
            // Actualizo un registro ya existente: el del usuario, tipo y fecha, cuyo id se devuelve
            id = c.getLong(0);
            ContentValues values = new ContentValues();
            // Writing id, fecha and tipo back with the values the row was matched on leaves its
            // key unchanged. id_usuario is not written, so the row stays with the same user.
            values.put("id", id);
            values.put("fecha_medicion", d.fecha);
            values.put("tipo_medicion", TipoMedicion.ToInteger(d.tipoMedicion));
            values.put("sincronizado", d.sincronizado);
            values.put("pasos_medicion", d.pasosMedicion);
            values.put("calorias_medicion", d.caloriasMedicion);
            values.put("distancia_recorrida_medicion", d.distanciaRecorridaMedicion);

            db2.update(TABLE_DATA,
                    values,
                    " id = ?",
                    new String[]{String.valueOf(id)});

            db2.close();
        } else {

            // Creo un nuevo registro
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put("fecha_medicion", d.fecha);
            values.put("tipo_medicion", TipoMedicion.ToInteger(d.tipoMedicion));
            values.put("pasos_medicion", d.pasosMedicion);
            values.put("calorias_medicion", d.caloriasMedicion);
            values.put("distancia_recorrida_medicion", d.distanciaRecorridaMedicion);
            values.put("sincronizado", d.sincronizado);
            values.put("id_usuario", d.idUsuario);

            id = db.insert(TABLE_DATA, null, values);

            db.close();
        }
        if (c != null)
            c.close();

        return id;
    }


    /**
     * Follows the same pattern as addActividadFitbit but for the four sleep columns. A row already
     * matching date, measurement code and user is updated in place and keeps its id; otherwise a
     * new row is inserted and its id is returned.
     */
    public long addSuenoFitbit(Medicion d) {
        Log.d("addData", d.toString());

        long id = d.id;

        // Miro si el nuevo dato ya existe o no, si ya existe lo actualizo, y sino lo añado como nuevo
        SQLiteDatabase db2 = this.getReadableDatabase();
        Cursor c = db2.query(TABLE_DATA,
                COLUMNS_DATA,
                " fecha_medicion = ? AND tipo_medicion = ? AND id_usuario = ?",
                new String[] { String.valueOf(d.fecha), String.valueOf(TipoMedicion.ToInteger(d.tipoMedicion)), String.valueOf(d.idUsuario) },
                null,
                null,
                null,
                null);


        if (c != null && c.moveToFirst()) {
            // Actualizo un registro ya existente: el del usuario, tipo y fecha, cuyo id se devuelve
            id = c.getLong(0);
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("fecha_medicion", d.fecha);
            values.put("tipo_medicion", TipoMedicion.ToInteger(d.tipoMedicion));
            values.put("tiempo_tarda_en_dormir_medicion", d.tiempoTardaEnDormirMedicion);
            values.put("tiempo_en_cama_dormido_medicion", d.tiempoEnCamaDormidoMedicion);
            values.put("tiempo_en_cama_despierto_medicion", d.tiempoEnCamaDespiertoMedicion);
            values.put("num_veces_inquieto", d.numVecesInquieto);
            values.put("sincronizado", d.sincronizado);
            values.put("id_usuario", d.idUsuario);

            db2.update(TABLE_DATA,
                    values,
                    " id = ?",
                    new String[]{String.valueOf(id)});

            db2.close();
        } else {

            // Creo un nuevo registro
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put("fecha_medicion", d.fecha);
            values.put("tipo_medicion", TipoMedicion.ToInteger(d.tipoMedicion));
            values.put("tiempo_tarda_en_dormir_medicion", d.tiempoTardaEnDormirMedicion);
            values.put("tiempo_en_cama_dormido_medicion", d.tiempoEnCamaDormidoMedicion);
            values.put("tiempo_en_cama_despierto_medicion", d.tiempoEnCamaDespiertoMedicion);
            values.put("num_veces_inquieto", d.numVecesInquieto);
            values.put("sincronizado", d.sincronizado);
            values.put("id_usuario", d.idUsuario);

            id = db2.insert(TABLE_DATA, null, values);

            db.close();
        }
        if (c != null)
            c.close();

        return id;
    }

    //Borrar todos los datos en la tabla de datos
    public void BorrarDatosMediciones() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes the measurements of every user and every type and keeps the table itself.
        // Devices and users are not touched.
        db.execSQL("DELETE FROM " + TABLE_DATA);
        db.close();
    }

    /**
     * Deletes only by data.id. It removes nothing when the id matches no row, and raises no error
     * in that case.
     */
    public void BorrarMedicion(Medicion data) {

        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(TABLE_DATA, //table name
                "id = ?",  // selections
                new String[]{String.valueOf(data.id)}); //selections args

        // 3. close
        db.close();

        Log.d("deleteData", data.toString());
    }

    //Borrar todos los datos de un usuario en la tabla de datos de un tipo determinado
    public void BorrarDatosMedicionesPorTipo(TipoMedicion tipoMedicion, int idUsuario) {

        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(TABLE_DATA, //table name
                "tipo_medicion = ? AND id_usuario = ?",  // selections
                new String[]{String.valueOf(TipoMedicion.ToInteger(tipoMedicion)), String.valueOf(idUsuario)}); //selections args

        // 3. close
        db.close();

        Log.d("BorrarMedicionPorTipo", tipoMedicion.toString());
    }

    /**
     * Always rewrites date, code and sync flag, then adds only the value columns for
     * d.tipoMedicion. For a tension measurement it updates sistolica, diastolica and pulso. A kind
     * not listed in the switch updates only the common columns. The method returns the number of
     * rows changed, which is 0 when d.id is not found.
     */
    public int ActualizarMedicion(Medicion d) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", d.id);
        values.put("fecha_medicion", d.fecha);
        values.put("tipo_medicion", TipoMedicion.ToInteger(d.tipoMedicion));
        values.put("sincronizado", d.sincronizado);

        switch (d.tipoMedicion){
            case peso:
                values.put("peso_medicion", d.pesoMedicion);
                break;
            case tension:
                values.put("sistolica_medicion", d.sistolicaMedicion);
                values.put("diastolica_medicion", d.diastolicaMedicion);
                values.put("pulso_medicion", d.pulsoMedicion);
                break;
            case fitbitActividad:
                values.put("pasos_medicion", d.pasosMedicion);
                values.put("calorias_medicion", d.caloriasMedicion);
                values.put("distancia_recorrida_medicion", d.distanciaRecorridaMedicion);
                break;
            case fitbitSueno:
                values.put("tiempo_tarda_en_dormir_medicion", d.tiempoTardaEnDormirMedicion);
                values.put("tiempo_en_cama_dormido_medicion", d.tiempoEnCamaDormidoMedicion);
                values.put("tiempo_en_cama_despierto_medicion", d.tiempoEnCamaDespiertoMedicion);
                values.put("num_veces_inquieto", d.numVecesInquieto);
                break;
        }

        // 3. Update
        int i = db.update(TABLE_DATA, //table
                values, // column/value
                " id = ?", // selections
                new String[] { String.valueOf(d.id) }); //selection args

        // 4. close
        db.close();

        return i;
    }

    public void ActualizarSincronizacionMedicion(long idMedicion, boolean sincronizado) {
        SQLiteDatabase db = this.getWritableDatabase();

        // sincronizado is an INTEGER column, so true is stored as 1 and false as 0, the same
        // encoding that findDatosByTipo parses back.
        int nuevoValorSincronizado = sincronizado ? 1 : 0;

        ContentValues values = new ContentValues();
        values.put("sincronizado", nuevoValorSincronizado);

        // 3. Update
        db.update(TABLE_DATA, //table
                values, // column/value
                " id = ?", // selections
                new String[] { String.valueOf(idMedicion) }); //selection args

        // 4. close
        db.close();
    }

    /**
     * Returns the rows of one user and one kind, sorted newest first, or null when there are none.
     * Asking for TipoMedicion.fitbit matches both Fitbit row codes at once, and each row then
     * fills either its activity or its sleep fields according to its own stored type.
     */
    public List<Medicion> findDatosByTipo(TipoMedicion tipoMedicion, int idUsuario) {
        List<Medicion> mediciones = new LinkedList<>();

        // 1. Generar la consulta
        String tipo = String.valueOf(TipoMedicion.ToInteger(tipoMedicion));
        String sentencia;
        if(tipoMedicion == TipoMedicion.fitbit){
            sentencia = "(tipo_medicion = 3 OR tipo_medicion = 4)";
        }
        else{
            sentencia ="tipo_medicion = "+tipo;
        }
        // The type code and the user id are both ints, so they are concatenated straight into the
        // SQL text instead of being bound as arguments.
        String query = "SELECT * FROM " + TABLE_DATA + " WHERE " + sentencia+" AND id_usuario ="
                +idUsuario;

        // 2. Obtener referencia a base de datos editable
        SQLiteDatabase db = this.getWritableDatabase();

        // 3. Ejecutar consulta en la base de datos
        Cursor cursor = db.rawQuery(query, null);

        // 4. Recorrer los items e insertarlos
        Medicion md;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                md = new Medicion();
                md.id = Integer.parseInt(cursor.getString(0));
                md.fecha = cursor.getString(1);
                md.tipoMedicion = TipoMedicion.fromInteger(cursor.getInt(2));
                Log.i(TAG, "tipoMEedicion: "+cursor.getInt(2));
                md.sincronizado = Integer.parseInt(cursor.getString(3));

                 // Which value columns to read is decided by the requested kind, not by the row's
                 // own type. For any requested kind other than peso, tension or fitbit, only the
                 // common fields are filled.
                 if (tipoMedicion == TipoMedicion.peso) {
                    md.pesoMedicion = cursor.getDouble(5);
                }
                else if (tipoMedicion == TipoMedicion.tension) {
                    md.sistolicaMedicion = cursor.getInt(6);
                    md.diastolicaMedicion = cursor.getInt(7);
                    md.pulsoMedicion = cursor.getInt(8);
                }
                else if (tipoMedicion == TipoMedicion.fitbit) {
                     // For the fitbit request, the row's decoded type decides which group of
                     // columns to read, because one result can mix activity rows and sleep rows.
                     if(md.tipoMedicion == TipoMedicion.fitbitActividad) {
                         md.pasosMedicion = cursor.getInt(9);
                         md.caloriasMedicion = cursor.getInt(10);
                         md.distanciaRecorridaMedicion = cursor.getDouble(11);
                     }
                     else if(md.tipoMedicion == TipoMedicion.fitbitSueno){
                         md.tiempoTardaEnDormirMedicion = cursor.getInt(12);
                         md.tiempoEnCamaDormidoMedicion = cursor.getInt(13);
                         md.tiempoEnCamaDespiertoMedicion = cursor.getInt(14);
                         md.numVecesInquieto = cursor.getInt(15);
                     }
                }
                md.idUsuario = Integer.parseInt(cursor.getString(4));
                mediciones.add(md);
            } while (cursor.moveToNext());

            cursor.close();

            Log.d("findAllMediciones()", mediciones.toString());
            //Ordenamos las mediciones por fecha
            List<Medicion> medicionesOrdenadas = new ArrayList<Medicion>();
            // Every stored fecha must be in this day/month/year hour:minute text form. If any date
            // fails to parse, the exception ends the sort early.
            SimpleDateFormat ft = new SimpleDateFormat ("dd/MM/yyyy HH:mm");
            Calendar calendarFechaSeleccionada = Calendar.getInstance();
            Calendar calendarFechaComparando = Calendar.getInstance();
            try {
                // A selection sort by date, newest first. Each pass finds the latest remaining
                // date, moves it to the output and removes it from the source. For example, rows
                // with times A<B<C in the order [A, C, B] come out as [C, B, A]. Only a strictly
                // later date replaces the current choice, so rows with equal dates keep their
                // original order. The cost grows with the square of the row count.
                while (mediciones.size() != 0) {
                    int posicionEliminar = 0;
                    Medicion medicionSeleccionada = mediciones.get(0);
                    Date fechaSeleccionada = ft.parse(medicionSeleccionada.fecha);
                    calendarFechaSeleccionada.setTime(fechaSeleccionada);
                    for (int j = 1; j < mediciones.size(); j++) {
                        Medicion medicionComparando = mediciones.get(j);
                        Date fechaComparando = ft.parse(medicionComparando.fecha);
                        calendarFechaComparando.setTime(fechaComparando);
                        if (fechaComparando.after(fechaSeleccionada)) {
                            fechaSeleccionada = fechaComparando;
                            posicionEliminar = j;
                        }
                    }
                    medicionesOrdenadas.add(mediciones.get(posicionEliminar));
                    mediciones.remove(posicionEliminar);
                }
                mediciones = medicionesOrdenadas;
            } catch (Exception e) {
                // Si alguna fecha no se puede interpretar, se devuelven sin ordenar
            }
        } else {
            mediciones = null;
            if (cursor != null)
                cursor.close();
        }

        // 5. Devolver resultado de la consulta
        return mediciones;

    }

}
