/*
 * Sends a zipped payroll XML document to a SOAP web service and records the reply through a
 * database transaction. sendRequestNomina zips and Base64-encodes the file, has SoapClientFE build
 * the envelope, posts it, and reads the reply either from a multipart body through printBody or
 * directly into a ResponseDIAN. In the test environment it then polls sendGetStatusZip with the
 * returned track id; in production the reply is saved at once. saveOnDB packs the reply and the
 * instance fields into a jdom element and runs transaction "SCSDEIN08". A final code other than
 * "00" is saved and then raised as SendDianException.
 */
package server.businessrules.electronicdocuments.nomina;

import common.misc.ZipHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.GregorianCalendar;
import java.util.Iterator;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import server.businessrules.CacheKeys;
import server.businessrules.LNDocuments;
import server.businessrules.LNGenericSQL;
import server.businessrules.electronicdocuments.PrintXML;
import server.businessrules.electronicdocuments.ResponseDIAN;
import server.businessrules.electronicdocuments.SendDianException;
import server.businessrules.electronicdocuments.SendElectronicDocument;
import server.businessrules.electronicdocuments.SoapClientFE;
import server.database.sql.LinkingCache;
import server.database.sql.SQLBadArgumentsException;
import server.database.sql.SQLNotFoundException;

public class SendNominaElectronica {
	/**
	 * Compared against id_tipo_ambiente. A value that is neither 1 nor 2 takes the production
	 * branch in sendRequestNomina but the test branch in sendGetStatusZip, because each method
	 * tests a different constant.
	 */
	private final static int AMBIENTE_PRODUCCION = 1;
	private final static int AMBIENTE_PRUEBAS = 2;
	
	private final int SEND_NOMINA = 4;
	
	private String bd;
	private int id_tipo_ambiente;
	private String idTransaction;
	private String ndocument_db;
	/**
	 * saveOnDB uses this as the first field when it is non-null and falls back to ndocument_db
	 * otherwise.
	 */
	private String ndocument_ws;
	/**
	 * May be null, in which case saveOnDB runs the transaction on the instance returned by
	 * LNDocuments.LNTransaction().
	 */
	private LNGenericSQL LNTransaction;
	public static String processDate;
	private String numeroNE;
	private String idChar;

	/**
	 * Only stores the arguments. Nothing is validated, and transac may be null.
	 */
	public SendNominaElectronica(String bd, int id_tipo_ambiente, String ndocument_db, String idTransaction, String numeroNE, String idChar,
			LNGenericSQL transac) {
		this.bd = bd;
		this.id_tipo_ambiente = id_tipo_ambiente;
		this.idTransaction = idTransaction;
		this.ndocument_db = ndocument_db;
		this.LNTransaction = transac;
		this.numeroNE = numeroNE;
		this.idChar = idChar;
	}

