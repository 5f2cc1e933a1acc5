/*
 * Builds a UBL 2.1 debit note for one transaction, hashes its key figures into the note's UUID,
 * saves the result through SaveCUFE, and passes the XML to SignedDocument for signing and writing.
 * makeDocument drives the whole run. It loads the client and the note text, then builds the lines
 * on one of two paths: a single interest line, or taxed product lines followed by untaxed lines
 * and an optional bag-tax line. Both line paths fill the shared vtotales and taxTotal maps, and
 * everything later reads those maps, so the line builders must run first. getQRCUFE reads fecfac,
 * cliente, vtotales and CUDE, which are only set once makeDocument has run.
 */
package server.businessrules.electronicdocuments;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.KeyStoreException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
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

import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.BillingReferenceType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.DebitNoteLineType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.DocumentReferenceType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.ItemIdentificationType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.ItemPropertyType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.ItemType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.PartyIdentificationType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.PartyType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.PaymentMeansType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.PowerOfAttorneyType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.PriceType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.PricingReferenceType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.ResponseType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.TaxCategoryType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.TaxSchemeType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.TaxSubtotalType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.TaxTotalType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.BaseQuantityType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.BaseUnitMeasureType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.CustomizationIDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.DebitedQuantityType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.DescriptionType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.DocumentCurrencyCodeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.IDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.IssueDateType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.IssueTimeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.LineCountNumericType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.LineExtensionAmountType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.NameType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.NoteType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.PackSizeNumericType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.PaymentDueDateType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.PaymentMeansCodeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.PerUnitAmountType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.PercentType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.PriceAmountType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.PriceTypeCodeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.ProfileExecutionIDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.ProfileIDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.ReferenceIDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.ResponseCodeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.RoundingAmountType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.TaxAmountType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.TaxableAmountType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.UBLVersionIDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.UUIDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.ValueType;
import oasis.names.specification.ubl.schema.xsd.commonextensioncomponents_2.UBLExtensionsType;
import oasis.names.specification.ubl.schema.xsd.debitnote_2.DebitNoteType;
import oasis.names.specification.ubl.schema.xsd.debitnote_2.ObjectFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import server.businessrules.LNDocuments;
import server.database.connection.ConnectionsPool;
import server.database.sql.LinkingCache;
import server.database.sql.QueryRunner;
import server.database.sql.SQLBadArgumentsException;
import server.database.sql.SQLNotFoundException;

/**
 * One instance holds the state of one document run. taxTotal entries are added to rather than
 * reset, so calling makeDocument twice on the same instance would merge the new lines' bases and
 * IVA into the old ones. The constructor takes a pooled connection that every query in the class
 * uses.
 */
public class DebitNote {
	/**
	 * Currency code used for most currencyID attributes and passed to MonetaryTotal. Several
	 * places write "COP" literally instead, so changing this field alone does not change every
	 * amount in the XML.
	 */
	private String _MONEDA = "COP";
	/**
	 * Passed through unchanged to SaveCUFE and SignedDocument; within this class it is otherwise
	 * only printed.
	 */
	private int type_document;
	private Date date;

	/**
	 * Filled by InfoCliente.loadCliente in makeDocument; the keys "nit", "dv" and "schemeID" are
	 * read by every line builder, so it must be loaded before any line is built.
	 */
	private Hashtable<String, String> cliente;
	/**
	 * Running totals keyed by name (subtotal, descuento, base, base_excluida, taxableAmount, iva,
	 * inc, ica, total, totalsinret, articulos). Written by the line builders and read by
	 * makeDocument, MonetaryTotal, SaveCUFE and getQRCUFE; a key that was never written unboxes to
	 * a NullPointerException.
	 */
	private Hashtable<String, Double> vtotales = new Hashtable<String, Double>();
	/**
	 * IVA base and amount per IVA percent, keyed by the percent at scale 2 (for example "19.00");
	 * totalIVAS turns each entry into one tax subtotal.
	 */
	private Hashtable<String, TaxTotal> taxTotal = new Hashtable<String, TaxTotal>();
	/**
	 * Issue date and time as yyyyMMddHHmmss, set in makeDocument and read only by getQRCUFE.
	 */
	private String fecfac;

	private Connection conn;
	private String idTransaction;

	private String pin;
	private String id_registro_software;
	private String id_software_dian;
	private int id_tipo_ambiente;
	private String urlAmbiente;
	private String codigoOR;
	/**
	 * First holds the readable concatenation of document figures, then the result of
	 * Crypto.toSha384 on it; after makeDocument it holds the hashed value used as the UUID and
	 * passed to SaveCUFE.
	 */
	private String CUDE;
	private String bd;
	private String codigo_tipo;
	private String consecutive;
	private String descripcionNota;
	private double totalRet;
	/**
	 * Rounded bag-tax amount set by incBolsaList when a bag row exists; listProductosDebitNote
	 * adds it to total and totalsinret, which works only because incBolsaList runs (through
	 * listProductosExcluidos) before those sums are written.
	 */
	private double totalINCBolsa;

	/**
	 * TIPO_* values become the PaymentMeans ID and PAGO_* values the PaymentMeansCode, written as
	 * decimal strings by the two-argument formaPago.
	 */
	private final int TIPO_CONTADO = 1;
	private final int TIPO_CREDITO = 2;

	private final int PAGO_EFECTIVO = 10;
	private final int PAGO_TDEBITO = 49;
	private final int PAGO_TCREDITO = 48;
	private final int PAGO_CONSIGNACION = 42;
	private final int PAGO_CHEQUE = 20;
	private final int PAGO_TRANSFERENCIA = 47;
	private final int PAGO_CREDITO = 30;

	/**
	 * Stores the identifiers of the document to build and borrows a connection for database bd
	 * from ConnectionsPool; nothing is queried until makeDocument.
	 */
	public DebitNote(String bd, String idTransaction, int type_document,
			Date date, String codigo_tipo, String consecutive) {
		this.bd = bd;
		this.idTransaction = idTransaction;
		this.date = date;
		this.type_document = type_document;
		this.codigo_tipo = codigo_tipo;
		this.consecutive = consecutive;
		conn = ConnectionsPool.getConnection(bd);
	}

