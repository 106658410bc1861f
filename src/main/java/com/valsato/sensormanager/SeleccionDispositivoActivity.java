/*
 * Lets the user pick one of the phone's already paired Bluetooth devices and saves it as a device
 * of the chosen measurement type. getInputInfo reads the user id from Globals and the TipoMedicion
 * passed in the "tipo" extra. onCreate then lists the bonded devices and keeps their addresses and
 * names in two lists indexed like the adapter rows. A tap checks the address against this user's
 * stored devices with searchInDatabase; if it is new, createDevice inserts it and the screen
 * returns to PrincipalActivity. No discovery is run, so only devices bonded beforehand appear.
 */
package com.valsato.sensormanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.valsato.sensormanager.bluetooth.BluetoothManager;
import com.valsato.sensormanager.data.DBManager;
import com.valsato.sensormanager.model.Dispositivo;
import com.valsato.sensormanager.model.TipoMedicion;

import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class SeleccionDispositivoActivity extends Activity {
    private BluetoothManager bm = BluetoothManager.getInstance();
    /**
     * Saved as the servicio value of every device created on this screen.
     */
    private static final String MY_UUID = "01234567-0123-0123-0123-0123456789AC";
    private static final int REQUEST_ENABLE_BT = 1;

    private BluetoothAdapter myBluetoothAdapterPrincipal;

    ArrayAdapter<String> btArrayAdapter;
    /**
     * Kept in step with listaNombres and the adapter rows: entry i is the address of the device
     * shown in row i.
     */
    private ArrayList<String> listaEncontrados; // lista de dispositivos encontrados
    private ArrayList<String> listaNombres; // lista de nombres de los dispositivos encontrados
    ListView listDevicesFound;
    private Button searchBtn;
    private ImageView botonVolver;

    private int user;
    private TipoMedicion type;

    private DBManager db;
    private Set<BluetoothDevice> pairedDevices;

    ProgressDialog dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seleccion_dispositivo_3);

        //Inicializamos los atributos
        getInputInfo();
        myBluetoothAdapterPrincipal = BluetoothAdapter.getDefaultAdapter();

        listaEncontrados = new ArrayList<String>(); // lista de dispositivos encontrados
        listaNombres = new ArrayList<String>();
        listDevicesFound = (ListView) findViewById(R.id.devices);
        btArrayAdapter = new ArrayAdapter<String>(SeleccionDispositivoActivity.this, android.R.layout.simple_list_item_1);

        // The bonded set is read only once, so a device paired while this screen is open does not
        // appear until the screen is created again.
        pairedDevices = myBluetoothAdapterPrincipal.getBondedDevices();
        for (BluetoothDevice bt : pairedDevices) {
            listaEncontrados.add(bt.getAddress());
            listaNombres.add(bt.getName());
            btArrayAdapter.add(bt.getName());
            btArrayAdapter.notifyDataSetChanged();
        }

        listDevicesFound.setAdapter(btArrayAdapter);

        listDevicesFound.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes all three collections because the same loop filled them in
                // the same order.
                String mac = listaEncontrados.get(i);
                boolean yaExiste = searchInDatabase(mac);
                if(yaExiste){
                    Toast.makeText(SeleccionDispositivoActivity.this, getString(R.string.exists), Toast.LENGTH_LONG).show();
                }
                else {
                    // createDevice uses the db that searchInDatabase has just assigned, so the
                    // lookup must run first.
                    boolean success = createDevice(listaEncontrados.get(i), type, listaNombres.get(i));
                    if(success) {
                        Intent intent = new Intent(getApplicationContext(), PrincipalActivity.class);
                        finish();
                        // CLEAR_TOP drops the activities stacked above an existing
                        // PrincipalActivity.
                        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                    else
                        Toast.makeText(getApplicationContext(), getString(R.string.errorCreatingDevice), Toast.LENGTH_LONG).show();
                }
            }
        });


        //Back button
        botonVolver = (ImageView) findViewById(R.id.volverSeleccDispositivo);
        botonVolver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back goes explicitly to the type selection screen and finishes this one.
                Intent intent = new Intent(SeleccionDispositivoActivity.this, SeleccionTipoDispositivoActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    private String checkDeviceType(String mac){
        bm.createConnection(UUID.fromString(MY_UUID), mac);
        String result = null;

        int res = bm.openConnection();
        if(res == 1) {
            result = bm.readDeviceType();
        }
        else {
            Log.d("CreateConnection", "Resultado: " +res +" , intentos: "+2);
        }
        return result;
    }

    /**
     * Creates a new DBManager on every call and leaves it in db for createDevice; the user id is
     * passed as a string.
     */
    private boolean searchInDatabase(String mac) {
        db = new DBManager(this);
        return db.existsDevice(mac, String.valueOf(user));

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        bm.cleanConnection();
    }


    /**
     * Returns false only when building or inserting the Dispositivo throws, and depends on db
     * having been set by searchInDatabase.
     */
    private boolean createDevice(String mac, TipoMedicion type, String name){
        Dispositivo nuevo = new Dispositivo();
        boolean success = false;
        try {
            nuevo.nombre = name;
            nuevo.usuario = user;
            nuevo.tipo = TipoMedicion.ToInteger(type);
            nuevo.MAC = mac;
            nuevo.servicio = MY_UUID;

            db.addDevice(nuevo);
            success = true;

        } catch (Exception e) {

        }
        return success;
    }

    /**
     * user is assigned before the extras are read, so an intent without extras leaves user set and
     * type null.
     */
    private void getInputInfo(){
        try {
            Globals g = (Globals)getApplication();
            user = g.getUserId();
            type = (TipoMedicion) getIntent().getExtras().get("tipo");
        } catch (Exception e) {
            Log.d("DeviceInfo", "Error getting previous intent");
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
