/*
 * Builds, records and signs a UBL 2.1 credit note that annuls, objects to, or returns goods from
 * an earlier electronic invoice, with the variant chosen by the numeric document type given at
 * construction. makeDocument is the single entry point. It loads the customer and the note's
 * lines, which fills the shared vtotales and taxTotal maps and the totalINCBolsa field, then
 * hashes a string built from those totals into the CUDE. For annul and object types it inserts the
 * note record first, then references the original invoice and passes the JAXB tree to
 * generateCreditNoteXMLFile, which persists the hash, relabels the XML and signs it. Every query
 * runs on the single pooled connection held in conn, and getQRCUFE reads fields that makeDocument
 * sets, so it only has meaning after makeDocument has run.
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
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.CreditNoteLineType;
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
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.CreditNoteTypeCodeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.CreditedQuantityType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.CustomizationIDType;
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
import oasis.names.specification.ubl.schema.xsd.creditnote_2.CreditNoteType;
import oasis.names.specification.ubl.schema.xsd.creditnote_2.ObjectFactory;

import org.jdom.Element;
import org.w3c.dom.Document;

import server.businessrules.CacheKeys;
import server.businessrules.LNDocuments;
import server.database.connection.ConnectionsPool;
import server.database.sql.LinkingCache;
import server.database.sql.QueryRunner;
import server.database.sql.SQLBadArgumentsException;
import server.database.sql.SQLNotFoundException;

/**
 * Each instance carries the state of one credit note. vtotales and taxTotal are filled but never
 * cleared, so a second makeDocument call on the same instance would add to the per-rate sums
 * already stored in taxTotal.
 */
public class AnnulCreditNote {
  /**
   * Document type codes. makeDocument branches on ANNUL_INVOICE_CREDIT_NOTE (4), RETURN_INVOICE
   * (5) and OBJECT_INVOICE_CREDIT_NOTE (6). generateCreditNoteXMLFile files any type other than 5
   * and 6 under the AnnulInvoice folder.
   */
  private static final int ELECTRONIC_INVOICE = 1;
  private static final int DEBIT_NOTE = 2;
  private static final int CREDIT_NOTE = 3;
  private static final int ANNUL_INVOICE_CREDIT_NOTE = 4;
  private static final int RETURN_INVOICE = 5;
  private static final int OBJECT_INVOICE_CREDIT_NOTE = 6;
  private static final int CONTINGENCY_INVOICE = 7;
  /**
   * getQRCUFE compares id_tipo_ambiente with AMBIENTE_HABILITACION to choose between two QR lookup
   * addresses. Any other value takes the second address.
   */
  private static final int AMBIENTE_HABILITACION = 2;
  private static final int AMBIENTE_PRODUCCION = 1;
  /**
   * formaPago(int, int) writes the TIPO_* values into the PaymentMeans ID and the PAGO_* values
   * into the PaymentMeansCode, both as decimal strings.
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
   * Currency ID attached to the amounts that are built from this field. Some amounts in this class
   * set "COP" directly instead.
   */
  private String _MONEDA = "COP";
  /**
   * Chooses the note number source, the note texts, the response code, the invoice lookup query,
   * the database insert path and the output folder.
   */
  private int type_document;
  private Date date;
  private Hashtable<String, String> cliente;
  /**
   * Holds the keys subtotal, descuento, base, base_excluida, taxableAmount, iva, inc, ica, total,
   * totalsinret and articulos. listProductosExcluidos writes them first and
   * listProductosCreditNote then overwrites them; totalizarAnulacionNotaCredito can also set them.
   * makeDocument, MonetaryTotal, SaveCUFE and getQRCUFE read them, and each read unboxes with
   * doubleValue, so a missing key throws NullPointerException.
   */
  private Hashtable<String, Double> vtotales = new Hashtable<String, Double>();
  /**
   * Keyed by the line's IVA percent rescaled to two decimals, so "19" becomes "19.00". Each value
   * holds the running base and tax for that rate, which totalIVAS turns into tax subtotals.
   */
  private Hashtable<String, TaxTotal> taxTotal = new Hashtable<String, TaxTotal>();
  /**
   * The note date as yyyyMMddHHmmss. makeDocument sets it and getQRCUFE emits it as fecfac.
   */
  private String fecfac;
  private Connection conn;
  private String idTransaction;
  /**
   * The issue time text with zone offset. makeDocument sets it once so that the CUDE input, the
   * IssueTime and getQRCUFE's horfac all carry exactly the same characters.
   */
  private String gTimeFormatted;
  /**
   * pin through id_registro_software are loaded from the SCSDE0008 row in makeDocument. They feed
   * the CUDE string, the header extension, the supplier party, SaveCUFE and signing.
   */
  private String pin;
  private String idUsuario;
  private String id_registro_software;
  private String id_software_dian;
  private int id_tipo_ambiente;
  private String urlAmbiente;
  private String codigoOR;
  private String descripcionOR;
  /**
   * insertCreditNoteOnDB sets this to the transaction key, and the SCSDE0006 or SCSDE0011
   * ndocumento column then replaces it. For returns it is the transaction key. SignedDocument
   * receives it.
   */
  private String ndocument_db;
  /**
   * The note number. It starts the CUDE string, becomes the note ID and getQRCUFE's numfac, and is
   * what generateCreditNoteXMLFile trims for the annul and object types.
   */
  private String consecutivenc;
  /**
   * makeDocument first holds the plain concatenated fields here and then replaces them with the
   * Crypto.toSha384 result. Every later reader sees the hashed form.
   */
  private String CUDE;
  private String bd;
  /**
   * Read from CacheKeys in insertCreditNoteOnDB and inserted by saveObjectDocument. The later call
   * clears the cache, so the value must be captured here first.
   */
  private String conceptObject;
  private String codigo_tipo;
  private String consecutive;
  /**
   * Subtracted only from vtotales "total" and not from "totalsinret". The CUDE uses totalsinret,
   * while getQRCUFE uses total.
   */
  private double totalRet;
  /**
   * Set by incBolsaList, which runs inside listProductosCreditNote before that method reads this
   * field. It is added to subtotal, total and totalsinret there, and to vbase in makeDocument.
   */
  private double totalINCBolsa;

  /**
   * Only stores the inputs and takes conn from ConnectionsPool for bd; no query runs until
   * makeDocument. codigo_tipo and consecutive are the lookup arguments for the referenced invoice.
   * For RETURN_INVOICE their concatenation is also the note number.
   */
  public AnnulCreditNote(String bd, String idTransaction, int type_document, Date date,
      String codigo_tipo, String consecutive, String idUsuario) {
    this.bd = bd;
    this.idTransaction = idTransaction;
    this.date = date;
    this.type_document = type_document;
    this.codigo_tipo = codigo_tipo;
    this.consecutive = consecutive;
    this.idUsuario = idUsuario;
    this.conn = ConnectionsPool.getConnection(bd);
  }

