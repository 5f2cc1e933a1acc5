/*
 * Builds, signs, saves and sends one individual electronic payroll XML for each worker row of the
 * current transaction's document, and keeps the last one's identifiers for a reply. makeDocument
 * reads the software and environment settings, then for each worker row fills a
 * NominaIndividualType through the private builders, totals earnings minus deductions, hashes a
 * SHA-384 CUNE and hands the tree to generateXMLFile. That method marshals with JAXB, rewrites the
 * namespace text, signs and writes the file through saveFile, records the CUNE, then sends it. The
 * connection and QueryRunner opened by the constructor are shared by makeDocument and
 * getFechasPagos, and getQRCUFE only has values after makeDocument has run.
 */
package server.businessrules.electronicdocuments.nomina;

import dian.gov.co.facturaelectronica.nominaindividual.NominaIndividualType;
import dian.gov.co.facturaelectronica.nominaindividual.ObjectFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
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
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oasis.names.specification.ubl.schema.xsd.commonextensioncomponents_2.UBLExtensionsType;

import org.jdom.Element;
import org.w3c.dom.Document;

import server.businessrules.LNDocuments;
import server.businessrules.LNGenericSQL;
import server.businessrules.electronicdocuments.Crypto;
import server.businessrules.electronicdocuments.ElementsForSigned;
import server.businessrules.electronicdocuments.PrintXML;
import server.businessrules.electronicdocuments.SaveCUFE;
import server.businessrules.electronicdocuments.SendDianException;
import server.businessrules.electronicdocuments.SignedDocument;
import server.database.connection.ConnectionsPool;
import server.database.sql.LinkingCache;
import server.database.sql.QueryRunner;

/**
 * Per-instance state ties makeDocument to getQRCUFE, and ties saveFile to the send step through
 * alias.
 */
public class DocumentoPagoNE {
  /** Nombre de la base de datos */
  private String bd;
  /** Identificación del documento */
  private String ndocumento;
  /** Ejecutor de consultas SQL */
  private QueryRunner query;
  /** Tipo de documento */
  private int type_document;
  /**
   * Generation date, in XML date form, of the last document handled; it is set together with
   * numfac.
   */
  private String fecfac;
  /** Number, time, worker, CUNE and QR of the last worker's document sent, for the reply (getQRCUFE). */
  private String numfac;
  private String horfac;
  private String docadq;
  private String cufe;
  private String qr;
  /** Conexión a la base de datos */
  private Connection conn;
  /** Identificador consecutivo de transacciones */
  private String idTransaction;
  /** Clase para transacciones */
  private LNGenericSQL LNTransaction;
  /** Alias del certificado usado en la firma */
  private String alias; 
  
  
  /** Tipo de XML del documento soporte de pago de nómina */
  private final String TIPO_XML = "102";
   

  /**
   * Only bd, idTransaction and type_document are kept; the pooled connection and QueryRunner
   * opened here serve the worker query, the payment dates, Devengados and Deducciones.
   */
  public DocumentoPagoNE(String bd, String idTransaction, int type_document, Date date, String codigo_tipo, String consecutive, String idUsuario) {
    this.bd = bd;
    this.idTransaction = idTransaction;
    this.type_document = type_document;
    conn = ConnectionsPool.getConnection(bd);
    query = new QueryRunner(bd);
 
 
  }

