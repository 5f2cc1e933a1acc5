package standin.dian;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import standin.dian.DianDocumentCheck.Range;
import standin.dian.DianDocumentCheck.Software;

/**
 * Stand-in for DIAN's web service (WcfDianCustomerServices), a small HTTP server on 127.0.0.1. It
 * answers the SOAP 1.2 requests of SoapClientFE by the operation in the body: SendBillSync and
 * SendNominaSync check the zipped document at once (DianDocumentCheck) and answer its DianResponse
 * (b:StatusCode 00, or 99 with the reasons in b:ErrorMessage); SendTestSetAsync checks it the same
 * way and answers the b:ZipKey under which GetStatusZip then answers that DianResponse; each result
 * is also kept under the document's UUID. GetNumberingRange answers the ranges held for the
 * company (accountCode) and software (softwareCode). A request is refused the same way when its
 * WS-Security signature does not verify with the certificate it carries; an envelope without a
 * WS-Security header (the files that the DIAN tools post) is not checked. GetStatus answers the
 * DianResponse kept under a document key. A SOAP 1.1 request is answered in SOAP 1.1; a request
 * whose Content-Type is not its SOAP version's (text/xml, application/soap+xml) is refused.
 *
 * It also answers HTTPS (https(...)) for the DIAN tools server.SendBillSync and
 * server.SendRequestWSDian, which post to DIAN's https addresses and read an MTOM answer: there the
 * envelope is the one application/xop+xml part of a multipart/related body. The HTTP listener, the
 * address that the database gives SoapClientFE's requests, answers the bare envelope.
 *
 * What DIAN knows is the XML file the stand-in is started with (conf/dian-standin.xml):
 * {@code <dian><software id="" pin="" nit=""><range resolution="" date="" prefix="" from="" to=""
 * validfrom="" validto="" technicalkey=""/>...</software>...</dian>}.
 * Start: {@code java -cp target/classes standin.dian.DianWebService <port> <file> [<https address>
 * <https port> <keystore.p12> <password>]} (README).
 */
public class DianWebService implements HttpHandler {

	private static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";
	private static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	private static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

	/** What DIAN answered for one received document. */
	private record Result(String fileName, String documentKey, List<String> errors) {
	}

	private final Map<String, Software> softwares = new HashMap<>();
	private final Map<String, Result> received = new ConcurrentHashMap<>();
	private HttpServer server;
	private HttpsServer secure;

	public DianWebService(String file) throws Exception {
		Element root = parse(new java.io.FileInputStream(new File(file))).getDocumentElement();
		NodeList list = root.getElementsByTagName("software");
		for (int i = 0; i < list.getLength(); i++) {
			Element s = (Element) list.item(i);
			List<Range> ranges = new ArrayList<>();
			NodeList rs = s.getElementsByTagName("range");
			for (int j = 0; j < rs.getLength(); j++) {
				Element r = (Element) rs.item(j);
				ranges.add(new Range(r.getAttribute("resolution"), r.getAttribute("date"), r.getAttribute("prefix"), Long.parseLong(r.getAttribute("from")),
						Long.parseLong(r.getAttribute("to")), r.getAttribute("validfrom"), r.getAttribute("validto"), r.getAttribute("technicalkey")));
			}
			softwares.put(s.getAttribute("id"), new Software(s.getAttribute("id"), s.getAttribute("pin"), s.getAttribute("nit"), ranges));
		}
	}

	/** Starts the stand-in on 127.0.0.1:port with what the file says DIAN knows. */
	public static DianWebService start(int port, String file) throws Exception {
		DianWebService service = new DianWebService(file);
		service.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		service.server.createContext("/", service);
		service.server.start();
		return service;
	}