  /**
   * Método principal de la clase AnnulCreditNote que genera y firma la nota de crédito electrónica
   * en formato UBL 2.1. Carga el ndocumento de la transacción, lee la información del cliente y los
   * datos del software DIAN, y construye la estructura XML de la nota de crédito. Calcula los
   * totales (base gravada, IVA, INC, ICA y total), genera el CUDE, construye las extensiones UBL,
   * carga los productos de la nota de crédito, la referencia a la factura, las formas de pago y los
   * impuestos totales. Finalmente genera el archivo XML, lo firma digitalmente y registra un
   * mensaje en la consola con el tiempo de generación del documento.
   */
  public void makeDocument() throws KeyStoreException, UnsupportedOperationException, JAXBException,
      SQLException, SQLNotFoundException, SQLBadArgumentsException,
      ParserConfigurationException, TransformerException, IOException,
      DatatypeConfigurationException, SOAPException, SendDianException, Exception {

    // inicializar time de creacion de creditNote
    Calendar calendar = Calendar.getInstance();
    // Start time for the elapsed-milliseconds message printed at the end of makeDocument.
    long init = calendar.getTimeInMillis();
    CreditNoteType creditNoteType = new CreditNoteType();
    UBLExtensionsType valueUBLExtensions = new UBLExtensionsType();
    IssueDateType creditNoteDate = new IssueDateType();
    String FORMATER = "yyyy-MM-dd";
    DateFormat format = new SimpleDateFormat(FORMATER);
    // Formatting date as yyyy-MM-dd before parsing gives an XML date with no time part and no
    // zone, which is used as IssueDate.
    XMLGregorianCalendar gDateFormatted =
        DatatypeFactory.newInstance().newXMLGregorianCalendar(format.format(date));
    creditNoteDate.setValue(gDateFormatted);
    IssueTimeType creditNoteTime = new IssueTimeType();
    FORMATER = "HH:mm:ssXXX";
    format = new SimpleDateFormat(FORMATER);
    // The XXX pattern appends the zone offset with a colon, so 10:15:00 at offset -05:00 becomes
    // "10:15:00-05:00". This text is kept in a field so that other steps can reuse it unchanged.
    gTimeFormatted = format.format(date);
    creditNoteTime.setValue(gTimeFormatted);
    // The transaction's first key serves as the source document number. It keys the customer
    // lookup, the product queries and, for returns, ndocument_db.
    String ndocumento = LNDocuments.LNTransaction().getKey(0);
    System.out.println("idDocumento desde facturacion electroncia: " + codigo_tipo);
    System.out.println("consecutive desde facturacion electroncia: " + consecutive);

    // The customer must be loaded before the line builders run, because every line's
    // information-content party copies the customer's nit, dv and schemeID from cliente.
    InfoCliente infoCliente = new InfoCliente(bd, ndocumento);
    cliente = infoCliente.loadCliente();
    // Line building has to come before any totals are read. It is the step that fills vtotales,
    // the per-rate taxTotal map and totalINCBolsa, which the following lines unbox.
    creditNoteType.getCreditNoteLine().addAll(listProductosCreditNote(ndocumento));

    // Totalizar Factura
    // SUMA LOS CAMPOS GRABADOS Y EXENTOS
    double vbase = vtotales.get("base").doubleValue() + vtotales.get("base_excluida").doubleValue()
        + totalINCBolsa;
    // Trace with only taxed lines, netting 100 and 200 with IVA 19 and 38 and no bag line. base is
    // 300, base_excluida is 0 and totalINCBolsa is 0, so vbase rounds to 300.00. iva is 57.00 and
    // totalsinret is 357.00.
    BigDecimal bdbase = new BigDecimal(vbase);
    bdbase = bdbase.setScale(2, RoundingMode.HALF_UP);
    double iva = vtotales.get("iva").doubleValue();
    BigDecimal bdiva = new BigDecimal(iva);
    bdiva = bdiva.setScale(2, RoundingMode.HALF_UP);
    System.out.println("iva: " + bdiva);
    double inc = vtotales.get("inc").doubleValue();
    BigDecimal bdinc = new BigDecimal(inc);
    bdinc = bdinc.setScale(2, RoundingMode.HALF_UP);
    System.out.println("inc: " + bdinc);
    double ica = vtotales.get("ica").doubleValue();
    BigDecimal bdica = new BigDecimal(ica);
    bdica = bdica.setScale(2, RoundingMode.HALF_UP);
    System.out.println("ica: " + bdica);
    double vtotal = vtotales.get("totalsinret").doubleValue();
    BigDecimal bdtotal = new BigDecimal(vtotal);
    bdtotal = bdtotal.setScale(2, RoundingMode.HALF_UP);

    SimpleDateFormat ft = new SimpleDateFormat("yyyyMMddHHmmss");
    fecfac = ft.format(date);

    // FALTA LO DE RECARGAR LA BASE DE DATOS LA INFORMACION CUDE, CUFE NO SE SI LUEGO ES NECESARIO
    // Especificacion de software Dian
    QueryRunner RQdata3 = new QueryRunner(bd, "SCSDE0008");
    ResultSet RSdata3 = RQdata3.ejecutarMTSELECT(conn);

    // Only the first row is read. Its pin, software identifiers, environment id and URL, and
    // obligation code configure the CUDE, the headers, the supplier party and signing.
    RSdata3.next();
    pin = RSdata3.getString("pin");
    id_software_dian = RSdata3.getString("identificador_software_dian");
    id_tipo_ambiente = RSdata3.getInt("id_tipo_ambiente");
    urlAmbiente = RSdata3.getString("url_ambiente");
    codigoOR = RSdata3.getString("codigo_obligacion_responsabilidad");
    descripcionOR = RSdata3.getString("descripcion_obligacion_responsabilidad");
    id_registro_software = RSdata3.getString("id_registro_software");

    RSdata3.close();

    // Generando CUDE
    QueryRunner RQdata = null;
    ResultSet RSdata = null;

    IDType creditNoteID = new IDType();
    UUIDType creditNoteUUID = new UUIDType();
    creditNoteUUID.setSchemeName("CUDE-SHA384");
    creditNoteType.setUUID(creditNoteUUID);
    String prefijonc = null;

    // Chooses how the note number is obtained. Annul and object notes are inserted first and then
    // read back, while returns build the number from the constructor arguments. For any other
    // type, creditNoteID gets no value and consecutivenc stays null.
    if (type_document == ANNUL_INVOICE_CREDIT_NOTE) {
      // notacredito post anulacion siempre va a generar el siguiente consecutivo de notas credito

      // insertando registro para la nota credito
      insertCreditNoteOnDB(date);


      // This lookup, keyed by codigo_tipo, runs after the insert. It supplies the prefijo, numero
      // and ndocumento that become the note's prefix, ID and stored document key, replacing the
      // value insertCreditNoteOnDB put in ndocument_db.
      RQdata = new QueryRunner(bd, "SCSDE0006", new String[] {codigo_tipo});
      RSdata = RQdata.ejecutarMTSELECT(conn);
      RSdata.next();
      // prefijonc is set only on this branch. Object and return notes pass null to
      // InfoCliente.getCliente and InfoEmpresa.getEmpresa.
      prefijonc = RSdata.getString("prefijo");
      consecutivenc = RSdata.getString("numero");
      ndocument_db = RSdata.getString("ndocumento");
      RSdata.close();

      creditNoteID.setValue(consecutivenc);
    } else if (type_document == OBJECT_INVOICE_CREDIT_NOTE) {
      // insertando registro para la nota credito
      insertCreditNoteOnDB(date);

      RQdata = new QueryRunner(bd, "SCSDE0011", new String[] {codigo_tipo});
      RSdata = RQdata.ejecutarMTSELECT(conn);
      RSdata.next();
      consecutivenc = RSdata.getString("numero");
      ndocument_db = RSdata.getString("ndocumento");
      RSdata.close();

      creditNoteID.setValue(consecutivenc);
    } else if (type_document == RETURN_INVOICE) {
      // Returns insert no record here. The document key is the transaction's key, and the note
      // number joins codigo_tipo and consecutive, so "NC" and "15" give "NC15".
      ndocument_db = ndocumento;
      consecutivenc = codigo_tipo + consecutive;
      creditNoteID.setValue(codigo_tipo + consecutive);
    }

    LineCountNumericType lineCountNumeric = new LineCountNumericType();
    double articulos = vtotales.get("articulos").doubleValue();
    BigDecimal bdarticulos = new BigDecimal(articulos);
    // articulos is the number of lines in the note. Rounding at scale 0 turns 5.0 into the integer
    // count 5 for LineCountNumeric.
    bdarticulos = bdarticulos.setScale(0, RoundingMode.HALF_UP);
    lineCountNumeric.setValue(bdarticulos);
    creditNoteType.setLineCountNumeric(lineCountNumeric);
    creditNoteType.setAccountingCustomerParty(infoCliente.getCliente(prefijonc));

    SimpleDateFormat ftcufe = new SimpleDateFormat("yyyy-MM-dd");
    String fechacufe = ftcufe.format(date);
    // The fields are joined in a fixed order with the literals "01", "04" and "03" between the
    // amounts. With the trace above, the middle reads "300.00 01 57.00 04 0.00 03 0.00 357.00",
    // followed by the company NIT, the customer nit, the pin and the environment id.
    CUDE = consecutivenc + " " + fechacufe + " " + gTimeFormatted + " " + bdbase
        + " 01 " + bdiva + " 04 " + bdinc + " 03 " + bdica + " " + bdtotal + " "
        + LinkingCache.getNit(bd) + " " + cliente.get("nit") + " " + pin + " " + id_tipo_ambiente;

    System.out.println("CUDE: " + CUDE);
    // All whitespace is removed, including any inside individual fields such as a NIT. The trace
    // fragment becomes "300.000157.0004 0.0003…" with no spaces at all.
    CUDE = CUDE.replaceAll("\\s+", "");
    System.out.println("CUFE REPLACE: " + CUDE);

    // The collapsed string is stored as a Note before hashing replaces CUDE. This Note therefore
    // carries the plain input, not the hash.
    NoteType notacufe = new NoteType();
    notacufe.setValue(CUDE);
    creditNoteType.getNote().add(notacufe);

    // From here on CUDE holds the hashed value. The UUID, the header extension, SaveCUFE,
    // getQRCUFE and the signing step all use this form.
    CUDE = Crypto.toSha384(CUDE);
    System.out.println("Sha384: " + CUDE);

    // The scheme ID is the environment id written as text, so id_tipo_ambiente 2 gives "2".
    // ProfileExecutionID below carries the same value.
    creditNoteUUID.setSchemeID("" + id_tipo_ambiente);
    creditNoteUUID.setValue(CUDE);

    // Extension para CUFE -- AGREGAR BASE 64 DEL QR
    SimpleDateFormat ftqr = new SimpleDateFormat("yyyy-MM-dd");
    // Uses the same yyyy-MM-dd pattern as fechacufe. It is passed to HeadersNote together with the
    // hashed CUDE.
    String fechaqr = ftqr.format(date);

    UBLVersionIDType ublVersion = new UBLVersionIDType();
    ublVersion.setValue("UBL 2.1");
    creditNoteType.setUBLVersionID(ublVersion);

    CustomizationIDType customId = new CustomizationIDType();
    // The customization ID, the profile text and the type code "91" set below are fixed literals
    // for every type_document.
    customId.setValue("20");
    creditNoteType.setCustomizationID(customId);

    ProfileIDType versionDian = new ProfileIDType();
    versionDian.setValue("DIAN 2.1: Nota Crédito de Factura Electrónica de Venta");
    creditNoteType.setProfileID(versionDian);

    // The extensions object is attached while still empty. Its extension list is the JAXB live
    // list, so the header and signing extensions added further down appear in the output.
    creditNoteType.setUBLExtensions(valueUBLExtensions);
    ProfileExecutionIDType profileExcecutionID = new ProfileExecutionIDType();
    profileExcecutionID.setValue(String.valueOf(id_tipo_ambiente));
    creditNoteType.setProfileExecutionID(profileExcecutionID);

    CreditNoteTypeCodeType creditNoteTypeCode = new CreditNoteTypeCodeType();
    creditNoteTypeCode.setValue("91");
    creditNoteType.setCreditNoteTypeCode(creditNoteTypeCode);

    // Extension para CUFE -- AGREGAR BASE 64 DEL QR
    valueUBLExtensions.getUBLExtension()
        .add(HeadersNote.getHeaders(bd, id_software_dian, pin, consecutivenc, cliente.get("nit"),
            fechaqr, bdtotal, CUDE));
    // The header extension receives the hashed CUDE and bdtotal, which comes from totalsinret, so
    // it has to follow the hashing step. The ElementsForSigned extension is added second and keeps
    // that position in the XML.
    valueUBLExtensions.getUBLExtension().add(ElementsForSigned.getElement(date));

    creditNoteType.setID(creditNoteID);

    creditNoteType.setIssueDate(creditNoteDate);
    creditNoteType.setIssueTime(creditNoteTime);
    FORMATER = "yyyyMMddHHmmss";
    format = new SimpleDateFormat(FORMATER);
    fecfac = format.format(date);

    // Each handled type gets one descriptive note. For an unhandled type the Note is still added
    // but has no value.
    NoteType nota1 = new NoteType();
    if (type_document == ANNUL_INVOICE_CREDIT_NOTE) {
      nota1.setValue("Anulacion Factura");
    }
    if (type_document == OBJECT_INVOICE_CREDIT_NOTE) {
      nota1.setValue("Factura Objetada por el cliente");
    } else if (type_document == RETURN_INVOICE) {
      nota1.setValue("Devolucion en venta");
    }

    creditNoteType.getNote().add(nota1);

    DocumentCurrencyCodeType documentCurrency = new DocumentCurrencyCodeType();
    documentCurrency.setValue("COP");
    creditNoteType.setDocumentCurrencyCode(documentCurrency);

    // DiscrepancyResponseType
    ResponseType discrepancyResponse = new ResponseType();
    ReferenceIDType referenceID = new ReferenceIDType();
    DescriptionType descripcionResponse = new DescriptionType();
    discrepancyResponse.setReferenceID(referenceID);

    // ResponseCode
    ResponseCodeType responseCode = new ResponseCodeType();
    // Annulment uses response code "2" with the annulment texts, while returns and objections
    // share code "1". For other types an empty ResponseCode is attached.
    if (type_document == ANNUL_INVOICE_CREDIT_NOTE) {
      responseCode.setListName("Anulacion Factura Electronica");
      responseCode.setListSchemeURI(
          "http://www.dian.gov.co/micrositios/fac_electronica/documentos/Anexo_Tecnico_001_Formatos_de_los_Documentos_XML_de_Facturacion_Electron.pdf");
      responseCode.setName("2:= anulación de la factura electrónica");
      responseCode.setValue("2");
      descripcionResponse.setValue("Factura anulada");
    } else if (type_document == RETURN_INVOICE || type_document == OBJECT_INVOICE_CREDIT_NOTE) {

      responseCode
          .setListName("Devolución de parte de los bienes; no aceptación de partes del servicio");
      responseCode.setListSchemeURI(
          "http://www.dian.gov.co/micrositios/fac_electronica/documentos/Anexo_Tecnico_001_Formatos_de_los_Documentos_XML_de_Facturacion_Electron.pdf");
      responseCode
          .setName("1:= Devolución de parte de los bienes; no aceptación de partes del servicio");
      responseCode.setValue("1");
      descripcionResponse.setValue("Devolución en venta de factura electronica");
    }

    discrepancyResponse.setResponseCode(responseCode);
    discrepancyResponse.getDescription().add(descripcionResponse);

    creditNoteType.getDiscrepancyResponse().add(discrepancyResponse);

    // DOCUMENTO DE REFERENCIA
    BillingReferenceType billingReference = new BillingReferenceType();
    DocumentReferenceType referenceDocument = new DocumentReferenceType();
    IDType idDocumentReference = new IDType();
    UUIDType uuidDocumentReference = new UUIDType();
    uuidDocumentReference.setSchemeName("CUFE-SHA384");

    String fecha_factura = null;
    // Annul and object notes look up the original invoice with SCSDE0009, keyed by codigo_tipo and
    // consecutive. The payment means are read from that invoice's own ndocumento, and a null
    // prefijo becomes an empty string.
    if (type_document == ANNUL_INVOICE_CREDIT_NOTE
        || type_document == OBJECT_INVOICE_CREDIT_NOTE) {

      RQdata = new QueryRunner(bd, "SCSDE0009", new String[] {codigo_tipo, consecutive});
      RSdata = RQdata.ejecutarMTSELECT(conn);
      String prefijo = "";
      if (RSdata.next()) {
        String ndocumento_fe = RSdata.getString("ndocumento");

        fecha_factura = RSdata.getString("fecha");
        prefijo = RSdata.getString("prefijo");
        if (prefijo == null)
          prefijo = "";

        // FORMAS DE PAGO PERSONALIZADA

        creditNoteType.getPaymentMeans().addAll(formaPago(ndocumento_fe));
      }
      idDocumentReference.setSchemeName("Numero de la factura a anular");
      // The reference joins the invoice prefix and consecutive, so prefix "FE" and consecutive
      // "120" give "FE120". The same value goes into the discrepancy response's referenceID.
      idDocumentReference.setValue(prefijo + consecutive);
      referenceID.setValue(prefijo + consecutive);

      // The original invoice's cufe is read from the same row and becomes the referenced
      // document's UUID.
      String CUFE = RSdata.getString("cufe");
      uuidDocumentReference.setValue(CUFE);
      RSdata.close();
    } else if (type_document == RETURN_INVOICE) {
      // Returns use SCSDE0017 and take the referenced number from its numero column rather than
      // from consecutive. This branch sets no discrepancy referenceID and adds no payment means.
      RQdata = new QueryRunner(bd, "SCSDE0017", new String[] {codigo_tipo, consecutive});
      RSdata = RQdata.ejecutarMTSELECT(conn);
      String prefijo = "";
      if (RSdata.next()) {
        fecha_factura = RSdata.getString("fecha");
        prefijo = RSdata.getString("prefijo");
        System.out.println("prefijo retornado por devolucion en venta: " + prefijo);
        if (prefijo == null)
          prefijo = "";
      }

      idDocumentReference.setSchemeName("Numero de la factura afectada");
      // A null prefijo becomes an empty string, as on the annul branch, before it is joined with
      // numero.
      idDocumentReference.setValue(prefijo + RSdata.getString("numero"));

      String CUFE = RSdata.getString("cufe");
      uuidDocumentReference.setValue(CUFE);
      RSdata.close();
    }

    // ##Fecha del Documento asociado
    IssueDateType invoiceIssueDate = new IssueDateType();
    // fecha_factura comes from the invoice lookup and must be text that the datatype factory can
    // parse as an XML date or dateTime.
    XMLGregorianCalendar ginvoiceIssueDate =
        DatatypeFactory.newInstance().newXMLGregorianCalendar(fecha_factura);

    System.out.println("+++++++++++++------issueDateFac: " + ginvoiceIssueDate);

    invoiceIssueDate.setValue(ginvoiceIssueDate);

    referenceDocument.setID(idDocumentReference);
    referenceDocument.setUUID(uuidDocumentReference);
    referenceDocument.setIssueDate(invoiceIssueDate);
    billingReference.setInvoiceDocumentReference(referenceDocument);
    creditNoteType.getBillingReference().add(billingReference);

    // The supplier party uses prefijonc and the obligation code from SCSDE0008, and the tax
    // representative is derived from cliente. The legal monetary totals from vtotales and the
    // per-rate IVA totals from totalIVAS are attached next, both reading the maps that
    // listProductosCreditNote finished filling.
    InfoEmpresa empresa = new InfoEmpresa(bd);
    creditNoteType.setAccountingSupplierParty(empresa.getEmpresa(prefijonc, codigoOR));
    creditNoteType.setTaxRepresentativeParty(DescargaDocumentos.getNitDescarga(cliente));
    System.out.println("ndocumento para notas credito: " + ndocumento);
    // Adicionando Totales Monetarios
    creditNoteType.setLegalMonetaryTotal(MonetaryTotal.getTotales(vtotales, _MONEDA));
    // IVA
    creditNoteType.getTaxTotal().addAll(totalIVAS());

    ObjectFactory objectFactory = new ObjectFactory();
    JAXBElement<CreditNoteType> je = objectFactory.createCreditNote(creditNoteType);

    // Annul and object notes pass consecutivenc, which generateCreditNoteXMLFile then trims by
    // three characters. Returns pass the constructor's consecutive unchanged.
    if (type_document == ANNUL_INVOICE_CREDIT_NOTE
        || type_document == OBJECT_INVOICE_CREDIT_NOTE) {
      generateCreditNoteXMLFile(je, date, consecutivenc);
    } else if (type_document == RETURN_INVOICE) {
      System.out.println("consecutivo antes de marshal: " + consecutive);
      generateCreditNoteXMLFile(je, date, consecutive);
    }

    // Together with init, gives the total build, save and sign time in the console message.
    Calendar calendar2 = Calendar.getInstance();
    long end = calendar2.getTimeInMillis();

    System.out.print(
        "Documento electronico generado en " + (end - init) + " milisegundos\n");

  }

