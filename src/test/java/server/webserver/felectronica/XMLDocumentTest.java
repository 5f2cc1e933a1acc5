/*
 * Checks what the server returns for an invoice that the local DIAN service accepted: the
 * AttachedDocument served at /xml and the raw DIAN answer at /responsedian. The @BeforeAll step
 * posts the invoice, keeps its document key and CUFE, and stops the service, since both endpoints
 * read only stored data. NotesTest also calls attached(), which parses the AttachedDocument,
 * recomputes the ApplicationResponse's CUDE and returns both embedded documents for further
 * checks.
 */
package server.webserver.felectronica;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import server.TestServer;
import server.businessrules.electronicdocuments.Crypto;
import server.businessrules.electronicdocuments.SignedXMLTest;
import standin.dian.DianWebService;

/** Documents out, for an invoice that DIAN (the stand-in) accepted: /xml and /responsedian. */
class XMLDocumentTest {

	/**
	 * The invoice's ndocumento and its CUFE, set once in setup and read by both tests.
	 */
	static String document, cufe;

	@BeforeAll
	static void invoice() throws Exception {
		TestServer.start();
		// The service is stopped in finally so that it does not keep running if the post fails;
		// the tests after it need only the stored rows.
		DianWebService dian = TestServer.documentsData(1);
		try {
			JSONObject reply = JSONInvoiceTest.post(200);
			cufe = reply.getString("cufe");
			document = reply.getString("xml").replace("/xml/" + TestServer.BD + "/", "");
		} finally {
			dian.stop();
		}
	}

	/**
	 * Namespace awareness is needed because every lookup here uses getElementsByTagNameNS; without
	 * it those calls find nothing.
	 */
	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	static String text(Element parent, String cbc) {
		// Takes the first element with that local name anywhere under parent, so the document
		// order matters; if no element matches, item(0) is null and this throws.
		return parent.getElementsByTagNameNS(JSONInvoiceTest.CBC, cbc).item(0).getTextContent();
	}

	/**
	 * The /xml answer of a document that DIAN accepted: its parent line carries the document's UUID
	 * under its scheme, and the CUDE of its ApplicationResponse holds the document's type code.
	 * Returns the attachments: the signed document and the ApplicationResponse.
	 */
	static Element[] attached(String document, String scheme, String uuid, String typeCode) throws Exception {
		String[] answer = TestServer.get("/xml/" + TestServer.BD + "/" + document);
		assertEquals("200", answer[0], answer[1]);
		Document attached = parse(answer[1]);
		// The first cbc:UUID in the AttachedDocument is the parent document line's one, carrying
		// the scheme name and the CUFE or CUDE.
		Element line = (Element) attached.getElementsByTagNameNS(JSONInvoiceTest.CBC, "UUID").item(0);
		assertEquals(scheme + " " + uuid, line.getAttribute("schemeName") + " " + line.getTextContent());
		// The two cbc:Description elements hold embedded XML as text: index 0 is the signed
		// document and index 1 is the ApplicationResponse.
		NodeList attachments = attached.getElementsByTagNameNS(JSONInvoiceTest.CBC, "Description");
		Element response = parse(attachments.item(1).getTextContent()).getDocumentElement();
		// Recomputes the response's CUDE from its own ID, date and time, fixed values, the code
		// 02, the AttachedDocument's ID, the document's type code and a final fixed value.
		String cude = text(response, "ID") + text(response, "IssueDate") + text(response, "IssueTime") + "900123456" + "800199436" + "02"
				+ text(attached.getDocumentElement(), "ID") + typeCode + "75315";
		// The ApplicationResponse's UUID must equal the SHA-384 of that string; a wrong type code
		// fails here.
		assertEquals(Crypto.toSha384(cude), text(response, "UUID"));
		return new Element[] { parse(attachments.item(0).getTextContent()).getDocumentElement(), response };
	}

	@Test
	void attachedDocumentHoldsTheSignedInvoiceAndItsApplicationResponse() throws Exception {
		// A warning of DIAN's answer becomes a line of the ApplicationResponse with its rule as the code.
		TestServer.sql("UPDATE respuestas_dian SET xml = replace(xml, 'Arrays\"/>', 'Arrays\"><c:string>Regla: FAJ44b, Notificación: Nombre"
				+ " informado no corresponde</c:string></b:ErrorMessage>') WHERE ndocumento = ?", document);
		Element[] attachments = attached(document, "CUFE-SHA384", cufe, "01");
		Element invoice = attachments[0], response = attachments[1];
		String number = TestServer.value("SELECT prefijo || numero FROM documentos WHERE ndocumento = ?", document);
		assertEquals(number, text(invoice, "ID"));
		assertEquals(cufe, text(invoice, "UUID"));
		Element reference = (Element) response.getElementsByTagNameNS("*", "DocumentReference").item(0);
		assertEquals("ApplicationResponse " + number + " " + cufe, response.getLocalName() + " " + text(reference, "ID") + " " + text(reference, "UUID"));
		// The warning added above must appear as the third cbc:ResponseCode, index 2, carrying the
		// rule FAJ44b.
		assertEquals("FAJ44b", response.getElementsByTagNameNS(JSONInvoiceTest.CBC, "ResponseCode").item(2).getTextContent());
		KeyStore p12 = KeyStore.getInstance("pkcs12");
		p12.load(new FileInputStream(TestServer.certfile), TestServer.CERTPASSWORD.toCharArray());
		// The test certificate is read from the PKCS#12 file under the alias firma, to check both
		// signatures against it.
		X509Certificate cert = (X509Certificate) p12.getCertificate("firma");
		for (Element signed : new Element[] { invoice, response }) {
			// Both embedded documents, the invoice and the ApplicationResponse, must carry a valid
			// XML signature.
			assertTrue(SignedXMLTest.valid((Element) signed.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0), cert));
		}
		// A document key with no stored document gives 404.
		assertEquals("404", TestServer.get("/xml/" + TestServer.BD + "/99999999")[0]);
	}

	@Test
	void diansAnswerIsTheStoredOne() throws Exception {
		String[] answer = TestServer.get("/responsedian/" + TestServer.BD + "/" + document);
		assertEquals("200", answer[0], answer[1]);
		// The body must be the stored answer text as is; this holds even after the other test's
		// edit, because both sides read the same row.
		assertEquals(TestServer.value("SELECT xml FROM respuestas_dian WHERE ndocumento = ?", document), answer[1]);
		// The replace in the other test changes only the Arrays element, so the status code 00 is
		// still there whatever order the tests run in.
		assertTrue(answer[1].contains("<b:StatusCode>00</b:StatusCode>"), answer[1]);
		assertEquals("404", TestServer.get("/responsedian/" + TestServer.BD + "/99999999")[0]);
	}
}
