/*
 * Builds XML requests for the RNDC web service, sends them and records the outcome. Each send
 * method assembles a root element holding an acceso block with credentials from ParametersRNDC, a
 * solicitud block with a request type and process id from the constants, and a payload built by an
 * Element helper class, often from a row set fetched with a named query for the document number
 * taken from subargs. ElementToByteArray serializes the tree, SendRNDCWS posts it, and the XML
 * reply is parsed. An ingresoid child in the reply means success, which may be stored back through
 * another named query and reported on the socket; otherwise the raw reply is reported as an error.
 */
package server.webserver.rndc;

import common.misc.language.Language;
import common.misc.parameters.ParametersRNDC;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SocketChannel;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.ParseException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.SAXException;

import server.businessrules.RunTransaction;
import server.database.connection.ConnectionsPool;
import server.database.sql.QueryRunner;
import server.database.sql.SQLBadArgumentsException;
import server.database.sql.SQLNotFoundException;

/**
 * An instance is tied to one database name and one reply socket, plus, through the first
 * constructor, one argument element and transaction id; the send methods read these fields instead
 * of taking parameters.
 */
public class ConsumerRNDCWS {

	/**
	 * Request types that getSolicitud writes into solicitud/tipo.
	 */
	private final int TIPO_REGISTRO = 1;
	private final int TIPO_CONSULTA_MAESTROS = 2;
	private final int TIPO_CONSULTA_PROCESOS = 3;
	/**
	 * Process ids that getSolicitud writes into solicitud/procesoid; each send method passes one
	 * of them.
	 */
	private final int PR_REGISTRO_INFO_CARGA = 1;
	private final int PR_REGISTRO_INFO_VIAJE = 2;
	private final int PR_EXPIDE_REMESA = 3;
	private final int PR_EXPIDE_MANIFIESTO = 4;
	private final int PR_CUMPLIR_REMESA = 5;
	private final int PR_CUMPLIR_MANIFIESTO = 6;
	private final int PR_ANULA_INFO_CARGA = 7;
	private final int PR_ANULA_INFO_VIAJE = 8;
	private final int PR_ANULA_REMESA = 9;
	private final int PR_UDPATE_TERCERO = 11;
	private final int PR_UPDATE_VEHICULO = 12;
	private final int PR_DICCIONARIO_DATOS = 17;
	private final int PR_DICCIONARIO_ERRORES = 27;
	private final int PR_ANULA_MANIFIESTO = 32;

	/**
	 * Database name handed to the connection pool, to QueryRunner and to every Element helper.
	 */
	private String bd;
	/**
	 * Socket that receives success and error messages through RunTransaction.
	 */
	private SocketChannel sock;
	/**
	 * Request arguments; the no-argument send methods read the text of its first arg child as the
	 * document number, plate or id number.
	 */
	private Element subargs;
	/**
	 * When true, getInfoResponse skips the success message; only the second constructor sets it,
	 * so with the first it stays false.
	 */
	private boolean silence;
	/**
	 * Sent with every reply to the socket; the second constructor leaves it null.
	 */
	private String idTransaction;

	/**
	 * For handling a transaction request: subargs supplies the argument and idTransaction tags the
	 * replies.
	 */
	public ConsumerRNDCWS(String bd, Element subargs, SocketChannel sock, String idTransaction) {
		this.bd = bd;
		this.sock = sock;
		this.subargs = subargs;
		this.idTransaction = idTransaction;
	}

	/**
	 * For callers that pass query arguments directly, such as the two-argument sendUpdateTercero;
	 * subargs stays null, so the send methods that read subargs need the first constructor.
	 */
	public ConsumerRNDCWS(String bd, SocketChannel sock, boolean silence) {
		this.bd = bd;
		this.sock = sock;
		this.silence = silence;
	}