  /**
   * Returns one PaymentMeans for each positive payment total, in the fixed order cash, credit
   * card, cheque, deposit, transfer, debit card, credit. For example, efectivo 50000 and cxc 20000
   * give ID "1" with code "10", then ID "2" with code "30" and a due date. When all totals are
   * zero the list is empty.
   */
  private ArrayList<PaymentMeansType> formaPago(String documento)
      throws SQLNotFoundException, SQLBadArgumentsException, SQLException, ParseException {
    ArrayList<PaymentMeansType> listaFormaPago = new ArrayList<PaymentMeansType>();

    // PRIMERO SUMAR LOS EFECTIVOS, TDEBITOS...
    QueryRunner RQdata = new QueryRunner(bd, "SCSDE0029", new String[] {documento});
    ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);
    // Only the first row is read. JDBC getDouble returns 0 for SQL NULL, so a missing sum adds no
    // payment means.
    RSdata.next();

    double efectivo = RSdata.getDouble("efectivo");
    double tcredito = RSdata.getDouble("tcredito");
    double cheque = RSdata.getDouble("cheque");
    double consignacion = RSdata.getDouble("consignacion");
    double traslado = RSdata.getDouble("traslado");
    double tdebito = RSdata.getDouble("tdebito");
    double cxc = RSdata.getDouble("cxc");
    RSdata.close();

