/*
 * Builds a signed UBL 2.1 ApplicationResponse for an invoice and returns it as XML text.
 * createAplicationResponse fills the JAXB tree: extensions, version and profile values, issue date
 * and time, a SHA-384 CUDE, the sender and receiver parties, and a document response. Its lines
 * are parsed out of the web service reply. generateApplicationResponseXMLFile then marshals the
 * tree to DOM, renames the root and rewrites the namespace attributes on the root, re-parses the
 * result and signs it with the XAdES-EPES policy configured for the database key bd. The cliente
 * and dataCliente fields are filled partway through createAplicationResponse, and getReceiverParty
 * reads them later, so that call must follow the client load.
 */
package server.businessrules.electronicdocuments;

import common.misc.settings.ServerConfigFileHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.security.KeyStoreException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;
import javax.xml.transform.TransformerException;

import oasis.names.specification.ubl.schema.xsd.applicationresponse_2.ApplicationResponseType;
import oasis.names.specification.ubl.schema.xsd.applicationresponse_2.ObjectFactory;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.DocumentReferenceType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.DocumentResponseType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.LineReferenceType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.LineResponseType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.PartyType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.ResponseType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.CustomizationIDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.DescriptionType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.IDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.IssueDateType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.IssueTimeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.LineIDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.ProfileExecutionIDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.ProfileIDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.ResponseCodeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.UBLVersionIDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.UUIDType;
import oasis.names.specification.ubl.schema.xsd.commonextensioncomponents_2.UBLExtensionsType;

import org.apache.poi.util.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import server.database.sql.LinkingCache;
import server.database.sql.SQLBadArgumentsException;
import server.database.sql.SQLNotFoundException;

import xades4j.production.SignedXML;

public class ApplicationResponse {
	private String bd;
	private String nfactura;
	private String id_software_dian;
	private String id_tipo_ambiente;
	private String pin;
	private Date date;
	private String codigoOR;
	private String cufe;
	private String ndocumento;
	private String consecutivo_envio;
	private String documentTypeCode;
        private String respuestaws;
	/**
	 * Both stay null until createAplicationResponse loads the client, and getReceiverParty reads
	 * them afterwards. dataCliente is read through the keys "nit" and "nombres".
	 */
	InfoCliente cliente;
	Hashtable<String, String> dataCliente;

	/**
	 * Only stores the arguments and does no checks. date must be non-null, because both the issue
	 * date and the issue time are formatted from it.
	 */
	public ApplicationResponse(String bd, String id_software_dian,
			String id_tipo_ambiente, String pin, String consecutivo_envio,
			String nfactura, String ndocumento, Date date, String codigoOR,
                        String cufe, String documentTypeCode, String respuestaws) {
        
		this.bd = bd;
		this.nfactura = nfactura;
		this.id_software_dian = id_software_dian;
		this.id_tipo_ambiente = id_tipo_ambiente;
		this.pin = pin;
		this.consecutivo_envio = consecutivo_envio;
		this.date = date;
		this.codigoOR = codigoOR;
		this.cufe = cufe;
		this.ndocumento = ndocumento;
		this.documentTypeCode = documentTypeCode;
                this.respuestaws=respuestaws;
	}

