/*
 * Keeps the app's users, paired devices and health measurements in a local SQLite database through
 * Android's SQLiteOpenHelper. onCreate builds three tables, and onUpgrade drops and rebuilds them
 * whenever the version changes. Every public method opens the database, runs one insert, query,
 * update or delete, and closes it again, so calls can come in any order. All measurement kinds
 * share the one wide MEDICION table, and the type code says which value columns a row fills.
 * findDatosByTipo turns rows back into Medicion objects and sorts them newest first.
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

public class DBManagerCopy extends SQLiteOpenHelper {
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, and
	 * onUpgrade drops every table, so all stored users, devices and measurements are lost.
	 */
	private static final int DATABASE_VERSION = 21;
		private static final String DATABASE_NAME = "SensorManager";

		private static final String TABLE_USER = "USUARIO";
		private static final String TABLE_DEVICE= "DISPOSITIVO";
		private static final String TABLE_TYPE= "TIPO";

	private static final String TABLE_DATA= "MEDICION";
	private static final String[] COLUMNS_USER = { "id","email", "password" };
	private static final String[] COLUMNS_DEVICE = { "dispositivoId","nombre", "MAC","servicio", "usuarioId", "tipoId"};
	private static final String[] COLUMNS_TYPE = { "id","nombre", "clase"};
	/**
	 * Lists only the first nine MEDICION columns; the fitbit upsert queries that use it read only
	 * index 0, the id.
	 */
	private static final String[] COLUMNS_DATA= {"id","fecha_medicion","tipo_medicion","sincronizado","id_usuario","peso_medicion",
			"sistolica_medicion","diastolica_medicion","pulso_medicion"};

	private String TAG = "DBMAnager";

	public DBManagerCopy(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table definitions fix the column order that SELECT * cursors rely on:
		// findAllDispositivos and findDatosByTipo read columns by position, so adding or
		// reordering columns here means changing those indexes too.
		String CREATE_USUARIO_TABLE = "CREATE TABLE USUARIO ( "
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "email TEXT not null, "
				+ "password TEXT not null);";


		String CREATE_DISPOSITIVO_TABLE = "CREATE TABLE DISPOSITIVO "
				+ "( dispositivoId INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " nombre TEXT not null,"
				+ " MAC TEXT,"
				+ " servicio TEXT,"
				+ " usuarioId INTEGER not null,"
				+ " tipoId INTEGER not null,"
				+ " FOREIGN KEY (usuarioId) REFERENCES USUARIO (id));";


		// One row holds one measurement of any kind: tipo_medicion holds the type code, and only
		// the value columns for that kind are filled, while the others stay NULL.
		String CREATE_MEDICION_TABLE = "CREATE TABLE MEDICION ( "
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "fecha_medicion TEXT not null, "
				+ "tipo_medicion INTEGER not null, "
				+ "sincronizado INTEGER not null,"
				+ "id_usuario INTEGER not null, "
				+ "peso_medicion FLOAT,  "
				+ "sistolica_medicion INTEGER, "
				+ "diastolica_medicion INTEGER, "
				+ "pulso_medicion INTEGER, "
				+ "pasos_medicion INTEGER, "
				+ "calorias_medicion INTEGER, "
				+ "distancia_recorrida_medicion FLOAT, "
				+ "tiempo_tarda_en_dormir_medicion INTEGER, "
				+ "tiempo_en_cama_dormido_medicion INTEGER, "
				+ "tiempo_en_cama_despierto_medicion INTEGER, "
				+ "num_veces_inquieto INTEGER, "
				+ "FOREIGN KEY (id_usuario) REFERENCES USUARIO (id));";


		// All three tables are created on the first call to getReadableDatabase or
		// getWritableDatabase, before any of the other methods can query them.
		db.execSQL(CREATE_USUARIO_TABLE);
		db.execSQL(CREATE_MEDICION_TABLE);
		db.execSQL(CREATE_DISPOSITIVO_TABLE);

		ContentValues values = new ContentValues();

		db.insert(TABLE_USER, null, values);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		// The upgrade keeps no data: each table is dropped if it exists and onCreate builds the
		// current schema from scratch, whatever oldVersion and newVersion are.
		db.execSQL("DROP TABLE IF EXISTS USUARIO");
		db.execSQL("DROP TABLE IF EXISTS MEDICION");
		db.execSQL("DROP TABLE IF EXISTS DISPOSITIVO");
		this.onCreate(db);
	}

	//Add a new row to the database
	public long addUser(Usuario user) {
		// Inserts the email and password as given and returns the new row id from
		// SQLiteDatabase.insert, which is -1 when the insert fails.
		Log.d("addUser", String.valueOf(user.email));
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("email", user.email);
		values.put("password", user.password);

		// 3. insert
		long id = db.insert(TABLE_USER, // table
				null, //nullColumnHack
				values); // key/value -> keys = column names/ values = column values

		// 4. close
		db.close();
		return id;
	}


	/**
	 * Looks up a user by primary key; it returns null when no row matches.
	 */
	public Usuario findUser(int id) {
		SQLiteDatabase db = this.getReadableDatabase();

		//  query (table name, column names, "column name = ?"(selections),
		// selections args, group by, having, order by,  limit);
		Cursor cursor =
				db.query(TABLE_USER, // a. table
						COLUMNS_USER, // b. column names
						" id = ?", // c. selections
						new String[] { String.valueOf(id) }, // d. selections args
						null, // e. group by
						null, // f. having
						null, // g. order by
						null); // h. limit

		// 3. if we got results get the first one
		Usuario usuario = null;
		// moveToFirst is false on an empty result, so usuario stays null; id is unique, so at most
		// one row can match.
		if (cursor != null && cursor.moveToFirst()) {
			usuario = new Usuario();
			usuario.id = Integer.parseInt(cursor.getString(0));
			usuario.email = cursor.getString(1);
			usuario.password = cursor.getString(2);
			Log.d("findUser("+id+")", String.valueOf(usuario.email));
		}
		if (cursor != null)
			cursor.close();
		return usuario;
		}


	/**
	 * Matches the email exactly and builds the user from the first matching row only, returning
	 * null when there is none.
	 */
	public Usuario findUserByUsername(String email){
		SQLiteDatabase db = this.getReadableDatabase();

		//  query (table name, column names, "column name = ?"(selections),
		// selections args, group by, having, order by,  limit);
		Cursor cursor =
				db.query(TABLE_USER, // a. table
						COLUMNS_USER, // b. column names
						" email = ?", // c. selections
						new String[] { email }, // d. selections args
						null, // e. group by
						null, // f. having
						null, // g. order by
						null); // h. limit

		// 3. if we got results get the first one
		Usuario usuario = null;
		if (cursor != null && cursor.moveToFirst()) {
			usuario = new Usuario();
			usuario.id = Integer.parseInt(cursor.getString(0));
			usuario.email = cursor.getString(1);
			usuario.password = cursor.getString(2);
			Log.d("findUser("+email+")", String.valueOf(usuario.id));
			cursor.close();
		}
		return usuario;
	}



	/**
	 * Writes a weight reading as a new row; only the date, type code, weight, sync flag and user
	 * are set, so the blood-pressure and fitbit columns stay NULL.
	 */
	public long addPeso(Medicion data) {
		Log.d("addData", data.toString());
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("fecha_medicion", data.fecha);
		// The enum is stored as its integer code, and findDatosByTipo maps it back with
		// TipoMedicion.fromInteger, so the two conversions must stay in step.
		values.put("tipo_medicion", TipoMedicion.ToInteger(data.tipoMedicion));
		values.put("peso_medicion", data.pesoMedicion);
		values.put("sincronizado", data.sincronizado);
		values.put("id_usuario", data.idUsuario);

		// 3. insert
		long id = db.insert(TABLE_DATA, // table
				null, //nullColumnHack
				values); // key/value -> keys = column names/ values = column values

		// 4. close
		db.close();
		return id;
	}

	/**
	 * Same insert as addPeso, but it fills the systolic, diastolic and pulse columns instead of
	 * weight; it returns the new row id.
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

		// 3. insert
		long id = db.insert(TABLE_DATA, // table
				null, //nullColumnHack
				values); // key/value -> keys = column names/ values = column values

		// 4. close
		db.close();
		return id;
	}

	/**
	 * Upsert for a daily activity record: a row with the same date, type code and user counts as
	 * the same record. If one exists its activity values and sync flag are overwritten; otherwise
	 * a new row is inserted. It returns the id of the row it touched, so the caller gets the same
	 * id whether the call updated or inserted.
	 */
	public long addActividadFitbit(Medicion d) {
		Log.d("addData", d.toString());
		// Starts from the caller's id, but both branches replace it: with the existing row's id
		// from column 0, or with the result of insert.
		long id = d.id;
		SQLiteDatabase db = this.getReadableDatabase();
		// For example, a second sync of the same user's activity on the same fecha finds the first
		// row and updates it, so no duplicate is created.
		Cursor cursor =
				db.query(TABLE_DATA, // a. table
						COLUMNS_DATA, // b. column names
						" fecha_medicion = ? AND tipo_medicion = ? AND id_usuario = ?", // c. selections
						new String[] { String.valueOf(d.fecha), String.valueOf(TipoMedicion.ToInteger(d.tipoMedicion)), String.valueOf(d.idUsuario) }, // d. selections args
						null, // e. group by
						null, // f. having
						null, // g. order by
						null); // h. limit

		// 3. if we got results get the first one
		if (cursor != null && cursor.moveToFirst()){
			//Actualizar el registro encontrado
			id = cursor.getLong(0);
			ContentValues values = new ContentValues();

			values.put("fecha_medicion", d.fecha);
			values.put("tipo_medicion", TipoMedicion.ToInteger(d.tipoMedicion));
			values.put("sincronizado", d.sincronizado);
			values.put("pasos_medicion", d.pasosMedicion);
			values.put("calorias_medicion", d.caloriasMedicion);
			values.put("distancia_recorrida_medicion", d.distanciaRecorridaMedicion);




			// 3. updating row
			int i = db.update(TABLE_DATA, //table
					values, // column/value
					" id = ?", // selections
					new String[] { String.valueOf(id) });

			// 4. close
			db.close();
			//Actualizar end
		} else{
			// No matching row, so the id_usuario column is written here; the update branch leaves
			// it out because the matched row already carries that user.
			SQLiteDatabase db2 = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("fecha_medicion", d.fecha);
			values.put("tipo_medicion", TipoMedicion.ToInteger(d.tipoMedicion));
			values.put("pasos_medicion", d.pasosMedicion);
			values.put("calorias_medicion", d.caloriasMedicion);
			values.put("distancia_recorrida_medicion", d.distanciaRecorridaMedicion);

			values.put("sincronizado", d.sincronizado);
			values.put("id_usuario", d.idUsuario);
			// 3. insert
			id = db2.insert(TABLE_DATA, // table
					null, //nullColumnHack
					values); // key/value -> keys = column names/ values = column values
			// 4. close
			db2.close();
		}
		if (cursor != null)
			cursor.close();
		return id;
	}

	/**
	 * Sleep-record counterpart of addActividadFitbit: it matches date, type code and user, then
	 * overwrites the four sleep columns of the found row or inserts a new one, and returns that
	 * row's id.
	 */
	public long addSuenoFitbit(Medicion d) {
		Log.d("addData", d.toString());
		long id = d.id;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor =
				db.query(TABLE_DATA, // a. table
						COLUMNS_DATA, // b. column names
						" fecha_medicion = ? AND tipo_medicion = ? AND id_usuario = ?", // c. selections
						new String[] { String.valueOf(d.fecha), String.valueOf(TipoMedicion.ToInteger(d.tipoMedicion)), String.valueOf(d.idUsuario) }, // d. selections args
						null, // e. group by
						null, // f. having
						null, // g. order by
						null); // h. limit

		// 3. if we got results get the first one
		if (cursor != null && cursor.moveToFirst()){
			//Actualizar el registro encontrado
			id = cursor.getLong(0);
			ContentValues values = new ContentValues();

			// The id written here is the one just read from the matched row, so the primary key
			// keeps its value.
			values.put("id", id);
			values.put("fecha_medicion", d.fecha);
			values.put("tipo_medicion", TipoMedicion.ToInteger(d.tipoMedicion));
			values.put("tiempo_tarda_en_dormir_medicion", d.tiempoTardaEnDormirMedicion);
			values.put("tiempo_en_cama_dormido_medicion", d.tiempoEnCamaDormidoMedicion);
			values.put("tiempo_en_cama_despierto_medicion", d.tiempoEnCamaDespiertoMedicion);
			values.put("num_veces_inquieto", d.numVecesInquieto);
			values.put("sincronizado", d.sincronizado);
			values.put("id_usuario", d.idUsuario);




			// 3. updating row
			int i = db.update(TABLE_DATA, //table
					values, // column/value
					" id = ?", // selections
					new String[] { String.valueOf(id) });

			// 4. close
			db.close();
			//Actualizar end
		} else{
			SQLiteDatabase db2 = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("fecha_medicion", d.fecha);
			values.put("tipo_medicion", TipoMedicion.ToInteger(d.tipoMedicion));
			values.put("tiempo_tarda_en_dormir_medicion", d.tiempoTardaEnDormirMedicion);
			values.put("tiempo_en_cama_dormido_medicion", d.tiempoEnCamaDormidoMedicion);
			values.put("tiempo_en_cama_despierto_medicion", d.tiempoEnCamaDespiertoMedicion);
			values.put("num_veces_inquieto", d.numVecesInquieto);

			values.put("sincronizado", d.sincronizado);
			values.put("id_usuario", d.idUsuario);
			// 3. insert
			id = db.insert(TABLE_DATA, // table
					null, //nullColumnHack
					values); // key/value -> keys = column names/ values = column values
			// 4. close
			db2.close();
		}
		if (cursor != null)
			cursor.close();
		return id;
	}


    // Borrar todos
    public void BorrarDatosMediciones() {
		// Removes every measurement row for all users and types in a single statement; users and
		// devices stay.
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM MEDICION");
        db.close();
    }

	/**
	 * Deletes by primary key only, so only data.id matters; the other fields are used only for the
	 * log line.
	 */
	public void BorrarMedicion(Medicion data) {
		SQLiteDatabase db = this.getWritableDatabase();

		db.delete(TABLE_DATA,
				"id = ?",
				new String[] { String.valueOf(data.id) });

		db.close();


		Log.d("deleteData", data.toString());

	}

	/**
	 * Deletes the rows whose tipo_medicion equals this type's code, whichever user they belong to.
	 */
	public void BorrarDatosMedicionesPorTipo(TipoMedicion tipoMedicion) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_DATA,
				"tipo_medicion = ?",
				new String[] { String.valueOf(TipoMedicion.ToInteger(tipoMedicion)) });
		db.close();
		Log.d("BorrarMedicionPorTipo", tipoMedicion.toString());
	}

	/**
	 * Rewrites one measurement and returns the number of rows changed. The shared columns are
	 * always set, the switch adds the value columns for the kind, and the WHERE clause depends on
	 * the kind: fitbit activity and sleep rows are found by date and type code, every other kind
	 * by id.
	 */
	public int ActualizarMedicion(Medicion d) {
		SQLiteDatabase db = this.getWritableDatabase();
		int i;

		// 2. create ContentValues to add key "column"/value
		ContentValues values = new ContentValues();

		// For peso and tension the update below filters on this same id, so writing it back leaves
		// the key unchanged.
		if (d.tipoMedicion!= TipoMedicion.fitbit){
			values.put("id", d.id);
		}

		values.put("fecha_medicion", d.fecha);
		values.put("tipo_medicion", TipoMedicion.ToInteger(d.tipoMedicion));
		values.put("sincronizado", d.sincronizado);

		// A type with no case here, such as fitbit, updates only the date, type code and sync
		// flag.
		switch (d.tipoMedicion) {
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

		// Fitbit rows are keyed by day rather than by the caller's id, as in the upsert methods,
		// so the match uses fecha and the type code.
		if (d.tipoMedicion == TipoMedicion.fitbitActividad) {
			// 3. updating row

			i = db.update(TABLE_DATA, //table
					values, // column/value
					" fecha_medicion = ? AND tipo_medicion= ?", // selections
					new String[] { String.valueOf(d.fecha),String.valueOf(TipoMedicion.ToInteger(d.tipoMedicion))});
			db.close();
		} else {
			if(d.tipoMedicion== TipoMedicion.fitbitSueno){
				i = db.update(TABLE_DATA, //table
						values, // column/value
						" fecha_medicion = ? AND tipo_medicion= ?", // selections
						new String[] { String.valueOf(d.fecha),String.valueOf(TipoMedicion.ToInteger(d.tipoMedicion))});
				db.close();
			}
			else{
				// 3. updating row
				i = db.update(TABLE_DATA, //table
						values, // column/value
						" id = ?", // selections
						new String[] { String.valueOf(d.id) });
				// 4. close
				db.close();
			}

		}
		return i;



	}

	/**
	 * Sets only the sync flag of one row, found by id, leaving the measurement values untouched.
	 */
	public void ActualizarSincronizacionMedicion( long id, boolean sincronizada) {
		SQLiteDatabase db = this.getWritableDatabase();
		int i;

		int sinc;
		// The column is INTEGER, so the boolean is stored as 1 or 0.
		if (sincronizada)
			sinc = 1;
		else sinc = 0;

		// 2. create ContentValues to add key "column"/value
		ContentValues values = new ContentValues();

		values.put("sincronizado", sinc);



		// 3. updating row
		i = db.update(TABLE_DATA, //table
				values, // column/value
				" id = ?", // selections
				new String[] { String.valueOf(id) });
		// 4. close
		db.close();


	}

	/**
	 * Returns the user's measurements of one kind as Medicion objects, newest first. It returns
	 * null, not an empty list, when nothing matches. The fitbit kind gathers both fitbit row
	 * codes, and each row's own stored type then decides which columns are read.
	 */
	public List<Medicion> findDatosByTipo(TipoMedicion tipoMedicion, int idUsuario) {
		List<Medicion> mediciones = new LinkedList<Medicion>();

		String tipo = String.valueOf(TipoMedicion.ToInteger(tipoMedicion));
		String sentencia ="tipo_medicion = "+ tipo;

		// fitbit uses two stored codes, 3 and 4, instead of the single code from ToInteger, so
		// both kinds of fitbit rows come back together.
		if(tipoMedicion== TipoMedicion.fitbit)
			sentencia = "(tipo_medicion = 3 OR tipo_medicion = 4)";


		// The type code and idUsuario are joined into the SQL text as numbers rather than bound as
		// arguments, so only numeric values end up in the statement.
		String query = "SELECT  * FROM " + TABLE_DATA+ " WHERE "+sentencia + " AND id_usuario ="+idUsuario;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		// The indexes below follow the CREATE TABLE order: 0 id, 1 fecha, 2 tipo, 3 sincronizado,
		// 4 id_usuario, 5 peso, 6 to 8 tension, 9 to 11 activity, 12 to 15 sleep.
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Medicion md;
				md = new Medicion();
				md.id = (Integer.parseInt(cursor.getString(0)));
				md.fecha = (cursor.getString(1));
				md.tipoMedicion = (TipoMedicion.fromInteger(cursor.getInt(2)));
				Log.i(TAG, "tipoMEedicion: " + cursor.getInt(2));
				md.sincronizado =(Integer.parseInt(cursor.getString(3)));
				// The switch uses the requested type, not the row's type, so a peso query reads
				// column 5 for every row, and under fitbit the row's own stored type picks
				// activity or sleep columns.
				switch (tipoMedicion) {

					case peso:
						md.pesoMedicion =(cursor.getDouble(5));
						break;
					case tension:
						md.sistolicaMedicion=(cursor.getInt(6));
						md.diastolicaMedicion=(cursor.getInt(7));
						md.pulsoMedicion=(cursor.getInt(8));
						break;
					case fitbit:
						if (md.tipoMedicion== TipoMedicion.fitbitActividad){
							md.pasosMedicion=(cursor.getInt(9));
							md.caloriasMedicion=(cursor.getInt(10));
							md.distanciaRecorridaMedicion=(cursor.getDouble(11));
						}
						else if (md.tipoMedicion== TipoMedicion.fitbitSueno){
							md.tiempoTardaEnDormirMedicion=(cursor.getInt(12));
							md.tiempoEnCamaDormidoMedicion=(cursor.getInt(13));
							md.tiempoEnCamaDespiertoMedicion=(cursor.getInt(14));
							md.numVecesInquieto=(cursor.getInt(15));
						}
						break;
				}

				// The user column is read after the switch for every kind, so each returned object
				// carries its idUsuario.
				md.idUsuario = (Integer.parseInt(cursor.getString(4)));
				mediciones.add(md);
			} while (cursor.moveToNext());
			cursor.close();
			Log.d("findAllMediciones()", mediciones.toString());
		} else
			mediciones = null;


		//Organizar
		try {
			// Selection sort: each pass scans the remaining list for the latest fecha, moves it to
			// ordenada and removes it from mediciones, so the loop ends when mediciones is empty.
			List<Medicion> ordenada = new ArrayList<Medicion>();
			Medicion m_max;


			// fecha must match this day/month/year hour:minute pattern; text that does not parse
			// throws, and the catch below then returns the list unsorted.
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");

			Calendar cal = Calendar.getInstance();
			Calendar calHoy = Calendar.getInstance();
			//Recorremos todas las mediciones existentes
			while (mediciones.size() != 0) {
				// Rows A, B, C with B latest and C next give B on the first pass, then C, then A.
				// When two dates are equal the strict after test keeps the earlier index, so ties
				// keep the order the query returned.
				int index_max = 0;
				m_max = mediciones.get(0);

				Date date1 = format.parse(m_max.fecha);
				cal.setTime(date1);

				for (int i = 1; i < mediciones.size(); i++) {

					Medicion mi = mediciones.get(i);
					Date date2 = format.parse(mi.fecha);
					calHoy.setTime(date2);


					// Only strictly later dates replace the current maximum.
					if (date2.after(date1)) {
						m_max = mi;
						date1 = date2;
						index_max = i;

					}



				}

				ordenada.add(mediciones.get(index_max));
				mediciones.remove(index_max);

			}

			return ordenada;
		} catch(Exception e){
			// Also reached when the query found nothing: mediciones is null, size() throws, and
			// null is returned. After a failed parse, mediciones is returned as it stands at that
			// point.
			return mediciones;
		}

	}

	/**
	 * Reports whether a device with this MAC is already registered for the user, by counting
	 * matching rows without reading any of them.
	 */
	public boolean existsDevice(String mac, String user){
		boolean exists = false;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor =
				db.query(TABLE_DEVICE, // a. table
						COLUMNS_DEVICE, // b. column names
						" mac = ? AND usuarioId = ? ", // c. selections
						new String[] { String.valueOf(mac) ,String.valueOf(user)}, // d. selections args
						null, // e. group by
						null, // f. having
						null, // g. order by
						null); // h. limit

		// getCount is used rather than moveToFirst because only the existence of a row matters.
		if (cursor != null)
			if (cursor.getCount()>0) {
				exists = true;
			}
		if (cursor != null)
			cursor.close();

		return exists;

	}

	/**
	 * Stores a device row; dispositivoId is left to AUTOINCREMENT, and any device.id the caller
	 * set is not written.
	 */
	public void addDevice(Dispositivo device) {
		Log.d("addDevice", device.toString());
		// 1. get reference to writable DB
		SQLiteDatabase db = this.getWritableDatabase();

		// 2. create ContentValues to add key "column"/value
		ContentValues values = new ContentValues();
		values.put("nombre", device.nombre);
		values.put("MAC", device.MAC);
		values.put("servicio", device.servicio);
		values.put("usuarioId", device.usuario);
		values.put("tipoId", device.tipo);

		// 3. insert
		db.insert(TABLE_DEVICE, // table
				null, //nullColumnHack
				values); // key/value -> keys = column names/ values = column values

		// 4. close
		db.close();
	}


	/**
	 * Loads every device of every user; like findDatosByTipo it returns null rather than an empty
	 * list when the table has no rows.
	 */
	public List<Dispositivo> findAllDispositivos() {
		List<Dispositivo> dispositivos = new LinkedList<Dispositivo>();

		// 1. build the query
		String query = "SELECT  * FROM " + TABLE_DEVICE;

		// 2. get reference to writable DB
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		// 3. go over each row, build device and add it to list
		Dispositivo device = null;
		if (cursor != null && cursor.moveToFirst()) {
			do {
				device = new Dispositivo();
				// Positions follow the DISPOSITIVO CREATE order: dispositivoId, nombre, MAC,
				// servicio, usuarioId, tipoId.
				device.id = (Integer.parseInt(cursor.getString(0)));
				device.nombre = (cursor.getString(1));
				device.MAC = (cursor.getString(2));
				device.servicio = (cursor.getString(3));
				device.usuario = (Integer.parseInt(cursor.getString(4)));
				device.tipo = (Integer.parseInt(cursor.getString(5)));

				// Add device to list
				dispositivos.add(device);
			} while (cursor.moveToNext());
			Log.d("findAllDispositivos()", dispositivos.toString());
			cursor.close();
		} else
			dispositivos = null;
		return dispositivos;
	}

	/**
	 * Deletes the device whose dispositivoId equals device.id; the other fields are used only in
	 * the log message.
	 */
	public void deleteDevice(Dispositivo device) {

		// 1. get reference to writable DB
		SQLiteDatabase db = this.getWritableDatabase();

		// 2. delete
		db.delete(TABLE_DEVICE,
				"dispositivoId = ?",
				new String[] { String.valueOf(device.id) });

		// 3. close
		db.close();

		Log.d("deleteDevice", device.toString());

	}

	/**
	 * Overwrites every column of the device with this id and returns the number of rows changed,
	 * which is 0 when there is no such device.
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

		// 3. updating row
		int i = db.update(TABLE_DEVICE, //table
				values, // column/value
				" dispositivoId = ?", // selections
				new String[] { String.valueOf(device.id) });

		// 4. close
		db.close();

		return i;
	}

	/**
	 * A device counts as fitbit when its tipoId holds the fitbit measurement code, so device types
	 * and measurement types share one numbering.
	 */
	public boolean existsFitbitDevice(int idUsuario){
		boolean exists = false;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor =
				db.query(TABLE_DEVICE, // a. table
						COLUMNS_DEVICE, // b. column names
						" tipoId = ? AND usuarioId = ? ", // c. selections
						new String[] { String.valueOf(TipoMedicion.ToInteger(TipoMedicion.fitbit)), String.valueOf(idUsuario) }, // d. selections args
						null, // e. group by
						null, // f. having
						null, // g. order by
						null); // h. limit

		if (cursor != null)
			if (cursor.getCount()>0) {
				exists = true;
			}
		if (cursor != null)
			cursor.close();
		return exists;
	}
}
