package com.valsato.sensormanager.model;

/**
 * 
 * Tipo de dialogo: añadir un dato nuevo o modificar uno existente
 */


public enum TipoDialogo {
	
	 /**
	  * Picks the dialog title, the activity callback (add or modify) and its confirmation toast.
	  */
	 anadir,
	 modificar;

	    
}