    // AGREGANDO LAS FORMAS DE PAGOS ENCONTRADAS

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
    if (cxc > 0) {
      // The credit portion gets its due date from the first SCSDE0022 row. The vencimiento text is
      // set directly, without reformatting.
      PaymentMeansType formaPago = formaPago(TIPO_CREDITO, PAGO_CREDITO);

      // anadiendo fecha de vencimiento en cxc
      RQdata = new QueryRunner(bd, "SCSDE0022", new String[] {documento});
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
   * Método con propósito de construir la forma de pago asociada a una factura a partir del tipo de
   * pago y del código del medio de pago.
   */
  private PaymentMeansType formaPago(int tipopago, int pago) {
    // Both arguments are written as decimal strings, so (TIPO_CONTADO, PAGO_EFECTIVO) gives ID "1"
    // and code "10".
    PaymentMeansType formaPago = new PaymentMeansType();
    IDType tipo = new IDType();
    tipo.setValue("" + tipopago);
    formaPago.setID(tipo);
    PaymentMeansCodeType paymentMeansCode = new PaymentMeansCodeType();
    paymentMeansCode.setValue("" + pago);
    formaPago.setPaymentMeansCode(paymentMeansCode);
    return formaPago;
  }

  /**
   * Método con propósito de retornar una lista con los porcentajes pertenecientes al IVA, así como
   * su base gravable y los valores totales correspondientes.
   */
  private List<TaxTotalType> totalIVAS() {
    System.out.println("--------------------------------");
    // Hashtable enumeration order is unspecified, so the order of the tax subtotals in the output
    // can differ from one run to the next.
    Enumeration<String> porcentajes = taxTotal.keys();
    List<TaxTotalType> totalImpuestos = new ArrayList<TaxTotalType>();
    TaxTotalType totalIVA = new TaxTotalType();
    TaxAmountType valorIVA = new TaxAmountType();
    valorIVA.setCurrencyID(_MONEDA);
    double viva = 0.0;
    boolean tarifas = false;
    while (porcentajes.hasMoreElements()) {
      tarifas = true;
      String siva = porcentajes.nextElement();
      System.out.println("portentaje: " + siva);
      TaxAmountType svalorIVA = new TaxAmountType();
      svalorIVA.setCurrencyID(_MONEDA);
      BigDecimal bdpiva = new BigDecimal(siva);
      bdpiva = bdpiva.setScale(2, RoundingMode.HALF_UP);
      // Rescaling the key is idempotent for keys stored as two-decimal strings: "19.00" stays
      // "19.00", so the lookup finds the entry that listProductosCreditNote stored.
      TaxTotal totalImp = taxTotal.get(bdpiva.toString());
      double sviva = totalImp.getIva();
      // Unrounded per-rate amounts are summed and rounded once after the loop. Rates 19.00 with 57
      // and 5.00 with 10 give a total of 67.00.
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

      // ROUND SESSION
      RoundingAmountType redondeo = new RoundingAmountType();
      redondeo.setCurrencyID("COP");
      BigDecimal bdround = new BigDecimal(0);
      bdround = bdround.setScale(2, RoundingMode.HALF_UP);
      redondeo.setValue(bdround);

      // A 0.00 rounding amount is set on the single shared total, once per loop pass and always
      // with the same value.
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

    // totaliza iva solo si hay tarifas
    if (tarifas) {
      // The total is added only when at least one rate exists. With no taxed lines the method
      // returns an empty list and no IVA TaxTotal is emitted.
      totalImpuestos.add(totalIVA);
    }

    return totalImpuestos;

  }

  /**
   * Método con propósito de retornar una lista con los productos o servicios agregados a la factura
   * y generar la estructura de dichos productos.
   */
  private List<CreditNoteLineType> listProductosCreditNote(String ndocumento)
      throws SQLNotFoundException, SQLBadArgumentsException, SQLException {
    // Builds one line per SCSDE0003 row, numbered from 1, then appends the lines from
    // listProductosExcluidos and rewrites vtotales from both parts. Each row also adds its net
    // amount and IVA to the per-rate entries in taxTotal.
    List<CreditNoteLineType> listProductos = new ArrayList<CreditNoteLineType>();

    // Traer informacion factura
    QueryRunner RQdata = new QueryRunner(bd, "SCSDE0003", new String[] {ndocumento});
    ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);
    double tsubtotal = 0.0;
    double tdescuento = 0.0;
    double tbase = 0.0;
    double tiva = 0.0;
    int line = 1;
    ResultSetMetaData rsmd = RSdata.getMetaData();
    int columnsNumber = rsmd.getColumnCount();
    while (RSdata.next()) { // Recorriendo productos

      CreditNoteLineType productos = new CreditNoteLineType();

      // ID Linea de la Notacredito
      IDType IDp1 = new IDType();
      // The post-increment gives the first row ID "1" and leaves line one past the last ID used.
      IDp1.setValue(String.valueOf(line++));
      productos.setID(IDp1);

      // Cantidad
      CreditedQuantityType cant1 = new CreditedQuantityType();
      cant1.setUnitCode("NIU");
      // cant is parsed from text, so the column must contain a plain numeric string such as "2" or
      // "1.5".
      cant1.setValue(new BigDecimal(RSdata.getString("cant")));
      productos.setCreditedQuantity(cant1);

      // Valor Total Producto
      LineExtensionAmountType valorBase1 = new LineExtensionAmountType();
      valorBase1.setCurrencyID(_MONEDA);
      // neto is both the line extension amount and the taxable base of the line's IVA subtotal,
      // and it is summed into tsubtotal and tbase.
      BigDecimal dvalorBase1 = new BigDecimal(RSdata.getDouble("neto"));
      dvalorBase1 = dvalorBase1.setScale(2, RoundingMode.HALF_UP);
      valorBase1.setValue(dvalorBase1);
      productos.setLineExtensionAmount(valorBase1);
      tsubtotal += dvalorBase1.doubleValue();

      // ItemType
      ItemType item1 = new ItemType();

      // Datos Item
      DescriptionType descripcionPpal = new DescriptionType();
      descripcionPpal.setValue(RSdata.getString("descripcion"));
      item1.getDescription().add(descripcionPpal);


      // Codigo del Producto
      ItemIdentificationType idItem = new ItemIdentificationType();
      IDType codId = new IDType();
      codId.setValue(RSdata.getString("codigo").trim());
      idItem.setID(codId);
      codId.setSchemeID("999"); // FALTA CONSULTA DEL CODIGO DE PROVEEDOR Y DEL TIPO DE ID DEL
                                // PROVEEDOR
      item1.setStandardItemIdentification(idItem);

      /**
       * CALCULO DEL IMPUESTO POR CADA ITEM
       */

      // VIVA SIEMPRE REALIZA CALCULO
      double diva = RSdata.getDouble("viva");
      // The unrounded viva is added to tiva, and the rounded copy is used only in this line's XML.
      // The note totals therefore add up raw values.
      BigDecimal bdiva = new BigDecimal(diva);
      bdiva = bdiva.setScale(2, RoundingMode.HALF_UP);
      tiva += diva;

      double dbase = RSdata.getDouble("neto");
      BigDecimal bdbase = new BigDecimal(dbase);
      bdbase = bdbase.setScale(2, RoundingMode.HALF_UP);
      tbase += dbase;
      // iva,inc e ica DEl PER PRODUCT
      TaxTotalType impuestos = new TaxTotalType();
      TaxAmountType iva = new TaxAmountType();
      iva.setValue(bdiva);
      iva.setCurrencyID(_MONEDA);
      // IVA A NIVEL DE linea IVA
      impuestos.setTaxAmount(iva);
      TaxSubtotalType baseImpuesto = new TaxSubtotalType();
      TaxableAmountType base = new TaxableAmountType();
      base.setValue(bdbase);
      base.setCurrencyID(_MONEDA);
      baseImpuesto.setTaxableAmount(base);
      TaxAmountType viva = new TaxAmountType();
      viva.setValue(bdiva);
      viva.setCurrencyID(_MONEDA);
      baseImpuesto.setTaxAmount(viva);
      TaxCategoryType taxCategory = new TaxCategoryType();
      PercentType piva = new PercentType();
      String siva = RSdata.getString("piva");
      BigDecimal bdpiva = new BigDecimal(siva);
      bdpiva = bdpiva.setScale(2, RoundingMode.HALF_UP);
      piva.setValue(bdpiva);
      taxCategory.setPercent(piva);
      impuestos.getTaxSubtotal().add(baseImpuesto);
      productos.getTaxTotal().add(impuestos);

      // Accumulates per rate, replacing the entry each time. Two lines at piva "19" with 100/19
      // and 200/38 leave the entry at base 300 and iva 57.
      TaxTotal atotales = taxTotal.get(bdpiva.toString());

      double nbase = (atotales == null ? 0.0 : atotales.getBase()) + dbase;
      double niva = (atotales == null ? 0.0 : atotales.getIva()) + diva;
      System.out.println(
          "ingresando valores de impuestos: porcentaje: " + siva + " base " + nbase + " niva "
              + niva);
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


      // Otra Informacion del Item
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

      // Referencia
      String referencia = RSdata.getString("referencia");
      if (referencia != null) {
        ItemIdentificationType idReferencia = new ItemIdentificationType();
        IDType codRef = new IDType();
        codRef.setSchemeName("referencia");
        codRef.setValue(referencia);
        idReferencia.setID(codRef);
        item1.getAdditionalItemIdentification().add(idReferencia);
      }

      // Campos Adicionales
      for (int i = 13; i <= columnsNumber; i++) {
        // Every column from the 13th to the last becomes an additional item property named after
        // the column. A query that returns 12 or fewer columns adds none.
        ItemPropertyType add5 = new ItemPropertyType();
        NameType nameAddItem = new NameType();
        nameAddItem.setValue(rsmd.getColumnName(i));
        add5.setName(nameAddItem);
        ValueType data = new ValueType();
        data.setValue(RSdata.getString(i));
        add5.setValue(data);
        item1.getAdditionalItemProperty().add(add5);
      }

      PriceType precio = new PriceType();
      PriceAmountType priceAmount = new PriceAmountType();
      double pventa = RSdata.getDouble("pventa");
      BigDecimal bdpventa = new BigDecimal(pventa);
      bdpventa = bdpventa.setScale(2, RoundingMode.HALF_UP);
      priceAmount.setValue(bdpventa);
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
      precio1.setCurrencyID(_MONEDA);
      precioItem1.setPriceAmount(precio1);

      // This replaces the Price set above. The emitted Price carries the unit price together with
      // a base quantity equal to the credited quantity.
      productos.setPrice(precioItem1);

      productos.setItem(item1);
      listProductos.add(productos);

    }


    /**
     * ADICIONANDO PRODUCTOS EXENTOS
     */

    List<CreditNoteLineType> productosExcluidos =
        listProductosExcluidos(ndocumento, listProductos.size());

    // AQUI SOBREESCRIBO LOS TOTALES DADO QUE SE VAN A SUMAR LOS DE LOS PRODUCTOS EXENTOS

    // totales sin retenciones
    double eSubtotal = 0;
    double eDescuento = 0;
    double eTbase = 0;
    double eTaxableAmount = 0;
    double eTotal = 0;
    double eTotalsinret = 0;
    double eArticulos = 0;

    System.out.println("Productos Excluidos: " + productosExcluidos.size());
    // listProductosExcluidos, called just above, has already overwritten vtotales with the
    // excluded-line totals. When it returned any line, including a bag line, those totals seed the
    // sums below; otherwise the seeds stay zero, so the excluded-only values it wrote are not
    // carried over.
    if (productosExcluidos.size() > 0) {
      listProductos.addAll(productosExcluidos);
      eSubtotal = vtotales.get("subtotal").doubleValue();
      eDescuento = vtotales.get("descuento").doubleValue();
      eTbase = vtotales.get("base").doubleValue();
      eTaxableAmount = vtotales.get("taxableAmount").doubleValue();
      eTotal = vtotales.get("total").doubleValue();
      eTotalsinret = vtotales.get("totalsinret").doubleValue();

      System.out.println("eSubtotal: " + eSubtotal + "\n eDescuento: " + eDescuento + "\n eTbase "
          + eTbase + "\n eTaxableAmount " + eTaxableAmount + "\n eTotal " + eTotal
          + "\n eTotalsinret " + eTotalsinret);
    }

    // SE UTILIZAN LOS TOTALES DE LOS PRODUCTOS EXCLUIDOS QUE YA SE CALCULARON PREVIAMENTE
    vtotales.put("subtotal", eSubtotal + tsubtotal + totalINCBolsa);
    // subtotal, base and taxableAmount add the taxed sums to the seeds. subtotal and the two
    // totals also include totalINCBolsa, which incBolsaList set during the excluded-lines call.
    vtotales.put("descuento", eDescuento + tdescuento);
    vtotales.put("base", eTbase + tbase);
    vtotales.put("taxableAmount", eTaxableAmount + tbase);
    vtotales.put("iva", tiva);
    vtotales.put("inc", new Double(0.0));
    vtotales.put("ica", new Double(0.0));

    System.out.println("-+-+-+-+-+-+-++-+-+-+-Total REtenciones: " + totalRet);
    // Trace with taxed lines of base 300 and IVA 57, one excluded line of 50 and no bag line.
    // eTotal is 50, so total becomes 50 + 357 = 407 and totalsinret also becomes 407, while
    // base_excluida stays at 50.
    vtotales.put("total", eTotal + (tbase + tiva + totalINCBolsa - totalRet));
    System.out.println(
        "total sin ret desde grabados: " + eTotalsinret + " (tbase+tiva+totalINCBolsa) "
            + tbase + "+" + tiva + "+" + totalINCBolsa + " = "
            + (eTotalsinret + (tbase + tiva + totalINCBolsa)));
    vtotales.put("totalsinret", eTotalsinret + (tbase + tiva + totalINCBolsa));
    System.out.println("total articulos inc: " + eArticulos + " exentos: "
        + productosExcluidos.size() + " grabados " + listProductos.size());
    // articulos ends up as the number of all lines, taxed, excluded and bag, so it replaces the
    // value incBolsaList's caller wrote.
    vtotales.put("articulos", new Double(listProductos.size()));
    RSdata.close();
    return listProductos;
  }

  /**
   * Builds lines from SCSDE0026 with no per-line tax, numbered after the taxed lines, and appends
   * the bag line if one exists. It always rewrites vtotales, with zeros when there are no rows,
   * and sets base_excluida to the excluded subtotal.
   */
  private List<CreditNoteLineType> listProductosExcluidos(String ndocumento, int line)
      throws SQLNotFoundException, SQLBadArgumentsException, SQLException {
    List<CreditNoteLineType> listProductos = new ArrayList<CreditNoteLineType>();

    // Traer informacion factura
    QueryRunner RQdata = new QueryRunner(bd, "SCSDE0026", new String[] {ndocumento});
    ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);

    double tsubtotal = 0.0;
    double tdescuento = 0.0;
    double tbase = 0.0;
    int id = line;
    ResultSetMetaData rsmd = RSdata.getMetaData();
    int columnsNumber = rsmd.getColumnCount();
    while (RSdata.next()) { // Recorriendo productos

      CreditNoteLineType productos = new CreditNoteLineType();

      // ID Linea de la Notacredito
      IDType IDp1 = new IDType();
      id++;
      IDp1.setValue(String.valueOf(id));
      productos.setID(IDp1);

      // Cantidad
      CreditedQuantityType cant1 = new CreditedQuantityType();
      cant1.setUnitCode("NIU");
      cant1.setValue(new BigDecimal(RSdata.getString("cant")));
      productos.setCreditedQuantity(cant1);

      // Valor Total Producto
      LineExtensionAmountType valorBase1 = new LineExtensionAmountType();
      valorBase1.setCurrencyID(_MONEDA);
      BigDecimal dvalorBase1 = new BigDecimal(RSdata.getDouble("neto"));
      dvalorBase1 = dvalorBase1.setScale(2, RoundingMode.HALF_UP);
      valorBase1.setValue(dvalorBase1);
      productos.setLineExtensionAmount(valorBase1);
      tsubtotal += dvalorBase1.doubleValue();

      // ItemType
      ItemType item1 = new ItemType();

      // Datos Item
      DescriptionType descripcionPpal = new DescriptionType();
      descripcionPpal.setValue(RSdata.getString("descripcion"));
      item1.getDescription().add(descripcionPpal);


      // Codigo del Producto
      ItemIdentificationType idItem = new ItemIdentificationType();
      IDType codId = new IDType();
      codId.setValue(RSdata.getString("codigo").trim());
      idItem.setID(codId);
      codId.setSchemeID("999"); // FALTA CONSULTA DEL CODIGO DE PROVEEDOR Y DEL TIPO DE ID DEL
                                // PROVEEDOR
      item1.setStandardItemIdentification(idItem);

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

      // Referencia
      String referencia = RSdata.getString("referencia");
      if (referencia != null) {
        ItemIdentificationType idReferencia = new ItemIdentificationType();
        IDType codRef = new IDType();
        codRef.setSchemeName("referencia");
        codRef.setValue(referencia);
        idReferencia.setID(codRef);
        item1.getAdditionalItemIdentification().add(idReferencia);
      }

      // Campos Adicionales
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

      PriceType precio = new PriceType();
      PriceAmountType priceAmount = new PriceAmountType();
      double pventa = RSdata.getDouble("pventa");
      BigDecimal bdpventa = new BigDecimal(pventa);
      bdpventa = bdpventa.setScale(2, RoundingMode.HALF_UP);
      priceAmount.setValue(bdpventa);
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
      precio1.setCurrencyID(_MONEDA);
      precioItem1.setPriceAmount(precio1);

      productos.setPrice(precioItem1);

      listProductos.add(productos);

    }

    // AGREGANDO PRODUCTO POR BOLSAS (VER EN QUE PARTE AFECTA LOS IMPUESTOS Y TOTALES GENERALES)
    CreditNoteLineType incBolsa = incBolsaList(ndocumento, line + listProductos.size());
    // The bag line's number is line plus the excluded count, incremented inside incBolsaList.
    // Three taxed and two excluded lines give it ID "6".
    if (incBolsa != null) {
      listProductos.add(incBolsa);
      vtotales.put("articulos", new Double(1)); // solo se suma una unidad que es la declaracion de
                                                // las bolsas
    }

    // SI NO EXISTIERAN PRODUCTOS GRABADOS ANTERIORMENTE DEBEN UTILIZARSE ESOS VALORES
    vtotales.put("subtotal", tsubtotal);
    // tsubtotal counts only excluded lines. The bag amount reaches the totals through
    // totalINCBolsa in the caller.
    vtotales.put("descuento", tdescuento);
    vtotales.put("base", tbase);
    vtotales.put("taxableAmount", new Double(0.0));
    vtotales.put("iva", new Double(0.0));
    vtotales.put("inc", new Double(0.0));
    vtotales.put("ica", new Double(0.0));

    System.out.println("-+-+-+-+-+-+-++-+-+-+-Total REtenciones: " + totalRet);
    vtotales.put("total", tsubtotal);
    vtotales.put("totalsinret", tsubtotal);
    // base_excluida is written only here and in totalizarAnulacionNotaCredito. makeDocument adds
    // it to base when building vbase.
    vtotales.put("base_excluida", tsubtotal);

    RSdata.close();
    return listProductos;
  }

