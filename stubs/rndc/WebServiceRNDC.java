package rndc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the RNDC web service (the national registry of cargo transport), which cannot be
 * reached from here. A small HTTP server on 127.0.0.1: it reads the SOAP envelope of
 * server.webserver.rndc.SoapEnvelopeRNDC, checks the access data it was started with and the
 * variables that each process must carry, keeps what it registered (third parties, vehicles,
 * cargo information, consignment notes, manifests and their state) and answers, as the text of a
 * {@code return} element, {@code <root><ingresoid>N</ingresoid></root>} (with {@code seguridadqr}
 * for a manifest) or {@code <root><ErrorMSG>text naming what is wrong</ErrorMSG></root>}.
 * Start: {@code java -cp target/classes rndc.WebServiceRNDC port username password}.
 */
public class WebServiceRNDC {

	/**
	 * Per procesoid: what it registers (kind and the variable of its number), the state the
	 * number must have before ("-" not registered yet, "*" any), the state after, what it refers
	 * to (kind:VARIABLE, registered and not annulled) and the variables it must carry.
	 */
	private static final String[][] PROCESSES = {
		{ "1", "carga", "CONSECUTIVOINFORMACIONCARGA", "-", "registrado", "tercero:NUMIDREMITENTE tercero:NUMIDDESTINATARIO",
			"NUMNITEMPRESATRANSPORTE CODOPERACIONTRANSPORTE CODNATURALEZACARGA CANTIDADINFORMACIONCARGA UNIDADMEDIDACAPACIDAD"
			+ " CODTIPOIDREMITENTE CODTIPOIDDESTINATARIO FECHACITAPACTADACARGUE FECHACITAPACTADADESCARGUE" },
		{ "3", "remesa", "CONSECUTIVOREMESA", "-", "registrado", "tercero:NUMIDREMITENTE tercero:NUMIDDESTINATARIO tercero:NUMIDPROPIETARIO",
			"NUMNITEMPRESATRANSPORTE CODOPERACIONTRANSPORTE CODNATURALEZACARGA CANTIDADCARGADA UNIDADMEDIDACAPACIDAD CODTIPOEMPAQUE"
			+ " MERCANCIAREMESA CODTIPOIDREMITENTE CODTIPOIDDESTINATARIO CODTIPOIDPROPIETARIO DUENOPOLIZA FECHACITAPACTADACARGUE"
			+ " FECHACITAPACTADADESCARGUE" },
		{ "4", "manifiesto", "NUMMANIFIESTOCARGA", "-", "registrado", "vehiculo:NUMPLACA tercero:NUMIDCONDUCTOR",
			"NUMNITEMPRESATRANSPORTE CODOPERACIONTRANSPORTE FECHAEXPEDICIONMANIFIESTO CODMUNICIPIOORIGENMANIFIESTO"
			+ " CODMUNICIPIODESTINOMANIFIESTO CODIDTITULARMANIFIESTO NUMIDTITULARMANIFIESTO CODIDCONDUCTOR FECHAPAGOSALDOMANIFIESTO" },
		{ "5", "remesa", "CONSECUTIVOREMESA", "registrado", "cumplido", "",
			"NUMNITEMPRESATRANSPORTE TIPOCUMPLIDOREMESA CANTIDADENTREGADA FECHALLEGADADESCARGUE" },
		{ "6", "manifiesto", "NUMMANIFIESTOCARGA", "registrado", "cumplido", "",
			"NUMNITEMPRESATRANSPORTE TIPOCUMPLIDOMANIFIESTO FECHAENTREGADOCUMENTOS" },
		{ "9", "remesa", "CONSECUTIVOREMESA", "registrado", "anulado", "", "NUMNITEMPRESATRANSPORTE MOTIVOANULACIONREMESA" },
		{ "11", "tercero", "NUMIDTERCERO", "*", "registrado", "",
			"NUMNITEMPRESATRANSPORTE CODTIPOIDTERCERO NOMIDTERCERO NOMENCLATURADIRECCION CODMUNICIPIORNDC" },
		{ "12", "vehiculo", "NUMPLACA", "*", "registrado", "",
			"NUMNITEMPRESATRANSPORTE CODCONFIGURACIONUNIDADCARGA CODMARCAVEHICULOCARGA CODTIPOIDPROPIETARIO NUMIDPROPIETARIO"
			+ " NUMSEGUROSOAT FECHAVENCIMIENTOSOAT NUMNITASEGURADORASOAT" },
		{ "32", "manifiesto", "NUMMANIFIESTOCARGA", "registrado", "anulado", "", "NUMNITEMPRESATRANSPORTE MOTIVOANULACIONMANIFIESTO" } };

