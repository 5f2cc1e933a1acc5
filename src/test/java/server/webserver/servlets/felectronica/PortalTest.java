/*
 * Drives the customer portal over HTTP after a /SignIn that sets a session cookie, which the
 * default CookieManager installed in setup keeps. Setup inserts three customers with a unique
 * numeric suffix, their invoices, electronic rows for 2025 only, withholdings and one XML file.
 * The tests then check invoice lookup by number and by dates, the zip download and its log row,
 * the password change, and the yearly withholding certificate PDF.
 */
package server.webserver.servlets.felectronica;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import common.misc.ZipElectronicDocument;
import server.TestServer;

/** The customer portal through the web server, signed in with a session cookie. */
class PortalTest {

	// Customers of this run: A with invoices SETP<n>1 and SETP<n>2, SETP<n>4 of 2024 and SETP<n>5 of 2025-12-31
	// (withholdings: 1 100, 5 23.45, 4 777.77), B with SETP<n>3 (555.55), C for the password change.
	static final String N = String.valueOf(System.currentTimeMillis() % 1000000), A = "81" + N, B = "82" + N, C = "83" + N;

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
		// Installing a default CookieManager makes HttpURLConnection keep and resend the session
		// cookie, which get() relies on; each later signIn replaces the session.
		CookieHandler.setDefault(new CookieManager());
		for (String nit : new String[] { A, B, C }) {
			// Every customer starts with the password clave.
			TestServer.sql("INSERT INTO terceros (nit, nombre1, razon_social, clave) VALUES (?, 'Cliente', '', 'clave')", nit);
		}
		// The date range test relies on invoice 2 being at 18:00 on 2025-03-20 and the certificate
		// test on invoice 5 being at 18:00 on 2025-12-31.
		TestServer.sql("INSERT INTO documentos (codigo_tipo, prefijo, numero, fecha, nit_tercero, total) VALUES "
				+ "('FV', 'SETP', ?, '2025-03-10 09:00', ?, 1000), ('FV', 'SETP', ?, '2025-03-20 18:00', ?, 2000), "
				+ "('FV', 'SETP', ?, '2025-03-15', ?, 3000), ('FV', 'SETP', ?, '2024-06-01', ?, 4000), ('FV', 'SETP', ?, '2025-12-31 18:00', ?, 1000)",
				N + "1", A, N + "2", A, N + "3", B, N + "4", A, N + "5", A);
		// Only 2025 invoices of A and B get electronic rows, with cufe "cufe" plus the number and
		// file "prueba/fv" plus the number plus ".xml"; invoice 4 of 2024 gets none.
		TestServer.sql("INSERT INTO documentos_electronicos (ndocumento, cufe, archivo) SELECT ndocumento, 'cufe' || numero, 'prueba/fv' || numero || '.xml' "
				+ "FROM documentos WHERE nit_tercero IN (?, ?) AND fecha >= '2025-01-01'", A, B);
		// Withholdings are joined by invoice number: 100 on 1, 23.45 on 5, 555.55 on 3 (B) and
		// 777.77 on 4 (2024).
		TestServer.sql("INSERT INTO retenciones_documento (ndocumento, valor_retencion, valor_base, porcentaje, descripcion) SELECT d.ndocumento, "
				+ "r.valor, 1000, 2.5, 'Retención en la fuente' FROM documentos d JOIN (VALUES (?, 100), (?, 23.45), (?, 555.55), (?, 777.77)) r (numero, valor) "
				+ "ON r.numero = d.numero", N + "1", N + "5", N + "3", N + "4");
		Files.createDirectories(Path.of(ZipElectronicDocument.BASE, "prueba"));
		// Only invoice 1 gets a file on disk, the one the zip test downloads.
		Files.writeString(Path.of(ZipElectronicDocument.BASE, "prueba/fv" + N + "1.xml"), "<Invoice>SETP" + N + "1</Invoice>");
	}

	static String signIn(String nit, String password) throws Exception {
		// Returns only the HTTP status, "200" or "401".
		return TestServer.post("/SignIn", "id=" + nit + "&password=" + password)[0];
	}

	static byte[] get(String path) throws Exception {
		HttpURLConnection web = (HttpURLConnection) new URL("http://127.0.0.1:" + TestServer.webPort + path).openConnection();
		// Fails the test at once on any status other than 200, so callers get only successful
		// bodies.
		assertEquals(200, web.getResponseCode());
		return web.getInputStream().readAllBytes();
	}

	@Test
	void signInAndInvoiceByNumber() throws Exception {
		assertEquals("401", signIn(A, "otra"));
		assertEquals("200", signIn(A, "clave"));
		String page = new String(get("/DownloadEfacturaWithNumber?number=SETP" + N + "1"), StandardCharsets.UTF_8);
		// The total 1000 must appear formatted as 1,000.00.
		assertTrue(page.contains("cufe" + N + "1") && page.contains("1,000.00") && !page.contains("no existe"));
		page = new String(get("/DownloadEfacturaWithNumber?number=SETP" + N + "3"), StandardCharsets.UTF_8);
		// Invoice 3 belongs to B, so for A it must show as not existing and its CUFE must not
		// leak.
		assertTrue(page.contains("no existe") && !page.contains("cufe" + N + "3"));
	}

	@Test
	void invoicesBetweenDates() throws Exception {
		signIn(A, "clave");
		String page = new String(get("/DownloadEfacturaWithDates?desde=2025-03-01&hasta=2025-03-20"), StandardCharsets.UTF_8);
		// Invoice 2 at 18:00 on the end date 2025-03-20 is listed, so the hasta bound covers that
		// whole day.
		assertTrue(page.contains("cufe" + N + "1") && page.contains("cufe" + N + "2"));
		// B's invoice 3 of 2025-03-15 is inside the range but must not be listed for A.
		assertFalse(page.contains("cufe" + N + "3") || page.contains("no existe"));
	}

	@Test
	void zipHoldsTheXmlAndIsLogged() throws Exception {
		signIn(A, "clave");
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(get("/DownloadEfacturaZip?number=SETP" + N + "1")));
		ZipEntry entry = zip.getNextEntry();
		assertEquals("fv" + N + "1.xml", entry.getName());
		assertEquals("<Invoice>SETP" + N + "1</Invoice>", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
		// Exactly one download row for A and that number within the last minute.
		assertEquals("1", TestServer.value("SELECT count(*) FROM descargas_portal WHERE nit = ? AND numero = ? AND fecha > now() - interval '1 minute'", A, "SETP" + N + "1"));
	}

	@Test
	void changePassword() throws Exception {
		signIn(C, "clave");
		// A wrong current password is refused and leaves the password unchanged.
		assertTrue(TestServer.post("/ChangePassword", "apassword=otra&password=nueva")[1].contains("no es correcta"));
		assertTrue(TestServer.post("/ChangePassword", "apassword=clave&password=nueva")[1].contains("fue cambiada"));
		// C is used only here, so changing its password does not affect the other tests.
		assertEquals("401", signIn(C, "clave"));
		assertEquals("200", signIn(C, "nueva"));
	}

	@Test
	void yearlyCertificateOfTheCustomer() throws Exception {
		// For 2025, A's total is 100 + 23.45 = 123.45 (invoices 1 and 5) and B's is 555.55; each
		// must not show the other's amount, and the 777.77 of 2024 must appear for neither.
		for (String[] customer : new String[][] { { A, "123.45", "555.55" }, { B, "555.55", "123.45" } }) {
			signIn(customer[0], "clave");
			try (PDDocument pdf = Loader.loadPDF(get("/DownloadCertificate?year=2025"))) {
				String text = new PDFTextStripper().getText(pdf);
				assertTrue(text.contains(customer[0]) && text.contains("Retención en la fuente") && text.contains(customer[1]), text);
				assertFalse(text.contains(customer[2]) || text.contains("777.77"), text);
			}
		}
	}
}