  // LISTA FACTURA EL PRODUCTO BOLSAS
  private CreditNoteLineType incBolsaList(String ndocumento, int id)
      throws SQLNotFoundException, SQLBadArgumentsException, SQLException {
    // Reads at most the first SCSDE0024 row. When there is none it returns null and leaves
    // totalINCBolsa at its earlier value, which is 0 for a new instance.
    CreditNoteLineType incBolsa = new CreditNoteLineType();
    // Traer informacion factura
    QueryRunner RQdata = new QueryRunner(bd, "SCSDE0024", new String[] {ndocumento});
    ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);
    if (RSdata.next()) {
      // ID Linea de la NotaCredito

      IDType idBolsa = new IDType();
      id++;
      idBolsa.setValue(String.valueOf(id));
      incBolsa.setID(idBolsa);

      // Cantidad
      CreditedQuantityType quantityBolsa = new CreditedQuantityType();
      // Unlike the other lines, the bag quantity comes from getDouble and is set to two decimals,
      // so 3 becomes 3.00.
      BigDecimal bdcantBolsa = new BigDecimal(RSdata.getDouble("cant"));
      bdcantBolsa = bdcantBolsa.setScale(2, RoundingMode.HALF_UP);

      quantityBolsa.setUnitCode("NIU");
      quantityBolsa.setValue(bdcantBolsa);
      incBolsa.setCreditedQuantity(quantityBolsa);

      // Valor Total Producto
      LineExtensionAmountType lineBolsa = new LineExtensionAmountType();
      lineBolsa.setCurrencyID("COP");
      BigDecimal bdtotalBolsas = new BigDecimal(RSdata.getDouble("total_bolsas"));
      bdtotalBolsas = bdtotalBolsas.setScale(2, RoundingMode.HALF_UP);
      lineBolsa.setValue(bdtotalBolsas);
      incBolsa.setLineExtensionAmount(lineBolsa);

      // Precio de referencia
      PricingReferenceType precioReferencia = new PricingReferenceType();
      PriceType precioAlterno = new PriceType();
      PriceAmountType precioBolsa = new PriceAmountType();
      precioBolsa.setCurrencyID("COP");
      precioBolsa.setValue(new BigDecimal(1));
      precioAlterno.setPriceAmount(precioBolsa);

      PriceTypeCodeType priceTypeCode = new PriceTypeCodeType();
      priceTypeCode.setValue("01");
      precioAlterno.setPriceTypeCode(priceTypeCode);
      precioReferencia.getAlternativeConditionPrice().add(precioAlterno);
      incBolsa.setPricingReference(precioReferencia);

      // Impuesto de las Bolsas
      TaxTotalType taxBolsa = new TaxTotalType();
      TaxAmountType taxAmountBolsa = new TaxAmountType();
      taxAmountBolsa.setCurrencyID("COP");

      // The line amount doubles as the tax amount and is stored for the caller's totals. One
      // TaxAmountType object is attached to both the total and the subtotal.
      totalINCBolsa = bdtotalBolsas.doubleValue();
      taxAmountBolsa.setValue(bdtotalBolsas);
      taxBolsa.setTaxAmount(taxAmountBolsa);
      TaxSubtotalType subTotalBolsa = new TaxSubtotalType();

      subTotalBolsa.setTaxAmount(taxAmountBolsa);

      BaseUnitMeasureType baseBolsa = new BaseUnitMeasureType();
      baseBolsa.setUnitCode("NIU");
      baseBolsa.setValue(new BigDecimal(1));
      subTotalBolsa.setBaseUnitMeasure(baseBolsa);

      // Valor unitario de las Bolsas
      PerUnitAmountType perBolsa = new PerUnitAmountType();
      perBolsa.setCurrencyID("COP");
      // vunitario_bolsa is both the per-unit tax amount and the line's price, and that price has a
      // base quantity of 1.
      BigDecimal bdvunitarioBolsas = new BigDecimal(RSdata.getDouble("vunitario_bolsa"));
      bdvunitarioBolsas = bdvunitarioBolsas.setScale(2, RoundingMode.HALF_UP);

      perBolsa.setValue(bdvunitarioBolsas);
      subTotalBolsa.setPerUnitAmount(perBolsa);

      TaxCategoryType taxCategory = new TaxCategoryType();
      TaxSchemeType taxSheme1 = new TaxSchemeType();
      IDType idSheme1 = new IDType();
      // The bag tax uses the fixed scheme ID "22" with the name "BOLSAS", separate from the "01"
      // scheme used for IVA.
      idSheme1.setValue("22");
      taxSheme1.setID(idSheme1);
      NameType taxName1 = new NameType();
      taxName1.setValue("BOLSAS");
      taxSheme1.setName(taxName1);
      taxCategory.setTaxScheme(taxSheme1);
      subTotalBolsa.setTaxCategory(taxCategory);
      taxBolsa.getTaxSubtotal().add(subTotalBolsa);
      incBolsa.getTaxTotal().add(taxBolsa);

      // AGREGANDO DATOS DEL ITEM
      ItemType itemBolsa = new ItemType();

      // Datos Item
      DescriptionType descripcionBolsa = new DescriptionType();
      descripcionBolsa.setValue("INC Bolsa Plastica");
      itemBolsa.getDescription().add(descripcionBolsa);

      // Pack Size Numeric (Unidad de cantidad para el precio de empaquetado)
      PackSizeNumericType packBolsa = new PackSizeNumericType();
      packBolsa.setValue(new BigDecimal(1));
      itemBolsa.setPackSizeNumeric(packBolsa);

      // Codigo del Producto
      ItemIdentificationType idItem = new ItemIdentificationType();
      IDType codigoInternoBolsa = new IDType();
      codigoInternoBolsa.setValue(RSdata.getString("codigo").trim());
      idItem.setID(codigoInternoBolsa);
      codigoInternoBolsa.setSchemeID("999");
      itemBolsa.setStandardItemIdentification(idItem);

      incBolsa.setItem(itemBolsa);

      PriceType precioItem1 = new PriceType();
      PriceAmountType precio1 = new PriceAmountType();
      precio1.setCurrencyID(_MONEDA);
      precio1.setValue(bdvunitarioBolsas);
      precioItem1.setPriceAmount(precio1);
      // unidad de medida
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
   * Records the note through the current LNTransaction. Annulment runs SCSDEIN02 and stores the
   * new note's document key in LNDocuments.notedocument, while every other type runs SCSDEIN06 and
   * then saveObjectDocument.
   */
  private void insertCreditNoteOnDB(Date date)
      throws SQLException, SQLNotFoundException, SQLBadArgumentsException {
    System.out.println("Insertando informacion de nota credito por anulacion");

    // ndocument_db is reset to the transaction's first key before it is added as the fourth field.
    ndocument_db = LNDocuments.LNTransaction().getKey(0);

    // The fields are positional, in this order: codigo_tipo, date.toString(), idUsuario,
    // ndocument_db, nnota, obsnota. The date uses Date's default text rather than a formatted
    // pattern.
    Element newPack = new Element("package");

    // CARGA LOS ARGUMENTOS PARA EL INSERT DE LA NOTA CREDITO
    newPack.addContent(new Element("field").setText(codigo_tipo));
    // consecutive dejar vacio para que lo genere la base de datos {o insertar el ultimo
    // consecutivo desde el front}

    // fecha de emision
    newPack.addContent(new Element("field").setText(date.toString()));

    newPack.addContent(new Element("field").setText(idUsuario));

    newPack.addContent(new Element("field").setText(ndocument_db));

    // CONCEPTO DE LA NOTA
    String nnota = CacheKeys.getKey("nnota");
    // A missing cache key becomes the literal text "NULL", not an absent value.
    nnota = nnota == null ? "NULL" : nnota;
    System.out.println("nnota: " + nnota);
    newPack.addContent(new Element("field").setText(nnota));

    // OBSERVACION DE LA NOTA
    String obsnota = CacheKeys.getKey("obsnota");
    obsnota = obsnota == null ? "NULL" : obsnota;
    System.out.println("obsnota: " + obsnota);
    newPack.addContent(new Element("field").setText(obsnota));

    // RECUPERANDO EL CONCEPTO DE LA OBJECION (ALERTA: DEBE EJECUTARSE ANTES DE QUE SE BORRE CACHE
    // KEY)
    conceptObject = CacheKeys.getKey("concepto");

    // LIMPIANDO CACHE MANUALMENTE(POR QUE NO CONTROLO EL TIMING)
    CacheKeys.cleanKeys();
    // The package is bound to idTransaction before the insert runs. The cache has already been
    // cleared, so later getKey calls for these keys find nothing.
    LNDocuments.LNTransaction().setArgs(newPack, idTransaction);
    if (type_document == ANNUL_INVOICE_CREDIT_NOTE) {
      LNDocuments.LNTransaction().generarTransacConnection("SCSDEIN02");
      // CAPTURANDO EL NDOCUMENTO DE LA NOTA DESPUES DE INSERTAR EL REGISTRO
      QueryRunner RQdata = new QueryRunner(bd, "SCSDESEL1");
      ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);
      if (RSdata.next()) {
        String notedocument = RSdata.getString(1);
        System.out.println("ndocumento de la nota por anulacion: " + notedocument);
        // The first column of the first SCSDESEL1 row is published in the static
        // LNDocuments.notedocument. Nothing is set when the query returns no row.
        LNDocuments.notedocument = notedocument;
      }
      RSdata.close();
    }
    // AGREGAR LA AFIRMACION DE OBJECION DE UNA FACTURA
    else {
      // The objection insert has to come before saveObjectDocument, which binds a new package with
      // the concept captured above.
      LNDocuments.LNTransaction().generarTransacConnection("SCSDEIN06");
      saveObjectDocument();
    }

    System.out.println("registro insertado...");

  }

