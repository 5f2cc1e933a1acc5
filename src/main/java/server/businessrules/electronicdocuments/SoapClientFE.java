/*
 * Each constructor first checks that the database has a DIAN address and SOAP action for the
 * chosen environment, then builds the complete signed envelope once through envelope and keeps it
 * as text. The envelope is assembled as a namespace-aware DOM, signed in place inside
 * wsse:Security, and only then printed. getSoap wraps that same text each time it is called, so
 * one client can be posted more than once without being rebuilt. The soap field is the only state,
 * and it is fixed at construction.
 */
package server.businessrules.electronicdocuments;

import common.misc.settings.ServerConfigFileHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import server.database.sql.LinkingCache;

/**
 * The SOAP 1.2 request to DIAN's web service (operations of http://wcf.dian.colombia): a zipped
 * document with SendBillSync in production (SendNominaSync for a payroll zip, named "nie...") or
 * SendTestSetAsync in the test environment, GetNumberingRange, or GetStatusZip. Its WS-Security
 * header carries a timestamp, the certificate of the alias from the keystore of bd as
 * BinarySecurityToken, and a signature with that certificate's key over wsa:To, which holds the
 * environment URL. Without the DIAN address and SOAP action of bd (LinkingCache) there is no
 * request: SendDianException, or IOException for GetNumberingRange, whose caller handles no other.
 */
public class SoapClientFE {

	/**
	 * Only the value 1 means production; any other environment id is treated as test, both for the
	 * operation chosen and for which SOAP action checkAddress requires.
	 */
	private static final int AMBIENTE_PRODUCCION = 1;
	private static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";
	private static final String WCF = "http://wcf.dian.colombia";
	private static final String WSA = "http://www.w3.org/2005/08/addressing";
	private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	private static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	private static final String X509 = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3";
	private static final String BASE64 = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";

	private final String soap;

	/** The document zip, base64 encoded, under the name nameZip. */
	public SoapClientFE(String bd, String urlAmbiente, String alias, String nameZip, String bytesEncoded, int id_tipo_ambiente) throws SendDianException, IOException, SOAPException {
		checkAddress(bd, id_tipo_ambiente);
		// The test environment wins over the zip name: id 2 with "nie01.zip" gives
		// SendTestSetAsync, while id 1 with "nie01.zip" gives SendNominaSync and id 1 with any
		// other name gives SendBillSync.
		String operation = id_tipo_ambiente != AMBIENTE_PRODUCCION ? "SendTestSetAsync" : nameZip.startsWith("nie") ? "SendNominaSync" : "SendBillSync";
		soap = envelope(bd, urlAmbiente, alias, operation, "fileName", nameZip, "contentFile", bytesEncoded);
	}

	/** The numbering ranges of the company accountCode for the software softwareCode. */
	public SoapClientFE(String bd, String urlAmbiente, String alias, int id_tipo_ambiente, String accountCode, String softwareCode) throws IOException, SOAPException {
		// checkAddress's SendDianException is rethrown as an IOException that keeps its message
		// and cause.
		try {
			checkAddress(bd, id_tipo_ambiente);
		} catch (SendDianException e) {
			throw new IOException(e.getMessage(), e);
		}
		// The account code is sent twice, as accountCode and then as accountCodeT, followed by
		// softwareCode.
		soap = envelope(bd, urlAmbiente, alias, "GetNumberingRange", "accountCode", accountCode, "accountCodeT", accountCode, "softwareCode", softwareCode);
	}

	/** The state of the batch trackId. */
	public SoapClientFE(String bd, String urlAmbiente, String alias, int id_tipo_ambiente, String trackId) throws SendDianException, IOException, SOAPException {
		checkAddress(bd, id_tipo_ambiente);
		soap = envelope(bd, urlAmbiente, alias, "GetStatusZip", "trackId", trackId);
	}

	/**
	 * Content type application/soap+xml with charset UTF-8, the media type of SOAP 1.2 messages.
	 */
	public HttpEntity getSoap() {
		return new StringEntity(soap, ContentType.create("application/soap+xml", "UTF-8"));
	}

	private static void checkAddress(String bd, int id_tipo_ambiente) throws SendDianException {
		// These values are only checked for presence; wsa:Action is built from WCF and the
		// operation, and wsa:To holds urlAmbiente, not this url.
		String action = id_tipo_ambiente == AMBIENTE_PRODUCCION ? LinkingCache.getSoapAction(bd) : LinkingCache.getSoapActionTest(bd);
		String url = LinkingCache.getUrlAddress(bd);
		// A null, empty or whitespace-only value for either the url or the action stops the
		// request.
		if (url == null || url.isBlank() || action == null || action.isBlank()) {
			throw new SendDianException("La base de datos " + bd + " no tiene la direccion del servicio web de la DIAN");
		}
	}

