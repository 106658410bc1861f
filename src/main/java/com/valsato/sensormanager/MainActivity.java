/*
 * Logs the user in against a remote authentication service and mirrors the account in the local
 * database. The login button checks that both fields are non-empty, starts AuthTask and shows a
 * progress dialog. AuthTask sends the HTTPS GET off the main thread and parses the returned id.
 * Its onPostExecute then either reports a failure, or stores the cloud id and local user id in
 * Globals, creates or updates the local Usuario, opens a session and finishes with RESULT_OK. The
 * dialog field is shared between the click handler and onPostExecute, which dismisses it on every
 * branch.
 */
package com.valsato.sensormanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.valsato.sensormanager.data.DBManager;
import com.valsato.sensormanager.data.SessionManager;
import com.valsato.sensormanager.model.Usuario;

import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    ProgressDialog dialog;
    SessionManager session;
    private EditText userEdTxt, passEdTxt;
    private Button loginBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_2);

        session = new SessionManager(getApplicationContext());

        userEdTxt = (EditText)findViewById(R.id.userEdTxt);
        passEdTxt = (EditText)findViewById(R.id.passEdTxt);
        loginBtn = (Button)findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user name is checked first, so if both fields are empty only emailError is
                // shown.
                if(userEdTxt.getText().length()>0){
                    if(passEdTxt.getText().length()>0){
                        AuthTask tarea = new AuthTask();
                        tarea.execute();

                        // Shown after execute, yet assigned before onPostExecute reads it, because
                        // onPostExecute is posted to the main thread, which is still running this
                        // handler.
                        dialog = ProgressDialog.show(MainActivity.this,
                                "", getString(R.string.logging), true);
                    }
                    else {
                        Toast error = Toast.makeText(MainActivity.this, getString(R.string.passError), Toast.LENGTH_LONG);
                        error.show();
                    }
                }
                else {
                    Toast error = Toast.makeText(MainActivity.this, getString(R.string.emailError), Toast.LENGTH_LONG);
                    error.show();
                }
            }

        });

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

    private class AuthTask extends AsyncTask<String, Integer, Boolean>{
        /**
         * Filled by doInBackground and read in onPostExecute only when the result is true.
         */
        private String idUsuario;

        @Override
        protected Boolean doInBackground(String... params) {
            boolean resul = true;

            HttpClient httpClient = getHttpsClient(new DefaultHttpClient());

            HttpParams httpParams = new BasicHttpParams();
            //Set protocol version
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, "UTF-8");

            // Both values are URI-encoded as path segments, so characters such as slashes or
            // spaces cannot split or break the path.
            String petition = "https://auth.example/AutenticarUsuario/"+Uri.encode(userEdTxt.getText().toString())+"/"+Uri.encode(passEdTxt.getText().toString());

            HttpGet request =
                    new HttpGet(petition);
            request.setHeader("content-type", "application/json");


            try {
                HttpResponse resp = httpClient.execute(request);
                String respStr = EntityUtils.toString(resp.getEntity());
                // The body is a JSON object wrapped as a JSON string. For a body
                // "{\"idUsuario\":\"abc\"}" with its outer quotes, removing backslashes gives
                // "{"idUsuario":"abc"}", and dropping the first and last characters leaves
                // {"idUsuario":"abc"} for JSONObject.
                respStr = respStr.replace("\\", "");
                respStr = respStr.substring(1, respStr.length()-1);
                JSONObject respJSON = new JSONObject(respStr);
                idUsuario = respJSON.getString("idUsuario");
            }
            catch(Exception e) {
                Log.d("ServicioRest", String.valueOf(e.getMessage()));
                resul = false;
            }

            return resul;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if(result){
                UUID id = UUID.fromString(idUsuario);
                // A reply equal to nullGuid is treated as rejected credentials, and nothing is
                // stored.
                if(id.equals(nullGuid)){
                    dialog.dismiss();
                    Toast error = Toast.makeText(getApplicationContext(), getString(R.string.loginError), Toast.LENGTH_LONG);
                    error.show();
                }
                else {
                    Globals g = (Globals)getApplication();
                    g.setCloudPatientId(UUID.fromString(idUsuario));

                    DBManager db = new DBManager(getApplicationContext());
                    // The local account is matched by the typed user name, which new accounts keep
                    // in the email field.
                    Usuario user = db.findUserByUsername(userEdTxt.getText().toString());
                    if(user != null){
                        try {
                            // The server has just accepted this password: a different stored one is out of date
                            String password = encrypt(passEdTxt.getText().toString());
                            // Both values are in encrypted form, so the stored password is
                            // rewritten whenever encrypt's output differs from it.
                            if(!password.equals(user.password)) {
                                user.password = password;
                                db.updateUser(user);
                            }
                        }catch (Exception e){
                            Log.d("Decrypt pass", String.valueOf(e.getMessage()));
                        }
                        // The user id is set whether or not the password update succeeded.
                        g.setUserId(user.id);
                    }
                    else {
                        user = new Usuario();
                        user.email = userEdTxt.getText().toString();
                        try{
                            user.password = encrypt(passEdTxt.getText().toString());
                        }catch (Exception e){
                            Log.d("Encrypt pass", "Error encrypting passwd");
                        }
                        // The id returned by addUser is cast to int to fit Globals.userId.
                        int  newId = (int)db.addUser(user);
                        g.setUserId(newId);
                    }
                    dialog.dismiss();
                    // Both arguments are the typed user name, as held in user.email.
                    session.createLoginSession(user.email, user.email);
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("result",result);
                    // An activity that started this one for a result receives RESULT_OK and a
                    // "result" extra of true.
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            }
            else {
                // Reached for any request, read or parse failure in doInBackground.
                dialog.dismiss();
                Toast error = Toast.makeText(getApplicationContext(), getString(R.string.noConnection), Toast.LENGTH_LONG);
                error.show();
            }
        }
    }

}