	/**
	 * Builds the whole document in a fixed order: client, note text, lines, tax totals,
	 * configuration, CUDE, extensions, header fields, billing reference, parties, monetary totals,
	 * then marshalling and signing. The CUDE must be computed after the lines because it reads
	 * vtotales, and HeadersNote must receive it after hashing.
	 */
	public void makeDocument() throws KeyStoreException,
			UnsupportedOperationException, JAXBException, SQLException,
			SQLNotFoundException, SQLBadArgumentsException,
			ParserConfigurationException, TransformerException, IOException,
			DatatypeConfigurationException, SOAPException, SendDianException, Exception {

		//-----Prueba Tiempo de Edición----//
		Calendar calendar=Calendar.getInstance();
		// Start time for the elapsed milliseconds printed at the end of the method.
		long init =calendar.getTimeInMillis();
		
		DebitNoteType debitNoteType = new DebitNoteType();

		UBLExtensionsType valueUBLExtensions = new UBLExtensionsType();
		
		// Fecha Emision:
		IssueDateType debitNoteDate = new IssueDateType();
		String FORMATER = "yyyy-MM-dd";
		DateFormat format = new SimpleDateFormat(FORMATER);
		// The date-only string is parsed into an XMLGregorianCalendar so IssueDate carries no time
		// or zone part.
		XMLGregorianCalendar gDateFormatted = DatatypeFactory.newInstance()
				.newXMLGregorianCalendar(format.format(date));
		debitNoteDate.setValue(gDateFormatted);

		// Hora Emision:
		IssueTimeType debitNoteTime = new IssueTimeType();
		// XXX appends the zone offset as ±hh:mm, or Z for UTC; the same string is reused inside
		// the CUDE concatenation below, so any change here also changes the hash.
		FORMATER = "HH:mm:ssXXX";
		format = new SimpleDateFormat(FORMATER);
		String gTimeFormatted = format.format(date);
		debitNoteTime.setValue(gTimeFormatted);

		// Document number taken from the current LN transaction; it keys the client, line and
		// bag-tax queries and is passed on to signing.
		String ndocumento = LNDocuments.LNTransaction().getKey(0);
		
		System.out.println("idDocumento desde facturacion electroncia: "+codigo_tipo);
		System.out.println("consecutive desde facturacion electroncia: "+consecutive);
		// CLIENTE
		InfoCliente infoCliente = new InfoCliente(bd, ndocumento);
		// Must run before the line builders, which copy the client's nit, dv and schemeID into
		// every line.
		this.cliente = infoCliente.loadCliente();
		
		QueryRunner RQdata = null;
		ResultSet RSdata = null;
		
		// Query SCSDE0018 with codigo_tipo and consecutive supplies the note's observation text.
		// With no row, descripcionNota stays null: the interest line then gets only its fixed
		// description, and the second Note below gets a null value.
		RQdata = new QueryRunner(bd,"SCSDE0018", new String[]{codigo_tipo, consecutive});
    	RSdata = RQdata.ejecutarMTSELECT(conn);
		if (RSdata.next()) {
			descripcionNota = RSdata.getString("observacion");
    	}
		RSdata.close();
		

		// Lineas de Detalle:
		if (codigo_tipo.equals("NY")) {
			// Code "NY" produces one interest line from getDebitNoteLine; any other code lists the
			// sale's product lines. Either path fills vtotales and taxTotal, which the following
			// lines read, and a null codigo_tipo throws here.
			debitNoteType.getDebitNoteLine().add(getDebitNoteLine(ndocumento, descripcionNota));
		} else {
			debitNoteType.getDebitNoteLine().addAll(listProductosDebitNote(ndocumento));
		}

		// totalIVAS only reads taxTotal, so it depends on the line builders having run just above.
		debitNoteType.getTaxTotal().addAll(totalIVAS());

		double vbase = vtotales.get("base");
		BigDecimal bdbase = new BigDecimal(vbase);
		// new BigDecimal(double) keeps the exact binary value, so HALF_UP works on that value:
		// 2.675 is stored as 2.67499999… and rounds to 2.67, while 0.125 is exact and rounds to
		// 0.13.
		bdbase = bdbase.setScale(2, RoundingMode.HALF_UP);

		double iva = vtotales.get("iva");
		BigDecimal bdiva = new BigDecimal(iva);
		bdiva = bdiva.setScale(2, RoundingMode.HALF_UP);
		
		System.out.println("iva: "+bdiva);

		double inc = vtotales.get("inc");
		BigDecimal bdinc = new BigDecimal(inc);
		bdinc = bdinc.setScale(2, RoundingMode.HALF_UP);

		System.out.println("inc: "+bdinc);
		
		double ica = vtotales.get("ica");
		BigDecimal bdica = new BigDecimal(ica);
		bdica = bdica.setScale(2, RoundingMode.HALF_UP);

		System.out.println("ica: "+bdica);
		
		// The CUDE uses totalsinret (total before retentions), not the "total" key.
		double vtotal = vtotales.get("totalsinret");
		BigDecimal bdtotal = new BigDecimal(vtotal);
		bdtotal = bdtotal.setScale(2, RoundingMode.HALF_UP);

		SimpleDateFormat ft = new SimpleDateFormat("yyyyMMddHHmmss");
		fecfac = ft.format(date);
		
		// Query SCSDE0008 takes no arguments and supplies the pin, software identifiers,
		// environment type and URL, and the code passed to InfoEmpresa. The result of next() is
		// not checked, so an empty result makes the first getString throw.
		QueryRunner RQdata3 = new QueryRunner(bd, "SCSDE0008");
		ResultSet RSdata3 = RQdata3.ejecutarMTSELECT(conn);
		RSdata3.next();
		pin = RSdata3.getString("pin");

		id_software_dian = RSdata3.getString("identificador_software_dian");
		id_tipo_ambiente = RSdata3.getInt("id_tipo_ambiente");
		urlAmbiente = RSdata3.getString("url_ambiente");
		codigoOR = RSdata3.getString("codigo_obligacion_responsabilidad");
		id_registro_software = RSdata3.getString("id_registro_software");
		
		RSdata3.close();
		IDType debitNoteID = new IDType();
		
		// UUID
		UUIDType debitNoteUUID = new UUIDType();
		debitNoteUUID.setSchemeName("CUDE-SHA384");
		debitNoteType.setUUID(debitNoteUUID);
		
		// Document ID is the code and consecutive joined without a separator, e.g. "ND" and "15"
		// give "ND15".
		debitNoteID.setValue(codigo_tipo + consecutive);
		
		// Linea de conteo numerica
		LineCountNumericType lineCountNumeric = new LineCountNumericType();
		double articulos = vtotales.get("articulos");
		BigDecimal bdarticulos = new BigDecimal(articulos);
		// articulos is a line count held as a double; scale 0 turns it into an integer BigDecimal,
		// so 3.0 becomes 3.
		bdarticulos = bdarticulos.setScale(0, RoundingMode.HALF_UP);
		lineCountNumeric.setValue(bdarticulos);
		debitNoteType.setLineCountNumeric(lineCountNumeric);

		debitNoteType.setAccountingCustomerParty(infoCliente.getCliente(codigo_tipo));
		
		// CUFE/CUDE INFO
		SimpleDateFormat ftcufe = new SimpleDateFormat("yyyy-MM-dd");
		String fechacufe = ftcufe.format(date);
		
		// The fields are joined with spaces and the literal codes " 01 ", " 04 " and " 03 " placed
		// before the IVA, INC and ICA amounts. The spaces are then stripped, so "100.00 01 19.00
		// 04 0.00 03 0.00 119.00" becomes "100.000119.00040.00030.00119.00". Amounts therefore
		// need their fixed two decimals to stay unambiguous, and the field order must not change.
		CUDE = codigo_tipo
				+ consecutive
				+ " "
				+ fechacufe
				+ " "
				+ gTimeFormatted
				+ " "
				+ bdbase
				+ " 01 "
				+ bdiva
				+ " 04 "
				+ bdinc
				+ " 03 "
				+ bdica
				+ " "
				+ bdtotal
				+ " "
				+ LinkingCache.getNit(bd)
				+ " "
				+ cliente.get("nit") + " " + pin + " " + id_tipo_ambiente;

		System.out.println("CUDE: " + CUDE);

		// Removes every run of whitespace, including any spaces inside the nit values, the pin or
		// the time string.
		CUDE = CUDE.replaceAll("\\s+", "");

		System.out.println("CUDE REPLACE: " + CUDE);

		// The readable, unhashed string goes in as the first Note, ahead of the observation text
		// added later.
		NoteType notacufe = new NoteType();
		notacufe.setValue(CUDE);
		debitNoteType.getNote().add(notacufe);

		
		CUDE = Crypto.toSha384(CUDE);

		System.out.println("Sha384: " + CUDE);

		// The UUID scheme ID is the environment type read from SCSDE0008, and its value is the
		// hashed CUDE.
		debitNoteUUID.setSchemeID("" + id_tipo_ambiente);
		debitNoteUUID.setValue( CUDE);
		
		
		// Fecha 
		SimpleDateFormat ftqr = new SimpleDateFormat("yyyy-MM-dd");
		String fechaqr = ftqr.format(date);

		// Informacion adicional
		UBLVersionIDType ublVersion = new UBLVersionIDType();
		// Fixed version, customization and profile values written into the header elements.
		ublVersion.setValue("UBL 2.1");
		debitNoteType.setUBLVersionID(ublVersion);

		CustomizationIDType customId = new CustomizationIDType();
		customId.setValue("30");
		debitNoteType.setCustomizationID(customId);

		ProfileIDType versionDian = new ProfileIDType();
		versionDian.setValue("DIAN 2.1: Nota Débito de Factura Electrónica de Venta");
		debitNoteType.setProfileID(versionDian);
		
		debitNoteType.setUBLExtensions(valueUBLExtensions);
		
		ProfileExecutionIDType profileExcecutionID = new ProfileExecutionIDType();
		profileExcecutionID.setValue(String.valueOf(id_tipo_ambiente));
		debitNoteType.setProfileExecutionID(profileExcecutionID);
		// The order of the extensions list is their order in the XML: HeadersNote's extension
		// first, then ElementsForSigned's. It is passed the hashed CUDE, so it must stay after the
		// hashing step.
		valueUBLExtensions.getUBLExtension().add(HeadersNote.getHeaders(bd, id_software_dian, pin, codigo_tipo + consecutive, cliente.get("nit"), fechaqr, bdtotal, CUDE));

		valueUBLExtensions.getUBLExtension().add(ElementsForSigned.getElement(date));
		
		// ID
		debitNoteType.setID(debitNoteID);
		// Fecha de Emision
		debitNoteType.setIssueDate(debitNoteDate);
		// Hora de Emisión
		debitNoteType.setIssueTime(debitNoteTime);

		FORMATER = "yyyyMMddHHmmss";
		format = new SimpleDateFormat(FORMATER);
		fecfac = format.format(date);		
		
		// Second Note: the observation text from SCSDE0018, following the unhashed CUDE note.
		NoteType nota = new NoteType();
		nota.setValue(descripcionNota);
		debitNoteType.getNote().add(nota);

		// Codigo de la Moneda
		DocumentCurrencyCodeType documentCurrency = new DocumentCurrencyCodeType();
		documentCurrency.setValue("COP");
		debitNoteType.setDocumentCurrencyCode(documentCurrency);
		
		// Fixed discrepancy response with code "1" and its texts. referenceID is attached empty
		// here and only gets its value from the affected invoice below, so with no invoice row it
		// stays empty.
		ResponseType discrepancyResponse = new ResponseType();
		ReferenceIDType referenceID = new ReferenceIDType();
		DescriptionType descripcionResponse = new DescriptionType();
		discrepancyResponse.setReferenceID(referenceID);
		ResponseCodeType responseCode = new ResponseCodeType();
		responseCode.setListName("Intereses por cobrar");
		responseCode.setName("1:= Intereses por cobrar");
		responseCode.setValue("1");
		descripcionResponse.setValue("Intereses");
		discrepancyResponse.setResponseCode(responseCode);		
		discrepancyResponse.getDescription().add(descripcionResponse);
		debitNoteType.getDiscrepancyResponse().add(discrepancyResponse);
		
		BillingReferenceType billingReference = new BillingReferenceType();
		DocumentReferenceType referenceDocument = new DocumentReferenceType();
		IDType idDocumentReference = new IDType();
		UUIDType uuidDocumentReference = new UUIDType();
		uuidDocumentReference.setSchemeName("CUFE-SHA384");

		String fecha_factura = null;
	
		// Query SCSDE0017 returns the invoice this note affects: its ndocumento, date, prefix,
		// number and CUFE. With no row, fecha_factura stays null and the date parse below throws a
		// NullPointerException.
		RQdata = new QueryRunner(bd,"SCSDE0017", new String[]{codigo_tipo, consecutive});
    	RSdata = RQdata.ejecutarMTSELECT(conn);

    	String prefijo = "";
		if (RSdata.next()) {
			String ndocumento_fe = RSdata.getString("ndocumento");

			fecha_factura = RSdata.getString("fecha");
			prefijo = RSdata.getString("prefijo");
			
			System.out.println("prefijo retornado por devolucion en venta: "+prefijo);
			
			// A null prefix becomes empty so the invoice reference reads as the bare number rather
			// than "null" followed by the number.
			if(prefijo == null){
				prefijo = "";
			}
			
			// Payment means are taken from the affected invoice's own document number, not from
			// the note's ndocumento.
			debitNoteType.getPaymentMeans().addAll(formaPago(ndocumento_fe));
			
			idDocumentReference.setSchemeName("Numero de la factura afectada");
			// Invoice reference is prefix plus number, e.g. "FE" and "120" give "FE120"; the same
			// value goes to the discrepancy response.
			idDocumentReference.setValue(prefijo +RSdata.getString("numero"));
			
			referenceID.setValue(prefijo +RSdata.getString("numero"));

			String CUFE = RSdata.getString("cufe");

			uuidDocumentReference.setValue(CUFE);
			
			RSdata.close();
		}
		
		IssueDateType invoiceIssueDate = new IssueDateType();
		// fecha must be in XML lexical date form, or DatatypeFactory throws
		// IllegalArgumentException.
		XMLGregorianCalendar ginvoiceIssueDate = DatatypeFactory.newInstance().newXMLGregorianCalendar(fecha_factura);			
		System.out.println("+++++++++++++------issueDateFac: "+ginvoiceIssueDate);
		invoiceIssueDate.setValue(ginvoiceIssueDate);
		
		referenceDocument.setID(idDocumentReference);
		referenceDocument.setUUID(uuidDocumentReference);
		referenceDocument.setIssueDate(invoiceIssueDate);		
		billingReference.setInvoiceDocumentReference(referenceDocument);

		debitNoteType.getBillingReference().add(billingReference);
		
		InfoEmpresa empresa = new InfoEmpresa(bd);
		// Supplier party built from the company data of bd, using the code read from SCSDE0008.
		debitNoteType.setAccountingSupplierParty(empresa.getEmpresa(codigo_tipo, codigoOR));

		debitNoteType.setTaxRepresentativeParty(DescargaDocumentos.getNitDescarga(cliente));
		
		System.out.println("ndocumento para notas debito: "+ndocumento);

		// MonetaryTotal builds the requested totals from the vtotales values left by whichever
		// line path ran.
		debitNoteType.setRequestedMonetaryTotal(MonetaryTotal.getTotales(vtotales, this._MONEDA));

		ObjectFactory objectFactory = new ObjectFactory();		 
		// Wraps the tree in the debit-note root element so it can be marshalled as a document.
		JAXBElement<DebitNoteType> je = objectFactory.createDebitNote(debitNoteType);

		// Saves the CUDE and totals, then marshals, reshapes, signs and writes the file; see
		// generateDebitNoteXMLFile.
		generateDebitNoteXMLFile(je, date, consecutive, ndocumento);
		//-----Prueba Tiempo de Edición----//
		Calendar calendar2=Calendar.getInstance();
		long end =calendar2.getTimeInMillis();
		System.out.print("Documento electronico generado en "+(end-init)+" milisegundos\n");
	}

