/*
 * Sends RNDC transactions over the server's socket and checks the answers against a local RNDC web
 * service started with the test user and password. Setup resets the company and the RNDC tables
 * and inserts third parties, two vehicles, two remesas and two manifiestos, with manifiesto 2001
 * holding remesa 1001. The parameterized rows run in source order and depend on one another: they
 * register, then complete or annul, and an export repeated on the same manifiesto is refused. The
 * other test swaps the service for one with a wrong password and restores it afterwards.
 */
package server.webserver.rndc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.channels.SocketChannel;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import rndc.WebServiceRNDC;
import server.TestServer;
import server.comunications.SocketWriterServer;

/** The RNDC processes over the transaction socket, against the RNDC stand-in. */
@Timeout(60)
class RequestRNDCTest {

	/**
	 * The running RNDC service, replaced by incompleteRequestAndWrongPassword() and restarted
	 * there with the right password.
	 */
	static WebServiceRNDC rndc;

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
		rndc = WebServiceRNDC.start(TestServer.rndcPort, TestServer.RNDC_USER, TestServer.RNDC_PASSWORD);
		// One set of remesa column values shared by remesas 1001 and 1002, so they differ only in
		// their number.
		String remesa = "true,'G','0','1','Arroz blanco','009880','12000','1','N','800111222','C','1020304050','2','2026-12-20','08:00','2','0','2',"
				+ "'2026-12-21','16:00','2','0','Ninguna','E','POL-123','860002400','2027-06-30','2026-12-20','07:00','2026-12-20','07:30','2026-12-20','09:30'";
		// One set of manifiesto column values shared by manifiestos 2001 and 2002.
		String manifiesto = "true,'G','2026-12-20','11001000','05001000','N','800111222','ABC123','C','79111222',NULL,NULL,'0','500000','05001000','2026-12-30','E','E','SI','Ninguna'";
		// Vehicle XYZ999 has a NULL num_soat (the column the last row later sets), which gives the
		// "falta la variable NUMSEGUROSOAT" refusal; only manifiesto 2001 is linked to a remesa,
		// 1001, with 12500000.
		TestServer.sql("DELETE FROM empresa; INSERT INTO empresa (nit, dv) VALUES ('900123456', '7');"
				+ " TRUNCATE rndc_manifiesto_remesa, rndc_manifiesto, rndc_remesa, rndc_vehiculo, rndc_tercero;"
				+ " INSERT INTO rndc_tercero VALUES ('800111222','N','Comercializadora Andina SAS',NULL,NULL,'6015550101','Calle 10 # 20-30','11001',NULL,NULL,NULL),"
				+ " ('1020304050','C','Ana','Rojas',NULL,'3105550102','Carrera 7 # 8-9','05001',NULL,NULL,NULL),"
				+ " ('79111222','C','Pedro','Perez','Gomez','3005550103','Avenida 1 # 2-3','76001','C2','79111222','2027-05-31');"
				+ " INSERT INTO rndc_vehiculo VALUES ('ABC123','3S2','12','345','2019','1','14000','7','2','C','79111222','C','79111222','1234567','2027-01-31','860002400'),"
				+ " ('XYZ999','2','12','345','2015','1','9000','7','2','C','79111222','C','79111222',NULL,'2027-01-31','860002400');"
				+ " INSERT INTO rndc_remesa VALUES ('1001'," + remesa + "), ('1002'," + remesa + ");"
				+ " INSERT INTO rndc_manifiesto VALUES ('2001'," + manifiesto + "), ('2002'," + manifiesto + ");"
				+ " INSERT INTO rndc_manifiesto_remesa VALUES ('2001', '1001', 12500000)");
	}

	static Element rndc(String id, String proceso, String arg) {
		Element root = new Element("RNDC").addContent(new Element("idtipo").setText("1"));
		// A null process leaves idproceso out, which is how the test builds a request that gets no
		// reply.
		if (proceso != null) {
			root.addContent(new Element("idproceso").setText(proceso));
		}
		root.addContent(new Element("idtransaction").setText(id));
		return root.addContent(new Element("subargs").addContent(new Element("arg").setText(arg)));
	}

	/**
	 * In order: each process answered by the registry, with what it stored (check: a query of the
	 * stored id or QR data), or refused (check: the registry's text).
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"SUCCESS | 11 | 79111222 | | ",
			"SUCCESS | 12 | ABC123 | | ",
			"SUCCESS | 1 | 1001 | | SELECT radicado_info_carga FROM rndc_remesa WHERE numero = '1001'",
			"SUCCESS | 3 | 1001 | | SELECT radicado_remesa FROM rndc_remesa WHERE numero = '1001'",
			"SUCCESS | 3 | 1002 | | SELECT radicado_remesa FROM rndc_remesa WHERE numero = '1002'",
			"SUCCESS | 4 | 2001 | | SELECT seguridadqr FROM rndc_manifiesto WHERE numero = '2001' AND radicado_manifiesto IS NOT NULL",
			"SUCCESS | 5 | 1001 | | SELECT cumplido_remesa FROM rndc_remesa WHERE numero = '1001'",
			"SUCCESS | 6 | 2001 | | SELECT cumplido_manifiesto FROM rndc_manifiesto WHERE numero = '2001'",
			"SUCCESS | 9 | 1002 | UPDATE rndc_remesa SET estado = false WHERE numero = '1002' | SELECT radicado_anula_remesa FROM rndc_remesa WHERE numero = '1002'",
			"SUCCESS | 4 | 2002 | | SELECT seguridadqr FROM rndc_manifiesto WHERE numero = '2002' AND radicado_manifiesto IS NOT NULL",
			"ERROR | 4 | 2001 | | ya estaba exportada",
			"SUCCESS | 32 | 2002 | UPDATE rndc_manifiesto SET estado = false WHERE numero = '2002' | SELECT radicado_anula_manifiesto FROM rndc_manifiesto WHERE numero = '2002'",
			"ERROR | 12 | XYZ999 | | falta la variable NUMSEGUROSOAT",
			"ERROR | 12 | XYZ999 | UPDATE rndc_vehiculo SET num_soat = '7654321', ven_soat = NULL WHERE placa = 'XYZ999' | falta la variable FECHAVENCIMIENTOSOAT" })
	void process(String expected, String proceso, String arg, String before, String check) throws Exception {
		// Blank CSV fields arrive as null; a before statement prepares the row, for example
		// setting estado false so that an annulment is sent.
		if (before != null) {
			TestServer.sql(before);
		}
		try (SocketChannel sock = TestServer.connect(TestServer.BD)) {
			// The transaction id is "P" plus the process number, such as P4, and the reply must
			// echo it.
			Element reply = TestServer.request(sock, rndc("P" + proceso, proceso, arg));
			assertEquals(expected, reply.getName(), reply.getChildText("message"));
			if (expected.equals("ERROR")) {
				// For refusals the check column holds text that the registry's message must
				// contain, such as "ya estaba exportada" for the second export of 2001.
				assertTrue(reply.getChildText("message").contains(check), reply.getChildText("message"));
			} else if (check != null) {
				assertEquals("P" + proceso, reply.getChildText("id"));
				// The check query reads the identifier or QR data stored for the document; a NULL
				// result means the process stored nothing.
				String stored = TestServer.value(check);
				assertNotNull(stored);
				// When the reply has a qr element, it must contain the stored value.
				assertTrue(reply.getChild("qr") == null || reply.getChildText("qr").contains(stored));
			}
		}
	}

	/** A request without idproceso gets no reply; the next one, with a wrong password, is refused. */
	@Test
	void incompleteRequestAndWrongPassword() throws Exception {
		rndc.stop();
		// Same port and user, but the wrong password "otra", so the registry refuses the next
		// call.
		WebServiceRNDC other = WebServiceRNDC.start(TestServer.rndcPort, TestServer.RNDC_USER, "otra");
		try (SocketChannel sock = TestServer.connect(TestServer.BD)) {
			// Written without reading: the incomplete R0 gets no reply, so the next reply on this
			// socket must belong to R1.
			SocketWriterServer.writing(sock, new Document(rndc("R0", null, "79111222")));
			Element reply = TestServer.request(sock, rndc("R1", "11", "79111222"));
			assertEquals("R1", reply.getChildText("id"));
			assertTrue(reply.getChildText("message").contains("usuario o clave"), reply.getChildText("message"));
		} finally {
			other.stop();
			// Restarts the service with the right password so that later tests still find it.
			rndc = WebServiceRNDC.start(TestServer.rndcPort, TestServer.RNDC_USER, TestServer.RNDC_PASSWORD);
		}
	}
}
