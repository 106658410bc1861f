/*
 * Holds one mutable sleep entry: a date string, four int measures and an idMedicion, each a public
 * field with a matching getter and setter.
 */
package com.valsato.sensormanager.util;

public class FitbitLogS {
	public String fecha;
	public int tiempoAntesDormirse;
	public int tiempoDormido;
	public int tiempoDespierto;
	public int numVecesInquieto;
	public int idMedicion;

	/**
	 * The four int arguments share a type, so their order matters: swapping them still compiles
	 * but stores values in the wrong fields.
	 */
	public FitbitLogS(String fecha, int tiempoAntesDormirse,int tiempoDormido, int tiempoDespierto,
			int numVecesInquieto) {
		super();
		this.fecha = fecha;
		this.tiempoAntesDormirse = tiempoAntesDormirse;
		this.tiempoDormido = tiempoDormido;
		this.tiempoDespierto = tiempoDespierto;
		this.numVecesInquieto = numVecesInquieto;
		// idMedicion is not a constructor argument, so every new entry starts at 0.
		this.idMedicion = 0;
	}

	public String getFecha() {
		return fecha;
	}

	public void setFecha(String fecha) {
		this.fecha = fecha;
	}

	public int getTiempoAntesDormirse() {
		return tiempoAntesDormirse;
	}

	public void setTiempoAntesDormirse(int tiempoAntesDormirse) {
		this.tiempoAntesDormirse = tiempoAntesDormirse;
	}

	public int getTiempoDormido() {
		return tiempoDormido;
	}

	public void setTiempoDormido(int tiempoDormido) {
		this.tiempoDormido = tiempoDormido;
	}

	public int getTiempoDespierto() {
		return tiempoDespierto;
	}

	public void setTiempoDespierto(int tiempoDespierto) {
		this.tiempoDespierto = tiempoDespierto;
	}

	public int getNumVecesInquieto() {
		return numVecesInquieto;
	}

	public void setNumVecesInquieto(int numVecesInquieto) {
		this.numVecesInquieto = numVecesInquieto;
	}

	public int getIdMedicion() {
		return idMedicion;
	}

	/**
	 * Besides writing the public field directly, this is the only way to give an entry a nonzero
	 * idMedicion.
	 */
	public void setIdMedicion(int idMedicion) {
		this.idMedicion = idMedicion;
	}

}
