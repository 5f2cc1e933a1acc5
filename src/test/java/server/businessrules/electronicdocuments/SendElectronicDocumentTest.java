/*
 * Tests the exchange with DIAN's web service through a local DianWebService. Before each test,
 * data stores the company, its software in environment 2 and a service that knows two numbering
 * ranges; the service is stopped after the test. numberingRangesFromDian asks for NUMBERING_RANGE
 * over the socket and checks the header, the rows and the ERROR replies for an unreachable
 * address, a non-XML body and a SOAP Fault. documentIsCheckedAndTheAnswerSaved sends signed
 * invoices through SendElectronicDocument and reads the code saved in respuestas_dian. invoice
 * signs with the JDK's XML signature API, so the signature does not depend on SignedXML.
 */
package server.businessrules.electronicdocuments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.List;
import java.nio.channels.SocketChannel;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jdom.Element;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import server.TestServer;
import server.businessrules.LNGenericSQL;
import standin.dian.DianWebService;

/** Documents and requests to DIAN's web service (the stand-in), and what is kept of its answers. */
class SendElectronicDocumentTest {

	/**
	 * Must equal the technicalkey of the first range, because the CUFE input in the second test
	 * ends with it.
	 */
	static final String KEY = "fc8eac422eba16e22ffd8c6f94b3f40a6e38162c";
	/**
	 * Stored as the software's url_ambiente and passed to every sendRequest.
	 */
	static final String URL_AMBIENTE = "https://vpfe-hab.dian.gov.co/WcfDianCustomerServices.svc";
	/**
	 * A new service per test, started by data and stopped by stop.
	 */
	DianWebService dian;

	@BeforeEach
	void data() throws Exception {
		TestServer.start();
		// The statements run as one prepared statement, and URL_AMBIENTE fills its only parameter;
		// id_tipo_ambiente 2 is the test environment.
		TestServer.sql("DELETE FROM empresa; INSERT INTO empresa (nit, dv) VALUES ('900123456', '7'); DELETE FROM software;"
				+ " INSERT INTO software (pin, identificador_software_dian, id_tipo_ambiente, url_ambiente) VALUES ('75315', 'SW-1', 2, ?)", URL_AMBIENTE);
		// TestServer.dian writes this XML to a temporary file, points servicio_dian at a new free
		// port and starts the service there. The second range, with an empty prefix and another
		// key, makes the second row.
		dian = TestServer.dian("<dian><software id='SW-1' pin='75315' nit='900123456'>"
				+ "<range resolution='18760000001' date='2019-01-19' prefix='SETP' from='990000000' to='995000000' validfrom='2019-01-19' validto='2030-01-19' technicalkey='" + KEY + "'/>"
				+ "<range resolution='18760000002' date='2020-02-01' prefix='' from='1' to='5000' validfrom='2020-02-01' validto='2031-02-01' technicalkey='otra'/>"
				+ "</software></dian>");
	}

	@AfterEach
	void stop() {
		dian.stop();
	}

