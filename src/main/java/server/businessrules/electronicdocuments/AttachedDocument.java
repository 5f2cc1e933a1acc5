package server.businessrules.electronicdocuments;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import oasis.names.specification.ubl.schema.xsd.attacheddocument_2.AttachedDocumentType;
import oasis.names.specification.ubl.schema.xsd.attacheddocument_2.ObjectFactory;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.AttachmentType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.DocumentReferenceType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.ExternalReferenceType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.LineReferenceType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.PartyType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.CustomizationIDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.DescriptionType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.DocumentTypeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.EncodingCodeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.IDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.IssueDateType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.IssueTimeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.LineIDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.MimeCodeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.ParentDocumentIDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.ProfileExecutionIDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.ProfileIDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.UBLVersionIDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.UUIDType;

import common.misc.ZipElectronicDocument;
import server.database.connection.ConnectionsPool;
import server.database.sql.QueryRunner;

/**
 * The UBL AttachedDocument (the container sent to the buyer) of an invoice or note that DIAN
 * accepted: the signed document as it was stored (file, relative to /home/appuser/ElectronicDocuments/) and
 * the ApplicationResponse that ApplicationResponse builds and signs from DIAN's last stored answer
 * (ADSEL0001) and the software data (SCSDE0008). Each is the text of the Description of an
 * Attachment's ExternalReference, so that it comes out exactly as it was signed.
 */
public class AttachedDocument {

	private static final String CBC = "urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2";
	private String bd;
	private String document;
	private String file;

	public AttachedDocument(String bd, String document, String file) {
		this.bd = bd;
		this.document = document;
		this.file = file;
	}

	/** The AttachedDocument's XML; throws when the document has no accepted DIAN answer. */
	public StringWriter createAttachment() throws Exception {
		String signed = Files.readString(Path.of(ZipElectronicDocument.BASE, file));
		// The signed document's type code (a DebitNote has none: 92) and the scheme of its own UUID (CUFE or CUDE).
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(signed))).getDocumentElement();
		String typeCode = root.getLocalName().equals("DebitNote") ? "92" : root.getElementsByTagNameNS(CBC, root.getLocalName() + "TypeCode").item(0).getTextContent();
		String scheme = ((Element) root.getElementsByTagNameNS(CBC, "UUID").item(0)).getAttribute("schemeName");
		Connection conn = ConnectionsPool.getConnection(bd);
		ResultSet software = new QueryRunner(bd, "SCSDE0008").ejecutarMTSELECT(conn);
		ResultSet answer = new QueryRunner(bd, "ADSEL0001", new String[] { document }).ejecutarMTSELECT(conn);
		if (!software.next() || !answer.next()) {
			throw new SendDianException("Sin respuesta de la DIAN para el documento " + document);
		}
		String number = answer.getString("numero");
		String cufe = answer.getString("cufe");
		String codigoOR = software.getString("codigo_obligacion_responsabilidad");
		String ambiente = software.getString("id_tipo_ambiente");
		Date date = answer.getTimestamp("fecha");
		String response = new ApplicationResponse(bd, software.getString("identificador_software_dian"),
				ambiente, software.getString("pin"), answer.getString("respuesta"), number,
				document, date, codigoOR, cufe, typeCode, answer.getString("xml")).createAplicationResponse().toString();
		software.close();
		answer.close();

		AttachedDocumentType attached = new AttachedDocumentType();
		attached.setUBLVersionID(new UBLVersionIDType());
		attached.getUBLVersionID().setValue("UBL 2.1");
		attached.setCustomizationID(new CustomizationIDType());
		attached.getCustomizationID().setValue("Documentos adjuntos");
		attached.setProfileID(new ProfileIDType());
		attached.getProfileID().setValue("Factura Electrónica de Venta");
		attached.setProfileExecutionID(new ProfileExecutionIDType());
		attached.getProfileExecutionID().setValue(ambiente);
		attached.setID(new IDType());
		attached.getID().setValue(number);
		attached.setIssueDate(new IssueDateType());
		attached.getIssueDate().setValue(DatatypeFactory.newInstance().newXMLGregorianCalendar(new SimpleDateFormat("yyyy-MM-dd").format(date)));
		attached.setIssueTime(new IssueTimeType());
		attached.getIssueTime().setValue(new SimpleDateFormat("HH:mm:ssXXX").format(date));
		attached.setDocumentType(new DocumentTypeType());
		attached.getDocumentType().setValue("Contenedor de Factura Electrónica");
		attached.setParentDocumentID(new ParentDocumentIDType());
		attached.getParentDocumentID().setValue(number);

		PartyType sender = new PartyType();
		sender.getPartyTaxScheme().add(new InfoEmpresa(bd).getPartyTaxScheme(codigoOR));
		attached.setSenderParty(sender);
		InfoCliente cliente = new InfoCliente(bd, document);
		Hashtable<String, String> dataCliente = cliente.loadCliente();
		PartyType receiver = new PartyType();
		receiver.getPartyTaxScheme().add(cliente.getPartyTaxScheme(dataCliente.get("nombres")));
		attached.setReceiverParty(receiver);
		attached.setAttachment(attachment(signed));

		// The line of the parent document: its number and CUFE or CUDE, and DIAN's answer to it.
		DocumentReferenceType reference = new DocumentReferenceType();
		reference.setID(new IDType());
		reference.getID().setValue(number);
		reference.setUUID(new UUIDType());
		reference.getUUID().setSchemeName(scheme);
		reference.getUUID().setValue(cufe);
		reference.setIssueDate(attached.getIssueDate());
		reference.setDocumentType(new DocumentTypeType());
		reference.getDocumentType().setValue("ApplicationResponse");
		reference.setAttachment(attachment(response));
		LineReferenceType line = new LineReferenceType();
		line.setLineID(new LineIDType());
		line.getLineID().setValue("1");
		line.setDocumentReference(reference);
		attached.getParentDocumentLineReference().add(line);

		Marshaller marshaller = JAXBContext.newInstance(AttachedDocumentType.class).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		StringWriter writer = new StringWriter();
		marshaller.marshal(new ObjectFactory().createAttachedDocument(attached), writer);
		return writer;
	}

	/** An attachment holding an XML document as the text of its description. */
	private static AttachmentType attachment(String xml) {
		ExternalReferenceType external = new ExternalReferenceType();
		external.setMimeCode(new MimeCodeType());
		external.getMimeCode().setValue("text/xml");
		external.setEncodingCode(new EncodingCodeType());
		external.getEncodingCode().setValue("UTF-8");
		DescriptionType description = new DescriptionType();
		description.setValue(xml);
		external.getDescription().add(description);
		AttachmentType attachment = new AttachmentType();
		attachment.setExternalReference(external);
		return attachment;
	}
}
