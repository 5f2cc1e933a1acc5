package xades4j.production;

import java.io.File;
import java.io.StringWriter;
import java.security.KeyStoreException;

import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import xades4j.XAdES4jException;
import xades4j.algorithms.EnvelopedSignatureTransform;
import xades4j.properties.ObjectIdentifier;
import xades4j.properties.SignaturePolicyIdentifierProperty;
import xades4j.providers.KeyingDataProvider;
import xades4j.providers.impl.FileSystemKeyStoreKeyingDataProvider;

/**
 * XAdES-EPES enveloped signature of the electronic documents, made with xades4j: the key and
 * certificate come from a PKCS#12 file, the signature policy is identified by policyId with the
 * digest of policyDocument. The signature is put in the ExtensionContent of the document's last
 * UBLExtension, the one that ElementsForSigned adds empty. The document must be namespace aware.
 */
public class SignedXML {

	private static final String EXT = "urn:oasis:names:specification:ubl:schema:xsd:CommonExtensionComponents-2";

	/**
	 * Signs doc and writes the signed XML to file.
	 */
	public static void signEpes(String file, Document doc, String certfile, String certpassword, String policyId, byte[] policyDocument) throws KeyStoreException, XAdES4jException, TransformerException {
		sign(doc, certfile, certpassword, policyId, policyDocument);
		write(doc, new StreamResult(new File(file)));
	}

	/**
	 * Signs doc and returns the signed XML.
	 */
	public static StringWriter signEpes(Document doc, String certfile, String certpassword, String policyId, byte[] policyDocument) throws KeyStoreException, XAdES4jException, TransformerException {
		sign(doc, certfile, certpassword, policyId, policyDocument);
		StringWriter st = new StringWriter();
		write(doc, new StreamResult(st));
		return st;
	}

	private static void sign(Document doc, String certfile, String certpassword, String policyId, byte[] policyDocument) throws KeyStoreException, XAdES4jException {
		// The store's first certificate signs; one password opens the store and its key.
		KeyingDataProvider keys = new FileSystemKeyStoreKeyingDataProvider("pkcs12", certfile,
				certs -> certs.get(0), certpassword::toCharArray, (alias, cert) -> certpassword.toCharArray(), true);
		XadesSigner signer = new XadesEpesSigningProfile(keys,
				() -> new SignaturePolicyIdentifierProperty(new ObjectIdentifier(policyId), policyDocument)).newSigner();
		NodeList contents = doc.getElementsByTagNameNS(EXT, "ExtensionContent");
		if (contents.getLength() == 0) {
			throw new IllegalArgumentException("El documento no tiene ext:ExtensionContent para la firma");
		}
		SignedDataObjects data = new SignedDataObjects(new DataObjectReference("").withTransform(new EnvelopedSignatureTransform()));
		signer.sign(data, contents.item(contents.getLength() - 1));
	}

	private static void write(Document doc, Result result) throws TransformerException {
		// No indenting: whitespace added now would change the signed content.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), result);
	}
}
