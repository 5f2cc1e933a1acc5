/*
 * Sends prepared SOAP 1.2 envelopes, read from fixed files on disk, to a remote web service by
 * HTTP POST, one service operation per method, and prints each request and reply to standard
 * output. The three methods share no state: each builds its own client and request, names its
 * operation in the SOAPAction header, posts the file's bytes and then branches on the reply's
 * content type. A multipart reply is split into lines and one line is saved to a per-operation
 * output file, while any other reply is only printed. Exceptions are printed as stack traces and
 * not rethrown, so a caller gets no sign of failure.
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

public class SendBillSync {
	
	/**
	 * Posts the envelope in soapui2.xml under the SendBillSync action. Although it shares the
	 * class name, it has a void return type, so Java treats it as an ordinary method that runs
	 * only when called, not on construction.
	 */
	public void SendBillSync() {
		
		HttpClient httpClient = HttpClientBuilder.create().build();
		HttpResponse response = null;
		HttpEntity ent = null;
		
		// The Host header added below repeats the host of this URL, and the Content-Type together
		// with the SOAPAction header tells a SOAP 1.2 endpoint which operation is being invoked.
		HttpPost request = new HttpPost("https://vpfe-hab.dian.gov.co");
		request.addHeader("Accept-Encoding", "gzip,deflate");
		request.addHeader("Content-Type", "application/soap+xml;charset=UTF-8");
		request.addHeader("SOAPAction", "http://wcf.dian.colombia/IWcfDianCustomerServices/SendBillSync");
		request.addHeader("Host", "vpfe-hab.dian.gov.co");
		request.addHeader("Connection", "Keep-Alive");
		request.addHeader("User-Agent", "Apache-HttpClient/4.5.2 (Java/1.8.0_181)");
		
		// The input stream is closed when this block exits, including when reading the file or
		// posting the request throws.
		try (FileInputStream fis = new FileInputStream(new File("/home/usuario/xmls/soapui2.xml"))) {	
	
			// The file is decoded with the platform default charset and re-encoded as UTF-8 below.
			// The posted bytes therefore match the file only when the default charset is UTF-8 or
			// the file is plain ASCII.
			String soapenv = new String(IOUtils.toByteArray(fis));
			System.out.println(soapenv);
			
			HttpEntity entity = new ByteArrayEntity(soapenv.getBytes("UTF-8"));
			request.setEntity(entity);
	
			response = httpClient.execute(request);
			ent = response.getEntity();
			String responseXML = null;
	
			Header contentType = ent.getContentType();
			// The test is a case-insensitive substring match. For example, a value of
			// multipart/related; type="application/xop+xml" takes this branch, while a reply with
			// no Content-Type header takes the plain branch.
			if(contentType != null && contentType.getValue().toLowerCase().indexOf("multipart") != -1) {
				
				System.out.println("si es multipart");	

				// the SOAP envelope is taken from the fourth line of the multipart body
				String[] aresponseXml = EntityUtils.toString(ent).split("\\r?\\n");
				// The body is split on LF or CRLF. For example, a body whose lines are a boundary,
				// a part header, a blank line and the envelope yields four elements, and element 3
				// is the envelope.
				responseXML = aresponseXml[3];
				System.out.println("response ....");
				System.out.println(responseXML);
				FileOutputStream fos = new FileOutputStream(new File("/home/usuario/firmadas/response_sendbillsync.xml"));
				// getBytes() without an argument uses the platform default charset, not the UTF-8
				// used for the request body.
				fos.write(responseXML.getBytes());
				fos.close();
			} else {
				System.out.println("No es multipart");
				// A reply that is not multipart is printed in full but never written to a file.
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
	 * Same flow as the SendBillSync method, but it uses the GetStatusZip action, reads its body
	 * from getStatusZip.xml and saves a multipart reply to response_getstatuszip.xml.
	 */
	public void GetStatusZip() {
		
		HttpClient httpClient = HttpClientBuilder.create().build();
		HttpResponse response = null;
		HttpEntity ent = null;
		
		HttpPost request = new HttpPost("https://vpfe-hab.dian.gov.co");
		request.addHeader("Accept-Encoding", "gzip,deflate");
		request.addHeader("Content-Type", "application/soap+xml;charset=UTF-8");
		request.addHeader("SOAPAction", "http://wcf.dian.colombia/IWcfDianCustomerServices/GetStatusZip");
		request.addHeader("Host", "vpfe-hab.dian.gov.co");
		request.addHeader("Connection", "Keep-Alive");
		request.addHeader("User-Agent", "Apache-HttpClient/4.5.2 (Java/1.8.0_181)");
		
		try (FileInputStream fis = new FileInputStream(new File("/home/usuario/xmls/getStatusZip.xml"))) {
	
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
				FileOutputStream fos = new FileOutputStream(new File("/home/usuario/firmadas/response_getstatuszip.xml"));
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
	 * Same flow, but it posts to the .svc path on a different host with the GetNumberingRange
	 * action. It sets only Content-Type and SOAPAction, so Host, encoding and connection headers
	 * come from the client's defaults.
	 */
	public void resolucion() {
		
		HttpClient httpClient = HttpClientBuilder.create().build();
		HttpResponse response = null;
		HttpEntity ent = null;
		
		HttpPost request = new HttpPost("https://vpfe.dian.gov.co/WcfDianCustomerServices.svc");
		request.addHeader("Content-Type", "application/soap+xml;charset=UTF-8");
		request.addHeader("SOAPAction", "http://wcf.dian.colombia/IWcfDianCustomerServices/GetNumberingRange");
		
		try (FileInputStream fis = new FileInputStream(new File("/home/usuario/xmls/resolucion2.xml"))) {
	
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
				FileOutputStream fos = new FileOutputStream(new File("/home/usuario/firmadas/response_resolucion.xml"));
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
	 * Only the GetStatusZip exchange runs from here; the other two methods are never called by
	 * this entry point.
	 */
	public static void main(String[] args) {
		SendBillSync send = new SendBillSync();
		send.GetStatusZip();

	}

}
