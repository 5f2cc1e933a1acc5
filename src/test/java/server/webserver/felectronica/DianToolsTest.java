package server.webserver.felectronica;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import common.misc.ZipElectronicDocument;
import server.TestServer;
import standin.dian.DianWebService;

/**
 * The DIAN tools server.SendBillSync (main: GetStatusZip; resolucion: GetNumberingRange) and
 * server.SendRequestWSDian, run in a child JVM as the README says, against the stand-in's HTTPS
 * listener on a loopback address of their own, with the envelopes of scripts/dian-tools.sh for an
 * invoice just sent.
 */
class DianToolsTest {

	static final String DIR = "target/dian-tools-test";

	/** What the tool printed, after it ended: a class's main, or a call that jshell runs (README). */
	static String run(String tool) throws Exception {
		String r = tool.endsWith(")") ? "-R" : "";
		Process p = new ProcessBuilder(System.getProperty("java.home") + (r.isEmpty() ? "/bin/java" : "/bin/jshell"), r + "-Djdk.net.hosts.file=" + DIR + "/dian-hosts",
				r + "-Djavax.net.ssl.trustStore=" + DIR + "/dian-trust.p12", r + "-Djavax.net.ssl.trustStorePassword=dian-standin",
				"--class-path", System.getProperty("java.class.path"), r.isEmpty() ? tool : "-").redirectErrorStream(true).start();
		if (!r.isEmpty()) {
			p.getOutputStream().write((tool + "\n").getBytes());
			p.getOutputStream().close();
		}
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), tool);
		return new String(p.getInputStream().readAllBytes());
	}

	@Test
	void toolsPrintAndSaveTheAnswerForTheInvoice() throws Exception {
		TestServer.start();
		DianWebService dian = TestServer.documentsData(1);
		ThreadLocalRandom r = ThreadLocalRandom.current();
		String address = "127." + r.nextInt(1, 255) + "." + r.nextInt(1, 255) + "." + r.nextInt(1, 255);
		Files.createDirectories(Path.of("/home/usuario"));
		// The tools' paths are fixed: one run at a time on this machine.
		try (RandomAccessFile lockFile = new RandomAccessFile("/home/usuario/.dian-tools-test.lock", "rw"); FileLock lock = lockFile.getChannel().lock()) {
			JSONObject reply = JSONInvoiceTest.post(200);
			String cufe = reply.getString("cufe");
			String file = TestServer.value("SELECT archivo FROM documentos_electronicos WHERE ndocumento = ?", reply.getString("xml").replace("/xml/fe/", ""));
			ProcessBuilder script = new ProcessBuilder("bash", "scripts/dian-tools.sh", cufe, ZipElectronicDocument.BASE + file, "900123456", "SW-1");
			script.environment().put("DIAN_TOOLS", DIR);
			script.environment().put("DIAN_ADDRESS", address);
			assertEquals(0, script.inheritIO().start().waitFor());
			dian.https(address, 443, DIR + "/dian-https.p12", "dian-standin");

			String answer = "<b:StatusCode>00</b:StatusCode><b:StatusDescription>Procesado Correctamente.</b:StatusDescription>";
			String out = run("server.SendBillSync");
			assertTrue(out.contains("si es multipart") && out.contains(answer) && out.contains("<b:XmlDocumentKey>" + cufe), out);
			assertTrue(Files.readString(Path.of("/home/usuario/firmadas/response_getstatuszip.xml")).contains("<b:XmlDocumentKey>" + cufe));
			out = run("server.SendRequestWSDian");
			assertTrue(out.contains(answer) && out.contains("<b:XmlDocumentKey>" + cufe), out);
			assertTrue(Files.readString(Path.of("/home/usuario/firmadas/ws_dian.xml")).contains("<b:XmlDocumentKey>" + cufe));
			out = run("new server.SendBillSync().resolucion()");
			assertTrue(out.contains("<b:OperationCode>100</b:OperationCode>") && out.contains("<c:Prefix>SETP</c:Prefix>"), out);
		} finally {
			dian.stop();
		}
		assertTrue(run("server.SendRequestWSDian").contains("Connection refused"));
	}
}
