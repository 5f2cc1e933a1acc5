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
		File expired = TestServer.certificate("-startdate", "-60d", "-validity", "30");
		CertificateException e = assertThrows(CertificateException.class, () -> validCertificate(expired));
		assertTrue(e.getMessage().contains("vencido"));
		assertEquals("firma", SignedDocument.validCertificate(TestServer.BD));
	}

	/** A comma inside a value of the certificate's subject, as in an organisation name, is part of it. */
	@Test
	void commaInTheSubject() throws Exception {
		File comma = TestServer.certificate("-validity", "365", "-dname", "CN=Pruebas,O=Servidor\\, FE S.A.S.,C=CO");
		assertEquals("firma", validCertificate(comma));
	}

	/** SignedDocument.validCertificate with settings that name the given certificate; the test settings come back after. */
	private static String validCertificate(File certificate) throws Exception {
		TestServer.start();
		File settings = File.createTempFile("certificado", ".xml");
		Files.writeString(settings.toPath(), "<server><database name='" + TestServer.BD + "' certfile='" + certificate
				+ "' certpassword='" + TestServer.CERTPASSWORD + "'/></server>");
		try {
			ServerConfigFileHandler.load(settings.getPath());
			return SignedDocument.validCertificate(TestServer.BD);
		} finally {
			ServerConfigFileHandler.load(TestServer.settings.getPath());
		}
	}
}
