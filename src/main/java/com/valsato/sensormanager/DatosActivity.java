/*
 * Shows a user's stored measurements of one type, weight or blood pressure, in a list, and lets
 * the user add, edit, delete, wipe and upload them. The type and device name come from the
 * launching intent and the local user id from the application object. Every change goes through
 * DBManager and is followed by fillListView, which reloads datos from the database and rebuilds
 * the adapter. Edits and deletions take two steps: the context menu stores the tapped position in
 * indexUpdate or indexDelete and opens a dialog, and the matching onDialogo method later reads
 * that position back from datos. Uploading copies the unsynced items into datosNoSincronizados and
 * sends them as JSON from an AsyncTask. A reply containing "1" marks them synced in the database,
 * and the list is then reloaded on the UI thread.
 */
package com.valsato.sensormanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.valsato.sensormanager.data.DBManager;
import com.valsato.sensormanager.dialog.DialogoEliminarDato;
import com.valsato.sensormanager.dialog.DialogoPeso;
import com.valsato.sensormanager.dialog.DialogoTension;
import com.valsato.sensormanager.model.Medicion;
import com.valsato.sensormanager.model.TipoDialogo;
import com.valsato.sensormanager.model.TipoMedicion;

import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DatosActivity extends BaseActivity {

    private final static String TAG = "DatosActivity";

    /**
     * Looked up again by id on every fillListView call, so it is already set by the time onCreate
     * reaches registerForContextMenu and the click handlers run.
     */
    private ListView lstDatos;

    /**
     * Array copy of datos handed to the ArrayAdapter constructor. Its length sets how many rows
     * the list shows, while getView reads each row's content from datos at the same position. Both
     * must therefore be rebuilt together, as fillListView does.
     */
    private Medicion[] datosListView;
    /**
     * Measurements currently shown, in list order, reloaded from the database by fillListView.
     * Context menu positions and the saved edit and delete indexes all point into this list.
     */
    List<Medicion> datos;
    /**
     * Snapshot of the pending measurements taken when the sync button is pressed. The upload tasks
     * read it on a background thread and mark its items as synced.
     */
    List<Medicion> datosNoSincronizados;

    private TableLayout dataTable;

    /**
     * Position in datos of the row chosen for editing. It is set by the context menu before the
     * dialog opens and is read by onDialogoModificarPeso and onDialogModificarTension.
     */
    private int indexUpdate;
    /**
     * Position in datos of the row chosen for deletion, read by onDialogoEliminarDato once the
     * user confirms.
     */
    private int indexDelete;

    /**
     * Progress dialog shown while an upload task runs; that task's onPostExecute dismisses it.
     */
    ProgressDialog dialog;

    /**
     * Database access. It is replaced with a new DBManager each time fillListView runs and is also
     * used from the upload tasks' background threads.
     */
    private DBManager db;

    /**
     * Local user id from Globals, used to query and store measurements. The uploads send a
     * different value, the cloud patient id.
     */
    private int idUsuario;

    //Para recoger variables de la petición
    private String id;
    /**
     * Device name from the intent extra "nombre", shown as the text of the button at the top of
     * the screen.
     */
    private String deviceName;
    /**
     * Measurement type from the intent extra "tipoMedicion". It selects the database query, the
     * add dialog, the row text, the context menu branch and the upload fields.
     */
    private TipoMedicion tipoMedicion;

    private Button device;

    /**
     * Adapter for lstDatos, replaced on each fillListView call. It captures datosListView when
     * constructed, so a new array always needs a new adapter.
     */
    AdaptadorMediciones adaptador = null;

    /**
     * Action icons wired in onCreate: add opens the dialog for the current type, reload re-queries
     * the database, and sync uploads pending data.
     */
    ImageView btnAdd;
    ImageView btnRecargar;
    ImageView btnSync;
    
    private Medicion[] datosPrueba = new Medicion[]{

        new Medicion("Título 1", 100.0)};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_datos_3);

        Globals g = (Globals) getApplication();
        idUsuario = g.getUserId();
        db = new DBManager(getApplicationContext());
        // A dialog restored after the screen is recreated acts on the row it was opened for
        if (savedInstanceState != null) {
            indexUpdate = savedInstanceState.getInt("indexUpdate");
            indexDelete = savedInstanceState.getInt("indexDelete");
        }

        //Recoger información de la pantalla anterior
        getInputInfo();
        device = (Button) findViewById(R.id.deviceName);
        device.setText(deviceName);

        // ListView
        // Mostrar datos de distintas mediciones
        fillListView();

        // Añadir medición
        btnAdd = (ImageView)findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The add dialog starts from empty values, 0.0 kg or 0/0/0 for pressure, and gets
                // TipoDialogo.anadir. The context menu instead passes modificar with the row's
                // current values. Any other type does nothing.
                if (tipoMedicion == TipoMedicion.peso) {
                    FragmentManager fm = getSupportFragmentManager();
                    new DialogoPeso(0.0, getApplicationContext(), TipoDialogo.anadir)
                            .show(fm, "tagConfirmacion");

                } else if (tipoMedicion == TipoMedicion.tension) {
                    FragmentManager fm = getSupportFragmentManager();
                    new DialogoTension(0, 0, 0, getApplicationContext(), TipoDialogo.anadir)
                            .show(fm, "tagConfirmacion");
                }

            }

        });

        // Recargar datos pantalla
        btnRecargar = (ImageView)findViewById(R.id.btnRecargar);
        btnRecargar.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Only re-queries the database and rebuilds the list, picking up whatever is
                // stored now.
                fillListView();
            }
        });

        // Sincronización con el servidor
        btnSync = (ImageView) findViewById(R.id.btnSync);
        btnSync.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Works from datos as last loaded by fillListView. Every add, edit or delete
                // reloads datos, so it reflects the stored data.
                datosNoSincronizados = getNotSyncData(datos);

                switch (tipoMedicion) {

                case peso:
                    if (datosNoSincronizados == null
                            || datosNoSincronizados.size() == 0) {
                        Toast.makeText(getApplicationContext(),
                                "Todos los datos ya están sincronizados", Toast.LENGTH_SHORT).show();
                    } else {
                        // Exactly one pending item goes to InsertarMedicion; two or more go to
                        // InsertarListaMediciones. For example, three unsynced weights are sent
                        // together as one JSON array.
                        if (datosNoSincronizados.size() == 1) {
                            InsertarMedicion tarea = new InsertarMedicion();
                            tarea.execute();
                        } else {
                            InsertarListaMediciones tarea = new InsertarListaMediciones();
                            tarea.execute();
                        }
                        // Assigning dialog after execute still works: onPostExecute runs on the UI
                        // thread, which stays busy in this click handler until the dialog has been
                        // set.
                        dialog = ProgressDialog.show(DatosActivity.this, "",
                                DatosActivity.this.getString(R.string.uploading), true);
                    }
                    break;

                case tension:
                    if (datosNoSincronizados == null
                            || datosNoSincronizados.size() == 0) {
                        Toast.makeText(getApplicationContext(),
                                "Todos los datos ya están sincronizados", Toast.LENGTH_SHORT).show();
                    } else {
                        // Same routing as the weight case: one pending item uses the single
                        // upload, more use the list upload.
                        if (datosNoSincronizados.size() == 1
                                && datosNoSincronizados.size() != 0) {
                            InsertarMedicion tarea = new InsertarMedicion();
                            tarea.execute();
                        } else {
                            InsertarListaMediciones tarea = new InsertarListaMediciones();
                            tarea.execute();
                        }
                        dialog = ProgressDialog.show(DatosActivity.this, "",
                                DatosActivity.this.getString(R.string.uploading), true);
                    }
                    break;
                }
            }

        });

        // Registrar el ListView para mostrar opciones contextuales
        if (lstDatos != null) {
            registerForContextMenu(lstDatos);
        }
    }

    /*
     * Toma las variables que nos manda la aplicación con la información que
     * debe ser mostrada en pantalla al usuario
     */
    private void getInputInfo() {
        // A missing extras bundle or a value of the wrong type is caught and only logged.
        // deviceName and tipoMedicion then keep their previous values, which are null on first
        // creation.
        try {
            this.deviceName = (String) getIntent().getExtras().get("nombre");
            this.tipoMedicion = (TipoMedicion) getIntent().getExtras().get(
                    "tipoMedicion");

        } catch (Exception e) {
            Log.d("DeviceInfo", "Error getting previous intent");
        }
    }

    private void VaciarTabla() {

        dataTable.removeAllViews();
        dataTable.destroyDrawingCache();

    }

    /**
     * Removes items one at a time from the front, notifying the adapter after each removal, then
     * detaches the adapter. It does nothing when datos is null.
     */
    private void VaciarListView() {

        if (datos != null) {
            while (datos.size() != 0) {
                datos.remove(0);
                adaptador.notifyDataSetChanged();
            }
            lstDatos.setAdapter(null);
        }

    }

    /**
     * Called after a successful upload. It empties the current list and detaches the adapter, then
     * fillListView reloads from the database so the rows show their new sync flags.
     */
    private void RecargarListView() {
        while (datos.size() != 0) {
            datos.remove(0);
        }

        lstDatos.setAdapter(null);
        fillListView();
    }

    /*
     * Rellena la tabla con los datos de la base de datos
     */
    private void fillTable() {
        db = new DBManager(this);
        datos = db.findDatosByTipo(tipoMedicion, idUsuario);

        // Row colours alternate: par starts false, so the first data row gets the darker blue and
        // the second the lilac. It flips after every row.
        boolean par = false;

        if (datos != null) {
            TableRow tr_head;
            TextView label_date;
            TextView label_value;
            TextView label_sync;

            // Weight tables get three columns (date, value, sync) and pressure tables five (date,
            // systolic, diastolic, pulse, sync). The header and data rows use the same view id for
            // each column.
            switch (tipoMedicion) {

            case peso:

                tr_head = new TableRow(this);
                // Every header row gets id 10 and every data row id 11; cells reuse 20, 21, 22 and
                // onward by column.
                tr_head.setId(10);
                tr_head.setBackgroundColor(Color.parseColor("#10254F")); // part1
                tr_head.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); // part2

                label_date = new TextView(this); // part3
                label_date.setId(20);
                label_date.setText(getString(R.string.date));
                label_date.setTextSize(18);
                label_date.setTextColor(Color.WHITE); // part4
                label_date.setPadding(20, 0, 5, 0);
                tr_head.addView(label_date); // part5

                label_value = new TextView(this);
                label_value.setId(21);// part3
                label_value.setText(getString(R.string.value));
                label_value.setTextSize(18);
                label_value.setTextColor(Color.WHITE); // part4
                label_value.setPadding(20, 0, 5, 0);
                tr_head.addView(label_value);// part 5

                label_sync = new TextView(this);
                label_sync.setId(22);// part3
                label_sync.setText(getString(R.string.syncLabel));
                label_sync.setTextSize(18);
                label_sync.setTextColor(Color.WHITE); // part4
                label_sync.setPadding(20, 0, 5, 0);
                tr_head.addView(label_sync);// part 5

                dataTable.addView(tr_head);

                for (Medicion m : datos) {

                    TableRow row = new TableRow(this); // part1
                    row.setId(11);
                    if (par) {
                        row.setBackgroundColor(Color.parseColor("#ABA3CC"));
                    } else {
                        row.setBackgroundColor(Color.parseColor("#204A9E"));
                    }
                    row.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT)); // part2

                    label_date = new TextView(this); // part3
                    label_date.setId(20);
                    label_date.setText(m.fecha);
                    label_date.setTextSize(18);
                    label_date.setTextColor(Color.WHITE); // part4
                    label_date.setPadding(20, 0, 5, 0);
                    row.addView(label_date); // part5

                    label_value = new TextView(this);
                    label_value.setId(21);// part3
                    // The weight text comes from Double.toString, so 72.5 stays "72.5" and 70
                    // shows as "70.0".
                    label_value.setText(Double.toString(m.pesoMedicion));
                    label_value.setTextSize(18);
                    label_value.setTextColor(Color.WHITE); // part4
                    label_value.setPadding(20, 0, 5, 0);
                    row.addView(label_value);// part5

                    label_sync = new TextView(this);
                    label_sync.setId(22);// part3
                    label_sync.setTextSize(18);
                    // A flag of 0 shows the "no" text in red; any other value shows "yes" in
                    // green.
                    if (m.sincronizado == 0) {
                        label_sync.setText(getString(R.string.no));
                        label_sync.setTextColor(Color.RED);
                    } else {
                        label_sync.setText(getString(R.string.yes));
                        label_sync.setTextColor(Color.GREEN);
                    }

                    label_sync.setPadding(20, 0, 5, 0);
                    row.addView(label_sync);// part5

                    dataTable.addView(row);

                    if (par) {
                        par = false;
                    } else {
                        par = true;
                    }

                }
                break;

            case tension:
                tr_head = new TableRow(this);
                tr_head.setId(10);
                tr_head.setBackgroundColor(Color.parseColor("#10254F")); // part1
                tr_head.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); // part2

                label_date = new TextView(this); // part3
                label_date.setId(20);
                label_date.setText(getString(R.string.date));
                label_date.setTextSize(18);
                label_date.setTextColor(Color.WHITE); // part4
                label_date.setPadding(20, 0, 5, 0);
                tr_head.addView(label_date); // part5

                label_value = new TextView(this);
                label_value.setId(21);// part3
                label_value.setText(getString(R.string.sistolica));
                label_value.setTextSize(18);
                label_value.setTextColor(Color.WHITE); // part4
                label_value.setPadding(20, 0, 5, 0);
                tr_head.addView(label_value);// part 5

                label_value = new TextView(this);
                label_value.setId(22);// part3
                label_value.setText(getString(R.string.diastolica));
                label_value.setTextSize(18);
                label_value.setTextColor(Color.WHITE); // part4
                label_value.setPadding(20, 0, 5, 0);
                tr_head.addView(label_value);// part 5

                label_value = new TextView(this);
                label_value.setId(23);// part3
                label_value.setText(getString(R.string.pulso));
                label_value.setTextSize(18);
                label_value.setTextColor(Color.WHITE); // part4
                label_value.setPadding(20, 0, 5, 0);
                tr_head.addView(label_value);// part 5

                label_sync = new TextView(this);
                label_sync.setId(24);// part3
                label_sync.setText(getString(R.string.syncLabel));
                label_sync.setTextSize(18);
                label_sync.setTextColor(Color.WHITE); // part4
                label_sync.setPadding(20, 0, 5, 0);
                tr_head.addView(label_sync);// part 5

                dataTable.addView(tr_head);

                for (Medicion m : datos) {

                    TableRow row = new TableRow(this); // part1
                    row.setId(11);
                    if (par) {
                        row.setBackgroundColor(Color.parseColor("#ABA3CC"));
                    } else {
                        row.setBackgroundColor(Color.parseColor("#204A9E"));
                    }
                    row.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT)); // part2

                    label_date = new TextView(this); // part3
                    label_date.setId(20);
                    label_date.setText(m.fecha);
                    label_date.setTextSize(18);
                    label_date.setTextColor(Color.WHITE); // part4
                    label_date.setPadding(20, 0, 5, 0);
                    row.addView(label_date); // part5

                    label_value = new TextView(this);
                    label_value.setId(21);// part3
                    // The pressure values go through Double.toString, so a systolic reading of 120
                    // appears as "120.0" in this table.
                    label_value.setText(Double.toString(m.sistolicaMedicion));
                    label_value.setTextSize(18);
                    label_value.setTextColor(Color.WHITE); // part4
                    label_value.setPadding(20, 0, 5, 0);
                    row.addView(label_value);// part5

                    label_value = new TextView(this);
                    label_value.setId(22);// part3
                    label_value.setText(Double.toString(m.diastolicaMedicion));
                    label_value.setTextSize(18);
                    label_value.setTextColor(Color.WHITE); // part4
                    label_value.setPadding(20, 0, 5, 0);
                    row.addView(label_value);// part5

                    label_value = new TextView(this);
                    label_value.setId(23);// part3
                    label_value.setText(Double.toString(m.pulsoMedicion));
                    label_value.setTextSize(18);
                    label_value.setTextColor(Color.WHITE); // part4
                    label_value.setPadding(20, 0, 5, 0);
                    row.addView(label_value);// part5

                    label_sync = new TextView(this);
                    label_sync.setId(24);// part3
                    label_sync.setTextSize(18);
                    if (m.sincronizado == 0) {
                        label_sync.setText(getString(R.string.no));
                        label_sync.setTextColor(Color.RED);
                    } else {
                        label_sync.setText(getString(R.string.yes));
                        label_sync.setTextColor(Color.GREEN);
                    }

                    label_sync.setPadding(20, 0, 5, 0);
                    row.addView(label_sync);// part5

                    dataTable.addView(row);

                    if (par) {
                        par = false;
                    } else {
                        par = true;
                    }

                }
                break;

            }
        }
    }

    /*
     * Rellena el listView con los datos recogidos de la base de datos
     */
    private void fillListView() {
        // Runs after every change. A fresh query replaces datos, and both the array and a new
        // adapter are built from it, so list positions match positions in datos.
        db = new DBManager(this);
        datos = db.findDatosByTipo(tipoMedicion, idUsuario);

        // A null query result becomes an empty array, so the list shows no rows; datos itself
        // stays null in that case.
        if (datos != null) {
            int i = 0;
            datosListView = new Medicion[datos.size()];
            for (i = 0; i < datos.size(); i++) {
                datosListView[i] = datos.get(i);
            }
        } else {
            datosListView = new Medicion[0];
        }
        
        adaptador = new AdaptadorMediciones(this, tipoMedicion);

        lstDatos = (ListView) findViewById(R.id.LstDatos);
        lstDatos.setAdapter(adaptador);

        // Mostrar menú contextual
        if (lstDatos != null) {
            registerForContextMenu(lstDatos);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.datos, menu);
        return true;
    }

    /**
     * Only the data list gets the edit and delete menu; for any other view the menu stays as super
     * built it.
     */
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();

        // Solo para la lista de datos
        if (v.getId() == R.id.LstDatos) {
            // Tenemos que cargar el menú correcto
            inflater.inflate(R.menu.menu_datos_dispositivo, menu);
        }
    }

    public boolean onContextItemSelected(MenuItem item) {

        // info.position is the tapped row. It indexes datos directly because the adapter builds
        // its rows in datos order.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();

        boolean dev = false;

        if (tipoMedicion == TipoMedicion.peso) {
            switch (item.getItemId()) {
            case R.id.CtxLstModificarDato:
                FragmentManager fm = getSupportFragmentManager();
                // The dialog starts with the row's current weight. The position is stored so that
                // the confirm callback edits the same measurement, and onSaveInstanceState keeps
                // it across recreation.
                double pesoMedicion = datos.get(info.position).pesoMedicion;
                indexUpdate = info.position;
                new DialogoPeso(pesoMedicion, getApplicationContext(),
                        TipoDialogo.modificar).show(fm, "tagConfirmacion");
                dev = true;
                break;
            case R.id.CtxLstEliminarDato:
                // Only the position is stored here; the measurement is fetched and removed in
                // onDialogoEliminarDato after confirmation.
                indexDelete = info.position;
                FragmentManager fm2 = getSupportFragmentManager();
                new DialogoEliminarDato(getApplicationContext()).show(fm2,
                        "tagConfirmacion");
                dev = true;
                break;

            default:
                // Items this screen does not handle get the default handling and its result.
                dev = super.onContextItemSelected(item);
            }
        } else if (tipoMedicion == TipoMedicion.tension) {
            switch (item.getItemId()) {
            case R.id.CtxLstModificarDato:
                FragmentManager fm = getSupportFragmentManager();
                // The dialog starts from the row's three stored pressure values, and the position
                // is kept for onDialogModificarTension.
                int sistolica = datos.get(info.position).sistolicaMedicion;
                int diastolica = datos.get(info.position).diastolicaMedicion;
                int pulso = datos.get(info.position).pulsoMedicion;
                indexUpdate = info.position;
                new DialogoTension(sistolica, diastolica, pulso,
                        getApplicationContext(), TipoDialogo.modificar).show(
                        fm, "tagConfirmacion");
                dev = true;
                break;

            case R.id.CtxLstEliminarDato:
                indexDelete = info.position;
                FragmentManager fm2 = getSupportFragmentManager();
                new DialogoEliminarDato(getApplicationContext()).show(fm2,
                        "tagConfirmacion");
                dev = true;
                break;

            default:
                dev = super.onContextItemSelected(item);
            }

        } else {
            // Tratar otros tipos de datos
            dev = super.onContextItemSelected(item);
        }

        return dev;
    }

    /*
     * Cuando se crea un nuevo dato, almacenarlo en la base de datos y ponerlo
     * en la fila de la tabla
     */

    public void onDialogoAnadirPeso(Double peso) {

        Log.i("DatosActivity", "Añadiendo peso");

        // Builds the timestamp as dd/MM/yyyy HH:mm from the current local time, padding single
        // digits. Day 5, month index 2 and minute 7 become "05", "03" and "07". With a four-digit
        // year the result is 16 characters, which getView relies on to split date and time.
        Calendar c = Calendar.getInstance();
        String dia = String.valueOf(c.get(Calendar.DAY_OF_MONTH));

        if (dia.length() == 1) {
            dia = "0" + dia;
        }

        String mes = String.valueOf(c.get(Calendar.MONTH) + 1);

        if (mes.length() == 1) {
            mes = "0" + mes;
        }

        String hora = String.valueOf(c.get(Calendar.HOUR_OF_DAY));

        if (hora.length() == 1) {
            hora = "0" + hora;
        }

        String minutos = String.valueOf(c.get(Calendar.MINUTE));

        if (minutos.length() == 1) {
            minutos = "0" + minutos;
        }

        String fecha = dia + '/' + mes + '/' + c.get(Calendar.YEAR) + ' '
                + hora + ':' + minutos;
        // The new weight is tied to the local user id, stored through addPeso, and shown by
        // reloading from the database.
        Medicion medicion = new Medicion(fecha, TipoMedicion.peso, peso.doubleValue(), idUsuario);
        db.addPeso(medicion);
        fillListView();
    }

    /**
     * Cuando se modifica un dato, almacenarlo en la base de datos y ponerlo en
     * la fila de la tabla
     * 
     * @param peso
     */

    public void onDialogoModificarPeso(Double peso) {

        Log.i("DatosActivity", "Modificando peso");
        // Edits the object already held in datos at the position saved by the context menu, then
        // writes it back. The sync flag is not touched here.
        Medicion medicion = datos.get(indexUpdate);
        medicion.pesoMedicion = peso;
        db.ActualizarMedicion(medicion);
        fillListView();
    }

    /**
     * Builds the timestamp the same way as onDialogoAnadirPeso, then stores a pressure reading
     * with systolic, diastolic and pulse values through addTension and reloads the list.
     */
    public void onDialogAnadirTension(int sistolica, int diastolica, int pulso) {
        Log.i("DatosActivity", "Añadiendo tensión");

        Calendar c = Calendar.getInstance();
        String dia = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
        if (dia.length() == 1) {
            dia = "0" + dia;
        }

        String mes = String.valueOf(c.get(Calendar.MONTH) + 1);

        if (mes.length() == 1) {
            mes = "0" + mes;
        }

        String hora = String.valueOf(c.get(Calendar.HOUR_OF_DAY));

        if (hora.length() == 1) {
            hora = "0" + hora;
        }

        String minutos = String.valueOf(c.get(Calendar.MINUTE));

        if (minutos.length() == 1) {
            minutos = "0" + minutos;
        }

        String fecha = dia + '/' + mes + '/' + c.get(Calendar.YEAR) + ' '
                + hora + ':' + minutos;

        Medicion medicion = new Medicion(fecha, TipoMedicion.tension, sistolica,
                diastolica, pulso, idUsuario);
        db.addTension(medicion);
        fillListView();
    }

    public void onDialogModificarTension(int sistolica, int diastolica,
            int pulso) {
        Log.i("DatosActivity", "Modificando tension");
        // Overwrites all three pressure values of the measurement at indexUpdate and saves it with
        // the same update call used for weights.
        Medicion medicion = datos.get(indexUpdate);
        medicion.sistolicaMedicion = sistolica;
        medicion.diastolicaMedicion = diastolica;
        medicion.pulsoMedicion = pulso;
        db.ActualizarMedicion(medicion);
        fillListView();
    }

    /*
     * En caso de confirmar el borrado de una fila de la tabla, buscarla en la
     * base de datos y borrarla
     */

    public void onDialogoEliminarDato() {

        Log.i("DatosActivity", "Eliminando dato");
        // Deletes the measurement at indexDelete, the row picked in the context menu, then reloads
        // so the list loses that row.
        Medicion medicion = datos.get(indexDelete);
        db.BorrarMedicion(medicion);
        fillListView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putInt("indexUpdate", indexUpdate);
        outState.putInt("indexDelete", indexDelete);
    }

    /**
     * Cuando apretamos el botón de borrar todo dentro de la pantalla de datos.
     * Se borrarán todos los datos en la base de datos relativos a ese tipo de
     * medición del usuario
     * 
     * @param item
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The call receives the measurement type and the user. The event is still passed to super
        // afterwards.
        if (item.getItemId() == R.id.eliminar_todos) {
            db.BorrarDatosMedicionesPorTipo(tipoMedicion, idUsuario);
            fillListView();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Row adapter for both types, using the single layout listitem_medicion. The row count comes
     * from datosListView, while getView fills each row from datos.
     */
    class AdaptadorMediciones extends ArrayAdapter {
        Activity context;
        TipoMedicion tipoMedicion;

        AdaptadorMediciones(Activity context, TipoMedicion tipoMedicion) {
            // datosListView is read from the enclosing activity at construction, which is why
            // fillListView fills it before creating the adapter.
            super(context, R.layout.listitem_medicion, datosListView);

            this.context = context;
            this.tipoMedicion = tipoMedicion;
        }

        /**
         * Reuses convertView and its ViewHolder when one is given and inflates a new row
         * otherwise. Types other than weight and pressure return convertView unchanged.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = null;
            try {
                item = convertView;

                // inflate the view if null
                if (tipoMedicion == TipoMedicion.peso) {
                    // OPTIMIZACION DEL LISTVIEW \\
                    ViewHolder vh;
                    // A recycled row already carries its holder in the tag, so the findViewById
                    // lookups run only once per inflated row.
                    if (item == null) {
                        // inflar el layout
                        item = context.getLayoutInflater().inflate(
                                R.layout.listitem_medicion, null);

                        // ViewHolder y almacenar sus referencias!

                        vh = new ViewHolder();
                        vh.medicion = (TextView) item
                                .findViewById(R.id.LblMedicion);
                        vh.fecha = (TextView) item.findViewById(R.id.LblFecha);
                        vh.hora = (TextView) item.findViewById(R.id.LblHora);
                        vh.sincronizado = (TextView) item
                                .findViewById(R.id.LblSincronizado);

                        // almacenar denttro del item
                        item.setTag(vh);

                    } else {
                        vh = (ViewHolder) item.getTag();
                    }

                    Medicion medicion = datos.get(position);
                    // Shows the weight with a unit, for example "72.5 kg".
                    vh.medicion.setText(String.valueOf(medicion.pesoMedicion)
                            + " kg");
                    // Splits fecha as the add methods build it: the first 10 characters are the
                    // date, and characters 10 to 16 are the time with its leading space, such as "
                    // 09:07". A fecha shorter than 16 characters falls back to characters 10 to
                    // 14.
                    String fecha = medicion.fecha.substring(0, 10);
                    String hora;
                    try {
                        hora = medicion.fecha.substring(10, 16);
                    } catch (Exception e) {
                        hora = medicion.fecha.substring(10, 14);
                    }

                    vh.fecha.setText("Fecha: " + fecha);
                    vh.hora.setText("Hora: " + hora);
                    // Only a flag of exactly 1 reads as synced here; that is the value the upload
                    // tasks set.
                    if (medicion.sincronizado == 1) {
                        vh.sincronizado.setText("Sincronizado");
                    } else {
                        vh.sincronizado.setText("No sincronizado");
                    }

                } else if (tipoMedicion == TipoMedicion.tension) {
                    // OPTIMIZACION DEL LISTVIEW \\
                    ViewHolder vh;
                    if (item == null) {
                        // inflar el layout
                        item = context.getLayoutInflater().inflate(
                                R.layout.listitem_medicion, null);

                        // ViewHolder y almacenar sus referencias!

                        vh = new ViewHolder();
                        vh.medicion = (TextView) item
                                .findViewById(R.id.LblMedicion);
                        vh.fecha = (TextView) item.findViewById(R.id.LblFecha);
                        vh.hora = (TextView) item.findViewById(R.id.LblHora);
                        vh.sincronizado = (TextView) item
                                .findViewById(R.id.LblSincronizado);

                        // almacenar denttro del item
                        item.setTag(vh);

                    } else {
                        vh = (ViewHolder) item.getTag();
                    }

                    Medicion medicion = datos.get(position);
                    // Shows the three pressure values on one line, such as "Sistólica: 120,
                    // Diastólica: 80, Pulso: 70", with no decimals because the fields are ints.
                    vh.medicion.setText("Sistólica: "
                            + String.valueOf(medicion.sistolicaMedicion)
                            + ", Diastólica: "
                            + String.valueOf(medicion.diastolicaMedicion)
                            + ", Pulso: "
                            + String.valueOf(medicion.pulsoMedicion));
                    String fecha = medicion.fecha.substring(0, 10);
                    String hora;
                    try {
                        // The time starts at index 11 here, after the space, giving "09:07" for a
                        // full 16-character fecha.
                        hora = medicion.fecha.substring(11, 16);
                    } catch (Exception e) {
                        hora = medicion.fecha.substring(10, 14);
                    }

                    vh.fecha.setText("Fecha: " + fecha);
                    vh.hora.setText("Hora: " + hora);
                    if (medicion.sincronizado == 1) {
                        vh.sincronizado.setText("Sincronizado");
                    } else {
                        vh.sincronizado.setText("No sincronizado");
                    }
                }
            } catch (Exception e) {
                // Any failure while building the row, including a fecha shorter than 14
                // characters, is caught, and the method then returns null.
                item = null;
            }
            return item;
        }
    }

    /**
     * Holds the four label views of one row in the row's tag, so recycled rows skip the view
     * lookups.
     */
    static class ViewHolder {
        TextView medicion;
        TextView fecha;
        TextView hora;
        TextView sincronizado;
    }

    /**
     * Insertar Medicion en el servicio REST AsyncTask para que no bloquee la
     * interfaz
     * 
     * 
     */
    public class InsertarMedicion extends AsyncTask<String, Integer, Boolean> {

        /**
         * Sends only the first pending measurement; the click handler starts this task only when
         * exactly one is pending. It returns true only if the reply body contains the character 1.
         */
        protected Boolean doInBackground(String... params) {

            boolean resul = true;

            try {

                HttpClient httpClient = getHttpsClient(new DefaultHttpClient());

                HttpResponse resp = null;
                HttpPost post = null;

                JSONObject dato = new JSONObject();

                Medicion medicion = datosNoSincronizados.get(0);

                // The idUsuario key carries the cloud patient id from Globals, not the local
                // idUsuario field used for the database.
                dato.put("idUsuario", ((Globals) getApplication())
                        .getCloudPatientId());
                dato.put("tipo", medicion.tipoMedicion);
                dato.put("fecha", medicion.fecha);

                // The type picks both the endpoint and the value fields: weight adds valor, and
                // pressure adds sistolica, diastolica and pulso.
                switch (medicion.tipoMedicion) {

                case peso:
                    post = new HttpPost(
                            "https://server-one.example/AnadirMedicion");
                    post.setHeader("content-type", "application/json");

                    // Construimos el objeto cliente en formato JSON
                    dato.put("valor", medicion.pesoMedicion);
                    break;

                case tension:
                    post = new HttpPost(
                            "https://server-one.example/AnadirMedicionTension");
                    post.setHeader("content-type", "application/json");

                    // Construimos el objeto cliente en formato JSON
                    dato.put("sistolica", medicion.sistolicaMedicion);
                    dato.put("diastolica", medicion.diastolicaMedicion);
                    dato.put("pulso", medicion.pulsoMedicion);
                    break;
                }

                StringEntity entity = new StringEntity(dato.toString());
                post.setEntity(entity);

                resp = httpClient.execute(post);
                String respStr = EntityUtils.toString(resp.getEntity());

                // Any reply containing a 1 anywhere counts as success. Otherwise nothing is
                // written locally and the item stays unsynced for the next attempt.
                if (!respStr.contains("1")) {
                    resul = false;
                } else {
                    // Actualizar flag sincronizado y guardar en base de datos
                    medicion.sincronizado = 1;
                    db.ActualizarMedicion(medicion);
                }

            } catch (Exception ex) {
                // Network, JSON and database errors all end here and report failure.
                Log.e("ServicioRest", "Error!", ex);
                resul = false;
            }

            return resul;
        }

        /**
         * Runs on the UI thread. It closes the progress dialog and, on success, reloads the list
         * so the new sync state shows; on failure the list is left as it is.
         */
        protected void onPostExecute(Boolean result) {

            dialog.dismiss();

            if (result) {

                Toast ok = Toast.makeText(getApplicationContext(),
                        getString(R.string.syncOK), Toast.LENGTH_LONG);
                ok.show();

                RecargarListView();

            } else {
                Toast err = Toast.makeText(getApplicationContext(),
                        getString(R.string.syncError), Toast.LENGTH_LONG);
                err.show();
            }
        }

    }

    /**
     * Insertar Lista Medicion en el servicio REST AsyncTask para que no bloquee
     * la interfaz
     * 
     * 
     */
    public class InsertarListaMediciones extends
            AsyncTask<String, Integer, Boolean> {

        /**
         * Sends every pending measurement in one JSON array, one object per measurement, with the
         * same keys as the single upload.
         */
        protected Boolean doInBackground(String... params) {

            boolean resul = true;

            try {

                HttpClient httpClient = getHttpsClient(new DefaultHttpClient());

                HttpResponse resp = null;
                HttpPost post = null;

                JSONArray lista = new JSONArray();

                // post is replaced on each pass, so the endpoint used is the one chosen for the
                // last measurement's type. With two or more items, which the click handler
                // ensures, post is set before use.
                for (Medicion medicion : datosNoSincronizados) {

                    JSONObject dato = new JSONObject();

                    // Construimos el objeto cliente en formato JSON
                    dato.put("idUsuario", ((Globals) getApplication())
                            .getCloudPatientId());
                    dato.put("tipo", medicion.tipoMedicion);
                    dato.put("fecha", medicion.fecha);

                    switch (medicion.tipoMedicion) {

                    case peso:
                        post = new HttpPost(
                                "https://server-two.example/AnadirListaMediciones");
                        post.setHeader("content-type", "application/json");

                        dato.put("valor", medicion.pesoMedicion);
                        break;

                    case tension:
                        post = new HttpPost(
                                "https://server-one.example/AnadirListaMedicionesTensiones");
                        post.setHeader("content-type", "application/json");

                        dato.put("sistolica", medicion.sistolicaMedicion);
                        dato.put("diastolica", medicion.diastolicaMedicion);
                        dato.put("pulso", medicion.pulsoMedicion);
                        break;
                    }

                    lista.put(dato);

                }

                StringEntity entity = new StringEntity(lista.toString());
                post.setEntity(entity);

                resp = httpClient.execute(post);
                String respStr = EntityUtils.toString(resp.getEntity());

                // On success every item in the snapshot is marked synced and saved one at a time.
                // A reply without a 1 leaves them all unsynced.
                if (!respStr.contains("1")) {
                    resul = false;
                } else {
                    // Actualizar flag sincronizado y guardar en base de datos

                    for (Medicion medicion : datosNoSincronizados) {
                        medicion.sincronizado = 1;
                        db.ActualizarMedicion(medicion);
                    }
                }

            } catch (Exception ex) {
                // Any exception reports failure, including one part way through the local updates;
                // items already updated stay marked as synced.
                Log.e("ServicioRestLista", "Error!", ex);
                resul = false;
            }

            return resul;
        }

        /**
         * Same completion handling as the single upload: dismiss the progress dialog, show the
         * result, and reload the list only on success.
         */
        protected void onPostExecute(Boolean result) {

            dialog.dismiss();

            if (result) {

                Toast ok = Toast.makeText(getApplicationContext(),
                        getString(R.string.syncOK), Toast.LENGTH_LONG);
                ok.show();

                RecargarListView();

            } else {
                Toast err = Toast.makeText(getApplicationContext(),
                        getString(R.string.syncError), Toast.LENGTH_LONG);
                err.show();
            }
        }

    }
}