  /**
   * Método con propósito de generar el archivo con extensión .xml firmado digitalmente.
   * 
   * @param je Elemento JAXB con los datos de la nota crédito electrónica.
   * @param date Fecha de la nota crédito.
   * @param consecutive Consecutivo del documento.
   */
  private void generateCreditNoteXMLFile(JAXBElement<CreditNoteType> je, Date date,
      String consecutive)
      throws JAXBException, SQLException, SQLNotFoundException, SQLBadArgumentsException,
      ParserConfigurationException, KeyStoreException, UnsupportedOperationException,
      TransformerException, IOException, DatatypeConfigurationException, SOAPException,
      SendDianException, Exception {

    // Persists the hash record, converts the JAXB tree to DOM, renames the root and adjusts its
    // namespace attributes, then signs the document into a dated, per-type folder under the
    // company NIT. The consecutive parameter is reassigned inside, so the trimmed value reaches
    // SaveCUFE only.
    JAXBContext jc = JAXBContext.newInstance(CreditNoteType.class);
    Marshaller marshaller = jc.createMarshaller();
    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
    String FORMATER = "yyyy-MM-dd";
    DateFormat format = new SimpleDateFormat(FORMATER);
    String sdate = format.format(date);
    // Characters 2 to 4 of yyyy-MM-dd are the two-digit year.
    String year2 = sdate.substring(2, 4);
    String nit = LinkingCache.getNit(bd).trim();
    // Left-pads the trimmed NIT to ten characters, so "12345" becomes "0000012345". A NIT longer
    // than ten characters makes substring throw StringIndexOutOfBoundsException.
    String nitPath = ("0000000000").substring(nit.length()) + nit;
    QueryRunner RQdata = new QueryRunner(bd, "SCSDE0025");
    ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);

