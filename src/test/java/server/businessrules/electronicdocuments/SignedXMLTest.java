/*
 * Builds a UBL invoice with two extensions and marshals it into a namespace-aware DOM. It signs
 * the invoice with SignedXML.signEpes, using the certificate, password, policy identifier and
 * policy file that the test settings name for database bd. It then reparses the written file and
 * checks where the signature sits and what policy data it carries. The static valid helper checks
 * a signature against a certificate's public key after registering the document's Id attributes.
 * The test calls valid before and after changing the invoice ID, to show that the signature covers
 * the content.
 */
package server.businessrules.electronicdocuments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import javax.xml.bind.JAXBContext;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.IDType;
import oasis.names.specification.ubl.schema.xsd.commonextensioncomponents_2.UBLExtensionsType;
import oasis.names.specification.ubl.schema.xsd.invoice_2.InvoiceType;
import oasis.names.specification.ubl.schema.xsd.invoice_2.ObjectFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import common.misc.settings.ServerConfigFileHandler;
import server.TestServer;
import xades4j.production.SignedXML;

public class SignedXMLTest {

	/**
	 * Namespace of the XAdES elements Identifier and SigPolicyHash, which the test reads from the
	 * signed output.
	 */
	private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";

	/** An invoice with two extensions, signed as SignedDocument signs it with the test settings. */
	@Test
	void signatureGoesInTheLastExtensionWithThePolicyAndVerifies() throws Exception {
		// Loads the test settings that the ServerConfigFileHandler getters read below for database
		// bd.
		TestServer.start();
		String bd = TestServer.BD;
		InvoiceType invoice = new InvoiceType();
		UBLExtensionsType extensions = new UBLExtensionsType();
		// Two extensions are added so the test can tell that the signature goes into the second,
		// last one (item(1) at the check below) and not the first.
		extensions.getUBLExtension().add(ElementsForSigned.getElement(new Date()));
		extensions.getUBLExtension().add(ElementsForSigned.getElement(new Date()));
		invoice.setUBLExtensions(extensions);
		invoice.setID(new IDType());
		invoice.getID().setValue("SETP990000001");
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for every getElementsByTagNameNS lookup; the same factory
		// is reused to parse the signed file.
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().newDocument();
		JAXBContext.newInstance(InvoiceType.class).createMarshaller().marshal(new ObjectFactory().createInvoice(invoice), doc);
		// These policy bytes are handed to signEpes and also hashed for the SigPolicyHash check,
		// so the expected digest comes from exactly what was signed.
		byte[] policy = getClass().getResource(ServerConfigFileHandler.getLocalFilePolicy(bd)).openStream().readAllBytes();
		File file = File.createTempFile("fv0", ".xml");
		SignedXML.signEpes(file.getPath(), doc, ServerConfigFileHandler.getCertfile(bd), ServerConfigFileHandler.getCertpassword(bd), ServerConfigFileHandler.getCertPolicy(bd), policy);

		Document signed = dbf.newDocumentBuilder().parse(file);
		NodeList signatures = signed.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		assertEquals(1, signatures.getLength());
		Element signature = (Element) signatures.item(0);
		assertEquals("ExtensionContent", signature.getParentNode().getLocalName());
		// assertSame compares node identity: the ExtensionContent holding the signature must sit
		// inside the second UBLExtension of the parsed file.
		assertSame(signed.getElementsByTagNameNS("*", "UBLExtension").item(1), signature.getParentNode().getParentNode());
		assertEquals(TestServer.CERTPOLICY, signed.getElementsByTagNameNS(XADES, "Identifier").item(0).getTextContent());
		Element hash = (Element) signed.getElementsByTagNameNS(XADES, "SigPolicyHash").item(0);
		assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(policy)),
				hash.getElementsByTagNameNS(XMLSignature.XMLNS, "DigestValue").item(0).getTextContent());

		KeyStore p12 = KeyStore.getInstance("pkcs12");
		p12.load(new FileInputStream(TestServer.certfile), TestServer.CERTPASSWORD.toCharArray());
		X509Certificate cert = (X509Certificate) p12.getCertificate("firma");
		assertTrue(valid(signature, cert));
		// Editing the signed DOM after signing must make the reference digest mismatch, so the
		// same signature now fails.
		signed.getElementsByTagNameNS("*", "ID").item(0).setTextContent("SETP990000002");
		assertFalse(valid(signature, cert));
	}

	public static boolean valid(Element signature, X509Certificate cert) throws Exception {
		// The singleton selector ignores the signature's KeyInfo and always checks against the
		// given certificate's key.
		DOMValidateContext context = new DOMValidateContext(KeySelector.singletonKeySelector(cert.getPublicKey()), signature);
		NodeList all = signature.getOwnerDocument().getElementsByTagNameNS("*", "*");
		for (int i = 0; i < all.getLength(); i++) {
			// Without a schema a parser does not treat Id as an ID attribute, so the signature's
			// "#..." references could not be resolved; registering each element's Id makes them
			// dereferenceable.
			if (((Element) all.item(i)).hasAttribute("Id")) {
				context.setIdAttributeNS((Element) all.item(i), null, "Id");
			}
		}
		// validate checks the signature value and every reference digest, and returns false
		// instead of throwing when a digest differs.
		return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
	}
}
