/*
 * Maps measurement kinds to and from the integer codes 0 to 5, in declaration order.
 */
package com.valsato.sensormanager.model;

/**
 * 
 * Clase utilizada para identificar el tipo de datos de análisis que vamos a utilizar en la aplicación
 */


public enum TipoMedicion {
	
	 peso,
	 tension,
	 fitbit,
	 fitbitActividad,
	 fitbitSueno,
	 pastillero;



	/**
	 * Returns the constant for codes 0 to 5; any other code, such as 6 or -1, gives null.
	 */
	public static TipoMedicion fromInteger(int x) {
			
		switch(x) {
		case 0:
			return peso;
		case 1:
			return tension;
		case 2:
			return fitbit;
		case 3:
			return fitbitActividad;
		case 4:
			return fitbitSueno;
		case 5:
			return pastillero;
		}
		return null;
	}

	/**
	 * Inverse of fromInteger, so fromInteger(ToInteger(tension)) is tension; a null argument
	 * throws NullPointerException from the enum switch.
	 */
	public static int ToInteger(TipoMedicion tipoMedicion) {
			
		switch(tipoMedicion) {
		case peso:
			return 0;
		case tension:
			return 1;
		case fitbit:
			return 2;
		case fitbitActividad:
			return 3;
		case fitbitSueno:
			return 4;
		case pastillero:
			return 5;
		}
		return -1;
	}
	
	/**
	 * Same mapping as fromInteger, with null outside 0 to 5.
	 */
	public static TipoMedicion ToTipoMedicion(int i) {
		
		switch(i) {
		case 0:
			return peso;
		case 1:
			return tension;
		case 2:
			return fitbit;
		case 3:
			return fitbitActividad;
		case 4:
			return fitbitSueno;
		case 5:
			return pastillero;
		}
		return null;
	}

}