	@Test
	void numberingRangesFromDian() throws Exception {
		try (SocketChannel sock = TestServer.connect(TestServer.BD)) {
			Element answer = TestServer.request(sock, new Element("NUMBERING_RANGE").addContent(new Element("id").setText("R1")));
			assertEquals("R1", answer.getChildText("id"));
			// The header row gives the column names in this order.
			assertEquals("[numero, fecha, prefijo, desde, hasta, desde_fecha, hasta_fecha, clavet]", answer.getChild("header").getChild("row")
					.getChildren("col").stream().map(c -> ((Element) c).getText()).toList().toString());
			List<?> rows = answer.getChildren("row");
			assertEquals(2, rows.size());
			// The first row is the first configured range, with its attributes in header order.
			assertEquals("[18760000001, 2019-01-19, SETP, 990000000, 995000000, 2019-01-19, 2030-01-19, " + KEY + "]",
					((Element) rows.get(0)).getChildren("col").stream().map(c -> ((Element) c).getText()).toList().toString());
			// freePort closes its socket before returning, so nothing listens there and the
			// request fails to connect. The reply is an ERROR carrying id R2, and the same socket
			// keeps serving the later requests.
			TestServer.sql("UPDATE servicio_dian SET url = ?", "http://127.0.0.1:" + TestServer.freePort() + "/");
			Element down = TestServer.request(sock, new Element("NUMBERING_RANGE").addContent(new Element("id").setText("R2")));
			assertEquals("ERROR", down.getName());
			assertEquals("R2", down.getChildText("id"));
			// an answer that is not XML, or a SOAP Fault, is an error too
			HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			other.createContext("/", ex -> {
				// The /fault path answers a SOAP 1.2 envelope whose Body holds an empty Fault; any
				// other path answers plain text. Both come with status 500 and a SOAP content
				// type.
				byte[] b = (ex.getRequestURI().getPath().equals("/fault") ? "<s:Envelope xmlns:s='http://www.w3.org/2003/05/soap-envelope'><s:Body><s:Fault/></s:Body></s:Envelope>"
						: "Servicio en mantenimiento").getBytes();
				ex.getResponseHeaders().set("Content-Type", "application/soap+xml");
				ex.sendResponseHeaders(500, b.length);
				ex.getResponseBody().write(b);
				ex.close();
			});
			other.start();
			for (String path : List.of("/nada", "/fault")) {
				// The path also serves as the request id.
				TestServer.sql("UPDATE servicio_dian SET url = ?", "http://127.0.0.1:" + other.getAddress().getPort() + path);
				// assertTimeoutPreemptively aborts after 20 seconds, so a reply that never comes
				// fails the test instead of blocking it.
				Element bad = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> TestServer.request(sock, new Element("NUMBERING_RANGE").addContent(new Element("id").setText(path))));
				assertEquals("ERROR", bad.getName(), path);
			}
			other.stop(0);
		}
	}

	@Test
	void documentIsCheckedAndTheAnswerSaved() throws Exception {
		// The alias that validCertificate returns for BD is passed to each sendRequest.
		String alias = SignedDocument.validCertificate(TestServer.BD);
		// The invoice's number, date, time, amounts, tax codes and both NITs, followed by KEY and
		// the environment 2 of ProfileExecutionID. Its SHA-384 becomes the invoice's UUID.
		String cufe = "SETP9900000012024-05-0210:00:00-05:00150000.000119000.00040.00030.00169000.00900123456800111222" + KEY + "2";
		// test environment: SendTestSetAsync, then GetStatusZip with its ZipKey; the "00" is saved
		new SendElectronicDocument(TestServer.BD, 2, "P10", "T10", new LNGenericSQL(TestServer.BD)).sendRequest(URL_AMBIENTE, invoice(Crypto.toSha384(cufe), false), alias);
		// answer joins code and XML with a space, so the code 00 shows as the prefix.
		assertTrue(answer("P10").startsWith("00 "));
		// production: SendBillSync of a document changed after signing and whose UUID is not its own
		String changed = invoice(Crypto.toSha384(cufe.replace(KEY, "otra")), true);
		assertThrows(SendDianException.class, () -> new SendElectronicDocument(TestServer.BD, 1, "P11", "T11", new LNGenericSQL(TestServer.BD)).sendRequest(URL_AMBIENTE, changed, alias));
		// (?s) lets .* cross the line breaks of the saved XML. The code must be 99, and the Firma
		// rule must be listed before the UUID rule; the saved answer is shown when the check
		// fails.
		assertTrue(answer("P11").matches("(?s)99 .*Regla: Firma, .*Regla: UUID, .*"), answer("P11"));
		// no DIAN address: nothing is sent and "SR" is saved
		TestServer.sql("DELETE FROM servicio_dian");
		SendDianException e = assertThrows(SendDianException.class, () -> new SendElectronicDocument(TestServer.BD, 1, "P12", "T12", new LNGenericSQL(TestServer.BD)).sendRequest(URL_AMBIENTE, changed, alias));
		assertTrue(e.getMessage().contains("URL's de envio"));
		assertTrue(answer("P12").startsWith("SR "));
	}

	/** The code and XML of DIAN's answer saved for the document. */
	static String answer(String ndocumento) throws Exception {
		// Null when no answer was saved for the document.
		String answer = TestServer.value("SELECT codigo || ' ' || xml FROM respuestas_dian WHERE ndocumento = ?", ndocumento);
		// An empty string makes startsWith and matches fail instead of throwing.
		return answer == null ? "" : answer;
	}

	/** A signed electronic invoice file with the fields of the CUFE; changed edits a note after signing. */
	static String invoice(String uuid, boolean changed) throws Exception {
		// The first UBLExtension carries SoftwareID SW-1, the software stored by data. The second
		// has the empty ExtensionContent that receives the signature.
		String xml = "<Invoice xmlns='urn:oasis:names:specification:ubl:schema:xsd:Invoice-2' xmlns:cac='urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2'"
				+ " xmlns:cbc='urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2' xmlns:ext='urn:oasis:names:specification:ubl:schema:xsd:CommonExtensionComponents-2'"
				+ " xmlns:sts='dian:gov:co:facturaelectronica:Structures-2-1'><ext:UBLExtensions><ext:UBLExtension><ext:ExtensionContent><sts:DianExtensions><sts:SoftwareProvider>"
				+ "<sts:SoftwareID>SW-1</sts:SoftwareID></sts:SoftwareProvider></sts:DianExtensions></ext:ExtensionContent></ext:UBLExtension><ext:UBLExtension><ext:ExtensionContent/>"
				+ "</ext:UBLExtension></ext:UBLExtensions><cbc:ProfileExecutionID>2</cbc:ProfileExecutionID><cbc:ID>SETP990000001</cbc:ID><cbc:UUID>" + uuid + "</cbc:UUID>"
				+ "<cbc:IssueDate>2024-05-02</cbc:IssueDate><cbc:IssueTime>10:00:00-05:00</cbc:IssueTime><cbc:InvoiceTypeCode>01</cbc:InvoiceTypeCode><cbc:Note>nota</cbc:Note>"
				+ "<cac:AccountingSupplierParty><cac:Party><cac:PartyTaxScheme><cbc:CompanyID>900123456</cbc:CompanyID></cac:PartyTaxScheme></cac:Party></cac:AccountingSupplierParty>"
				+ "<cac:AccountingCustomerParty><cac:Party><cac:PartyTaxScheme><cbc:CompanyID>800111222</cbc:CompanyID></cac:PartyTaxScheme></cac:Party></cac:AccountingCustomerParty>"
				+ "<cac:TaxTotal><cbc:TaxAmount>19000.00</cbc:TaxAmount><cac:TaxSubtotal><cac:TaxCategory><cac:TaxScheme><cbc:ID>01</cbc:ID></cac:TaxScheme></cac:TaxCategory>"
				+ "</cac:TaxSubtotal></cac:TaxTotal><cac:LegalMonetaryTotal><cbc:LineExtensionAmount>150000.00</cbc:LineExtensionAmount><cbc:PayableAmount>169000.00</cbc:PayableAmount>"
				+ "</cac:LegalMonetaryTotal></Invoice>";
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness keeps the prefixes bound; getElementsByTagName below still matches
		// the qualified names as written, such as ext:ExtensionContent.
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		// The certificate that TestServer made with keytool holds its key under the alias firma.
		p12.load(new FileInputStream(TestServer.certfile), TestServer.CERTPASSWORD.toCharArray());
		XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
		KeyInfoFactory kif = f.getKeyInfoFactory();
		// An enveloped signature over the whole document (reference ""), with inclusive
		// canonicalization, SHA-256 digest and RSA-SHA256. KeyInfo carries the certificate, and
		// the signature goes into item 1, the second ExtensionContent.
		f.newXMLSignature(f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				f.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
				List.of(f.newReference("", f.newDigestMethod(DigestMethod.SHA256, null), List.of(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null))),
				kif.newKeyInfo(List.of(kif.newX509Data(List.of((X509Certificate) p12.getCertificate("firma"))))))
				.sign(new DOMSignContext((PrivateKey) p12.getKey("firma", TestServer.CERTPASSWORD.toCharArray()), doc.getElementsByTagName("ext:ExtensionContent").item(1)));
		// Edited after signing, so the signed digest no longer matches the content.
		if (changed) {
			doc.getElementsByTagName("cbc:Note").item(0).setTextContent("otra nota");
		}
		// A fresh temporary directory for each call; sendRequest receives the file's path.
		Path file = Files.createTempDirectory("fe").resolve("fv0900123456000240000001.xml");
		// The transformer does not indent by default, so the unchanged invoice keeps bytes that
		// its signature still matches.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file.toFile()));
		return file.toString();
	}
}
