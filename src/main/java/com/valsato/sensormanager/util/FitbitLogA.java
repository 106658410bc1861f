/*
 * One day's Fitbit activity. The constructor leaves idMedicion at 0 for the caller to set later.
 */
package com.valsato.sensormanager.util;

/**
 * Activity record of one day: steps, calories and distance, and the id of its local row once
 * stored.
 */
public class FitbitLogA {
	public String fecha;
	public int pasos;
	public int calorias;
	public float distanciaRecorrida;
	public int idMedicion;

	public FitbitLogA(String fecha, int pasos, int calorias, float distanciaRecorrida) {
		this.fecha = fecha;
		this.pasos = pasos;
		this.calorias = calorias;
		this.distanciaRecorrida = distanciaRecorrida;
	}
}
