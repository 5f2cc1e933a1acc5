/*
 * Builds one UBL 2.1 sales invoice or contingency invoice for a database transaction, hashes its
 * key fields into the CUFE, and writes it out as XML. makeDocument drives the whole build: it
 * reads the header, numbering-authorization and software settings through QueryRunner, fills a
 * JAXB InvoiceType, and calls the private builders for bag tax, withholdings, lines, per-rate VAT,
 * the DIAN extension and payment means. generateXMLFile then records the result, marshals it and
 * either hands it to SignedDocument or writes it unsigned. The builders share state through
 * fields: listProductos and listProductosExcluidos fill vtotales and taxTotal, totalRetenciones
 * sets totalRet and incBolsaList sets totalINCBolsa, and later steps read these, so the call order
 * inside makeDocument matters. getQRCUFE reads values that makeDocument leaves behind and depends
 * on it having run first.
 */
package server.businessrules.electronicdocuments;

import dian.gov.co.facturaelectronica.structures_2_1.AuthorizationProvider;
import dian.gov.co.facturaelectronica.structures_2_1.AuthrorizedInvoices;
import dian.gov.co.facturaelectronica.structures_2_1.CoID2Type;
import dian.gov.co.facturaelectronica.structures_2_1.DianExtensionsType;
import dian.gov.co.facturaelectronica.structures_2_1.InvoiceControl;
import dian.gov.co.facturaelectronica.structures_2_1.SoftwareProvider;

import java.io.File;
import java.io.FileWriter;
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
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.AllowanceChargeType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.CountryType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.DocumentReferenceType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.InvoiceLineType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.ItemIdentificationType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.ItemPropertyType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.ItemType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.PaymentMeansType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.PeriodType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.PriceType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.PricingReferenceType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.TaxCategoryType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.TaxSchemeType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.TaxSubtotalType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.TaxTotalType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.AllowanceChargeReasonType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.AmountType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.BaseAmountType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.BaseQuantityType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.BaseUnitMeasureType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.ChargeIndicatorType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.CustomizationIDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.DescriptionType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.DocumentCurrencyCodeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.DocumentTypeCodeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.EndDateType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.FreeOfChargeIndicatorType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.IDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.IdentificationCodeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.IdentificationIDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.InvoiceTypeCodeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.InvoicedQuantityType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.IssueDateType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.IssueTimeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.LineCountNumericType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.LineExtensionAmountType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.MultiplierFactorNumericType;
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
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.RoundingAmountType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.StartDateType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.TaxAmountType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.TaxEvidenceIndicatorType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.TaxableAmountType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.UBLVersionIDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.UUIDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.ValueType;
import oasis.names.specification.ubl.schema.xsd.commonextensioncomponents_2.ExtensionContentType;
import oasis.names.specification.ubl.schema.xsd.commonextensioncomponents_2.UBLExtensionType;
import oasis.names.specification.ubl.schema.xsd.commonextensioncomponents_2.UBLExtensionsType;
import oasis.names.specification.ubl.schema.xsd.invoice_2.InvoiceType;
import oasis.names.specification.ubl.schema.xsd.invoice_2.ObjectFactory;
import oasis.names.specification.ubl.schema.xsd.unqualifieddatatypes_2.IdentifierType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import server.businessrules.ElectronicDocumentException;
import server.businessrules.LNDocuments;
import server.database.connection.ConnectionsPool;
import server.database.sql.LinkingCache;
import server.database.sql.QueryRunner;
import server.database.sql.SQLBadArgumentsException;
import server.database.sql.SQLNotFoundException;

/**
 * Holds the state of one document build: the constructor fixes the database, transaction and
 * numbering data, makeDocument fills the rest and getQRCUFE reads it back. totalRet only grows and
 * taxTotal only gains or replaces entries, so a second makeDocument on the same instance would add
 * onto the first run's sums.
 */
public class Invoice {

    /**
     * Currency code used on line, base and monetary amounts; several other amounts in this class
     * write the same "COP" literal directly.
     */
    private final String _MONEDA = "COP";

    /**
     * makeDocument tests only for ELECTRONIC_INVOICE, so any other value takes its contingency
     * branches. generateXMLFile tests only for CONTINGENCY_INVOICE, to skip signing.
     */
    private static final int ELECTRONIC_INVOICE = 1;
    private static final int CONTINGENCY_INVOICE = 7;//factura electronica de contingencia

    //ambientes
    private static final int AMBIENTE_HABILITACION = 2;
    /**
     * Compared with id_tipo_ambiente loaded from SCSDE0008; getQRCUFE tests only
     * AMBIENTE_HABILITACION and treats every other id the same way.
     */
    private static final int AMBIENTE_PRODUCCION = 1;

    private int type_document;
    private Date date;
    /**
     * Customer table returned by InfoCliente.loadCliente. Only its "nit" key is read in this
     * class, for the CUFE, the QR text and getQRCUFE; the whole table goes to DescargaDocumentos
     * and SaveCUFE.
     */
    private Hashtable<String, String> cliente;
    /**
     * Invoice totals by name: subtotal, descuento, base, base_excluida, taxableAmount, iva, inc,
     * ica, total, totalsinret, articulos. listProductosExcluidos writes them first, listProductos
     * then overwrites them, and makeDocument, MonetaryTotal, SaveCUFE and getQRCUFE read them
     * afterwards; reading a key before that yields null and the unboxing throws
     * NullPointerException.
     */
    private Hashtable<String, Double> vtotales = new Hashtable<>();
    /**
     * Per-rate VAT accumulator keyed by the rate rounded to two decimals as text, e.g. "19.00";
     * listProductos adds each taxed line's base and VAT, and totalIVAS turns each entry into one
     * TaxSubtotal.
     */
    private Hashtable<String, TaxTotal> taxTotal = new Hashtable<>();
    /**
     * fecfac and gTimeFormatted are set in makeDocument and reused by getQRCUFE, so the QR element
     * shows the same date and time that went into the CUFE; fecfac also goes to SaveCUFE.
     */
    private String fecfac;
    private String gTimeFormatted;
    /**
     * A single pooled connection, taken in the constructor and used by every query in this class.
     */
    private Connection conn;
    private String idTransaction;
    /**
     * pin, id_software_dian, id_tipo_ambiente, urlAmbiente, codigoOR and id_registro_software are
     * all loaded from SCSDE0008 in makeDocument. The CUFE, the software security code, the
     * supplier party, signing and SaveCUFE read them, so that query has to run before those steps.
     */
    private String pin;
    private String id_registro_software;
    private String id_software_dian;
    private int id_tipo_ambiente;
    private String urlAmbiente;
    private String codigoOR;
    private String consecutivenc;
    /**
     * Holds first the readable CUFE input, then the Crypto.toSha384 result that becomes the UUID,
     * the QR value and the SaveCUFE argument.
     */
    private String CUFE;
    private String bd;
    private String conceptObject;
    private String codigo_tipo;
    private String consecutive;
    /**
     * CITec (column clavet) and prefijoFA come from the numbering-authorization query SCSDE0004.
     * CITec keys the CUFE of ELECTRONIC_INVOICE documents, and prefijoFA prefixes the invoice
     * number and is written into the extension and the parties.
     */
    private String CITec;
    private String prefijoFA;

    /**
     * totalRet sums every withholding read by totalRetenciones and is subtracted from "total".
     * totalINCBolsa is the rounded bag tax set by incBolsaList and added to "total" and
     * "totalsinret". Both must be set before listProductos computes its totals, and neither is
     * ever reset.
     */
    private double totalRet;
    private double totalINCBolsa;

    /**
     *
     * @param bd: Base de datos a la cual se ejecuta la factura electronica
     * @param idTransaction: Id transaction de la factura
     * @param type_document: 1 factura electronica, 7 factura de contingencia
     * @param date: fecha de la factura electronica
     * @param codigo_tipo: codigo del tipo de documento
     * @param consecutive: consecutivo de la factura
     */
    public Invoice(String bd, String idTransaction, int type_document, Date date, String codigo_tipo, String consecutive) {

        this.bd = bd;
        this.idTransaction = idTransaction;
        this.date = date;
        this.type_document = type_document;
        this.codigo_tipo = codigo_tipo;
        this.consecutive = consecutive;

        // The connection is taken once, at construction, and every later query in this instance
        // runs on it.
        conn = ConnectionsPool.getConnection(bd);

    }

    /**
     * Builds the invoice in a fixed order: header fields, notes, numbering data, customer, bag tax
     * and withholdings, lines and totals, the CUFE, extensions, supplier, payment means, and
     * finally generateXMLFile. Several JAXB objects are attached empty and filled later, including
     * invoiceID, lineCountNumeric, profileExcecutionID and invoiceUUID. Element order in the
     * marshalled XML follows the generated InvoiceType, not the order of these calls.
     */
    public void makeDocument() throws KeyStoreException, UnsupportedOperationException, JAXBException, SQLException, SQLNotFoundException, SQLBadArgumentsException, ParserConfigurationException, TransformerException, IOException, DatatypeConfigurationException, SOAPException, ElectronicDocumentException, Exception {

        Calendar calendar = Calendar.getInstance();
        // init and the later end time only feed the elapsed-milliseconds message printed at the
        // end.
        long init = calendar.getTimeInMillis();

        InvoiceType invoiceType = new InvoiceType();

        // Attached now while still empty; the two extensions are added to it only after the CUFE
        // has been computed.
        final UBLExtensionsType valueUBLExtensions = new UBLExtensionsType();

        final UBLVersionIDType ublVersion = new UBLVersionIDType();
        ublVersion.setValue("UBL 2.1");

        invoiceType.setUBLVersionID(ublVersion);

        final CustomizationIDType customizationID = new CustomizationIDType();
        // CustomizationID and ProfileID are fixed values; unlike the UUID scheme and the type code
        // below, neither depends on type_document.
        customizationID.setValue("10");

        final ProfileIDType versionDian = new ProfileIDType();

        versionDian.setValue("DIAN 2.1: Factura Electrónica de Venta");

        invoiceType.setProfileID(versionDian);

        invoiceType.setCustomizationID(customizationID);

        invoiceType.setUBLExtensions(valueUBLExtensions);

        //versión ambiente: en producción -> 1, pruebas -> 2;
        final ProfileExecutionIDType profileExcecutionID = new ProfileExecutionIDType();
        // Attached empty; its value is the environment id from SCSDE0008, set only after that
        // query runs further down.
        invoiceType.setProfileExecutionID(profileExcecutionID);

        final IDType invoiceID = new IDType();

        // The ID value is set only after SCSDE0004 has supplied the prefix: prefix plus
        // consecutive.
        invoiceType.setID(invoiceID);

        final UUIDType invoiceUUID = new UUIDType();
        //setea el tipo de cude a generar
        if (type_document == ELECTRONIC_INVOICE) {
            invoiceUUID.setSchemeName("CUFE-SHA384");
        } else {
            invoiceUUID.setSchemeName("CUDE-SHA384");
        }
        invoiceType.setUUID(invoiceUUID);

        final IssueDateType invoiceDate = new IssueDateType();
        String FORMATER = "yyyy-MM-dd";
        DateFormat format = new SimpleDateFormat(FORMATER);

        System.out.println("fecha en invoice: " + date);

        // Formatting to yyyy-MM-dd text and parsing it back gives an XML date with no time or zone
        // part. The same calendar is reused as the contingency reference date.
        XMLGregorianCalendar gDateFormatted = DatatypeFactory.newInstance().newXMLGregorianCalendar(format.format(date));

        invoiceDate.setValue(gDateFormatted);
        invoiceType.setIssueDate(invoiceDate);

        final IssueTimeType invoiceTime = new IssueTimeType();
        FORMATER = "HH:mm:ssXXX";
        format = new SimpleDateFormat(FORMATER);
        // Kept in a field because the same text goes into the CUFE and into getQRCUFE. The XXX
        // pattern renders the offset of the JVM default time zone, e.g. 14:30:05-05:00.
        gTimeFormatted = format.format(date);

        invoiceTime.setValue(gTimeFormatted);
        invoiceType.setIssueTime(invoiceTime);

        final InvoiceTypeCodeType invoiceTypeCode = new InvoiceTypeCodeType();
        // Created outside the branch so that its value can be set to the final invoice number once
        // SCSDE0004 has supplied the prefix. The reference already added to the document holds
        // this same object, so it sees that later value.
        final IDType id_contingencia = new IDType();
        if (type_document == ELECTRONIC_INVOICE) {
            invoiceTypeCode.setValue("01"); //invoice type code: 01 Factura electronica
        } else {
            invoiceTypeCode.setValue("03"); //factura de contingencia
            // Contingency documents also carry an additional document reference: the invoice's own
            // number, the issue date and the type code "FTC".
            DocumentReferenceType contingencia = new DocumentReferenceType();
            contingencia.setID(id_contingencia);
            IssueDateType fecha_contingencia = new IssueDateType();
            fecha_contingencia.setValue(gDateFormatted);
            contingencia.setIssueDate(fecha_contingencia);
            DocumentTypeCodeType documento_referencia = new DocumentTypeCodeType();
            documento_referencia.setValue("FTC");
            contingencia.setDocumentTypeCode(documento_referencia);
            invoiceType.getAdditionalDocumentReference().add(contingencia);
        }

        invoiceType.setInvoiceTypeCode(invoiceTypeCode);

        // SCSDE0005 supplies the transaction's free-text observation, keyed by the transaction key
        // from LNDocuments; with no row, no notes are added.
        QueryRunner RQdata = new QueryRunner(bd, "SCSDE0005", new String[]{LNDocuments.LNTransaction().getKey(0)});
        ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);

