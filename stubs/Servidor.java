// Stand-in for the back end, which can't be had here. The back end is a licence server too, so this
// stand-in always refuses: it reads the licences of each request and answers /registrar with
// {"error":"LICENCIA INVALIDA: <licences>"} (HTTP 403) and /tx with {"codigo":-3}. It makes no key
// and accepts no licence. Start: java -cp target/lib/json-simple-1.1.1.jar stubs/Servidor.java 8080
package com.pritera.psdelivery.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Servidor {
	public static void main(String[] args) throws IOException {
		iniciar(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
	}

	/**
	 * Starts the stand-in on the loopback address; port 0 takes a free one.
	 */
	@SuppressWarnings("unchecked")
	public static HttpServer iniciar(int puerto) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		server.createContext("/", exchange -> {
			List<String> licencias;
			try {
				JSONObject req = (JSONObject) new JSONParser()
						.parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
				licencias = (List<String>) req.get("licencias");
			} catch (ParseException e) {
				throw new IOException(e);
			}
			JSONObject rsp = new JSONObject();
			int status = 200;
			if (exchange.getRequestURI().getPath().equals("/registrar")) {
				rsp.put("error", "LICENCIA INVALIDA: " + String.join(", ", licencias));
				status = 403;
			} else {
				rsp.put("codigo", -3);
			}
			byte[] body = rsp.toJSONString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			OutputStream os = exchange.getResponseBody();
			os.write(body);
			os.close();
		});
		server.start();
		return server;
	}
}