	/** fields are pairs of element name and text, in the order of the operation's parameters. */
	private static String envelope(String bd, String urlAmbiente, String alias, String operation, String... fields) throws IOException, SOAPException {
		try {
			// The keystore is loaded again from bd's certificate file on every call, and the same
			// password opens both the store and the alias's private key.
			char[] password = ServerConfigFileHandler.getCertpassword(bd).toCharArray();
			KeyStore p12 = KeyStore.getInstance("pkcs12");
			try (InputStream in = new FileInputStream(ServerConfigFileHandler.getCertfile(bd))) {
				p12.load(in, password);
			}
			X509Certificate cert = (X509Certificate) p12.getCertificate(alias);
			PrivateKey key = (PrivateKey) p12.getKey(alias, password);

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().newDocument();
			Element envelope = add(doc, doc, SOAP, "soap:Envelope");
			// The wcf prefix is declared once on the Envelope so that the operation element and
			// its fields in the Body can use it.
			envelope.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:wcf", WCF);
			Element header = add(doc, envelope, SOAP, "soap:Header");
			header.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:wsa", WSA);
			Element security = add(doc, header, WSSE, "wsse:Security");
			security.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:wsu", WSU);
			Element timestamp = add(doc, security, WSU, "wsu:Timestamp");
			timestamp.setAttributeNS(WSU, "wsu:Id", "TS-1");
			// Truncating to seconds makes Instant.toString print whole seconds ending in Z, with
			// no fraction, and Expires is exactly one hour after Created.
			Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
			add(doc, timestamp, WSU, "wsu:Created").setTextContent(now.toString());
			add(doc, timestamp, WSU, "wsu:Expires").setTextContent(now.plus(1, ChronoUnit.HOURS).toString());
			Element token = add(doc, security, WSSE, "wsse:BinarySecurityToken");
			token.setAttribute("EncodingType", BASE64);
			token.setAttribute("ValueType", X509);
			token.setAttributeNS(WSU, "wsu:Id", "X509-1");
			token.setTextContent(Base64.getEncoder().encodeToString(cert.getEncoded()));
			add(doc, header, WSA, "wsa:Action").setTextContent(WCF + "/IWcfDianCustomerServices/" + operation);
			Element to = add(doc, header, WSA, "wsa:To");
			// wsa:To lies outside wsse:Security, where wsu is declared, so it declares wsu itself
			// for its wsu:Id.
			to.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:wsu", WSU);
			to.setAttributeNS(WSU, "wsu:Id", "ID-1");
			// Registering wsu:Id as an ID attribute lets the signature's "#ID-1" reference be
			// resolved through the DOM; the dereference fails without it.
			to.setIdAttributeNS(WSU, "Id", true);
			to.setTextContent(urlAmbiente);
			Element request = add(doc, add(doc, envelope, SOAP, "soap:Body"), WCF, "wcf:" + operation);
			// Fields are read in pairs, so ("trackId", id) produces wcf:trackId with text id, in
			// the order given.
			for (int i = 0; i < fields.length; i += 2) {
				add(doc, request, WCF, "wcf:" + fields[i]).setTextContent(fields[i + 1]);
			}

			XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
			// The signature covers only wsa:To, digested with SHA-256 after exclusive
			// canonicalization.
			Reference reference = factory.newReference("#ID-1", factory.newDigestMethod(DigestMethod.SHA256, null),
					List.of(factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
			SignedInfo signedInfo = factory.newSignedInfo(factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
					factory.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), List.of(reference));
			// KeyInfo refers to the BinarySecurityToken through its wsu:Id X509-1 instead of
			// carrying the certificate a second time.
			Element tokenReference = doc.createElementNS(WSSE, "wsse:SecurityTokenReference");
			Element tokenUri = add(doc, tokenReference, WSSE, "wsse:Reference");
			tokenUri.setAttribute("URI", "#X509-1");
			tokenUri.setAttribute("ValueType", X509);
			KeyInfo keyInfo = factory.getKeyInfoFactory().newKeyInfo(List.of(new DOMStructure(tokenReference)));
			// The ds:Signature is appended as the last child of wsse:Security, after the timestamp
			// and the token.
			DOMSignContext context = new DOMSignContext(key, security);
			context.putNamespacePrefix(javax.xml.crypto.dsig.XMLSignature.XMLNS, "ds");
			factory.newXMLSignature(signedInfo, keyInfo).sign(context);

			StringWriter text = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(text));
			return text.toString();
		} catch (GeneralSecurityException | javax.xml.crypto.MarshalException | javax.xml.crypto.dsig.XMLSignatureException
				| javax.xml.parsers.ParserConfigurationException | javax.xml.transform.TransformerException e) {
			// Key, signature, parser and transformer failures become a SOAPException that names
			// the operation; an IOException from reading the certificate file propagates
			// unchanged.
			throw new SOAPException("No se pudo armar la solicitud " + operation + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Elements are created with a namespace and a prefixed name, so printing writes each one with
	 * its prefix.
	 */
	private static Element add(Document doc, org.w3c.dom.Node parent, String namespace, String name) {
		return (Element) parent.appendChild(doc.createElementNS(namespace, name));
	}
}
