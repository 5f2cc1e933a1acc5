package server.comunications;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.jdom.Document;
import org.jdom.Element;

import common.comunications.InfoSocket;
import common.misc.language.Language;
import common.misc.log.LogAdmin;
import common.misc.settings.ServerConfigFileHandler;
import server.businessrules.RunTransaction;
import server.businessrules.electronicdocuments.GetNumberingRange;
import server.webserver.rndc.RequestRNDC;

/**
 * The transaction server. Each client gets a thread that reads its messages (framed by
 * SocketWriterServer), and each request runs on its own thread, chosen by its root element:
 * {@code CONNECT} names the client's database ({@code <CONNECT><bd>name</bd></CONNECT>}; only an
 * unknown one is answered, with ERROR), {@code TRANSACTION} runs a RunTransaction, {@code RNDC}
 * a RequestRNDC, {@code <NUMBERING_RANGE><id/></NUMBERING_RANGE>} asks DIAN for the company's
 * numbering ranges (GetNumberingRange).
 */
public class SocketServer extends Thread {

	private final ServerSocketChannel server;

	public SocketServer(int port) throws IOException {
		super("socket-server");
		server = ServerSocketChannel.open();
		server.bind(new InetSocketAddress(port));
	}

	public int getPort() {
		return server.socket().getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	@Override
	public void run() {
		LogAdmin.setMessage("Servidor de transacciones en el puerto " + getPort(), 1);
		while (server.isOpen()) {
			try {
				SocketChannel sock = server.accept();
				new Thread(() -> serve(sock), "client-" + sock.getRemoteAddress()).start();
			} catch (IOException e) {
				if (server.isOpen()) {
					LogAdmin.setMessage("Error aceptando un cliente: " + e.getMessage(), 2);
				}
			}
		}
	}

	private void serve(SocketChannel sock) {
		try {
			Document doc;
			while ((doc = SocketWriterServer.reading(sock)) != null) {
				dispatch(doc.getRootElement(), sock);
			}
		} catch (Exception e) {
			LogAdmin.setMessage("Cliente desconectado: " + e.getMessage(), 2);
		} finally {
			InfoSocket.remove(sock);
			try {
				sock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void dispatch(Element root, SocketChannel sock) {
		switch (root.getName()) {
		case "CONNECT":
			String bd = root.getChildText("bd");
			if (ServerConfigFileHandler.existsDb(bd)) {
				InfoSocket.setBd(sock, bd);
			} else {
				RunTransaction.errorMessage(sock, root.getChildText("id"), Language.getWord("ERR_UNKNOWN_DB") + " " + bd);
			}
			break;
		case "TRANSACTION":
			new RunTransaction(root, sock).start();
			break;
		case "RNDC":
			new RequestRNDC(root, sock).start();
			break;
		case "NUMBERING_RANGE":
			new Thread(new GetNumberingRange(InfoSocket.getBd(sock), sock, root.getChildText("id"))).start();
			break;
		default:
			RunTransaction.errorMessage(sock, root.getChildText("id"), Language.getWord("ERR_UNKNOWN_REQUEST") + " " + root.getName());
		}
	}
}
