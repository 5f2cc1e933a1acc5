/*
 * Builds, saves and signs a UBL 2.1 credit note for a sales return. makeDocument drives the whole
 * process. It loads the client and turns the taxed rows, the excluded rows and an optional
 * plastic-bag tax row into CreditNoteLine objects, collecting totals into the shared vtotales and
 * taxTotal tables. From those totals it builds the CUDE text and hashes it, then references the
 * original invoice by prefix, number and CUFE. Finally it marshals the JAXB tree to a DOM,
 * relabels it and passes it to SignedDocument. All queries run on the one connection taken in the
 * constructor, and getQRCUFE reads state that makeDocument leaves behind, so it must be called
 * afterwards.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.TaxEvidenceIndicatorType;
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

public class ReturnCreditNote{
    /**
     * Document-type codes for the electronic-document family; the type actually carried through
     * this class is the type_document value given to the constructor, which is passed on to
     * SaveCUFE and SignedDocument.
     */
    private static final int ELECTRONIC_INVOICE = 1;
    private static final int DEBIT_NOTE = 2;
    private static final int CREDIT_NOTE = 3;
    private static final int ANNUL_INVOICE_CREDIT_NOTE = 4;    
    private static final int RETURN_INVOICE = 5;
    private static final int OBJECT_INVOICE_CREDIT_NOTE = 6;    
    private static final int CONTINGENCY_INVOICE = 7;
    /**
     * Environment ids as they arrive in id_tipo_ambiente; getQRCUFE compares against
     * AMBIENTE_HABILITACION to choose the QR lookup host, and any other value gets the production
     * host.
     */
    private static final int AMBIENTE_HABILITACION = 2;
    private static final int AMBIENTE_PRODUCCION = 1;
    /**
     * TIPO_* become the PaymentMeans ID (TIPO_CONTADO for every paid-amount entry, TIPO_CREDITO
     * for the receivable entry) and PAGO_* the PaymentMeansCode, both written as decimal text by
     * formaPago(int,int).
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
     * Currency attribute for most amounts; some amounts write the literal COP instead, which is
     * the same text.
     */
    private String _MONEDA="COP";
    private int type_document;
    private java.util.Date date;
    private Hashtable<String,String> cliente;
    /**
     * Carries document totals between methods under the keys subtotal, descuento, base,
     * base_excluida, taxableAmount, iva, inc, ica, total, totalsinret and articulos;
     * listProductosCreditNote and listProductosExcluidos fill it, and makeDocument, MonetaryTotal,
     * SaveCUFE and getQRCUFE are given or read it.
     */
    private Hashtable<String, Double> vtotales = new Hashtable();
    /**
     * Maps a tax percentage, as a scale-2 string such as 19.00, to the running base and tax of all
     * taxed lines at that rate; filled line by line in listProductosCreditNote and turned into the
     * document-level tax total by totalIVAS.
     */
    private Hashtable<String, TaxTotal> taxTotal = new Hashtable();
    /**
     * Issue moment as yyyyMMddHHmmss, read only by getQRCUFE.
     */
    private String fecfac;    
    private Connection conn;
    private String idTransaction;
    /**
     * Issue time as HH:mm:ss plus the zone offset, used as IssueTime and inside both the CUDE text
     * and the QR element, so all three agree.
     */
    private String gTimeFormatted;
    /**
     * pin, the software ids, the environment, the endpoint URL and the obligation code are loaded
     * from SCSDE0008 inside makeDocument and stay null or 0 until then.
     */
    private String pin;
    private String idUsuario;
    private String id_registro_software,id_software_dian;
    private int id_tipo_ambiente;
    private String urlAmbiente,codigoOR,descripcionOR;
    /**
     * consecutivenc is codigo_tipo followed by consecutive and is the credit note ID; CUDE first
     * holds the concatenated source text and, after hashing in makeDocument, the value returned by
     * Crypto.toSha384.
     */
    private String  ndocument_db, consecutivenc, CUDE,bd;
    private String conceptObject,codigo_tipo,consecutive;
    /**
     * totalRet is subtracted from total in listProductosCreditNote; totalINCBolsa is the rounded
     * bag tax set by incBolsaList and added to both total and totalsinret.
     */
    private double totalRet;
    private double totalINCBolsa;

    /**
     * Only stores the arguments and takes a pooled connection for bd; every query in this class
     * runs on that one connection, and no document work happens until makeDocument is called.
     */
    public ReturnCreditNote(String bd,String idTransaction, int type_document, java.util.Date date, String codigo_tipo, String consecutive,String idUsuario){
        this.bd = bd;
        this.idTransaction = idTransaction;
        this.date = date;
        this.type_document = type_document;
        this.codigo_tipo=codigo_tipo;
        this.consecutive=consecutive;
        this.idUsuario=idUsuario;
        conn = ConnectionsPool.getConnection(bd);
    }	
    /**
     * Genera la nota crédito
     * @throws SQLException
     * @throws SQLNotFoundException
     * @throws SQLBadArgumentsException
     */
    public void makeDocument()throws KeyStoreException, UnsupportedOperationException, 
	JAXBException, SQLException, SQLNotFoundException, 
	SQLBadArgumentsException, 
	ParserConfigurationException,
	TransformerException, IOException, 
	DatatypeConfigurationException, 
	SOAPException, SendDianException, 
	Exception{
        // The start time is kept only to print how long generation took at the end.
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        long init=calendar.getTimeInMillis();		
        CreditNoteType creditNoteType=new CreditNoteType();
        UBLExtensionsType valueUBLExtensions= new UBLExtensionsType();

        IssueDateType creditNoteDate = new IssueDateType();
        String FORMATER="yyyy-MM-dd";
        SimpleDateFormat format= new SimpleDateFormat(FORMATER);
        // Formatting with yyyy-MM-dd first gives a lexical xsd:date, so the calendar holds just
        // the date, with no time or zone fields.
        XMLGregorianCalendar gDateFormatted = DatatypeFactory.newInstance()
					.newXMLGregorianCalendar(format.format(date));
	creditNoteDate.setValue(gDateFormatted);
	IssueTimeType creditNoteTime = new IssueTimeType();        
	FORMATER="HH:mm:ssXXX";
	format= new SimpleDateFormat(FORMATER);
        // SimpleDateFormat applies the JVM default time zone, so the offset in this string follows
        // the server setting; an offset of zero prints as Z under the XXX pattern.
        gTimeFormatted=format.format(date);
        //Generales
	creditNoteTime.setValue(gTimeFormatted);    
        // Key 0 of the current transaction is the internal document number on which the client,
        // line, observation and bag-tax queries are all keyed.
        String ndocumento=LNDocuments.LNTransaction().getKey(0);
        System.out.println("idDocumento desde facturacion electroncia: "+codigo_tipo);
        System.out.println("consecutive desde facturacion electroncia: "+consecutive);
        //Obtener información del cliente
        InfoCliente infoCliente= new InfoCliente(bd, ndocumento);
        // cliente must be loaded before the lines are built, because every line copies the
        // client's nit, dv and schemeID into its agent party.
        cliente=infoCliente.loadCliente();
        //Lista de productos
        List<CreditNoteLineType> listaProductos;   
        // Building the lines has side effects that the rest of makeDocument needs: it fills
        // vtotales, taxTotal and the totalINCBolsa field, so every totals step below must stay
        // after this call.
        listaProductos = listProductosCreditNote(ndocumento);            
        creditNoteType.getCreditNoteLine().addAll(listaProductos);
	
        LineCountNumericType lineCountNumeric=new LineCountNumericType();
        double articulos=vtotales.get("articulos").doubleValue();
        BigDecimal bdarticulos = new BigDecimal(articulos);
        // The line count is the final line-list size, stored as a double and rounded to a whole
        // number; two taxed lines, one excluded line and a bag line give 4.
        bdarticulos = bdarticulos.setScale(0, RoundingMode.HALF_UP);
        lineCountNumeric.setValue(bdarticulos);
        creditNoteType.setLineCountNumeric(lineCountNumeric);
        //Totales
        creditNoteType.setLegalMonetaryTotal(MonetaryTotal.getTotales(vtotales, _MONEDA));
        // totalIVAS returns an empty list when taxTotal is empty, so a return with only excluded
        // lines gets no IVA TaxTotal.
        creditNoteType.getTaxTotal().addAll(totalIVAS());
        //Total INC Bolsa
        List<TaxTotalType> incBolsa = totalINCBolsa(LNDocuments.LNTransaction().getKey(0));
        if(incBolsa!=null){
            creditNoteType.getTaxTotal().addAll(incBolsa);     
        }         

        double vbase=vtotales.get("base").doubleValue();
        // listProductosExcluidos writes base_excluida on every run, and the guard treats a missing
        // key as 0.
        double vbaseex=vtotales.get("base_excluida")==null?0.0:vtotales.get("base_excluida").doubleValue(); 
        double iva=vtotales.get("iva").doubleValue();
        BigDecimal bdiva = new BigDecimal(iva);
        // Each amount that enters the CUDE is rounded half-up to two decimals, so its text always
        // shows two decimals; 57 becomes 57.00.
        bdiva = bdiva.setScale(2, RoundingMode.HALF_UP);   
        System.out.println("iva: "+bdiva);     
        double inc=vtotales.get("inc").doubleValue();
        BigDecimal bdinc = new BigDecimal(inc);
        bdinc = bdinc.setScale(2, RoundingMode.HALF_UP);        
        System.out.println("inc: "+bdinc);        
        double ica=vtotales.get("ica").doubleValue();
        BigDecimal bdica = new BigDecimal(ica);
        bdica = bdica.setScale(2, RoundingMode.HALF_UP);          
        System.out.println("ica: "+bdica);          
        // The CUDE total is totalsinret, the total before retentions are subtracted.
        double vtotal=vtotales.get("totalsinret").doubleValue();
        BigDecimal bdtotal = new BigDecimal(vtotal);
        bdtotal = bdtotal.setScale(2, RoundingMode.HALF_UP);    
        // The CUDE base is the taxed base plus the excluded base; taxed lines netting 300 and
        // excluded lines netting 50 print as 350.00.
        BigDecimal bdbase = new BigDecimal(vbase+vbaseex);
        bdbase = bdbase.setScale(2, RoundingMode.HALF_UP);    
        System.out.println("Base de devolucion: "+bdbase);        
        
        //Cuestiones de forma
        SimpleDateFormat ft = new SimpleDateFormat("yyyyMMddHHmmss");
        fecfac = ft.format(date);   
        
        //Datos del software_dian
        QueryRunner RQdata3 = new QueryRunner(bd, "SCSDE0008");
        ResultSet RSdata3 = RQdata3.ejecutarMTSELECT(conn);   
        RSdata3.next();
        pin= RSdata3.getString("pin");
        id_software_dian= RSdata3.getString("identificador_software_dian");
        id_tipo_ambiente= RSdata3.getInt("id_tipo_ambiente");
        urlAmbiente= RSdata3.getString("url_ambiente");
        codigoOR= RSdata3.getString("codigo_obligacion_responsabilidad");
        descripcionOR= RSdata3.getString("descripcion_obligacion_responsabilidad");        
        id_registro_software= RSdata3.getString("id_registro_software");        
        RSdata3.close();   
        QueryRunner RQdata = null; ResultSet RSdata = null;
        IDType creditNoteID = new IDType(); // Número de la nota crédito
        UUIDType creditNoteUUID = new UUIDType();
        // The UUID object is attached now, and its value and scheme id are set after hashing; this
        // works because the credit note keeps a reference to the same object.
        creditNoteUUID.setSchemeName("CUDE-SHA384");
	creditNoteType.setUUID(creditNoteUUID);		
        // prefijonc stays null and is passed as the prefix to both the client party builder and
        // the company party builder.
        String prefijonc=null;
        ndocument_db=ndocumento;            
        consecutivenc=codigo_tipo+consecutive;
        creditNoteID.setValue(codigo_tipo+consecutive); //Id Factura                        
	creditNoteType.setAccountingCustomerParty(infoCliente.getCliente(prefijonc));            
        //Generar cadena CUDE
        SimpleDateFormat ftcufe = new SimpleDateFormat("yyyy-MM-dd");
        String fechacufe = ftcufe.format(date);  
        // The CUDE source is, in order: the note number, date, time, base, then IVA, INC and ICA
        // each after a fixed code, the total without retentions, the issuer NIT, the client nit,
        // the pin and the environment id. Single spaces separate them and the next step strips
        // those spaces. Every value must already be in its final text form, because any change
        // alters the hash.
        CUDE=consecutivenc+" "+fechacufe+" "+gTimeFormatted+" "+bdbase+" 01 "+bdiva+" 04 "+bdinc+" 03 "+bdica+" "+bdtotal+" "+LinkingCache.getNit(bd)+" "+cliente.get("nit")+" "+pin+" "+id_tipo_ambiente;
       System.out.println("CUDE: "+CUDE);
       // All whitespace is removed, including any inside the values, so the pieces run together as
       // one unbroken string before hashing.
       CUDE=CUDE.replaceAll("\\s+","");
       System.out.println("CUDE REPLACE: "+CUDE);  
       //Generar nota para CUFE     
       NoteType notacufe= new NoteType();
       notacufe.setValue(CUDE);
       creditNoteType.getNote().add(notacufe); 
        //Notas
        RQdata = new QueryRunner(bd, "SCSDE0005",new String[]{LNDocuments.LNTransaction().getKey(0)});
        RSdata= RQdata.ejecutarMTSELECT(conn);
        ArrayList<String> notes = new ArrayList();  
        if(RSdata.next()){
            String note= RSdata.getString("observacion");
            String tmp_note="";
            // The observation is cut into chunks: once the buffer holds more than 50 characters
            // and ends in a space, it is emitted without that space and restarted. A 120-character
            // text made of nine-letter words each followed by a space gives chunks of 59 and 60
            // characters.
            for(int i=0; i<note.length(); i++ ){
                if(tmp_note.length()>50&&tmp_note.substring(tmp_note.length()-1,tmp_note.length()).equals(" ")){
                    notes.add(tmp_note.substring(0,tmp_note.length()-1));
                    tmp_note="";
                }
                // Each character is appended after the split test, so the character right after a
                // trailing space starts the next chunk.
                if(i<note.length())
                    tmp_note+=note.substring(i,i+1);
            }            
            // The remaining buffer is always added, so an empty observation yields one empty note,
            // and the last chunk may keep a trailing space.
            notes.add(tmp_note);
            for(int i=0; i< notes.size(); i++ ){
                NoteType nota= new NoteType();
                nota.setValue(notes.get(i));
                creditNoteType.getNote().add(nota); 
            }                                  
        }
        RSdata.close();
        //Generar sha
       CUDE=Crypto.toSha384(CUDE);
       System.out.println("Sha384: "+CUDE);
       // The scheme id carries the environment id, the same number that ends the CUDE source and
       // fills ProfileExecutionID.
       creditNoteUUID.setSchemeID(id_tipo_ambiente+""); // Tipo de ambiente
       creditNoteUUID.setValue(CUDE);        
        //Generar QR       
        SimpleDateFormat ftqr = new SimpleDateFormat("yyyy-MM-dd");
        String fechaqr = ftqr.format(date); 
        UBLVersionIDType ublVersion= new UBLVersionIDType();
        ublVersion.setValue("UBL 2.1");
        creditNoteType.setUBLVersionID(ublVersion);
        CustomizationIDType customId=new CustomizationIDType();
        customId.setValue("20");
        creditNoteType.setCustomizationID(customId);         
        // UBL version, customization id, profile text and credit note type code are fixed literals
        // for this kind of document.
        ProfileIDType versionDian= new ProfileIDType();
        versionDian.setValue("DIAN 2.1: Nota Crédito de Factura Electrónica de Venta");          
        creditNoteType.setProfileID(versionDian);	
        
 	creditNoteType.setUBLExtensions(valueUBLExtensions);    
        ProfileExecutionIDType profileExcecutionID= new ProfileExecutionIDType();
        profileExcecutionID.setValue(String.valueOf(id_tipo_ambiente));
        creditNoteType.setProfileExecutionID(profileExcecutionID);
        CreditNoteTypeCodeType creditNoteTypeCode = new CreditNoteTypeCodeType();
        creditNoteTypeCode.setValue("91");
        creditNoteType.setCreditNoteTypeCode(creditNoteTypeCode);
	// HeadersNote receives the hashed CUDE, the note number, the client nit, the date and the
	// rounded total; it is added before the ElementsForSigned extension, so the extensions appear
	// in that order.
	valueUBLExtensions.getUBLExtension().add(HeadersNote.getHeaders(bd,id_software_dian,pin, consecutivenc, 
                cliente.get("nit"),fechaqr,bdtotal,CUDE));            
        valueUBLExtensions.getUBLExtension().add(ElementsForSigned.getElement(date));         
	creditNoteType.setID(creditNoteID);
	creditNoteType.setIssueDate(creditNoteDate);
	creditNoteType.setIssueTime(creditNoteTime);        
        FORMATER="yyyyMMddHHmmss";
        format= new SimpleDateFormat(FORMATER);
        fecfac=format.format(date);
	NoteType nota1 = new NoteType();
	nota1.setValue("Devolucion en venta");
	// Fixed note, added after the CUDE note and the observation chunks.
	creditNoteType.getNote().add(nota1);
	DocumentCurrencyCodeType documentCurrency = new DocumentCurrencyCodeType();
	documentCurrency.setValue("COP");
	creditNoteType.setDocumentCurrencyCode(documentCurrency);	
        // One DiscrepancyResponse states the return reason with response code 1 and its fixed
        // texts; its ReferenceID is attached with no value.
        ResponseType discrepancyResponse = new ResponseType();
        ReferenceIDType referenceID = new ReferenceIDType();
        DescriptionType descripcionResponse= new  DescriptionType();
        discrepancyResponse.setReferenceID(referenceID);
        ResponseCodeType responseCode = new ResponseCodeType();
        responseCode.setListName("Devolución de parte de los bienes; no aceptación de partes del servicio");
	responseCode.setListSchemeURI("http://www.dian.gov.co/micrositios/fac_electronica/documentos/Anexo_Tecnico_001_Formatos_de_los_Documentos_XML_de_Facturacion_Electron.pdf");
        responseCode.setName("1:= Devolución de parte de los bienes; no aceptación de partes del servicio");
        responseCode.setValue("1");
	descripcionResponse.setValue("Devolución en venta de factura electronica");
	discrepancyResponse.setResponseCode(responseCode);
	discrepancyResponse.getDescription().add(descripcionResponse);
        creditNoteType.getDiscrepancyResponse().add(discrepancyResponse);
	BillingReferenceType billingReference = new BillingReferenceType();
        DocumentReferenceType referenceDocument = new DocumentReferenceType();
        IDType idDocumentReference= new IDType();
        UUIDType uuidDocumentReference= new UUIDType();
        // The referenced invoice's UUID uses the CUFE-SHA384 scheme name and takes the cufe column
        // of the original invoice.
        uuidDocumentReference.setSchemeName("CUFE-SHA384");
        String fecha_factura=null;
	// SCSDE0017 finds the original invoice by codigo_tipo and consecutive and returns its internal
	// number, issue date, prefix, number and CUFE; payment means are added only when that row
	// exists, built from the invoice's internal number.
	RQdata = new QueryRunner(bd, "SCSDE0017",new String[]{codigo_tipo,consecutive});
	RSdata = RQdata.ejecutarMTSELECT(conn);        
        String prefijo = "",ndocumento_fe=null;
        if (RSdata.next()){
            ndocumento_fe= RSdata.getString("ndocumento");   
            fecha_factura= RSdata.getString("fecha"); 
            prefijo=RSdata.getString("prefijo");
            System.out.println("prefijo retornado por devolucion en venta: "+prefijo);
            // A null prefix becomes empty, so the referenced ID is just the invoice number.
            if(prefijo==null)
                prefijo="";
            creditNoteType.getPaymentMeans().addAll(formaPago(ndocumento_fe));
        }    
        idDocumentReference.setSchemeName("Numero de la factura afectada");
	// The referenced ID is the prefix followed by the number; prefix FE and number 120 give FE120.
	idDocumentReference.setValue(prefijo+RSdata.getString("numero"));
        String CUFE= RSdata.getString("cufe");
        uuidDocumentReference.setValue(CUFE);
        RSdata.close();
       
        IssueDateType invoiceIssueDate= new IssueDateType();
        // fecha_factura must be lexical xsd text such as yyyy-MM-dd, otherwise
        // newXMLGregorianCalendar throws IllegalArgumentException.
        XMLGregorianCalendar ginvoiceIssueDate = DatatypeFactory.newInstance()
                .newXMLGregorianCalendar(fecha_factura);  
        System.out.println("+++++++++++++------issueDateFac: "+ginvoiceIssueDate);
        invoiceIssueDate.setValue(ginvoiceIssueDate);
        referenceDocument.setID(idDocumentReference);
        referenceDocument.setUUID(uuidDocumentReference);
        referenceDocument.setIssueDate(invoiceIssueDate);        
        billingReference.setInvoiceDocumentReference(referenceDocument);
        creditNoteType.getBillingReference().add(billingReference);
	//Obtener info de la empresa
	InfoEmpresa empresa= new InfoEmpresa(bd);
	creditNoteType.setAccountingSupplierParty(empresa.getEmpresa(prefijonc,codigoOR));	
	// Descarga de documentos para el cliente
        creditNoteType.setTaxRepresentativeParty(
                DescargaDocumentos.getNitDescarga(cliente));     
      System.out.println("ndocumento para notas credito: "+ndocumento);
	ObjectFactory objectFactory = new ObjectFactory();
	// The credit note is wrapped in its root JAXBElement and written out with the yyyy-MM-dd date
	// text, which names the storage folder and supplies the year digits of the file name.
	JAXBElement<CreditNoteType> je=objectFactory.createCreditNote(creditNoteType);	
        System.out.println("consecutivo antes de marshal: "+consecutive);        
	generateCreditNoteXMLFile(je,fechacufe,consecutive);
	//Fin archivo
        
	java.util.Calendar calendar2 = java.util.Calendar.getInstance();
	long end=calendar2.getTimeInMillis();
	System.out.print("Documento electronico generado en "+String.valueOf(end-init)+" milisegundos"+"\n");
    	} 


    /**
     * Rebuilds the payment means from the original invoice's payment breakdown in SCSDE0029. Each
     * positive amount column, checked in the fixed order cash, credit card, cheque, deposit,
     * transfer, debit card, adds one TIPO_CONTADO entry with its own code. A positive receivable
     * adds a TIPO_CREDITO entry whose due date comes from SCSDE0022. Paying 50 in cash and 20 by
     * debit card gives two entries with codes 10 and 49; all zeros give an empty list.
     */
    private ArrayList<PaymentMeansType> formaPago(String documento)
        throws SQLNotFoundException, SQLBadArgumentsException, SQLException, 
        ParseException {
        ArrayList<PaymentMeansType> listaFormaPago = new ArrayList();
        PaymentMeansType formaPago;   
        //Consulta forma de pago 
        QueryRunner RQdata = new QueryRunner(bd, "SCSDE0029",new String[]{documento});
        ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);
        // Only the first row of the breakdown is read.
        RSdata.next();
        double efectivo = RSdata.getDouble("efectivo");
        double tcredito=RSdata.getDouble("tcredito");
        double cheque=RSdata.getDouble("cheque");
        double consignacion=RSdata.getDouble("consignacion");
        double traslado=RSdata.getDouble("traslado");        
        double tdebito=RSdata.getDouble("tdebito");
        double cxc=RSdata.getDouble("cxc");
        RSdata.close();
        
        if(efectivo>0){
            listaFormaPago.add(formaPago(TIPO_CONTADO,PAGO_EFECTIVO));
        }
        
        if(tcredito>0){
            listaFormaPago.add(formaPago(TIPO_CONTADO,PAGO_TCREDITO));
        }
        if(cheque>0){
            listaFormaPago.add(formaPago(TIPO_CONTADO,PAGO_CHEQUE));
        }
        if(consignacion>0)
            listaFormaPago.add(formaPago(TIPO_CONTADO,PAGO_CONSIGNACION));
        
        if(traslado>0)
            listaFormaPago.add(formaPago(TIPO_CONTADO,PAGO_TRANSFERENCIA));        
        if(tdebito>0)
            listaFormaPago.add(formaPago(TIPO_CONTADO,PAGO_TDEBITO));
    
        if(cxc>0){
            formaPago= formaPago(TIPO_CREDITO,PAGO_CREDITO);
            //Obtener fecha de vencimiento
            RQdata = new QueryRunner(bd, "SCSDE0022",new String[]{documento});
            RSdata = RQdata.ejecutarMTSELECT(conn);
            RSdata.next();
            // The due date is copied as text into PaymentDueDate without parsing.
            String vencimiento=RSdata.getString("vencimiento");
            RSdata.close();
            PaymentDueDateType paymentDueDate= new PaymentDueDateType();   
            paymentDueDate.setValue(vencimiento);        
            formaPago.setPaymentDueDate(paymentDueDate);
            listaFormaPago.add(formaPago);
        }
                
    return listaFormaPago;
    }
    
    /**
     * Builds one PaymentMeans whose ID is the payment type and whose code is the means constant,
     * both as decimal text; arguments (1, 48) give ID 1 and code 48.
     */
    private PaymentMeansType formaPago(int tipopago, int pago){
        PaymentMeansType formaPago = new PaymentMeansType();   
        IDType tipo;   
        PaymentMeansCodeType paymentMeansCode; 
        tipo= new IDType();
        tipo.setValue(tipopago+"");
        formaPago.setID(tipo);
        paymentMeansCode = new PaymentMeansCodeType();
        paymentMeansCode.setValue(pago+"");
        formaPago.setPaymentMeansCode(paymentMeansCode);        
        return formaPago;
    }
    
    /**
     * Builds the document-level bag-tax TaxTotal from SCSDE0023: the tax amount is total_bolsa and
     * the per-unit amount is unidad_bolsa, on a base unit measure of 1.00 NIU, under scheme id 22
     * named INC Bolsas. Returns a one-element list when a row exists and null otherwise, which
     * makeDocument checks before adding.
     */
    private List<TaxTotalType> totalINCBolsa(String ndocumento)
        throws SQLNotFoundException, SQLBadArgumentsException, SQLException{
	QueryRunner RQdata = new QueryRunner(bd, "SCSDE0023",new String[]{ndocumento});        
	ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);     
        List<TaxTotalType> totalINC= new ArrayList();        
        TaxTotalType totalINCBolsa= new TaxTotalType();
        TaxAmountType valorINCBolsa= new TaxAmountType();
        valorINCBolsa.setCurrencyID("COP");
        double unidad=0,total=0;
        // The result set is closed in each branch before returning.
        if(RSdata.next()){
            unidad=RSdata.getDouble("unidad_bolsa");
            total = RSdata.getDouble("total_bolsa");
            RSdata.close();
            BigDecimal bdunidad = new BigDecimal(unidad);
            bdunidad = bdunidad.setScale(2, RoundingMode.HALF_UP);
            BigDecimal bdtotal = new BigDecimal(total);
            bdtotal = bdtotal.setScale(2, RoundingMode.HALF_UP);
            valorINCBolsa.setValue(bdtotal);
            TaxEvidenceIndicatorType taxEvidence= new TaxEvidenceIndicatorType();
            taxEvidence.setValue(false);
            totalINCBolsa.setTaxAmount(valorINCBolsa);
            totalINCBolsa.setTaxEvidenceIndicator(taxEvidence);            
            TaxSubtotalType subTotalINCBolsa= new TaxSubtotalType();
            // The same TaxAmount object serves the total and the subtotal, so both carry the same
            // rounded value.
            subTotalINCBolsa.setTaxAmount(valorINCBolsa);
            BaseUnitMeasureType unidadBolsa= new BaseUnitMeasureType();
            unidadBolsa.setUnitCode("NIU");
            subTotalINCBolsa.setBaseUnitMeasure(unidadBolsa);
            BigDecimal bdunidadBolsa = new BigDecimal(1);
            bdunidadBolsa = bdunidadBolsa.setScale(2, RoundingMode.HALF_UP);            
            unidadBolsa.setValue(bdunidadBolsa);
            PerUnitAmountType perUnit= new PerUnitAmountType();
            perUnit.setCurrencyID("COP");
            perUnit.setValue(bdunidad);
            subTotalINCBolsa.setPerUnitAmount(perUnit);
            TaxCategoryType  categoriaINC = new TaxCategoryType();
            TaxSchemeType taxSchemeINC = new TaxSchemeType();
            IDType idSchemeINC = new IDType();
            idSchemeINC.setValue("22");
            taxSchemeINC.setID(idSchemeINC);
            NameType nameINC= new NameType();
            nameINC.setValue("INC Bolsas");
            taxSchemeINC.setName(nameINC);
            categoriaINC.setTaxScheme(taxSchemeINC);
            subTotalINCBolsa.setTaxCategory(categoriaINC);
            totalINCBolsa.getTaxSubtotal().add(subTotalINCBolsa);
            totalINC.add(totalINCBolsa);
            System.out.println("total INC Bolsa: "+total);
            return totalINC;
        }
        RSdata.close();
        return null;
    }
        
   /**
    * Turns taxTotal into one IVA TaxTotal with one subtotal per percentage and the summed tax as
    * its amount. Rates 19.00 (base 300, tax 57) and 5.00 (base 100, tax 5) give subtotals 57.00
    * and 5.00 and a total of 62.00. Hashtable enumeration order is unspecified, so the subtotal
    * order can vary. An empty table yields an empty list.
    */
   private List<TaxTotalType> totalIVAS(){
       System.out.println("--------------------------------");
       Enumeration<String> porcentajes = taxTotal.keys();
       List<TaxTotalType> totalImpuestos= new ArrayList();
	TaxTotalType totalIVA= new TaxTotalType();
        TaxAmountType valorIVA= new TaxAmountType();
        valorIVA.setCurrencyID(_MONEDA);       
        double viva=0;
        boolean tarifas=false;
    while(porcentajes.hasMoreElements()){   
        String siva = porcentajes.nextElement();          
        System.out.println("portentaje: "+siva);
        tarifas=true;
        TaxAmountType svalorIVA= new TaxAmountType();
        svalorIVA.setCurrencyID(_MONEDA);
        // Keys were stored as scale-2 BigDecimal strings, so rescaling gives back the identical
        // key for the lookup.
        BigDecimal bdpiva = new BigDecimal(siva);
        bdpiva = bdpiva.setScale(2, RoundingMode.HALF_UP);        
        TaxTotal totalImp=taxTotal.get(bdpiva.toString());
        double sviva = totalImp.getIva();
        // viva adds the unrounded per-rate tax, and only the sum is rounded, so the total is the
        // rounded sum rather than the sum of the rounded subtotals.
        viva+=sviva;
        BigDecimal bdsiva = new BigDecimal(sviva);
        bdsiva = bdsiva.setScale(2, RoundingMode.HALF_UP);
        svalorIVA.setValue(bdsiva);
        TaxSubtotalType subTotal1=  new TaxSubtotalType();
        TaxableAmountType base1= new TaxableAmountType();
        base1.setCurrencyID(_MONEDA);
        double vbase = totalImp.getBase();
        BigDecimal bdbase = new BigDecimal(vbase);
        bdbase = bdbase.setScale(2, RoundingMode.HALF_UP);
        base1.setValue(bdbase);
        subTotal1.setTaxableAmount(base1);
        subTotal1.setTaxAmount(svalorIVA);
        PercentType porcentaje1 = new PercentType();
        porcentaje1.setValue(bdpiva);
        TaxCategoryType taxCategory1= new TaxCategoryType();
        taxCategory1.setPercent(porcentaje1); 
        //Esquema de impuestos
        TaxSchemeType taxSheme1 = new TaxSchemeType();
        IDType idSheme1 = new IDType();
        idSheme1.setValue("01");
        taxSheme1.setID(idSheme1);
        // The rounding amount is zero at two decimals, set on each pass through the loop.
        RoundingAmountType redondeo =  new RoundingAmountType();
        redondeo.setCurrencyID("COP");
        BigDecimal bdround = new BigDecimal(0);
        bdround = bdround.setScale(2, RoundingMode.HALF_UP);
        redondeo.setValue(bdround);
        totalIVA.setRoundingAmount(redondeo);
        NameType nameImp= new NameType();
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
        if(tarifas)
            totalImpuestos.add(totalIVA);     
        return totalImpuestos;
   }
   
   /**
    * Records the credit note through the transaction layer: a JDOM package of codigo_tipo, the
    * date's toString text, the user id and the transaction's key 0 is set as arguments for
    * idTransaction and run as SCSDEIN06. The concepto key is read from CacheKeys before cleanKeys
    * clears it, so that order must be kept.
    */
   private void insertCreditNoteOnDB(java.util.Date date)
        throws SQLException, SQLNotFoundException, SQLBadArgumentsException{
	System.out.println("Insertando informacion de nota credito por anulacion");
        ndocument_db=LNDocuments.LNTransaction().getKey(0);
	Element newPack=new Element("package");
	newPack.addContent(new Element("field").setText(codigo_tipo));
	newPack.addContent(new Element("field").setText(date.toString()));
	newPack.addContent(new Element("field").setText(idUsuario));
	newPack.addContent(new Element("field").setText(ndocument_db));
	conceptObject=CacheKeys.getKey("concepto");
	CacheKeys.cleanKeys();
	LNDocuments.LNTransaction().setArgs(newPack, idTransaction);
	LNDocuments.LNTransaction().generarTransacConnection("SCSDEIN06");
        
	System.out.println("registro insertado...");
   } 
   
   /**
    * Names the output file and records the CUDE and relative path through SaveCUFE. It then
    * marshals the credit note to a DOM and relabels the root and its namespace attributes. Finally
    * it reparses the DOM and passes it to SignedDocument.signEpes with the environment URL, the
    * environment id and the target path.
    */
   private void generateCreditNoteXMLFile(JAXBElement<CreditNoteType> je, String date, String consecutive)
                    throws JAXBException, SQLException, SQLNotFoundException, 
                    SQLBadArgumentsException, ParserConfigurationException,
                    KeyStoreException, UnsupportedOperationException, 
                    TransformerException,IOException, 
                    DatatypeConfigurationException, SOAPException, SendDianException,
                    Exception{
        JAXBContext jc = JAXBContext.newInstance(CreditNoteType.class);
		
	Marshaller marshaller = jc.createMarshaller();
	// Formatted output affects only the console copy printed below; the DOM marshal ignores it.
	marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
	
        String FORMATER="yyyy-MM-dd";
        SimpleDateFormat format= new SimpleDateFormat(FORMATER);
        // date is the yyyy-MM-dd text, so characters 2 and 3 are the two-digit year.
        String year2=date.substring(2, 4);
        String nit=LinkingCache.getNit(bd).trim();
        // Left-pads the issuer NIT with zeros to 10 characters, so 12345 becomes 0000012345; a NIT
        // longer than 10 characters makes substring throw StringIndexOutOfBoundsException.
        String nitPath="0000000000".substring(nit.length())+nit;    
        QueryRunner RQdata = new QueryRunner(bd, "SCSDE0025");        
	ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);        
        // The send counter is 1 when SCSDE0025 returns no row and 39 when the row's value is null.
        String envios="1";
        if(RSdata.next()){
            envios = RSdata.getString("consecutivo_envio");  
            if(envios==null)
                envios="39";
        }
        RSdata.close();        
        String action="";
        System.out.println("type document: "+type_document+" consecutive "+consecutive);
        // The action name is fixed and forms one folder level in the storage path.
        action="ReturnInvoice";
        System.out.println("consecutivo para envio: "+consecutive);
        // Pads the counter to 8 digits the same way, so 39 becomes 00000039; the file name is nc,
        // the padded NIT, 000, the year digits, the counter and .xml.
        String nenvio = "00000000".substring(envios.length())+envios;
        String namefile = "nc"+nitPath+"000"+year2+nenvio+".xml";
        // fullPath is the file under the fixed base directory and bdPath the same location without
        // it, which is what SaveCUFE stores; both group files by NIT, date, action and
        // codigo_tipo.
        String fullPath = "/home/appuser/ElectronicDocuments/"+LinkingCache.getNit(bd)+"/"+date+"/"+action+"/"+codigo_tipo+"/"+namefile;
        String bdPath = LinkingCache.getNit(bd)+"/"+date+"/"+action+"/"+codigo_tipo+"/"+namefile;
        String pathInvoice= "/home/appuser/ElectronicDocuments/"+LinkingCache.getNit(bd)+"/"+date+"/"+action+"/"+codigo_tipo;        
        File pathDocument = new File(pathInvoice);
       //Guardar informacion del CUFE
        SaveCUFE saveCUFE = new SaveCUFE(bd,idTransaction,id_registro_software,type_document,consecutive,consecutivenc,
                vtotales,cliente,date,CUDE);
        // SaveCUFE.save runs before marshalling and signing, and receives the hashed CUDE,
        // vtotales and cliente as they stand after makeDocument.
        saveCUFE.save(bdPath);
        DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
	DocumentBuilder db = dbf.newDocumentBuilder();
	Document document = db.newDocument();
        // Marshalling into an empty DOM Document lets the root and its attributes be edited before
        // signing.
        marshaller.marshal(je, document);        
        //Re-etiquetar documento
        long inicio=System.currentTimeMillis();
        document.getElementsByTagName("ns7:CreditNote");
            org.w3c.dom.Element reportElement = document.getDocumentElement();            
                // The root is renamed to CreditNote in the UBL CreditNote-2 namespace, replacing
                // the prefixed name JAXB gave it.
                document.renameNode(reportElement, "urn:oasis:names:specification:ubl:schema:xsd:CreditNote-2", "CreditNote");
            
        // Each UtilsXML call returns the edited document, which is assigned back before the next
        // edit; the fe, ns7 and xs declarations are removed from the root, and the xades,
        // xades141, xsi and schemaLocation attributes are added.
        document = 	UtilsXML.removeAttribute(document, "sts:SoftwareID","xmlns:xsi");
		document = 	UtilsXML.removeAttribute(document, "sts:SoftwareID","xsi:type");
			document = 	UtilsXML.removeAttribute(document, "sts:SoftwareID","xsi:type");
            document = 	UtilsXML.removeRootAttribute(document, "xmlns:fe");
            document = 	UtilsXML.removeRootAttribute(document, "xmlns:ns7");
            document = 	UtilsXML.removeRootAttribute(document, "xmlns:xs");
            document = 	UtilsXML.addRootAttribute(document, "xmlns:xades", "http://uri.etsi.org/01903/v1.3.2#");
            document = 	UtilsXML.addRootAttribute(document, "xmlns:xades141", "http://uri.etsi.org/01903/v1.4.1#");
            document =	UtilsXML.addRootAttribute(document, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            document =	UtilsXML.addRootAttribute(document, "xsi:schemaLocation", "urn:oasis:names:specification:ubl:schema:xsd:CreditNote-2     http://docs.oasis-open.org/ubl/os-UBL-2.1/xsd/maindoc/UBL-CreditNote-2.1.xsd");

        long fin=System.currentTimeMillis();
        double tiempo=(double) ((fin-inicio)/1000);
        System.out.println("tiempo de re-etiquetado "+tiempo+" segundos");
        
        System.out.println("------------------inicio nota credito electronica ----------------");
        // This prints the JAXB output again, not the relabelled DOM, so the console text lacks the
        // root changes made above.
        marshaller.marshal(je, System.out);
        // Se realiza el parser del documento para que lea todos los namespaces
        Document docEpes=PrintXML.parser(document);
        System.out.println("------------------fin nota credito electronica ----------------");
        //Verificar si existe el PATH Si no existe crearlo
        if(!pathDocument.exists())
            pathDocument.mkdirs();
    
        // SignedDocument gets the internal document number, the transaction and the document type;
        // signing is the last step of generation.
        SignedDocument sign = new SignedDocument(bd,ndocument_db,
                    idTransaction,type_document);

        sign.signEpes(urlAmbiente, id_tipo_ambiente, docEpes, fullPath);
    }

   /**
    * Fills every vtotales key from one amount: subtotal, base, base_excluida, total and
    * totalsinret get valor, discount and all taxes get 0, and articulos gets 1. For valor 100,
    * getQRCUFE would report valfac 200.00, since it adds base and base_excluida.
    */
   public void totalizarAnulacionNotaCredito(double valor){
		vtotales.put("subtotal", valor);
		vtotales.put("descuento", new Double(0));
		vtotales.put("base", valor);
                vtotales.put("base_excluida", valor);
		vtotales.put("taxableAmount", new Double(0));
		vtotales.put("iva",  new Double(0));
		vtotales.put("inc", new Double(0));
		vtotales.put("ica", new Double(0));
		vtotales.put("total", valor);   
                vtotales.put("totalsinret", valor);   
                vtotales.put("articulos", new Double(1));                
	}    
    
    /**
     * Builds one CreditNoteLine per taxed row of SCSDE0003, numbered from 1, collecting the net
     * subtotal, base and IVA, plus the per-rate totals in taxTotal. It then appends the excluded
     * lines and the bag line from listProductosExcluidos and merges all totals into vtotales.
     * Taxed nets of 100 and 200 with IVA 19 and 38, an excluded subtotal of 50 and no bag tax give
     * base 300, iva 57, base_excluida 50, totalsinret 407 and articulos 3.
     */
    private List<CreditNoteLineType> listProductosCreditNote(String ndocumento)
        throws SQLNotFoundException, SQLBadArgumentsException, SQLException{
        List<CreditNoteLineType> listProductos=new ArrayList();                                   
	QueryRunner RQdata = new QueryRunner(bd, "SCSDE0003",new String[]{ndocumento});        
	ResultSet RSdata = RQdata.ejecutarMTSELECT(conn); 
        double tsubtotal=0,tdescuento=0,tbase=0;
        double tiva=0;
        
        int line=1;        
        ResultSetMetaData rsmd = RSdata.getMetaData();
        int columnsNumber = rsmd.getColumnCount();              
        while(RSdata.next()){
        CreditNoteLineType productos=new CreditNoteLineType();
	IDType IDp1= new IDType();
	IDp1.setValue(String.valueOf(line++));
	productos.setID(IDp1); 
	CreditedQuantityType cant1=new CreditedQuantityType();	     
        cant1.setUnitCode("NIU");
	// cant is parsed by the BigDecimal constructor, so the column must hold plain decimal text;
	// the same text is reused as the price base quantity.
	cant1.setValue(new BigDecimal(RSdata.getString("cant"))); 
	productos.setCreditedQuantity(cant1);  
	LineExtensionAmountType valorBase1= new LineExtensionAmountType();
	valorBase1.setCurrencyID(_MONEDA);	   
        // The line amount is neto rounded to two places; tsubtotal adds the rounded values while
        // tbase adds the raw neto, so the two can differ slightly.
        BigDecimal dvalorBase1 = new BigDecimal(RSdata.getDouble("neto"));
        dvalorBase1 = dvalorBase1.setScale(2, RoundingMode.HALF_UP);
	valorBase1.setValue(dvalorBase1);
	productos.setLineExtensionAmount(valorBase1);
        tsubtotal+=dvalorBase1.doubleValue();
	ItemType item1 = new ItemType();
	DescriptionType descripcionPpal = new DescriptionType();
	descripcionPpal.setValue(RSdata.getString("descripcion"));
	item1.getDescription().add(descripcionPpal);  
        ItemIdentificationType idItem= new ItemIdentificationType();
        IDType codId = new IDType();
        codId.setValue(RSdata.getString("codigo").trim());
        idItem.setID(codId);
        // Item codes are trimmed and tagged with scheme id 999.
        codId.setSchemeID("999");
        item1.setStandardItemIdentification(idItem);             
        //Impuestos
        //Impuesto 1
            double diva = RSdata.getDouble("viva");             
            BigDecimal bdiva = new BigDecimal(diva);
            bdiva = bdiva.setScale(2, RoundingMode.HALF_UP);
            // tiva adds the raw viva values; rounding is applied only to the per-line amounts
            // written to the XML.
            tiva+=diva;
            double dbase = RSdata.getDouble("neto");

            BigDecimal bdbase = new BigDecimal(dbase);
            bdbase = bdbase.setScale(2, RoundingMode.HALF_UP);
            TaxTotalType impuestos=new  TaxTotalType();
            TaxAmountType  iva= new TaxAmountType();
            iva.setValue(bdiva);
            iva.setCurrencyID(_MONEDA);
            impuestos.setTaxAmount(iva);	
            TaxSubtotalType baseImpuesto= new  TaxSubtotalType();
            TaxableAmountType base = new TaxableAmountType();
            base.setValue(bdbase); 
            tbase+=dbase;
            base.setCurrencyID(_MONEDA);            
            baseImpuesto.setTaxableAmount(base);
            TaxAmountType  viva= new TaxAmountType();
            viva.setValue(bdiva);
            viva.setCurrencyID(_MONEDA);               
            baseImpuesto.setTaxAmount(viva);

            TaxCategoryType taxCategory= new TaxCategoryType();
            PercentType piva= new PercentType();	
            String siva=RSdata.getString("piva");
            // piva must be numeric text; its scale-2 form is both the line percentage and the
            // taxTotal key, so 19 and 19.0 both land under 19.00.
            BigDecimal bdpiva = new BigDecimal(siva);
            bdpiva = bdpiva.setScale(2, RoundingMode.HALF_UP);
            piva.setValue(bdpiva);
            taxCategory.setPercent(piva);
            impuestos.getTaxSubtotal().add(baseImpuesto);
            productos.getTaxTotal().add(impuestos);		
            // The rate's running totals are read, increased by this line and stored as a new
            // TaxTotal; the first line at a rate starts from zero.
            TaxTotal atotales= taxTotal.get(bdpiva.toString());
            double nbase=(atotales==null?0:atotales.getBase()) +dbase; 
            double niva=(atotales==null?0:atotales.getIva()) +diva;
            System.out.println("ingresando valores de impuestos: porcentaje: "+siva+" base "+nbase+" niva "+niva);
            taxTotal.put(bdpiva.toString(), new TaxTotal(nbase,niva));
        //Esquema de impuestos
            TaxSchemeType taxSheme1 = new TaxSchemeType();
            IDType idSheme1 = new IDType();
            idSheme1.setValue("01");
            taxSheme1.setID(idSheme1);
            NameType taxName1= new NameType();
            taxName1.setValue("IVA");
            taxSheme1.setName(taxName1);               
            taxCategory.setTaxScheme(taxSheme1);
            baseImpuesto.setTaxCategory(taxCategory);   
        // Cliente como apoderado
	    PartyType informationContent = new PartyType();
            PowerOfAttorneyType powerOf = new PowerOfAttorneyType();
            PartyType agencyParty = new PartyType();
            PartyIdentificationType agencyIdentification= new PartyIdentificationType();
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
        //Generar referencia
            String referencia = RSdata.getString("referencia");

            if (referencia != null) {
                ItemIdentificationType idReferencia = new ItemIdentificationType();
                IDType codRef = new IDType();
                codRef.setSchemeName("referencia");
                codRef.setValue(referencia);
                idReferencia.setID(codRef);
                item1.getAdditionalItemIdentification().add(idReferencia);
            }
        //Propiedades adicionales del producto (columnas desde la 13)
            for(int i=13; i<=columnsNumber; i++){
                ItemPropertyType add5 = new ItemPropertyType();                
                NameType nameAddItem = new NameType();
                nameAddItem.setValue(rsmd.getColumnName(i));  
                add5.setName(nameAddItem);
                ValueType data = new ValueType();
                data.setValue(RSdata.getString(i));                
                add5.setValue(data);                
                item1.getAdditionalItemProperty().add(add5);
            }
	// Precio de referencia
        PriceType precio =  new PriceType(); 
        PriceAmountType priceAmount= new PriceAmountType();
        double pventa=RSdata.getDouble("pventa");
        BigDecimal bdpventa = new BigDecimal(pventa);
		bdpventa = bdpventa.setScale(2, RoundingMode.HALF_UP);
        priceAmount.setValue(bdpventa);
        priceAmount.setCurrencyID("COP");
        precio.setPriceAmount(priceAmount);
        productos.setPrice(precio);
	productos.setItem(item1);
	PriceType precioItem1 = new PriceType();
        	BigDecimal dunitario= new BigDecimal(RSdata.getDouble("pventa"));
            dunitario = dunitario.setScale(2, RoundingMode.HALF_UP);
            PriceAmountType precio1 = new PriceAmountType();
            precio1.setValue(dunitario);
            BaseQuantityType cantUnidad= new BaseQuantityType();
        cantUnidad.setUnitCode("NIU");
        cantUnidad.setValue(new BigDecimal(RSdata.getString("cant")));
        precioItem1.setBaseQuantity(cantUnidad);
	precio1.setCurrencyID(_MONEDA);           
	precioItem1.setPriceAmount(precio1);
	productos.setPrice(precioItem1);
	productos.setItem(item1);
	listProductos.add(productos);
	}
        // Excluded lines continue the numbering after the taxed lines, because the current list
        // size is passed as the last used id.
        List<CreditNoteLineType> productosExcluidos = listProductosExcluidos(ndocumento,
                                                                    listProductos.size());  
        double eSubtotal=0;
        double eDescuento=0;
        double eTbase=0;
        double eTaxableAmount=0;
        double eTotal=0;
        double eTotalsinret=0;
        double eArticulos=0;
        
        System.out.println("Productos Excluidos: "+productosExcluidos.size());
        // listProductosExcluidos has just overwritten vtotales, so its values are read back here
        // as the excluded part before the taxed totals are added; with no excluded or bag lines
        // they stay 0.
        if(productosExcluidos.size()>0){
            listProductos.addAll(productosExcluidos);
            eSubtotal=vtotales.get("subtotal").doubleValue();
            eDescuento=vtotales.get("descuento").doubleValue();
            eTbase=vtotales.get("base").doubleValue();        
            eTaxableAmount=vtotales.get("taxableAmount").doubleValue(); 
            eTotal=vtotales.get("total").doubleValue();
            eTotalsinret=vtotales.get("totalsinret").doubleValue();   
            System.out.println("eSubtotal: "+eSubtotal+"\n"
                    + " eDescuento: "+eDescuento+"\n"
                    + " eTbase "+eTbase+"\n"
                    + " eTaxableAmount "+eTaxableAmount+"\n"
                    + " eTotal "+eTotal+"\n"
                    + " eTotalsinret "+eTotalsinret);
        }
        //Agregar totales
	vtotales.put("subtotal", eSubtotal+tsubtotal);
	vtotales.put("descuento", eDescuento+tdescuento);
	vtotales.put("base", eTbase+tbase);
	vtotales.put("taxableAmount", eTaxableAmount+tbase);
	vtotales.put("iva", tiva);
	vtotales.put("inc", new Double(0));
	vtotales.put("ica", new Double(0)); 
        System.out.println("-+-+-+-+-+-+-++-+-+-+-Total REtenciones: "+totalRet);
        // total and totalsinret add the taxed base, the IVA and the bag tax from incBolsaList to
        // the excluded totals; only total also subtracts totalRet.
        vtotales.put("total", eTotal+(tbase + tiva+ totalINCBolsa-totalRet));  
        System.out.println("total sin ret desde grabados: "+eTotalsinret+
                " (tbase+tiva+totalINCBolsa) "+tbase+"+"+tiva+"+"+totalINCBolsa+" = "+(eTotalsinret+(tbase + tiva+ totalINCBolsa)));
        vtotales.put("totalsinret", eTotalsinret+(tbase + tiva+ totalINCBolsa));  
        System.out.println("total articulos inc: "+eArticulos+" exentos: "+productosExcluidos.size()+" grabados "+listProductos.size());
        // articulos is the final line count, including excluded and bag lines, and replaces the 1
        // that listProductosExcluidos may have stored.
        vtotales.put("articulos", new Double(listProductos.size())); 
        RSdata.close();
    return listProductos;
    }  
      
    /**
     * Builds lines without tax totals for the rows of SCSDE0026, numbered from line+1, and appends
     * the bag line from incBolsaList when there is one. It then overwrites vtotales with the
     * excluded amounts: subtotal, total, totalsinret and base_excluida all equal the sum of the
     * rounded nets, while base and all taxes are 0.
     */
    private List<CreditNoteLineType> listProductosExcluidos(String ndocumento, int line)
        throws SQLNotFoundException, SQLBadArgumentsException, SQLException{
        List<CreditNoteLineType> listProductos=new ArrayList();                                   
	QueryRunner RQdata = new QueryRunner(bd, "SCSDE0026",new String[]{ndocumento});        
	ResultSet RSdata = RQdata.ejecutarMTSELECT(conn); 
        double tsubtotal=0,tdescuento=0,tbase=0;         
        int id=line;        
        ResultSetMetaData rsmd = RSdata.getMetaData();
        int columnsNumber = rsmd.getColumnCount();              
        while(RSdata.next()){
        CreditNoteLineType productos=new CreditNoteLineType();
	IDType IDp1= new IDType();
	// Pre-increment makes the first excluded line line+1, so after two taxed lines the first
	// excluded line is 3.
	IDp1.setValue(String.valueOf(++id));
	productos.setID(IDp1); 
	CreditedQuantityType cant1=new CreditedQuantityType();	     
        cant1.setUnitCode("NIU");
	cant1.setValue(new BigDecimal(RSdata.getString("cant"))); 
	productos.setCreditedQuantity(cant1);  
	LineExtensionAmountType valorBase1= new LineExtensionAmountType();
	valorBase1.setCurrencyID(_MONEDA);	   
        BigDecimal dvalorBase1 = new BigDecimal(RSdata.getDouble("neto"));
        dvalorBase1 = dvalorBase1.setScale(2, RoundingMode.HALF_UP);
	valorBase1.setValue(dvalorBase1);
	productos.setLineExtensionAmount(valorBase1);
        tsubtotal+=dvalorBase1.doubleValue();
	ItemType item1 = new ItemType();
	DescriptionType descripcionPpal = new DescriptionType();
	descripcionPpal.setValue(RSdata.getString("descripcion"));
	item1.getDescription().add(descripcionPpal);  
        ItemIdentificationType idItem= new ItemIdentificationType();
        IDType codId = new IDType();
        codId.setValue(RSdata.getString("codigo").trim());
        idItem.setID(codId);
        codId.setSchemeID("999");
        item1.setStandardItemIdentification(idItem);             
        // Cliente como apoderado
	    PartyType informationContent = new PartyType();
            PowerOfAttorneyType powerOf = new PowerOfAttorneyType();
            PartyType agencyParty = new PartyType();
            PartyIdentificationType agencyIdentification= new PartyIdentificationType();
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
        //Generar referencia
            String referencia = RSdata.getString("referencia");

            if (referencia != null) {
                ItemIdentificationType idReferencia = new ItemIdentificationType();
                IDType codRef = new IDType();
                codRef.setSchemeName("referencia");
                codRef.setValue(referencia);
                idReferencia.setID(codRef);
                item1.getAdditionalItemIdentification().add(idReferencia);
            }
        //Propiedades adicionales del producto (columnas desde la 13)
            for(int i=13; i<=columnsNumber; i++){
                ItemPropertyType add3 = new ItemPropertyType();                
                NameType nameAddItem = new NameType();
                nameAddItem.setValue(rsmd.getColumnName(i));  
                add3.setName(nameAddItem);
                ValueType data = new ValueType();
                data.setValue(RSdata.getString(i));                
                add3.setValue(data);                
                item1.getAdditionalItemProperty().add(add3);
            }
	// Precio de referencia
        PriceType precio =  new PriceType(); 
        PriceAmountType priceAmount= new PriceAmountType();
        double pventa=RSdata.getDouble("pventa");
        BigDecimal bdpventa = new BigDecimal(pventa);
		bdpventa = bdpventa.setScale(2, RoundingMode.HALF_UP);
        priceAmount.setValue(bdpventa);
        priceAmount.setCurrencyID("COP");
        precio.setPriceAmount(priceAmount);
        productos.setPrice(precio);
	productos.setItem(item1);
	PriceType precioItem1 = new PriceType();
            BigDecimal dunitario= new BigDecimal(RSdata.getDouble("pventa"));
            dunitario = dunitario.setScale(2, RoundingMode.HALF_UP);
            PriceAmountType precio1 = new PriceAmountType();
            precio1.setValue(dunitario);
            BaseQuantityType cantUnidad= new BaseQuantityType();
            cantUnidad.setUnitCode("NIU");
            cantUnidad.setValue(new BigDecimal(RSdata.getString("cant")));
            precioItem1.setBaseQuantity(cantUnidad);
            precio1.setCurrencyID(_MONEDA);           
            precioItem1.setPriceAmount(precio1);
            productos.setPrice(precioItem1);
            listProductos.add(productos);
        }
        // The bag line's id follows the last excluded line: with two taxed lines and one excluded
        // line it gets id 4.
        CreditNoteLineType incBolsa=incBolsaList(ndocumento,line+listProductos.size());
        if(incBolsa!=null){
            listProductos.add(incBolsa);
            vtotales.put("articulos", new Double(1)); 
        }
        
        vtotales.put("subtotal", tsubtotal);
	vtotales.put("descuento", tdescuento);
	vtotales.put("base", tbase);
	vtotales.put("taxableAmount", new Double(0));
	vtotales.put("iva", new Double(0));
	vtotales.put("inc", new Double(0));
	vtotales.put("ica", new Double(0));     
        System.out.println("-+-+-+-+-+-+-++-+-+-+-Total REtenciones: "+totalRet);
        vtotales.put("total", tsubtotal);
        vtotales.put("totalsinret", tsubtotal);
        vtotales.put("base_excluida", tsubtotal);
        RSdata.close();
    return listProductos;
    }    
    
    /**
     * Builds the bag-tax line from SCSDE0024 when a row exists, otherwise returns null. The line
     * amount and item price are zero, an alternative condition price of 1 with type code 01 is
     * given, and the tax is total_bolsas at a per-unit amount of vunitario_bolsa, under scheme id
     * 22 named BOLSAS. It also sets the totalINCBolsa field that listProductosCreditNote adds to
     * the totals.
     */
    private CreditNoteLineType incBolsaList(String ndocumento, int id)
        throws SQLNotFoundException, SQLBadArgumentsException, SQLException{
        
        CreditNoteLineType incBolsa= new CreditNoteLineType();
        QueryRunner RQdata = new QueryRunner(bd, "SCSDE0024",new String[]{ndocumento});        
	ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);      
        if(RSdata.next()){
            //Id
            IDType idBolsa= new IDType();
            // id is the last used line number, so pre-increment gives the next one.
            idBolsa.setValue(String.valueOf(++id));
            incBolsa.setID(idBolsa);
            //Cantidad
            CreditedQuantityType quantityBolsa = new CreditedQuantityType();
            // Unlike the other lines, the bag quantity is read as a double and rounded to two
            // decimals.
            BigDecimal bdcantBolsa = new BigDecimal(RSdata.getDouble("cant"));
            bdcantBolsa = bdcantBolsa.setScale(2, RoundingMode.HALF_UP);
            quantityBolsa.setUnitCode("NIU");
            quantityBolsa.setValue(bdcantBolsa);
            incBolsa.setCreditedQuantity(quantityBolsa);
            //Valor INC base            
            LineExtensionAmountType lineBolsa = new LineExtensionAmountType();
	    lineBolsa.setCurrencyID("COP");
	    // The line extension amount is zero, because the bag charge appears only as tax.
	    lineBolsa.setValue(new BigDecimal(0));
	    incBolsa.setLineExtensionAmount(lineBolsa);
            //Precio alternativo
            PricingReferenceType precioReferencia= new PricingReferenceType();
            PriceType precioAlterno= new PriceType();
            PriceAmountType precioBolsa= new PriceAmountType();
            precioBolsa.setCurrencyID("COP");
            precioBolsa.setValue(new BigDecimal(1));
            precioAlterno.setPriceAmount(precioBolsa);
            PriceTypeCodeType priceType= new PriceTypeCodeType();
            priceType.setValue("01");
            precioAlterno.setPriceTypeCode(priceType);
            precioReferencia.getAlternativeConditionPrice().add(precioAlterno);
            incBolsa.setPricingReference(precioReferencia);
            //Valor total impuesto
            TaxTotalType taxBolsa= new TaxTotalType();
            TaxAmountType taxAmountBolsa= new TaxAmountType();
            taxAmountBolsa.setCurrencyID("COP");
            BigDecimal bdtotalBolsas = new BigDecimal(RSdata.getDouble("total_bolsas"));
            bdtotalBolsas = bdtotalBolsas.setScale(2, RoundingMode.HALF_UP);
            // The rounded bag total is stored in the field, not in the method of the same name, so
            // the taxed totals can include it; this must happen before listProductosCreditNote
            // computes total.
            totalINCBolsa=bdtotalBolsas.doubleValue();
            taxAmountBolsa.setValue(bdtotalBolsas);
            taxBolsa.setTaxAmount(taxAmountBolsa);
            TaxSubtotalType subTotalBolsa= new TaxSubtotalType();            
            // The same TaxAmount object is shared by the bag TaxTotal and its subtotal.
            subTotalBolsa.setTaxAmount(taxAmountBolsa);
            BaseUnitMeasureType baseBolsa= new BaseUnitMeasureType();
            baseBolsa.setUnitCode("NIU");
            baseBolsa.setValue(new BigDecimal(1));
            subTotalBolsa.setBaseUnitMeasure(baseBolsa);
            PerUnitAmountType perBolsa= new PerUnitAmountType();
            perBolsa.setCurrencyID("COP");
            BigDecimal bdvunitarioBolsas = new BigDecimal(RSdata.getDouble("vunitario_bolsa"));
            bdvunitarioBolsas = bdvunitarioBolsas.setScale(2, RoundingMode.HALF_UP);
            perBolsa.setValue(bdvunitarioBolsas);
            subTotalBolsa.setPerUnitAmount(perBolsa);
            TaxCategoryType taxCategory= new TaxCategoryType();               
            //Esquema de impuestos
            TaxSchemeType taxSheme1 = new TaxSchemeType();
            IDType idSheme1 = new IDType();
            idSheme1.setValue("22");
            taxSheme1.setID(idSheme1);
            NameType taxName1= new NameType();
            taxName1.setValue("BOLSAS");
            taxSheme1.setName(taxName1);               
            taxCategory.setTaxScheme(taxSheme1);
            subTotalBolsa.setTaxCategory(taxCategory);
            taxBolsa.getTaxSubtotal().add(subTotalBolsa);
            incBolsa.getTaxTotal().add(taxBolsa);
            //Item
            ItemType itemBolsa= new ItemType();
            DescriptionType descripcionBolsa= new DescriptionType();
            descripcionBolsa.setValue("INC Bolsa Plastica");
            itemBolsa.getDescription().add(descripcionBolsa);
            PackSizeNumericType packBolsa = new PackSizeNumericType();
            packBolsa.setValue(new BigDecimal(1));
            itemBolsa.setPackSizeNumeric(packBolsa);
            ItemIdentificationType idItem= new ItemIdentificationType();
            IDType codigoInternoBolsa = new IDType();
            codigoInternoBolsa.setValue(RSdata.getString("codigo").trim());
            idItem.setID(codigoInternoBolsa);
            codigoInternoBolsa.setSchemeID("999");
            itemBolsa.setStandardItemIdentification(idItem); 
            incBolsa.setItem(itemBolsa);
            PriceType precioItem1 = new PriceType();
            BigDecimal dunitario= new BigDecimal(0);
            dunitario = dunitario.setScale(2, RoundingMode.HALF_UP);
            PriceAmountType precio1 = new PriceAmountType();
            precio1.setCurrencyID(_MONEDA);
            precio1.setValue(dunitario);
            precioItem1.setPriceAmount(precio1);  
		//Unidad de medida
		BaseQuantityType cantUnidad= new BaseQuantityType();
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
     * Builds a JDOM CUFE element from state left by makeDocument: note number, timestamp, time,
     * issuer NIT, client nit, base plus excluded base, IVA, a fixed 0.00 for other taxes, total,
     * the hashed CUDE and a QR lookup link. It reads vtotales, cliente and CUDE directly, so
     * calling it before they are filled fails with a NullPointerException.
     */
    public Element getQRCUFE(){
	Element cufe = new Element("CUFE");		
	double vbase=vtotales.get("base").doubleValue()+vtotales.get("base_excluida").doubleValue();  
        BigDecimal bdbase = new BigDecimal(vbase);
	bdbase = bdbase.setScale(2, RoundingMode.HALF_UP);
        double viva=vtotales.get("iva").doubleValue();
        BigDecimal bdiva = new BigDecimal(viva);
	bdiva = bdiva.setScale(2, RoundingMode.HALF_UP);        
        // valfacim uses total, which has totalRet subtracted, whereas the CUDE text was built from
        // totalsinret.
        double vtotal=vtotales.get("total").doubleValue();
        BigDecimal bdtotal = new BigDecimal(vtotal);
	bdtotal= bdtotal.setScale(2, RoundingMode.HALF_UP);		
	cufe.addContent(new Element("numfac").setText(consecutivenc));
	cufe.addContent(new Element("fecfac").setText(fecfac));
	cufe.addContent(new Element("horfac").setText(gTimeFormatted));			
	cufe.addContent(new Element("nitfac").setText(LinkingCache.getNit(bd)));
	cufe.addContent(new Element("docadq").setText(cliente.get("nit")));			
	cufe.addContent(new Element("valfac").setText(bdbase.toString()));
	cufe.addContent(new Element("valiva").setText(bdiva.toString()));
	cufe.addContent(new Element("valotroim").setText("0.00"));
	cufe.addContent(new Element("valfacim").setText(bdtotal.toString()));
	cufe.addContent(new Element("cufe").setText("CUDE: "+CUDE)); 
        //QR markup
        if(id_tipo_ambiente==AMBIENTE_HABILITACION)
            cufe.addContent(new Element("qr").setText("URL=https://catalogo-vpfe-hab.dian.gov.co/document/searchqr?documentkey="+CUDE));
        else
            cufe.addContent(new Element("qr").setText("URL=https://catalogo-vpfe.dian.gov.co/document/searchqr?documentkey="+CUDE));
        return cufe;
     }

   /**
    * Holds the accumulated base and tax for one percentage; listProductosCreditNote never changes
    * an instance and instead replaces the map entry with a new one for each line.
    */
   class TaxTotal{
	   double base;
	   double iva;
	   public TaxTotal(double base, double iva){
		this.base=base;
		this.iva=iva;
	   }
	   public double getBase(){
		return base;
	   }	   
	   public double getIva(){
		return iva;
	   }	   
  }	
}
