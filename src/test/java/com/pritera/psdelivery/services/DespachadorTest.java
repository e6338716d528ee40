/*
 * Runs a real Despachador thread over a temporary exchange folder holding one a.tx file. Each run
 * points it at Servidor, a closed port or a malformed URL, and reads the outcome it wrote into
 * estado.rsp.
 */
package com.pritera.psdelivery.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.pritera.psdelivery.PSDelivery;
import com.pritera.psdelivery.model.Config;
import com.pritera.psdelivery.stubs.Servidor;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DespachadorTest {
	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	// Drops a.tx in a new exchange folder, runs the dispatcher until estado.rsp appears, and returns it.
	private String despachar(String url) throws Exception {
		File intercambio = carpeta.newFolder();
		File tx = new File(intercambio, "a.tx");
		Files.write(tx.toPath(), "tx".getBytes());
		File estado = new File(intercambio, "estado.rsp");
		Config config = new Config();
		config.setIntercambio(intercambio.getPath());
		config.setUrl(url);
		config.addLicencia("L1");
		Thread t = new Thread(new Despachador(config));
		t.start();
		// Waits at most 100 × 100 ms, about ten seconds, for estado.rsp to appear; after that it
		// reads whatever is there.
		for (int i = 0; i < 100 && !estado.exists(); i++) {
			Thread.sleep(100);
		}
		// Interrupting wakes the dispatcher from its one-second sleep and ends run, so join
		// returns.
		t.interrupt();
		t.join();
		// The tx must be gone whatever the outcome.
		assertFalse(tx.exists());
		return PSDelivery.leerArchivo(estado.getPath());
	}

	@Test
	public void txRefusedByTheBackEnd() throws Exception {
		HttpServer servidor = Servidor.iniciar(0);
		try {
			assertEquals("-3: LICENCIA INVALIDA", despachar("http://localhost:" + servidor.getAddress().getPort()));
		} finally {
			servidor.stop(0);
		}
	}

	@Test
	public void errorsBecomeCodes() throws Exception {
		// Binding port 0 finds a free port, and closing it leaves nothing listening, so the
		// connection is refused and reported as -5.
		ServerSocket libre = new ServerSocket(0);
		int puerto = libre.getLocalPort();
		libre.close();
		assertEquals("-5: No se pudo conectar", despachar("http://localhost:" + puerto));
		// "nada" has no protocol, so building the URL fails with MalformedURLException, giving
		// -16.
		assertEquals("-16: Error de configuracion", despachar("nada"));
	}
}