  /**
   * Método que saca los datos para la creación de la nómina electrónica
   * 
   * @throws SQLException
   * @throws ParseException
   * @throws DatatypeConfigurationException
   */
  public void makeDocument() throws SQLException, ParseException, DatatypeConfigurationException {

    // Reused first for the settings row and then for the worker rows.
    ResultSet rsdata;

    // One timestamp for the whole run, so every worker's FechaGen, HoraGen and CUNE share the same
    // date and time, and the CUNE matches the dates written in InformacionGeneral.
    Date date = new Date();
    
    // Datos del software y del ambiente
    rsdata = query.getQuery("SCSNM0001");
    // The result of next() is not checked, so the settings query is expected to return a row; with
    // none, the getString calls below throw SQLException.
    rsdata.next();
    String softwareID = rsdata.getString("software_id");
    String pin = rsdata.getString("pin");
    int tipoAmbiente = rsdata.getInt("id_ambiente");
    String urlAmbiente = rsdata.getString("url_ambiente");
    String urlBusqueda = rsdata.getString("url_busqueda");

    rsdata.close();

    // Document id taken from key 0 of LNDocuments' transaction; it selects the worker rows,
    // payment dates, earnings and deductions.
    ndocumento = LNDocuments.LNTransaction().getKey(0);

    System.out.println("ndocumento: " + ndocumento);

    rsdata = query.getQuery(conn, "SCSNM0033", new String[] { ndocumento });

    System.out.println("RSData: " + rsdata);
    
    // Each row is one worker and yields one separate XML, signature and submission.
    while (rsdata != null && rsdata.next()) {
      String idTercero = rsdata.getString("id");
      String idChar =  rsdata.getString("id_char");
      String numeroNE  = rsdata.getString("consecutivo");
      String periodo  = rsdata.getString("periodo");
      String notas = rsdata.getString("notas");
      String tipoTrabajador = rsdata.getString("tipo_trabajador");
      String subTipoTrabajador = rsdata.getString("subtipo_trabajador");
      String tipoDocumento = rsdata.getString("tipo_documento");
      String apellido1 = rsdata.getString("apellido1");
      String apellido2 = rsdata.getString("apellido2");
      String nombre1 = rsdata.getString("nombre1");
      String nombre2 = rsdata.getString("nombre2");
      String idDep = rsdata.getString("id_dep");
      String municipio = rsdata.getString("municipio");
      String direccion = rsdata.getString("direccion");
      double salarioBase = rsdata.getDouble("salario_base");
      String tipoContrato = rsdata.getString("tipo_contrato");
      String metodoPago = rsdata.getString("metodo_pago");
      String banco = rsdata.getString("banco");
      String tipoCuenta = rsdata.getString("tipo_cuenta");
      String numeroCuenta = rsdata.getString("numero_cuenta");
      String prefijo = rsdata.getString("prefijo");
  
      // Period and contract dates arrive as yyyy-MM-dd text and are parsed by stringToGregorian.
      String fechaInicioPeriodo = rsdata.getString("fecha_inicio_periodo");
      String fechaFinPeriodo = rsdata.getString("fecha_fin_periodo");
      String fechaInicioContrato = rsdata.getString("fecha_inicio_contrato");
      String tiempoLaborado = rsdata.getString("tiempo_laborado");


      NominaIndividualType nomina = new NominaIndividualType();
      
      UBLExtensionsType firma = new UBLExtensionsType();
      // The extension carries the element ElementsForSigned builds from the shared timestamp,
      // ahead of the signing in saveFile.
      firma.getUBLExtension().add(ElementsForSigned.getElement(date));
      nomina.setUBLExtensions(firma);

      // Lo dejamos en false
      NominaIndividualType.Novedad novedad = new NominaIndividualType.Novedad();

      // The document is marked with Novedad false and an empty referenced CUNE.
      novedad.setCUNENov("");
      novedad.setValue(false);

      nomina.setNovedad(novedad);
      // fechaFinPeriodo is passed twice, so the period's FechaGen is the period end date, not the
      // generation date.
      nomina.setPeriodo(getPeriodo(fechaInicioPeriodo, fechaFinPeriodo, fechaInicioContrato, tiempoLaborado, fechaFinPeriodo));
      nomina.setNumeroSecuenciaXML(getConsecutivo(idTercero, prefijo, numeroNE));
      nomina.setLugarGeneracionXML(getLugar());
      // Código de seguridad del software
      String softwareSC = softwareID + pin + prefijo + numeroNE;
      nomina.setProveedorXML(getProveedor(softwareID, softwareSC));

      
      /* Fecha de generación del XML, AAAA-MM-DD */

      String FORMATER = "yyyy-MM-dd";
      DateFormat format = new SimpleDateFormat(FORMATER);
      
      // The text has no time part, so the calendar holds only year, month and day.
      XMLGregorianCalendar fechaGen = DatatypeFactory.newInstance()
      .newXMLGregorianCalendar(format.format(date));


      /*
       * Hora de generación del XML.
       * Hora:Minutos:segundos con zona horaria
       */

      FORMATER = "HH:mm:ssXXX";
      format = new SimpleDateFormat(FORMATER);

      // The XXX pattern adds the zone offset, so a value such as "14:05:09-05:00" parses into a
      // time with timezone.
      XMLGregorianCalendar horaGen = DatatypeFactory.newInstance()
          .newXMLGregorianCalendar(format.format(date));

      // The note is added as it comes from the row, even if it is null.
      nomina.getNotas().add(notas);

      nomina.setEmpleador(getEmpleador());

      // Capturamos los datos del trabajador
      nomina.setTrabajador(getTrabajador(tipoTrabajador, subTipoTrabajador, 
          tipoDocumento, idChar, apellido1, apellido2, nombre1, nombre2, "CO",
          idDep, municipio, direccion, salarioBase, tipoContrato));
      
      // Tipo de pago 
      nomina.setPago(getPago(metodoPago, banco, tipoCuenta,numeroCuenta));
      
      // Fecha de pago
      nomina.setFechasPagos(getFechasPagos(ndocumento));

      // Devengados and Deducciones read the same document and worker through the shared
      // connection; their getTotales feed both the totals and the CUNE.
      Devengados devengados = 
          new Devengados(bd, conn, ndocumento, idChar);
      nomina.setDevengados(devengados.getDevengados());


      Deducciones deducciones = 
          new Deducciones(bd, conn, ndocumento, idChar);
      nomina.setDeducciones(deducciones.getDeducciones());

      nomina.setRedondeo(new BigDecimal(0));

      BigDecimal valorDevengado = devengados.getTotales();
      BigDecimal valorDeducido = deducciones.getTotales();
      // Net pay is earnings minus deductions; for example 1500000 minus 120000 gives 1380000,
      // written as "1380000.00".
      BigDecimal totalNomina = valorDevengado.subtract(valorDeducido);

      // The totals go through getDouble00, as they do inside getCUNE, so the written amounts and
      // the hashed ones format alike.
      nomina.setDevengadosTotal(getDouble00(valorDevengado));
      nomina.setDeduccionesTotal(getDouble00(valorDeducido));
      nomina.setComprobanteTotal(getDouble00(totalNomina));

      // Calculo de codigo CUNE
      String CUNE = getCUNE(date, prefijo+numeroNE, valorDevengado, valorDeducido, totalNomina, 
          idChar, pin, tipoAmbiente);

      nomina.setInformacionGeneral(
          getInformacionGeneral(new BigInteger(String.valueOf(tipoAmbiente)), fechaGen, horaGen, periodo, CUNE));

      nomina.setCodigoQR(getQr(urlBusqueda, CUNE));

      ObjectFactory objectFactory = new ObjectFactory();

      JAXBElement<NominaIndividualType> je = objectFactory.createNominaIndividual(nomina);

      // A second clock read, used for the storage folder and for the record kept by SaveCUFE.
      FORMATER = "yyyy-MM-dd";
      SimpleDateFormat simpleFormat = new SimpleDateFormat(FORMATER);
      String sdate = simpleFormat.format(new Date());
    
      // Failures are caught per worker, so the loop goes on with the next row; the reply fields
      // change only when generateXMLFile returns without throwing.
      try {
        generateXMLFile(je, sdate, numeroNE, urlAmbiente, softwareID, totalNomina.doubleValue(), idChar, ndocumento, CUNE, tipoAmbiente);
        numfac = prefijo + numeroNE;
        fecfac = fechaGen.toXMLFormat();
        horfac = horaGen.toXMLFormat();
        docadq = idChar;
        cufe = CUNE;
        qr = getQr(urlBusqueda, CUNE);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // Closed once after the loop; rows whose send failed are simply left behind.
    rsdata.close();
    query.closeQuery();
  }

  /**
   * The fields are joined with spaces, every whitespace run is then removed and the result is
   * hashed with SHA-384. For example, number "NE7", earnings 1500000, deductions 120000 and net
   * 1380000 produce "NE7", the date, the time with offset, "1500000.00120000.001380000.00", then
   * the company NIT, worker id, TIPO_XML, pin and environment id run together before hashing.
   */
  private String getCUNE(Date date, String numero, BigDecimal devengado, BigDecimal deducido, 
      BigDecimal totalNomina, String idEmpleado, String pin, int idAmbiente ) throws DatatypeConfigurationException {
    SimpleDateFormat ftcune = new SimpleDateFormat ("yyyy-MM-dd");
    String fechaCune = ftcune.format(date);

    SimpleDateFormat fthoracune = new SimpleDateFormat ("HH:mm:ssXXX");
		String horaCune  =fthoracune.format(date);

    String CUNE = numero + " " + fechaCune + " " + horaCune + " " + getDouble00(devengado)  + " " +
      getDouble00(deducido) + " " + getDouble00(totalNomina) + " " + LinkingCache.getNit(bd) + " " + idEmpleado + " " + 
      TIPO_XML + " " + pin + " " + idAmbiente; 

    System.out.println("CUNE: " + CUNE);

    // The regex also strips any whitespace inside the values themselves, not only the separators.
    CUNE = CUNE.replaceAll("\\s+","");
    System.out.println("CUNE SIN ESPACIOS: " + CUNE);
    // Transformamos el cune a sha384
		CUNE=Crypto.toSha384(CUNE);
    System.out.println("CUNE SHA 384: " + CUNE);

    return CUNE;
  }


  /**
   * Always prints two decimals with no grouping separator. Values below 1 get no leading digit, so
   * 0.5 becomes ".50". HALF_UP rounds to the nearest cent. The comma replace covers default
   * locales whose decimal separator is a comma.
   */
  private String getDouble00(BigDecimal value) {
    DecimalFormat decimalFormatter = new DecimalFormat();
    decimalFormatter.applyPattern("########.00");
    decimalFormatter.setRoundingMode(RoundingMode.HALF_UP);
    // Going through doubleValue means the amount is first rounded to a double before the
    // two-decimal HALF_UP rounding.
    return decimalFormatter.format(value.doubleValue()).replace(",", ".");
  }

  /**
   * Converts the three date strings to calendars and copies the worked time as text; any malformed
   * date makes the whole worker fail with ParseException.
   */
  private NominaIndividualType.Periodo getPeriodo(String fechaInicioPeriodo, String fechaFinPeriodo, String fechaInicioContrato,
  String tiempoLaborado, String fechaGen) throws ParseException, DatatypeConfigurationException {
    NominaIndividualType.Periodo periodo = new NominaIndividualType.Periodo();

    periodo.setFechaLiquidacionInicio(stringToGregorian(fechaInicioPeriodo));
    periodo.setFechaLiquidacionFin(stringToGregorian(fechaFinPeriodo));
    periodo.setFechaIngreso(stringToGregorian(fechaInicioContrato));
    periodo.setTiempoLaborado(tiempoLaborado);
    periodo.setFechaGen(stringToGregorian(fechaGen));

    return periodo;
  }

  /**
   * SimpleDateFormat is lenient by default, so an out-of-range field such as month 13 rolls over
   * instead of failing, while text that cannot be read throws ParseException. Formatting and
   * parsing again keeps only the date, and a null argument throws NullPointerException.
   */
  private XMLGregorianCalendar stringToGregorian(String sdate) throws ParseException, DatatypeConfigurationException {
    String FORMATER = "yyyy-MM-dd";
      DateFormat format = new SimpleDateFormat(FORMATER);
      Date date = new SimpleDateFormat(FORMATER).parse(sdate);
            
      return DatatypeFactory.newInstance()
      .newXMLGregorianCalendar(format.format(date));
  }

  /**
   * The consecutive must be all digits for BigInteger, and Numero is prefix plus consecutive, for
   * example "NE" and "7" give "NE7".
   */
  private NominaIndividualType.NumeroSecuenciaXML getConsecutivo(String idTercero, String prefijo, String numero) {
    NominaIndividualType.NumeroSecuenciaXML consecutivo = new NominaIndividualType.NumeroSecuenciaXML();
    
    consecutivo.setCodigoTrabajador(idTercero);
    consecutivo.setPrefijo(prefijo);
    consecutivo.setConsecutivo(new BigInteger(numero));
    consecutivo.setNumero(prefijo + numero);

    return consecutivo;

  }

  /**
   * Department and municipality codes come from LinkingCache as text and must be numeric, or
   * BigInteger throws NumberFormatException.
   */
  private NominaIndividualType.LugarGeneracionXML getLugar() {
    NominaIndividualType.LugarGeneracionXML lugar = new NominaIndividualType.LugarGeneracionXML();

    lugar.setPais("CO");
    lugar.setDepartamentoEstado(new BigInteger(LinkingCache.getCodigoDepartamento(bd)));
    lugar.setMunicipioCiudad(new BigInteger(LinkingCache.getCodigoMunicipio(bd)));
    lugar.setIdioma("es");

    return lugar;
  }

  /**
   * A non-empty first name makes the provider a person with names and surnames; otherwise only the
   * company name is set. NIT and DV are parsed as numbers, and SoftwareSC holds the SHA-384 of the
   * concatenated security string, not the raw text.
   */
  private NominaIndividualType.ProveedorXML getProveedor(String softwareID, String softwareSC) {
    NominaIndividualType.ProveedorXML proveedor = new NominaIndividualType.ProveedorXML();

    String primerNombre = LinkingCache.getNombre1(bd);

    if(primerNombre != null  && !primerNombre.equals("") )
    {
      proveedor.setPrimerNombre(primerNombre);

      String segundoNombre = LinkingCache.getNombre2(bd);

      if( segundoNombre != null && !segundoNombre.equals("") )
        proveedor.setOtrosNombres(segundoNombre);

      proveedor.setPrimerApellido(LinkingCache.getApellido1(bd));
      
      String segundoApellido = LinkingCache.getApellido2(bd);

      if( segundoApellido != null && !segundoApellido.equals("") )
        proveedor.setSegundoApellido(segundoApellido);
    }
    else
      proveedor.setRazonSocial(LinkingCache.getNameCompany(bd));

    proveedor.setNIT(new BigInteger(LinkingCache.getNit(bd)));
    proveedor.setDV(new BigInteger(LinkingCache.getDV(bd)));
    proveedor.setSoftwareID(softwareID); 
    
    System.out.println("SoftwareSC: " + softwareSC);
    System.out.println("SoftwareSC sha384: " + Crypto.toSha384(softwareSC));

    proveedor.setSoftwareSC(Crypto.toSha384(softwareSC));

    return proveedor;
  }

  /**
   * Straight concatenation, so any separator before the CUNE has to be part of urlBusqueda.
   */
  private String getQr(String urlBusqueda, String CUNE) {
    return urlBusqueda + CUNE;
  }

  /**
   * The periodo text must be numeric for PeriodoNomina; currency is fixed as COP with an exchange
   * rate of 1.
   */
  private NominaIndividualType.InformacionGeneral getInformacionGeneral(BigInteger ambiente, 
    XMLGregorianCalendar fechaGen, XMLGregorianCalendar horaGen, String periodo, String CUNE)
  {
    NominaIndividualType.InformacionGeneral informacionGeneral = new NominaIndividualType.InformacionGeneral();
    informacionGeneral.setVersion("V1.0: Documento Soporte de Pago de N\u00f3mina Electr\u00f3nica");
    informacionGeneral.setAmbiente(ambiente);
    informacionGeneral.setTipoXML(new BigInteger(TIPO_XML));
    informacionGeneral.setCUNE(CUNE);
    informacionGeneral.setEncripCUNE("CUNE-SHA384");
    informacionGeneral.setFechaGen(fechaGen);
    informacionGeneral.setHoraGen(horaGen);
    informacionGeneral.setPeriodoNomina(new BigInteger(periodo));
    informacionGeneral.setTipoMoneda("COP");
    informacionGeneral.setTRM(new BigDecimal(1));
    return informacionGeneral;
  }
  
  

  /**
   * Gives a one-item list for a non-null note, and null rather than an empty list when the note is
   * null.
   */
  private List<String> getNotas(String nota) {
    System.out.println("nota: " + nota);
    List<String> notas = new ArrayList<>();

    if (nota != null) {
      notas.add(nota);
      return notas;
    }

    return null;

  }

  /**
   * Same person-or-company choice as getProveedor, adding country, department, municipality and
   * address from LinkingCache.
   */
  private NominaIndividualType.Empleador getEmpleador() {
    NominaIndividualType.Empleador empleador = new NominaIndividualType.Empleador();

    String primerNombre = LinkingCache.getNombre1(bd);

    if(primerNombre != null  && !primerNombre.equals("") )
    {
      empleador.setPrimerNombre(primerNombre);

      String segundoNombre = LinkingCache.getNombre2(bd);

      if( segundoNombre != null && !segundoNombre.equals("") )
        empleador.setOtrosNombres(segundoNombre);

      empleador.setPrimerApellido(LinkingCache.getApellido1(bd));
      
      String segundoApellido = LinkingCache.getApellido2(bd);

      if( segundoApellido != null && !segundoApellido.equals("") )
        empleador.setSegundoApellido(segundoApellido);
    }
    else
      empleador.setRazonSocial(LinkingCache.getNameCompany(bd));

    empleador.setNIT(new BigInteger(LinkingCache.getNit(bd)));
    
    
    empleador.setDV(new BigInteger(LinkingCache.getDV(bd)));
    empleador.setPais("CO");
    empleador.setDepartamentoEstado(new BigInteger(LinkingCache.getCodigoDepartamento(bd)));
    empleador.setMunicipioCiudad(new BigInteger(LinkingCache.getCodigoMunicipio(bd)));
    empleador.setDireccion(LinkingCache.getAddress(bd));

    return empleador;
  }

  /**
   * The document number, document type, department and contract type must be numeric text for
   * BigInteger. The municipality code is the department code with the municipality appended, for
   * example "05" and "001" give "05001", which as a BigInteger is 5001. new BigDecimal(double)
   * keeps the double's exact binary value for the salary.
   */
  private NominaIndividualType.Trabajador getTrabajador(String tipoTrabajador, String subTipoTrabajador, String tipoDocumento,
      String numero, String apellido1, String apellido2, String nombre1, String nombre2, String idPais,
      String idDep, String municipio, String direccion, double salarioBase, String tipoContrato) {
    NominaIndividualType.Trabajador trabajador = new NominaIndividualType.Trabajador();

    trabajador.setTipoTrabajador(tipoTrabajador);
    trabajador.setSubTipoTrabajador(subTipoTrabajador);
    trabajador.setAltoRiesgoPension(false);
    trabajador.setTipoDocumento(new BigInteger(tipoDocumento));
    trabajador.setNumeroDocumento(new BigInteger(numero));
    trabajador.setPrimerApellido(apellido1);
    trabajador.setPrimerNombre(nombre1);

    if( apellido2 != null && !apellido2.equals("") )
      trabajador.setSegundoApellido(apellido2);

    if( nombre2 != null && !nombre2.equals("") )
      trabajador.setOtrosNombres(nombre2);

    trabajador.setLugarTrabajoPais(idPais);
    trabajador.setLugarTrabajoDepartamentoEstado(new BigInteger(idDep));
    String idMun = idDep+municipio;
    trabajador.setLugarTrabajoMunicipioCiudad(new BigInteger(idMun));
    trabajador.setLugarTrabajoDireccion(direccion);
    trabajador.setSalarioIntegral(false);
    trabajador.setSueldo(new BigDecimal(salarioBase));
    trabajador.setTipoContrato(new BigInteger(tipoContrato));



    return trabajador;
  }

  /**
   * The payment form is fixed, and the method must be numeric text.
   */
  private NominaIndividualType.Pago getPago(String metodoPago, String banco, String tipoCuenta, String numeroCuenta) {
    NominaIndividualType.Pago pago = new NominaIndividualType.Pago();

    // La forma de pago siempre es 1
    pago.setForma(new BigInteger("1"));
    pago.setMetodo(new BigInteger(metodoPago));

    // Si hay banco, mostramos también la información de la cuenta bancaria
    if( banco != null && !banco.equals("") )
    {
      pago.setBanco(banco);
      pago.setTipoCuenta(tipoCuenta);
      pago.setNumeroCuenta(numeroCuenta);
    }

    return pago;
  }


  /**
   * Every payment-date row adds one FechaPago; each fecha_pago must already be in XML lexical
   * form, or newXMLGregorianCalendar throws IllegalArgumentException.
   */
  private NominaIndividualType.FechasPagos getFechasPagos(String ndocumento) throws SQLException, DatatypeConfigurationException {
    ResultSet rsdata = query.getQuery(conn, "SCSNM0035", new String[] { ndocumento });
    NominaIndividualType.FechasPagos fechasPagos = new NominaIndividualType.FechasPagos();
    
    XMLGregorianCalendar fecha = null;

    while (rsdata.next()) {
      fecha = DatatypeFactory.newInstance().newXMLGregorianCalendar(rsdata.getString("fecha_pago"));
      fechasPagos.getFechaPago().add(fecha);
    }

    rsdata.close();
    query.closeQuery();
    return fechasPagos;
  }
   
 

  /**
   * Steps run in a fixed order: marshal, rewrite the namespace text, reparse, then save, which
   * signs, writes and records the CUNE and sets alias, and only then send, which needs both that
   * alias and the saved path. JAXB, parser, IO and transformer errors are printed here and
   * swallowed, while SendDianException and other exceptions reach makeDocument's catch.
   */
  private void generateXMLFile(JAXBElement<NominaIndividualType> je, String sdate, String numero,
  String urlAmbiente, String softwareID, double valorPago, String idEmpleado, String ndocumento, String CUNE, int tipoAmbiente)
          throws SendDianException, Exception {

    try {
      JAXBContext jc = JAXBContext.newInstance(NominaIndividualType.class);
      Marshaller marshaller = jc.createMarshaller();
      marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

  
      DocumentBuilder db = dbf.newDocumentBuilder();

      Document document = db.newDocument();
      StringWriter sw = new StringWriter();
      marshaller.marshal(je, sw);
      // The namespace rewrite works on the marshalled string, so the object built by newDocument
      // above is replaced and only the reparsed tree is used.
      document = removeNamespace(sw);

      Document docEpes = PrintXML.parser(document);

      String file = saveFile(sdate, numero, docEpes, urlAmbiente, valorPago, idEmpleado, ndocumento, CUNE);
      
      System.out.println("Enviando documento nomina a la DIAN");

     
      SendNominaElectronica send = new SendNominaElectronica(bd, tipoAmbiente, ndocumento, idTransaction, numero, idEmpleado, LNTransaction);
      send.sendRequestNomina(urlAmbiente, file, alias);


      System.out.println("------------------inicio Nomina electronica ----------------");
      // What is printed is the tree before PrintXML and signing, not the file that was sent.
      printDocument(document);
      System.out.println("------------------fin Nomina electronica ----------------");



    } catch (JAXBException e) {
      e.printStackTrace();
    } catch (ParserConfigurationException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (TransformerException e) {
      e.printStackTrace();
    }
  }



  /**
   * The file name is "nie", the NIT zero-padded to ten digits, the year minus 2000 and the
   * consecutive in lowercase hex; for example NIT 900123456 becomes "0900123456" and consecutive
   * 255 becomes "ff". Integer.parseInt throws NumberFormatException for a NIT above 2147483647 or
   * a consecutive that is not a plain integer.
   */
  private String saveFile(String sdate, String numero, Document docEpes, 
  String urlAmbiente, double valorPago, String idEmpleado, String ndocumento, String CUNE)
  throws SendDianException, Exception {
    String fullPath;

    String pathNomina = "/home/appuser/ElectronicDocuments/" + LinkingCache.getNit(bd) + "/" + sdate + "/Nomina/NE/";

    String nit = String.format("%010d", Integer.parseInt(LinkingCache.getNit(bd)));
    
    LocalDate fecha = LocalDate.now();

    int anio = fecha.getYear()-2000;

    String hexanum = Integer.toHexString(Integer.parseInt( numero ));

    System.out.println("numero nomina: " + numero);
    System.out.println("numero hexade: " + hexanum);

    String namefile = "nie"+nit+anio+hexanum+".xml";

    fullPath = pathNomina + namefile;

    // The stored path is relative, built from the same NIT, date and name, and points to the same
    // file as fullPath.
    String bdPath = LinkingCache.getNit(bd) + "/" + sdate + "/Nomina/NE/" + namefile;

    File pathDocument = new File(pathNomina);
    // The per-company, per-date folder is created on demand before signing writes into it.
    if (!pathDocument.exists()) {
      pathDocument.mkdirs();
    }

    SignedDocument sign = new SignedDocument(bd, idTransaction, type_document);

    // Signing writes the signed file at fullPath and returns the certificate alias that the send
    // step later reads from the field.
    alias = sign.signEpesNomina(docEpes, fullPath);

    System.out.println(alias);


    // The CUNE and the relative path are recorded after the file is signed and written.
    SaveCUFE saveCUFE = new SaveCUFE(bd, idTransaction, ndocumento, numero, idEmpleado, valorPago, sdate, CUNE);
    saveCUFE.saveNomina(bdPath);


    return(fullPath);




  }

  /**
   * Removes the "ns7:" element prefixes and the ":ns7" in its xmlns declaration, so the elements
   * fall into the default namespace, then prepends "urn:" to the payroll namespace text and
   * reparses the string as UTF-8. Any failure is printed and gives null.
   */
  private static org.w3c.dom.Document removeNamespace(StringWriter sw) {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder = null;
    try {
      builder = factory.newDocumentBuilder();
     String xmlString = sw.toString().replace("ns7:", "");
     xmlString = xmlString.replace(":ns7", "");
     xmlString = xmlString.replace("dian:gov:co:facturaelectronica:NominaIndividual", "urn:dian:gov:co:facturaelectronica:NominaIndividual");
     System.out.println(xmlString);
     InputStream source = new ByteArrayInputStream(xmlString.getBytes(StandardCharsets.UTF_8));
     return builder.parse(source);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Pretty-prints the DOM with an XML declaration, UTF-8 and four-space indentation, to standard
   * output only.
   */
  public static void printDocument(Document doc) throws IOException, TransformerException {
    TransformerFactory tf = TransformerFactory.newInstance();

    Transformer transformer = tf.newTransformer();

    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
    transformer.setOutputProperty(OutputKeys.METHOD, "xml");
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

    StringWriter writer = new StringWriter();

    StreamResult result = new StreamResult(writer);
    
    transformer.transform(new DOMSource(doc), result);

    System.out.println(writer.toString());
}

/**
 * Reports the values of the last document for which generateXMLFile returned; nitfac is read again
 * from LinkingCache rather than kept from the run.
 */
public Element getQRCUFE() {
  Element cufe = new Element("CUFE");
  cufe.addContent(new Element("numfac").setText(numfac));
  cufe.addContent(new Element("fecfac").setText(fecfac));
  cufe.addContent(new Element("horfac").setText(horfac));
  cufe.addContent(new Element("nitfac").setText(LinkingCache.getNit(bd)));
  cufe.addContent(new Element("docadq").setText(docadq));

  cufe.addContent(new Element("cufe").setText(this.cufe));
  cufe.addContent(new Element("qr").setText(qr));

  return cufe;
}


}