	/**
	 * Se genera el application response
	 */
	public StringWriter createAplicationResponse() throws KeyStoreException,
			UnsupportedOperationException, JAXBException,
			ParserConfigurationException, TransformerException, IOException,
			DatatypeConfigurationException, SOAPException, SendDianException,
			Exception {
		// The headers extension is added first and the signing element second, and that order sets
		// their order in the XML. The second add at 115 still reaches the document because
		// valueUBLExtensions is the same object already set on applicationResponse.
		ApplicationResponseType applicationResponse = new ApplicationResponseType();
		UBLExtensionsType valueUBLExtensions = new UBLExtensionsType();
		valueUBLExtensions.getUBLExtension().add(
				HeadersNote.getHeaders(bd, id_software_dian, pin, nfactura));
		applicationResponse.setUBLExtensions(valueUBLExtensions);
		valueUBLExtensions.getUBLExtension().add(
				ElementsForSigned.getElement(date));

		UBLVersionIDType ublVersion = new UBLVersionIDType();
		ublVersion.setValue("UBL 2.1");
		applicationResponse.setUBLVersionID(ublVersion);

		CustomizationIDType customId = new CustomizationIDType();
		customId.setValue("Documentos Adjuntos");
		customId.setSchemeID("31");
		applicationResponse.setCustomizationID(customId);

		ProfileIDType versionDian = new ProfileIDType();
		versionDian.setValue("DIAN 2.1");
		applicationResponse.setProfileID(versionDian);

		ProfileExecutionIDType profileExcecutionID = new ProfileExecutionIDType();
		profileExcecutionID.setValue(this.id_tipo_ambiente);
		applicationResponse.setProfileExecutionID(profileExcecutionID);

		// The date is first formatted as yyyy-MM-dd text and then parsed into an
		// XMLGregorianCalendar, so it carries no time or zone. If DatatypeFactory fails, the
		// exception is only printed and gDateFormatted stays null.
		IssueDateType applicationDate = new IssueDateType();
		String FORMATER = "yyyy-MM-dd";
		DateFormat format = new SimpleDateFormat(FORMATER);
		XMLGregorianCalendar gDateFormatted = null;
		try {
			gDateFormatted = DatatypeFactory.newInstance()
					.newXMLGregorianCalendar(format.format(this.date));
		} catch (DatatypeConfigurationException e) {
			e.printStackTrace();
		}
		applicationDate.setValue(gDateFormatted);
		applicationResponse.setIssueDate(applicationDate);

		IssueTimeType applicationTime = new IssueTimeType();
		// XXX writes the zone offset with a colon, for example 14:05:09-05:00, or Z when the
		// offset is zero. The same string goes into both IssueTime and the CUDE.
		FORMATER = "HH:mm:ssXXX";
		format = new SimpleDateFormat(FORMATER);
		String gTimeFormatted = format.format(this.date);
		applicationTime.setValue(gTimeFormatted);
		applicationResponse.setIssueTime(applicationTime);

		cliente = new InfoCliente(bd, this.ndocumento);
		dataCliente = cliente.loadCliente();

		// The CUDE input is a plain concatenation with no separators, in this order: send
		// consecutive, issue date, issue time, the NIT from LinkingCache for bd, the client NIT,
		// the fixed "02", the invoice number, the document type code and the pin. Changing the
		// order or any part changes the hash.
		String CUDE = consecutivo_envio + gDateFormatted + gTimeFormatted
				+ LinkingCache.getNit(bd) + dataCliente.get("nit") + "02"
				+ nfactura + documentTypeCode + pin;

		System.out.println("CUDE: " + CUDE);
		UUIDType uuid = new UUIDType();
		uuid.setSchemeName("CUDE-SHA384");
		// The value is the SHA-384 produced by Crypto.toSha384, tagged with the scheme name
		// CUDE-SHA384.
		uuid.setValue(Crypto.toSha384(CUDE));
		applicationResponse.setUUID(uuid);

		IDType id = new IDType();
		id.setValue(consecutivo_envio);
		applicationResponse.setID(id);

		applicationResponse.setSenderParty(this.getSenderParty(this.codigoOR));

		applicationResponse.setReceiverParty(this.getReceiverParty());

		applicationResponse
				.getDocumentResponse()
				.add(this.getDocumentResponse(this.cufe, this.nfactura));

		ObjectFactory objectFactory = new ObjectFactory();
		JAXBElement<ApplicationResponseType> je = objectFactory
				.createApplicationResponse(applicationResponse);

		// The signed XML text comes back from generateApplicationResponseXMLFile and is passed
		// straight to the caller.
		return this.generateApplicationResponseXMLFile(je, this.date,
				this.nfactura, "123");
	}

