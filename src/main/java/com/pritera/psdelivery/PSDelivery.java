/*
 * Runs a transaction-delivery process in one of three modes chosen by the first argument: CONFIG
 * opens the configuration form, CONFIGF prints a SHA-256 hex digest of lib/fcs.t, and no argument
 * (or HIDE) checks config.json, starts a Despachador on its own thread, shows the main form and
 * then reads standard input until an EXIT line. Any other argument does nothing. Registration
 * sends licences to PSDeliveryService, merges the returned companies into config.json, writes
 * fixed-width _sitel.prm and _sitel.emp files and then rewrites config.json from the response. The
 * static frmprin stays null outside the running mode, so every status and error helper skips the
 * form in that case, and intercambio feeds the idle message.
 */
package com.pritera.psdelivery;

import com.pritera.psdelivery.model.Config;
import com.pritera.psdelivery.model.Empresa;
import com.pritera.psdelivery.services.Despachador;
import com.pritera.psdelivery.services.PSDeliveryService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class PSDelivery {
	private static Logger logger = LogManager.getLogger("PSDELIVERY");
	private static String CONFIG_FILE_NAME = "config.json";
	private static boolean es_metodo_tx = false;
	private static String intercambio = "";
	private static String nombre_terminal = "";

	private static FrmPrincipal frmprin = null;
	/**
	 * Each entry starts with its numeric code and a colon. setEstadorsp uses the first entry that
	 * contains the code followed by ":", so -5 selects "-5: No se pudo conectar".
	 */
	private static String[] estados_respuesta = { "0: Transaccion OK", "-1: ERROR EN COMUNICACION",
			"-3: LICENCIA INVALIDA", "-13: Error general", "-5: No se pudo conectar", "-14: Error escribiendo archivo",
			"-15: Error creando archivo", "-16: Error de configuracion" };
	private final static SecureRandom secureRandom = new SecureRandom();
	private final static Base64.Encoder base64Encoder = Base64.getUrlEncoder();
	private final static Base64.Decoder base64Decoder = Base64.getUrlDecoder();
	private static final String SITELPRM = "_sitel.prm";
	private static final String SITELEMP = "_sitel.emp";
	/**
	 * Names are padded with these thirty spaces and then cut, so fields reach a fixed width.
	 */
	private static final String SPACE_30 = "                              ";
	/**
	 * Appended verbatim to each _sitel.prm line, between "SVL1" and the uso_csc value.
	 */
	private static final String PRM_RELLENO = "                                                            "
			+ "11100000000000000000000000000000";

	/**
	 * Parallel to original: the character at index i of original becomes the one at index i here.
	 * Both hold 34 characters, and cleanString indexes this string by original's length, so the
	 * two must keep the same length; for example, the accented a at index 0 becomes "a" and the Ñ
	 * becomes "N".
	 */
	private static final String ascii = "aaaeeeiiiooouuunAAAEEEIIIOOOUUUNcC";
	private static final String original = "\u00e1\u00e0\u00e4\u00e9\u00e8\u00eb\u00ed\u00ec\u00ef\u00f3\u00f2\u00f6\u00fa\u00f9\u00fc\u00f1\u00c1\u00c0\u00c4\u00c9\u00c8\u00cb\u00cd\u00cc\u00cf\u00d3\u00d2\u00d6\u00da\u00d9\u00dc\u00d1\u00e7\u00c7";

	private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/**
	 * Only EXIT changes anything; words that match no constant end up as DEFAULT.
	 */
	private enum Commands {
		AYUDA, CONFIG, DEFAULT, EXIT
	}

	public static void main(String[] args) {
		boolean shutDown = false;
		boolean visible = true;
		String param = "";
		logger.trace("iniciar app con {} parametros", args.length);
		try {
			if (args.length > 0) {
				param = args[0].trim().toUpperCase();
				logger.trace("param: {}", param);
			}
			// Clearing param sends HIDE into the empty-argument case, so the dispatcher runs
			// normally with the form hidden.
			if (param.equalsIgnoreCase("HIDE")) {
				logger.trace("OCULTAR");
				visible = false;
				param = "";
			}
			switch (param) {
			case "CONFIG":
				FrmConfiguracion frmconf = new FrmConfiguracion();
				frmconf.setVisible(true);
				break;

			case "CONFIGF":
				System.out.println(getFCS());
				break;
			case "":
				logger.trace("leer config");
				Config config = leerConfigFile();
				// A missing licence, company list or exchange directory throws here, and the outer
				// catch prints and logs the message before main returns without starting the
				// dispatcher.
				if (config.getLicencias().size() == 0) {
					throw new Exception("No se puede realizar tx. Falta configuracion de licencia.");
				}
				if (config.getEmpresas().size() == 0) {
					throw new Exception("No se puede realizar tx. Falta configuracion de empresas.");
				}
				intercambio = config.getIntercambio();
				if (intercambio.trim().length() == 0) {
					throw new Exception("No se puede realizar tx. Falta configuracion de directorio de intercambio.");
				}
				if (!(new File(intercambio)).exists()) {
					throw new Exception(
							"No se puede realizar tx. No existe directorio de intercambio " + intercambio + ".");
				}
				logger.trace("crear scanner");
				Scanner scanner = new Scanner(System.in);
				logger.trace("iniciar despachador");
				Despachador despachador = new Despachador(config);
				Thread t = new Thread(despachador);
				t.start();
				logger.trace("crear frm");
				frmprin = new FrmPrincipal();
				frmprin.setVisible(visible);
				// Must follow the frmprin assignment, since setProgreso skips the form while it is
				// null; a value of 0 shows the waiting message.
				setProgreso(0, "", false);
				logger.trace("escuchar scanner");
				// nextLine blocks until a line arrives; if standard input closes it throws, and
				// that exception goes to the outer handler.
				do {
					String commandLine = scanner.nextLine();
					String[] command = commandLine.split(" ");
					// break the command string into subsequent parts
					// based on the space character

					Commands enumVal = Commands.DEFAULT; // set a default value in case no match found
					try {
						// valueOf throws IllegalArgumentException for unknown or empty words (an
						// empty line splits to [""]), leaving DEFAULT.
						enumVal = Commands.valueOf(command[0].toUpperCase());
					} catch (IllegalArgumentException e) {
					}

					switch (enumVal) {
					case EXIT:
						shutDown = true;
						break;
					default:
						break;
					}
				} while (!shutDown);

				// close resources
				t.interrupt();

				// Reached only after EXIT; the dispatcher thread has been interrupted, then the
				// form and scanner are released.
				frmprin.setVisible(false);
				frmprin.dispose();
				scanner.close();
				logger.trace("FIN");
				break;
			default:
				break;
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			logger.error(e.getMessage());
		}
	}

	/**
	 * The error message goes to the event list before a zero value replaces it, so valor 0 always
	 * shows the waiting text whatever mensaje holds.
	 */
	public static void setProgreso(int valor, String mensaje, boolean es_error) {
		if (es_error && frmprin != null) {
			frmprin.addEvento(mensaje);
		}
		if (valor == 0) {
			mensaje = "Eperando tx en: " + intercambio + "...";
		}
		if (frmprin != null) {
			frmprin.setProgreso(valor, mensaje);
		}
	}

	/**
	 * Never returns null: a missing file gives an empty Config, and a parse or cast error part-way
	 * keeps what was added before it. For example, licences stay loaded if "empresas" is absent.
	 */
	public static Config leerConfigFile() {
		Config config = new Config();
		File cfg = new File(CONFIG_FILE_NAME);
		if (cfg.exists()) {
			logger.trace("Existe config");
			JSONParser parser = new JSONParser();
			try (FileReader reader = new FileReader(CONFIG_FILE_NAME)) {
				JSONObject jo = (JSONObject) parser.parse(reader);
				String intercambio = (String) jo.get("intercambio");
				String url = (String) jo.get("url");
				JSONArray ja = (JSONArray) jo.get("licencias");
				logger.trace("licencias:");
				Iterator<String> iterator = ja.iterator();
				while (iterator.hasNext()) {
					config.addLicencia(iterator.next());
				}
				config.setIntercambio(intercambio);
				config.setUrl(url);
				JSONArray jae = (JSONArray) jo.get("empresas");
				for (int i = 0; i < jae.size(); i++) {
					JSONObject jb = (JSONObject) jae.get(i);
					String cuit = (String) jb.get("cuit");
					String codigo = (String) jb.get("codigo");
					String nombre = (String) jb.get("nombre");
					Empresa empresa = new Empresa(cuit, codigo, nombre);
					config.addEmpresa(empresa);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			logger.error("No Existe config.json");
		}
		return config;
	}

	/**
	 * Rebuilds config.json whole from the Config; Files.write creates or truncates it, using the
	 * platform default charset for the bytes.
	 */
	public static void grabarConfigFile(Config config) throws Exception {
		JSONObject jocfg = new JSONObject();
		jocfg.put("intercambio", config.getIntercambio());
		jocfg.put("url", config.getUrl());
		JSONArray licencias = new JSONArray();
		for (int i = 0; i < config.getLicencias().size(); i++) {
			licencias.add(config.getLicencia(i));
		}
		jocfg.put("licencias", licencias);

		JSONArray empresas = new JSONArray();
		// Companies are written in the iteration order of the config's map.
		for (Map.Entry<String, Empresa> entry : config.getEmpresas().entrySet()) {
			Empresa value = entry.getValue();
			JSONObject empObject = new JSONObject();
			empObject.put("cuit", value.getCuit());
			empObject.put("codigo", value.getCodigo());
			empObject.put("nombre", value.getNombre());
			empresas.add(empObject);
		}
		jocfg.put("empresas", empresas);
		Files.write(Paths.get(CONFIG_FILE_NAME), jocfg.toJSONString().getBytes());

	}

	@SuppressWarnings("unchecked")
	public static void registrar(String intercambio, String url, String[] licencias) throws Exception {
		try {
			PSDeliveryService psds = new PSDeliveryService(url);
			String rsp = psds.registrar(licencias);

			JSONParser parser = new JSONParser();
			JSONObject jsorsp = (JSONObject) parser.parse(rsp);

			// Parses rsp a second time and saves config.json; its errors are swallowed there, so
			// registration continues.
			procesarConfigEmpresas(rsp);

			JSONArray empresas = (JSONArray) jsorsp.get("empresas");
			String licencia = "";
			StringBuffer prm = new StringBuffer();
			StringBuffer emp = new StringBuffer();

			for (Object o : empresas) {
				JSONObject empresa = (JSONObject) o;
				String lic = (String) empresa.get("licencia");
				String cod = (String) empresa.get("codigo");

				// The name is cleaned, its ISO-8859-1 bytes are reread as UTF-8 and the result is
				// cleaned again, so two-character sequences such as "Ã©" collapse to one accented
				// letter and are then replaced too.
				String aux = String.valueOf(empresa.get("nombre"));
				aux = cleanString(aux);

				byte[] ptext = aux.getBytes(ISO_8859_1);
				String value = new String(ptext, UTF_8);
				value = cleanString(value);

				// Cut to exactly 30 characters: sigla "AB" and name "CASA" give "AB - CASA" plus
				// 21 spaces, and longer names are truncated.
				String nom = ((String) empresa.get("sigla")) + " - " + value + SPACE_30;
				nom = nom.substring(0, 30);
				// "01OPERADOR" is 10 characters, so 22 spaces fill it to 32.
				String act = "01OPERADOR" + SPACE_30;
				act = act.substring(0, 32);
				// A bracketed licence header is written whenever the licence differs, ignoring
				// case, from the previous company's. The sequence L1, L1, L2, L1 yields headers
				// [L1], [L2], [L1].
				if (!licencia.equalsIgnoreCase(lic)) {
					licencia = lic;
					prm.append("[");
					prm.append(licencia);
					prm.append("]");
					prm.append(System.lineSeparator());
				}
				String csc = (String) empresa.get("uso_csc");
				// Each prm line holds code, "0101", "SVL1", the filler and uso_csc. Each emp line
				// joins licence, code, the 30-character name and the 32-character activity with no
				// separators.
				prm.append(cod);
				prm.append("0101");
				prm.append("SVL1");
				prm.append(PRM_RELLENO);
				prm.append(csc);
				prm.append(System.lineSeparator());
				emp.append(lic);
				emp.append(cod);
				emp.append(nom);
				emp.append(act);
				emp.append(System.lineSeparator());
			}
			String tx_path = File.separator + "TX";
			// Drops a trailing separator plus "TX", matched in any case, so the parameter files go
			// to the parent directory. For example, "C:\inter\TX" becomes "C:\inter".
			String cfg_path = intercambio.toUpperCase().endsWith(tx_path) ? intercambio.substring(0, intercambio.length() - tx_path.length())
					: intercambio;
			writeToFile(cfg_path + File.separator + SITELPRM, prm);
			writeToFile(cfg_path + File.separator + SITELEMP, emp);

			// Replaces the config.json saved by procesarConfigEmpresas, storing trimmed licences
			// and the response's company objects as received. leerConfigFile later reads only
			// cuit, codigo and nombre from them.
			JSONArray lics = new JSONArray();

			for (int i = 0; i < licencias.length; i++) {
				lics.add(licencias[i].trim());
			}

			JSONObject jocfg = new JSONObject();
			jocfg.put("intercambio", intercambio);
			jocfg.put("url", url);
			jocfg.put("licencias", lics);
			jocfg.put("empresas", empresas);
			StringBuffer cfg = new StringBuffer(jocfg.toString());
			writeToFile(CONFIG_FILE_NAME, cfg);
		} catch (Exception e) {
			// Logged and rethrown so the caller sees the failure; files written before it remain.
			logger.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * Applies one replace per entry of original, so any character not listed passes through
	 * unchanged.
	 */
	public static String cleanString(String texto) {
		String output = texto;

		for (int i = 0; i < original.length(); i++) {
			output = output.replace(original.charAt(i), ascii.charAt(i));
		}
		return output;
	}

	@SuppressWarnings("unchecked")
	public static void procesarConfigEmpresas(String rsp) {
		try {
			logger.trace("RESPUESTA CONFIG: " + rsp);
			Config config = leerConfigFile();

			JSONObject jo = (JSONObject) new JSONParser().parse(rsp);

			JSONArray jae = (JSONArray) jo.get("empresas");
			for (int i = 0; i < jae.size(); i++) {
				JSONObject jb = (JSONObject) jae.get(i);
				String cuit = (String) jb.get("cuit");
				String codigo = (String) jb.get("codigo");
				String nombre = (String) jb.get("nombre");
				Empresa empresa = new Empresa(cuit, codigo, nombre);
				config.addEmpresa(empresa);
			}
			grabarConfigFile(config);
		} catch (Exception e) {
			if (frmprin != null) {
				frmprin.addEvento(e.getMessage());
			}
		}
	}

	public static void setEstadorsp(int codigo, String txpath) {
		// The directory part of txpath; a path without File.separator makes lastIndexOf return -1
		// and substring throw.
		String basetxpath = txpath.substring(0, txpath.lastIndexOf(File.separator));
		// Code 99 removes estado.rsp; any other code writes its message there. A code with no
		// matching entry writes an empty file, for example -14 yields "-14: Error escribiendo
		// archivo".
		if (codigo != 99) {
			String msg = "";
			for (int i = 0; i < estados_respuesta.length; i++) {
				String aux = String.valueOf(codigo) + ":";
				if (estados_respuesta[i].indexOf(aux) >= 0) {
					msg = estados_respuesta[i];
					break;
				}
			}

			grabarArchivo(msg, basetxpath + File.separator + "estado.rsp");
			if (frmprin != null) {
				frmprin.addEvento(msg + " en " + basetxpath);
			}
		} else {
			File f = new File(basetxpath + File.separator + "estado.rsp");
			if (f.exists()) {
				f.delete();
			}
		}
	}

	public static String leerArchivo(String file_path) throws IOException {
		byte[] encoded = Files.readAllBytes(Paths.get(file_path));
		// ISO-8859-1 maps every byte to one character, so any file content decodes.
		return new String(encoded, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Overwrites the file in the platform default charset; errors reach only the form's event
	 * list.
	 */
	public static void grabarArchivo(String fileContent, String path) {
		try {
			FileWriter fileWriter = new FileWriter(path);
			fileWriter.write(fileContent);
			fileWriter.close();
		} catch (Exception e) {
			if (frmprin != null) {
				frmprin.addEvento(e.getMessage());
			}
		}
	}

	/**
	 * Hashes the file in 1024-byte chunks. Any error, such as a missing file, returns an empty
	 * string because sb is filled only after the digest completes.
	 */
	private static String getFCS() {
		StringBuilder sb = new StringBuilder();
		try {
			File file = new File("lib" + File.separator + "fcs.t");
			MessageDigest digest = MessageDigest.getInstance("SHA-256");

			FileInputStream fis = new FileInputStream(file);

			byte[] byteArray = new byte[1024];
			int bytesCount = 0;

			while ((bytesCount = fis.read(byteArray)) != -1) {
				digest.update(byteArray, 0, bytesCount);
			}
			fis.close();

			byte[] bytes = digest.digest();

			// Convert the digest bytes to hexadecimal
			for (int i = 0; i < bytes.length; i++) {
				// Adding 0x100 forces three hex digits and substring(1) keeps the low two with a
				// leading zero: byte 0x0A gives 266, "10a", "0a". Output is 64 characters.
				sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
			}

		} catch (Exception e) {
		}
		return sb.toString();
	}

	/**
	 * Creates or truncates the file; IOExceptions propagate to registrar.
	 */
	private static void writeToFile(String pFilename, StringBuffer pData) throws IOException {
		BufferedWriter out = new BufferedWriter(new FileWriter(pFilename));
		out.write(pData.toString());
		out.flush();
		out.close();
	}

}