	/**
	 * Query SCSDE0029 returns one row of amounts paid per kind for the given invoice. Each
	 * positive amount adds one entry in a fixed order, so a sale paid partly in cash and partly on
	 * credit yields two entries. Zero, negative or SQL NULL amounts (getDouble returns 0) add
	 * nothing, so all-zero amounts give an empty list. next() is not checked, and an empty result
	 * makes getDouble throw.
	 */
	private ArrayList<PaymentMeansType> formaPago(String documento) throws SQLNotFoundException, SQLBadArgumentsException, SQLException, ParseException {
		ArrayList<PaymentMeansType> listaFormaPago = new ArrayList<PaymentMeansType>();

		QueryRunner RQdata = new QueryRunner(bd, "SCSDE0029", new String[] { documento });
		ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);

		RSdata.next();

		double efectivo = RSdata.getDouble("efectivo");
		double tcredito = RSdata.getDouble("tcredito");
		double cheque = RSdata.getDouble("cheque");
		double consignacion = RSdata.getDouble("consignacion");
		double traslado = RSdata.getDouble("traslado");
		double tdebito = RSdata.getDouble("tdebito");
		double cxc = RSdata.getDouble("cxc");

		RSdata.close();

		if (efectivo > 0) {
			listaFormaPago.add(formaPago(this.TIPO_CONTADO, this.PAGO_EFECTIVO));
		}
		if (tcredito > 0) {
			listaFormaPago.add(formaPago(this.TIPO_CONTADO, this.PAGO_TCREDITO));
		}
		if (cheque > 0) {
			listaFormaPago.add(formaPago(this.TIPO_CONTADO, this.PAGO_CHEQUE));
		}
		if (consignacion > 0) {
			listaFormaPago.add(formaPago(this.TIPO_CONTADO, this.PAGO_CONSIGNACION));
		}
		if (traslado > 0) {
			listaFormaPago.add(formaPago(this.TIPO_CONTADO, this.PAGO_TRANSFERENCIA));
		}
		if (tdebito > 0) {
			listaFormaPago.add(formaPago(this.TIPO_CONTADO, this.PAGO_TDEBITO));
		}

		// The credit entry also carries a due date: query SCSDE0022 returns vencimiento, which is
		// copied into PaymentDueDate as text without parsing.
		if (cxc > 0) {
			PaymentMeansType formaPago = formaPago(this.TIPO_CREDITO, this.PAGO_CREDITO);

			RQdata = new QueryRunner(bd, "SCSDE0022", new String[] { documento });
			RSdata = RQdata.ejecutarMTSELECT(conn);

			RSdata.next();
			String vencimiento = RSdata.getString("vencimiento");
			RSdata.close();

			PaymentDueDateType paymentDueDate = new PaymentDueDateType();
			paymentDueDate.setValue(vencimiento);
			formaPago.setPaymentDueDate(paymentDueDate);

			listaFormaPago.add(formaPago);
		}

