package server.comunications;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import common.misc.log.LogAdmin;

/**
 * The framing of the transaction socket, used by both ends: each message is one UTF-8 XML
 * document followed by one 0 byte.
 */
public class SocketWriterServer {

	private static final byte END = 0;
	/** Bytes read past the end of a message, kept for the next read on the same socket. */
	private static final Map<SocketChannel, ByteArrayOutputStream> pending = new ConcurrentHashMap<>();

	/** Writes one message; writes from several threads to one socket do not interleave. */
	public static void writing(SocketChannel sock, Document doc) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new XMLOutputter(Format.getCompactFormat().setEncoding("UTF-8")).output(doc, out);
			out.write(END);
			ByteBuffer buffer = ByteBuffer.wrap(out.toByteArray());
			synchronized (sock) {
				while (buffer.hasRemaining()) {
					sock.write(buffer);
				}
			}
		} catch (IOException e) {
			LogAdmin.setMessage("No se pudo escribir en el socket: " + e.getMessage(), 2);
		}
	}

	/** Reads the next message, or returns null when the other end has closed the socket. */
	public static Document reading(SocketChannel sock) throws IOException, JDOMException {
		ByteArrayOutputStream message = pending.computeIfAbsent(sock, s -> new ByteArrayOutputStream());
		ByteBuffer buffer = ByteBuffer.allocate(8192);
		while (true) {
			byte[] data = message.toByteArray();
			for (int i = 0; i < data.length; i++) {
				if (data[i] == END) {
					message.reset();
					message.write(data, i + 1, data.length - i - 1);
					SAXBuilder builder = new SAXBuilder();
					builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					return builder.build(new ByteArrayInputStream(data, 0, i));
				}
			}
			buffer.clear();
			if (sock.read(buffer) < 0) {
				pending.remove(sock);
				return null;
			}
			message.write(buffer.array(), 0, buffer.position());
		}
	}
}