    // The send counter is "1" when SCSDE0025 returns no row, and "39" when the row's
    // consecutivo_envio is null.
    String envios = "1";
    if (RSdata.next()) {
      envios = RSdata.getString("consecutivo_envio");
      if (envios == null) {
        envios = "39";
      }
    }
    RSdata.close();
    String action = "";
    System.out.println("type document: " + type_document + " consecutive " + consecutive);
    if (type_document == RETURN_INVOICE) {
      action = "ReturnInvoice";
    } else if (type_document == OBJECT_INVOICE_CREDIT_NOTE) {
      action = "ObjectInvoice";
      // Drops the first three characters, so "ABC15" becomes "15". A value shorter than three
      // characters makes substring throw.
      consecutive = consecutive.substring(3, consecutive.length());

    }

    else {
      action = "AnnulInvoice";
      consecutive = consecutive.substring(3, consecutive.length());

    }

    System.out.println("consecutivo para envio: " + consecutive);

    // Pads the counter to eight characters, so "39" becomes "00000039". More than eight characters
    // makes substring throw.
    String nenvio = ("00000000").substring(envios.length()) + envios;


    // With nitPath "0000012345", year digits yy and counter "00000039", the name is
    // "nc0000012345000yy00000039.xml".
    String namefile = "nc" + nitPath + "000" + year2 + nenvio + ".xml";
    // Uses the untrimmed NIT from LinkingCache, unlike nitPath. bdPath is the same path relative
    // to the fixed base directory and is what SaveCUFE stores.
    String fullPath = "/home/appuser/ElectronicDocuments/" + LinkingCache.getNit(bd) + "/"
        + sdate + "/" + action + "/" + codigo_tipo + "/" + namefile;
    String bdPath =
        LinkingCache.getNit(bd) + "/" + sdate + "/" + action + "/" + codigo_tipo + "/" + namefile;

