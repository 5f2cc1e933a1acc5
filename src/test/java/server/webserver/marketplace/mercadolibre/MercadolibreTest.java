/*
 * Runs the MercadoLibre integration with the driver classes found on the classpath: the
 * authorization URL and the token file, the OAuth return path, and the notification endpoint.
 * startApart() starts and stops a second server in a child-first class loader, so its static state
 * is separate from the running TestServer and the driver classes can be hidden. Its captured
 * console output is what the start tests check.
 */
package server.webserver.marketplace.mercadolibre;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import server.StartServer;
import server.TestServer;

/**
 * MercadoLibre through the stand-in driver: the token at the start and on the OAuth return path,
 * the notifications, and the start without the driver.
 */
class MercadolibreTest {

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	@Test
	void tokenAtTheStartAndWithTheCodeOfTheReturnPath() throws Exception {
		String log = startApart(true);
		// The authorization URL built from the settings, with the redirect_uri URL-encoded, must
		// be logged at start.
		assertTrue(log.contains("http://127.0.0.1/auth?response_type=code&client_id=123&redirect_uri=http%3A%2F%2F127.0.0.1"), log);
		assertTrue(log.contains("Generando tokenoauth de mercadolibre"), log);
		assertEquals(200, web("/mercadolibre/oauth?code=TG-77").getResponseCode());
		// The driver keeps the received code as the token, so the token file must hold exactly the
		// code passed to the return path.
		assertEquals("TG-77", Files.readString(TestServer.MELI_TOKEN));
	}

	@Test
	void notificationAnswers200AndTheDriverRecordsIt() throws Exception {
		// Deletes any earlier file so that an old record cannot satisfy the check below.
		Files.deleteIfExists(TestServer.MELI_NOTIFICATIONS);
		HttpURLConnection post = web("/mercadolibre/notifications");
		post.setDoOutput(true);
		post.getOutputStream().write("{\"topic\":\"orders_v2\",\"resource\":\"/orders/2001\"}".getBytes(StandardCharsets.UTF_8));
		assertEquals(200, post.getResponseCode());
		String line = "topic=orders_v2 resource=/orders/2001\n";
		// Waits up to 50 × 100 ms = 5 s for the exact line, since the file may be written after
		// the 200 response.
		for (int i = 0; i < 50 && !(Files.exists(TestServer.MELI_NOTIFICATIONS) && Files.readString(TestServer.MELI_NOTIFICATIONS).equals(line)); i++) {
			Thread.sleep(100);
		}
		assertEquals(line, Files.readString(TestServer.MELI_NOTIFICATIONS));
	}

	@Test
	void withoutTheDriverTheProgramStartsAndSaysSo() throws Exception {
		assertTrue(startApart(false).contains("Componente de mercadolibre no encontrado"));
	}

	private static HttpURLConnection web(String path) throws Exception {
		return (HttpURLConnection) new URL("http://127.0.0.1:" + TestServer.webPort + path).openConnection();
	}

	/** Starts and stops the program in a class loader of its own, with or without the driver; returns what it printed. */
	private static String startApart(boolean driver) throws Exception {
		// The directory or jar holding the server classes, which the separate loader defines anew.
		URL classes = StartServer.class.getProtectionDomain().getCodeSource().getLocation();
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Child-first: classes found under that location are defined by this loader, and
		// everything else is delegated to the test's loader.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, MercadolibreTest.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				synchronized (getClassLoadingLock(name)) {
					// Checked before any lookup, so without the driver even the parent's copy of
					// the com.mercadolibre classes stays hidden and the server sees them as
					// missing.
					if (!driver && name.startsWith("com.mercadolibre.")) {
						throw new ClassNotFoundException(name);
					}
					Class<?> c = findLoadedClass(name);
					// findResource searches only this loader's URL, so library classes outside it
					// fall through to the parent.
					if (c == null && findResource(name.replace('.', '/') + ".class") != null) {
						c = findClass(name);
					}
					return c != null ? c : super.loadClass(name, resolve);
				}
			}
		}) {
			// Autoflush keeps every println in the buffer; the original stream is restored in
			// finally even if start fails.
			System.setOut(new PrintStream(log, true));
			Class<?> start = loader.loadClass(StartServer.class.getName());
			// Two fresh free ports keep this server from clashing with the one TestServer already
			// runs; start is called through reflection because StartServer is a different class in
			// this loader.
			Object server = start.getMethod("start", String.class).invoke(null, TestServer.settings(TestServer.freePort(), TestServer.freePort()));
			start.getMethod("stop").invoke(server);
		} finally {
			System.setOut(out);
		}
		return log.toString();
	}
}
