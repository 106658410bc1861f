/*
 * Links a Fitbit account through OAuth and then stores a Fitbit device for the current user.
 * onCreate checks the "autorizado" preference. When the flag is present, it reloads the saved
 * token pair into FitbitData.mConsumer and creates the device at once. Otherwise
 * OAuthAuthorizeTask fetches a request token and opens the authorization page in a browser. The
 * redirect comes back through onNewIntent, which passes the verifier to RetrieveAccessTokenTask to
 * be exchanged for an access token. The two tasks and the callbacks share the static FitbitData
 * consumer, provider and prefs, so the exchange uses the request token that the first task left in
 * mConsumer.
 */
package com.valsato.sensormanager;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.valsato.sensormanager.data.DBManager;
import com.valsato.sensormanager.model.Dispositivo;
import com.valsato.sensormanager.model.TipoMedicion;
import com.valsato.sensormanager.util.FitbitData;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

public class AutorizarFitBitActivity extends BaseActivity {
    public static final String TAG = "AutorizarFitBit";
    /**
     * Written into the servicio field of the created device.
     */
    private static final String MY_UUID = "01234567-0123-0123-0123-0123456789AC";
    private DBManager db;
    /**
     * Both this field and db are assigned each time createDeviceFitBit runs, not in onCreate.
     */
    private int user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autorizar_fit_bit);


        // onNewIntent and both tasks read and write through FitbitData.prefs, so it is assigned
        // here before either of them can run.
        FitbitData.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String autorizado = FitbitData.prefs.getString("autorizado", null);
        String token = FitbitData.prefs.getString("token", null);
        String tokenSecret = FitbitData.prefs.getString("tokenSecret", null);

        // The flag is written when the callback arrives and removed again if the exchange fails,
        // so a later launch skips straight to device creation only after a callback has been
        // handled.
        if (autorizado != null) {
            // If only the flag is saved, the consumer keeps whatever token it already holds, and
            // the device is still created.
            if (token != null && tokenSecret != null) {
                FitbitData.mConsumer.setTokenWithSecret(token, tokenSecret);
            }

            boolean success = createDeviceFitBit();
            if(success) {
                Intent i = new Intent(getApplicationContext(), PrincipalActivity.class);
                finish();
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing PrincipalActivity to the front and
                // drops the activities stacked above it.
                startActivity(i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.errorCreatingDevice), Toast.LENGTH_LONG).show();
            }
        }
        else {
            // Runs off the main thread because retrieveRequestToken makes a network request; any
            // failure comes back to onPostExecute as the exception's class name.
            new OAuthAuthorizeTask().execute();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("CloudSensors", "intent: " + intent);

        Uri uri = intent.getData();

        // Only redirects with the scheme passed as the callback to retrieveRequestToken are
        // handled; intents with no data or another scheme are ignored.
        if (uri != null && uri.getScheme().equals("demo")) {
            Log.d("CloudSensors", "callback: " + uri.getPath());
            String verifier = uri.getQueryParameter("oauth_verifier");
            Log.d("CloudSensors", "verifier: " + verifier);

            // commit writes the flag synchronously before the exchange starts;
            // RetrieveAccessTokenTask.onPostExecute removes it again on failure.
            FitbitData.prefs.edit().putString("autorizado", "si").commit();
            new RetrieveAccessTokenTask(this).execute(verifier);
        }
    }

    /**
     * Builds a Dispositivo for the user held in Globals and inserts it through DBManager, with MAC
     * set to the empty string instead of an address; it returns false only when building or
     * inserting throws.
     */
    private boolean createDeviceFitBit() {
        db = new DBManager(this);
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

    /**
     * signpost keeps the fetched request token inside FitbitData.mConsumer and returns the
     * authorization URL, which is opened with ACTION_VIEW.
     */
    class OAuthAuthorizeTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... arg0) {
            String error = null;
            try {
                Log.i(TAG, "Logueándose con Fitbit");


                // The second argument is the callback URI that the provider redirects to, with
                // oauth_verifier, once the user approves.
                String authUrl = FitbitData.mProvider.retrieveRequestToken(FitbitData.mConsumer,
                        "demo://callback");


                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl));
                startActivity(intent);

            } catch (OAuthMessageSignerException e) {
                error = "OAuthMessageSignerException";
                e.printStackTrace();
            } catch (OAuthNotAuthorizedException e) {
                error = "OAuthNotAuthorizedException";
                e.printStackTrace();
            } catch (OAuthExpectationFailedException e) {
                error = "OAuthExpectationFailedException";
                e.printStackTrace();
                Log.e(TAG, e.toString());
            } catch (OAuthCommunicationException e) {
                error = "OAuthCommunicationException";
                e.printStackTrace();
            }
            // Null means the browser was launched; otherwise the value is the name of the caught
            // exception type.
            return error;
        }

        @Override
        protected void onPostExecute(String error) {
            super.onPostExecute(error);
            if (error != null) {
                Toast.makeText(AutorizarFitBitActivity.this, error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Exchanges the verifier using the request token still held by FitbitData.mConsumer, then
     * saves the access token and secret so that onCreate can restore them on a later launch.
     */
    class RetrieveAccessTokenTask extends AsyncTask<String, Void, String> {

        public AutorizarFitBitActivity myActivity = null;

        public RetrieveAccessTokenTask(AutorizarFitBitActivity activity) {
            myActivity = activity;
        }
        @Override
        protected String doInBackground(String... verifiers) {
            String error = null;

            // onNewIntent passes exactly one verifier, which is null if the redirect carried no
            // oauth_verifier parameter.
            String verifier = verifiers[0];

            try {
                Log.d("CloudSensors", "mConsumer: " + FitbitData.mConsumer);
                Log.d("CloudSensors", "mProvider: " + FitbitData.mProvider);

                FitbitData.mProvider.retrieveAccessToken(FitbitData.mConsumer, verifier);
                String token = FitbitData.mConsumer.getToken();
                String tokenSecret = FitbitData.mConsumer.getTokenSecret();

                FitbitData.mConsumer.setTokenWithSecret(token, tokenSecret);


                Log.d("CloudSensors", "Access token retrieved");

                // Saved only after the exchange succeeds, so a failed exchange leaves any earlier
                // saved pair untouched.
                FitbitData.prefs.edit().putString("token", token)
                        .putString("tokenSecret", tokenSecret).commit();


            } catch (OAuthMessageSignerException e) {
                error = "OAuthMessageSignerException";
                e.printStackTrace();
            } catch (OAuthNotAuthorizedException e) {
                error = "OAuthNotAuthorizedException";
                e.printStackTrace();
            } catch (OAuthExpectationFailedException e) {
                error = "OAuthExpectationFailedException";
                e.printStackTrace();
            } catch (OAuthCommunicationException e) {
                error = "OAuthCommunicationException";
                e.printStackTrace();
            }

            return error;
        }


        @Override
        protected void onPostExecute(String error) {
            super.onPostExecute(error);

            if (error != null) {

                Toast.makeText(AutorizarFitBitActivity.this, error, Toast.LENGTH_LONG).show();
                // Putting null removes the key, so the next onCreate finds no flag and starts
                // authorization over.
                FitbitData.prefs.edit().putString("autorizado", null).commit();
            }
            else if (createDeviceFitBit()) {
                Intent intent = new Intent(AutorizarFitBitActivity.this, PrincipalActivity.class);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.errorCreatingDevice), Toast.LENGTH_LONG).show();
            }
        }
    }
}
