/*
 * Checks that both listeners of the started server answer. An unknown driver sent over the socket
 * comes back as ERROR with the same id and a message naming the driver, and an unknown web path
 * gets 404. A CONNECT that names a database the settings lack is answered with an ERROR naming it,
 * here for a TRANSACTION with no driver.
 */
package server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.SocketChannel;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StartServerTest {

	@BeforeAll
	static void start() throws Exception {
		// TestServer.start does nothing after its first call, so every test class shares one
		// server.
		TestServer.start();
	}

	@Test
	void socketAndWebServersAnswer() throws Exception {
		try (SocketChannel sock = TestServer.connect(TestServer.BD)) {
			Element transaction = new Element("TRANSACTION");
			transaction.addContent(new Element("driver").setText("NOEXISTE"));
			transaction.addContent(new Element("id").setText("T1"));
			Element reply = TestServer.request(sock, transaction);
			assertEquals("ERROR", reply.getName());
			assertEquals("T1", reply.getChildText("id"));
			assertTrue(reply.getChildText("message").contains("NOEXISTE"));
		}
		HttpURLConnection web = (HttpURLConnection) new URL("http://127.0.0.1:" + TestServer.webPort + "/nada").openConnection();
		assertEquals(404, web.getResponseCode());
	}

	@Test
	void unknownDatabaseIsRefused() throws Exception {
		try (SocketChannel sock = TestServer.connect("otra")) {
			Element reply = TestServer.request(sock, new Element("TRANSACTION").addContent(new Element("id").setText("T2")));
			assertEquals("ERROR", reply.getName());
			assertTrue(reply.getChildText("message").contains("otra"));
		}
	}
}
