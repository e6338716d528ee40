/*
 * Holds the settings in memory: the exchange folder, the back-end URL, the licences in order, and
 * the empresas by codigo. The getters hand out the live list and map, so changes made through them
 * change this Config.
 */
package com.pritera.psdelivery.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Config {
	private String intercambio = "";
	private String url = "";
	private List<String> licencias = new ArrayList<String>();
	// Keyed by codigo, in the order the empresas were added.
	private Map<String, Empresa> empresas = new LinkedHashMap<String, Empresa>();

	public String getIntercambio() {
		return intercambio;
	}

	public void setIntercambio(String intercambio) {
		this.intercambio = intercambio;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public List<String> getLicencias() {
		return licencias;
	}

	public String getLicencia(int i) {
		return licencias.get(i);
	}

	public void addLicencia(String licencia) {
		licencias.add(licencia);
	}

	public Map<String, Empresa> getEmpresas() {
		return empresas;
	}

	/**
	 * A second empresa with an existing codigo replaces the first but keeps its original place in
	 * the order.
	 */
	public void addEmpresa(Empresa empresa) {
		empresas.put(empresa.getCodigo(), empresa);
	}
}