	private final HttpServer server;
	private final String username;
	private final String password;
	/** State of what was registered, by kind and number ("remesa:1001"). */
	private final Map<String, String> registry = new HashMap<>();
	private long ingresoid = 100000;

	private WebServiceRNDC(int port, String username, String password) throws IOException {
		this.username = username;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static WebServiceRNDC start(int port, String username, String password) throws IOException {
		return new WebServiceRNDC(port, username, password);
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1], args[2]);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String answer;
		try {
			Element envelope = parse(exchange.getRequestBody().readAllBytes());
			answer = process(parse(envelope.getElementsByTagName("request").item(0).getTextContent().getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			answer = error("solicitud no valida: " + e);
		}
		byte[] soap = ("<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body><response><return>"
				+ escape(answer) + "</return></response></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, soap.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(soap);
		}
	}

	private static Element parse(byte[] xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
	}

	private synchronized String process(Element root) {
		Element acceso = child(root, "acceso");
		if (!username.equals(text(acceso, "username")) || !password.equals(text(acceso, "password"))) {
			return error("usuario o clave de acceso no validos (usuario " + text(acceso, "username") + ")");
		}
		String procesoid = text(child(root, "solicitud"), "procesoid");
		String[] spec = null;
		for (String[] p : PROCESSES) {
			spec = p[0].equals(procesoid) ? p : spec;
		}
		if (spec == null) {
			return error("el proceso " + procesoid + " no existe");
		}
		Map<String, String> variables = new HashMap<>();
		StringBuilder references = new StringBuilder(spec[5]);
		for (Node n = child(root, "variables").getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			if (child((Element) n, null) != null) {
				// a list of the notes of a manifest: each one must be registered
				org.w3c.dom.NodeList notes = ((Element) n).getElementsByTagName("CONSECUTIVOREMESA");
				for (int i = 0; i < notes.getLength(); i++) {
					references.append(" remesa:").append(n.getNodeName()).append(i);
					variables.put(n.getNodeName() + i, notes.item(i).getTextContent());
				}
			} else if (variables.put(n.getNodeName(), n.getTextContent().trim()) != null) {
				return error("la variable " + n.getNodeName() + " esta repetida");
			}
		}
		for (String name : (spec[2] + " " + spec[6] + " " + spec[5].replaceAll("\\w+:", "")).trim().split(" +")) {
			if (variables.getOrDefault(name, "").isEmpty()) {
				return error("falta la variable " + name);
			}
		}
		for (Map.Entry<String, String> v : variables.entrySet()) {
			if (v.getKey().startsWith("FECHA") && !v.getValue().matches("\\d\\d/\\d\\d/\\d{4}")) {
				return error("la variable " + v.getKey() + " no tiene el formato DD/MM/AAAA: " + v.getValue());
			}
			if (v.getKey().matches("(VALOR|CANTIDAD).*") && !v.getValue().matches("\\d+(\\.\\d+)?")) {
				return error("la variable " + v.getKey() + " no es un numero: " + v.getValue());
			}
		}
		for (String reference : references.toString().trim().split(" +")) {
			if (reference.isEmpty()) {
				continue;
			}
			String[] r = reference.split(":");
			String key = r[0] + ":" + variables.get(r[1]);
			if (!registry.containsKey(key) || registry.get(key).equals("anulado")) {
				return error(r[0] + " " + variables.get(r[1]) + " (" + r[1] + ") no esta registrado o esta anulado");
			}
		}
		String key = spec[1] + ":" + variables.get(spec[2]);
		String state = registry.get(key);
		if (spec[3].equals("-") && state != null) {
			return error(key + " ya se encuentra registrado");
		}
		if (!spec[3].equals("-") && !spec[3].equals("*") && !spec[3].equals(state)) {
			return error(key + (state == null ? " no esta registrado" : " se encuentra " + state));
		}
		registry.put(key, spec[4]);
		String answer = "<ingresoid>" + (++ingresoid) + "</ingresoid>";
		if (procesoid.equals("4")) {
			answer += "<seguridadqr>" + UUID.nameUUIDFromBytes((key + ingresoid).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "") + "</seguridadqr>";
		}
		return "<root>" + answer + "</root>";
	}

	/** The first child element of parent with the name (any name when null), or null. */
	private static Element child(Element parent, String name) {
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || n.getNodeName().equals(name))) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String text(Element parent, String name) {
		Element e = child(parent, name);
		return e == null ? null : e.getTextContent().trim();
	}

	private static String error(String message) {
		return "<root><ErrorMSG>" + escape("Error: " + message) + "</ErrorMSG></root>";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
