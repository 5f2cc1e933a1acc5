package server.webserver.rndc;

import common.misc.parameters.ParametersRNDC;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SendRNDCWS {

	private String bd;

	public SendRNDCWS(String bd) {
		this.bd = bd;
	}

	public String sendRequest(ByteArrayOutputStream data) throws ClientProtocolException, IOException, ParserConfigurationException, ParseException, SAXException {
		 	
		HttpClient httpClient = HttpClientBuilder.create().build();
		HttpResponse response = null;
		HttpEntity ent = null;
		SoapEnvelopeRNDC soap = new SoapEnvelopeRNDC (new String(data.toByteArray()));
		HttpEntity entity = soap.getSoap();	
		URL url = new URL(ParametersRNDC.getUrl());
		HttpPost request = new HttpPost(ParametersRNDC.getUrl());
		
		System.out.println("urlAmbiente: " + url.getProtocol() + "://" + url.getHost());
		System.out.println("host: " +url.getHost() + ":" + url.getPort());
		
		request.addHeader("Accept-Encoding", "gzip,deflate");
		request.addHeader("Content-Type", "application/soap+xml;charset=UTF-8");
		request.addHeader("SOAPAction", ParametersRNDC.getAction());
		System.out.println("SoapAction: "+ ParametersRNDC.getAction());
		request.addHeader("Host", url.getHost() + ":" + url.getPort());
		request.addHeader("Connection", "Keep-Alive");
		request.addHeader("User-Agent", "Apache-HttpClient/4.5.2 (Java/1.8.0_181)");
		
		request.setEntity(entity);

		response = httpClient.execute(request);
		ent = response.getEntity();			
		
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();        
	    // the remote response must not be able to pull in external entities
	    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    DocumentBuilder db = dbf.newDocumentBuilder();
	    Document dom = db.parse(new InputSource(new StringReader(EntityUtils.toString(ent,"UTF-8"))));

	    NodeList list = dom.getElementsByTagName("return");
	    Element elm = (Element) list.item(0);
	    if (elm == null) {
	    	throw new SAXException("El RNDC no respondio un resultado: " + dom.getDocumentElement().getTextContent());
	    }
				
		
		return elm.getTextContent();
	}	
}
