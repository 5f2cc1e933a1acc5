/*
 * Sends a signed XML document to a SOAP web service and records the reply; it can also query
 * numbering ranges and batch status with the same kind of request. sendRequest zips the file,
 * builds the envelope through SoapClientFE, posts it and reduces the reply to a ResponseDIAN. In
 * the test environment it then passes the returned zip key to sendGetStatusZip, which polls until
 * a final code arrives. Final replies go to saveOnDB, which runs transaction SCSDEIN05 and stores
 * the reply date in the static processDate shared by every instance. Each method builds a fresh
 * HttpClient and takes its endpoint and SOAPAction from LinkingCache for the database key bd.
 */
package server.businessrules.electronicdocuments;

import common.misc.ZipHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.CertificateException;
import java.sql.Connection;
import java.sql.ResultSet;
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
import server.database.connection.ConnectionsPool;
import server.database.sql.LinkingCache;
import server.database.sql.QueryRunner;
import server.database.sql.SQLBadArgumentsException;
import server.database.sql.SQLNotFoundException;

public class SendElectronicDocument 
{
	/**
	 * Environment codes compared with id_tipo_ambiente. A value of 1 picks the production
	 * SOAPAction and makes sendRequest save the reply; 2 makes sendRequest poll through
	 * sendGetStatusZip. Any other value gets the test SOAPAction, and sendRequest then neither
	 * polls nor saves.
	 */
	private static final int AMBIENTE_PRODUCCION = 1;
	private static final int AMBIENTE_PRUEBAS = 2;
	private String bd;
	private int id_tipo_ambiente;
	private String idTransaction;
	private String ndocument_db;
	/**
	 * saveOnDB uses this as the first stored field when it is non-null; otherwise ndocument_db
	 * fills both document fields.
	 */
	private String ndocument_ws;
	/**
	 * Optional transaction runner; when null, saveOnDB falls back to LNDocuments.LNTransaction().
	 */
	private LNGenericSQL LNTransaction;
	/**
	 * Date of the last saved reply, overwritten by every saveOnDB call on any instance, so readers
	 * see whichever save ran most recently.
	 */
	public static String processDate;
 
	public SendElectronicDocument(String bd, int id_tipo_ambiente, String ndocument_db, String idTransaction)
	{
		this.bd = bd;
        this.id_tipo_ambiente = id_tipo_ambiente;
        this.idTransaction = idTransaction;
        this.ndocument_db = ndocument_db;
	}
	
	/**
	 * Only constructor that sets LNTransaction, so only instances built here save through a
	 * caller-supplied runner.
	 */
	public SendElectronicDocument(String bd, int id_tipo_ambiente, String ndocument_db, String idTransaction, LNGenericSQL LNTransaction)
	{
		this.bd = bd;
        this.id_tipo_ambiente = id_tipo_ambiente;
        this.idTransaction = idTransaction;
        this.ndocument_db = ndocument_db;
        this.LNTransaction = LNTransaction;
	}
	
	/**
	 * Leaves idTransaction and both document numbers null and fixes the environment to production.
	 * sendGetNumberingRange reads its environment from the database instead, so it does not depend
	 * on this value.
	 */
	public SendElectronicDocument(String bd)
	{
		this.bd = bd;
        this.id_tipo_ambiente = AMBIENTE_PRODUCCION;
	}
	
