package com.valsato.sensormanager.model;

/** 
 * 
 * Clase usada para identificar cada tipo de dispositivo de la BBDD remota
 */

public class Dispositivo {
	public String nombre;
	public int usuario;  /// id identificativo del usuario
	public int id;       /// id identificativo del dispositivo
	public String MAC;   //// MAC del dispositivo
	public String servicio;
	public int tipo;
	

	
	public Dispositivo ()
    { 
		
    }
	
	/**
	 * The password argument is accepted, but no field stores it, and id stays 0.
	 */
	public Dispositivo (String _nombre, String _MAC, String _servicio, String _password, int _usuario, int _tipo)
    { 
		nombre=_nombre;
		usuario=_usuario;
		tipo=_tipo;
		servicio = _servicio;
		MAC = _MAC;
    }
	
	
	/**
	 * Lists and adapters show the device by name alone, so a null name prints as "null".
	 */
	@Override
	public String toString() {
		return this.nombre;
	}
	
	  
}
