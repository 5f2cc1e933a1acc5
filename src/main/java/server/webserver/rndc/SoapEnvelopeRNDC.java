package server.webserver.rndc;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.XMLOutputter;

/**
 * The SOAP 1.2 envelope that SendRNDCWS posts to the RNDC web service: the request XML, as text,
 * in the {@code request} element of the body. The service answers its XML as the text of a
 * {@code return} element.
 */
public class SoapEnvelopeRNDC {

	private static final Namespace SOAP = Namespace.getNamespace("soap", "http://www.w3.org/2003/05/soap-envelope");

	private final String requestXml;

	public SoapEnvelopeRNDC(String requestXml) {
		this.requestXml = requestXml;
	}

	public HttpEntity getSoap() {
		Element body = new Element("Body", SOAP).addContent(new Element("request").setText(requestXml));
		Element envelope = new Element("Envelope", SOAP).addContent(body);
		String soap = new XMLOutputter().outputString(new Document(envelope));
		return new StringEntity(soap, ContentType.create("application/soap+xml", "UTF-8"));
	}
}
