/*
 * Tests the SCNMTR001 transaction, which signs one payroll file per worker, sends the files to a
 * DianWebService and stores the answers. Before each test, data() empties the payroll tables and
 * loads one company, one software row in environment 2 and two workers. It then starts the DIAN
 * service with the same software id, pin and NIT, and stop() shuts that service down after the
 * test. payroll() inserts a January payroll, and run() sends the transaction over a socket.
 * files() reparses each stored file and recomputes its totals and CUNE to compare with what the
 * server wrote.
 */
package server.businessrules.electronicdocuments.nomina;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.channels.SocketChannel;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import server.TestServer;
import server.webserver.felectronica.JSONInvoiceTest;
import server.businessrules.electronicdocuments.Crypto;
import standin.dian.DianWebService;

/** Electronic payroll (SCNMTR001, DocumentoPagoNE) sent to the DIAN stand-in. */
class DocumentoPagoNETest {

	/**
	 * Namespace of the NominaIndividual elements; text() and files() search by it.
	 */
	static final String NS = "urn:dian:gov:co:facturaelectronica:NominaIndividual";
	DianWebService dian;

	@BeforeEach
	void data() throws Exception {
		TestServer.start();
		// CASCADE lets the database also truncate tables that reference these, so each test starts
		// from empty payroll data. The software row carries id SW-NE and pin 54321, which files()
		// puts into the CUNE.
		TestServer.sql("TRUNCATE nominas, empleados, nominas_electronicas, respuestas_dian_nomina CASCADE; DELETE FROM empresa;"
				+ " INSERT INTO empresa (nit, dv, razon_social, direccion, codigo_municipio, codigo_departamento) VALUES ('900123456', '7', 'Empresa de Pruebas SAS', 'Calle 1', '05001', '05');"
				+ " DELETE FROM software_nomina; INSERT INTO software_nomina VALUES ('SW-NE', '54321', 2, 'https://vpfe-hab.dian.gov.co/WcfDianCustomerServices.svc', 'https://catalogo/searchqr?documentkey=');"
				+ " INSERT INTO empleados VALUES ('1020304050', 'T-01', '13', 'Pérez', 'Gomez', 'Ana', NULL, '01', '00', '05', '001', 'Carrera 5', 908526, '2', '2020-03-01', '47', 'Banco', 'Ahorro', '123'),"
				+ " ('1030405060', 'T-02', '13', 'Rojas', NULL, 'Luis', NULL, '01', '00', '05', '001', 'Calle 9', 1300000, '1', '2023-06-01', '10', NULL, NULL, NULL)");
		// The service holds the same id, pin and NIT, so it accepts CUNEs built with pin 54321;
		// cuneOfAnotherPinIsRefused replaces it with one that holds another pin.
		dian = TestServer.dian("<dian><software id='SW-NE' pin='54321' nit='900123456'/></dian>");
	}

	@AfterEach
	void stop() {
		dian.stop();
	}

	/** A payroll document of January: worker 1 with overtime, a paid leave and a loan; worker 2 with basic pay, transport aid, dotacion, cesantias, an auxilio and a withholding. */
	static void payroll(int ndocumento, int consecutivo) throws Exception {
		TestServer.sql("INSERT INTO nominas VALUES (?, 'NE', '5', '2025-01-01', '2025-01-31', 'Nomina de enero')", ndocumento);
		TestServer.sql("INSERT INTO nominas_fechas_pago VALUES (?, '2025-01-31')", ndocumento);
		// Worker 1 gets consecutivo and worker 2 gets consecutivo + 1; files() relies on that
		// order when it reads rows ordered by consecutivo.
		TestServer.sql("INSERT INTO nominas_empleados (ndocumento, nitcc, consecutivo, tiempo_laborado, dias_trabajados, sueldo_trabajado, auxilio_transporte, dotacion, pago_cesantias, porcentaje_cesantias, retencion_fuente) VALUES "
				+ "(?, '1020304050', ?, '1795', 30, 908526, 106454, NULL, NULL, NULL, NULL), (?, '1030405060', ?, '245', 30, 1300000, 162000, 50000, 150000.50, 12, 20000)", ndocumento, consecutivo, ndocumento, consecutivo + 1);
		TestServer.sql("INSERT INTO nominas_conceptos (ndocumento, nitcc, tipo, valor_s) VALUES (?, '1030405060', 'Auxilio', 80000)", ndocumento);
		TestServer.sql("INSERT INTO nominas_horas VALUES (?, '1020304050', 'HED', 10, 25, 12345.67)", ndocumento);
		TestServer.sql("INSERT INTO nominas_ausencias VALUES (?, '1020304050', 'LicenciaR', '2025-01-20', '2025-01-21', 2, NULL, 8765.43)", ndocumento);
		TestServer.sql("INSERT INTO nominas_conceptos (ndocumento, nitcc, tipo, descripcion, valor_s) VALUES (?, '1020304050', 'Libranza', 'Prestamo', 150000)", ndocumento);
		TestServer.sql("INSERT INTO nominas_aportes (ndocumento, nitcc, tipo, porcentaje, deduccion) VALUES (?, '1020304050', 'Salud', 4, 36341.04), "
				+ "(?, '1020304050', 'FondoPension', 4, 36341.04), (?, '1030405060', 'Salud', 4, 52000), (?, '1030405060', 'FondoPension', 4, 52000)", ndocumento, ndocumento, ndocumento, ndocumento);
	}

