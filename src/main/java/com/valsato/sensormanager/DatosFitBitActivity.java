package com.valsato.sensormanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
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
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valsato.sensormanager.data.DBManager;
import com.valsato.sensormanager.dialog.DialogoEliminarDatoFitbit;
import com.valsato.sensormanager.model.Medicion;
import com.valsato.sensormanager.model.TipoMedicion;
import com.valsato.sensormanager.util.FitbitData;
import com.valsato.sensormanager.util.FitbitLog;
import com.valsato.sensormanager.util.FitbitLogA;
import com.valsato.sensormanager.util.FitbitLogS;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen with two tabs, Fitbit activity and Fitbit sleep, listing measurements from the local
 * database. It fetches new days from the Fitbit web API, stores them locally, and uploads
 * measurements to the sensors server.
 */
public class DatosFitBitActivity extends BaseActivity {
	List<Medicion> datosActividad; //Lo  devuelve la BBDD
	public AdaptadorMedicionesActividad adaptadorActividad = null;
	public ListView lstDatosActividad;
	public Medicion[] datosActividadListView; //Se  pasa a la lista al crear el Adaptador
	
	List<Medicion> datosSueno; //Lo  devuelve la BBDD
	public AdaptadorMedicionesSueno adaptadorSueno = null;
	public ListView lstDatosSueno;
	public Medicion[] datosSuenoListView; //Se  pasa a la lista al crear el Adaptador
	
	ProgressDialog dialog;
    private TableLayout dataTable;
	