		return listaFormaPago;
	}

	/**
	 * Builds one PaymentMeans entry, with the payment type as ID and the method code as
	 * PaymentMeansCode.
	 */
	private PaymentMeansType formaPago(int tipopago, int pago) {
		PaymentMeansType formaPago = new PaymentMeansType();

		IDType tipo = new IDType();
		tipo.setValue(tipopago + "");
		formaPago.setID(tipo);

		PaymentMeansCodeType paymentMeansCode = new PaymentMeansCodeType();
		paymentMeansCode.setValue(pago + "");

		formaPago.setPaymentMeansCode(paymentMeansCode);

		return formaPago;
	}

	/**
	 * Builds the taxed lines from query SCSDE0003, then appends untaxed and bag lines from
	 * listProductosExcluidos and merges both sets of totals into vtotales. Example: taxed rows
	 * with neto 100 and 50 at 19% (viva 19 and 9.5) plus one untaxed row with neto 30 give base
	 * 180, taxableAmount 150, iva 28.5, total 208.5 with no bag tax, and articulos 3.
	 */
	private List<DebitNoteLineType> listProductosDebitNote(String ndocumento) throws SQLNotFoundException,
			SQLBadArgumentsException, SQLException {
		List<DebitNoteLineType> listProductos = new ArrayList<DebitNoteLineType>();

		QueryRunner RQdata = new QueryRunner(bd, "SCSDE0003", new String[] { ndocumento });
		ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);

		double tsubtotal = 0;
		double tdescuento = 0;
		double tbase = 0;
		double tiva = 0;
		int line = 1;

		ResultSetMetaData rsmd = RSdata.getMetaData();
		// Every column from the 13th onward becomes an additional item property named after the
		// column. The query's first twelve columns are therefore the fixed fields, and any extra
		// column added to the query shows up in the XML.
		int columnsNumber = rsmd.getColumnCount();

		while (RSdata.next()) {
			
			DebitNoteLineType productos = new DebitNoteLineType();
			IDType IDp1 = new IDType();
			IDp1.setValue(String.valueOf(line++));
			productos.setID(IDp1);

			DebitedQuantityType cant1 = new DebitedQuantityType();
			cant1.setUnitCode("NIU");
			// Quantity is built from the column's text, keeping the database's decimal digits; a
			// NULL cant throws.
			cant1.setValue(new BigDecimal(RSdata.getString("cant")));
			productos.setDebitedQuantity(cant1);

			LineExtensionAmountType valorBase1 = new LineExtensionAmountType();
			valorBase1.setCurrencyID(this._MONEDA);
			BigDecimal dvalorBase1 = new BigDecimal(RSdata.getDouble("neto"));
			// The rounded line amount feeds tsubtotal, while tbase below adds the unrounded neto,
			// so subtotal and base can differ by rounding residue.
			dvalorBase1 = dvalorBase1.setScale(2, RoundingMode.HALF_UP);
			valorBase1.setValue(dvalorBase1);
			productos.setLineExtensionAmount(valorBase1);

			tsubtotal += dvalorBase1.doubleValue();

			ItemType item1 = new ItemType();
			DescriptionType descripcionPpal = new DescriptionType();
			String descripcion1 = RSdata.getString("descripcion");
			descripcionPpal.setValue(descripcion1);
			item1.getDescription().add(descripcionPpal);
			ItemIdentificationType idItem = new ItemIdentificationType();
			IDType codId = new IDType();
			// The item code is trimmed of padding; a NULL codigo throws here.
			codId.setValue(RSdata.getString("codigo").trim());
			idItem.setID(codId);
			codId.setSchemeID("999");
			item1.setStandardItemIdentification(idItem);

			// TAX TOTAL -> IVA
			double diva = RSdata.getDouble("viva");
			BigDecimal bdiva = new BigDecimal(diva);
			bdiva = bdiva.setScale(2, RoundingMode.HALF_UP);

			// IVA is summed unrounded, and the total is rounded only where it is written out.
			tiva += diva;

			double dbase = RSdata.getDouble("neto");
			BigDecimal bdbase = new BigDecimal(dbase);
			bdbase = bdbase.setScale(2, RoundingMode.HALF_UP);

			tbase += dbase;

			TaxTotalType impuestos = new TaxTotalType();

			TaxAmountType iva = new TaxAmountType();
			iva.setValue(bdiva);
			iva.setCurrencyID(this._MONEDA);
			impuestos.setTaxAmount(iva);

			TaxSubtotalType baseImpuesto = new TaxSubtotalType();

			TaxableAmountType base = new TaxableAmountType();
			base.setValue(bdbase);
			base.setCurrencyID(this._MONEDA);

			baseImpuesto.setTaxableAmount(base);

			TaxAmountType viva = new TaxAmountType();
			viva.setValue(bdiva);
			viva.setCurrencyID(this._MONEDA);
			baseImpuesto.setTaxAmount(viva);


			TaxCategoryType taxCategory = new TaxCategoryType();
			PercentType piva = new PercentType();
			String siva = RSdata.getString("piva");
			BigDecimal bdpiva = new BigDecimal(siva);
			// Normalizing to scale 2 makes "19", "19.0" and "19.00" all give the key "19.00", so
			// rows with the same rate merge into one taxTotal entry.
			bdpiva = bdpiva.setScale(2, RoundingMode.HALF_UP);
			
			piva.setValue(bdpiva);
			taxCategory.setPercent(piva);

			impuestos.getTaxSubtotal().add(baseImpuesto);
			productos.getTaxTotal().add(impuestos);

			TaxTotal atotales = taxTotal.get(bdpiva.toString());

			// Adds this row to whatever is already stored for the rate, starting from 0 for a new
			// rate: rows of 100/19 and 50/9.5 at 19% leave (150, 28.5).
			double nbase = (atotales == null ? 0 : atotales.getBase()) + dbase;
			double niva = (atotales == null ? 0 : atotales.getIva()) + diva;

			System.out.println("ingresando valores de impuestos: porcentaje: "+siva+" base "+nbase+" niva "+niva);

			taxTotal.put(bdpiva.toString(), new TaxTotal(nbase, niva));

			TaxSchemeType taxSheme1 = new TaxSchemeType();

			IDType idSheme1 = new IDType();
			idSheme1.setValue("01");
			taxSheme1.setID(idSheme1);

			NameType taxName1 = new NameType();
			taxName1.setValue("IVA");
			taxSheme1.setName(taxName1);

			taxCategory.setTaxScheme(taxSheme1);
			baseImpuesto.setTaxCategory(taxCategory);
			
			// Información del proveedor para el producto
			PartyType informationContent = new PartyType();
			PowerOfAttorneyType powerOf = new PowerOfAttorneyType();
			PartyType agencyParty = new PartyType();
			PartyIdentificationType agencyIdentification = new PartyIdentificationType();
			IDType agencyId = new IDType();
			agencyId.setSchemeAgencyID("195");
			agencyId.setValue(cliente.get("nit"));
			agencyId.setSchemeID(cliente.get("dv"));
			agencyId.setSchemeName(cliente.get("schemeID"));
			agencyIdentification.setID(agencyId);
			agencyParty.getPartyIdentification().add(agencyIdentification);
			powerOf.setAgentParty(agencyParty);
			informationContent.getPowerOfAttorney().add(powerOf);
			item1.setInformationContentProviderParty(informationContent);
			
			String referencia = RSdata.getString("referencia");

			// The reference identification is added only when the column is not NULL.
			if (referencia != null) {
				ItemIdentificationType idReferencia = new ItemIdentificationType();
				IDType codRef = new IDType();
				codRef.setSchemeName("referencia");
				codRef.setValue(referencia);
				idReferencia.setID(codRef);
				item1.getAdditionalItemIdentification().add(idReferencia);
			}

			for (int i = 13; i <= columnsNumber; i++) {
				ItemPropertyType add5 = new ItemPropertyType();
				NameType nameAddItem = new NameType();
				
				nameAddItem.setValue(rsmd.getColumnName(i));
				
				add5.setName(nameAddItem);
				
				ValueType data = new ValueType();
				
				data.setValue(RSdata.getString(i));
				
				add5.setValue(data);

				item1.getAdditionalItemProperty().add(add5);
			}

			productos.setItem(item1);

			listProductos.add(productos);
		}
		
		// The untaxed lines are numbered after the taxed ones. This call overwrites vtotales with
		// its own sums and may set totalINCBolsa, so it must run before the values are read back
		// and before the merged puts below.
		List<DebitNoteLineType> productosExcluidos = listProductosExcluidos(ndocumento, listProductos.size());
		double eSubtotal = 0, eDescuento = 0, eTbase = 0, eTaxableAmount = 0, eTotal = 0, eTotalsinret = 0, eArticulos = 0;

		System.out.println("Productos Excluidos: "+productosExcluidos.size());
		
		// The untaxed sums are read back only when that list is non-empty; otherwise the e* values
		// stay 0 and the totals come from the taxed lines alone.
		if (productosExcluidos.size() > 0) {
			listProductos.addAll(productosExcluidos);
			eSubtotal = vtotales.get("subtotal");
			eDescuento = vtotales.get("descuento");
			eTbase = vtotales.get("base");
			eTaxableAmount = vtotales.get("taxableAmount");
			eTotal = vtotales.get("total");
			eTotalsinret = vtotales.get("totalsinret");
			
			System.out.println("eSubtotal: "+eSubtotal+"\n eDescuento: "+eDescuento+"\n eTbase "+eTbase+"\n eTaxableAmount "+eTaxableAmount+"\n eTotal "+eTotal+"\n eTotalsinret "+eTotalsinret);
		}

		vtotales.put("subtotal", eSubtotal + tsubtotal);
		vtotales.put("descuento", eDescuento + tdescuento);
		vtotales.put("base", eTbase + tbase);
		// taxableAmount adds only the taxed base, because the untaxed baseline stores 0 for
		// taxableAmount.
		vtotales.put("taxableAmount", eTaxableAmount + tbase);
		vtotales.put("iva", tiva);
		vtotales.put("inc", new Double(0));
		vtotales.put("ica", new Double(0));
		
		// agregamos el ajuste
		System.out.println("-+-+-+-+-+-+-++-+-+-+-Total REtenciones: "+this.totalRet);
		// total adds the untaxed total to taxed base plus IVA plus bag tax, minus totalRet;
		// totalsinret is the same sum without the subtraction. Example: 30 untaxed, base 150, IVA
		// 28.5 and bag tax 66 give 274.5.
		vtotales.put("total", eTotal + (tbase + tiva + this.totalINCBolsa - totalRet));
		System.out.println("total sin ret desde grabados: "+eTotalsinret +" (tbase+tiva+totalINCBolsa) "+tbase+"+"+tiva+"+"+this.totalINCBolsa+" = "+(eTotalsinret + (tbase + tiva + this.totalINCBolsa)));
		vtotales.put("totalsinret", eTotalsinret + (tbase + tiva + this.totalINCBolsa));
		System.out.println("total articulos inc: "+eArticulos+" exentos: "+productosExcluidos.size() +" grabados "+ listProductos.size());
		// Counts every line in the final list, taxed, untaxed and the bag line, and replaces any
		// articulos value written by the helpers.
		vtotales.put("articulos",new Double(eArticulos + listProductos.size()));
		RSdata.close();
		return listProductos;
	}
	
	/**
	 * Builds untaxed lines from query SCSDE0026, numbered from line + 1, then appends the bag-tax
	 * line when one exists. The lines carry price data but no tax totals. It resets vtotales to
	 * the sums of these lines alone, which the caller reads back and merges.
	 */
	private List<DebitNoteLineType> listProductosExcluidos(String ndocumento, int line) throws SQLNotFoundException, SQLBadArgumentsException, SQLException{		
		List<DebitNoteLineType> listProductos = new ArrayList<DebitNoteLineType>();

		QueryRunner RQdata = new QueryRunner(bd, "SCSDE0026", new String[] { ndocumento });
		
		
		ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);

		double tsubtotal = 0, tdescuento = 0, tbase = 0;

		int id = line;
		
		ResultSetMetaData rsmd = RSdata.getMetaData();
		int columnsNumber = rsmd.getColumnCount();

		while (RSdata.next()) {
			DebitNoteLineType productos = new DebitNoteLineType();
			IDType IDp1 = new IDType();
			// Pre-increment makes the first ID line + 1, so after 3 taxed lines the untaxed ones
			// are 4, 5…
			IDp1.setValue(String.valueOf(++id));
			productos.setID(IDp1);

			DebitedQuantityType cant1 = new DebitedQuantityType();
			cant1.setUnitCode("NIU");
			cant1.setValue(new BigDecimal(RSdata.getString("cant")));
			productos.setDebitedQuantity(cant1);

			LineExtensionAmountType valorBase1 = new LineExtensionAmountType();
			valorBase1.setCurrencyID(this._MONEDA);
			BigDecimal dvalorBase1 = new BigDecimal(RSdata.getDouble("neto"));
			dvalorBase1 = dvalorBase1.setScale(2, RoundingMode.HALF_UP);
			valorBase1.setValue(dvalorBase1);
			productos.setLineExtensionAmount(valorBase1);

			tsubtotal += dvalorBase1.doubleValue();

			ItemType item1 = new ItemType();
			DescriptionType descripcionPpal = new DescriptionType();
			String descripcion1 = RSdata.getString("descripcion");
			descripcionPpal.setValue(descripcion1);
			item1.getDescription().add(descripcionPpal);
			ItemIdentificationType idItem = new ItemIdentificationType();
			IDType codId = new IDType();
			codId.setValue(RSdata.getString("codigo").trim());
			idItem.setID(codId);
			codId.setSchemeID("999");
			item1.setStandardItemIdentification(idItem);
			// Información del proveedor para el producto
			PartyType informationContent = new PartyType();
			PowerOfAttorneyType powerOf = new PowerOfAttorneyType();
			PartyType agencyParty = new PartyType();
			PartyIdentificationType agencyIdentification = new PartyIdentificationType();
			IDType agencyId = new IDType();
			agencyId.setSchemeAgencyID("195");
			agencyId.setValue(cliente.get("nit"));
			agencyId.setSchemeID(cliente.get("dv"));
			agencyId.setSchemeName(cliente.get("schemeID"));
			agencyIdentification.setID(agencyId);
			agencyParty.getPartyIdentification().add(agencyIdentification);
			powerOf.setAgentParty(agencyParty);
			informationContent.getPowerOfAttorney().add(powerOf);
			item1.setInformationContentProviderParty(informationContent);

			String referencia = RSdata.getString("referencia");

			if (referencia != null) {
				ItemIdentificationType idReferencia = new ItemIdentificationType();
				IDType codRef = new IDType();
				codRef.setSchemeName("referencia");
				codRef.setValue(referencia);
				idReferencia.setID(codRef);
				item1.getAdditionalItemIdentification().add(idReferencia);
			}

			for (int i = 13; i <= columnsNumber; i++) {
				ItemPropertyType add3 = new ItemPropertyType();
				NameType nameAddItem = new NameType();		
				nameAddItem.setValue(rsmd.getColumnName(i));
				add3.setName(nameAddItem);
				ValueType data = new ValueType();
				data.setValue(RSdata.getString(i));
				add3.setValue(data);
				
				item1.getAdditionalItemProperty().add(add3);
			}
			
			PriceType precio= new PriceType();
	        PriceAmountType priceAmount= new PriceAmountType();
	        double pventa = RSdata.getDouble("pventa");
			BigDecimal bdpventa = new BigDecimal(pventa);
			bdpventa = bdpventa.setScale(2, RoundingMode.HALF_UP);
	        priceAmount.setValue(bdpventa);
	        priceAmount.setCurrencyID("COP");
			precio.setPriceAmount(priceAmount);
			productos.setPrice(precio);
			productos.setItem(item1);

			// This Price, set after the one above, is the one the line keeps: unit amount pventa
			// at two decimals with a base quantity equal to the line's cant.
			PriceType precioItem = new PriceType();
			BigDecimal dunitario = new BigDecimal(RSdata.getDouble("pventa"));
			dunitario = dunitario.setScale(2, RoundingMode.HALF_UP);
			PriceAmountType precio1 = new PriceAmountType();
			precio1.setValue(dunitario);
			BaseQuantityType cantUnidad = new BaseQuantityType();
			cantUnidad.setUnitCode("NIU");
			cantUnidad.setValue(new BigDecimal(RSdata.getString("cant")));
			precioItem.setBaseQuantity(cantUnidad);
			precio1.setCurrencyID(this._MONEDA);
			precioItem.setPriceAmount(precio1);
			productos.setPrice(precioItem);
			
			listProductos.add(productos);
		}

		// Passing line + size makes the bag line's ID follow the last untaxed line: 3 taxed and 2
		// untaxed lines give ID 6.
		DebitNoteLineType incBolsa = incBolsaList(ndocumento, line + listProductos.size());

		if (incBolsa != null) {
			listProductos.add(incBolsa);
			vtotales.put("articulos", new Double(1));

		}

		// The caller reads these values back as its e* baseline. Base equals subtotal because
		// nothing is ever added to descuento here, and taxableAmount and iva are 0 because these
		// lines carry no tax. Base already holds these lines, so base_excluida, which SaveCUFE adds
		// to base, is 0.
		vtotales.put("subtotal", tsubtotal);
		vtotales.put("descuento", tdescuento);
		vtotales.put("base", tsubtotal - tdescuento);
		vtotales.put("taxableAmount", new Double(0));
		vtotales.put("iva", new Double(0));
		vtotales.put("inc", new Double(0));
		vtotales.put("ica", new Double(0));
		System.out.println("-+-+-+-+-+-+-++-+-+-+-Total REtenciones: "+this.totalRet);
		vtotales.put("total", tsubtotal);
		vtotales.put("totalsinret", tsubtotal);
		vtotales.put("base_excluida", new Double(0));
		RSdata.close();
		
		return listProductos;
	}

	/**
	 * Query SCSDE0024 gives at most one bag row for the document. If there is one, it returns a
	 * line with a zero extension amount, an alternative price of 1 with type code "01", and a tax
	 * total equal to total_bolsas under scheme "22" named BOLSAS; it also stores that amount in
	 * totalINCBolsa. With no row it returns null and leaves totalINCBolsa unchanged.
	 */
	private DebitNoteLineType incBolsaList(String ndocumento, int id) throws SQLNotFoundException,
					SQLBadArgumentsException, SQLException {
		DebitNoteLineType incBolsa = new DebitNoteLineType();

		QueryRunner RQdata = new QueryRunner(bd, "SCSDE0024",
				new String[] { ndocumento });
		ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);

		if (RSdata.next()) {

			// - Identificador
			IDType idBolsa = new IDType();
			// Pre-increment gives the bag line the ID after the id it receives.
			idBolsa.setValue(String.valueOf(++id));
			incBolsa.setID(idBolsa);

			// - Cantidad
			BigDecimal bdcantBolsa = new BigDecimal(RSdata.getDouble("cant"));
			bdcantBolsa = bdcantBolsa.setScale(2, RoundingMode.HALF_UP);
			DebitedQuantityType quantityBolsa = new DebitedQuantityType();
			quantityBolsa.setUnitCode("NIU");
			quantityBolsa.setValue(bdcantBolsa);
			incBolsa.setDebitedQuantity(quantityBolsa);

			// - Valor base
			LineExtensionAmountType lineBolsa = new LineExtensionAmountType();
			lineBolsa.setCurrencyID("COP");
			lineBolsa.setValue(new BigDecimal(0));
			incBolsa.setLineExtensionAmount(lineBolsa);

			// - Precio alterno
			PricingReferenceType precioReferencia = new PricingReferenceType();
			PriceType precioAlterno = new PriceType();
			PriceAmountType precioBolsa = new PriceAmountType();
			precioBolsa.setCurrencyID("COP");
			precioBolsa.setValue(new BigDecimal(1));
			precioAlterno.setPriceAmount(precioBolsa);
			PriceTypeCodeType priceType = new PriceTypeCodeType();
			priceType.setValue("01");
			precioAlterno.setPriceTypeCode(priceType);
			precioReferencia.getAlternativeConditionPrice().add(precioAlterno);
			incBolsa.setPricingReference(precioReferencia);

			// - Impuesto
			TaxTotalType taxBolsa = new TaxTotalType();

			TaxAmountType taxAmountBolsa = new TaxAmountType();
			taxAmountBolsa.setCurrencyID("COP");

			BigDecimal bdtotalBolsas = new BigDecimal(
					RSdata.getDouble("total_bolsas"));
			bdtotalBolsas = bdtotalBolsas.setScale(2, RoundingMode.HALF_UP);
			// The rounded amount is kept so the caller's totals use exactly the value written in
			// the line's tax amount.
			this.totalINCBolsa = bdtotalBolsas.doubleValue();

			taxAmountBolsa.setValue(bdtotalBolsas);

			taxBolsa.setTaxAmount(taxAmountBolsa);

			TaxSubtotalType subTotalBolsa = new TaxSubtotalType();
			subTotalBolsa.setTaxAmount(taxAmountBolsa);

			BaseUnitMeasureType baseBolsa = new BaseUnitMeasureType();
			baseBolsa.setUnitCode("NIU");
			baseBolsa.setValue(new BigDecimal(1));

			subTotalBolsa.setBaseUnitMeasure(baseBolsa);

			PerUnitAmountType perBolsa = new PerUnitAmountType();
			perBolsa.setCurrencyID("COP");

			BigDecimal bdvunitarioBolsas = new BigDecimal(RSdata.getDouble("vunitario_bolsa"));
			bdvunitarioBolsas = bdvunitarioBolsas.setScale(2, RoundingMode.HALF_UP);

			perBolsa.setValue(bdvunitarioBolsas);
			subTotalBolsa.setPerUnitAmount(perBolsa);

			TaxCategoryType taxCategory = new TaxCategoryType();
			TaxSchemeType taxSheme1 = new TaxSchemeType();

			IDType idSheme1 = new IDType();
			idSheme1.setValue("22");
			taxSheme1.setID(idSheme1);

			NameType taxName1 = new NameType();
			taxName1.setValue("BOLSAS");
			taxSheme1.setName(taxName1);

			taxCategory.setTaxScheme(taxSheme1);
			subTotalBolsa.setTaxCategory(taxCategory);

			taxBolsa.getTaxSubtotal().add(subTotalBolsa);
			incBolsa.getTaxTotal().add(taxBolsa);

			// - Producto
			ItemType itemBolsa = new ItemType();

			DescriptionType descripcionBolsa = new DescriptionType();
			descripcionBolsa.setValue("INC Bolsa Plastica");
			itemBolsa.getDescription().add(descripcionBolsa);

			PackSizeNumericType packBolsa = new PackSizeNumericType();
			packBolsa.setValue(new BigDecimal(1));
			itemBolsa.setPackSizeNumeric(packBolsa);

			ItemIdentificationType idItem = new ItemIdentificationType();
			IDType codigoInternoBolsa = new IDType();
			codigoInternoBolsa.setValue(RSdata.getString("codigo").trim());
			idItem.setID(codigoInternoBolsa);
			codigoInternoBolsa.setSchemeID("999");
			itemBolsa.setStandardItemIdentification(idItem);

			incBolsa.setItem(itemBolsa);

			// - Precio

			PriceType precioItem1 = new PriceType();

			BigDecimal dunitario = new BigDecimal(0);
			dunitario = dunitario.setScale(2, RoundingMode.HALF_UP);

			PriceAmountType precio1 = new PriceAmountType();
			precio1.setCurrencyID(this._MONEDA);
			precio1.setValue(dunitario);

			precioItem1.setPriceAmount(precio1);

			BaseQuantityType cantUnidad = new BaseQuantityType();
			cantUnidad.setUnitCode("NIU");
			cantUnidad.setValue(new BigDecimal(1));
			precioItem1.setBaseQuantity(cantUnidad);

			incBolsa.setPrice(precioItem1);
			RSdata.close();

			return incBolsa;

		}

		RSdata.close();
		return null;
	}

	/**
	 * Produces one IVA TaxTotal holding a subtotal per rate in taxTotal, in the Hashtable's
	 * unspecified key order. Per-rate amounts are rounded one by one, but the overall amount
	 * rounds the unrounded sum: two rates of 0.005 each show 0.01 apiece but 0.01 in total. An
	 * empty taxTotal gives one TaxTotal of 0.00 with no subtotals.
	 */
	private List<TaxTotalType> totalIVAS() {
		System.out.println("--------------------------------");
		Enumeration<String> porcentajes = taxTotal.keys();
		List<TaxTotalType> totalImpuestos = new ArrayList<TaxTotalType>();
		TaxTotalType totalIVA = new TaxTotalType();

		TaxAmountType valorIVA = new TaxAmountType();
		valorIVA.setCurrencyID(_MONEDA);
		double viva = 0;

		while (porcentajes.hasMoreElements()) {
			String siva = porcentajes.nextElement();
			System.out.println("portentaje: "+siva);
			TaxAmountType svalorIVA = new TaxAmountType();
			svalorIVA.setCurrencyID(_MONEDA);
			BigDecimal bdpiva = new BigDecimal(siva);
			bdpiva = bdpiva.setScale(2, RoundingMode.HALF_UP);
			// Keys are already stored at scale 2, so re-normalizing the key finds the same entry.
			TaxTotal totalImp = taxTotal.get(bdpiva.toString());
			double sviva = totalImp.getIva();
			viva += sviva;

			BigDecimal bdsiva = new BigDecimal(sviva);
			bdsiva = bdsiva.setScale(2, RoundingMode.HALF_UP);
			svalorIVA.setValue(bdsiva);
			TaxSubtotalType subTotal1 = new TaxSubtotalType();
			TaxableAmountType base1 = new TaxableAmountType();
			base1.setCurrencyID(_MONEDA);

			double vbase = totalImp.getBase();
			BigDecimal bdbase = new BigDecimal(vbase);
			bdbase = bdbase.setScale(2, RoundingMode.HALF_UP);

			base1.setValue(bdbase);
			subTotal1.setTaxableAmount(base1);

			subTotal1.setTaxAmount(svalorIVA);
			PercentType porcentaje1 = new PercentType();

			porcentaje1.setValue(bdpiva);

			TaxCategoryType taxCategory1 = new TaxCategoryType();
			taxCategory1.setPercent(porcentaje1);
			TaxSchemeType taxSheme1 = new TaxSchemeType();

			IDType idSheme1 = new IDType();
			idSheme1.setValue("01");
			taxSheme1.setID(idSheme1);

			RoundingAmountType redondeo = new RoundingAmountType();
			redondeo.setCurrencyID("COP");

			BigDecimal bdround = new BigDecimal(0);
			bdround = bdround.setScale(2, RoundingMode.HALF_UP);

			redondeo.setValue(bdround);
			// The rounding amount is always 0.00; it is set again on every pass with the same
			// value.
			totalIVA.setRoundingAmount(redondeo);

			NameType nameImp = new NameType();
			nameImp.setValue("IVA");
			taxSheme1.setName(nameImp);

			taxCategory1.setTaxScheme(taxSheme1);
			subTotal1.setTaxCategory(taxCategory1);

			totalIVA.getTaxSubtotal().add(subTotal1);
		}

		BigDecimal bdiva = new BigDecimal(viva);
		bdiva = bdiva.setScale(2, RoundingMode.HALF_UP);
		valorIVA.setValue(bdiva);
		totalIVA.setTaxAmount(valorIVA);

		totalImpuestos.add(totalIVA);

		return totalImpuestos;
	}

	/**
	 * Single line for the "NY" path: query SCSDE0028 supplies ingreso, iva and piva. The line has
	 * ID 1, quantity 1.0000 EA, and ingreso as both extension amount and taxable base. next() is
	 * not checked, so an empty result makes the first getDouble throw.
	 */
	public DebitNoteLineType getDebitNoteLine(String ndocumento, String descripcionNota) throws SQLException,
									SQLNotFoundException, SQLBadArgumentsException {
		QueryRunner RQdata = new QueryRunner(bd, "SCSDE0028", new String[] { ndocumento });
		ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);
		
		RSdata.next();
		double ingreso = RSdata.getDouble("ingreso");

		DebitNoteLineType note = new DebitNoteLineType();
		
		IDType id = new IDType();
		id.setValue("1");
		note.setID(id);
		
		LineExtensionAmountType monto = new LineExtensionAmountType();
		
		monto.setCurrencyID(this._MONEDA);
		
		BigDecimal bdtotal = new BigDecimal(ingreso);
		bdtotal = bdtotal.setScale(2, RoundingMode.HALF_UP);
		monto.setValue(bdtotal);
		
		DebitedQuantityType debitedQuantity = new DebitedQuantityType();
		
		debitedQuantity.setUnitCode("EA");				
		BigDecimal cant = new BigDecimal(1);
		cant = cant.setScale(4, RoundingMode.HALF_UP);				
		debitedQuantity.setValue(cant);
		
		note.setDebitedQuantity(debitedQuantity);		
		note.setLineExtensionAmount(monto);
		
		
		// TAX TOTAL -> IVA
		TaxTotalType impuestos = new TaxTotalType();
		TaxAmountType iva = new TaxAmountType();				
		
		double diva = RSdata.getDouble("iva");
		BigDecimal bdiva = new BigDecimal(diva);
		bdiva = bdiva.setScale(2, RoundingMode.HALF_UP);
		iva.setValue(bdiva);
		iva.setCurrencyID(this._MONEDA);

		impuestos.setTaxAmount(iva);

		TaxSubtotalType baseImpuesto = new TaxSubtotalType();
		
		TaxableAmountType base = new TaxableAmountType();
		
		base.setValue(bdtotal);
		
		base.setCurrencyID(this._MONEDA);
		baseImpuesto.setTaxableAmount(base);
		TaxAmountType viva = new TaxAmountType();
		viva.setValue(bdiva);
		viva.setCurrencyID(this._MONEDA);
		
		baseImpuesto.setTaxAmount(viva);
		
		TaxCategoryType taxCategory = new TaxCategoryType();
		
		PercentType piva = new PercentType();
		
		String siva = RSdata.getString("piva");
		// Safe to close here because piva was already read as a String; nothing further is read
		// from the row.
		RSdata.close();
		BigDecimal bdpiva = new BigDecimal(siva);
		bdpiva = bdpiva.setScale(2, RoundingMode.HALF_UP);
		piva.setValue(bdpiva);
		
		taxCategory.setPercent(piva);

		impuestos.getTaxSubtotal().add(baseImpuesto);
		
		note.getTaxTotal().add(impuestos);
		

		// put replaces any earlier entry for this rate, unlike the product path, which adds to it.
		taxTotal.put(bdpiva.toString(), new TaxTotal(ingreso, diva));
		// FIN INFORMACION IVA

		TaxSchemeType taxSheme1 = new TaxSchemeType();
		
		IDType idSheme1 = new IDType();
		
		idSheme1.setValue("01");
		taxSheme1.setID(idSheme1);
		
		NameType taxName1 = new NameType();
		
		taxName1.setValue("IVA");
		taxSheme1.setName(taxName1);
		
		taxCategory.setTaxScheme(taxSheme1);
		baseImpuesto.setTaxCategory(taxCategory);
		
		
		ItemType item = new ItemType();
		
		
		DescriptionType descripcion1 = new DescriptionType();
		// A fixed description comes first; the observation text is added as a second description
		// only when present.
		descripcion1.setValue("Se realiza nota debito por intereses de mora");
		item.getDescription().add(descripcion1);
		

		if (descripcionNota != null) {
			DescriptionType descripcion2 = new DescriptionType();
			descripcion2.setValue(descripcionNota);
			item.getDescription().add(descripcion2);
		}
		
		// Informacion del proveedor para el producto:
		PartyType informationContent = new PartyType();
		PowerOfAttorneyType powerOf = new PowerOfAttorneyType();
		PartyType agencyParty = new PartyType();
		PartyIdentificationType agencyIdentification = new PartyIdentificationType();
		IDType agencyId = new IDType();
		agencyId.setSchemeAgencyID("195");
		agencyId.setValue(cliente.get("nit"));
		agencyId.setSchemeID(cliente.get("dv"));
		agencyId.setSchemeName(cliente.get("schemeID"));
		agencyIdentification.setID(agencyId);
		agencyParty.getPartyIdentification().add(agencyIdentification);
		powerOf.setAgentParty(agencyParty);
		informationContent.getPowerOfAttorney().add(powerOf);
		item.setInformationContentProviderParty(informationContent);

		note.setItem(item);
		// Sets every vtotales key that makeDocument, MonetaryTotal and SaveCUFE read for this
		// path.
		totalizarNotaDebito(ingreso, diva);

		return note;
	}

	/**
	 * Saves the totals and hash through SaveCUFE, marshals the JAXB tree into a DOM, renames the
	 * root and adjusts namespace attributes, then builds docEpes with PrintXML and hands it to
	 * SignedDocument with the full file path. The saved path and the written file share the same
	 * name.
	 */
	private void generateDebitNoteXMLFile(JAXBElement<DebitNoteType> je,
			Date date, String consecutive, String ndocumento)
					throws JAXBException, SQLException,
					SQLNotFoundException, SQLBadArgumentsException,
					ParserConfigurationException, KeyStoreException,
					UnsupportedOperationException, TransformerException,
					IOException, DatatypeConfigurationException, SOAPException,
					SendDianException, Exception {
		
		JAXBContext jc = JAXBContext.newInstance(DebitNoteType.class);
		Marshaller marshaller = jc.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

		String FORMATER = "yyyy-MM-dd";
		DateFormat format = new SimpleDateFormat(FORMATER);
		String sdate = format.format(date);
		// Two-digit year taken from characters 2–3 of the yyyy-MM-dd text.
		String year2 = sdate.substring(2, 4);

		String nit = LinkingCache.getNit(bd).trim();
		// Left-pads the trimmed NIT with zeros to 10 characters, so "12345" becomes "0000012345";
		// a NIT longer than 10 characters throws StringIndexOutOfBoundsException.
		String nitPath = "0000000000".substring(nit.length()) + nit;



		// Query SCSDE0025 supplies the send sequence number; it falls back to "1" with no row and
		// to "39" when the column is NULL.
		QueryRunner RQdata = new QueryRunner(bd, "SCSDE0025");
		ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);
		String envios = "1";
		if (RSdata.next()) {
			envios = RSdata.getString("consecutivo_envio");

			if (envios == null) {
				envios = "39";
			}
		}
		RSdata.close();

		String action = "DebitNote";
		System.out.println("type document: "+type_document+" consecutive "+consecutive);				

		System.out.println("consecutivo para envio: "+consecutive);
		// Pads the send number to 8 digits ("39" becomes "00000039"), giving names such as
		// nd0000012345000yy00000039.xml, where yy is year2.
		String nenvio = "00000000".substring(envios.length()) + envios;
		String namefile="nd"+nitPath+"000"+year2+nenvio+".xml";

		// fullPath is the absolute file to write, bdPath the same file relative to the base
		// directory for storage through SaveCUFE, and pathInvoice its directory. These three use
		// the untrimmed NIT, while the file name uses the trimmed one.
		String fullPath = "/home/appuser/ElectronicDocuments/"+ LinkingCache.getNit(bd) + "/"+ sdate + "/"+ action + "/" + codigo_tipo+ "/" + namefile;
		String bdPath = LinkingCache.getNit(bd) + "/" + sdate+ "/" + action + "/" + codigo_tipo + "/" + namefile;
		String pathInvoice = new String(
				"/home/appuser/ElectronicDocuments/"
						+ LinkingCache.getNit(bd) + "/" + sdate + "/"
						+ action + "/" + codigo_tipo);
		File pathDocument = new File(pathInvoice);
		
		
		SaveCUFE saveCUFE = new SaveCUFE(bd, idTransaction,id_registro_software, type_document, consecutive, consecutive, vtotales, cliente, sdate, CUDE);
		// The record and path are saved before the XML is marshalled, signed or written.
		saveCUFE.save(bdPath);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder(); 
		Document document = db.newDocument();

		marshaller.marshal(je, document);

		long inicio = System.currentTimeMillis();

		document.getElementsByTagName("ns7:DebitNote");
		Element reportElement = document.getDocumentElement();
		// Renames the root to DebitNote in the UBL DebitNote-2 namespace, then the UtilsXML calls
		// drop unneeded namespace and xsi attributes and add the xades, xades141, xsi and
		// schemaLocation declarations.
		document.renameNode(reportElement,"urn:oasis:names:specification:ubl:schema:xsd:DebitNote-2",
				"DebitNote");
		document = UtilsXML.removeAttribute(document, "sts:SoftwareID", "xmlns:xsi");
		document = UtilsXML.removeAttribute(document, "sts:SoftwareID", "xsi:type");
		document = UtilsXML.removeAttribute(document, "sts:SoftwareID", "xsi:type");
		document = UtilsXML.removeRootAttribute(document, "xmlns:fe");
		document = UtilsXML.removeRootAttribute(document, "xmlns:ns7");
		document = UtilsXML.removeRootAttribute(document, "xmlns:xs");
		document = UtilsXML.addRootAttribute(document, "xmlns:xades",
				"http://uri.etsi.org/01903/v1.3.2#");
		document = UtilsXML.addRootAttribute(document, "xmlns:xades141",
				"http://uri.etsi.org/01903/v1.4.1#");
		document = UtilsXML.addRootAttribute(document, "xmlns:xsi",
				"http://www.w3.org/2001/XMLSchema-instance");
		document= UtilsXML.addRootAttribute(document, "xsi:schemaLocation","urn:oasis:names:specification:ubl:schema:xsd:Invoice-2     http://docs.oasis-open.org/ubl/os-UBL-2.1/xsd/maindoc/UBL-Invoice-2.1.xsd");
		

		long fin = System.currentTimeMillis();
		double tiempo = (double) ((fin - inicio) / 1000);
		System.out.println("tiempo de re-etiquetado " + tiempo + " segundos");

		// SE IMPRIME XML CREADO
		System.out.println("------------------inicio nota debito electronica ----------------");
		// Prints the JAXB tree as first marshalled, without the renaming and attribute changes
		// made to document.
		marshaller.marshal(je, System.out);
		// The document rebuilt by PrintXML from the reshaped DOM is the one that gets signed.
		Document docEpes = PrintXML.parser(document);
		
		System.out.println("------------------fin nota debito electronica ----------------");

		// Creates the dated folder tree on first use so the signer can write fullPath.
		if (!pathDocument.exists()) {
			pathDocument.mkdirs();
		}

		SignedDocument sign = new SignedDocument(bd, ndocumento,idTransaction, type_document);
		// Signing uses the environment URL and type read from SCSDE0008 and writes the signed
		// result to fullPath.
		sign.signEpes(urlAmbiente, id_tipo_ambiente, docEpes, fullPath);

	}
	
	/**
	 * Totals for the one-line interest note: there is no discount and no untaxed base, and total
	 * and totalsinret both equal ingreso + iva (1000 and 190 give 1190), with one article.
	 */
	public void totalizarNotaDebito(double ingreso, double iva){
		vtotales.put("subtotal", ingreso);
		vtotales.put("descuento",new Double(0));
		vtotales.put("base",ingreso);
		vtotales.put("base_excluida", new Double(0));
		vtotales.put("taxableAmount", ingreso);
		vtotales.put("iva", iva);
		vtotales.put("inc", new Double(0));
		vtotales.put("ica", new Double(0));
		vtotales.put("total", ingreso + iva);
		vtotales.put("totalsinret", ingreso + iva);
		vtotales.put("articulos",new Double(1));	
	} 

	/**
	 * Base and IVA for one rate. Instances are never modified; taxTotal gets a new one each time a
	 * total changes.
	 */
	class TaxTotal {

		double base;
		double iva;

		public TaxTotal(double base, double iva) {
			this.base = base;
			this.iva = iva;
		}

		public double getBase() {
			return base;
		}

		public double getIva() {
			return iva;
		}
	}
	
	/**
	 * Builds a JDOM element from the last makeDocument run. Called earlier, vtotales is empty and
	 * the first unboxing throws. It uses "total" rather than totalsinret, the bare consecutive
	 * without the type code, the hashed CUDE, and a fixed 0.00 for other taxes.
	 */
	public org.jdom.Element getQRCUFE(){
		org.jdom.Element cufe = new org.jdom.Element("CUFE");
		double vbase = vtotales.get("base");
		BigDecimal bdbase = new BigDecimal(vbase);
		bdbase = bdbase.setScale(2, RoundingMode.HALF_UP);

		double viva = vtotales.get("iva");
		BigDecimal bdiva = new BigDecimal(viva);
		bdiva = bdiva.setScale(2, RoundingMode.HALF_UP);

		double vtotal = vtotales.get("total");
		BigDecimal bdtotal = new BigDecimal(vtotal);
		bdtotal = bdtotal.setScale(2, RoundingMode.HALF_UP);

		cufe.addContent(new org.jdom.Element("numfac").setText(consecutive));
		cufe.addContent(new org.jdom.Element("fecfac").setText(fecfac));
		cufe.addContent(new org.jdom.Element("nitfac").setText(LinkingCache.getNit(bd)));
		cufe.addContent(new org.jdom.Element("docadq").setText(cliente.get("nit")));
		cufe.addContent(new org.jdom.Element("valfac").setText(bdbase.toString()));
		cufe.addContent(new org.jdom.Element("valiva").setText(bdiva.toString()));
		cufe.addContent(new org.jdom.Element("valotroim").setText("0.00"));
		cufe.addContent(new org.jdom.Element("valfacim").setText(bdtotal.toString()));
		cufe.addContent(new org.jdom.Element("cufe").setText(CUDE));
		return cufe;
	}

}