    /**
     * Throws SendDianException when the envelope cannot be built, or when a production reply code
     * is not "00". In the test environment the outcome comes from sendGetStatusZip instead.
     */
    public void sendRequest(String urlAmbiente, String file, String alias) throws IOException, DatatypeConfigurationException, UnsupportedOperationException, SOAPException, SQLException, SQLNotFoundException, SQLBadArgumentsException, SendDianException
    {
        HttpClient httpClient = HttpClientBuilder.create().build();
        HttpResponse response = null;
        HttpEntity ent = null;

		/*Empaquetando documento.zip*/
		ZipHandler zip = new ZipHandler(file);
		System.out.println("Reporte empaquetado...");
        File f= new File(file);
		String nameZip=f.getName();
		// Zip name derivation: "fv0012.xml" becomes "fv0012.zip", then "z0012.zip". String.replace
		// swaps every occurrence, so "fv", "nc" or "nd" anywhere in the name also become "z".
		nameZip=nameZip.replace(".xml",".zip");
		nameZip=nameZip.replace("fv","z");
		nameZip=nameZip.replace("nc","z");
		nameZip=nameZip.replace("nd","z");
		System.out.println("Nombre del archivo: " + nameZip);
		String bytesEncoded=zip.getBase64();
		SoapClientFE documentFE = null;
		ResponseDIAN responseDIAN = null;
		try{
			documentFE = new SoapClientFE(bd,urlAmbiente,alias,nameZip, bytesEncoded, id_tipo_ambiente);
		}catch(SendDianException e)
		{
			// Records a placeholder reply with "SR" fields and an empty XML element before
			// rethrowing, so the failed attempt still reaches the database through SCSDEIN05.
			DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
			LocalDateTime now = LocalDateTime.now();
			String fecha = dtf.format(now);
			responseDIAN = new ResponseDIAN(fecha,"SR","SR");
			saveOnDB(responseDIAN, "<xml/>");
			throw new SendDianException("Error, el servidor no tiene cargadas las URL's de envio, por favor comuniquese con soporte tecnico");
		}
		
		HttpEntity entity = documentFE.getSoap();
        URL url = new URL(urlAmbiente);
        // The POST goes to the address cached for bd, not to urlAmbiente; urlAmbiente only
        // supplies the Host header and the logged host.
        HttpPost request = new HttpPost(LinkingCache.getUrlAddress(bd));
        System.out.println("urlAmbiente: " + url.getProtocol()+"://"+url.getHost());
        System.out.println("host: " + url.getHost());
        
        request.addHeader("Accept-Encoding", "gzip,deflate");
        request.addHeader("Content-Type", "application/soap+xml;charset=UTF-8");
        
        // The SOAPAction follows the environment code; anything other than production uses the
        // test action.
        if(id_tipo_ambiente == AMBIENTE_PRODUCCION) {
	        request.addHeader("SOAPAction", LinkingCache.getSoapAction(bd));
	        System.out.println("SoapAction: " + LinkingCache.getSoapAction(bd));
        }
        else
        {
        	request.addHeader("SOAPAction", LinkingCache.getSoapActionTest(bd));
	        System.out.println("SoapAction: " + LinkingCache.getSoapActionTest(bd));
        }
        
        request.addHeader("Host", url.getHost());
        request.addHeader("Connection", "Keep-Alive");
        request.addHeader("User-Agent", "Apache-HttpClient/4.5.2 (Java/1.8.0_181)");
        
        request.setEntity(entity);
        
        // Blocks until the response arrives; transport failures surface as IOException before
        // anything is saved.
        response = httpClient.execute(request);

        ent = response.getEntity();
        
        String responseXML = null;
        Header contentType = ent.getContentType();
        // A missing Content-Type header falls to the plain branch below.
        if (contentType != null && contentType.getValue().toLowerCase().indexOf("multipart") != -1 ) {
        	System.out.println("si es multipart");
	    	/**
	         * Extract the SoapXML response converting result 'ent' to a String variable.
	         * IMPORTANT: The string variable needs to get split to be able to process the response.
	         * The fourth line (index 3) of the array 'aresponseXml' is the SoapXML usefull response.
	         * */
	    	String[] aresponseXml = EntityUtils.toString(ent).split("\\r?\\n");
	    	// Splitting on "\r?\n" treats CRLF and LF bodies alike; a body with fewer than four
	    	// lines throws ArrayIndexOutOfBoundsException here.
	    	responseXML = aresponseXml[3];
	        // getBytes() re-encodes the extracted line with the platform default charset before
	        // SOAP parsing.
	        responseDIAN = printBody(new ByteArrayInputStream(responseXML.getBytes()));
	        EntityUtils.consume(ent);
        }
        else {
        	System.out.println("No es multipart");
        	System.out.println("Pendiente por verificar que pasa si contentType es nulo");
        	if(contentType != null) {
        		System.out.println("contentType: " + contentType.toString());
        	}
        	// The whole body, not a single line, is given to the ResponseDIAN constructor together
        	// with the environment.
        	responseXML = EntityUtils.toString(ent);
        	responseDIAN = new ResponseDIAN(getCurrentDate(), responseXML, id_tipo_ambiente);
        }
        
        if(id_tipo_ambiente == AMBIENTE_PRUEBAS) {
        	/**
        	 * Se envia el GetStatusZip para consultar el estado del lote
        	 */
        	String trackId = responseDIAN.getZipCode();
            sendGetStatusZip(urlAmbiente, alias, id_tipo_ambiente, trackId);
        }
        
        if(id_tipo_ambiente == AMBIENTE_PRODUCCION) {
        	System.out.println("response code: " + responseDIAN.getCode());
            // Saved before the code check, so rejected production replies are still stored.
            saveOnDB(responseDIAN, responseXML);
            if (!"00".equals(responseDIAN.getCode()))
                throw new SendDianException();
        }
    }
    