	/**
	 * se renombra los elementos generados por el JAXB por los renombres
	 * requeridos y se firma el documento
	 * 
	 * @param je
	 *            Objeto para la generación del ApplicationResponse
	 */
	private StringWriter generateApplicationResponseXMLFile(
			JAXBElement<ApplicationResponseType> je, Date date,
			String consecutive, String ndocumento) throws JAXBException,
			SQLException, SQLNotFoundException, SQLBadArgumentsException,
			ParserConfigurationException, KeyStoreException,
			UnsupportedOperationException, TransformerException, IOException,
			DatatypeConfigurationException, SOAPException, SendDianException,
			Exception {
		// Marshalling goes into a DOM Document rather than a stream, so nodes and attributes can
		// be edited before signing.
		JAXBContext jc = JAXBContext
				.newInstance(ApplicationResponseType.class);
		Marshaller marshaller = jc.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document document = db.newDocument();
		marshaller.marshal(je, document);
		long inicio = System.currentTimeMillis();
		document.getElementsByTagName("ns7:ApplicationResponse");
		// The root element is renamed into the UBL ApplicationResponse-2 namespace with no prefix,
		// so the document's main element is written as ApplicationResponse.
		Element reportElement = document.getDocumentElement();
		document.renameNode(reportElement,
				"urn:oasis:names:specification:ubl:schema:xsd:ApplicationResponse-2",
				"ApplicationResponse");
		// UtilsXML removes the xsi declarations from the SoftwareID elements, then drops the fe,
		// ns7 and xs prefix declarations from the root. It then adds the xades, xades141 and xsi
		// declarations and the UBL schemaLocation on the root.
		document = UtilsXML.removeAttribute(document, "sts:SoftwareID",
				"xmlns:xsi");
		document = UtilsXML.removeAttribute(document, "sts:SoftwareID",
				"xsi:type");
		document = UtilsXML.removeAttribute(document, "sts:SoftwareID",
				"xsi:type");

		document = UtilsXML.removeRootAttribute(document, "xmlns:fe");
		document = UtilsXML.removeRootAttribute(document, "xmlns:ns7");
		document = UtilsXML.removeRootAttribute(document, "xmlns:xs");

		document = UtilsXML.addRootAttribute(document, "xmlns:xades",
				"http://uri.etsi.org/01903/v1.3.2#");
		document = UtilsXML.addRootAttribute(document, "xmlns:xades141",
				"http://uri.etsi.org/01903/v1.4.1#");
		document = UtilsXML.addRootAttribute(document, "xmlns:xsi",
				"http://www.w3.org/2001/XMLSchema-instance");
		document = UtilsXML
				.addRootAttribute(
						document,
						"xsi:schemaLocation",
						"urn:oasis:names:specification:ubl:schema:xsd:ApplicationResponse-2     http://docs.oasis-open.org/ubl/os-UBL-2.1/xsd/maindoc/UBL-ApplicationResponse-2.1.xsd");
		long fin = System.currentTimeMillis();
		double tiempo = (fin - inicio) / 1000;

		System.out.println("tiempo de re-etiquetado " + tiempo + " segundos");
		System.out
				.println("------------------inicio documento Attached ----------------");
		// The signature is computed over docEpes, the document PrintXML.parser returns, and not
		// over document itself.
		Document docEpes = PrintXML.parser(document);
		System.out
				.println("------------------fin documento Attached ----------------");
		System.out.println("------------Politica de firma de " + bd + ": "
				+ ServerConfigFileHandler.getLocalFilePolicy(bd));
		// The policy file is a classpath resource whose path comes from the configuration for bd.
		// If the resource is absent, urlWebroot is null and openStream throws.
		URL urlWebroot = getClass().getResource(
				ServerConfigFileHandler.getLocalFilePolicy(bd));
		byte[] bpolicy;
		// try-with-resources closes the policy stream even when reading it fails. The complete
		// bytes are handed to signEpes together with the certificate file, password and policy
		// identifier for bd.
		try (InputStream ipolicy = urlWebroot.openStream()) {
			bpolicy = IOUtils.toByteArray(ipolicy);
		}
		System.out.println("ndoc: " + document);
		System.out.println("cert: " + ServerConfigFileHandler.getCertfile(bd));
		System.out.println("poly: " + ServerConfigFileHandler.getCertPolicy(bd));
                // The signing time is printed as a raw millisecond difference.
                long iniciofirma = System.currentTimeMillis();
		StringWriter st = SignedXML.signEpes(docEpes,
				ServerConfigFileHandler.getCertfile(bd),
				ServerConfigFileHandler.getCertpassword(bd),
				ServerConfigFileHandler.getCertPolicy(bd), bpolicy);
                long finfirma = System.currentTimeMillis();
                System.out.println("Tiempo de firma ApplicationResponse: "+(finfirma-iniciofirma));
		return st;
	}

