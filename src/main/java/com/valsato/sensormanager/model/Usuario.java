/*
 * Plain data holder. toString leaves out the password, so printing a user never shows it.
 */
package com.valsato.sensormanager.model;

/**
 * Usuario local de la aplicación: id de la base de datos, email y contraseña encriptada.
 */
public class Usuario {
	public int id;
	public String email;
	public String password;

	@Override
	public String toString() {
		return "Usuario [id=" + id + ", email=" + email + "]";
	}
}