	/** Also answers HTTPS on address:port, with the key and certificate of the PKCS#12 keystore. */
	public void https(String address, int port, String keystore, String password) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) {
			keys.load(in, password.toCharArray());
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(factory.getKeyManagers(), null, null);
		secure = HttpsServer.create(new InetSocketAddress(address, port), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(ssl));
		secure.createContext("/", this);
		secure.start();
	}

	public void stop() {
		server.stop(0);
		if (secure != null) {
			secure.stop(0);
		}
	}

	public static void main(String[] args) throws Exception {
		DianWebService service = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("DIAN stand-in on http://127.0.0.1:" + args[0] + "/WcfDianCustomerServices.svc");
		if (args.length > 2) {
			service.https(args[2], Integer.parseInt(args[3]), args[4], args[5]);
			System.out.println("DIAN stand-in on https://" + args[2] + ":" + args[3]);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String answer, soap = SOAP;
		try {
			Document request = parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
			soap = SOAP11.equals(request.getDocumentElement().getNamespaceURI()) ? SOAP11 : SOAP;
			String type = soap.equals(SOAP11) ? "text/xml" : "application/soap+xml";
			if (!String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith(type)) {
				throw new IllegalArgumentException("Content-Type no es " + type);
			}
			Element operation = first(DianDocumentCheck.child(request.getDocumentElement(), "Body"));
			answer = envelope(operation.getLocalName(), answer(operation, securityError(request)));
		} catch (Exception e) {
			status = 500;
			String reason = escape(String.valueOf(e.getMessage()));
			answer = "<s:Envelope xmlns:s=\"" + SOAP + "\"><s:Body><s:Fault>" + (soap.equals(SOAP11) ? "<faultcode>s:Client</faultcode><faultstring>" + reason + "</faultstring>"
					: "<s:Code><s:Value>s:Sender</s:Value></s:Code><s:Reason><s:Text xml:lang=\"es\">" + reason + "</s:Text></s:Reason>") + "</s:Fault></s:Body></s:Envelope>";
		}
		reply(exchange, status, soap, answer.replace(SOAP, soap));
	}

	/**
	 * Sends the envelope as SOAP 1.2 (application/soap+xml) or 1.1 (text/xml); over HTTPS as MTOM, a
	 * multipart/related body whose one part, application/xop+xml, holds the envelope on its own line.
	 */
	private static void reply(HttpExchange exchange, int status, String soap, String envelope) throws IOException {
		String type = soap.equals(SOAP11) ? "text/xml" : "application/soap+xml";
		String contentType = type + "; charset=utf-8";
		if (exchange instanceof HttpsExchange) {
			String boundary = "uuid:" + UUID.randomUUID();
			envelope = "--" + boundary + "\r\nContent-Type: application/xop+xml; charset=utf-8; type=\"" + type + "\"\r\n\r\n" + envelope + "\r\n--" + boundary + "--\r\n";
			contentType = "multipart/related; type=\"application/xop+xml\"; start-info=\"" + type + "\"; boundary=\"" + boundary + "\"";
		}
		byte[] bytes = envelope.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The body of the answer to one operation; security is null or why the request is refused. */
	private String answer(Element operation, String security) throws Exception {
		String name = operation.getLocalName();
		switch (name) {
		case "SendBillSync":
		case "SendNominaSync":
		case "SendTestSetAsync":
			Result result = receive(param(operation, "fileName"), param(operation, "contentFile"), security);
			String trackId = UUID.randomUUID().toString();
			received.put(trackId, result);
			if (!result.documentKey().isEmpty()) {
				received.put(result.documentKey(), result);
			}
			if (name.equals("SendTestSetAsync")) {
				return "<SendTestSetAsyncResult xmlns:b=\"http://schemas.datacontract.org/2004/07/UploadDocumentResponse\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">"
						+ "<b:ErrorMessageList/><b:ZipKey>" + trackId + "</b:ZipKey></SendTestSetAsyncResult>";
			}
			return "<" + name + "Result" + DIAN_RESPONSE + dianResponse(result) + "</" + name + "Result>";
		case "GetStatusZip":
			String id = param(operation, "trackId");
			Result stored = security != null ? new Result("", "", List.of(security)) : received.get(id);
			if (stored == null) {
				stored = new Result("", "", List.of("Regla: trackId, Rechazo: no hay un envio con el trackId " + id));
			}
			return "<GetStatusZipResult" + DIAN_RESPONSE + "<b:DianResponse>" + dianResponse(stored) + "</b:DianResponse></GetStatusZipResult>";
		case "GetStatus":
			return "<GetStatusResult" + DIAN_RESPONSE + dianResponse(status(param(operation, "trackId"), security)) + "</GetStatusResult>";
		case "GetNumberingRange":
			Software software = softwares.get(param(operation, "softwareCode"));
			boolean found = security == null && software != null && software.nit().equals(param(operation, "accountCode"));
			StringBuilder rows = new StringBuilder();
			for (Range r : found ? software.ranges() : List.<Range>of()) {
				rows.append("<c:NumberRangeResponse>").append(element("c:ResolutionNumber", r.resolution())).append(element("c:ResolutionDate", r.date()))
						.append(element("c:Prefix", r.prefix())).append(element("c:FromNumber", "" + r.from())).append(element("c:ToNumber", "" + r.to()))
						.append(element("c:ValidDateFrom", r.validFrom())).append(element("c:ValidDateTo", r.validTo()))
						.append(element("c:TechnicalKey", r.technicalKey())).append("</c:NumberRangeResponse>");
			}
			return "<GetNumberingRangeResult xmlns:b=\"http://schemas.datacontract.org/2004/07/NumberRangeResponseList\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">"
					+ element("b:OperationCode", found ? "100" : "301")
					+ element("b:OperationDescription", found ? "Accion completada OK." : security != null ? security : "No se encontro el software para el NIT")
					+ "<b:ResponseList xmlns:c=\"http://schemas.datacontract.org/2004/07/NumberRangeResponse\">" + rows + "</b:ResponseList></GetNumberingRangeResult>";
		default:
			throw new IllegalArgumentException("Operacion no soportada: " + name);
		}
	}

	/** What was answered for the document key (or track id) id; security is null or the refusal. */
	private Result status(String id, String security) {
		Result stored = security != null ? new Result("", "", List.of(security)) : received.get(id);
		return stored != null ? stored : new Result("", "", List.of("Regla: trackId, Rechazo: no hay un documento con la clave " + id));
	}

	private static final String DIAN_RESPONSE = " xmlns:b=\"http://schemas.datacontract.org/2004/07/DianResponse\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">";

	/** The zip unpacked and its document checked. */
	private Result receive(String fileName, String contentFile, String security) {
		List<String> errors = new ArrayList<>();
		String documentKey = "";
		if (security != null) {
			errors.add(security);
		}
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(contentFile)))) {
			ZipEntry entry = zip.getNextEntry();
			if (entry == null) {
				throw new IOException("el zip no trae documentos");
			}
			Document doc = parse(new ByteArrayInputStream(zip.readAllBytes()));
			documentKey = DianDocumentCheck.key(doc);
			errors.addAll(DianDocumentCheck.check(doc, softwares));
		} catch (Exception e) {
			errors.add("Regla: Zip, Rechazo: " + fileName + " no trae un documento legible: " + e.getMessage());
		}
		return new Result(fileName, documentKey, errors);
	}

	private static String dianResponse(Result r) {
		boolean valid = r.errors().isEmpty();
		StringBuilder errors = new StringBuilder();
		for (String e : r.errors()) {
			errors.append(element("c:string", e));
		}
		return "<b:ErrorMessage xmlns:c=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\">" + errors + "</b:ErrorMessage>"
				+ element("b:IsValid", "" + valid) + element("b:StatusCode", valid ? "00" : "99")
				+ element("b:StatusDescription", valid ? "Procesado Correctamente." : "Documento con errores en campos mandatorios.")
				+ element("b:StatusMessage", valid ? "El documento " + r.fileName() + " ha sido autorizado." : "El documento " + r.fileName() + " fue rechazado.")
				+ element("b:XmlDocumentKey", r.documentKey()) + element("b:XmlFileName", r.fileName());
	}

	/**
	 * Null when the WS-Security header has a signature over wsa:To that verifies with the
	 * certificate of its BinarySecurityToken, or when there is no WS-Security header; else the
	 * refusal.
	 */
	private static String securityError(Document request) {
		if (request.getElementsByTagNameNS(WSSE, "Security").getLength() == 0) {
			return null;
		}
		try {
			Element token = (Element) request.getElementsByTagNameNS(WSSE, "BinarySecurityToken").item(0);
			Element signature = (Element) request.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
			Element to = (Element) request.getElementsByTagNameNS("http://www.w3.org/2005/08/addressing", "To").item(0);
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(token.getTextContent().trim())));
			Key key = cert.getPublicKey();
			DOMValidateContext context = new DOMValidateContext(javax.xml.crypto.KeySelector.singletonKeySelector(key), signature);
			context.setIdAttributeNS(to, WSU, "Id");
			XMLSignature xml = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
			String uri = ((Reference) xml.getSignedInfo().getReferences().get(0)).getURI();
			if (uri.equals("#" + to.getAttributeNS(WSU, "Id")) && xml.validate(context)) {
				return null;
			}
			return "Regla: Seguridad, Rechazo: la firma de la solicitud no es valida";
		} catch (Exception e) {
			return "Regla: Seguridad, Rechazo: la solicitud no trae certificado y firma validos";
		}
	}

	private static String envelope(String operation, String result) {
		return "<s:Envelope xmlns:s=\"" + SOAP + "\" xmlns:a=\"http://www.w3.org/2005/08/addressing\"><s:Header><a:Action s:mustUnderstand=\"1\">"
				+ "http://wcf.dian.colombia/IWcfDianCustomerServices/" + operation + "Response</a:Action></s:Header><s:Body><" + operation
				+ "Response xmlns=\"http://wcf.dian.colombia\">" + result + "</" + operation + "Response></s:Body></s:Envelope>";
	}

	private static String param(Element operation, String name) {
		return DianDocumentCheck.text(DianDocumentCheck.child(operation, name));
	}

	private static Element first(Element parent) {
		for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element e) {
				return e;
			}
		}
		throw new IllegalArgumentException("Solicitud SOAP sin operacion");
	}

	private static String element(String name, String text) {
		return "<" + name + ">" + escape(text == null ? "" : text) + "</" + name + ">";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Document parse(java.io.InputStream in) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		try (in) {
			return dbf.newDocumentBuilder().parse(in);
		}
	}
}