	/**
	 * información del application response
	 * 
	 * @param cufe
	 *            número cufe de la factura
	 * @param nfactura
	 *            número de la factura
	 */
	private DocumentResponseType getDocumentResponse(String cufe, String nfactura) {
		// The response code is always "02", with a fixed description. The single DocumentReference
		// points to the invoice through its CUFE (scheme CUFE-SHA384) and its number. The line
		// responses are appended after it.
		DocumentResponseType documentResponse = new DocumentResponseType();
		ResponseType response = new ResponseType();
		ResponseCodeType responseCode = new ResponseCodeType();
		responseCode.setValue("02");
		response.setResponseCode(responseCode);
		DescriptionType description = new DescriptionType();
		description.setValue("Documento validado por la DIAN");
		response.getDescription().add(description);
		documentResponse.setResponse(response);
		DocumentReferenceType documentReference = new DocumentReferenceType();
		UUIDType uuid = new UUIDType();
		uuid.setSchemeName("CUFE-SHA384");
		uuid.setValue(cufe);
		documentReference.setUUID(uuid);
		IDType id = new IDType();
		id.setValue(nfactura);
		documentReference.setID(id);
		documentResponse.getDocumentReference().add(documentReference);

		documentResponse.getLineResponse().addAll(linesResponse(this.respuestaws));
		return documentResponse;
	}
        /**
         * lineas con el codigo status y los warnings
         * @param respuestaws respuesta del servicio web
         * @return lineas respuesta
         */
	private List<LineResponseType> linesResponse(String respuestaws) {
		// The factory is left non-namespace-aware, so getElementsByTagName matches the literal
		// qualified names such as b:StatusCode. A reply that uses other prefixes yields no
		// matches.
		List<LineResponseType> lines = new ArrayList<>();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// la respuesta viene de fuera: no se aceptan DOCTYPE ni entidades externas
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// getBytes uses the platform default charset. A null respuestaws throws
			// NullPointerException, which none of the catch blocks below handle.
			Document doc = db
					.parse(new ByteArrayInputStream(respuestaws.getBytes()));
			NodeList nodes = doc.getElementsByTagName("b:StatusCode");
			Node node = nodes.item(0);
			String statusCode = (node != null) ? node.getTextContent() : "";

			System.out.println("items del nodo: " + nodes.getLength());
			System.out.println("StatusCode: " + statusCode);

			Node description = doc.getElementsByTagName("b:StatusDescription").item(0);
			lines.add(lineResponseCode("1", statusCode,
					(description != null) ? description.getTextContent() : ""));

			String text;
			NodeList warningsList = doc.getElementsByTagName("c:string");
			int count = 2;
			for (int i = 0; i < warningsList.getLength(); i++) {
				Node warnings = warningsList.item(i);
				text = warnings.getTextContent();
				// Each warning must contain a colon before a comma. For the text "Regla: R1,
				// texto", the code is the trimmed "R1" and the description is " texto" with its
				// leading space kept. Without a comma, substring throws an unchecked exception
				// that the catch blocks below do not handle.
				String codeRule = text.substring(text.indexOf(":") + 1, text.indexOf(",")).trim();
				String descriptionRule = text.substring(text.indexOf(",") + 1);
				lines.add(lineResponseCode(count + "", codeRule,
						descriptionRule));
				count++;
			}

		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		} catch (SAXException e2) {
			e2.printStackTrace();
		} catch (IOException e3) {
			e3.printStackTrace();
		}

		return lines;

	}

	/**
	 * el objeto de la linea a mostrar con su descripcion
	 *  
	 * @return Objeto de la linea a con atributos
	 */
	private LineResponseType lineResponseCode(String count, String code,
			String desc) {
		// Builds one LineResponse holding a LineReference with the given LineID and one Response
		// with a single code and a single description.
		LineResponseType line = new LineResponseType();
		LineReferenceType lineReference = new LineReferenceType();
		LineIDType lineID = new LineIDType();
		lineID.setValue(count);
		lineReference.setLineID(lineID);
		line.setLineReference(lineReference);
		ResponseType response = new ResponseType();
		ResponseCodeType responseCode = new ResponseCodeType();
		responseCode.setValue(code);
		response.setResponseCode(responseCode);
		DescriptionType description = new DescriptionType();
		description.setValue(desc);
		response.getDescription().add(description);
		line.getResponse().add(response);
		return line;
	};

	/**
	 * 
	 * @param codigoOR Id de la Organizacion Responsable  
	 * @return información del quien envia el application Response
	 */
	private PartyType getSenderParty(String codigoOR) {
		// A new InfoEmpresa is built for bd on each call, and only its tax scheme for codigoOR is
		// placed on the party.
		PartyType party = new PartyType();
		InfoEmpresa infoEmpresa = new InfoEmpresa(bd);
		party.getPartyTaxScheme().add(infoEmpresa.getPartyTaxScheme(codigoOR));
		return party;
	};

	/**
	 * 
	 * @return PartyTypo sobre el cliente  
	 * @throws SQLException 
	 * @throws SQLNotFoundException
	 * @throws SQLBadArgumentsException
	 */
	private PartyType getReceiverParty() throws SQLException,
			SQLNotFoundException, SQLBadArgumentsException {
		// Uses the client loaded in createAplicationResponse and passes the client's "nombres"
		// value to getPartyTaxScheme.
		PartyType party = new PartyType();
		party.getPartyTaxScheme().add(
				cliente.getPartyTaxScheme(dataCliente.get("nombres")));
		return party;
	};

}
