package com.valsato.sensormanager.model;

/**
 *
 * Esta clase represnta el modelo de datos de las medidas donde:
 * id: identificador del registro en la base de datos
 * fecha: cadena de texto con la fecha donde se ha guardad la medida
 * sincronizado: entero, indicador de que la medida ha sido incorporada a la base de datos remota (1),
 * 	o se encuentra aún no migrada (0)
 * idUsuario : es la identificacion del usuario, entero (no el email)
 * tipoMedicion: uso de la enumeración TipoMedicion que indica que tipo de medición genera esta medida
 * pesoMedicion : Valor de la medida de datos de peso
 * sistolicaMedicion : Valor de la medida sistólica del tensiómetro
 * diastolicaMedicion: Valor de la medida diastólica del tensiómetro
 * pulsoMedicion: valor del pulso del tensiómetro.
 *
 */

public class Medicion {

	public int     id; /// identificador de la base de datos
	public String  fecha; /// fecha de la medida
	public int     idUsuario; //// identificación del usuario que ha tomado la medida
	
	
	public TipoMedicion tipoMedicion;
	
	/**
	 * 0 means not yet sent to the remote database and 1 means sent. Every constructor that sets it
	 * uses 0.
	 */
	public int sincronizado;	
	
	////Variables especificas del sensor bascula
	public double    pesoMedicion;			////peso
	
	////Variables especificas del sensor tension
	public int     sistolicaMedicion;			////sistolica
	public int     diastolicaMedicion;			////diastolica
	public int     pulsoMedicion;     
	
	///Especificas del sensor sueno
	public int tiempoTardaEnDormirMedicion;
	public int tiempoEnCamaDespiertoMedicion;
	public int tiempoEnCamaDormidoMedicion;
	public int numVecesInquieto;

	///Especificas del sensor actividad
	public int pasosMedicion;
	public int caloriasMedicion;
	public double distanciaRecorridaMedicion;

	/**
	 * Constructor sin parámetros de una medida.
	 */
    public Medicion ()
    { 
    	
    }
    
	/**
	 * Constructor para la medida del sensor de bascula.
	 */
	public Medicion (String _fecha, TipoMedicion _tipoMedicion, double _pesoMedicion, int _idUsuario)
	{ 
		fecha=_fecha;
		tipoMedicion = _tipoMedicion;
  	
    	pesoMedicion = _pesoMedicion;
    	
    	idUsuario = _idUsuario;		
    	
    	sincronizado = 0;
    }

	/**
	 * Constructor para la medida del sensor de tension o de actividad, segun el tipo de medicion.
	 */
	public Medicion (String _fecha, TipoMedicion _tipoMedicion, int  _sistolicaMedicion, int _diatolicaMedicion, double _pulsoMedicion, int _idUsuario)
	{
		// A null tipo makes this switch throw NullPointerException before any field is set. peso,
		// fitbit and fitbitSueno leave every value field at 0.
		switch (_tipoMedicion) {
			case peso:
				break;
			case tension:
				sistolicaMedicion=_sistolicaMedicion;
				diastolicaMedicion=_diatolicaMedicion;
				// The pulse arrives as a double and is truncated toward zero, so 72.9 is stored as
				// 72.
				pulsoMedicion=(int)_pulsoMedicion;
				break;
			case fitbit:
				break;
			case fitbitActividad:
				// For activity readings the parameters are reused: the first int is steps, the
				// second is calories, and the double is the distance.
				pasosMedicion=_sistolicaMedicion;
				caloriasMedicion=_diatolicaMedicion;
				distanciaRecorridaMedicion = _pulsoMedicion;
				break;
			case fitbitSueno:
				break;
		}

		fecha=_fecha;
		tipoMedicion = _tipoMedicion;  	

    	sincronizado = 0;
    	
    	idUsuario = _idUsuario;
	}
	
	
	
	/**
	 * Constructor para la medida del sensor de bascula.
	 */
	public Medicion (String _fecha, double _pesoMedicion)
	{ 
		// Only date and weight are set here. tipoMedicion stays null, and idUsuario and
		// sincronizado stay 0.
		fecha=_fecha;    	
    	pesoMedicion = _pesoMedicion;
    }
	
	/**
	 * Constructor para la medida del sensor de sueno.
	 */
	public Medicion (String _fecha, TipoMedicion _tipoMedicion, int _tiempoTardaEnDormirMedicion, int _tiempoEnCamaDormidoMedicion, int _tiempoEnCamaDespiertoMedicion, int _numVecesInquieto, int _idUsuario)
	{ 
		fecha=_fecha;    	
		tipoMedicion = _tipoMedicion;
    	
    	tiempoTardaEnDormirMedicion = _tiempoTardaEnDormirMedicion;
    	tiempoEnCamaDespiertoMedicion = _tiempoEnCamaDespiertoMedicion;
    	tiempoEnCamaDormidoMedicion = _tiempoEnCamaDormidoMedicion;
    	
    	numVecesInquieto = _numVecesInquieto;
    	
    	sincronizado = 0;
    	
    	idUsuario = _idUsuario;		

    }

	/**
	 * Constructor para la medida del sensor de actividad.
	 */
	public Medicion (String _fecha, TipoMedicion _tipoMedicion, int _pasosMedicion, int _caloriasMedicion, double _distanciaRecorridaMedicion)
	{
		// Neither idUsuario nor sincronizado is assigned here, so both keep the default 0.
		fecha=_fecha;
		tipoMedicion = _tipoMedicion;

		pasosMedicion = _pasosMedicion;

		caloriasMedicion = _caloriasMedicion;

		distanciaRecorridaMedicion = _distanciaRecorridaMedicion;
}

	/**
	 * The text includes only the id, date, sync flag, weight, pressure, pulse, user and type
	 * fields. Sleep and activity values are left out.
	 */
	@Override
	public String toString() {
		return "Medicion [id=" + id + ", fecha=" + fecha + ", sincronizado= "+ sincronizado + ", pesoMedicion="
				+ pesoMedicion + ", sistolicaMedicion=" + sistolicaMedicion + ", diastolicaMedicion= " + diastolicaMedicion +", pulsoMedicion=" + pulsoMedicion +", idUsuario= " + idUsuario +", tipoMedicion = "+ tipoMedicion +"]\n";
	}
	
	
	  
	}