	private static final String TAG = "DatosActivityFitBit";
	Button btnAddActividad, btnAddSueno;
    private String id; 
	private DBManager db;
	private int idUsuario;
	List<Medicion> datosActividadNoSincronizados;
	List<Medicion> datosSuenoNoSincronizados;
	private String respStrSueno = "";
	private String respStrActividad = "";
	private String deviceName;
	private TipoMedicion tipoMedicion;
	private Button device;
    private TabHost tabs;
	private int indexDelete;
    

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_datos_fit_bit_2);
		Globals g = ((Globals) getApplication());
		idUsuario = g.getUserId();
		db = new DBManager(this.getApplicationContext());
		getInputInfo();
		// A delete dialog restored after the screen is recreated acts on the row it was opened for
		if (savedInstanceState != null)
			indexDelete = savedInstanceState.getInt("indexDelete");
		
		

		
		//DEFINICIÓN DE PESTAÑAS INTERFAZ
		//
		Resources res = getResources(); //Datos con los recursos a aplicar
	    tabs = (TabHost)findViewById(android.R.id.tabhost);  
	    tabs.setup();
	 
	    TabHost.TabSpec spec = tabs.newTabSpec("mitab1");
	    spec.setContent(R.id.tab1);
	    spec.setIndicator("Actividad FitBit", res.getDrawable(android.R.drawable.ic_btn_speak_now));
	    tabs.addTab(spec);
	 
	    spec=tabs.newTabSpec("mitab2");
	    spec.setContent(R.id.tab2);
	    spec.setIndicator("Sue\u00f1o FitBit", res.getDrawable(android.R.drawable.ic_dialog_map));
	    tabs.addTab(spec);
	 
	    tabs.setCurrentTab(0);
		
		
		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
		    
		    @Override
		    public void onTabChanged(String tabId)
		    {
		        Log.i("AndroidTabsDemo", "Pulsada pesta\u00f1a: " + tabId);
		    }
		});
		
		/*
		 * Check if the user has already saved the authorization to FITBIT from Settings
		 */
		FitbitData.prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String autorizado = FitbitData.prefs.getString("autorizado", null);
		String token = FitbitData.prefs.getString("token", null);
        String tokenSecret = FitbitData.prefs.getString("tokenSecret", null);
        
        // The stored token is loaded into the shared consumer only when all three preferences
        // exist. The fetch button checks getToken to decide whether it may call Fitbit.
        if (autorizado != null && token != null && tokenSecret != null) // si tiene el token y el token secreto
            FitbitData.mConsumer.setTokenWithSecret(token, tokenSecret);
        
        /*
         * BOTONES
         */
        // Obtener datos FitBit
        ImageView btnObtFitbit = (ImageView) findViewById(R.id.btnObtenerDatosFitbit);
        btnObtFitbit.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v){
        		dialog = ProgressDialog.show(DatosFitBitActivity.this, "", getString(R.string.syncFitbit), true);
        		
        		if(FitbitData.mConsumer.getToken() != null){ // Si no está null es que tenemos las credenciales y podremos hacer la petición
					String lastSync = FitbitData.prefs.getString("lastSync", null);
		        	ArrayList<String> requestUrls = new ArrayList<String>();
		        	
		    		// c holds the current time, not midnight. A lastSync day parsed at midnight is
		    		// therefore still before c, so today is always requested.
		    		Calendar c = Calendar.getInstance(); 
		    		int t_year = c.get(Calendar.YEAR);
		        	int t_month = c.get(Calendar.MONTH) + 1; // Los meses en java empiezan en 0
		        	int t_day = c.get(Calendar.DAY_OF_MONTH);
		        	// Month and day are not zero-padded, so today can look like "YYYY-3-5".
		        	// SimpleDateFormat still parses this with "yyyy-MM-dd" on the next run.
		        	String today = t_year + "-" + t_month + "-" +t_day;
		        	
		        	try {        		
		        		if(lastSync == null){
			        		String requestUrl = "https://api.fitbit.com/1/user/-/activities/date/" + today + ".json";
			        		requestUrls.add(requestUrl);
			        		
			        		String requestUrl2 = "https://api.fitbit.com/1/user/-/sleep/date/" + today + ".json";
			        		requestUrls.add(requestUrl2);
			        	} else {
			        		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			        		Calendar c_lastSync = Calendar.getInstance();
			        		c_lastSync.setTime(sdf.parse(lastSync));
			        		// One activity URL and one sleep URL are added per day, from lastSync
			        		// up to and including today. If lastSync was two days ago, that gives
			        		// three days and six URLs. The first pair uses the stored string as
			        		// is; later pairs use the padded format.
			        		while(c_lastSync.before(c)){
			        			String requestUrl = "https://api.fitbit.com/1/user/-/activities/date/" + lastSync + ".json";
				        		requestUrls.add(requestUrl);
				        		
				        		String requestUrl2 = "https://api.fitbit.com/1/user/-/sleep/date/" + lastSync + ".json";
				        		requestUrls.add(requestUrl2);
				        		
				        		c_lastSync.add(Calendar.DATE, 1); // Un día más
				        		lastSync = sdf.format(c_lastSync.getTime());
			        		}
			        	}
		        	
		        		// lastSync moves to today in uploadActivityData, once the days are stored
		        		// and uploaded, so a failed fetch asks for the same days again. If parsing
		        		// lastSync throws, the task still runs with the URLs built so far, possibly none.
		        		FitbitData.prefs.edit().putString("autorizado", "si").commit();
		        	} catch(Exception ex){
		        		Log.e("FitbitActivity", "Error creating urls", ex);
		        	}
		            
		        	//Solicita los datos de los días pendientes
		        	new MakeRequest().execute(requestUrls);
				} else {
					dialog.dismiss();
					Toast.makeText(DatosFitBitActivity.this, "Debes autorizar primero los permisos en fitbit", Toast.LENGTH_LONG).show();
				}
        	}
        });
        
        // Sincronizar datos con la nube
        ImageView btnSync = (ImageView) findViewById(R.id.btnSyncFitbit);
        btnSync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Recoger De la BBDD todas las mediciones no sincronizadas de los dos tipos
				datosActividadNoSincronizados = getNotSyncData(datosActividad);
				datosSuenoNoSincronizados = getNotSyncData(datosSueno);
				//Inicializa y ejecuta tarea asíncrona
				if(datosActividadNoSincronizados.size() == 0 && datosSuenoNoSincronizados.size() == 0) {
					Toast.makeText(getApplicationContext(), "Todos los datos ya est\u00e1n sincronizados", Toast.LENGTH_SHORT).show();
				} else {
					dialog = ProgressDialog.show(DatosFitBitActivity.this, "", getString(R.string.uploading), true);
					
					InsertarListaMediciones tarea = new InsertarListaMediciones();
					tarea.execute();
				}
			}
		});
        
        // Starts a Fitbit fetch every time the screen is created. The lists are filled from the
        // database right after, before that fetch finishes.
        btnObtFitbit.performClick();
        
        //Cargar listas de mediciones
        fillListView();
        
        //Inicalización de menú contextual
        if(lstDatosActividad != null)
        	registerForContextMenu(lstDatosActividad);
        
        // Both list views are looked up in fillListView only when they have rows, so either can be
        // null here. A list that starts empty is registered by fillListView once it has rows.
        if(lstDatosSueno != null)
        	registerForContextMenu(lstDatosSueno);
	}
	
	
	/**
	 * Takes a single list of Fitbit URLs, so params holds one element. The list must keep pairs in
	 * a fixed order, an activity URL first and then the sleep URL of the same day, because
	 * responses are told apart only by alternating isActivity.
	 */
	class MakeRequest extends AsyncTask<ArrayList<String>, Void, Boolean> {
	    
	    @SuppressLint("NewApi")
		@Override
	    protected Boolean doInBackground(ArrayList<String>... params) {
	        
	        Boolean result = true;
	        // Starts true because the first URL of each pair is the activity one. Each pass flips
	        // the flag, so an extra or missing URL shifts every later response to the wrong
	        // parser.
	        Boolean isActivity = true;
	        
	        String[] responseJSON = new String[params.length];
	        
	        for(int i = 0; i < params.length; i++){
	        	ArrayList<String> requestUrls = params[i];
	        	Iterator<String> it = requestUrls.iterator();
	        	
	        	responseJSON[i] = null;
	        	
	        	ArrayList<FitbitLog> fitbit = new ArrayList<FitbitLog>();
	        	// The -1 values are kept only until the first activity response is parsed. The
	        	// sleep step of each pair then builds one FitbitLog that joins these activity
	        	// numbers with that day's sleep entries.
	        	int steps = -1;
		        int calorias = -1; 
		        float distanciaRecorrida = -1;
	        	
	        	while(it.hasNext()){
	        		String requestUrl = it.next();
		        	
		        	DefaultHttpClient httpclient = new DefaultHttpClient();
		        	HttpGet request = new HttpGet(requestUrl);
		        	try {
						FitbitData.mConsumer.sign(request);
						HttpResponse response = httpclient.execute(request);
						Log.i("CloudSensors", "Statusline : " + response.getStatusLine());
						
						// Get the response
						BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			            String line = "";
			            StringBuilder responseBuilder = new StringBuilder();
			            
			            while ((line = rd.readLine()) != null) {
			                responseBuilder.append(line);
			            }
			            responseJSON[i] = responseBuilder.toString();
			            rd.close();
			            
					} catch (OAuthMessageSignerException e) {
						e.printStackTrace();
						result = false;
					} catch (OAuthExpectationFailedException e) {
						e.printStackTrace();
						result = false;
					} catch (OAuthCommunicationException e) {
						e.printStackTrace();
						result = false;
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						result = false;
					} catch (IOException e) {
						e.printStackTrace();
						result = false;
					}
		        	httpclient.getConnectionManager().shutdown();
	        	
		            // One FitbitLog is added per sleep response, not per activity response. A list
		            // ending on an unpaired activity URL therefore adds nothing for that day.
		            String summary = "";
		            if(!isActivity){ // Sueno
		            	isActivity = true;
		            	
						try {
							List<FitbitLogS> listaHorasSueno = new ArrayList<FitbitLogS>(); // Para los datos de distintos despertares
							
							JSONObject respJSON = new JSONObject(responseJSON[0]);
							summary = respJSON.getString("sleep");
							
							JSONArray sleep = new JSONArray(summary);
							
							for(int j=0; j<sleep.length(); j++){
								JSONObject inRespJSON = sleep.getJSONObject(j);
								
								// Info
								String horaEnDormirse = inRespJSON.getString("startTime");
								SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
								
								// If startTime does not parse, calendar keeps the current time,
								// and the entry is dated at the moment of the fetch.
								Calendar calendar = Calendar.getInstance();
								try
								{
								
									Date date = format.parse(horaEnDormirse);
									calendar.setTime(date); 
									System.out.println("Date ->" + date);
								} catch(Exception e)
								{
									e.printStackTrace();
								}
								int minutesToFallAsleep = inRespJSON.getInt("minutesToFallAsleep");
								int minutesAsleep = inRespJSON.getInt("minutesAsleep");
								int minutesAwake = inRespJSON.getInt("minutesAwake");
								int restlessCount = inRespJSON.getInt("restlessCount");
								
								// Fields are zero-padded so the stored date is always "dd/MM/yyyy
								// HH:mm", 16 characters. For example 7 becomes "07". The sleep
								// adapter cuts the date and hour out of this string by position.
								String diaSueno = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
								if (diaSueno.length() == 1)
									diaSueno = "0" + diaSueno;
								
								String mesSueno = String.valueOf(calendar.get(Calendar.MONTH) + 1); //Los meses empiezan en el 0
								if (mesSueno.length() == 1)
									mesSueno = "0" + mesSueno;
								
								String horaSueno = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
								if (horaSueno.length() == 1)
									horaSueno = "0" + horaSueno;

								
								String minutosSueno = String.valueOf(calendar.get(Calendar.MINUTE));
								if (minutosSueno.length() == 1)
									minutosSueno = "0" + minutosSueno;
								
								//Asignamos la  fecha medida
								String fechaSueno = diaSueno + "/" + mesSueno + "/" +
										calendar.get(Calendar.YEAR) + " " + horaSueno + ":" + minutosSueno;
								
								FitbitLogS fitbitLogs = new FitbitLogS(fechaSueno, minutesToFallAsleep, minutesAsleep, minutesAwake, restlessCount);
			            		listaHorasSueno.add(fitbitLogs);
							}
		            		// parseDate turns the URL day into "dd/MM/yyyy", so the activity row
		            		// has the same date shape as the sleep rows.
		            		String fecha = parseDate(requestUrl) + " 00:00"; // Se concatena sin info de hora para mostrarlo en el histórico
		            		Log.v("CloudSensors", fecha);
		            		

		            		
		            		FitbitLog log = new FitbitLog(fecha, steps, calorias, distanciaRecorrida, listaHorasSueno);
			            	fitbit.add(log);
						} catch (Exception e) {
							Log.e("ServicioRest Fitbit Sleep", "Error!", e);
		        			result = false;
		        			// An early return skips the storing and uploading loops below. A
		        			// failed parse therefore saves nothing from the whole batch, even days
		        			// already parsed.
		        			return result;
						}
		            	
		            } else {
		            	isActivity = false;
			        	try {				            
			            	JSONObject respJSON = new JSONObject(responseJSON[0]);
			            	summary = respJSON.getString("summary");
			            	
			            	JSONObject inRespJSON = new JSONObject(summary);
			            	steps = inRespJSON.getInt("steps");
			    			calorias = inRespJSON.getInt("caloriesOut");
			    			
			    			String distancias = inRespJSON.getString("distances");
			    			
			    			JSONArray jsonArrayDistancias = new JSONArray(distancias);
			    			JSONObject jsonDistanciaTotal = (JSONObject) jsonArrayDistancias.get(0);
			    			// Only the first entry of the distances array is read.
			    			distanciaRecorrida = Float.valueOf(jsonDistanciaTotal.getString("distance"));
		        		} catch (Exception ex) {
		        			Log.e("ServicioRest Fitbit Activity", "Error!" + requestUrl, ex);
		        			result = false;
		        			return result;
		        		}
		            }
	        	}
	        	
	        	// Local rows are written only after every response has been parsed. Their ids are
	        	// kept on the log objects so the upload can later mark those same rows as synced.
	        	for(int j=0; j<fitbit.size(); j++){
	        		// Info de la actividad
	        		FitbitLogA fa = fitbit.get(j).getActividad();
	        		
	        		// Days with zero steps get no activity row, locally or in the upload. Their
	        		// sleep entries are still stored.
	        		if(fa.pasos != 0){
	            		// Inserta la actividad fitbit
	            		Medicion medicionFitbitActividad = new Medicion(fa.fecha, TipoMedicion.fitbitActividad, fa.pasos, fa.calorias, fa.distanciaRecorrida, idUsuario);
	        			int idMedicionActividad = (int) db.addActividadFitbit(medicionFitbitActividad);
	        			fa.idMedicion = idMedicionActividad;
	            	}
	        		
	        		for(FitbitLogS fs : fitbit.get(j).sueno){
	        			// Inserta las mediciones de sueño
	        			Medicion medicionFitbitSueno = new Medicion(fs.fecha, TipoMedicion.fitbitSueno, fs.tiempoAntesDormirse, fs.tiempoDormido, fs.tiempoDespierto, fs.numVecesInquieto, idUsuario);
	        			int idMedicionSueno = (int) db.addSuenoFitbit(medicionFitbitSueno);
	        			fs.idMedicion = idMedicionSueno;
	        		}
	        	}
	        	
	        	// The && skips the upload when a fetch or parse already failed, leaving the stored
	        	// rows unsynced for the sync button.
	        	result = result && uploadActivityData(fitbit);
	        }
	            

	        return result;
	    }
	    
	    @Override
	    protected void onPostExecute(Boolean result){
	    	super.onPostExecute(result);
	    	// The dialog field is the one shown by the fetch button click that started this task.
	    	dialog.dismiss(); // Cierra la ruedita de cargando
	    	
	    	// Toast informándole del resultado
	    	if(result){
				Toast ok = Toast.makeText(getApplicationContext(), DatosFitBitActivity.this.getString(R.string.syncOK), Toast.LENGTH_LONG);
				ok.show();
			} else {
				Toast err = Toast.makeText(getApplicationContext(), DatosFitBitActivity.this.getString(R.string.syncError), Toast.LENGTH_LONG);
				err.show();
			}
	    	
	    	//For reloading data
	    	RecargarListView();
	    }
	    
	    /**
	     * Posts the fetched activity and sleep logs as two JSON arrays to the sensors server. It
	     * marks local rows as synced for each reply entry whose codInsercion is "1". Returns false
	     * if any entry is not "1" or an exception occurs.
	     */
	    private Boolean uploadActivityData(ArrayList<FitbitLog> fitbitActivities){
	    	Boolean result = true;
	    	
	    	// Create a new HttpClient and Post Header
	        HttpClient httpClient = DatosFitBitActivity.getHttpsClient(new DefaultHttpClient());
	        
			HttpPost post_actividad = new HttpPost("https://sensors.example/AnadirListaFitBitActividad");
			post_actividad.setHeader("content-type", "application/json");
			HttpPost post_sueno = new HttpPost("https://sensors.example/AnadirListaFitBitSueno");
			post_sueno.setHeader("content-type", "application/json");
	        
	        try {
	        	JSONArray lista_actividades = new JSONArray();
	        	// Days with zero steps are not sent, so reply entry i refers to actividades_enviadas.get(i).
	        	List<FitbitLogA> actividades_enviadas = new ArrayList<FitbitLogA>();
	        	JSONArray lista_sueno = new JSONArray();
		        
	        	// Formar una lista JSON con todos los logs de la actividad y del sueño
	        	Iterator<FitbitLog> it_fitbit = fitbitActivities.iterator();
	        	while(it_fitbit.hasNext()){
	        		FitbitLog log = it_fitbit.next();
	        		
	        		Globals g = ((Globals) DatosFitBitActivity.this.getApplication());
	        		
	        		// Logs para la actividad
	        		if(log.actividad.pasos != 0){
		        		JSONObject actividad = new JSONObject();
						actividad.put("idUsuario", g.getCloudPatientId());
		        		actividad.put("tipo", "FitBitActividad");
		        		actividad.put("fecha", log.actividad.fecha);
		        		actividad.put("pasos", log.actividad.pasos);
		        		actividad.put("calorias", log.actividad.calorias);
		        		actividad.put("distanciaRecorrida", log.actividad.distanciaRecorrida);
		        		
		        		lista_actividades.put(actividad);
		        		actividades_enviadas.add(log.actividad);
	        		}
	            	
	        		// Logs para sueño
	        		for(int i = 0; i < log.sueno.size(); i++){
	        			JSONObject sueno = new JSONObject();
						sueno.put("idUsuario", g.getCloudPatientId());
		        		sueno.put("tipo", "FitBitSueno");
		        		sueno.put("fecha", log.sueno.get(i).fecha);
		        		sueno.put("tiempoAntesDormirse", log.sueno.get(i).tiempoAntesDormirse);
		        		sueno.put("tiempoDormido", log.sueno.get(i).tiempoDormido);
		        		sueno.put("tiempoDespierto", log.sueno.get(i).tiempoDespierto);
		        		sueno.put("numVecesInquieto", log.sueno.get(i).numVecesInquieto);
		        		
		        		lista_sueno.put(sueno);
	            	}
	        	}
	            
				if(lista_actividades.length() > 0){
		            StringEntity entity = new StringEntity(lista_actividades.toString());
		            post_actividad.setEntity(entity);
		            
		            HttpResponse response = httpClient.execute(post_actividad); 
		            
		            String respStr_actividad = EntityUtils.toString(response.getEntity());
		            		
					// The reply is read as a JSON array sent inside a quoted string. Removing
					// backslashes and then the first and last character turns
					// "[{\"codInsercion\":\"1\"}]" wrapped in quotes into [{"codInsercion":"1"}].
					// A reply shorter than two characters makes substring throw, and the outer
					// catch turns that into false.
					respStr_actividad = respStr_actividad.replace("\\", ""); //quita los backslashes
					respStr_actividad = respStr_actividad.substring(1, respStr_actividad.length() - 1); //quita comillas de principio y fin
					JSONArray respServ = new JSONArray(respStr_actividad);
					
					for(int i = 0; i < respServ.length(); i++) { //se recorren los objetos JSON que han sido introducidos (o no)
						JSONObject respJSON = respServ.getJSONObject(i);
						String resultJSON = respJSON.getString("codInsercion");
						if(!resultJSON.equals("1")) { //lanzar error!
							Log.e("ServicioRest", "UpdloadActivityData: Insertion error! [FitBitActividad]");
							result = false;
						} else { //actualizar dato como sincronizado en la BBDD
							FitbitLogA fa = actividades_enviadas.get(i);
							
							Medicion medicionFitbitActividad = new Medicion(fa.fecha, TipoMedicion.fitbitActividad, fa.pasos, fa.calorias, fa.distanciaRecorrida, idUsuario);
		            		medicionFitbitActividad.id = fa.idMedicion;
		            		medicionFitbitActividad.sincronizado = 1; // true
		        			db.ActualizarMedicion(medicionFitbitActividad);
						}
					}
				}
				
				if(lista_sueno.length() > 0){
					StringEntity entity = new StringEntity(lista_sueno.toString());
					post_sueno.setEntity(entity);
					
					HttpResponse response = httpClient.execute(post_sueno);
					
					String respStr_sueno = EntityUtils.toString(response.getEntity());

					respStr_sueno = respStr_sueno.replace("\\", ""); //quita los backslashes
					respStr_sueno = respStr_sueno.substring(1, respStr_sueno.length() - 1); //quita comillas de principio y fin
					JSONArray respServ = new JSONArray(respStr_sueno);
					
					try{
						List<Medicion> listaSuenos = new ArrayList<Medicion>();
						// listaSuenos is filled in the same order as lista_sueno above, each log
						// in turn and each sleep entry within it. Reply entry i then refers to the
						// same record as listaSuenos.get(i).
						for(int i=0; i<fitbitActivities.size(); i++){
							
							for(int j=0; j<fitbitActivities.get(i).sueno.size(); j++){
								FitbitLogS fs = fitbitActivities.get(i).getSueno().get(j);
								Medicion medicionFitbitSueno = new Medicion(fs.fecha, TipoMedicion.fitbitSueno, fs.tiempoAntesDormirse, fs.tiempoDormido, fs.tiempoDespierto, fs.numVecesInquieto, idUsuario);
								medicionFitbitSueno.id = fs.idMedicion;
								listaSuenos.add(medicionFitbitSueno);
							}
						}
						
						// If the reply has more entries than listaSuenos, get(i) throws. The inner
						// catch then only logs, leaving result as it was.
						for(int i = 0; i < respServ.length(); i++) { //se recorren los objetos JSON que han sido introducidos (o no)
							JSONObject respJSON = respServ.getJSONObject(i);
							String resultJSON = respJSON.getString("codInsercion");
							if(!resultJSON.equals("1")) { //lanzar error!
								Log.e("ServicioRest", "UpdloadActivityData: Insertion error! [FitBitSueno]");
								result = false;
							} else { //actualizar dato como sincronizado en la BBDD
								Medicion medicion = listaSuenos.get(i);
			            		medicion.sincronizado = 1; // true
			        			db.ActualizarMedicion(medicion);
							}
						}
					} catch(Exception e){
						Log.e("DatosActivityFitBit", "Error actualizando el bit de sincronizado despu\u00e9s de subir a la nube", e);
					}
				}
				
	        } catch (Exception ex){
	        	Log.e("ServicioRest", "UpdloadActivityData: Error!", ex);
	        	result = false;
	        }
	        
	        if(result){
	        	Calendar c = Calendar.getInstance(); 
	    		int t_year = c.get(Calendar.YEAR);
	        	int t_month = c.get(Calendar.MONTH) + 1; // Los meses en java empiezan en 0
	        	int t_day = c.get(Calendar.DAY_OF_MONTH);
	        	String today = t_year + "-" + t_month + "-" + t_day;
	        	FitbitData.prefs.edit().putString("lastSync", today).commit();
	        }
	        
	        return result;
	    }
	    
	    /**
	     * Turns the last path segment of a Fitbit URL into "dd/MM/yyyy". For example
	     * "YYYY-M-D.json" becomes "0D/0M/YYYY": one-digit month and day get a leading zero. An
	     * empty URL or a segment with fewer than three parts returns "".
	     */
	    private String parseDate(String requestUrl){
	    	String date = "";
	    	String url[] = {""};
	    	String data[] = {"", ""};
	    	try{
	    		if(!requestUrl.isEmpty()){
	    			url = requestUrl.split("/");
	    			data = url[url.length - 1].split("\\.")[0].split("-");
	    			if(data[2].length() == 1) data[2] = "0" + data[2];
	    			if(data[1].length() == 1) data[1] = "0" + data[1];
	    			date = data[2] + "/" + data[1] + "/" + data[0];
	    		}
	    	} catch(Exception ex){
	    		Log.e("ParseDate", "Error! " + url[url.length - 1], ex);
	    	}
	    	return date;
	    }
	}

	
	private void getInputInfo()
	{
		try {
			// Missing extras make this throw and are only logged. deviceName and tipoMedicion then
			// stay null, and tipoMedicion is later passed to findDatosByTipo.
			deviceName = (String) getIntent().getExtras().get("nombre");
			tipoMedicion = (TipoMedicion) getIntent().getExtras().get("tipoMedicion");
		} catch (Exception e) {
			Log.d("DeviceInfo", "Error getting previous intent");
		}
	}
	
	//Vaciar el número de elementos de las listas
	private void VaciarListView(){
		//Para certificar que no sea nula la lista sino se produce excepción de referencia a null
		if(datosActividad != null) {
	    	if(datosActividad.size() != 0){
	    		while(datosActividad.size() != 0){ //se busca quitar todos los datos que hubiera en la lista
					datosActividad.remove(0);
					adaptadorActividad.notifyDataSetChanged();
				}
				lstDatosActividad.setAdapter(null); //se borra la lista
	    	}
		}
		if(datosSueno != null) {
	    	if(datosSueno.size() != 0){
	    		while(datosSueno.size() != 0){ //se busca quitar todos los datos que hubiera en la lista
					datosSueno.remove(0);
					adaptadorSueno.notifyDataSetChanged();
				}
				lstDatosSueno.setAdapter(null); //se borra la lista
	    	}
		}
	}
	//Situaciones de uso:
	//	Al hacer una inserción o eliminación en la BBDD, se recarga datos pero visualmente seguiría mostrando los antiguos sino se vacia antes
	
	
	private void RecargarListView()
	{
		// Rows are removed one at a time with a notify after each, and then the adapter is
		// detached. fillListView rebuilds both lists from the database. A non-empty list means its
		// adapter was created by fillListView, so the notify calls have a target.
		if(datosActividad != null) {
			while(datosActividad.size() != 0){ //se busca quitar todos los datos que hubiera en la lista
				datosActividad.remove(0);
				adaptadorActividad.notifyDataSetChanged();
			}
			if (lstDatosActividad != null) //Para certificar que no sea nula la lista sino se produce excepción de referencia a null
			{
				lstDatosActividad.setAdapter(null); //se borra la lista
			}
		}
		if(datosSueno != null) {
			while(datosSueno.size() != 0){ //se busca quitar todos los datos que hubiera en la lista
				datosSueno.remove(0);
				adaptadorSueno.notifyDataSetChanged();
			}
			if (lstDatosSueno != null) //Para certificar que no sea nula la lista sino se produce excepción de referencia a null
			{
				lstDatosSueno.setAdapter(null); //se borra la lista
			}
		}
		
		
		fillListView();
	}
	
	public void fillListView()
	{
		List<Medicion> datos; 
		db = new DBManager(this);
		
		datos = db.findDatosByTipo(tipoMedicion, idUsuario);
		
		//Las mediciones se separan en actividad por un lado y sueño por otro
		datosActividad = new ArrayList<Medicion>();
		datosSueno = new ArrayList<Medicion>();
		
		if(datos != null){
			for(int i = 0; i < datos.size(); i++)
			{
				// Every measurement that is not fitbitActividad goes to the sleep list.
				if(datos.get(i).tipoMedicion == TipoMedicion.fitbitActividad)
					datosActividad.add(datos.get(i));
				else
					datosSueno.add(datos.get(i));
			}
		}
		
		// The adapter and list view are only set when there are rows. With no rows the old adapter
		// and lstDatosActividad stay as they were.
		if(datosActividad.size() > 0)
		{
			datosActividadListView = new Medicion[datosActividad.size()];
			
			for(int i = 0; i < datosActividad.size(); i++)
			{
				datosActividadListView[i] = datosActividad.get(i);
				
				adaptadorActividad = new AdaptadorMedicionesActividad(this, tipoMedicion);
				lstDatosActividad = (ListView)findViewById(R.id.LstDatosActividad);
				lstDatosActividad.setAdapter(adaptadorActividad);
			}
			registerForContextMenu(lstDatosActividad);
		}
		

		if(datosSueno.size() > 0)
		{
			datosSuenoListView = new Medicion[datosSueno.size()];
			
			for(int i = 0; i < datosSueno.size(); i++)
			{
				datosSuenoListView[i] = datosSueno.get(i);
				
				adaptadorSueno = new AdaptadorMedicionesSueno(this, tipoMedicion);
				lstDatosSueno = (ListView)findViewById(R.id.LstDatosSueno);
				lstDatosSueno.setAdapter(adaptadorSueno);
			}
			registerForContextMenu(lstDatosSueno);
		}
	}

	public class AdaptadorMedicionesActividad extends ArrayAdapter
	{
    	Activity context; //Variable que almacena la actividad desde la que se llama al adaptador
    	TipoMedicion tipoMedicion;
    	
    	AdaptadorMedicionesActividad(Activity context, TipoMedicion tipoMedicion)
    	{

    		// The adapter is built on datosActividadListView, but getView reads datosActividad by
    		// position. Both must keep the same elements in the same order.
    		super(context, R.layout.listitem_medicion_actividad_fitbit, datosActividadListView);
    		
    		this.context = context;
    		this.tipoMedicion = tipoMedicion;
    	}
    	
     	@Override
		public View getView(int position, View convertView, ViewGroup parent)
    	{
    		View item = convertView;
    		try {
	    		FitBitActividad holderActividad;
	    		
	    		if(item == null)
	    		{
	    			LayoutInflater inflater = context.getLayoutInflater();
	    			item = inflater.inflate(R.layout.listitem_medicion_actividad_fitbit, null);
	    			holderActividad = new FitBitActividad();
	    			holderActividad.fecha = (TextView) item.findViewById(R.id.LblFechaFitBitActividad);
	    			holderActividad.pasos = (TextView) item.findViewById(R.id.LblPasos);
	    			holderActividad.calorias = (TextView) item.findViewById(R.id.LblCalorias);
	    			holderActividad.distancia = (TextView) item.findViewById(R.id.LblDistancia);
	    			holderActividad.sincronizado = (TextView) item.findViewById(R.id.LblSincronizadoFitBitActividad);
	    			item.setTag(holderActividad);
	    		} else {
	    			holderActividad = (FitBitActividad) item.getTag();
	    		}
	    		Medicion medicion = datosActividad.get(position);
	    		
	    		// Going through Double.toString rounds the printed decimal value rather than the
	    		// binary double. For example 2.345 gives 2.35, where new BigDecimal(2.345) would
	    		// round to 2.34.
	    		double distanciaRedondeada = new BigDecimal(Double.toString(medicion.distanciaRecorridaMedicion))
	    										.setScale(2, RoundingMode.HALF_UP)
	    										.doubleValue();
	    		
	    		holderActividad.pasos.setText(medicion.pasosMedicion + " pasos");
	    		holderActividad.calorias.setText(medicion.caloriasMedicion + " calorias");
	    		holderActividad.distancia.setText(distanciaRedondeada + " km");
	    		// Takes "dd/MM/yyyy" from the stored date; a date shorter than 10 characters
	    		// throws and this row's view becomes null.
	    		String fecha = medicion.fecha.substring(0, 10);
	    		holderActividad.fecha.setText("Fecha: " + fecha);
	    		if(medicion.sincronizado == 1)
	    			holderActividad.sincronizado.setText("Sincronizado");
	    		else
	    			holderActividad.sincronizado.setText("No sincronizado");
	    		
    		} catch (Exception ex) {
    			item = null;
    		}
    		
    		return(item);
    	}
	}
	
	public static class FitBitActividad
	{
		TextView fecha;
		TextView pasos;
		TextView calorias;
		TextView distancia;
		TextView sincronizado;
	}
	
	
	
	
	public class AdaptadorMedicionesSueno extends ArrayAdapter
	{
    	Activity context; //Variable que almacena la actividad desde la que se llama al adaptador
    	TipoMedicion tipoMedicion;
    	
    	AdaptadorMedicionesSueno(Activity context, TipoMedicion tipoMedicion)
    	{
    		super(context, R.layout.listitem_medicion_sueno_fitbit, datosSuenoListView);
    		
    		this.context = context;
    		this.tipoMedicion = tipoMedicion;
    	}
    	
     	@Override
		public View getView(int position, View convertView, ViewGroup parent)
    	{
    		View item = convertView;
    		try {
	    		FitBitSueno holderSueno;
	    		
	    		if(item == null)
	    		{
	    			LayoutInflater inflater = context.getLayoutInflater();
	    			item = inflater.inflate(R.layout.listitem_medicion_sueno_fitbit, null);
	    			holderSueno = new FitBitSueno();
	    			holderSueno.fecha = (TextView) item.findViewById(R.id.LblFechaFitBitSueno);
	    			holderSueno.hora = (TextView) item.findViewById(R.id.LblHoraFitBitSueno);
	    			holderSueno.tiempoTardaDormirse = (TextView) item.findViewById(R.id.LblTiempoTardaEnDormir);
	    			holderSueno.tiempoDormido = (TextView) item.findViewById(R.id.LblTiempoDormido);
	    			holderSueno.numVecesInquieto = (TextView) item.findViewById(R.id.LblNumVecesInquieto);
	    			holderSueno.sincronizado = (TextView) item.findViewById(R.id.LblSincronizadoFitBitSueno);
	    			item.setTag(holderSueno);
	    		} else {
	    			holderSueno = (FitBitSueno) item.getTag();
	    		}
	    		Medicion medicion = datosSueno.get(position);
	    		
	    		holderSueno.tiempoTardaDormirse.setText("Tiempo que tarda en dormirse: " + String.valueOf(medicion.tiempoTardaEnDormirMedicion) + " minutos");
	    		
	    		// Minutes split into hours and minutes, for example 425 gives 7 hours, 5 minutes.
	    		int horasDormido = medicion.tiempoEnCamaDormidoMedicion / 60;
	    		int minutosDormido = medicion.tiempoEnCamaDormidoMedicion % 60;
	    		String textoTiempoDormido = "Tiempo real dormido: " + horasDormido + " horas, " + minutosDormido + " minutos";
	    		holderSueno.tiempoDormido.setText(textoTiempoDormido);
	    		
	    		holderSueno.numVecesInquieto.setText("N\u00famero de veces inquieto: " + String.valueOf(medicion.numVecesInquieto) + " veces");
	    		
	    		String fecha = medicion.fecha.substring(0, 10);
	    		String hora;
	    		try{
	    			// For a "dd/MM/yyyy HH:mm" date this gives " HH:mm" with a leading space. The
	    			// fallback handles 15-character dates, and a shorter date throws into the
	    			// outer catch.
	    			hora = medicion.fecha.substring(10, 16);
	    		} catch(Exception e){
	    			hora = medicion.fecha.substring(10, 15);
	    		}
	    		holderSueno.fecha.setText("Fecha: " + fecha);
	    		holderSueno.hora.setText("Hora en irse a la cama: " + hora);
	    		
	    		
	    		if(medicion.sincronizado == 1)
	    			holderSueno.sincronizado.setText("Sincronizado");
	    		else
	    			holderSueno.sincronizado.setText("No sincronizado");
	    		
    		} catch (Exception ex) {
    			item = null;
    		}
    		
    		return(item);
    	}
	}
	
	public static class FitBitSueno
	{
		TextView fecha;
		TextView hora;
		TextView tiempoTardaDormirse;
		TextView tiempoDormido;
		TextView numVecesInquieto;
		TextView sincronizado;
	}
	
	
	
	
	
	
	
	//Seleccionar medicion de la lista a eliminar
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		MenuInflater inflater = getMenuInflater();
		
		if (v.getId() == R.id.LstDatosActividad)
		{
			//Para seleccionar la medicion es el contexto Actividad
			inflater.inflate(R.menu.menu_datos_fitbit, menu);
		}
		if (v.getId() == R.id.LstDatosSueno)
		{
			//Se puede seleccionar medicion en el contexto Sueno igual que en Actividad
			inflater.inflate(R.menu.menu_datos_fitbit, menu);
		}
	}
	
	
	//Lanza acción al seleccionar un elemento del menú contextual
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean resultado = false;
				
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		if (item.getItemId() == R.id.CtxLstEliminarDatoFitbit){
			
			
			// The position is kept because deletion happens later, when the confirmation dialog
			// calls onDialogoEliminarDatoFitbit.
			indexDelete = info.position;
			
			
			FragmentManager fragmentManagerEliminarDatoFitbit = getSupportFragmentManager();
			new DialogoEliminarDatoFitbit(getApplicationContext())
								.show(fragmentManagerEliminarDatoFitbit, "tagConfirmacion");
			resultado = true;
		}
		else
			//Si no se ha definido un evento específico para la opción seleccionada, se hace uso del evento "original"
			resultado = super.onContextItemSelected(item);
		
		return resultado;
	}
	
	
	//Ejecuta acción en función al botón pulsado en el diálogo de confirmación
	public void onDialogoEliminarDatoFitbit(){
		Log.i("DatosActivityFitBit", "Eliminando dato");
		Medicion medicion;
		TabHost tabs = (TabHost)findViewById(android.R.id.tabhost);
		// The list to delete from is chosen by the tab shown at confirmation time. indexDelete is
		// a position within that tab's list.
		Integer tabActiva = tabs.getCurrentTab();
		if(tabActiva == 0)
		{
			medicion = datosActividad.get(indexDelete);
			db.BorrarMedicion(medicion);
		}
		else
		{
			if(tabActiva == 1)
			{
				medicion = datosSueno.get(indexDelete);
				db.BorrarMedicion(medicion);
			}
		}
		
		//Para recargar la lista después de haberse borrado
		fillListView();
	}
	
	//Tarea asíncrona
	public class InsertarListaMediciones extends AsyncTask<String, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... params) {
			boolean resul = true;
			respStrActividad = respStrSueno = ""; // Only this upload's replies choose the toast
			
            // Create a new HttpClient and Post Header
            HttpClient httpClient = DatosFitBitActivity.getHttpsClient(new DefaultHttpClient());
            
			
			try 
			{
				/***** PASO 1: ENVIO DE LAS ACTIVIDADES *****/
				JSONArray listaActividad = new JSONArray();
				for(Medicion medicion : datosActividadNoSincronizados)
				{
					JSONObject dato = new JSONObject();
					dato.put("idUsuario", ((Globals) DatosFitBitActivity.this.getApplication()).getCloudPatientId()); //Id de usuario
					dato.put("tipo", medicion.tipoMedicion);
					dato.put("fecha", medicion.fecha);
					dato.put("pasos", medicion.pasosMedicion);
					dato.put("calorias", medicion.caloriasMedicion);
					dato.put("distanciaRecorrida", medicion.distanciaRecorridaMedicion);
					listaActividad.put(dato);
				}
		        if(listaActividad.length() > 0){
					HttpPost postActividad = new HttpPost("https://sensors.example/AnadirListaFitBitActividad");
					postActividad.setHeader("content-type", "application/json");
					StringEntity entity = new StringEntity(listaActividad.toString());
		            postActividad.setEntity(entity);
					
					// Hacer peticion de insercion
		            HttpResponse resp = httpClient.execute(postActividad);
                    respStrActividad = EntityUtils.toString(resp.getEntity());
		            
		            // Rows whose reply entry is 1 are marked synced; a reply with no 1 is an error.
		            if (respStrActividad.contains("1"))
		            	marcarAceptados(respStrActividad, datosActividadNoSincronizados);
		            else
		            	resul = false;
		        
		        
				}
				
				
				/***** PASO 2: ENVIO DE LAS DURACIONES DEL SUEÑO *****/
				JSONArray listaSueno = new JSONArray();
				for(Medicion medicion : datosSuenoNoSincronizados)
				{
					JSONObject dato = new JSONObject();
					dato.put("idUsuario", ((Globals) DatosFitBitActivity.this.getApplication()).getCloudPatientId()); //Id de usuario
					dato.put("tipo", medicion.tipoMedicion);
					dato.put("fecha", medicion.fecha);
					dato.put("tiempoAntesDormirse", medicion.tiempoTardaEnDormirMedicion);
					dato.put("tiempoDormido", medicion.tiempoEnCamaDormidoMedicion);
					dato.put("tiempoDespierto", medicion.tiempoEnCamaDespiertoMedicion);
					dato.put("numVecesInquieto", medicion.numVecesInquieto);
					listaSueno.put(dato);
				}
				if(listaSueno.length() > 0){
					HttpPost postSueno = new HttpPost("https://sensors.example/AnadirListaFitBitSueno");
					postSueno.setHeader("content-type", "application/json");
					StringEntity entity = new StringEntity(listaSueno.toString());
		            postSueno.setEntity(entity);
					
					// Hacer peticion de insercion
		            HttpResponse resp = httpClient.execute(postSueno);
                    respStrSueno = EntityUtils.toString(resp.getEntity());
		            
		            // Same rule as for activity: each sleep row whose reply entry is 1 is marked
		            // synced. The reply is kept in respStrSueno for onPostExecute.
		            if (!respStrSueno.contains("1"))
		            	resul = false;
		            else
		            	marcarAceptados(respStrSueno, datosSuenoNoSincronizados);
				}
			}
			catch (Exception e)
			{
				// El error se muestra en onPostExecute, en el hilo principal
				Log.e("ServicioRestLista", "Error!", e);
				resul = false;
			}
			
			return resul;
		}
		
		// Modificar status de los datos aceptados en modo local. The reply is a JSON array in a
		// quoted string, one codInsercion per row sent, in order: each row whose entry is 1 is marked synced.
		private void marcarAceptados(String respuesta, List<Medicion> enviados) throws JSONException {
			respuesta = respuesta.replace("\\", ""); //quita los backslashes
			JSONArray respServ = new JSONArray(respuesta.substring(1, respuesta.length() - 1)); //quita comillas
			for(int i = 0; i < enviados.size(); i++)
			{
				if (respServ.getJSONObject(i).getString("codInsercion").equals("1")) {
					enviados.get(i).sincronizado = 1; // true
					db.ActualizarMedicion(enviados.get(i));
				}
			}
		}
		
		//Después de la Tarea
		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog field is the one shown by the sync button before this task started.
			dialog.dismiss();
			if (result)
			{
				// Both replies are inspected together. Containing both "-2" and "1" reports partial
				// success, "-2" alone reports that nothing was inserted, and anything else reports
				// full success.
				String respuestas = respStrActividad + respStrSueno;
				if(respuestas.contains("-2") && respuestas.contains("1")){
					Toast ok = Toast.makeText(getApplicationContext(), DatosFitBitActivity.this.getString(R.string.syncAlgunosOk), Toast.LENGTH_LONG);
			
					ok.show();
				} else if(respuestas.contains("-2")){
					Toast ok = Toast.makeText(getApplicationContext(), DatosFitBitActivity.this.getString(R.string.syncNOOK), Toast.LENGTH_LONG);
			
					ok.show();
				} else{
					Toast ok = Toast.makeText(getApplicationContext(), DatosFitBitActivity.this.getString(R.string.syncOK), Toast.LENGTH_LONG);
			
					ok.show();
				}
				RecargarListView(); //Para recargar datos
			}
			else
			{
				Toast err = Toast.makeText(getApplicationContext(), DatosFitBitActivity.this.getString(R.string.syncError), Toast.LENGTH_LONG);
		
				err.show();
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("indexDelete", indexDelete);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.datos_fit_bit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.eliminar_todos){
			// Deletes the user's local measurements of the type of the visible tab.
			if(tabs.getCurrentTab() == 0)
				db.BorrarDatosMedicionesPorTipo(TipoMedicion.fitbitActividad, idUsuario);
			else
				db.BorrarDatosMedicionesPorTipo(TipoMedicion.fitbitSueno, idUsuario);
			
			RecargarListView();
			// Reinicia la fecha de la última sincronización
			FitbitData.prefs.edit().putString("lastSync", "2014-10-01").commit();
		}
		return super.onOptionsItemSelected(item);
	}
	
}