        ArrayList<String> notes = new ArrayList<>(); //la observacion se divide en varias notas cortas

        if (RSdata.next()) {
            // Splits the observation into chunks. Once the buffer is longer than 50 characters and
            // ends in a space, it is emitted without that space. For a text of repeated "abcd "
            // words, the buffer reaches 55 characters after eleven words, so each note holds 54
            // characters. A text with no spaces stays a single note, and a null observation throws
            // NullPointerException at note.length().
            String note = RSdata.getString("observacion");

            String tmp_note = "";
            for (int i = 0; i < note.length(); i++) {
                if (tmp_note.length() > 50 && tmp_note.substring(tmp_note.length() - 1, tmp_note.length()).equals(" ")) {
                    notes.add(tmp_note.substring(0, tmp_note.length() - 1));
                    tmp_note = "";
                }
                if (i < note.length()) {
                    tmp_note += note.substring(i, i + 1);
                }
            }
            // The remainder becomes the last note even when it is empty, so an empty observation
            // still produces one empty note.
            notes.add(tmp_note);

            for (int i = 0; i < notes.size(); i++) {
                final NoteType nota = new NoteType();
                nota.setValue(notes.get(i));
                invoiceType.getNote().add(nota);
            }
        }

        RSdata.close();

        final DocumentCurrencyCodeType documentCurrency = new DocumentCurrencyCodeType();
        documentCurrency.setValue("COP");
        invoiceType.setDocumentCurrencyCode(documentCurrency);

        // Filled after listProductos, with the line count rounded to an integer.
        final LineCountNumericType lineCountNumeric = new LineCountNumericType();

        invoiceType.setLineCountNumeric(lineCountNumeric);
        // SCSDE0004 returns the numbering authorization: resolution number, validity dates, the
        // desde..hasta range, the technical key and the prefix. The result of next() is not
        // tested, so the code relies on a row being present.
        RQdata = new QueryRunner(bd, "SCSDE0004", new String[]{LNDocuments.LNTransaction().getKey(0)});
        RSdata = RQdata.ejecutarMTSELECT(conn);
        RSdata.next();
        String numerofac = RSdata.getString("numero");
        String fechai = RSdata.getString("fechai");
        String fechaf = RSdata.getString("fechaf");
        long desde = RSdata.getLong("desde");
        long hasta = RSdata.getLong("hasta");
        CITec = RSdata.getString("clavet");
        prefijoFA = RSdata.getString("prefijo");
        RSdata.close();

        String factura = "";

        // A null or empty prefix yields the bare consecutive. Otherwise, e.g., prefix "FE" and
        // consecutive "15" give "FE15". factura carries this value to the contingency reference,
        // the extension and the security code.
        if (prefijoFA == null || prefijoFA.equals("")) {
            invoiceID.setValue(consecutive);
            factura = consecutive;
        } else {
            invoiceID.setValue(prefijoFA + consecutive);
            factura = prefijoFA + consecutive;
        }

        if (type_document == CONTINGENCY_INVOICE) {
            id_contingencia.setValue(factura);
        }

        System.out.println("Valor seteado a la factura: " + factura + " prefijo " + prefijoFA + " consecutivo " + consecutive);

        // InfoCliente loads the customer of the transaction. The returned table is kept in cliente
        // because its "nit" is needed later for the CUFE and the QR.
        final InfoCliente infoCliente = new InfoCliente(bd, LNDocuments.LNTransaction().getKey(0));
        this.cliente = infoCliente.loadCliente();
        invoiceType.setAccountingCustomerParty(infoCliente.getCliente(prefijoFA));

        // The tax representative party is derived from the same customer table.
        invoiceType.setTaxRepresentativeParty(DescargaDocumentos.getNitDescarga(cliente));

        // Invoice-level bag tax comes from SCSDE0023 and is added only when that query returns a
        // row. This call does not set the totalINCBolsa field; incBolsaList sets that later, from
        // a separate query.
        List<TaxTotalType> incBolsa = totalINCBolsa(LNDocuments.LNTransaction().getKey(0));
        if (incBolsa != null) {
            invoiceType.getTaxTotal().addAll(incBolsa);
        }

        // Must run before listProductos, because it accumulates totalRet, which listProductos
        // subtracts when computing "total".
        List<TaxTotalType> retenciones = totalRetenciones(LNDocuments.LNTransaction().getKey(0));
        if (retenciones != null) {
            invoiceType.getWithholdingTaxTotal().addAll(retenciones);
        }

        // Builds the taxed lines, then the excluded lines and the optional bag line, and fills
        // vtotales and taxTotal. Every vtotales read below depends on this call.
        invoiceType.getInvoiceLine().addAll(listProductos(LNDocuments.LNTransaction().getKey(0)));

        // articulos counts every line built, including excluded and bag lines; rounding to scale 0
        // turns e.g. 6.0 into 6.
        double articulos = vtotales.get("articulos").doubleValue();
        BigDecimal bdarticulos = new BigDecimal(articulos);
        bdarticulos = bdarticulos.setScale(0, RoundingMode.HALF_UP);

        lineCountNumeric.setValue(bdarticulos);

        // MonetaryTotal receives the vtotales table only after listProductos has finalised it.
        invoiceType.setLegalMonetaryTotal(MonetaryTotal.getTotales(vtotales, _MONEDA));

        // Adds one TaxTotal with a subtotal per rate found in taxTotal, or nothing when no taxed
        // line was read.
        invoiceType.getTaxTotal().addAll(totalIVAS());

        // The CUFE base is the taxed base plus the excluded base: e.g. 1000 taxed and 500 excluded
        // give 1500.00.
        double vbase = vtotales.get("base").doubleValue();

        double vbase_ex = vtotales.get("base_excluida").doubleValue();

        // new BigDecimal(double) keeps the exact binary value before rounding. For example, 0.125
        // rounds to 0.13, but a stored 1.005, whose binary value lies slightly below, rounds to
        // 1.00; the same applies to every such conversion in this class.
        BigDecimal bdbase = new BigDecimal(vbase + vbase_ex);
        bdbase = bdbase.setScale(2, RoundingMode.HALF_UP);

        double iva = vtotales.get("iva").doubleValue();

        BigDecimal bdiva = new BigDecimal(iva);
        bdiva = bdiva.setScale(2, RoundingMode.HALF_UP);

        System.out.println("iva: " + bdiva);

        // inc and ica are always set to 0 by listProductos, so both contribute 0.00 to the CUFE.
        double inc = vtotales.get("inc").doubleValue();

        BigDecimal bdinc = new BigDecimal(inc);
        bdinc = bdinc.setScale(2, RoundingMode.HALF_UP);

        System.out.println("inc: " + bdinc);

        double ica = vtotales.get("ica").doubleValue();

        BigDecimal bdica = new BigDecimal(ica);
        bdica = bdica.setScale(2, RoundingMode.HALF_UP);

        System.out.println("ica: " + bdica);

        // totalsinret is the total before withholdings, so the amount in the CUFE and in the QR
        // excludes retentions.
        double vtotal = vtotales.get("totalsinret").doubleValue();
        BigDecimal bdtotal = new BigDecimal(vtotal);
        bdtotal = bdtotal.setScale(2, RoundingMode.HALF_UP);

        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd");
        fecfac = ft.format(date);
        //cuenta con prefijo
        String numero = null;
        // Only null is tested here, but an empty prefix concatenates to the bare consecutive, so
        // numero always equals factura.
        if (prefijoFA != null) {
            numero = prefijoFA + consecutive;
        } else {
            numero = consecutive;
        }

        // SCSDE0008 takes no transaction key and reads the software and environment settings for
        // the database. Its values must be loaded before the CUFE, which uses id_tipo_ambiente
        // and, for non-electronic types, the pin.
        RQdata = new QueryRunner(bd, "SCSDE0008");
        RSdata = RQdata.ejecutarMTSELECT(conn);
        RSdata.next();

        pin = RSdata.getString("pin");
        id_software_dian = RSdata.getString("identificador_software_dian");
        id_tipo_ambiente = RSdata.getInt("id_tipo_ambiente");//id_tipo_ambiente 1: produccion / 2: habilitacion
        urlAmbiente = RSdata.getString("url_ambiente");
        codigoOR = RSdata.getString("codigo_obligacion_responsabilidad");
        id_registro_software = RSdata.getString("id_registro_software");
        RSdata.close();

        SimpleDateFormat ftcufe = new SimpleDateFormat("yyyy-MM-dd");
        String fechacufe = ftcufe.format(date);

        System.out.println("Tipo Ambiente: " + id_tipo_ambiente);

        //la factura electronica usa la clave tecnica, la de contingencia usa el pin del software
        if (type_document == ELECTRONIC_INVOICE) {
            // The spaces only serve the printed form, because every whitespace run is removed
            // before hashing, so the hashed input is the plain concatenation. Each tax amount is
            // preceded by its fixed code. The two branches differ only in the key: CITec for
            // ELECTRONIC_INVOICE, the software pin otherwise.
            CUFE = numero + " "
                    + fechacufe + " "
                    + gTimeFormatted + " "
                    + bdbase + " "
                    + "01" + " "
                    + bdiva + " "
                    + "04" + " "
                    + bdinc + " "
                    + "03" + " "
                    + bdica + " "
                    + bdtotal + " "
                    + LinkingCache.getNit(bd) + " "
                    + cliente.get("nit") + " "
                    + CITec + " "
                    + id_tipo_ambiente;
        } else {
            CUFE = numero + " "
                    + fechacufe + " "
                    + gTimeFormatted + " "
                    + bdbase + " "
                    + "01" + " "
                    + bdiva + " "
                    + "04" + " "
                    + bdinc + " "
                    + "03" + " "
                    + bdica + " "
                    + bdtotal + " "
                    + LinkingCache.getNit(bd) + " "
                    + cliente.get("nit") + " "
                    + pin + " "
                    + id_tipo_ambiente;
        }

        System.out.println("CUFE: " + CUFE);

        // The removal also strips whitespace inside any field, e.g. a customer NIT stored with
        // spaces, so the hashed input does not always equal the printed values.
        CUFE = CUFE.replaceAll("\\s+", "");//se retiran todos los espacios antes de aplicar sha384
        System.out.println("CUFE REPLACE: " + CUFE);

