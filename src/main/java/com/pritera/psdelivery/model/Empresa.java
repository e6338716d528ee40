/*
 * Holds a cuit, codigo and nombre, which only the constructor sets and nothing changes afterwards;
 * Config keys its map by the codigo.
 */
package com.pritera.psdelivery.model;

public class Empresa {
	private String cuit;
	private String codigo;
	private String nombre;

	public Empresa(String cuit, String codigo, String nombre) {
		this.cuit = cuit;
		this.codigo = codigo;
		this.nombre = nombre;
	}

	public String getCuit() {
		return cuit;
	}

	public String getCodigo() {
		return codigo;
	}

	public String getNombre() {
		return nombre;
	}
}
