package com.pritera.psdelivery.services;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Client of the back end: JSON bodies in UTF-8 over HTTP POST.
 */
public class PSDeliveryService {
	private String url;

	public PSDeliveryService(String url) {
		this.url = url;
	}

	/**
	 * Returns the answer's text, {"empresas":[...]}, or throws the text of its "error".
	 */
	@SuppressWarnings("unchecked")
	public String registrar(String[] licencias) throws Exception {
		JSONArray lics = new JSONArray();
		for (int i = 0; i < licencias.length; i++) {
			lics.add(licencias[i].trim());
		}
		JSONObject req = new JSONObject();
		req.put("licencias", lics);
		String rsp = post("/registrar", req);
		Object error = ((JSONObject) new JSONParser().parse(rsp)).get("error");
		if (error != null) {
			throw new Exception(error.toString());
		}
		return rsp;
	}

	/**
	 * Returns the answer's codigo, one of the codes of PSDelivery's estados_respuesta.
	 */
	@SuppressWarnings("unchecked")
	public int enviarTx(List<String> licencias, String tx) throws Exception {
		JSONObject req = new JSONObject();
		req.put("licencias", licencias);
		req.put("tx", tx);
		JSONObject rsp = (JSONObject) new JSONParser().parse(post("/tx", req));
		return ((Number) rsp.get("codigo")).intValue();
	}

	private String post(String ruta, JSONObject req) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url + ruta).openConnection();
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		con.setDoOutput(true);
		OutputStream os = con.getOutputStream();
		os.write(req.toJSONString().getBytes(StandardCharsets.UTF_8));
		os.close();
		// An error status still carries a JSON answer, in the error stream.
		InputStream is = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		Scanner scanner = new Scanner(is, "UTF-8");
		String rsp = scanner.useDelimiter("\\A").next();
		scanner.close();
		return rsp;
	}
}
