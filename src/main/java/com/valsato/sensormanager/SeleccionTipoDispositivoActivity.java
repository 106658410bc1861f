/*
 * Shows one button per kind of device and sends each choice to the screen that sets it up. The
 * peso, tension and pastillero buttons open SeleccionDispositivoActivity with the matching
 * TipoMedicion in the "tipo" extra, which that screen casts back in getInputInfo. The Fitbit
 * button first checks the database for a Fitbit device of the current user and opens
 * AutorizarFitBitActivity only when none exists. Bluetooth devices are instead checked by address
 * on the next screen.
 */
package com.valsato.sensormanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.valsato.sensormanager.data.DBManager;
import com.valsato.sensormanager.model.Dispositivo;
import com.valsato.sensormanager.model.TipoMedicion;

public class SeleccionTipoDispositivoActivity extends Activity {

    private DBManager db;
    private static final String MY_UUID = "01234567-0123-0123-0123-0123456789AC";
    private ImageView botonVolver;
    private ImageButton fitbitBtn, weightScaleBtn, pulseBtn, pastiBtn;
    private int user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seleccion_tipo_dispositivo_3);


        weightScaleBtn = (ImageButton) findViewById(R.id.weightScaleBtn);
        weightScaleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), SeleccionDispositivoActivity.class);
                // No duplicate check happens here; SeleccionDispositivoActivity rejects an address
                // already stored for the user.
                i.putExtra("tipo", TipoMedicion.peso);
                startActivity(i);
            }
        });

        fitbitBtn = (ImageButton) findViewById(R.id.fitbitBtn);
        fitbitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each user can have only one Fitbit device; a second attempt only shows the
                // exists message.
                boolean yaExiste = searchFitBitInDatabase();
                if(yaExiste){
                    Toast.makeText(SeleccionTipoDispositivoActivity.this, getString(R.string.exists), Toast.LENGTH_LONG).show();
                }
                else {
                    // This screen is not finished, so it stays on the back stack beneath the
                    // authorization screen.
                    Intent i = new Intent(getApplicationContext(), AutorizarFitBitActivity.class);
                    i.putExtra("tipo", TipoMedicion.fitbit);
                    startActivity(i);

                }
            }
        });

        pulseBtn = (ImageButton) findViewById(R.id.pulseBtn);
        pulseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), SeleccionDispositivoActivity.class);
                i.putExtra("tipo", TipoMedicion.tension);
                startActivity(i);
            }
        });

        pastiBtn = (ImageButton) findViewById(R.id.pastiBtn);
        pastiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), SeleccionDispositivoActivity.class);
                i.putExtra("tipo", TipoMedicion.pastillero);
                startActivity(i);
            }
        });


        botonVolver = (ImageView) findViewById(R.id.volverTipoDis);
        botonVolver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back starts PrincipalActivity and finishes this screen instead of relying on the
                // back stack.
                Intent intent = new Intent(SeleccionTipoDispositivoActivity.this, PrincipalActivity.class);
                startActivity(intent);
                finish();
            }
        });

    }

    /**
     * Reads the user id from Globals on every call, so the check always applies to the currently
     * logged-in user.
     */
    private boolean searchFitBitInDatabase() {
        db = new DBManager(this);

        Globals g = (Globals)getApplication();
        user = g.getUserId();

        return db.existsFitbitDevice(user);

    }

    private boolean createDeviceFitBit(){
        Dispositivo nuevo = new Dispositivo();
        Globals g = (Globals)getApplication();
        user = g.getUserId();
        boolean success = false;
        try {
            nuevo.nombre = "Fitbit";
            nuevo.usuario = user;
            nuevo.tipo = TipoMedicion.ToInteger(TipoMedicion.fitbit);
            nuevo.MAC = "";
            nuevo.servicio = MY_UUID;

            db.addDevice(nuevo);
            success = true;

        } catch (Exception e) {

        }
        return success;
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
