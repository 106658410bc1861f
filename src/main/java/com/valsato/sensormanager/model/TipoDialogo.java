package com.valsato.sensormanager.model;

/**
 * 
 * Tipo de dialogo: añadir un dato nuevo o modificar uno existente
 */


public enum TipoDialogo {
	
	 /**
	  * Only picks the dialog title and its confirmation toast.
	  */
	 anadir,
	 modificar;

	    
}
