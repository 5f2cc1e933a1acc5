package server.webserver.felectronica;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.json.JSONObject;

import common.misc.log.LogAdmin;
import common.misc.settings.ServerConfigFileHandler;
import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import server.comunications.SocketWriterServer;

/**
 * The web side's client of the transaction server. It validates the apikeys of the JSON
 * services (HS256 JWT with the claims bd and login, signed with the configured secret), keeps one
 * socket to the transaction server for the web database, sends TRANSACTION documents on it and
 * turns each SUCCESS or ERROR reply into a NotifyTransactionEvent. A reply goes to the listener
 * that the sending thread registered before it set the transaction id with setIdmil.
 */
public class AuthFElectronica {

	private static final List<NotifyTransactionListener> listeners = new CopyOnWriteArrayList<>();
	private static final ThreadLocal<NotifyTransactionListener> current = new ThreadLocal<>();
	private static final Map<String, NotifyTransactionListener> pending = new ConcurrentHashMap<>();
	private static SocketChannel sock;
	/** How long a JSON service waits for the reply of its transaction, in milliseconds. */
	static long replyTimeout = 120000;

	public static Claims validToken(String apikey) {
		return Jwts.parser().setSigningKey(ServerConfigFileHandler.getSecret().getBytes(StandardCharsets.UTF_8))
				.parseClaimsJws(apikey).getBody();
	}

	/**
	 * Waits, holding ret's monitor, while the reply that notifyTransactionEvent puts into ret has
	 * not come, up to replyTimeout; a reply that came before the wait is not lost. Without a reply
	 * ret holds the 401 error.
	 */
	static void awaitReply(JSONObject ret, HttpServletResponse response) throws InterruptedException {
		long until = System.currentTimeMillis() + replyTimeout;
		while (ret.length() == 0 && System.currentTimeMillis() < until) {
			ret.wait(Math.max(1, until - System.currentTimeMillis()));
		}
		if (ret.length() == 0) {
			response.setStatus(401);
			ret.put("error", "sin respuesta del servidor de transacciones");
		}
	}

	public static void addNotifyTransactionListener(NotifyTransactionListener listener) {
		listeners.add(listener);
		current.set(listener);
	}

	public static void removeNotifyTransactionListener(NotifyTransactionListener listener) {
		listeners.remove(listener);
		current.remove();
		// A reply that comes after its request ended must not reach the listener's next request.
		pending.values().removeIf(listener::equals);
	}

	/** The id of the transaction that this thread sends next; its reply goes to this thread's listener. */
	public static void setIdmil(String idmil) {
		if (current.get() != null) {
			pending.put(idmil, current.get());
		}
	}

	public static void sendTransaction(Document doc) throws NotYetConnectedException {
		SocketWriterServer.writing(socket(), doc);
	}

	private static synchronized SocketChannel socket() throws NotYetConnectedException {
		if (sock == null || !sock.isOpen()) {
			try {
				sock = SocketChannel.open(new InetSocketAddress("127.0.0.1", ServerConfigFileHandler.getSocketPort()));
			} catch (IOException e) {
				LogAdmin.setMessage("Sin conexion con el servidor de transacciones: " + e.getMessage(), 2);
				throw new NotYetConnectedException();
			}
			Element connect = new Element("CONNECT").addContent(new Element("bd").setText(ServerConfigFileHandler.getDbWeb()));
			SocketWriterServer.writing(sock, new Document(connect));
			SocketChannel reading = sock;
			new Thread(() -> readReplies(reading), "auth-felectronica").start();
		}
		return sock;
	}

	private static void readReplies(SocketChannel sock) {
		try {
			Document doc;
			while ((doc = SocketWriterServer.reading(sock)) != null) {
				notifyReply(doc.getRootElement());
			}
		} catch (IOException | JDOMException e) {
			LogAdmin.setMessage("Conexion con el servidor de transacciones cerrada: " + e.getMessage(), 2);
		}
	}

	private static void notifyReply(Element reply) {
		String id = reply.getChildText("id");
		NotifyTransactionEvent event;
		if (reply.getName().equals("SUCCESS")) {
			Element cufe = reply.getChild("CUFE");
			// The note's stored document: the one an annulment stored, else the transaction's own.
			String note = reply.getChildText("notedocument");
			event = new NotifyTransactionEvent(AuthFElectronica.class, reply.getChildText("consecutive"), reply.getChildText("document"),
					note == null || note.isEmpty() ? reply.getChildText("document") : note,
					cufe == null ? null : cufe.getChildText("cufe").replaceFirst("^CU[FD]E: ", ""),
					cufe == null ? null : cufe.getChildText("qr"), reply.getChildText("processDate"));
		} else {
			event = new NotifyTransactionEvent(AuthFElectronica.class, reply.getChildText("message"), reply.getChildText("document"));
		}
		NotifyTransactionListener listener = id == null ? null : pending.remove(id);
		if (listener != null && listeners.contains(listener)) {
			listener.notifyTransactionEvent(event);
		} else {
			LogAdmin.setMessage("Respuesta sin solicitante: " + id + " " + reply.getChildText("message"), 1);
		}
	}
}
