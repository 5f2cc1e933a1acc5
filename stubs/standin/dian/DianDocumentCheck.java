package standin.dian;

import java.math.BigDecimal;
import java.security.Key;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for DIAN's validation of a received document (part of the DIAN web service stand-in,
 * see DianWebService): the software that made it must be known, its enveloped ds:Signature must
 * verify with the certificate it embeds, and its UUID must be the SHA-384 of its own fields joined
 * as the project's generators join them: ID, IssueDate, IssueTime, LineExtensionAmount, "01" and
 * the IVA, "04" and the INC, "03" and the ICA, PayableAmount, the supplier's and the customer's
 * CompanyID, the key and ProfileExecutionID. The key is the technical key of the software's range
 * that holds the number for an electronic invoice (InvoiceTypeCode 01), else the software pin.
 * A payroll document (NominaIndividual) names its software in ProveedorXML, and its CUNE must be
 * the SHA-384 of its fields joined as DocumentoPagoNE joins them: Numero, FechaGen, HoraGen, the
 * three totals, the employer's NIT, the worker's NumeroDocumento, TipoXML, the pin and Ambiente.
 * Each failure is one text "Regla: code, Rechazo: reason", as DIAN's ErrorMessage strings.
 */
public class DianDocumentCheck {

	/** A numbering range that DIAN authorized to a software. */
	public record Range(String resolution, String date, String prefix, long from, long to, String validFrom, String validTo, String technicalKey) {
	}

	/** A software known to DIAN, of the company nit, with its pin and its ranges. */
	public record Software(String id, String pin, String nit, List<Range> ranges) {
	}

	public static List<String> check(Document doc, Map<String, Software> softwares) {
		List<String> errors = new ArrayList<>();
		Element root = doc.getDocumentElement();
		boolean nomina = "NominaIndividual".equals(root.getLocalName());
		String softwareId = nomina ? attribute(root, "ProveedorXML", "SoftwareID") : text(doc.getElementsByTagNameNS("*", "SoftwareID").item(0));
		Software software = softwares.get(softwareId);
		if (software == null) {
			errors.add("Regla: SoftwareID, Rechazo: el software " + softwareId + " no esta registrado");
			return errors;
		}
		String signature = signatureError(doc);
		if (signature != null) {
			errors.add("Regla: Firma, Rechazo: " + signature);
		}
		if (nomina) {
			String fields = attribute(root, "NumeroSecuenciaXML", "Numero") + attribute(root, "InformacionGeneral", "FechaGen")
					+ attribute(root, "InformacionGeneral", "HoraGen") + text(child(root, "DevengadosTotal")) + text(child(root, "DeduccionesTotal"))
					+ text(child(root, "ComprobanteTotal")) + attribute(root, "Empleador", "NIT") + attribute(root, "Trabajador", "NumeroDocumento")
					+ attribute(root, "InformacionGeneral", "TipoXML") + software.pin() + attribute(root, "InformacionGeneral", "Ambiente");
			if (!sha384(fields.replaceAll("\\s+", "")).equalsIgnoreCase(key(doc))) {
				errors.add("Regla: CUNE, Rechazo: la nomina " + attribute(root, "NumeroSecuenciaXML", "Numero") + " tiene un CUNE que no corresponde a sus datos");
			}
			return errors;
		}
		String id = text(child(root, "ID"));
		String key;
		switch (root.getLocalName()) {
		case "Invoice":
			key = software.pin();
			if ("01".equals(text(child(root, "InvoiceTypeCode")))) {
				Range range = range(software, id);
				if (range == null) {
					errors.add("Regla: Numeracion, Rechazo: el numero " + id + " no esta en un rango autorizado del software");
					return errors;
				}
				key = range.technicalKey();
			}
			break;
		case "CreditNote":
		case "DebitNote":
			key = software.pin();
			break;
		default:
			errors.add("Regla: Documento, Rechazo: tipo de documento " + root.getLocalName() + " no soportado");
			return errors;
		}
		Element totals = child(root, "LegalMonetaryTotal") != null ? child(root, "LegalMonetaryTotal") : child(root, "RequestedMonetaryTotal");
		String fields = id + text(child(root, "IssueDate")) + text(child(root, "IssueTime")) + text(child(totals, "LineExtensionAmount"))
				+ "01" + tax(root, "01") + "04" + tax(root, "04") + "03" + tax(root, "03") + text(child(totals, "PayableAmount"))
				+ text(path(root, "AccountingSupplierParty", "Party", "PartyTaxScheme", "CompanyID"))
				+ text(path(root, "AccountingCustomerParty", "Party", "PartyTaxScheme", "CompanyID"))
				+ key + text(child(root, "ProfileExecutionID"));
		if (!sha384(fields.replaceAll("\\s+", "")).equalsIgnoreCase(text(child(root, "UUID")))) {
			errors.add("Regla: UUID, Rechazo: el " + root.getLocalName() + " " + id + " tiene un UUID que no corresponde a sus datos");
		}
		return errors;
	}

