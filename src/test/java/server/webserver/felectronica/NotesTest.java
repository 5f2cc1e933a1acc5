/*
 * Checks the notes made against an invoice that a JSON post created in the @BeforeAll step: debit
 * and credit notes sent as JSON, annulment and objection notes sent as XML transactions over the
 * socket, and the unlock call. The shared helper stored() checks each note's row, file and CUDE,
 * and jsonNoteStored() adds the /xml check from XMLDocumentTest. Every note refers to the invoice
 * number read in setup, and the local DIAN service started there runs until @AfterAll stops it.
 */
package server.webserver.felectronica;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static server.TestServer.value;

import java.io.File;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;

import org.jdom.Element;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import common.misc.ZipElectronicDocument;
import server.TestServer;
import server.businessrules.electronicdocuments.Crypto;
import standin.dian.DianWebService;

/**
 * The notes of an invoice that /JSONInvoice made of conf/factura-ejemplo.json (two lines: 20000 taxed at 19%,
 * 5000 excluded): each note is stored with the invoice's totals and its CUDE, written signed under
 * the documents' root and accepted by the DIAN stand-in, which checks the signature and the CUDE.
 * Then the invoice, locked since its CUFE was stored, is unlocked.
 */
class NotesTest {

	/**
	 * Two seconds before the class loads; a note file counts as written by this run when its
	 * modification time is at or after this, which leaves slack for file times that the file
	 * system rounds.
	 */
	private static final long START = System.currentTimeMillis() - 2000;
	/**
	 * The DIAN web service that documentsData(1) starts, kept so that stop() can shut it down
	 * after all tests.
	 */
	private static DianWebService dian;
	/**
	 * invoice is the invoice's number (documentos.numero), used as the notes' reference;
	 * invoiceDocument is its ndocumento, used as the key in SQL and in the unlock call.
	 */
	private static String invoice, invoiceDocument;

	@BeforeAll
	static void invoice() throws Exception {
		TestServer.start();
		dian = TestServer.documentsData(1);
		// The reply's xml path is "/xml/<BD>/<ndocumento>", so removing the prefix leaves the
		// document key.
		invoiceDocument = JSONInvoiceTest.post(200).getString("xml").replace("/xml/" + TestServer.BD + "/", "");
		invoice = value("SELECT numero FROM documentos WHERE ndocumento = ?", invoiceDocument);
	}

	@AfterAll
	static void stop() {
		dian.stop();
	}

	static String[] jsonNote(String path, String type, String reference) throws Exception {
		// Reuses the sample invoice JSON, so each note carries the same two lines and totals as
		// the invoice; ID "1" makes the note number the prefix plus 1, such as ND1.
		JSONObject json = JSONInvoiceTest.invoice().put("apikey", TestServer.apikey()).put("ID", "1").put("reference", reference);
		// internal_prefix carries the note type (ND, NY, NC) and reference_prefix points the note
		// at the SETP invoice series.
		json.getJSONObject("InvoiceControl").put("internal_prefix", type).put("reference_prefix", "SETP");
		return TestServer.post(path, json.toString());
	}

