/*
 * Exercises PSDelivery's main and static helpers against the working directory and a local
 * Servidor. Each test checks the captured output, the exception text, or the files left behind.
 */
package com.pritera.psdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pritera.psdelivery.stubs.Servidor;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs in target/, where config.json and lib/fcs.t land.
public class PSDeliveryTest {
	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	/**
	 * Swaps System.out for an in-memory stream while main runs and restores it in finally, so a
	 * throwing main can't leave later tests printing into the buffer.
	 */
	private static String salida(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			PSDelivery.main(args);
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	@Test
	public void configfPrintsTheHashOfFcsOrAnEmptyLine() throws Exception {
		File fcs = new File("lib", "fcs.t");
		fcs.getParentFile().mkdirs();
		Files.write(fcs.toPath(), "abc".getBytes());
		// The expected hex string is what configf must print for a lib/fcs.t holding abc. The file
		// is then deleted, so the upper-case call afterwards must print an empty line.
		try {
			assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
					salida("configf").trim());
		} finally {
			fcs.delete();
		}
		assertEquals("", salida("CONFIGF").trim());
	}

	@Test
	public void serviceWithoutConfigStopsWithTheLicenceMessage() {
		new File("config.json").delete();
		assertTrue(salida().contains("No se puede realizar tx. Falta configuracion de licencia."));
	}

	@Test
	public void registrarRefusedWritesNoFile() throws Exception {
		new File("config.json").delete();
		HttpServer servidor = Servidor.iniciar(0);
		try {
			PSDelivery.registrar(carpeta.getRoot().getPath(), "http://localhost:" + servidor.getAddress().getPort(),
					"L1, L2".split(","));
			fail("registered with the stand-in");
		} catch (Exception e) {
			// Servidor answers /registrar with status 403 and an error naming the licences it
			// received, joined by comma and space.
			assertEquals("LICENCIA INVALIDA: L1, L2", e.getMessage());
		} finally {
			servidor.stop(0);
		}
		// After the refusal, nothing may be written to the exchange folder or to config.json.
		assertEquals(0, carpeta.getRoot().list().length);
		assertFalse(new File("config.json").exists());
	}

	@Test
	public void cleanStringFlattensAccentsOfBothCases() {
		assertEquals("aeiouun AEIOUUN cC", PSDelivery.cleanString("\u00e1\u00e9\u00ed\u00f3\u00fa\u00fc\u00f1 "
				+ "\u00c1\u00c9\u00cd\u00d3\u00da\u00dc\u00d1 \u00e7\u00c7"));
	}
}