	@SuppressWarnings({ "unused", "deprecation", "resource" })
	public void sendRequestNomina(String urlAmbiente, String file, String alias) throws IOException,
			DatatypeConfigurationException, UnsupportedOperationException, SOAPException, SQLException,
			SQLNotFoundException, SQLBadArgumentsException, SendDianException {
		HttpClient httpClient = HttpClientBuilder.create().build();
		HttpResponse response = null;
		HttpEntity ent = null;
	
		
		ZipHandler zip = new ZipHandler(file);
		System.out.println("Reporte empaquetado...");
		File f = new File(file);
		String nameZip = f.getName();
		// Every occurrence of each substring is replaced. For example, "fv123.xml" becomes
		// "fv123.zip" and then "z123.zip".
		nameZip = nameZip.replace(".xml", ".zip").replace("fv","z").replace("nc","z").replace("nd","z");
		System.out.println("Nombre del archivo: " + nameZip);
		
		String bytesEncoded = zip.getBase64();
		
		SoapClientFE documentFE = null;
		ResponseDIAN responseDIAN = null;
		try {
			// The SOAP client is built for both environments: SendTestSetAsync in test,
			// SendNominaSync in production.
			documentFE = new SoapClientFE(bd,urlAmbiente, alias, nameZip, bytesEncoded, id_tipo_ambiente);
		}catch(SendDianException e) {
			// Before failing, a placeholder response with code "SR" and body "<xml/>" is saved, so
			// the failed attempt still reaches the database.
			DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");  
			LocalDateTime now = LocalDateTime.now();  
			String fecha = dtf.format(now);
			responseDIAN = new ResponseDIAN(fecha, "SR", "SR");
			saveOnDB(responseDIAN, "<xml/>");
			throw new SendDianException("Error, el servidor no tiene cargadas las URL's de envio, por favor comuniquese con soporte tecnico");
		}
		
		
		HttpEntity entity = documentFE.getSoap();

		URL url = new URL(urlAmbiente);
		// The POST goes to the address that LinkingCache holds for bd. urlAmbiente only supplies
		// the Host header and the data for the envelope.
		HttpPost request = new HttpPost(LinkingCache.getUrlAddress(bd));
		System.out.println("urlAmbiente: "+url.getProtocol()+"://"+url.getHost());
		System.out.println("host: "+url.getHost());
		request.addHeader("Accept-Encoding", "gzip,deflate");
		request.addHeader("Content-Type", "application/soap+xml;charset=UTF-8");
		// The SOAP action must match the operation in the envelope: the test-set operation for
		// environment 2, the synchronous payroll operation otherwise.
		if(id_tipo_ambiente == SendNominaElectronica.AMBIENTE_PRUEBAS) {
			request.addHeader("SOAPAction", "http://wcf.dian.colombia/IWcfDianCustomerServices/SendTestSetAsync");
			System.out.println("SoapAction: http://wcf.dian.colombia/IWcfDianCustomerServices/SendTestSetAsync");
		}else {
			request.addHeader("SOAPAction", "http://wcf.dian.colombia/IWcfDianCustomerServices/SendNominaSync");
			System.out.println("SoapAction: http://wcf.dian.colombia/IWcfDianCustomerServices/SendNominaSync");
		}
		request.addHeader("Host", url.getHost());
		request.addHeader("Connection", "Keep-Alive");
		request.addHeader("User-Agent", "Apache-HttpClient/4.5.2 (Java/1.8.0_181)");
		request.setEntity(entity);
		response = httpClient.execute(request);
		ent = response.getEntity();
		
		// Imprimir la respuesta
		ResponseDIAN dian = null;
		String responseXML = null;
		Header contentType = ent.getContentType();
		// For a multipart reply, the body is split on line breaks and the fourth line is taken as
		// the SOAP envelope. A body with fewer than four lines throws
		// ArrayIndexOutOfBoundsException.
		if (contentType != null && contentType.getValue().toLowerCase().indexOf("multipart") != -1) {
			System.out.println("si es multipart");
			String[] aresponseXml = (EntityUtils.toString(ent)).split("\\r?\\n");
			responseXML = aresponseXml[3];
		    dian = printBody(new ByteArrayInputStream(responseXML.getBytes()));
		    EntityUtils.consume(ent);
		}else{
			System.out.println("No es multipart");
			System.out.println("Pendiente por verificar que pasa si contentType es nulo");
			System.out.println("contentType: "+(contentType != null? contentType : "es null"));
			System.out.println("----------------ResponseEntity: ");
			responseXML = EntityUtils.toString(ent);
			System.out.println(responseXML);
			System.out.println("-----------------------------");
			dian = new ResponseDIAN(getCurrentDate(), responseXML, id_tipo_ambiente);
		}

		//Si es envio de prueba se consulta el estado del envio con GetStatusZip
		if(id_tipo_ambiente == SendNominaElectronica.AMBIENTE_PRUEBAS){
			// In test mode nothing is saved here. sendGetStatusZip saves the final status and
			// throws on failure.
			String trackId = dian.getZipCode();
			sendGetStatusZip(urlAmbiente, alias,id_tipo_ambiente, trackId);
		}else{
			//Si es envio de producción
			System.out.println("response code: "+dian.getCode());
			saveOnDB(dian, responseXML);
			
			// Saving happens before this check, so rejected documents are also recorded.
			if(!"00".equals(dian.getCode())) {
				throw new SendDianException();
			}
		}
	}
	
