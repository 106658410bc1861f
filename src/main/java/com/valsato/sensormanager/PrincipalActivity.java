/*
 * Launcher screen. onCreate wires up the device list and the add button; when Globals holds no
 * signed-in user id (0), it starts MainActivity for a result. onActivityResult closes this screen
 * if sign-in did not end with RESULT_OK. onResume reloads the signed-in user's devices from
 * DBManager each time the screen shows. Tapping a row opens DatosFitBitActivity for a Fitbit
 * device, or DatosActivity for any other, passing the device name and its TipoMedicion.
 */
package com.valsato.sensormanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.valsato.sensormanager.data.DBManager;
import com.valsato.sensormanager.model.Dispositivo;
import com.valsato.sensormanager.model.TipoMedicion;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher and main screen: sends the user to sign in first, then lists the user's devices.
 */
public class PrincipalActivity extends BaseActivity {

    /**
     * onActivityResult matches this request code to tell the sign-in result apart from any other
     * result.
     */
    private static final int REQUEST_LOGIN = 1;

    private ListView lstDispositivos;
    private List<Dispositivo> dispositivos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_principal);

        lstDispositivos = (ListView) findViewById(R.id.lstDispositivos);
        lstDispositivos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i indexes dispositivos, the same list handed to the adapter in onResume, so a
                // row and its device stay in step.
                Dispositivo dispositivo = dispositivos.get(i);
                TipoMedicion tipo = TipoMedicion.fromInteger(dispositivo.tipo);
                Intent intent = new Intent(PrincipalActivity.this,
                        tipo == TipoMedicion.fitbit ? DatosFitBitActivity.class : DatosActivity.class);
                intent.putExtra("nombre", dispositivo.nombre);
                intent.putExtra("tipoMedicion", tipo);
                startActivity(intent);
            }
        });

        Button btnAnadir = (Button) findViewById(R.id.btnAnadirDispositivo);
        btnAnadir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PrincipalActivity.this, SeleccionTipoDispositivoActivity.class));
            }
        });

        // A user id of 0 means no one is signed in. The check comes after the listeners are set,
        // so the list and buttons are ready when sign-in returns.
        if (((Globals) getApplication()).getUserId() == 0) {
            startActivityForResult(new Intent(this, MainActivity.class), REQUEST_LOGIN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Leaving the sign-in screen without signing in leaves the app.
        if (requestCode == REQUEST_LOGIN && resultCode != Activity.RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also run when a screen comes back here, so devices added since are shown.
        DBManager db = new DBManager(this);
        // The database is closed as soon as the rows are read, since dispositivos holds them from
        // then on. The null check below makes sure the adapter always gets a list.
        dispositivos = db.findDispositivosByUsuario(((Globals) getApplication()).getUserId());
        db.close();
        if (dispositivos == null) {
            dispositivos = new ArrayList<Dispositivo>();
        }
        // ArrayAdapter with simple_list_item_1 shows each device through its toString.
        lstDispositivos.setAdapter(new ArrayAdapter<Dispositivo>(this, android.R.layout.simple_list_item_1, dispositivos));
    }
}
