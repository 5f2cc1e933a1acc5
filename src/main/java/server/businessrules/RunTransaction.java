package server.businessrules;

import java.nio.channels.SocketChannel;

import org.jdom.Document;
import org.jdom.Element;

import common.comunications.InfoSocket;
import common.misc.language.Language;
import common.misc.log.LogAdmin;
import server.comunications.ErrorXML;
import server.comunications.SocketWriterServer;
import server.database.sql.QueryRunner;
import server.database.sql.SQLNotFoundException;

/**
 * Runs one TRANSACTION document ({@code driver}, {@code id}, {@code package}s) on its own thread
 * for the database of its socket: the driver's statements in one database transaction, then the
 * electronic document that the driver names, and answers SUCCESS or ERROR.
 */
public class RunTransaction extends Thread {

	private final Element root;
	private final SocketChannel sock;

	public RunTransaction(Element root, SocketChannel sock) {
		this.root = root;
		this.sock = sock;
	}

	@Override
	public void run() {
		String bd = InfoSocket.getBd(sock);
		String id = root.getChildText("id");
		String driver = root.getChildText("driver");
		LNGenericSQL transaction = new LNGenericSQL(bd);
		LNDocuments.setTransaction(transaction);
		CacheKeys.cleanKeys();
		try {
			if (bd == null) {
				errorMessage(sock, id, Language.getWord("ERR_NO_DB"));
				return;
			}
			Element entry;
			try {
				entry = QueryRunner.getTransaction(driver);
			} catch (SQLNotFoundException e) {
				errorMessage(sock, id, Language.getWord("ERR_UNKNOWN_DRIVER") + " " + driver);
				return;
			}
			transaction.setArgs(root, id);
			transaction.generarTransacConnection(driver);
			if (entry.getAttributeValue("document") == null) {
				successMessage(sock, id, Language.getWord("TRANSACTION_OK"), transaction.getKey(0), null);
			} else {
				Element document = LNDocuments.makeDocument(bd, id, entry, root);
				successMessage(sock, id, Language.getWord("DOCUMENT_OK"), transaction.getKey(0), document);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Document error = new ErrorXML().returnError(0, bd, id, e.getMessage() == null ? e.toString() : e.getMessage());
			error.getRootElement().addContent(new Element("document").setText(transaction.getKey(0)));
			SocketWriterServer.writing(sock, error);
		} finally {
			LNDocuments.setTransaction(null);
		}
	}

	private static Element success(String id, String message) {
		Element root = new Element("SUCCESS");
		root.addContent(new Element("id").setText(id));
		root.addContent(new Element("message").setText(message));
		return root;
	}

	public static void successMessage(SocketChannel sock, String id, String message) {
		SocketWriterServer.writing(sock, new Document(success(id, message)));
	}

	/** The reply of an RNDC process that returns its id, security code, date and QR data. */
	public static void successMessage(SocketChannel sock, String id, String message, String ingresoid, String seguridadqr, String fecha, String qr) {
		Element root = success(id, message);
		root.addContent(new Element("ingresoid").setText(ingresoid));
		root.addContent(new Element("seguridadqr").setText(seguridadqr));
		root.addContent(new Element("fecha").setText(fecha));
		root.addContent(new Element("qr").setText(qr));
		SocketWriterServer.writing(sock, new Document(root));
	}

	/**
	 * The reply of a transaction: the stored document (its key 0) and, for an electronic
	 * document, the children of what LNDocuments.makeDocument returned.
	 */
	private static void successMessage(SocketChannel sock, String id, String message, String document, Element made) {
		Element root = success(id, message);
		root.addContent(new Element("document").setText(document));
		if (made != null) {
			root.addContent(made.removeContent());
		}
		SocketWriterServer.writing(sock, new Document(root));
	}

	public static void errorMessage(SocketChannel sock, String id, String message) {
		LogAdmin.setMessage("Transaccion " + id + ": " + message, 2);
		SocketWriterServer.writing(sock, new ErrorXML().returnError(0, InfoSocket.getBd(sock), id, message));
	}
}