    /**
     * Queries the numbering range using the environment URL, environment type and software
     * identifier from the first row of query SCSDE0008. It also uses the certificate alias and the
     * NIT cached for bd, and returns the reply XML without saving it.
     */
    public String sendGetNumberingRange() throws ClientProtocolException, IOException, UnsupportedOperationException, SOAPException, SQLException, SQLNotFoundException, SQLBadArgumentsException, CertificateException
    {
    	System.out.println("Solicitando estado del documento GetNumbericRange");
    	HttpClient httpClient = HttpClientBuilder.create().build();
    	
//		Extrayendo datos del ambiente y del software configurados
		Connection conn=ConnectionsPool.getConnection(bd);
		QueryRunner RQdata=new QueryRunner(bd,"SCSDE0008");
		ResultSet RSdata=RQdata.ejecutarMTSELECT(conn);
		RSdata.next();
		String urlAmbiente=RSdata.getString("url_ambiente");
		// This local shadows the field, so the SOAPAction chosen below follows the database row
		// rather than the constructor.
		int id_tipo_ambiente=RSdata.getInt("id_tipo_ambiente");
		String softwareCode=RSdata.getString("identificador_software_dian");
		// Throws CertificateException if any certificate in the keystore has expired, before any
		// request is built.
		String alias = SignedDocument.validCertificate(bd);
		HttpResponse response = null;
        HttpEntity ent = null;
		
        String accountCode=LinkingCache.getNit(bd);
		SoapClientFE documentFE = new SoapClientFE(bd,urlAmbiente,alias,id_tipo_ambiente,accountCode,softwareCode);
		HttpEntity entity = documentFE.getSoap();
    	
        URL url = new URL(urlAmbiente);
        HttpPost request = new HttpPost(LinkingCache.getUrlAddress(bd));
        System.out.println("urlAmbiente: " + url.getProtocol()+"://"+url.getHost());
        System.out.println("host: " + url.getHost());
        
        request.addHeader("Accept-Encoding", "gzip,deflate");
        request.addHeader("Content-Type", "application/soap+xml;charset=UTF-8");
        
        if(id_tipo_ambiente == AMBIENTE_PRODUCCION)
        {
	        request.addHeader("SOAPAction", LinkingCache.getSoapAction(bd));
	        System.out.println("SoapAction: " + LinkingCache.getSoapAction(bd));
        }
        else
        {
        	request.addHeader("SOAPAction", LinkingCache.getSoapActionTest(bd));
	        System.out.println("SoapAction: " + LinkingCache.getSoapActionTest(bd));
        }
        
        request.addHeader("Host", url.getHost());
        request.addHeader("Connection", "Keep-Alive");
        request.addHeader("User-Agent", "Apache-HttpClient/4.5.2 (Java/1.8.0_181)");
        
        request.setEntity(entity);
        
        response = httpClient.execute(request);

        ent = response.getEntity();
        
        ResponseDIAN responseDIAN = null;
        String responseXML = null;
        Header contentType = ent.getContentType();
        System.out.println("contentType: " + contentType.getValue());
        if (contentType.getValue().toLowerCase().indexOf("multipart") != -1 ) {
        	System.out.println("si es multipart");
	    	/**
	         * Extract the SoapXML response converting result 'ent' to a String variable.
	         * IMPORTANT: The string variable needs to get split to be able to process the response.
	         * The fourth line (index 3) of the array 'aresponseXml' is the SoapXML usefull response.
	         * */
	    	String[] aresponseXml = EntityUtils.toString(ent).split("\\r?\\n");
	    	responseXML = aresponseXml[3];
	        responseDIAN = printBody(new ByteArrayInputStream(responseXML.getBytes()));
	        EntityUtils.consume(ent);
        }
        else {
        	System.out.println("No es multipart");
        	responseXML = EntityUtils.toString(ent);
        	responseDIAN = new ResponseDIAN(getCurrentDate(), responseXML, id_tipo_ambiente);
        }
        
        System.out.println(responseXML);
    	// Holds the fourth line for multipart replies, otherwise the full body.
    	return responseXML;
    }
    