	/**
	 * ElementTercero builds the payload from the given named query and its arguments; the reply is
	 * only reported through getInfoResponse, and nothing is written back to the database.
	 */
	public void sendUpdateTercero(String query, String[] args)
			throws SQLNotFoundException, SQLBadArgumentsException, SQLException, IOException, ParseException,
			ParserConfigurationException, SAXException, JDOMException {
		Element root = new Element("root");
		root.addContent(getAcceso());
		root.addContent(getSolicitud(TIPO_REGISTRO, PR_UDPATE_TERCERO));
		ElementTercero tercero = new ElementTercero(bd);
		root.addContent(tercero.getUPDTercero(query, args));
		ByteArrayOutputStream out = ElementToByteArray(root);
		SendRNDCWS sendRNDCWS = new SendRNDCWS(bd);
		String response = sendRNDCWS.sendRequest(out);
		System.out.println(response);
		getInfoResponse(response);
	}
	
	/**
	 * Takes the id number from subargs and delegates to the two-argument form with query
	 * SCSRN0001.
	 */
	public void sendUpdateTercero()
			throws SQLNotFoundException, SQLBadArgumentsException, SQLException, IOException, ParseException,
			ParserConfigurationException, SAXException, JDOMException {
		System.out.println("Creando paquete para updateTercero en RNDC");
		String nitcc = subargs.getChildText("arg");
		sendUpdateTercero("SCSRN0001", new String[] { nitcc });
	}
	
	/**
	 * Same flow as the third-party update, with the plate from subargs as the payload key.
	 */
	public void sendUpdateVehiculo()
			throws SQLNotFoundException, SQLBadArgumentsException, SQLException, IOException, ParseException,
			ParserConfigurationException, SAXException, JDOMException, java.text.ParseException {
		Element root = new Element("root");
		root.addContent(getAcceso());
		root.addContent(getSolicitud(TIPO_REGISTRO, PR_UPDATE_VEHICULO));
		String placa = subargs.getChildText("arg");
		ElementVehiculo vehiculo = new ElementVehiculo(bd);
		root.addContent(vehiculo.getUPDVehiculo(placa));
		ByteArrayOutputStream out = ElementToByteArray(root);
		SendRNDCWS sendRNDCWS = new SendRNDCWS(bd);
		String response = sendRNDCWS.sendRequest(out);
		System.out.println(response);
		getInfoResponse(response);
	}
	
	

