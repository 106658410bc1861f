/*
 * Pairs one FitbitLogA activity record with a list of FitbitLogS sleep entries; both are public
 * fields and also reachable through getters and setters.
 */
package com.valsato.sensormanager.util;

import java.util.List;

public class FitbitLog {
	public FitbitLogA actividad;
	public List<FitbitLogS> sueno;

	public FitbitLog(String fecha, int pasos, int calorias,
			float distanciaRecorrida, List<FitbitLogS> listaHorasSueno) {
		// Builds the activity record from the four scalar values; the sleep list reference is
		// stored as passed, so the caller's later changes to it show here.
		actividad = new FitbitLogA(fecha, pasos, calorias, distanciaRecorrida);
		sueno = listaHorasSueno;
	}

	public FitbitLog(FitbitLogA actividad, List<FitbitLogS> sueno) {
		this.actividad = actividad;
		this.sueno = sueno;
	}

	public FitbitLogA getActividad() {
		return actividad;
	}

	public List<FitbitLogS> getSueno() {
		return sueno;
	}

	public void setSueno(List<FitbitLogS> sueno) {
		this.sueno = sueno;
	}

	public void setActividades(FitbitLogA actividades) {
		this.actividad = actividades;
	}

}