	static Element run(String driver, String ndocumento) throws Exception {
		// The transaction id is N plus the document number; the packages carry, in order, the type
		// NE, the document number and the generation date-time.
		Element t = new Element("TRANSACTION").addContent(new Element("driver").setText(driver)).addContent(new Element("id").setText("N" + ndocumento));
		for (String field : new String[] { "NE", ndocumento, "2025-01-31 18:00:00" }) {
			t.addContent(new Element("package").addContent(new Element("field").setText(field)));
		}
		// The socket is closed after the single request, whatever the reply.
		try (SocketChannel sock = TestServer.connect(TestServer.BD)) {
			return TestServer.request(sock, t);
		}
	}

	/**
	 * Checks the signed file of each worker: its totals are the sums of its items to the cent
	 * (1036091.10 lands just above in doubles) and ComprobanteTotal their difference, and its CUNE
	 * is the SHA-384 of number, date, time, totals, employer NIT, worker, TipoXML 102, pin and
	 * environment; worker 2 has one Auxilio, worker 1 an accented surname, and PeriodoNomina is the stored period.
	 */
	static void files(int ndocumento, String ambiente, int consecutivo) throws Exception {
		// Each row holds the NIT, devengados, deducciones, comprobante and surname. Worker 1:
		// 908526 + 106454 + 12345.67 + 8765.43 = 1036091.10; 36341.04 × 2 + 150000 = 222682.08;
		// the difference is 813409.02. Worker 2: 1300000 + 162000 + 50000 + 150000.50 + 80000 =
		// 1742000.50; 52000 × 2 + 20000 = 124000.00.
		String[][] expected = { { "1020304050", "1036091.10", "222682.08", "813409.02", "Pérez" }, { "1030405060", "1742000.50", "124000.00", "1618000.50", "Rojas" } };
		List<String> stored = TestServer.rows("SELECT archivo, cune, total FROM nominas_electronicas WHERE ndocumento = ? ORDER BY consecutivo", ndocumento);
		assertEquals(2, stored.size());
		for (int i = 0; i < 2; i++) {
			// TestServer.rows joins a row's columns with spaces, so split(" ") yields the file,
			// CUNE and total, provided that none of them contains a space.
			String[] row = stored.get(i).split(" ");
			org.w3c.dom.Document xml = JSONInvoiceTest.parse(row[0]);
			org.w3c.dom.Element info = (org.w3c.dom.Element) xml.getElementsByTagNameNS(NS, "InformacionGeneral").item(0);
			assertEquals(1, xml.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").getLength());
			// The index doubles as the expected count: worker 1 has no Auxilio and worker 2 has
			// one.
			assertEquals(i, xml.getElementsByTagNameNS(NS, "Auxilio").getLength());
			assertEquals(expected[i][4], ((org.w3c.dom.Element) xml.getElementsByTagNameNS(NS, "Trabajador").item(0)).getAttribute("PrimerApellido"));
			assertEquals(TestServer.value("SELECT periodo FROM nominas WHERE ndocumento = ?", ndocumento), info.getAttribute("PeriodoNomina"));
			// The three totals are joined with no separator, in the same order they take inside
			// the CUNE string.
			String totals = expected[i][1] + expected[i][2] + expected[i][3];
			assertEquals(totals, text(xml, "DevengadosTotal") + text(xml, "DeduccionesTotal") + text(xml, "ComprobanteTotal"));
			// The number is NE followed by consecutivo + i; for example, in the first test worker
			// 2 is NE2.
			String cune = Crypto.toSha384("NE" + (consecutivo + i) + info.getAttribute("FechaGen") + info.getAttribute("HoraGen") + totals + "900123456" + expected[i][0] + "102" + "54321" + ambiente);
			assertEquals(cune, info.getAttribute("CUNE"));
			assertEquals(cune, row[1]);
			assertEquals(expected[i][3], row[2]);
		}
	}

	static String text(org.w3c.dom.Document xml, String name) {
		return xml.getElementsByTagNameNS(NS, name).item(0).getTextContent();
	}

	@Test
	void payrollIsSignedSentAndAnsweredInBothEnvironments() throws Exception {
		payroll(8001, 1);
		// The period is changed after the insert, so PeriodoNomina must come from the stored row
		// and not from a fixed value.
		TestServer.sql("UPDATE nominas SET periodo = '4' WHERE ndocumento = 8001");
		Element reply = run("SCNMTR001", "8001");
		assertEquals("SUCCESS", reply.getName());
		assertEquals("8001", reply.getChildText("document"));
		// The reply names the last worker's document, NE2, and the next check ties its CUFE to the
		// CUNE stored for consecutivo 2.
		assertEquals("NE2", reply.getChild("CUFE").getChildText("numfac"));
		files(8001, "2", 1);
		assertEquals(reply.getChild("CUFE").getChildText("cufe"), TestServer.rows("SELECT cune FROM nominas_electronicas WHERE consecutivo = 2").get(0));
		// test environment: SendTestSetAsync, then the answer of GetStatusZip is stored
		assertEquals(List.of("00 1 1020304050", "00 2 1030405060"), TestServer.rows("SELECT codigo, consecutivo, nitcc FROM respuestas_dian_nomina WHERE ndocumento = '8001' ORDER BY id"));

		// Environment 1 changes the last character of the CUNE and the call used: the second
		// stored answer holds SendNominaSyncResponse.
		TestServer.sql("UPDATE software_nomina SET id_ambiente = 1");
		// Consecutivo 3 gives NE3 and NE4, clear of the NE1 and NE2 already sent.
		payroll(8002, 3);
		assertEquals("SUCCESS", run("SCNMTR001", "8002").getName());
		files(8002, "1", 3);
		List<String> answers = TestServer.rows("SELECT codigo, xml FROM respuestas_dian_nomina WHERE ndocumento = '8002' ORDER BY id");
		assertEquals(2, answers.size());
		assertTrue(answers.get(1).matches("(?s)00 .*SendNominaSyncResponse.*"), answers.get(1));

		// Document 9999 was never inserted, so the server must answer ERROR and name the nominas
		// table.
		Element missing = run("SCNMTR001", "9999");
		assertEquals("ERROR", missing.getName());
		assertTrue(missing.getChildText("message").contains("nominas"), missing.getChildText("message"));
	}

	/** DIAN that holds another pin refuses the CUNE; its answer is stored and the reply names no document sent. */
	@Test
	void cuneOfAnotherPinIsRefused() throws Exception {
		dian.stop();
		// With pin 11111 the service computes a different CUNE than the server's, which was built
		// with 54321.
		dian = TestServer.dian("<dian><software id='SW-NE' pin='11111' nit='900123456'/></dian>");
		payroll(8003, 5);
		Element reply = run("SCNMTR001", "8003");
		// No document was accepted, so the reply's cufe is empty.
		assertEquals("", reply.getChild("CUFE").getChildText("cufe"));
		List<String> answers = TestServer.rows("SELECT codigo, xml FROM respuestas_dian_nomina WHERE ndocumento = '8003'");
		assertEquals(2, answers.size());
		// The first stored answer carries code 99 and the CUNE rule.
		assertTrue(answers.get(0).matches("(?s)99 .*Regla: CUNE, .*"), answers.get(0));
	}
}