	/**
	 * Reads the document's row set with SCSRN0003, builds the cargo payload, and stores the
	 * returned id with SCSRN0004. cancelProcess is false here, so an error reply is reported but
	 * not thrown.
	 */
	public void sendInfoCarga() throws SQLNotFoundException, SQLBadArgumentsException, SQLException, IOException,
			ParseException, ParserConfigurationException, SAXException, JDOMException, java.text.ParseException {
		String ndocumento = subargs.getChildText("arg");
		Connection conn = ConnectionsPool.getConnection(bd);
		QueryRunner RQdata = new QueryRunner(bd, "SCSRN0003", new String[] { ndocumento });
		ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);
		Element root = new Element("root");
		root.addContent(getAcceso());
		root.addContent(getSolicitud(TIPO_REGISTRO, PR_REGISTRO_INFO_CARGA));
		ElementInfoCarga infocarga = new ElementInfoCarga(bd, sock);
		root.addContent(infocarga.getInfoCarga(RSdata, ndocumento));
		// Closed only after getInfoCarga has read from it, because the payload is built from the
		// open cursor.
		RSdata.close();
		ByteArrayOutputStream out = ElementToByteArray(root);
		SendRNDCWS sendRNDCWS = new SendRNDCWS(bd);
		String response = sendRNDCWS.sendRequest(out);
		System.out.println(response);
		saveUpdateResponse(response, "SCSRN0004", ndocumento, false, null);
	}

	/**
	 * Unlike the other senders, the caller supplies the row set and document number; this method
	 * neither reads subargs nor closes RSdata. An error reply throws SQLException with the text
	 * "Error registrando Informacion de Viaje".
	 */
	public void sendInfoViaje(ResultSet RSdata, String ndocumento) throws SQLNotFoundException,
			SQLBadArgumentsException, SQLException, IOException, ParseException, ParserConfigurationException,
			SAXException, JDOMException, java.text.ParseException {
		Element root = new Element("root");
		root.addContent(getAcceso());
		root.addContent(getSolicitud(TIPO_REGISTRO, PR_REGISTRO_INFO_VIAJE));
		ElementInfoViaje infoviaje = new ElementInfoViaje(bd, sock);
		root.addContent(infoviaje.getInfoViaje(RSdata, ndocumento));
		ByteArrayOutputStream out = ElementToByteArray(root);
		SendRNDCWS sendRNDCWS = new SendRNDCWS(bd);
		String response = sendRNDCWS.sendRequest(out);
		System.out.println(response);
		saveUpdateResponse(response, "SCSRN0007", ndocumento, true, "Informacion de Viaje");
	}

	/**
	 * Uses the same SCSRN0003 row set, builds the payload with ElementRemesaTerrestre and stores
	 * the id with SCSRN0008; an error reply is reported and then thrown as SQLException.
	 */
	public void sendRemesaTerrestre() throws SQLNotFoundException, SQLBadArgumentsException, SQLException, IOException,
			ParseException, ParserConfigurationException, SAXException, JDOMException, java.text.ParseException {
		String ndocumento = subargs.getChildText("arg");
		Connection conn = ConnectionsPool.getConnection(bd);
		QueryRunner RQdata = new QueryRunner(bd, "SCSRN0003", new String[] { ndocumento });
		ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);
		Element root = new Element("root");
		root.addContent(getAcceso());
		root.addContent(getSolicitud(TIPO_REGISTRO, PR_EXPIDE_REMESA));
		ElementRemesaTerrestre remesaTerrestre = new ElementRemesaTerrestre(bd);
		root.addContent(remesaTerrestre.getRemesaTerrestre(RSdata, ndocumento, sock));
		ByteArrayOutputStream out = ElementToByteArray(root);
		// The row set is closed only after the payload exists and has been serialized, since
		// getRemesaTerrestre reads from it.
		RSdata.close();
		SendRNDCWS sendRNDCWS = new SendRNDCWS(bd);
		String response = sendRNDCWS.sendRequest(out);
		System.out.println(response);
		saveUpdateResponse(response, "SCSRN0008", ndocumento, true, "Remesa Terrestre");
	}

	/**
	 * Cancellation follows the same flow; the returned id is stored through SCSRN0010.
	 */
	public void sendAnulaRemesaTerrestre() throws SQLNotFoundException, SQLBadArgumentsException, SQLException,
			IOException, ParseException, ParserConfigurationException, SAXException, JDOMException,
			java.text.ParseException {
		String ndocumento = subargs.getChildText("arg");
		Connection conn = ConnectionsPool.getConnection(bd);
		QueryRunner RQdata = new QueryRunner(bd, "SCSRN0003", new String[] { ndocumento });
		ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);
		Element root = new Element("root");
		root.addContent(getAcceso());
		root.addContent(getSolicitud(TIPO_REGISTRO, PR_ANULA_REMESA));
		ElementRemesaTerrestre remesaTerrestre = new ElementRemesaTerrestre(bd);
		root.addContent(remesaTerrestre.getAnulaRemesaTerrestre(RSdata, ndocumento));
		ByteArrayOutputStream out = ElementToByteArray(root);
		RSdata.close();
		SendRNDCWS sendRNDCWS = new SendRNDCWS(bd);
		String response = sendRNDCWS.sendRequest(out);
		System.out.println(response);
		saveUpdateResponse(response, "SCSRN0010", ndocumento, true, "Remesa Terrestre");
	}

	/**
	 * Compliance follows the same flow; the returned id is stored through SCSRN0012.
	 */
	public void sendCumplirRemesaTerrestre() throws SQLNotFoundException, SQLBadArgumentsException, SQLException,
			IOException, ParseException, ParserConfigurationException, SAXException, JDOMException,
			java.text.ParseException {
		String ndocumento = subargs.getChildText("arg");
		Connection conn = ConnectionsPool.getConnection(bd);
		QueryRunner RQdata = new QueryRunner(bd, "SCSRN0003", new String[] { ndocumento });
		ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);
		Element root = new Element("root");
		root.addContent(getAcceso());
		root.addContent(getSolicitud(TIPO_REGISTRO, PR_CUMPLIR_REMESA));
		ElementRemesaTerrestre remesaTerrestre = new ElementRemesaTerrestre(bd);
		root.addContent(remesaTerrestre.getCumplirRemesaTerrestre(RSdata, ndocumento));
		ByteArrayOutputStream out = ElementToByteArray(root);
		RSdata.close();
		SendRNDCWS sendRNDCWS = new SendRNDCWS(bd);
		String response = sendRNDCWS.sendRequest(out);
		System.out.println(response);
		saveUpdateResponse(response, "SCSRN0012", ndocumento, true, "Remesa Terrestre");
	}

	/**
	 * Reads the SCSRN0005 row set. The reply goes to saveUpdateResponseWithTime, which also stores
	 * the security code and a timestamp and returns a QR value to the client.
	 */
	public void sendManifiestoCarga() throws SQLNotFoundException, SQLBadArgumentsException, SQLException, IOException,
			ParseException, ParserConfigurationException, SAXException, JDOMException, java.text.ParseException {
		String ndocumento = subargs.getChildText("arg");
		Connection conn = ConnectionsPool.getConnection(bd);
		QueryRunner RQdata = new QueryRunner(bd, "SCSRN0005", new String[] { ndocumento });
		ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);
		Element root = new Element("root");
		root.addContent(getAcceso());
		root.addContent(getSolicitud(TIPO_REGISTRO, PR_EXPIDE_MANIFIESTO));
		ElementManifiestoCarga manifiestoCarga = new ElementManifiestoCarga(bd);
		root.addContent(manifiestoCarga.getManifiestoCarga(RSdata, ndocumento));
		RSdata.close();
		ByteArrayOutputStream out = ElementToByteArray(root);
		SendRNDCWS sendRNDCWS = new SendRNDCWS(bd);
		String response = sendRNDCWS.sendRequest(out);
		System.out.println(response);
		saveUpdateResponseWithTime(response, "SCSRN0009", ndocumento, true, "Manifiesto Electronico");
	}

	/**
	 * Same SCSRN0005 flow for cancellation; the id is stored through SCSRN0011 and no QR is
	 * returned.
	 */
	public void sendAnulaManifiestoCarga() throws SQLNotFoundException, SQLBadArgumentsException, SQLException,
			IOException, ParseException, ParserConfigurationException, SAXException, JDOMException,
			java.text.ParseException {
		String ndocumento = subargs.getChildText("arg");
		Connection conn = ConnectionsPool.getConnection(bd);
		QueryRunner RQdata = new QueryRunner(bd, "SCSRN0005", new String[] { ndocumento });
		ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);
		Element root = new Element("root");
		root.addContent(getAcceso());
		root.addContent(getSolicitud(TIPO_REGISTRO, PR_ANULA_MANIFIESTO));
		ElementManifiestoCarga manifiestoCarga = new ElementManifiestoCarga(bd);
		root.addContent(manifiestoCarga.getAnulaManifiestoCarga(RSdata, ndocumento));
		RSdata.close();
		ByteArrayOutputStream out = ElementToByteArray(root);
		SendRNDCWS sendRNDCWS = new SendRNDCWS(bd);
		String response = sendRNDCWS.sendRequest(out);
		System.out.println(response);
		saveUpdateResponse(response, "SCSRN0011", ndocumento, true, "Manifiesto Electronico");
	}

	/**
	 * Same SCSRN0005 flow for compliance; the id is stored through SCSRN0013.
	 */
	public void sendCumplirManifiestoCarga() throws SQLNotFoundException, SQLBadArgumentsException, SQLException,
			IOException, ParseException, ParserConfigurationException, SAXException, JDOMException,
			java.text.ParseException {
		String ndocumento = subargs.getChildText("arg");
		Connection conn = ConnectionsPool.getConnection(bd);
		QueryRunner RQdata = new QueryRunner(bd, "SCSRN0005", new String[] { ndocumento });
		ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);
		Element root = new Element("root");
		root.addContent(getAcceso());
		root.addContent(getSolicitud(TIPO_REGISTRO, PR_CUMPLIR_MANIFIESTO));
		ElementManifiestoCarga manifiestoCarga = new ElementManifiestoCarga(bd);
		root.addContent(manifiestoCarga.getCumplirManifiestoCarga(RSdata, ndocumento));
		RSdata.close();
		ByteArrayOutputStream out = ElementToByteArray(root);
		SendRNDCWS sendRNDCWS = new SendRNDCWS(bd);
		String response = sendRNDCWS.sendRequest(out);
		System.out.println(response);
		saveUpdateResponse(response, "SCSRN0013", ndocumento, true, "Manifiesto Electronico");
	}

	/**
	 * Serializes the tree in pretty format into the buffer that SendRNDCWS posts, then prints a
	 * copy for logging.
	 */
	private ByteArrayOutputStream ElementToByteArray(Element root) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLOutputter xmlOutputter = new XMLOutputter();
		xmlOutputter.setFormat(Format.getPrettyFormat());
		// The real bytes are written before the clone is masked, so the request that is sent still
		// carries the password.
		xmlOutputter.output(root, out);
		System.out.println("-----------------------------------------------");
		// la copia impresa oculta la clave de acceso
		Element printable = (Element) root.clone();
		Element acceso = printable.getChild("acceso");
		// The null checks cover a tree without acceso or password; every sender here adds
		// getAcceso, so the mask applies to each request.
		if (acceso != null && acceso.getChild("password") != null) {
			acceso.getChild("password").setText("****");
		}
		xmlOutputter.output(printable, System.out);
		System.out.println("-----------------------------------------------");
		return out;
	}

	/**
	 * On an ingresoid reply it runs the update query with {id, document number} and sends
	 * TRANSACTION_OK. Otherwise it sends the raw reply as an error, and if cancelProcess is true
	 * it throws SQLException with "Error registrando " plus nameProccess, for example "Error
	 * registrando Remesa Terrestre".
	 */
	private void saveUpdateResponse(String response, String query, String ndocumento, boolean cancelProcess,
			String nameProccess) throws JDOMException, IOException, SQLException, SQLNotFoundException,
			SQLBadArgumentsException {
		SAXBuilder sax = new SAXBuilder();
		// With both features off, the parser does not resolve external entities declared in the
		// reply.
		sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		InputStream data = new ByteArrayInputStream(response.getBytes("UTF-8"));
		Document responseDocument = sax.build(data);
		Element ingresoid = responseDocument.getRootElement().getChild("ingresoid");
		if (ingresoid != null) {
			String aut = ingresoid.getText();
			System.out.println("Informacion de carga registrada exitosamente en RNDC, id: " + aut);
			System.out.println("ndocumento: " + ndocumento);
			System.out.println("query: " + query);
			QueryRunner RQdata = new QueryRunner(bd);
			// Argument order must match the named query's placeholders: the id first, then the
			// document number.
			RQdata.ejecutarSimpleSQLCommit(query, new String[] { aut, ndocumento });
			System.out.print("Registro actualizado");
			RunTransaction.successMessage(sock, idTransaction, Language.getWord("TRANSACTION_OK"));
		} else {
			System.out.println("Error registrando la informacion de carga en RNDC....");
			RunTransaction.errorMessage(sock, idTransaction, response);
			// The error goes to the socket before the throw, so the client still receives the
			// reply text when the caller aborts.
			if (cancelProcess) {
				throw new SQLException("Error registrando " + nameProccess);
			}
		}
	}

	/**
	 * Like saveUpdateResponse, but the update receives four values {id, seguridadqr text, current
	 * time as yyyy/MM/dd HH:mm:ss, document number}, and the success message carries the id, the
	 * security code, the time and a qr column read with SCSRN0014.
	 */
	private void saveUpdateResponseWithTime(String response, String query, String ndocumento, boolean cancelProcess,
			String nameProccess) throws JDOMException, IOException, SQLException, SQLNotFoundException,
			SQLBadArgumentsException {
		SAXBuilder sax = new SAXBuilder();
		sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		InputStream data = new ByteArrayInputStream(response.getBytes("UTF-8"));
		Document responseDocument = sax.build(data);
		Element ingresoid = responseDocument.getRootElement().getChild("ingresoid");
		Element seguridadqr = responseDocument.getRootElement().getChild("seguridadqr");
		if (ingresoid != null) {
			String aut = ingresoid.getText();
			System.out.println("Informacion de carga registrada exitosamente en RNDC, id: " + aut);
			QueryRunner RQdata = new QueryRunner(bd);
			java.util.Date date = new java.util.Date();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			RQdata.ejecutarSimpleSQLCommit(query,
					new String[] { ingresoid.getText(), seguridadqr.getText(), formatter.format(date), ndocumento });
			System.out.print("Registro actualizado");
			String seg = seguridadqr.getText();
			// The same Date object is reformatted for the client, so the stored and displayed
			// times match to the second and differ only in field order.
			formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			Connection conn = ConnectionsPool.getConnection(bd);
			QueryRunner RQqr;
			RQqr = new QueryRunner(bd, "SCSRN0014", new String[] { ndocumento });
			ResultSet RSdata = RQqr.ejecutarMTSELECT(conn);
			// The success message is sent only when SCSRN0014 returns a row; with no row the
			// client gets no reply from this method.
			if (RSdata.next()) {
				RunTransaction.successMessage(sock, idTransaction, Language.getWord("TRANSACTION_OK"), aut, seg,
						formatter.format(date), RSdata.getString("qr"));
				RSdata.close();
			}

		} else {
			System.out.println("Error registrando la informacion de carga en RNDC....");
			RunTransaction.errorMessage(sock, idTransaction, response);
			if (cancelProcess) {
				throw new SQLException("Error registrando " + nameProccess);
			}
		}
	}

	/**
	 * Only reports the result and writes nothing to the database; silence suppresses the success
	 * message, while error replies are sent in every case.
	 */
	private void getInfoResponse(String response) throws JDOMException, IOException {
		SAXBuilder sax = new SAXBuilder();
		sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		InputStream data = new ByteArrayInputStream(response.getBytes("UTF-8"));
		Document responseDocument = sax.build(data);
		Element ingresoid = responseDocument.getRootElement().getChild("ingresoid");
		if (ingresoid != null) {
			System.out.println("Infomacion registrada exitosamente en RNDC, id: " + ingresoid.getText());
			if (!silence) {
				RunTransaction.successMessage(sock, idTransaction, Language.getWord("TRANSACTION_OK"));
			}
		} else {
			System.out.println("Error registrando infomacion en RNDC....");
			RunTransaction.errorMessage(sock, idTransaction, response);
		}
	}

	/**
	 * Credentials are read from ParametersRNDC on each call, and each sender adds this block to
	 * the root before solicitud.
	 */
	private Element getAcceso() {
		Element acceso = new Element("acceso");
		Element username = new Element("username");
		username.setText(ParametersRNDC.getUsername());
		Element password = new Element("password");
		password.setText(ParametersRNDC.getPassword());
		acceso.addContent(username);
		acceso.addContent(password);
		return acceso;
	}

	/**
	 * Example: getSolicitud(TIPO_REGISTRO, PR_EXPIDE_REMESA) yields a solicitud with tipo 1 and
	 * procesoid 3.
	 */
	private Element getSolicitud(int _tipo, int _procesoid) {
		Element solicitud = new Element("solicitud");
		Element tipo = new Element("tipo");
		tipo.setText(String.valueOf(_tipo));
		Element procesoid = new Element("procesoid");
		procesoid.setText(String.valueOf(_procesoid));
		solicitud.addContent(tipo);
		solicitud.addContent(procesoid);
		return solicitud;
	}
}