	/** The range of the software whose prefix starts the number and that holds the rest of it. */
	static Range range(Software software, String number) {
		for (Range r : software.ranges()) {
			String prefix = r.prefix() == null ? "" : r.prefix();
			if (number.startsWith(prefix) && number.substring(prefix.length()).matches("\\d{1,18}")) {
				long n = Long.parseLong(number.substring(prefix.length()));
				if (n >= r.from() && n <= r.to()) {
					return r;
				}
			}
		}
		return null;
	}

	/** The document-level tax amounts whose tax scheme is scheme, at two decimals. */
	private static String tax(Element root, String scheme) {
		BigDecimal sum = BigDecimal.ZERO;
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element e && "TaxTotal".equals(e.getLocalName())) {
				NodeList ids = e.getElementsByTagNameNS("*", "TaxScheme");
				for (int i = 0; i < ids.getLength(); i++) {
					if (scheme.equals(text(child((Element) ids.item(i), "ID")))) {
						sum = sum.add(new BigDecimal(text(child(e, "TaxAmount"))));
						break;
					}
				}
			}
		}
		return sum.setScale(2).toPlainString();
	}

	/**
	 * Null when one ds:Signature of the document has a reference to the whole document with the
	 * enveloped transform and verifies with the certificate of its KeyInfo; else the reason.
	 */
	static String signatureError(Document doc) {
		NodeList signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		String error = "el documento no tiene firma";
		for (int i = 0; i < signatures.getLength(); i++) {
			try {
				DOMValidateContext context = new DOMValidateContext(new CertificateKey(), signatures.item(i));
				NodeList all = doc.getElementsByTagName("*");
				for (int j = 0; j < all.getLength(); j++) {
					Element e = (Element) all.item(j);
					if (e.hasAttribute("Id")) {
						context.setIdAttributeNS(e, null, "Id");
					}
				}
				XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
				boolean enveloped = false;
				for (Object r : signature.getSignedInfo().getReferences()) {
					for (Object t : ((Reference) r).getTransforms()) {
						enveloped |= "".equals(((Reference) r).getURI()) && Transform.ENVELOPED.equals(((Transform) t).getAlgorithm());
					}
				}
				if (!enveloped) {
					error = "la firma no envuelve el documento";
				} else if (signature.validate(context)) {
					return null;
				} else {
					error = "la firma no corresponde al documento";
				}
			} catch (Exception e) {
				error = "firma ilegible: " + e.getMessage();
			}
		}
		return error;
	}

	/** The key of the first certificate in the signature's KeyInfo. */
	private static class CertificateKey extends KeySelector {
		@Override
		public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {
			for (Object data : keyInfo == null ? List.of() : keyInfo.getContent()) {
				if (data instanceof X509Data x509) {
					for (Object c : x509.getContent()) {
						if (c instanceof X509Certificate cert) {
							Key key = cert.getPublicKey();
							return () -> key;
						}
					}
				}
			}
			throw new KeySelectorException("la firma no trae su certificado");
		}
	}

	static String sha384(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-384").digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The document's key: the UUID, or the CUNE of a payroll document. */
	static String key(Document doc) {
		Element root = doc.getDocumentElement();
		return "NominaIndividual".equals(root.getLocalName()) ? attribute(root, "InformacionGeneral", "CUNE") : text(child(root, "UUID"));
	}

	/** The attribute of the child element localName, "" when either is missing. */
	static String attribute(Element parent, String localName, String attribute) {
		Element e = child(parent, localName);
		return e == null ? "" : e.getAttribute(attribute);
	}

	static Element child(Element parent, String localName) {
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element e && localName.equals(e.getLocalName())) {
				return e;
			}
		}
		return null;
	}

	static Element path(Element from, String... localNames) {
		for (String name : localNames) {
			from = child(from, name);
		}
		return from;
	}

	static String text(Node node) {
		return node == null ? "" : node.getTextContent().trim();
	}
}
