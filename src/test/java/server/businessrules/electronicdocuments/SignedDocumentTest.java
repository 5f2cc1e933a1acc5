package server.businessrules.electronicdocuments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertificateException;

import org.junit.jupiter.api.Test;

import common.misc.settings.ServerConfigFileHandler;
import server.TestServer;

class SignedDocumentTest {

	/** An expired signing certificate stops signing; the test settings' certificate passes. */
	@Test
	void expiredCertificateIsRefused() throws Exception {
		TestServer.start();
		File expired = TestServer.certificate("-startdate", "-60d", "-validity", "30");
		File settings = File.createTempFile("vencido", ".xml");
		Files.writeString(settings.toPath(), "<server><database name='" + TestServer.BD + "' certfile='" + expired
				+ "' certpassword='" + TestServer.CERTPASSWORD + "'/></server>");
		try {
			ServerConfigFileHandler.load(settings.getPath());
			CertificateException e = assertThrows(CertificateException.class, () -> SignedDocument.validCertificate(TestServer.BD));
			assertTrue(e.getMessage().contains("vencido"));
		} finally {
			ServerConfigFileHandler.load(TestServer.settings.getPath());
		}
		assertEquals("firma", SignedDocument.validCertificate(TestServer.BD));
	}

	/** A comma inside a value of the certificate's subject, as in an organisation name, is part of it. */
	@Test
	void commaInTheSubject() throws Exception {
		TestServer.start();
		File comma = TestServer.certificate("-validity", "365", "-dname", "CN=Pruebas,O=Servidor\\, FE S.A.S.,C=CO");
		File settings = File.createTempFile("coma", ".xml");
		Files.writeString(settings.toPath(), "<server><database name='" + TestServer.BD + "' certfile='" + comma
				+ "' certpassword='" + TestServer.CERTPASSWORD + "'/></server>");
		try {
			ServerConfigFileHandler.load(settings.getPath());
			assertEquals("firma", SignedDocument.validCertificate(TestServer.BD));
		} finally {
			ServerConfigFileHandler.load(TestServer.settings.getPath());
		}
	}
}