    /**
     * Asks the service for the status of trackId and repeats after an 800 ms pause while the code
     * is "98", "0" or empty. Any other code is saved, and a code other than "00" throws
     * SendDianException. Each retry is a recursive call with the same arguments.
     */
    private void sendGetStatusZip(String urlAmbiente, String alias, int id_tipo_ambiente, String trackId) throws ClientProtocolException, IOException, UnsupportedOperationException, SOAPException, SQLException, SQLNotFoundException, SQLBadArgumentsException, SendDianException
    {
    	// Overwritten by the reply code before any check reads it.
    	String statusCode = "99";
    	System.out.println("Solicitando estado del documento GetStatusZip");
    	HttpClient httpClient = HttpClientBuilder.create().build();
		
		HttpResponse response = null;
        HttpEntity ent = null;
		
		SoapClientFE documentFE = new SoapClientFE(bd,urlAmbiente,alias,id_tipo_ambiente,trackId);
		HttpEntity entity = documentFE.getSoap();
    	
        URL url = new URL(urlAmbiente);
        HttpPost request = new HttpPost(LinkingCache.getUrlAddress(bd));
        System.out.println("urlAmbiente: " + url.getProtocol()+"://"+url.getHost());
        System.out.println("host: " + url.getHost());
        
        request.addHeader("Accept-Encoding", "gzip,deflate");
        request.addHeader("Content-Type", "application/soap+xml;charset=UTF-8");
        
        if(id_tipo_ambiente == AMBIENTE_PRODUCCION)
        {
	        request.addHeader("SOAPAction", LinkingCache.getSoapAction(bd));
	        System.out.println("SoapAction: " + LinkingCache.getSoapAction(bd));
        }
        else
        {
        	request.addHeader("SOAPAction", LinkingCache.getSoapActionTest(bd));
	        System.out.println("SoapAction: " + LinkingCache.getSoapActionTest(bd));
        }
        
        request.addHeader("Host", url.getHost());
        request.addHeader("Connection", "Keep-Alive");
        request.addHeader("User-Agent", "Apache-HttpClient/4.5.2 (Java/1.8.0_181)");
        
        request.setEntity(entity);
        
        response = httpClient.execute(request);

        ent = response.getEntity();
        
        ResponseDIAN responseDIAN = null;
        String responseXML = null;
        Header contentType = ent.getContentType();
        System.out.println("contentType: " + contentType.getValue());
        if (contentType.getValue().toLowerCase().indexOf("multipart") != -1 ) {
        	System.out.println("si es multipart");
	    	/**
	         * Extract the SoapXML response converting result 'ent' to a String variable.
	         * IMPORTANT: The string variable needs to get split to be able to process the response.
	         * The fourth line (index 3) of the array 'aresponseXml' is the SoapXML usefull response.
	         * */
	    	String[] aresponseXml = EntityUtils.toString(ent).split("\\r?\\n");
	    	responseXML = aresponseXml[3];
	        responseDIAN = printBody(new ByteArrayInputStream(responseXML.getBytes()));
	        EntityUtils.consume(ent);
        }
        else {
        	System.out.println("No es multipart");
        	responseXML = EntityUtils.toString(ent);
        	responseDIAN = new ResponseDIAN(getCurrentDate(), responseXML, id_tipo_ambiente);
        }
        
        statusCode = responseDIAN.getCode();
        System.out.println("response GetStatusZip code: " + statusCode);
        
        // Example: replies "98", "98", "00" give two pauses and three requests, then one save and
        // a normal return.
        if (statusCode.equals("98") || statusCode.equals("0") || statusCode.equals("")) {
        	try {
				// An interrupt only ends the pause early; the retry below still follows.
				Thread.sleep(800);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			System.out.println("solicitando nuevamente verificacion por statusCode 0 o 98");
    		sendGetStatusZip(urlAmbiente, alias, id_tipo_ambiente, trackId);
		}
        else {
        	// Only the final reply is saved; the intermediate "98", "0" or empty replies are not
        	// stored.
        	saveOnDB(responseDIAN, responseXML);
        	
        	//En este punto ya hay respuesta y se guarda
        	System.out.println("Validando si 00=={" + statusCode + "}");
            if (!statusCode.equals("00"))
                throw new SendDianException();
            System.out.println("Procesada correctamente...");
    	}
    }
    
    /**
     * Parses the reply as a SOAP message and scans the grandchildren of the body: the text of
     * ns2:Response becomes the code and ns2:ResponseDateTime the date. A later match of the same
     * name overwrites an earlier one. If either is absent, it returns the current date with code
     * "400".
     */
    private ResponseDIAN printBody(InputStream is) throws UnsupportedOperationException, SOAPException, IOException 
    {
    	  SOAPMessage request = MessageFactory.newInstance().createMessage(null, is);
    	  request.removeAllAttachments();
    	  SOAPBody body = request.getSOAPBody();
    	  
    	  String fecha = null, code = null;
    	  Iterator  itr = body.getChildElements();
		  while( itr.hasNext() ) { 
		       Node node = (Node)itr.next(); 
		       if( node.getNodeType() == Node.ELEMENT_NODE ) { 
		          Element ele = (Element)node;
		          NodeList list = ele.getChildNodes();
		          
		          for ( int i = 0; i < list.getLength(); i++ ) { 
		             Element e = (Element)list.item( i ); 
		             System.out.println("element: " + e.getNodeName());
		             switch(e.getNodeName())
		             {
		             case "ns2:Response":
		             {
		            	 code=e.getTextContent();
		            	 break;
		             }
		             case "ns2:ResponseDateTime":
		             {        	 
		            	 fecha=e.getTextContent();
		            	 break;
		             }
		             }
		           } 
		       }
		    }
		   if( fecha != null && code != null) return new ResponseDIAN(fecha,code, id_tipo_ambiente); 
		   else  return new ResponseDIAN(getCurrentDate(),"400", id_tipo_ambiente);
    }
    
    /**
     * Same "yyyy/MM/dd HH:mm:ss" pattern as the failure record in sendRequest, in the server's
     * default time zone.
     */
    private static String getCurrentDate(){ 
    	GregorianCalendar gcfecha = new GregorianCalendar();
    	SimpleDateFormat formato = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    	return formato.format(gcfecha.getTime());
    }
    
    /**
     * Packs five field elements in this order: the service document number (ndocument_ws, or
     * ndocument_db when null), ndocument_db, reply date, formatted reply XML and reply code. It
     * then runs transaction SCSDEIN05 with them under idTransaction.
     */
    private void saveOnDB(ResponseDIAN response, String responseXML) throws SQLException, SQLNotFoundException, SQLBadArgumentsException
    {
    	String xmlResponse = PrintXML.formatXML(responseXML);
    	org.jdom.Element newPack = new org.jdom.Element("package");
		String ndocumentows = ndocument_ws != null ? ndocument_ws : ndocument_db;
		newPack.addContent(new org.jdom.Element("field").setText(ndocumentows));
		newPack.addContent(new org.jdom.Element("field").setText(ndocument_db));
		newPack.addContent(new org.jdom.Element("field").setText(response.getFecha()));
		newPack.addContent(new org.jdom.Element("field").setText(xmlResponse));
		newPack.addContent(new org.jdom.Element("field").setText(response.getCode()));
		
		CacheKeys.cleanKeys();
		
		System.out.println("guardando ndocumentows: " + ndocumentows + " ndocumento_db: " + ndocument_db);
		System.out.println("LNDocuments.LNTransaction: " + LNDocuments.LNTransaction());
		System.out.println("LNTransaction: " + LNTransaction);
		processDate = response.getFecha();
		System.out.println("Fecha de procesamiento: " + processDate);
		
		// An injected LNTransaction is used when given; otherwise LNDocuments.LNTransaction() is
		// fetched anew for each of the three calls.
		if(LNTransaction !=null){
			LNTransaction.setGenerable(true);
			LNTransaction.setArgs(newPack,idTransaction);
			LNTransaction.generarTransacConnection("SCSDEIN05");
		}else{
			LNDocuments.LNTransaction().setGenerable(true);
			LNDocuments.LNTransaction().setArgs(newPack,idTransaction);
			LNDocuments.LNTransaction().generarTransacConnection("SCSDEIN05");
		}
    }
}