        // The unhashed input string is added as the last note, after any observation notes.
        final NoteType notacufe = new NoteType();
        notacufe.setValue(CUFE);
        invoiceType.getNote().add(notacufe);

        // From here on, CUFE holds the digest, and the UUID, the QR text, SaveCUFE and getQRCUFE
        // all use this value.
        CUFE = Crypto.toSha384(CUFE);

        System.out.println("Sha384: " + CUFE);
        invoiceUUID.setValue(CUFE);

        final ObjectFactory objectFactory = new ObjectFactory();
        SimpleDateFormat ftqr = new SimpleDateFormat("yyyy-MM-dd");
        String fechaqr = ftqr.format(date);

        // The DIAN extension needs the digest and the authorization data read earlier, so it can
        // only be built after hashing.
        valueUBLExtensions.getUBLExtension().add(valueUBLExtensionHeadersInvoice(factura, cliente.get("nit"), fechaqr, bdtotal, CUFE, numerofac, fechai, fechaf, desde, hasta));

        // ElementsForSigned supplies a second extension, built from the issue date.
        valueUBLExtensions.getUBLExtension().add(ElementsForSigned.getElement(date));
        //versión ambiente: en producción -> 1, pruebas -> 2
        profileExcecutionID.setValue(String.valueOf(id_tipo_ambiente));
        // The UUID schemeID repeats the environment id that ProfileExecutionID carries.
        invoiceUUID.setSchemeID(String.valueOf(id_tipo_ambiente));
        // InfoEmpresa builds the supplier party from the prefix and from the obligation code read
        // in SCSDE0008.
        InfoEmpresa empresa = new InfoEmpresa(bd);

        invoiceType.setAccountingSupplierParty(empresa.getEmpresa(prefijoFA, codigoOR));

        // Payment means are appended last, in the order of formaPago's checks.
        invoiceType.getPaymentMeans().addAll(formaPago(LNDocuments.LNTransaction().getKey(0)));

        final JAXBElement<InvoiceType> je = objectFactory.createInvoice(invoiceType);

        // Recording, marshalling and signing happen in generateXMLFile, which relies on the CUFE,
        // vtotales, cliente and SCSDE0008 fields set above.
        generateXMLFile(je, date, LNDocuments.LNTransaction().getKey(0));