	/**
	 * Queries the processing status of a test submission by track id. It builds a status envelope
	 * with the other SoapClientFE constructor and takes its SOAP action from LinkingCache rather
	 * than a literal.
	 */
	private void sendGetStatusZip(String urlAmbiente, String alias, int id_tipo_ambiente, String trackId) throws ClientProtocolException, IOException, UnsupportedOperationException, SOAPException, SQLException, SQLNotFoundException, SQLBadArgumentsException, SendDianException{
		String statusCode = "99";
		System.out.println("Solicitando estado del documento GetStatusZip");
		HttpClient httpClient = HttpClientBuilder.create().build();
		HttpResponse response = null;
		HttpEntity ent = null;
	
		
		SoapClientFE documentFE = null;
		ResponseDIAN dian = null;

		documentFE = new SoapClientFE(bd,urlAmbiente, alias, id_tipo_ambiente, trackId);
		
		HttpEntity entity = documentFE.getSoap();

		URL url = new URL(urlAmbiente);
		HttpPost request = new HttpPost(LinkingCache.getUrlAddress(bd));
		System.out.println("urlAmbiente: "+url.getProtocol()+"://"+url.getHost());
		System.out.println("host: "+url.getHost());
		request.addHeader("Accept-Encoding", "gzip,deflate");
		request.addHeader("Content-Type", "application/soap+xml;charset=UTF-8");
		if(id_tipo_ambiente == SendNominaElectronica.AMBIENTE_PRODUCCION) {
			request.addHeader("SOAPAction", LinkingCache.getSoapAction(bd));
			System.out.println("SoapAction: " + LinkingCache.getSoapAction(bd));
		}else {
			request.addHeader("SOAPAction", LinkingCache.getSoapActionTest(bd));
			System.out.println("SoapAction: " + LinkingCache.getSoapActionTest(bd));
		}
		request.addHeader("Host", url.getHost());
		request.addHeader("Connection", "Keep-Alive");
		request.addHeader("User-Agent", "Apache-HttpClient/4.5.2 (Java/1.8.0_181)");
		request.setEntity(entity);
		response = httpClient.execute(request);
		ent = response.getEntity();
		
		// Imprimir la respuesta
		dian = null;
		String responseXML = null;
		Header contentType = ent.getContentType();
		// Unlike sendRequestNomina, the Content-Type header is read here without a null check.
		System.out.println("contentType: "+contentType.getValue());
		if (contentType.getValue().toLowerCase().indexOf("multipart") != -1) {
			System.out.println("si es multipart");
			String[] aresponseXml = (EntityUtils.toString(ent)).split("\\r?\\n");
			responseXML = aresponseXml[3];
		    dian = printBody(new ByteArrayInputStream(responseXML.getBytes()));
		    EntityUtils.consume(ent);
		}else{
			System.out.println("No es multipart");
			responseXML = EntityUtils.toString(ent);
			dian = new ResponseDIAN(getCurrentDate(), responseXML, id_tipo_ambiente);
		}
		
		statusCode = dian.getCode();
		System.out.println("response GetStatusZip code: "+statusCode);
		//si el archivo esta siendo procesado se envia a buscar de nuevo
		if(statusCode.equals("98") || statusCode.equals("0") || statusCode.equals("")) {
			System.out.println("solicitando nuevamente verificacion por statusCode 0 o 98");
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			sendGetStatusZip(urlAmbiente, alias, id_tipo_ambiente, trackId);
		}else{
			
			// Only the first code that is not a processing code is saved, so intermediate polls
			// leave no database record.
			saveOnDB(dian, responseXML);
			System.out.println("Validando si 00"+"=={"+statusCode+"}");
			if (!statusCode.equals("00")){
				throw new SendDianException();
			}else{
				System.out.println("Procesada correctamente...");
			}
		}

	}
	
