/*
 * Posts a SOAP envelope read from wsdian.xml to a remote document-query service as soon as an
 * instance is constructed, and prints both the request and the reply. The exchange follows the
 * same read, post and branch-on-multipart steps as SendBillSync, but uses SOAP 1.1 conventions: a
 * text/xml content type and an empty quoted SOAPAction.
 */
package server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.poi.util.IOUtils;

public class SendRequestWSDian {

	/**
	 * All the work happens in the constructor, so each new instance makes one network round trip.
	 * Errors are printed, and the object is still created.
	 */
	public SendRequestWSDian() {
		
		HttpClient httpClient = HttpClientBuilder.create().build();
		HttpResponse response = null;
		HttpEntity ent = null;
		
		HttpPost request = new HttpPost("https://facturaelectronica.dian.gov.co/operacion/B2BIntegrationEngine/FacturaElectronica/consultaDocumentos.wsdl");
		request.addHeader("Accept-Encoding", "gzip,deflate");
		request.addHeader("Content-Type", "text/xml;charset=UTF-8");
		// SOAP 1.1 requires the SOAPAction header to be present with a quoted value, so an empty
		// action is sent as a pair of quote characters.
		request.addHeader("SOAPAction", "\"\"");
		request.addHeader("Connection", "Keep-Alive");
		request.addHeader("User-Agent", "Apache-HttpClient/4.1.1. (Java 1.5)");
		try (FileInputStream fis = new FileInputStream(new File("/home/usuario/xmls/wsdian.xml"))) {	
	
			String soapenv = new String(IOUtils.toByteArray(fis));
			System.out.println(soapenv);
			
			HttpEntity entity = new ByteArrayEntity(soapenv.getBytes("UTF-8"));
			request.setEntity(entity);
			
			response = httpClient.execute(request);
			ent = response.getEntity();
			String responseXML = null;
	
			Header contentType = ent.getContentType();
			if(contentType != null && contentType.getValue().toLowerCase().indexOf("multipart") != -1) {
				
				System.out.println("si es multipart");
				// the SOAP envelope is taken from the fourth line of the multipart body
				String[] aresponseXml = EntityUtils.toString(ent).split("\\r?\\n");
				responseXML = aresponseXml[3];
				System.out.println("response ....");
				System.out.println(responseXML);
				// Only a multipart reply is saved, to ws_dian.xml, and each run overwrites the
				// file.
				FileOutputStream fos = new FileOutputStream(new File("/home/usuario/firmadas/ws_dian.xml"));
				fos.write(responseXML.getBytes());
				fos.close();
			} else {
				System.out.println("No es multipart");
				responseXML = EntityUtils.toString(ent);
				System.out.println("response ....");
				System.out.println(responseXML);
			}
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		catch (ClientProtocolException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Constructing the object is enough to send the request.
	 */
	public static void main(String[] args) {
		new SendRequestWSDian();
	}
}