        Calendar calendar2 = Calendar.getInstance();
        long end = calendar2.getTimeInMillis();
        System.out.print("Documento electronico generado en " + (end - init) + " milisegundos\n");

    }

    /**
     * Metodo encargado de general el valor total de las bolsas en la factura
     *
     * @param ndocumento
     * @throws SQLNotFoundException
     * @throws SQLBadArgumentsException
     * @throws SQLException
     */
    private List<TaxTotalType> totalINCBolsa(String ndocumento) throws SQLNotFoundException, SQLBadArgumentsException, SQLException {
        // Reads at most one row from SCSDE0023. With a row, it returns a one-element list whose
        // TaxTotal and single TaxSubtotal share one amount object; with no row, it returns null,
        // which makeDocument checks for.
        QueryRunner RQdata = new QueryRunner(bd, "SCSDE0023", new String[]{ndocumento});
        ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);

        List<TaxTotalType> totalINC = new ArrayList<>();

        // This local totalINCBolsa shadows the field of the same name, so the method never changes
        // the total that listProductos uses.
        TaxTotalType totalINCBolsa = new TaxTotalType();
        TaxAmountType valorINCBolsa = new TaxAmountType();
        valorINCBolsa.setCurrencyID("COP");

        double unidad = 0;
        double total = 0;

        if (RSdata.next()) {

            unidad = RSdata.getDouble("unidad_bolsa");
            total = RSdata.getDouble("total_bolsa");
            RSdata.close();
            
            BigDecimal bdunidad = new BigDecimal(unidad);
            bdunidad = bdunidad.setScale(2, RoundingMode.HALF_UP);
            
            BigDecimal bdtotal = new BigDecimal(total);
            bdtotal = bdtotal.setScale(2, RoundingMode.HALF_UP);

            valorINCBolsa.setValue(bdtotal);//total del inc de bolsas

            // The tax evidence indicator on this invoice-level total is false.
            TaxEvidenceIndicatorType taxEvidence = new TaxEvidenceIndicatorType();
            taxEvidence.setValue(false);

            totalINCBolsa.setTaxAmount(valorINCBolsa);//total impuestos bolsas
            totalINCBolsa.setTaxEvidenceIndicator(taxEvidence);

            TaxSubtotalType subTotalINCBolsa = new TaxSubtotalType();
            subTotalINCBolsa.setTaxAmount(valorINCBolsa);//total impuesto con todas las bolsas

            BaseUnitMeasureType unidadBolsa = new BaseUnitMeasureType();
            unidadBolsa.setUnitCode("NIU");
            subTotalINCBolsa.setBaseUnitMeasure(unidadBolsa);

            // The base unit measure is fixed at one unit (1.00) and the per-unit amount is the
            // unidad_bolsa column, so the subtotal states the tax for a single bag.
            BigDecimal bdunidadBolsa = new BigDecimal(1);
            bdunidadBolsa = bdunidadBolsa.setScale(2, RoundingMode.HALF_UP);
            unidadBolsa.setValue(bdunidadBolsa);

            PerUnitAmountType perUnit = new PerUnitAmountType();
            perUnit.setCurrencyID("COP");
            perUnit.setValue(bdunidad);//valor unitario bolsa

            subTotalINCBolsa.setPerUnitAmount(perUnit);

            TaxCategoryType categoriaINC = new TaxCategoryType();

            TaxSchemeType taxSchemeINC = new TaxSchemeType();

            // Scheme id "22" with the name "INC Bolsas" labels this total; incBolsaList uses the
            // same id with a different name on the line.
            IDType idSchemeINC = new IDType();
            idSchemeINC.setValue("22");

            taxSchemeINC.setID(idSchemeINC);

            NameType nameINC = new NameType();
            nameINC.setValue("INC Bolsas");
            taxSchemeINC.setName(nameINC);

            categoriaINC.setTaxScheme(taxSchemeINC);

            subTotalINCBolsa.setTaxCategory(categoriaINC);

            totalINCBolsa.getTaxSubtotal().add(subTotalINCBolsa);

            totalINC.add(totalINCBolsa);

            System.out.println("total INC Bolsa: " + total);

            return totalINC;
        }

        return null;
    }

    /**
     * Metodo encargado de general el valor total de las retenciones en la
     * factura
     *
     * @param ndocumento
     * @throws SQLNotFoundException
     * @throws SQLBadArgumentsException
     * @throws SQLException
     */
    private List<TaxTotalType> totalRetenciones(String ndocumento) throws SQLNotFoundException, SQLBadArgumentsException, SQLException {
        // Turns each SCSDE0021 row into its own withholding TaxTotal with one subtotal: amount,
        // base, percentage, the scheme id column and descripcion as the name. With no rows it
        // returns an empty list, never null.
        QueryRunner RQdata = new QueryRunner(bd, "SCSDE0021", new String[]{ndocumento});
        ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);

        List<TaxTotalType> totalRetenciones = new ArrayList<>();

        while (RSdata.next()) {
            double vretencion = RSdata.getDouble("valor_retencion");

            // Adds the raw value, so the amount later subtracted from "total" can differ from the
            // sum of the rounded amounts written here. For example, 10.004 twice sums to 20.008,
            // while the XML shows 10.00 twice.
            this.totalRet += vretencion;

            BigDecimal bdretencion = new BigDecimal(vretencion);
            bdretencion = bdretencion.setScale(2, RoundingMode.HALF_UP);

            // This local totalRet is a new TaxTotal and is separate from the double field updated
            // above.
            TaxTotalType totalRet = new TaxTotalType();

            TaxAmountType valorRetencion = new TaxAmountType();
            valorRetencion.setCurrencyID("COP");
            valorRetencion.setValue(bdretencion);
            totalRet.setTaxAmount(valorRetencion);

            TaxSubtotalType subTotalRet = new TaxSubtotalType();

            TaxableAmountType baseRet = new TaxableAmountType();
            baseRet.setCurrencyID("COP");
            double vbase = RSdata.getDouble("valor_base");

            BigDecimal bdbase = new BigDecimal(vbase);
            bdbase = bdbase.setScale(2, RoundingMode.HALF_UP);

            baseRet.setValue(bdbase);//base para la retencion
            subTotalRet.setTaxableAmount(baseRet);

            // The same TaxAmount object serves the total and the subtotal, so both always show the
            // same rounded value.
            subTotalRet.setTaxAmount(valorRetencion);//valor de la retencion

            PercentType porcentajeRet = new PercentType();

            double vporcentaje = RSdata.getDouble("porcentaje");

            BigDecimal bdporcentaje = new BigDecimal(vporcentaje);
            bdporcentaje = bdporcentaje.setScale(2, RoundingMode.HALF_UP);

            porcentajeRet.setValue(bdporcentaje);//valor de el porcentaje de retencion

            TaxCategoryType taxCategoryRet = new TaxCategoryType();

            taxCategoryRet.setPercent(porcentajeRet);//porcentaje del impuesto

            TaxSchemeType taxShemeRet = new TaxSchemeType();

            IDType idShemeRet = new IDType();
            idShemeRet.setValue(RSdata.getString("id_retenciones_taxscheme"));//id de impuestos para UBL

            taxShemeRet.setID(idShemeRet);

            NameType nameSchemeRet = new NameType();
            nameSchemeRet.setValue(RSdata.getString("descripcion"));
            taxShemeRet.setName(nameSchemeRet);

            taxCategoryRet.setTaxScheme(taxShemeRet);

            subTotalRet.setTaxCategory(taxCategoryRet);

            totalRet.getTaxSubtotal().add(subTotalRet);

            totalRetenciones.add(totalRet);

        }

        System.out.println("total Retenciones: " + this.totalRet);

        return totalRetenciones;
    }

    /**
     * Builds one line per SCSDE0003 row for taxed products, appends the lines from
     * listProductosExcluidos, and finally overwrites vtotales with the combined totals. As side
     * effects, taxTotal gains each line's base and VAT per rate, and through
     * listProductosExcluidos and incBolsaList the totalINCBolsa field may be set before it is
     * added into "total".
     */
    private List<InvoiceLineType> listProductos(String ndocumento) throws SQLNotFoundException, SQLBadArgumentsException, SQLException, ElectronicDocumentException {
        List<InvoiceLineType> listProductos = new ArrayList<>();
        //SCSDE0003: listar los productos de la factura
        QueryRunner RQdata = new QueryRunner(bd, "SCSDE0003", new String[]{ndocumento});
        ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);
        // tsubtotal sums nets already rounded to cents, while tbase, tdescuento and tiva sum raw
        // values, so they can drift apart by fractions of a cent.
        double tsubtotal = 0;
        double tdescuento = 0;
        double tbase = 0;//base antes de impuestos para el tax total
        double tiva = 0;

        // Line IDs start at 1; excluded and bag lines continue from the count of taxed lines.
        int line = 1;

        // Column metadata is read once; columns from 13 onward become item properties on every
        // row.
        ResultSetMetaData rsmd = RSdata.getMetaData();
        int columnsNumber = rsmd.getColumnCount();
        while (RSdata.next()) {
            // Validation runs before any part of the line is built, so a bad row aborts the whole
            // document with ElectronicDocumentException.
            validValuesProdServ(RSdata.getString("descripcion"), RSdata.getDouble("cant"), RSdata.getDouble("neto"), RSdata.getDouble("pdescuento"), RSdata.getDouble("stotal"), RSdata.getDouble("vdescuento"), RSdata.getDouble("viva"), RSdata.getDouble("piva"), RSdata.getDouble("pventa"));
            final InvoiceLineType productos = new InvoiceLineType();

            final IDType IDp1 = new IDType();
            IDp1.setValue(String.valueOf(line++));
            productos.setID(IDp1);

            final InvoicedQuantityType cant1 = new InvoicedQuantityType();
            cant1.setUnitCode("NIU");
            // The quantity is read as text, so it keeps the database's own scale, e.g. "2.000"
            // stays 2.000, unlike the amounts, which are rounded to two decimals.
            cant1.setValue(new BigDecimal(RSdata.getString("cant")));
            productos.setInvoicedQuantity(cant1);

            final LineExtensionAmountType valorBase1 = new LineExtensionAmountType();
            valorBase1.setCurrencyID(_MONEDA);

            // The line extension amount is the neto column rounded to cents.
            BigDecimal dvalorBase1 = new BigDecimal(RSdata.getDouble("neto"));
            dvalorBase1 = dvalorBase1.setScale(2, RoundingMode.HALF_UP);

            valorBase1.setValue(dvalorBase1);
            productos.setLineExtensionAmount(valorBase1);
            tsubtotal += dvalorBase1.doubleValue();

            final FreeOfChargeIndicatorType freeOfCharger = new FreeOfChargeIndicatorType();
            freeOfCharger.setValue(false);//lista si el item es un obsequio, enviar false o no enviar la etiqueta

            productos.setFreeOfChargeIndicator(freeOfCharger);

            double pdescuento = RSdata.getDouble("pdescuento");
            // stotal serves both as the discount base and, for lines with a zero net, as the
            // reference price.
            double bdescuento = RSdata.getDouble("stotal");//base para descuento

            BigDecimal bdesc = new BigDecimal(bdescuento);
            bdesc = bdesc.setScale(2, RoundingMode.HALF_UP);

            if (pdescuento > 0) {
                //aplica descuento, solo si el descuento es mayor a 0
                final AllowanceChargeType descuento = new AllowanceChargeType();
                final ChargeIndicatorType chargerDesc = new ChargeIndicatorType();
                chargerDesc.setValue(false);//si es cargo  isChargeIndicator de lo cntrario lo quitamos
                descuento.setChargeIndicator(chargerDesc);
                final IDType idDescuento = new IDType();
                // A line carries at most one allowance, so its ID is always "1".
                idDescuento.setValue("1");//sequencial de creacion del descuento
                descuento.setID(idDescuento);
                final AllowanceChargeReasonType conceptoDescuento = new AllowanceChargeReasonType();
                conceptoDescuento.setValue("Descuento pie factura");
                descuento.getAllowanceChargeReason().add(conceptoDescuento);
                final MultiplierFactorNumericType porcentajeDescuento = new MultiplierFactorNumericType();

                BigDecimal pdesc = new BigDecimal(pdescuento);
                pdesc = pdesc.setScale(2, RoundingMode.HALF_UP);

                // The percentage is written as stored, e.g. 10 for ten percent, rounded to two
                // decimals.
                porcentajeDescuento.setValue(pdesc);
                descuento.setMultiplierFactorNumeric(porcentajeDescuento);

                final AmountType descAmount = new AmountType();

                double ddescuento = RSdata.getDouble("vdescuento");

                BigDecimal vdesc = new BigDecimal(ddescuento);
                vdesc = vdesc.setScale(2, RoundingMode.HALF_UP);

                descAmount.setValue(vdesc);//valor del descuento
                // Only lines with a positive percentage reach this point, so a positive vdescuento
                // with pdescuento 0 is neither written nor counted.
                tdescuento += ddescuento;
                descAmount.setCurrencyID("COP");
                descuento.setAmount(descAmount);

                final BaseAmountType baseDescuento = new BaseAmountType();
                baseDescuento.setCurrencyID("COP");
                baseDescuento.setValue(bdesc);//base para descuento
                descuento.setBaseAmount(baseDescuento);

                productos.getAllowanceCharge().add(descuento);
            }

            // Each taxed line gets one TaxTotal containing one IVA subtotal, whose taxable amount
            // is the line net.
            final TaxTotalType impuestos = new TaxTotalType();

            //*********IVA**********/
            final TaxAmountType iva = new TaxAmountType();

            double diva = RSdata.getDouble("viva");
            BigDecimal bdiva = new BigDecimal(diva);
            bdiva = bdiva.setScale(2, RoundingMode.HALF_UP);

            iva.setValue(bdiva);//valor iva

            tiva += diva;
            iva.setCurrencyID("COP");
            impuestos.setTaxAmount(iva);

            final TaxSubtotalType baseImpuesto = new TaxSubtotalType();

            final TaxableAmountType base = new TaxableAmountType();//base para iva

            // The VAT base re-reads the neto column, so the line extension amount and the taxable
            // amount are the same rounded value.
            double dbase = RSdata.getDouble("neto");
            BigDecimal bdbase = new BigDecimal(dbase);
            bdbase = bdbase.setScale(2, RoundingMode.HALF_UP);

            tbase += dbase;//base imponible general

            base.setValue(bdbase);

            base.setCurrencyID(_MONEDA);
            baseImpuesto.setTaxableAmount(base);

            final TaxAmountType viva = new TaxAmountType();
            viva.setValue(bdiva);//valor iva
            viva.setCurrencyID(_MONEDA);
            baseImpuesto.setTaxAmount(viva);

            final TaxCategoryType taxCategory = new TaxCategoryType();

            final PercentType piva = new PercentType();

            double dpiva = RSdata.getDouble("piva");

            BigDecimal bdpiva = new BigDecimal(dpiva);
            bdpiva = bdpiva.setScale(2, RoundingMode.HALF_UP);

            piva.setValue(bdpiva);//porcentaje iva

            taxCategory.setPercent(piva);

            impuestos.getTaxSubtotal().add(baseImpuesto);

            productos.getTaxTotal().add(impuestos);

            // Accumulates by the rounded rate text, so rates that round to the same value share
            // one entry. For example, two lines at 19% with nets 1000 and 2000 and VAT 190 and 380
            // leave "19.00" with base 3000 and VAT 570. Each pass replaces the entry with a new
            // TaxTotal.
            TaxTotal atotales = taxTotal.get(bdpiva.toString());

            double nbase = (atotales == null ? 0 : atotales.getBase()) + dbase;
            double niva = (atotales == null ? 0 : atotales.getIva()) + diva;

            System.out.println("ingresando valores de impuestos: porcentaje: " + bdpiva.toString() + " base " + nbase + " niva " + niva);
            taxTotal.put(bdpiva.toString(), new TaxTotal(nbase, niva));

            TaxSchemeType taxSheme1 = new TaxSchemeType();

            IDType idSheme1 = new IDType();
            // Every taxed line uses scheme "01" named IVA, even at a 0% rate; the alternative "YZ"
            // label exists only at invoice level, in totalIVAS.
            idSheme1.setValue("01");

            taxSheme1.setID(idSheme1);

            NameType taxName1 = new NameType();
            taxName1.setValue("IVA");
            taxSheme1.setName(taxName1);

            taxCategory.setTaxScheme(taxSheme1);

            baseImpuesto.setTaxCategory(taxCategory);

            final ItemType item1 = new ItemType();

            final DescriptionType descripcionPpal = new DescriptionType();
            descripcionPpal.setValue(RSdata.getString("descripcion"));
            item1.getDescription().add(descripcionPpal);

            final ItemIdentificationType idItem = new ItemIdentificationType();
            final IDType codId = new IDType();
            codId.setSchemeID("999"); //999  01 UPC 02 IBN 03 EAN 04 PARTIDA ARANCELARIA
            codId.setValue(RSdata.getString("codigo").trim());
            idItem.setID(codId);
            item1.setStandardItemIdentification(idItem);

            // A null referencia adds no extra identification, while an empty string still adds
            // one.
            String referencia = RSdata.getString("referencia");
            if (referencia != null) {
                final ItemIdentificationType idReferencia = new ItemIdentificationType();
                final IDType codRef = new IDType();
                codRef.setSchemeName("referencia");
                codRef.setValue(referencia);
                idReferencia.setID(codRef);
                item1.getAdditionalItemIdentification().add(idReferencia);
            }

            //las columnas desde la 13 se envian como propiedades adicionales del item
            for (int i = 13; i <= columnsNumber; i++) {

                // Column indexes are 1-based, so a result with 14 columns adds two properties, for
                // columns 13 and 14. Each property is named after its column and holds the row's
                // text value; fewer than 13 columns add none.
                final ItemPropertyType propiedad = new ItemPropertyType();
                final NameType nameAddItem = new NameType();
                nameAddItem.setValue(rsmd.getColumnName(i));
                propiedad.setName(nameAddItem);

                final ValueType data = new ValueType();
                data.setValue(RSdata.getString(i));
                propiedad.setValue(data);

                item1.getAdditionalItemProperty().add(propiedad);
            }

            // The Price set here is replaced below by precioItem1, which carries the same rounded
            // pventa plus a base quantity.
            final PriceType precio = new PriceType();
            final PriceAmountType priceAmount = new PriceAmountType();

            double pventa = RSdata.getDouble("pventa");
            BigDecimal bdpventa = new BigDecimal(pventa);
            bdpventa = bdpventa.setScale(2, RoundingMode.HALF_UP);

            priceAmount.setValue(bdpventa);//valor precio venta incluido el iva
            priceAmount.setCurrencyID("COP");
            precio.setPriceAmount(priceAmount);
            productos.setPrice(precio);

            productos.setItem(item1);

            PriceType precioItem1 = new PriceType();

            BigDecimal dunitario = new BigDecimal(RSdata.getDouble("pventa"));
            dunitario = dunitario.setScale(2, RoundingMode.HALF_UP);

            PriceAmountType precio1 = new PriceAmountType();
            precio1.setValue(dunitario);
            // The base quantity repeats the invoiced quantity text, and the same object is reused
            // for the reference price below.
            BaseQuantityType cantUnidad = new BaseQuantityType();
            cantUnidad.setUnitCode("NIU");
            cantUnidad.setValue(new BigDecimal(RSdata.getString("cant")));
            precioItem1.setBaseQuantity(cantUnidad);

            precio1.setCurrencyID("COP");
            precioItem1.setPriceAmount(precio1);

            productos.setPrice(precioItem1);

            //si el valor base es 0
            if (dvalorBase1.doubleValue() == 0) {
                // A line with a zero net, e.g. stotal 5000 with a 100% discount, gets a reference
                // price equal to stotal (5000.00), so the line still states a commercial value.
                PricingReferenceType valorReferencia = new PricingReferenceType();
                PriceType valorComercial = new PriceType();
                valorComercial.setBaseQuantity(cantUnidad);
                PriceAmountType valorComercial1 = new PriceAmountType();
                valorComercial1.setValue(bdesc);
                valorComercial1.setCurrencyID("COP");
                valorComercial.setPriceAmount(valorComercial1);
                valorReferencia.getAlternativeConditionPrice().add(valorComercial);
                productos.setPricingReference(valorReferencia);
            }

            listProductos.add(productos);

        }

        // Excluded lines are numbered after the taxed ones: with 3 taxed lines, the excluded IDs
        // start at 4. This call also writes most vtotales keys with its own sums, which the code
        // below reads before replacing them.
        List<InvoiceLineType> productosExcluidos = listProductosExcluidos(ndocumento, listProductos.size());

        double eSubtotal = 0;//subtotal de productos exentos
        double eDescuento = 0;
        double eTbase = 0;
        double eTaxableAmount = 0;
        double eTotal = 0;
        double eTotalsinret = 0;
        double eArticulos = 0;//cantidad de productos exentos

        System.out.println("Productos Excluidos: " + productosExcluidos.size());

        // A non-empty result, even one holding only the bag line, makes the e* values come from
        // vtotales; otherwise they stay 0.
        if (productosExcluidos.size() > 0) {
            listProductos.addAll(productosExcluidos);

            eSubtotal = vtotales.get("subtotal").doubleValue();
            eDescuento = vtotales.get("descuento").doubleValue();
            eTbase = vtotales.get("base").doubleValue();
            eTaxableAmount = vtotales.get("taxableAmount").doubleValue();
            eTotal = vtotales.get("total").doubleValue();                //total con retenciones
            eTotalsinret = vtotales.get("totalsinret").doubleValue();       //se guarda el total para el cufe
            System.out.println(new StringBuilder("eSubtotal: ").append(eSubtotal).append("\n eDescuento: ").append(eDescuento).append("\n eTbase ").append(eTbase).
                    append("\n eTaxableAmount ").append(eTaxableAmount).append("\n eTotal ").append(eTotal).append("\n eTotalsinret ").append(eTotalsinret).toString());
        }

        //se agregan los totales  excenta a nivel global de la factura
        vtotales.put("subtotal", eSubtotal + tsubtotal);
        // listProductosExcluidos has just overwritten these keys with its own sums. They were
        // copied into the e* values above only when it returned lines; otherwise zeros are used.
        // Its "base" is always 0, so "base" ends as the taxed base alone. "base_excluida" keeps
        // the value it wrote.
        vtotales.put("descuento", eDescuento + tdescuento);
        vtotales.put("base", eTbase + tbase);
        // taxableAmount adds only the taxed base; excluded lines contribute 0 through
        // eTaxableAmount.
        vtotales.put("taxableAmount", eTaxableAmount + tbase);

        // iva comes from the taxed lines alone; inc and ica are always 0.
        vtotales.put("iva", tiva);
        vtotales.put("inc", new Double(0));
        vtotales.put("ica", new Double(0));
        System.out.println("-+-+-+-+-+-+-++-+-+-+-Total REtenciones: " + totalRet);
        // total = excluded total + taxed base + VAT + bag tax - withholdings. For example, taxed
        // base 1000, VAT 190, excluded 500, bag tax 100 and withholdings 25 give total 1765 and
        // totalsinret 1790.
        vtotales.put("total", eTotal + (tbase + tiva + totalINCBolsa - totalRet));
        vtotales.put("totalsinret", eTotalsinret + (tbase + tiva + totalINCBolsa));
        System.out.println("total articulos inc: " + eArticulos + " exentos: " + productosExcluidos.size() + " grabados " + listProductos.size());
        // articulos becomes the full line count, including excluded and bag lines, replacing any
        // value listProductosExcluidos set.
        vtotales.put("articulos", new Double(listProductos.size()));
        RSdata.close();

        return listProductos;
    }

    //validar que valores de venta
    private void validValuesProdServ(String prod_serv, double cant, double neto, double pdescuento, double stotal, double vdescuento, double viva, double piva, double pventa) throws ElectronicDocumentException {

        // Rejects any negative quantity, amount or percentage, and a discount above 100%; zero
        // passes every check. JDBC getDouble returns 0 for SQL NULL, so null columns pass too. The
        // message names the product description and the offending value.
        if (cant < 0) {
            throw new ElectronicDocumentException("Error, la consulta del producto " + prod_serv + "\nmuestra una cantidad negativa (" + cant + "), por favor informe a soporte tecnico", false);
        }

        if (neto < 0) {
            throw new ElectronicDocumentException("Error, la consulta del producto " + prod_serv + "\nmuestra un valor neto negativo (" + neto + "), por favor informe a soporte tecnico", false);
        }

        if (pdescuento < 0) {
            throw new ElectronicDocumentException("Error, la consulta del producto " + prod_serv + "\nmuestra un valor porcentaje de descuento negativo (" + pdescuento + "), por favor informe a soporte tecnico", false);
        }

        if (pdescuento > 100) {
            throw new ElectronicDocumentException("Error, la consulta del producto " + prod_serv + "\nmuestra un valor porcentaje de descuento superior a 100% (" + pdescuento + "), por favor informe a soporte tecnico", false);
        }

        if (stotal < 0) {
            throw new ElectronicDocumentException("Error, la consulta del producto " + prod_serv + "\nmuestra un valor subtotal negativo (" + stotal + "), por favor informe a soporte tecnico", false);
        }

        if (vdescuento < 0) {
            throw new ElectronicDocumentException("Error, la consulta del producto " + prod_serv + "\nmuestra un valor de descuento negativo (" + vdescuento + "), por favor informe a soporte tecnico", false);
        }

        if (viva < 0) {
            throw new ElectronicDocumentException("Error, la consulta del producto " + prod_serv + "\nmuestra un valor de iva negativo (" + viva + "), por favor informe a soporte tecnico", false);
        }

        if (piva < 0) {
            throw new ElectronicDocumentException("Error, la consulta del producto " + prod_serv + "\nmuestra un porcentaje de iva negativo (" + piva + "), por favor informe a soporte tecnico", false);
        }

        if (pventa < 0) {
            throw new ElectronicDocumentException("Error, la consulta del producto " + prod_serv + "\nmuestra una precio de venta negativo (" + pventa + "), por favor informe a soporte tecnico", false);
        }

    }

    /**
     * Builds lines from SCSDE0026 that carry no tax block, optionally appends the bag line from
     * incBolsaList, and writes its own sums into vtotales. line is the number of lines already
     * built, so IDs continue from line + 1. listProductos reads the vtotales values written here
     * and then replaces them.
     */
    private List<InvoiceLineType> listProductosExcluidos(String ndocumento, int line) throws SQLNotFoundException, SQLBadArgumentsException, SQLException, ElectronicDocumentException {
        List<InvoiceLineType> listProductos = new ArrayList<>();

        QueryRunner RQdata = new QueryRunner(bd, "SCSDE0026", new String[]{ndocumento});
        ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);

        double tsubtotal = 0;
        double tdescuento = 0;
        double tbase = 0;//base antes de impuestos
        // id is incremented before use, so with line = 3 the first excluded line gets ID 4.
        int id = line;
        /*
        Obtenemos la información asociada al ResultSet. Es como sacar una
        "foto" de como es la estructura de la tabla. De ahí obtendremos el
        número de columnas y los nombres de las columnas.
         */
        ResultSetMetaData rsmd = RSdata.getMetaData();
        int columnsNumber = rsmd.getColumnCount();
        /*
        Vamos a procesar la información que se ha obtenido.
        Para ello se ha optado por utilizar un while con el método
        next para movernos entre registros y los métodos que nos proporciona
        el ResultSet (get) para acceder a los distintos campos.    
         */
        while (RSdata.next()) {
            final InvoiceLineType productos = new InvoiceLineType();

            final IDType IDp1 = new IDType();
            id++;
            IDp1.setValue(String.valueOf(id));
            productos.setID(IDp1);

            // Validation comes after the ID increment but before anything is added to the list, so
            // a rejected row still aborts the whole document.
            validValuesProdServ(RSdata.getString("descripcion"), RSdata.getDouble("cant"), RSdata.getDouble("neto"), RSdata.getDouble("pdescuento"), RSdata.getDouble("stotal"), RSdata.getDouble("vdescuento"), RSdata.getDouble("viva"), RSdata.getDouble("piva"), RSdata.getDouble("pventa"));

            final InvoicedQuantityType cant1 = new InvoicedQuantityType();
            cant1.setUnitCode("NIU");
            cant1.setValue(new BigDecimal(RSdata.getString("cant")));
            productos.setInvoicedQuantity(cant1);

            final LineExtensionAmountType valorBase1 = new LineExtensionAmountType();
            valorBase1.setCurrencyID(_MONEDA);

            BigDecimal dvalorBase1 = new BigDecimal(RSdata.getDouble("neto"));
            dvalorBase1 = dvalorBase1.setScale(2, RoundingMode.HALF_UP);

            valorBase1.setValue(dvalorBase1);
            productos.setLineExtensionAmount(valorBase1);
            tsubtotal += dvalorBase1.doubleValue();

            final FreeOfChargeIndicatorType freeOfCharger = new FreeOfChargeIndicatorType();
            freeOfCharger.setValue(false);//lista si el item es un obsequio, enviar false o no enviar la etiqueta

            productos.setFreeOfChargeIndicator(freeOfCharger);

            // Unlike taxed lines, excluded lines get no TaxTotal and never touch taxTotal, so they
            // are absent from the per-rate totals.
            final ItemType item1 = new ItemType();

            final DescriptionType descripcionPpal = new DescriptionType();
            descripcionPpal.setValue(RSdata.getString("descripcion"));

            item1.getDescription().add(descripcionPpal);

            final ItemIdentificationType idItem = new ItemIdentificationType();
            final IDType codId = new IDType();
            codId.setValue(RSdata.getString("codigo").trim());
            idItem.setID(codId);

            // The schemeID is set after codId was attached, and idItem holds that same object, so
            // the value still appears in the output.
            codId.setSchemeID("999"); //999  01 UPC 02 IBN 03 EAN 04 PARTIDA ARANCELARIA

            item1.setStandardItemIdentification(idItem);

            String referencia = RSdata.getString("referencia");
            if (referencia != null) {
                final ItemIdentificationType idReferencia = new ItemIdentificationType();
                final IDType codRef = new IDType();
                codRef.setSchemeName("referencia");
                codRef.setValue(referencia);
                idReferencia.setID(codRef);
                item1.getAdditionalItemIdentification().add(idReferencia);
            }

            double pdescuento = RSdata.getDouble("pdescuento");
            double bdescuento = RSdata.getDouble("stotal");//base para descuento

            BigDecimal bdesc = new BigDecimal(bdescuento);
            bdesc = bdesc.setScale(2, RoundingMode.HALF_UP);

            if (pdescuento > 0) {
                //aplica descuento, solo si el descuento es mayor a 0
                final AllowanceChargeType descuento = new AllowanceChargeType();
                final ChargeIndicatorType chargerDesc = new ChargeIndicatorType();
                chargerDesc.setValue(false);//si es cargo  isChargeIndicator de lo cntrario lo quitamos
                descuento.setChargeIndicator(chargerDesc);
                final IDType idDescuento = new IDType();
                idDescuento.setValue("1");//sequencial de creacion del descuento
                descuento.setID(idDescuento);
                final AllowanceChargeReasonType conceptoDescuento = new AllowanceChargeReasonType();
                conceptoDescuento.setValue("Descuento pie factura");
                descuento.getAllowanceChargeReason().add(conceptoDescuento);
                final MultiplierFactorNumericType porcentajeDescuento = new MultiplierFactorNumericType();

                BigDecimal pdesc = new BigDecimal(pdescuento);
                pdesc = pdesc.setScale(2, RoundingMode.HALF_UP);

                porcentajeDescuento.setValue(pdesc);
                descuento.setMultiplierFactorNumeric(porcentajeDescuento);

                final AmountType descAmount = new AmountType();

                double ddescuento = RSdata.getDouble("vdescuento");

                BigDecimal vdesc = new BigDecimal(ddescuento);
                vdesc = vdesc.setScale(2, RoundingMode.HALF_UP);

                descAmount.setValue(vdesc);//valor del descuento
                tdescuento += ddescuento;
                descAmount.setCurrencyID("COP");
                descuento.setAmount(descAmount);

                final BaseAmountType baseDescuento = new BaseAmountType();
                baseDescuento.setCurrencyID("COP");

                // The base amount is filled after being attached; the allowance holds the same
                // object, so the value is still marshalled.
                descuento.setBaseAmount(baseDescuento);

                baseDescuento.setValue(bdesc);//base para descuento

                productos.getAllowanceCharge().add(descuento);
            }

            //las columnas desde la 13 se envian como propiedades adicionales del item
            for (int i = 13; i <= columnsNumber; i++) {

                final ItemPropertyType propiedad = new ItemPropertyType();
                final NameType nameAddItem = new NameType();
                nameAddItem.setValue(rsmd.getColumnName(i));
                propiedad.setName(nameAddItem);

                final ValueType data = new ValueType();
                data.setValue(RSdata.getString(i));
                propiedad.setValue(data);
                item1.getAdditionalItemProperty().add(propiedad);
            }
            final PriceType precio = new PriceType();
            final PriceAmountType priceAmount = new PriceAmountType();

            double pventa = RSdata.getDouble("pventa");
            BigDecimal bdpventa = new BigDecimal(pventa);
            bdpventa = bdpventa.setScale(2, RoundingMode.HALF_UP);

            priceAmount.setValue(bdpventa);//valor precio venta incluido el iva
            priceAmount.setCurrencyID("COP");
            precio.setPriceAmount(priceAmount);
            productos.setPrice(precio);

            productos.setItem(item1);

            PriceType precioItem1 = new PriceType();

            BigDecimal dunitario = new BigDecimal(RSdata.getDouble("pventa"));
            dunitario = dunitario.setScale(2, RoundingMode.HALF_UP);

            PriceAmountType precio1 = new PriceAmountType();
            precio1.setValue(dunitario);
            BaseQuantityType cantUnidad = new BaseQuantityType();
            cantUnidad.setUnitCode("NIU");
            cantUnidad.setValue(new BigDecimal(RSdata.getString("cant")));
            precioItem1.setBaseQuantity(cantUnidad);
            precio1.setCurrencyID("COP");
            precioItem1.setPriceAmount(precio1);

            productos.setPrice(precioItem1);

            if (dvalorBase1.doubleValue() == 0) {
                PricingReferenceType valorReferencia = new PricingReferenceType();
                PriceType valorComercial = new PriceType();
                valorComercial.setBaseQuantity(cantUnidad);
                PriceAmountType valorComercial1 = new PriceAmountType();
                valorComercial1.setValue(bdesc);
                valorComercial1.setCurrencyID("COP");
                valorComercial.setPriceAmount(valorComercial1);
                valorReferencia.getAlternativeConditionPrice().add(valorComercial);
                productos.setPricingReference(valorReferencia);
            }

            listProductos.add(productos);

        }
        // nbase and niva stay 0 and are only printed; excluded lines add nothing to taxTotal.
        double nbase = 0;
        double niva = 0;

        System.out.println("ingresando valores de impuestos: porcentaje: " + 0 + " base " + nbase + " niva " + niva);

        InvoiceLineType incBolsa = incBolsaList(ndocumento, line + listProductos.size());

        if (incBolsa != null) {
            listProductos.add(incBolsa);
            // listProductos later overwrites articulos with the full line count, which already
            // includes this bag line.
            vtotales.put("articulos", new Double(1));
        }

        // These sums cover the excluded lines only; total, totalsinret and base_excluida all equal
        // the excluded subtotal, e.g. 500 for two excluded lines of 200 and 300. The bag tax
        // reaches the totals through the totalINCBolsa field instead.
        vtotales.put("subtotal", tsubtotal);
        vtotales.put("descuento", tdescuento);
        vtotales.put("base", tbase);
        vtotales.put("taxableAmount", new Double(0));
        vtotales.put("iva", new Double(0));
        vtotales.put("inc", new Double(0));
        vtotales.put("ica", new Double(0));
        System.out.println("-+-+-+-+-+-+-++-+-+-+-Total REtenciones: " + totalRet);
        vtotales.put("total", tsubtotal);
        vtotales.put("totalsinret", tsubtotal);
        vtotales.put("base_excluida", tsubtotal);

        RSdata.close();

        return listProductos;
    }

    /**
     * Turns taxTotal into one invoice-level TaxTotal holding a TaxSubtotal per rate, plus the VAT
     * summed over all rates; with no entries it returns an empty list. Hashtable enumeration order
     * is unspecified, so with several rates the subtotal order is not fixed.
     */
    private List<TaxTotalType> totalIVAS() {
        System.out.println("--------------------------------");
        Enumeration<String> porcentajes = taxTotal.keys();

        List<TaxTotalType> totalImpuestos = new ArrayList<>();

        TaxTotalType totalIVA = new TaxTotalType();
        TaxAmountType valorIVA = new TaxAmountType();
        valorIVA.setCurrencyID("COP");

        boolean tarifas = false;

        double viva = 0;
        while (porcentajes.hasMoreElements()) {
            tarifas = true;
            String siva = porcentajes.nextElement();

            System.out.println("portentaje: " + siva);

            TaxAmountType svalorIVA = new TaxAmountType();
            svalorIVA.setCurrencyID("COP");

            TaxTotal totalImp = taxTotal.get(siva);

            // viva sums the raw per-rate VAT and is rounded only once at the end, so the total can
            // differ by a cent from the sum of the rounded subtotals.
            double sviva = totalImp.getIva();
            viva += sviva;

            BigDecimal bdsiva = new BigDecimal(sviva);
            bdsiva = bdsiva.setScale(2, RoundingMode.HALF_UP);

            svalorIVA.setValue(bdsiva);//valor iva total

            TaxSubtotalType subTotal1 = new TaxSubtotalType();
            TaxableAmountType base1 = new TaxableAmountType();
            base1.setCurrencyID("COP");
            double vbase = totalImp.getBase();

            BigDecimal bdbase = new BigDecimal(vbase);
            bdbase = bdbase.setScale(2, RoundingMode.HALF_UP);

            base1.setValue(bdbase);//base para el iva
            subTotal1.setTaxableAmount(base1);
            subTotal1.setTaxAmount(svalorIVA);//valor del impuesto
            PercentType porcentaje1 = new PercentType();

            // The key text, e.g. "19.00", is parsed back to 19.0 and rounded again, which gives
            // the same 19.00.
            double diva = Double.parseDouble(siva);

            BigDecimal bdpiva = new BigDecimal(diva);
            bdpiva = bdpiva.setScale(2, RoundingMode.HALF_UP);

            porcentaje1.setValue(bdpiva);//porcentaje del impuesto

            TaxCategoryType taxCategory1 = new TaxCategoryType();

            taxCategory1.setPercent(porcentaje1);

            TaxSchemeType taxSheme1 = new TaxSchemeType();

            IDType idSheme1 = new IDType();

            // An entry whose base and VAT are both 0 gets "YZ" and the name "No Causa"; any
            // nonzero base, even at 0%, keeps "01" and IVA.
            if (totalImp.getBase() == 0 && totalImp.getIva() == 0) {
                idSheme1.setValue("YZ");//id de impuestos para UBL
            } else {
                idSheme1.setValue("01");//id de impuestos para UBL
            }

            taxSheme1.setID(idSheme1);

            NameType nameImp = new NameType();
            if (totalImp.getBase() == 0 && totalImp.getIva() == 0) {
                nameImp.setValue("No Causa");

            } else {
                nameImp.setValue("IVA");

            }

            // The rounding amount is 0.00 and is set again on every pass. It only appears when at
            // least one rate exists, because otherwise the whole TaxTotal is dropped.
            final RoundingAmountType redondeo = new RoundingAmountType();
            redondeo.setCurrencyID("COP");
            BigDecimal bdround = new BigDecimal(0);
            bdround = bdround.setScale(2, RoundingMode.HALF_UP);
            redondeo.setValue(bdround);
            totalIVA.setRoundingAmount(redondeo);

            taxSheme1.setName(nameImp);

            taxCategory1.setTaxScheme(taxSheme1);

            subTotal1.setTaxCategory(taxCategory1);

            totalIVA.getTaxSubtotal().add(subTotal1);

        }

        BigDecimal bdiva = new BigDecimal(viva);
        bdiva = bdiva.setScale(2, RoundingMode.HALF_UP);

        valorIVA.setValue(bdiva);//total valor iva
        totalIVA.setTaxAmount(valorIVA);

        if (tarifas) {
            totalImpuestos.add(totalIVA);
        }

        return totalImpuestos;
    }

    /**
     * Extensión que contiene la información del rango numérico que es
     * autorizada por la DIAN
     *
     * @param factura consecutivo de la factura electrónica
     * @param adquiriente nit del cliente
     * @param fechaFactura fecha de la factura
     * @param valorFactura valor total de la factura
     * @param CUFE
     * @param numerofac número de la autorización
     * @param fechai fecha inicial de vigencia de la autorización
     * @param fechaf fecha final de vigencia de la autorización
     * @param desde consecutivo inicial autorizado
     * @param hasta consecutivo final autorizado
     * @return
     * @throws SQLNotFoundException
     * @throws SQLBadArgumentsException
     * @throws SQLException
     */
    private UBLExtensionType valueUBLExtensionHeadersInvoice(String factura, String adquiriente, String fechaFactura, BigDecimal valorFactura, String CUFE, String numerofac, String fechai, String fechaf, long desde, long hasta) throws SQLNotFoundException, SQLBadArgumentsException, SQLException {
        // Assembles the DIAN extension: invoice control (resolution number, validity period,
        // prefix and authorized range), source country, software provider and software ID,
        // software security code, authorization provider and QR text. It reads pin,
        // id_software_dian and prefijoFA from fields, so SCSDE0008 and SCSDE0004 must have been
        // loaded first.
        final UBLExtensionType valueUBLExtensionHeaders = new UBLExtensionType();

        final ExtensionContentType extensionContentTypeHeaders = new ExtensionContentType();

        DianExtensionsType dianExtensionsType = new DianExtensionsType();

        final InvoiceControl invoiceControl = new InvoiceControl();
        // numerofac must be numeric text; anything else makes new BigDecimal throw
        // NumberFormatException.
        invoiceControl.setInvoiceAuthorization(new BigDecimal(numerofac)); //Obligatorio Cargue número de resolución de la factura

        final PeriodType authorizationPeriod = new PeriodType();
        final StartDateType startDate = new StartDateType();
        final EndDateType endDate = new EndDateType();

        // A ParseException from either date is printed and not rethrown, so building the extension
        // continues.
        try {
            startDate.setValue(fechai);
            endDate.setValue(fechaf);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        authorizationPeriod.setStartDate(startDate);  //Obligatorio Cargue fecha de vigencia de la factura que va desde
        authorizationPeriod.setEndDate(endDate);   //Obligatorio Cargue fecha de vigencia de la factura que va hasta
        invoiceControl.setAuthorizationPeriod(authorizationPeriod);

        final AuthrorizedInvoices authorizedInvoices = new AuthrorizedInvoices();
        authorizedInvoices.setPrefix(prefijoFA); //prefixx Cargue Prefijo habilitado para la facturación 
        // desde and hasta are narrowed from long to int, so a value above 2147483647 would wrap.
        authorizedInvoices.setFrom((int) desde);    //Obligatorio Cargue número inicial para facturación autorizada 
        authorizedInvoices.setTo((int) hasta);      //Obligatorio Cargue número final para facturación autorizada  
        invoiceControl.setAuthorizedInvoices(authorizedInvoices);

        final CountryType country = new CountryType();
        final IdentificationCodeType codeCountry = new IdentificationCodeType();

        codeCountry.setListAgencyID("6");
        codeCountry.setListSchemeURI("urn:oasis:names:specification:ubl:codelist:gc:CountryIdentificationCode-2.1");

        country.setIdentificationCode(codeCountry);

        codeCountry.setListAgencyName("United Nations Economic Commission for Europe");

        codeCountry.setValue("CO");

        dianExtensionsType.setInvoiceSource(country);

        final SoftwareProvider softwareProvider = new SoftwareProvider();
        final CoID2Type idProviderSoftware = new CoID2Type();
        idProviderSoftware.setSchemeAgencyName("CO, DIAN (Dirección de Impuestos y Aduanas Nacionales)");
        idProviderSoftware.setSchemeAgencyID("195");
        // The software provider is identified by the issuer's own NIT and its check digit, both
        // from LinkingCache for this database.
        idProviderSoftware.setValue(LinkingCache.getNit(bd));
        idProviderSoftware.setSchemeID(LinkingCache.getDV(bd)); //Dígito de verificación
        idProviderSoftware.setSchemeName("31");

        final IdentificationIDType idSoftware = new IdentificationIDType();
        idSoftware.setSchemeAgencyName("CO, DIAN (Dirección de Impuestos y Aduanas Nacionales)");
        idSoftware.setSchemeAgencyID("195");
        idSoftware.setValue(id_software_dian);

        //SoftwarePin: SoftwareId + PIN + NumeroFactura... sha384
        System.out.println("Software security code id_software_dian=" + id_software_dian + "+ factura " + factura);
        // Hashes the plain concatenation of software id, pin and invoice number with no
        // separators; e.g. id "abc", pin "12" and invoice "FE15" hash the string "abc12FE15".
        String sec = Crypto.toSha384(id_software_dian + pin + factura);

        final IdentifierType softwareSecurity = new IdentifierType();
        softwareSecurity.setSchemeAgencyName("CO, DIAN (Dirección de Impuestos y Aduanas Nacionales)");
        softwareSecurity.setSchemeAgencyID("195");
        softwareSecurity.setValue(sec);

        // The authorization provider's ID and scheme attributes are fixed literals and do not
        // depend on the database.
        final CoID2Type authorizationProviderID = new CoID2Type();
        authorizationProviderID.setSchemeAgencyName("CO, DIAN (Dirección de Impuestos y Aduanas Nacionales)");
        authorizationProviderID.setSchemeAgencyID("195");
        authorizationProviderID.setSchemeID("4");
        authorizationProviderID.setSchemeName("31");
        authorizationProviderID.setValue("800197268");

        final AuthorizationProvider authorizationProvider = new AuthorizationProvider();
        authorizationProvider.setAuthorizationProviderID(authorizationProviderID);

        // The QR text consists of newline-separated key=value pairs; ValorTotalFactura is the
        // pre-withholding total, and CUFE is the digest.
        String qr = "NroFactura=" + factura + "\n"
                + "NitFacturador=" + LinkingCache.getNit(bd) + "\n"
                + "NitAdquiriente=" + adquiriente + "\n"
                + "FechaFactura=" + fechaFactura + "\n"
                + "ValorTotalFactura=" + valorFactura + "\n"
                + "CUFE=" + CUFE + "\n"
                + "URL=https://catalogo-vpfe-hab.dian.gov.co/Document/FindDocument?documentKey=" + CUFE;

        softwareProvider.setProviderID(idProviderSoftware);
        softwareProvider.setSoftwareID(idSoftware);
        dianExtensionsType.setSoftwareProvider(softwareProvider);
        dianExtensionsType.setSoftwareSecurityCode(softwareSecurity);
        dianExtensionsType.setAuthorizationProvider(authorizationProvider);
        dianExtensionsType.setQRCode(qr);
        dianExtensionsType.setInvoiceControl(invoiceControl);

        extensionContentTypeHeaders.setDianExtensionsType(dianExtensionsType);

        valueUBLExtensionHeaders.setExtensionContent(extensionContentTypeHeaders);

        return valueUBLExtensionHeaders;
    }

    //Forma de pago insertar en la tabla de documentos
    final int TIPO_CONTADO = 1;
    /**
     * TIPO_CONTADO and TIPO_CREDITO become the PaymentMeans ID ("1" or "2"), and the PAGO_ values
     * become its PaymentMeansCode.
     */
    final int TIPO_CREDITO = 2;
    final int PAGO_EFECTIVO = 10;        //	PaymentMeansCode:10      ID:1
    final int PAGO_TDEBITO = 49;         //	PaymentMeansCode:49      ID:1	Tarjeta	Debito 
    final int PAGO_TCREDITO = 48;        //	PaymentMeansCode:48      ID:1	Tarjeta	Credito
    final int PAGO_CONSIGNACION = 42;   //	PaymentMeansCode:42      ID:1	Consignación.
    final int PAGO_CHEQUE = 20;          //	PaymentMeansCode:20      ID:1    Cheque
    final int PAGO_TRANSFERENCIA = 47;   //	PaymentMeansCode:47      ID:1    Orden de transferencia bancaria
    final int PAGO_CREDITO = 30;         //	PaymentMeansCode:30      ID:2    Crédito ACH

    /**
     * Reads one row of payment amounts from SCSDE0029 and adds a PaymentMeans for each positive
     * amount, in a fixed order: cash, credit card, cheque, deposit, transfer, debit card, then
     * receivable credit. When all amounts are zero the list is empty. The result of next() is not
     * tested, so the code relies on a row being present.
     */
    private ArrayList<PaymentMeansType> formaPago(String documento) throws SQLNotFoundException, SQLBadArgumentsException, SQLException, ParseException {

        ArrayList<PaymentMeansType> listaFormaPago = new ArrayList<>();

        QueryRunner RQdata = new QueryRunner(bd, "SCSDE0029", new String[]{documento});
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
            listaFormaPago.add(formaPago(TIPO_CONTADO, PAGO_EFECTIVO));
        }

        if (tcredito > 0) {
            listaFormaPago.add(formaPago(TIPO_CONTADO, PAGO_TCREDITO));
        }

        if (cheque > 0) {
            listaFormaPago.add(formaPago(TIPO_CONTADO, PAGO_CHEQUE));
        }

        if (consignacion > 0) {
            listaFormaPago.add(formaPago(TIPO_CONTADO, PAGO_CONSIGNACION));
        }

        if (traslado > 0) {
            listaFormaPago.add(formaPago(TIPO_CONTADO, PAGO_TRANSFERENCIA));
        }

        if (tdebito > 0) {
            listaFormaPago.add(formaPago(TIPO_CONTADO, PAGO_TDEBITO));
        }

        // Only the receivable credit entry uses TIPO_CREDITO and gets a due date, read as text
        // from SCSDE0022.
        if (cxc > 0) {
            PaymentMeansType formaPago = formaPago(TIPO_CREDITO, PAGO_CREDITO);

            QueryRunner RQdata2 = new QueryRunner(bd, "SCSDE0022", new String[]{documento});
            ResultSet RSdata2 = RQdata2.ejecutarMTSELECT(conn);

            RSdata2.next();

            String vencimiento = RSdata2.getString("vencimiento");

            RSdata2.close();
            final PaymentDueDateType paymentDueDate = new PaymentDueDateType();

            paymentDueDate.setValue(vencimiento);//fecha maxima para el pago 

            formaPago.setPaymentDueDate(paymentDueDate);
            listaFormaPago.add(formaPago);
        }

        return listaFormaPago;

    }

    /**
     * Forma de pago
     *
     * @param tipopago
     * @param pago
     * @return
     */
    private PaymentMeansType formaPago(int tipopago, int pago) {

        // Builds a PaymentMeans whose ID is tipopago and whose code is pago, both as decimal text;
        // e.g. (1, 48) gives ID "1" and code "48".
        PaymentMeansType formaPago = new PaymentMeansType();
        IDType tipo = new IDType();
        tipo.setValue("" + tipopago);
        formaPago.setID(tipo);
        final PaymentMeansCodeType paymentMeansCode = new PaymentMeansCodeType();
        paymentMeansCode.setValue("" + pago);

        formaPago.setPaymentMeansCode(paymentMeansCode);

        return formaPago;

    }

    /**
     * Metodo para validar y general el xml del dcumento electronico
     *
     * @param je
     * @param date
     * @throws SendDianException
     * @throws Exception
     */
    private void generateXMLFile(JAXBElement<InvoiceType> je, Date date, String ndocument_db) throws SendDianException, Exception {

        // Computes the file name and paths, passes the CUFE data to SaveCUFE, marshals the invoice
        // into a DOM, adjusts the root element, and then either signs it through SignedDocument or
        // writes it unsigned with a Transformer for contingency documents.
        JAXBContext jc = JAXBContext.newInstance(InvoiceType.class);
        Marshaller marshaller = jc.createMarshaller();

        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

        String FORMATER = "yyyy-MM-dd";

        DateFormat format = new SimpleDateFormat(FORMATER);
        String sdate = format.format(date);
        String nit = LinkingCache.getNit(bd).trim();
        // Left-pads the NIT with zeros to 10 characters, e.g. "123456789" becomes "0123456789"; a
        // NIT longer than 10 characters makes substring throw StringIndexOutOfBoundsException.
        String nitPath = "0000000000".substring(nit.length()) + nit;
        // The directory is per NIT, issue date and codigo_tipo. fullPath below places the file in
        // this same directory, because typeDocument is "Invoice" in both branches.
        String pathInvoice = "/home/appuser/ElectronicDocuments/" + LinkingCache.getNit(bd) + "/" + sdate + "/Invoice/" + codigo_tipo;
        // Characters 2 and 3 of the yyyy-MM-dd text are the last two digits of the year.
        String year2 = sdate.substring(2, 4);

        // envios defaults to "1". For ELECTRONIC_INVOICE it comes from SCSDE0025 when that query
        // returns a row; for every other type it is the invoice consecutive.
        String envios = "1";

        String typeDocument = "";

        if (type_document == ELECTRONIC_INVOICE) {
            QueryRunner RQdata2 = new QueryRunner(bd, "SCSDE0025");
            ResultSet RSdata2 = RQdata2.ejecutarMTSELECT(conn);

            if (RSdata2.next()) {
                envios = RSdata2.getString("consecutivo_envio");
            }
            RSdata2.close();
            typeDocument = "Invoice";
        } else {
            envios = consecutive;//consecutivo de la factura de contingencia
            typeDocument = "Invoice";
        }
        
        // Left-pads envios to 8 digits, e.g. "25" gives "00000025". The name is fv + 10-digit NIT
        // + 000 + two-digit year + 8-digit number + .xml; more than 8 digits in envios makes
        // substring throw.
        String nenvio = "00000000".substring(envios.length()) + envios;
        String namefile = "fv" + nitPath + "000" + year2 + nenvio + ".xml";
        String fullPath = "/home/appuser/ElectronicDocuments/" + LinkingCache.getNit(bd) + "/" + sdate + "/" + typeDocument + "/" + codigo_tipo + "/" + namefile;

        // bdPath is fullPath without the base directory, and this relative form is what SaveCUFE
        // receives.
        String bdPath = LinkingCache.getNit(bd) + "/" + sdate + "/" + typeDocument + "/" + codigo_tipo + "/" + namefile;

        //aqui recuperad el cufe y consecutivo para grabarlo en la bd
        SaveCUFE saveCUFE = new SaveCUFE(bd, idTransaction, id_registro_software, type_document, consecutive, consecutivenc, vtotales, cliente, fecfac, CUFE);
        // SaveCUFE runs before the XML is marshalled and written, so an exception in the steps
        // below occurs after it has already run.
        saveCUFE.save(bdPath);

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document document = db.newDocument();
        // Marshalling into a fresh DOM, rather than straight to a file, lets the root element and
        // its namespace attributes be edited before output.
        marshaller.marshal(je, document);
        long inicio = System.currentTimeMillis();
        document.getElementsByTagName("fe:Invoice");
        Element reportElement = document.getDocumentElement();

        // Renames the root to Invoice in the UBL Invoice-2 namespace, replacing whatever prefixed
        // name the marshaller produced.
        document.renameNode(reportElement, "urn:oasis:names:specification:ubl:schema:xsd:Invoice-2", "Invoice");

        //SoftwareStructure
        document = UtilsXML.removeAttribute(document, "sts:SoftwareID", "xmlns:xsi");
        // Each UtilsXML call takes and returns the whole document. The xsi removals on
        // sts:SoftwareID and the fe, ns7 and xs root removals come before the xades, xades141, xsi
        // and schemaLocation additions.
        document = UtilsXML.removeAttribute(document, "sts:SoftwareID", "xsi:type");
        document = UtilsXML.removeAttribute(document, "sts:SoftwareID", "xsi:type");

        document = UtilsXML.removeRootAttribute(document, "xmlns:fe");
        document = UtilsXML.removeRootAttribute(document, "xmlns:ns7");
        document = UtilsXML.removeRootAttribute(document, "xmlns:xs");
        document = UtilsXML.addRootAttribute(document, "xmlns:xades", "http://uri.etsi.org/01903/v1.3.2#");
        document = UtilsXML.addRootAttribute(document, "xmlns:xades141", "http://uri.etsi.org/01903/v1.4.1#");
        document = UtilsXML.addRootAttribute(document, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        document = UtilsXML.addRootAttribute(document, "xsi:schemaLocation", "urn:oasis:names:specification:ubl:schema:xsd:Invoice-2     http://docs.oasis-open.org/ubl/os-UBL-2.1/xsd/maindoc/UBL-Invoice-2.1.xsd");

        long fin = System.currentTimeMillis();
        double tiempo = (fin - inicio) / 1000L;
        System.out.println("tiempo de re-etiquetado " + tiempo + " segundos");

        System.out.println("------------------inicio factura electronica ----------------");
        // Prints a fresh marshalling of je to standard output, so the printed XML does not include
        // the root edits made on document.
        marshaller.marshal(je, System.out);
        // docEpes, which PrintXML produces from the edited document, is what gets signed or
        // written.
        Document docEpes = PrintXML.parser(document);
        System.out.println("------------------fin factura electronica ----------------");

        File pathDocument = new File(pathInvoice);
        // mkdirs creates any missing parent directories as well, so a new date or codigo_tipo
        // needs no separate setup.
        if (!pathDocument.exists()) {
            pathDocument.mkdirs();
        }

        // Every type except CONTINGENCY_INVOICE is passed to SignedDocument together with the
        // environment URL, the environment id and fullPath; contingency documents are serialized
        // unsigned to fullPath.
        if (type_document != CONTINGENCY_INVOICE) {

            SignedDocument sign = new SignedDocument(bd, ndocument_db, idTransaction, type_document);
            sign.signEpes(urlAmbiente, id_tipo_ambiente, docEpes, fullPath);

        } else {

            DOMSource source = new DOMSource(docEpes);
            // try-with-resources closes the writer even when the transform fails; FileWriter
            // encodes with the platform default charset.
            try (FileWriter writer = new FileWriter(new File(fullPath))) {
                StreamResult result = new StreamResult(writer);

                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                transformer.transform(source, result);
            }
        }
    }

    /**
     * Builds the plastic-bag tax line from SCSDE0024 when that query returns a row, and returns
     * null otherwise. id is the number of lines already built and is incremented first, so with 5
     * earlier lines the bag line gets ID 6. It also sets the totalINCBolsa field, which
     * listProductos adds to "total" and "totalsinret".
     */
    private InvoiceLineType incBolsaList(String ndocumento, int id) throws SQLNotFoundException, SQLBadArgumentsException, SQLException {
        InvoiceLineType incBolsa = new InvoiceLineType();

        QueryRunner RQdata = new QueryRunner(bd, "SCSDE0024", new String[]{ndocumento});
        ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);

        if (RSdata.next()) {
            final IDType idBolsa = new IDType();
            id++;
            idBolsa.setValue(String.valueOf(id));
            incBolsa.setID(idBolsa);

            final InvoicedQuantityType quantityBolsa = new InvoicedQuantityType();

            // The bag quantity is rounded to two decimals, unlike product quantities, which keep
            // the database text.
            BigDecimal bdcantBolsa = new BigDecimal(RSdata.getDouble("cant"));
            bdcantBolsa = bdcantBolsa.setScale(2, RoundingMode.HALF_UP);

            quantityBolsa.setUnitCode("NIU");
            quantityBolsa.setValue(bdcantBolsa);
            incBolsa.setInvoicedQuantity(quantityBolsa);

            final LineExtensionAmountType lineBolsa = new LineExtensionAmountType();
            lineBolsa.setCurrencyID("COP");
            // The line extension is 0 and the item price is 0.00, so the bag's value appears only
            // as tax; the reference price is the literal 1 with price type code "01".
            lineBolsa.setValue(new BigDecimal(0));

            incBolsa.setLineExtensionAmount(lineBolsa);

            final PricingReferenceType precioReferencia = new PricingReferenceType();
            final PriceType precioAlterno = new PriceType();

            final PriceAmountType precioBolsa = new PriceAmountType();
            precioBolsa.setCurrencyID("COP");
            precioBolsa.setValue(new BigDecimal(1));

            precioAlterno.setPriceAmount(precioBolsa);

            final PriceTypeCodeType priceTypeCode = new PriceTypeCodeType();
            priceTypeCode.setValue("01");

            precioAlterno.setPriceTypeCode(priceTypeCode);

            precioReferencia.getAlternativeConditionPrice().add(precioAlterno);

            incBolsa.setPricingReference(precioReferencia);

            final TaxTotalType taxBolsa = new TaxTotalType();
            final TaxAmountType taxAmountBolsa = new TaxAmountType();
            taxAmountBolsa.setCurrencyID("COP");

            BigDecimal bdtotalBolsas = new BigDecimal(RSdata.getDouble("total_bolsas"));
            bdtotalBolsas = bdtotalBolsas.setScale(2, RoundingMode.HALF_UP);

            // This is the only place the totalINCBolsa field is set; with no SCSDE0024 row it
            // keeps its initial 0.
            totalINCBolsa = bdtotalBolsas.doubleValue();
            taxAmountBolsa.setValue(bdtotalBolsas);	//Obligatorio

            taxBolsa.setTaxAmount(taxAmountBolsa);

            final TaxSubtotalType subTotalBolsa = new TaxSubtotalType();
            // The total and the subtotal share one amount object; the subtotal states it against
            // one unit, with vunitario_bolsa as the per-unit amount.
            subTotalBolsa.setTaxAmount(taxAmountBolsa);

            final BaseUnitMeasureType baseBolsa = new BaseUnitMeasureType();
            baseBolsa.setUnitCode("NIU");
            baseBolsa.setValue(new BigDecimal(1));
            subTotalBolsa.setBaseUnitMeasure(baseBolsa);

            final PerUnitAmountType perBolsa = new PerUnitAmountType();
            perBolsa.setCurrencyID("COP");

            BigDecimal bdvunitarioBolsas = new BigDecimal(RSdata.getDouble("vunitario_bolsa"));
            bdvunitarioBolsas = bdvunitarioBolsas.setScale(2, RoundingMode.HALF_UP);
            perBolsa.setValue(bdvunitarioBolsas);

            subTotalBolsa.setPerUnitAmount(perBolsa);

            final TaxCategoryType taxCategory = new TaxCategoryType();

            TaxSchemeType taxSheme1 = new TaxSchemeType();

            IDType idSheme1 = new IDType();
            idSheme1.setValue("22");//id de impuestos para UBL
            taxSheme1.setID(idSheme1);

            NameType taxName1 = new NameType();
            taxName1.setValue("BOLSAS");
            taxSheme1.setName(taxName1);

            taxCategory.setTaxScheme(taxSheme1);

            subTotalBolsa.setTaxCategory(taxCategory);

            taxBolsa.getTaxSubtotal().add(subTotalBolsa);

            incBolsa.getTaxTotal().add(taxBolsa);

            ItemType itemBolsa = new ItemType();

            final DescriptionType descripcionBolsa = new DescriptionType();
            descripcionBolsa.setValue("INC Bolsa Plastica");
            itemBolsa.getDescription().add(descripcionBolsa);

            final PackSizeNumericType packBolsa = new PackSizeNumericType();
            packBolsa.setValue(new BigDecimal(1));

            itemBolsa.setPackSizeNumeric(packBolsa);

            final ItemIdentificationType idItem = new ItemIdentificationType();
            final IDType codigoInternoBolsa = new IDType();
            codigoInternoBolsa.setValue(RSdata.getString("codigo").trim());
            idItem.setID(codigoInternoBolsa);

            // Scheme 999 matches the identification used on product lines.
            codigoInternoBolsa.setSchemeID("999");
            codigoInternoBolsa.setValue(RSdata.getString("codigo").trim());

            itemBolsa.setStandardItemIdentification(idItem);

            incBolsa.setItem(itemBolsa);

            PriceType precioItem1 = new PriceType();

            BigDecimal dunitario = new BigDecimal(0);
            dunitario = dunitario.setScale(2, RoundingMode.HALF_UP);

            PriceAmountType precio1 = new PriceAmountType();
            precio1.setCurrencyID("COP");
            precio1.setValue(dunitario);

            precioItem1.setPriceAmount(precio1);

            BaseQuantityType cantUnidad = new BaseQuantityType();
            cantUnidad.setUnitCode("NIU");
            cantUnidad.setValue(new BigDecimal(1));

            precioItem1.setBaseQuantity(cantUnidad);

            incBolsa.setPrice(precioItem1);

            return incBolsa;
        }

        return null;
    }

    /**
     * Etiqueta con informacion preliminar del documento la cual ira en el QR
     * de la representación gráfica
     *
     * @return
     */
    public org.jdom.Element getQRCUFE() {
        // Builds a JDOM CUFE element from values left by makeDocument: number, date, time, issuer
        // and customer NIT, base, VAT, a fixed 0.00 for other taxes, total, digest and a search
        // link. Called before makeDocument, vtotales lacks these keys and the unboxing throws
        // NullPointerException.
        org.jdom.Element cufe = new org.jdom.Element("CUFE");

        // valfac uses the same base plus base_excluida sum as the CUFE, so both show e.g. 1500.00
        // for 1000 taxed and 500 excluded.
        double vbase = vtotales.get("base").doubleValue() + vtotales.get("base_excluida").doubleValue();

        BigDecimal bdbase = new BigDecimal(vbase);
        bdbase = bdbase.setScale(2, RoundingMode.HALF_UP);

        double viva = vtotales.get("iva").doubleValue();

        BigDecimal bdiva = new BigDecimal(viva);
        bdiva = bdiva.setScale(2, RoundingMode.HALF_UP);

        double vtotal = vtotales.get("totalsinret").doubleValue();
        BigDecimal bdtotal = new BigDecimal(vtotal);
        bdtotal = bdtotal.setScale(2, RoundingMode.HALF_UP);

        //cuenta con prefijo
        String numero = null;
        // Same prefix handling as in makeDocument, so numfac equals the number hashed into the
        // CUFE.
        if (prefijoFA != null) {
            numero = prefijoFA + consecutive;
        } else {
            numero = consecutive;
        }

        System.out.println("numero de factura desde qrCufe: " + numero);

        cufe.addContent(new org.jdom.Element("numfac").setText(numero));
        cufe.addContent(new org.jdom.Element("fecfac").setText(fecfac));
        cufe.addContent(new org.jdom.Element("horfac").setText(gTimeFormatted));

        cufe.addContent(new org.jdom.Element("nitfac").setText(LinkingCache.getNit(bd)));
        cufe.addContent(new org.jdom.Element("docadq").setText(cliente.get("nit")));
        cufe.addContent(new org.jdom.Element("valfac").setText(bdbase.toString())); //valor total sin impuestos
        cufe.addContent(new org.jdom.Element("valiva").setText(bdiva.toString())); //valor iva
        cufe.addContent(new org.jdom.Element("valotroim").setText("0.00"));         //otro impuesto, por el momento se envia 0.00
        cufe.addContent(new org.jdom.Element("valfacim").setText(bdtotal.toString())); //valor total mas impuestos(iva), redondeado a 2 decimales
        cufe.addContent(new org.jdom.Element("cufe").setText("CUFE: " + CUFE));

        // Only environment id 2 selects the first search link; every other id, including
        // unexpected ones, gets the second.
        if (id_tipo_ambiente == AMBIENTE_HABILITACION) {
            cufe.addContent(new org.jdom.Element("qr").setText("URL=https://catalogo-vpfe-hab.dian.gov.co/document/searchqr?documentkey=" + CUFE));
        } else {
            cufe.addContent(new org.jdom.Element("qr").setText("URL=https://catalogo-vpfe.dian.gov.co/document/searchqr?documentkey=" + CUFE));
        }

        return cufe;
    }

    /**
     * Holds the summed base and VAT for one rate; listProductos never changes an instance but
     * replaces the map entry with a new one.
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
}