	/** The note stored as document doc, numbered number, of the given date and CUDE. */
	static void stored(String doc, String number, String date, String cude) throws Exception {
		// Expected totals come from the invoice's two lines: base 20000 + 5000 = 25000, tax 19% of
		// 20000 = 3800, total 25000 + 3800 = 28800; then the CUDE, bloqueado true ("t") and the
		// stored answer code 00.
		assertEquals("25000.00 3800.00 28800.00 " + cude + " t 00", value("SELECT concat_ws(' ', e.base, e.iva, e.total, e.cufe, d.bloqueado,"
				+ " (SELECT codigo FROM respuestas_dian r WHERE r.ndocumento = e.ndocumento::text))"
				+ " FROM documentos_electronicos e JOIN documentos d USING (ndocumento) WHERE e.ndocumento = ?", doc));
		String file = value("SELECT archivo FROM documentos_electronicos WHERE ndocumento = ?", doc);
		// The stored file path is relative to ZipElectronicDocument.BASE; the message names the
		// file if it is older than this run.
		assertTrue(new File(ZipElectronicDocument.BASE + file).lastModified() >= START, file);
		// Re-renders the note date as a time with the JVM zone's offset, so "2026-12-01 10:15:00"
		// in a zone five hours behind UTC gives "10:15:00-05:00"; this must match how the note
		// printed its time.
		String time = new SimpleDateFormat("HH:mm:ssXXX").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date));
		// The clear CUDE text: note number, date, time, the base, the tax and two zero amounts,
		// each amount followed by a fixed code, then the total and the fixed values that close the
		// string.
		String cudeString = number + date.substring(0, 10) + time + "25000.00" + "01" + "3800.00" + "04" + "0.00" + "03" + "0.00" + "28800.00"
				+ "900123456" + "800199436" + "75315" + "1";
		// The note carries its clear CUDE text in its first cbc:Note, so a mismatch here shows
		// which part of the string differs.
		assertEquals(cudeString, JSONInvoiceTest.parse(file).getElementsByTagNameNS(JSONInvoiceTest.CBC, "Note").item(0).getTextContent());
		// The stored CUDE must be the SHA-384 of that text, which ties the database value to the
		// note's content.
		assertEquals(cude, Crypto.toSha384(cudeString));
	}

	/** A JSON note stored, and its /xml answer with its CUDE and its type code. */
	static void jsonNoteStored(String path, String type, String typeCode) throws Exception {
		// The note references the invoice made in setup; the second element of the answer, the
		// body, is the assertion message if the status is not 200.
		String[] answer = jsonNote(path, type, invoice);
		assertEquals("200", answer[0], answer[1]);
		JSONObject json = new JSONObject(answer[1]);
		String xml = json.getString("xml");
		assertTrue(xml.startsWith("/xml/" + TestServer.BD + "/"), xml);
		// The last segment of the /xml path is the note's ndocumento.
		String document = xml.substring(xml.lastIndexOf('/') + 1);
		// type + "1" is the number that the ID "1" from jsonNote produces.
		stored(document, type + "1", "2026-12-01 10:15:00", json.getString("cude"));
		// The attached document must show the note's CUDE under the CUDE-SHA384 scheme, and its
		// ApplicationResponse must embed the given type code.
		XMLDocumentTest.attached(document, "CUDE-SHA384", json.getString("cude"), typeCode);
	}

	@Test
	void jsonDebitNote() throws Exception {
		// A debit note is checked with type code 92.
		jsonNoteStored("/JSONDebitNote", "ND", "92");
	}

	@Test
	void jsonInterestDebitNoteCarriesTheNoteText() throws Exception {
		// NY goes through the same debit note path but must put the stored observation text into
		// the item.
		String[] answer = jsonNote("/JSONDebitNote", "NY", invoice);
		assertEquals("200", answer[0], answer[1]);
		String xml = new JSONObject(answer[1]).getString("xml"), note = xml.substring(xml.lastIndexOf('/') + 1);
		String file = value("SELECT archivo FROM documentos_electronicos WHERE ndocumento = ?", note);
		org.w3c.dom.Element item = (org.w3c.dom.Element) JSONInvoiceTest.parse(file).getElementsByTagNameNS("*", "Item").item(0);
		// The observation must appear as the second cbc:Description of the first Item, index 1,
		// not as the first.
		assertEquals(value("SELECT observacion FROM documentos WHERE ndocumento = ?", note),
				item.getElementsByTagNameNS(JSONInvoiceTest.CBC, "Description").item(1).getTextContent());
	}

	@Test
	void jsonReturnCreditNoteAndNoteOfNoInvoice() throws Exception {
		// A return credit note is checked with type code 91.
		jsonNoteStored("/JSONReturnCreditNote", "NC", "91");

		// Reference "1" names no invoice, so the server must refuse with 401 and an error field.
		String[] answer = jsonNote("/JSONReturnCreditNote", "NC", "1");
		assertEquals("401", answer[0]);
		assertTrue(new JSONObject(answer[1]).has("error"));
	}

	static Element socketNote(String driver, String number) throws Exception {
		// The driver name is also used as the transaction id.
		Element root = new Element("TRANSACTION").addContent(new Element("driver").setText(driver)).addContent(new Element("id").setText(driver));
		// Three positional packages: the document kind FE, the invoice number it refers to, and
		// the note date later passed to stored().
		for (String field : new String[] { "FE", number, "2026-12-02 09:00:00" }) {
			root.addContent(new Element("package").addContent(new Element("field").setText(field)));
		}
		// Keyed fields: obsnota carries the note text and concepto "2", which the objection case
		// later reads back from conceptos_objecion.
		root.addContent(new Element("package").addContent(new Element("field").setAttribute("name", "obsnota").setAttribute("attribute", "key").setText("Nota"))
				.addContent(new Element("field").setAttribute("name", "concepto").setAttribute("attribute", "key").setText("2")));
		// A new socket per request, closed once the reply arrives.
		try (SocketChannel sock = TestServer.connect(TestServer.BD)) {
			return TestServer.request(sock, root);
		}
	}

	@Test
	void socketAnnulmentAndObjection() throws Exception {
		// SCFETR004 and SCFETR006 go through the same checks, since both must store a note with
		// the invoice's totals.
		for (String driver : new String[] { "SCFETR004", "SCFETR006" }) {
			Element reply = socketNote(driver, invoice);
			assertEquals("SUCCESS", reply.getName(), reply.getChildText("message"));
			Element cude = reply.getChild("CUFE");
			// Only the SCFETR004 reply names the note document; for SCFETR006 the newest NCO
			// document is taken as the note just made.
			String note = driver.equals("SCFETR004") ? reply.getChildText("notedocument")
					: value("SELECT max(ndocumento) FROM documentos WHERE codigo_tipo = 'NCO'");
			// The reply's CUFE element holds the note number in numfac and the CUDE with a "CUDE:
			// " prefix that is removed before comparing.
			stored(note, cude.getChildText("numfac"), "2026-12-02 09:00:00", cude.getChildText("cufe").replace("CUDE: ", ""));
		}
		// The objection stored for the newest NCO document must keep the concepto "2" that
		// socketNote sent.
		assertEquals("2", value("SELECT concepto FROM conceptos_objecion WHERE ndocumento = CAST(? AS int)",
				value("SELECT max(ndocumento) FROM documentos WHERE codigo_tipo = 'NCO'")));
		// Invoice number "1" does not exist, so the annulment must answer with an ERROR element.
		assertEquals("ERROR", socketNote("SCFETR004", "1").getName());
	}

	@Test
	void unlockTheInvoiceNotWithABadToken() throws Exception {
		String locked = "SELECT bloqueado FROM documentos WHERE ndocumento = ?";
		JSONObject json = new JSONObject().put("ndocument", invoiceDocument);
		String[] answer = TestServer.post("/JSONUnlockElectronicDocument",
				json.put("apikey", TestServer.apikey(TestServer.BD, "otro-secreto-de-al-menos-32-caracteres!!")).toString());
		assertEquals("401 TokenInvalido t", answer[0] + " " + new JSONObject(answer[1]).getString("error") + " " + value(locked, invoiceDocument));
		// The same request with the valid apikey returns 200 and clears the lock ("f").
		answer = TestServer.post("/JSONUnlockElectronicDocument", json.put("apikey", TestServer.apikey()).toString());
		assertEquals("200 f", answer[0] + " " + value(locked, invoiceDocument));
	}
}