    String pathInvoice = "/home/appuser/ElectronicDocuments/" + LinkingCache.getNit(bd)
        + "/" + sdate + "/" + action + "/" + codigo_tipo;
    File pathDocument = new File(pathInvoice);

    // The CUDE record is saved before marshalling and signing, so it exists even if a later step
    // throws.
    SaveCUFE saveCUFE = new SaveCUFE(bd, idTransaction, id_registro_software, type_document,
        consecutive, consecutivenc, vtotales, cliente, sdate, CUDE);
    saveCUFE.save(bdPath);

    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    DocumentBuilder db = dbf.newDocumentBuilder();
    Document document = db.newDocument();
    // Marshalling into a fresh DOM allows the root to be renamed and its attributes edited before
    // signing.
    marshaller.marshal(je, document);
    long inicio = System.currentTimeMillis();

    // Reetiquetado y atributos del root
    document.getElementsByTagName("ns7:CreditNote");


    org.w3c.dom.Element reportElement = document.getDocumentElement();
    // The root is moved into the CreditNote-2 namespace with the local name CreditNote and no
    // prefix.
    document.renameNode(reportElement, "urn:oasis:names:specification:ubl:schema:xsd:CreditNote-2",
        "CreditNote");

    // Elimina Atributos sin uso
    document = UtilsXML.removeAttribute(document, "sts:SoftwareID", "xmlns:xsi");
    document = UtilsXML.removeAttribute(document, "sts:SoftwareID", "xsi:type");
    document = UtilsXML.removeAttribute(document, "sts:SoftwareID", "xsi:type");

    // Eliminando atributos al root
    document = UtilsXML.removeRootAttribute(document, "xmlns:fe");
    document = UtilsXML.removeRootAttribute(document, "xmlns:ns7");
    document = UtilsXML.removeRootAttribute(document, "xmlns:xs");

    // Adicionando atributos al root
    document =
        UtilsXML.addRootAttribute(document, "xmlns:xades", "http://uri.etsi.org/01903/v1.3.2#");
    document =
        UtilsXML.addRootAttribute(document, "xmlns:xades141", "http://uri.etsi.org/01903/v1.4.1#");
    document =
        UtilsXML.addRootAttribute(document, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
    document =
        UtilsXML.addRootAttribute(document, "xsi:schemaLocation", "urn:oasis:names:specification:ubl:schema:xsd:CreditNote-2     http://docs.oasis-open.org/ubl/os-UBL-2.1/xsd/maindoc/UBL-CreditNote-2.1.xsd");


    long fin = System.currentTimeMillis();
    double tiempo = (double) ((fin - inicio) / 1000);
    System.out.println("tiempo de re-etiquetado " + tiempo + " segundos");
    System.out.println("------------------inicio nota credito electronica ----------------");
    // Prints the JAXB tree directly, not the relabelled DOM, so the console shows the unmodified
    // form.
    marshaller.marshal(je, System.out);
    // docEpes, produced from the relabelled DOM by PrintXML.parser, is the document that gets
    // signed.
    Document docEpes = PrintXML.parser(document);
    System.out.println("------------------fin nota credito electronica ----------------");

    // The target folders are created before signing, which writes to fullPath inside them.
    if (!pathDocument.exists()) {
      pathDocument.mkdirs();
    }

    // Signing receives the stored document key, the transaction and the type, plus the environment
    // URL and id from SCSDE0008.
    SignedDocument sign = new SignedDocument(bd, ndocument_db, idTransaction, type_document);
    sign.signEpes(urlAmbiente, id_tipo_ambiente, docEpes, fullPath);


  }


  /**
   * Inserts the objection concept captured in insertCreditNoteOnDB as a one-field package through
   * SCSDEIN03, after clearing the cache keys again.
   */
  private void saveObjectDocument() throws SQLException, SQLNotFoundException, SQLBadArgumentsException{
    System.out.println("Insertando concepto de objetacion");
    Element newPack = new Element("package");
    // CARGA LOS ARGUMENTOS PARA EL INSERT DEL CONCEPTO DE OBJECION
    newPack.addContent(new Element("field").setText(conceptObject));

    // LIMPIANDO CACHE DE AFIRMACIONES DE OBJECION
    CacheKeys.cleanKeys();
    // A new package is bound to the same idTransaction, so SCSDEIN03 runs with the concept as its
    // only argument.
    LNDocuments.LNTransaction().setArgs(newPack, idTransaction);
    LNDocuments.LNTransaction().generarTransacConnection("SCSDEIN03");
    System.out.println("registro insertado");



  }




  /**
   * Método con propósito de totalizar los valores totales de la anulación de la Nota Crédito
   * 
   * @param valor El valor de la anulación
   */
  public void totalizarAnulacionNotaCredito(double valor) {
    // Sets every key that makeDocument and getQRCUFE read: valor for the amount keys, zero for
    // taxes and one article. valor 1000 gives total 1000.0 and base_excluida 1000.0.
    vtotales.put("subtotal", new Double(valor));
    vtotales.put("descuento", new Double(0.0));
    vtotales.put("base", new Double(valor));
    vtotales.put("base_excluida", new Double(valor));
    vtotales.put("taxableAmount", new Double(0.0));
    vtotales.put("iva", new Double(0.0));
    vtotales.put("inc", new Double(0.0));
    vtotales.put("ica", new Double(0.0));
    vtotales.put("total", new Double(valor));
    vtotales.put("totalsinret", new Double(valor));
    vtotales.put("articulos", new Double(1.0));
  }

  /**
   * Builds a single line with ID "1" and a fixed description, and with no quantity, amount or tax.
   */
  private CreditNoteLineType noteCreditNote() {
    CreditNoteLineType productos = new CreditNoteLineType();
    // ID
    IDType IDp1 = new IDType();
    IDp1.setValue("1"); // Total de Lineas
    productos.setID(IDp1);

    ItemType item1 = new ItemType();

    // Datos Item
    DescriptionType descripcionItem1 = new DescriptionType();
    descripcionItem1.setValue("Acreditacion a la cuenta del deudor");
    item1.getDescription().add(descripcionItem1);

    productos.setItem(item1);
    return productos;
  }



  /**
   * Método con propósito de generar el elemento que contiene toda la información del CUFE.
   * 
   * @return La información del CUFE en formato XML.
   */
  public Element getQRCUFE() {
    // Builds a CUFE element from values that makeDocument sets. Called before makeDocument,
    // cliente is null and the nit lookup throws NullPointerException.
    Element cufe = new Element("CUFE");
    // Unlike makeDocument's vbase, this sum leaves out totalINCBolsa, and valfacim below uses
    // "total", net of totalRet, rather than "totalsinret".
    double vbase = vtotales.get("base").doubleValue() + vtotales.get("base_excluida").doubleValue();
    BigDecimal bdbase = new BigDecimal(vbase);
    bdbase = bdbase.setScale(2, RoundingMode.HALF_UP);
    double viva = vtotales.get("iva").doubleValue();
    BigDecimal bdiva = new BigDecimal(viva);
    bdiva = bdiva.setScale(2, RoundingMode.HALF_UP);
    double vtotal = vtotales.get("total").doubleValue();
    BigDecimal bdtotal = new BigDecimal(vtotal);
    bdtotal = bdtotal.setScale(2, RoundingMode.HALF_UP);
    cufe.addContent(new Element("numfac").setText(consecutivenc));
    cufe.addContent(new Element("fecfac").setText(fecfac));
    cufe.addContent(new Element("horfac").setText(gTimeFormatted));
    cufe.addContent(new Element("nitfac").setText(LinkingCache.getNit(bd)));
    cufe.addContent(new Element("docadq").setText(cliente.get("nit")));
    cufe.addContent(new Element("valfac").setText(bdbase.toString()));
    cufe.addContent(new Element("valiva").setText(bdiva.toString()));
    cufe.addContent(new Element("valotroim").setText("0.00"));
    cufe.addContent(new Element("valfacim").setText(bdtotal.toString()));
    cufe.addContent(new Element("cufe").setText("CUDE: " + CUDE));
    // Environment 2 selects the habilitation lookup address and every other id selects the
    // production one. Both append the hashed CUDE as the document key.
    if (id_tipo_ambiente == AMBIENTE_HABILITACION) {
      cufe.addContent(new Element("qr").setText(
          "URL=https://catalogo-vpfe-hab.dian.gov.co/document/searchqr?documentkey=" + CUDE));
    } else {
      cufe.addContent(new Element("qr").setText(
          "URL=https://catalogo-vpfe.dian.gov.co/document/searchqr?documentkey=" + CUDE));
    }

    return cufe;
  }

  /**
   * Immutable pair of base and IVA for one rate. listProductosCreditNote replaces the map entry
   * with a new instance instead of changing an existing one.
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