	/**
	 * Parses the stream as a SOAP message and drops attachments. It then scans the children of
	 * each element directly under the body for the exact qualified names ns2:Response (the code)
	 * and ns2:ResponseDateTime (the date). Each child node is cast to Element. If either value is
	 * missing, it returns the current date with code "400".
	 */
	private ResponseDIAN printBody(InputStream is)
	        throws UnsupportedOperationException, SOAPException, IOException {
	    MessageFactory factory = MessageFactory.newInstance();
	    SOAPMessage request = factory.createMessage(null, is);
		request.removeAllAttachments();
	    SOAPBody body = request.getSOAPBody();
	    String fecha = null;
	    String code = null;
	    for (Iterator<?> itr = body.getChildElements(); itr.hasNext();) {
	        Node node = (Node) itr.next();

	        if (node.getNodeType() == Node.ELEMENT_NODE) {
	        	Element ele = (Element) node;
	            NodeList list = ele.getChildNodes();
	            for (int i = 0; i < list.getLength(); i++) {
	                Element e = (Element) list.item(i);
	                System.out.println("element: "+e.getNodeName());
	                switch (e.getNodeName()) {
					case "ns2:Response":
						code = e.getTextContent();
						break;
					case "ns2:ResponseDateTime":
						fecha = e.getTextContent();
						break;
					}
	            }

	        }
	    }
	    // Both values must be present. If only one is found, it is discarded in favour of the
	    // "400" fallback.
	    if(fecha != null && code!=null) {
	    	return new ResponseDIAN(fecha, code, id_tipo_ambiente);
	    }else {
	    	return new ResponseDIAN(getCurrentDate(), "400", id_tipo_ambiente);
	    }

	}
	
	/**
	 * Uses the same "yyyy/MM/dd HH:mm:ss" pattern as the timestamp built when the SOAP client
	 * fails, so saved dates share one format.
	 */
	private static String getCurrentDate(){
		// Fecha
		GregorianCalendar gcfecha = new GregorianCalendar();
		SimpleDateFormat formato = new SimpleDateFormat(
				"yyyy/MM/dd HH:mm:ss");
		return formato.format(gcfecha.getTime());
	}
	
	/**
	 * Formats the reply XML and passes seven positional fields to transaction "SCSDEIN08", as
	 * arguments tied to idTransaction. The order of the addContent calls defines the argument
	 * order, so inserting or reordering fields shifts every later argument.
	 */
	private void saveOnDB(ResponseDIAN dian, String responseXML) throws SQLException, SQLNotFoundException, SQLBadArgumentsException{
		// Estructura de la tabla
		String xmlResponse = PrintXML.formatXML(responseXML);
		org.jdom.Element newPack = new org.jdom.Element("package");
		// Falls back to ndocument_db, in which case the first two fields carry the same value.
		String ndocumentows = ndocument_ws != null? ndocument_ws : ndocument_db;
		newPack.addContent(new org.jdom.Element("field").setText(ndocumentows));
		newPack.addContent(new org.jdom.Element("field").setText(ndocument_db));
		newPack.addContent(new org.jdom.Element("field").setText(dian.getFecha()));
		newPack.addContent(new org.jdom.Element("field").setText(xmlResponse));
		newPack.addContent(new org.jdom.Element("field").setText(dian.getCode()));
		newPack.addContent(new org.jdom.Element("field").setText(numeroNE));
		newPack.addContent(new org.jdom.Element("field").setText(idChar));

		// Cache keys are cleared before each save.
		CacheKeys.cleanKeys();

		System.out.println("guardando ndocumentows: "+ndocumentows+" ndocumento_db: "+ndocument_db);
		
		System.out.println("LNDocuments.LNTransaction: "+LNDocuments.LNTransaction());
		System.out.println("LNTransaction: "+LNTransaction);
		// Written to a static field of SendElectronicDocument, so the value is shared by every
		// caller and the last save in the process wins.
		SendElectronicDocument.processDate = dian.getFecha();
		System.out.println("Fecha de procesamiento: "+ SendElectronicDocument.processDate);
		// Both branches make the same three calls in the same order: mark the transaction
		// generable, set the arguments, then execute it.
		if (LNTransaction != null) {
			LNTransaction.setGenerable(true);
			LNTransaction.setArgs(newPack, idTransaction);
			LNTransaction.generarTransacConnection("SCSDEIN08");
		} else {
			LNDocuments.LNTransaction().setGenerable(true);
			LNDocuments.LNTransaction().setArgs(newPack, idTransaction);	
			LNDocuments.LNTransaction().generarTransacConnection("SCSDEIN08");
		}
	}
}
