/*
 * Builds the earnings section of an individual payroll document for one document number and nitcc
 * by reading database rows and filling the inherited element in place. getDevengados reads one
 * summary row and then calls one helper per concept. Each helper runs its own query, turns the
 * text columns into BigDecimal, BigInteger or XML date values, and returns either a filled element
 * or null, and a null leaves that element unset. The payment amounts also pass through
 * sumDevengado, so devengadoTotal grows as a side effect of the helpers. The total is never reset,
 * so the expected order is: construct, call getDevengados once, then read getTotales.
 */
package server.businessrules.electronicdocuments.nomina;

import dian.gov.co.facturaelectronica.nominaindividual.NominaIndividualType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import server.database.sql.QueryRunner;

/**
 * Extends the generated earnings type, so the setters called in getDevengados fill this same
 * object, and getDevengados returns this.
 */
public class Devengados extends NominaIndividualType.Devengados {
  
  /**
   * The document number and nitcc are passed, in that order, as the two parameters of every query
   * in this class.
   */
  private String ndocumento;
  private String nitcc;
  /**
   * Built from the bd name in the constructor and used for every lookup; each call names a
   * statement code and passes the parameter array.
   */
  private QueryRunner query;
  /**
   * Supplied by the caller and shared by every query here; no method in this class closes it.
   */
  private Connection conn;
  
  //Total de los devengados
  private BigDecimal devengadoTotal;

  
  /**
   * Starts the running total at zero, so getTotales gives zero until getDevengados has added
   * amounts.
   */
  public Devengados(String bd, Connection conn, String ndocumento, String nitcc) {
    this.ndocumento = ndocumento;
    this.nitcc = nitcc;
    this.query = new QueryRunner(bd);
    this.conn = conn;
    devengadoTotal = BigDecimal.ZERO;

  }
  
  /**
   * Returns this with every concept filled, or null when the summary query returns no row. Each
   * helper adds its amounts to devengadoTotal as it goes, so after a call the total covers every
   * concept. For example, salario_base 1000000, auxilio_transporte 117172 and one overtime row
   * paying 5000 give 1122172. A second call adds everything again, because the total is not
   * cleared.
   */
  public Devengados getDevengados() throws SQLException, ParseException, DatatypeConfigurationException {
    
    // Only the first row of this summary result is used; it carries the scalar values for basic
    // pay, transport, prima, cesantias and the six optional amounts.
    ResultSet rsdata = query.getQuery(conn, "SCSNM0034", new String[] { ndocumento, nitcc });
    
    if(rsdata.next()) {
      String diasTrabajados = rsdata.getString("dias_trabajados");
      String salarioBase = rsdata.getString("salario_base");
      String auxilioTransporte = rsdata.getString("auxilio_transporte");
      String diasPrima = rsdata.getString("dias_prima");
      String valorPrima = rsdata.getString("valor_prima");
      String valorPrimaNS = rsdata.getString("valor_primaNS");
      String pagoCesantias = rsdata.getString("pago_cesantias");
      String porcentajeCesantias = rsdata.getString("porcentaje_cesantias");
      String interesesCesantias = rsdata.getString("intereses_cesantias");
      String dotacion = rsdata.getString("dotacion");
      String apoyoSost = rsdata.getString("apoyo_sost");
      String teletrabajo = rsdata.getString("teletrabajo");
      String bonifRetiro = rsdata.getString("bonif_retiro");
      String indemnizacion = rsdata.getString("indemnizacion");
      String reintegro = rsdata.getString("reintegro");
      // All needed columns are read into strings first, so the result set can be closed before the
      // helpers run their own queries on the same connection.
      rsdata.close();

      System.out.println("ndocumento: " + ndocumento + " nitcc: " + nitcc + " dias: " + diasTrabajados + " salarioBase " + salarioBase);

      // getBasico and getTransporte parse their values without a null check, so a null
      // salario_base, dias_trabajados or auxilio_transporte throws here and no document is
      // returned.
      this.setBasico(getBasico(diasTrabajados, salarioBase));
      // Transport has no setter. The inherited no-argument getTransporte returns a list, and the
      // one element built from the column is appended to it.
      this.getTransporte().add(getTransporte(auxilioTransporte));
      // The seven hour helpers below share one pattern. Each reads every row of its own query, and
      // a helper that finds no rows returns null, so the setter leaves that element unset.
      this.setHEDs(getHEDs(ndocumento, nitcc));
      this.setHENs(getHENs(ndocumento, nitcc));
      this.setHRNs(getHRNs(ndocumento, nitcc));
      this.setHEDDFs(getHEDDFs(ndocumento, nitcc));
      this.setHRDDFs(getHRDDFs(ndocumento, nitcc));
      this.setHENDFs(getHENDFs(ndocumento, nitcc));
      this.setHRNDFs(getHRNDFs(ndocumento, nitcc));
      this.setVacaciones(getVacaciones(ndocumento, nitcc));
      // Prima and cesantias are built from the summary row's values already in hand, so they run
      // no query of their own.
      this.setPrimas(getPrimas(diasPrima, valorPrima, valorPrimaNS));
      this.setCesantias(getCesantias(pagoCesantias, porcentajeCesantias, interesesCesantias));
      this.setIncapacidades(getIncapacidades(ndocumento, nitcc));
      this.setLicencias(getAllLicencias(ndocumento, nitcc));
      this.setBonificaciones(getBonificaciones(ndocumento, nitcc));
      this.setAuxilios(getAuxilios(ndocumento, nitcc));
      this.setOtrosConceptos(getOtrosConceptos(ndocumento, nitcc));
      this.setBonoEPCTVs(getBonoEPCTVs(ndocumento, nitcc));
      this.setComisiones(getComisiones(ndocumento, nitcc));
      this.setPagosTerceros(getPagosTerceros(ndocumento, nitcc));
      // The six optional amounts below are set only when their column is not null.
      this.setAnticipos(getAnticipos(ndocumento, nitcc));
      
      // These six optional amounts are set, and added to devengadoTotal, only when the column is
      // not null.
      if (dotacion != null) {
        this.setDotacion(new BigDecimal(dotacion));
        this.sumDevengado(dotacion);
      }
      
      if (apoyoSost != null) {
        this.setApoyoSost(new BigDecimal(apoyoSost));
        this.sumDevengado(apoyoSost);
      }
      
      if (teletrabajo != null) {
        this.setTeletrabajo(new BigDecimal(teletrabajo));
        this.sumDevengado(teletrabajo);
      }
      
      if (bonifRetiro != null) {
        this.setBonifRetiro(new BigDecimal(bonifRetiro));
        this.sumDevengado(bonifRetiro);
      }
      
      if (indemnizacion != null) {
        this.setIndemnizacion(new BigDecimal(indemnizacion));
        this.sumDevengado(indemnizacion);
      }
      
      if (reintegro != null) {
        this.setReintegro(new BigDecimal(reintegro));
        this.sumDevengado(reintegro);
      }

      // By this point devengadoTotal holds the sum of every amount added by the helpers and the
      // optional amounts.
      return this;
    }
    
    // With no summary row, no helper runs, nothing is added to the total, and the caller receives
    // null.
    rsdata.close();
    return null;
  }
  
  /**
   * Parses the day count as an integer and the salary as a decimal, and adds the salary to the
   * total. A fractional dias_trabajados such as 30.0 makes the BigInteger constructor throw
   * NumberFormatException.
   */
  public Basico getBasico(String diasTrabajados, String salarioBase) {
    Basico basico = new Basico();
    basico.setDiasTrabajados(new BigInteger(diasTrabajados));
    
    BigDecimal valorBasico = new BigDecimal(salarioBase);
    basico.setSueldoTrabajado(valorBasico);
    
    this.sumDevengado(salarioBase);

    return basico;
  }

  /**
   * Wraps one transport amount and adds it to the total. The caller appends the result to the
   * inherited transport list.
   */
  public NominaIndividualType.Devengados.Transporte getTransporte(String valor) {
    NominaIndividualType.Devengados.Transporte transporte = new NominaIndividualType.Devengados.Transporte();
    
    BigDecimal valorTransporte = new BigDecimal(valor);
    transporte.setAuxilioTransporte(valorTransporte);
    
    this.sumDevengado(valor);
    
    return transporte;
  }
  
  /**
   * Every row becomes one HED entry with quantity, percentage and payment. Only the payment is
   * added to the total. For example, two rows paying 5000 and 7500 give two entries and add 12500.
   */
  public NominaIndividualType.Devengados.HEDs getHEDs(String ndocumento, String nitcc) throws SQLException, ParseException, DatatypeConfigurationException {
    NominaIndividualType.Devengados.HEDs heds = new NominaIndividualType.Devengados.HEDs();
    
    // Stays true only if the loop never runs, which is what makes the method return null instead
    // of an empty container.
    boolean empty = true;
    
    ResultSet rsdata = query.getQuery(conn, "SCSNM0004", new String[] { ndocumento, nitcc });
    while (rsdata.next()) {
      String cantidad = rsdata.getString("cantidad");
      String porcentaje = rsdata.getString("porcentaje");
      String pago = rsdata.getString("pago");

      NominaIndividualType.Devengados.HEDs.HED hed = new NominaIndividualType.Devengados.HEDs.HED();
      hed.setCantidad(new BigDecimal(cantidad));
      hed.setPorcentaje(new BigDecimal(porcentaje));
      BigDecimal valorHED = new BigDecimal(pago);
      hed.setPago(valorHED);
      
      // The payment is parsed twice, once for the element and once inside sumDevengado. A
      // non-numeric value therefore throws on the line that builds the element, before anything is
      // added.
      this.sumDevengado(pago);

      heds.getHED().add(hed);
      
      empty = false;
    }
    
    rsdata.close();
    
    if (!empty)
      return heds;
    else
      return null;
  }
  
  /**
   * Same row-to-entry pattern as getHEDs, with its own statement code. Each row adds its payment
   * to the total, and no rows gives null.
   */
  public NominaIndividualType.Devengados.HENs getHENs(String ndocumento, String nitcc) throws SQLException, ParseException, DatatypeConfigurationException {
    NominaIndividualType.Devengados.HENs hens = new NominaIndividualType.Devengados.HENs();
    
    ResultSet rsdata = query.getQuery(conn, "SCSNM0005", new String[] { ndocumento, nitcc });
    
    boolean empty = true;
    
    while (rsdata.next()) {
      String cantidad = rsdata.getString("cantidad");
      String porcentaje = rsdata.getString("porcentaje");
      String pago = rsdata.getString("pago");

      NominaIndividualType.Devengados.HENs.HEN hen = new NominaIndividualType.Devengados.HENs.HEN();
      hen.setCantidad(new BigDecimal(cantidad));
      hen.setPorcentaje(new BigDecimal(porcentaje));
      BigDecimal valorHEN = new BigDecimal(pago);
      hen.setPago(valorHEN);
      
      this.sumDevengado(pago);

      hens.getHEN().add(hen);
      
      empty = false;

    }
    
    rsdata.close();
    
    if (!empty)
      return hens;
    else
      return null;
  }
  
  /**
   * Same row-to-entry pattern as getHEDs. Every row of the result becomes one HRN and adds its
   * payment.
   */
  public NominaIndividualType.Devengados.HRNs getHRNs(String ndocumento, String nitcc) throws SQLException, ParseException, DatatypeConfigurationException {
    NominaIndividualType.Devengados.HRNs hrns = new NominaIndividualType.Devengados.HRNs();
    
    ResultSet rsdata = query.getQuery(conn, "SCSNM0006", new String[] { ndocumento, nitcc });
    
    boolean empty = true;
    
    while (rsdata.next()) {
      String cantidad = rsdata.getString("cantidad");
      String porcentaje = rsdata.getString("porcentaje");
      String pago = rsdata.getString("pago");

      HRNs.HRN hrn = new NominaIndividualType.Devengados.HRNs.HRN();
      hrn.setCantidad(new BigDecimal(cantidad));
      hrn.setPorcentaje(new BigDecimal(porcentaje));
      BigDecimal valorHRN = new BigDecimal(pago);
      hrn.setPago(valorHRN);
      
      this.sumDevengado(pago);

      hrns.getHRN().add(hrn);
      
      empty = false;

    }
    
    rsdata.close();
    
    if (!empty)
      return hrns;
    else
      return null;
  }
  
  /**
   * Same pattern as getHEDs for HEDDF entries. Quantity and percentage are stored only, and the
   * payment alone is summed.
   */
  public NominaIndividualType.Devengados.HEDDFs getHEDDFs(String ndocumento, String nitcc) throws SQLException, ParseException, DatatypeConfigurationException {
    NominaIndividualType.Devengados.HEDDFs heddfs = new NominaIndividualType.Devengados.HEDDFs();
    
    ResultSet rsdata = query.getQuery(conn, "SCSNM0007", new String[] { ndocumento, nitcc });
    boolean empty = true;
    
    while (rsdata.next()) {
      String cantidad = rsdata.getString("cantidad");
      String porcentaje = rsdata.getString("porcentaje");
      String pago = rsdata.getString("pago");

      NominaIndividualType.Devengados.HEDDFs.HEDDF heddf = new NominaIndividualType.Devengados.HEDDFs.HEDDF();
      heddf.setCantidad(new BigDecimal(cantidad));
      heddf.setPorcentaje(new BigDecimal(porcentaje));
      BigDecimal valorHEDDF = new BigDecimal(pago);
      heddf.setPago(valorHEDDF);
      
      this.sumDevengado(pago);

      heddfs.getHEDDF().add(heddf);
      
      empty = false;
    }
    
    rsdata.close();
    
    if (!empty)
      return heddfs;
    else
      return null;
  }
  
  /**
   * Same pattern as getHEDs for HRDDF entries, with the payment of each row summed.
   */
  public NominaIndividualType.Devengados.HRDDFs getHRDDFs(String ndocumento, String nitcc) throws SQLException, ParseException, DatatypeConfigurationException {
    NominaIndividualType.Devengados.HRDDFs hrddfs = new NominaIndividualType.Devengados.HRDDFs();
    
    ResultSet rsdata = query.getQuery(conn, "SCSNM0008", new String[] { ndocumento, nitcc });
    boolean empty = true;
    
    while (rsdata.next()) {
      String cantidad = rsdata.getString("cantidad");
      String porcentaje = rsdata.getString("porcentaje");
      String pago = rsdata.getString("pago");

      NominaIndividualType.Devengados.HRDDFs.HRDDF hrddf = new NominaIndividualType.Devengados.HRDDFs.HRDDF();
      hrddf.setCantidad(new BigDecimal(cantidad));
      hrddf.setPorcentaje(new BigDecimal(porcentaje));
      BigDecimal valorHRDDF = new BigDecimal(pago);
      hrddf.setPago(valorHRDDF);
      
      this.sumDevengado(pago);

      hrddfs.getHRDDF().add(hrddf);
      
      empty = false;
    }
    
    rsdata.close();
    
    if (!empty)
      return hrddfs;
    else
      return null;
  }
  
  /**
   * Same pattern as getHEDs for HENDF entries. The console message prints once per row.
   */
  public NominaIndividualType.Devengados.HENDFs getHENDFs(String ndocumento, String nitcc) throws SQLException, ParseException, DatatypeConfigurationException {
    NominaIndividualType.Devengados.HENDFs hendfs = new NominaIndividualType.Devengados.HENDFs();
    
    ResultSet rsdata = query.getQuery(conn, "SCSNM0009", new String[] { ndocumento, nitcc });
    boolean empty = true;
    
    while (rsdata.next()) {
      String cantidad = rsdata.getString("cantidad");
      String porcentaje = rsdata.getString("porcentaje");
      String pago = rsdata.getString("pago");

      NominaIndividualType.Devengados.HENDFs.HENDF hendf = new NominaIndividualType.Devengados.HENDFs.HENDF();
      System.out.println("seteando hora inicial");
      hendf.setCantidad(new BigDecimal(cantidad));
      hendf.setPorcentaje(new BigDecimal(porcentaje));

      BigDecimal valorHENDF = new BigDecimal(pago);
      hendf.setPago(valorHENDF);
      
      this.sumDevengado(pago);

      hendfs.getHENDF().add(hendf);
      
      empty = false;
    }
    
    rsdata.close();
    
    if (!empty)
      return hendfs;
    else
      return null;
  }
  
  /**
   * Same pattern as getHEDs for HRNDF entries. No rows gives null.
   */
  public NominaIndividualType.Devengados.HRNDFs getHRNDFs(String ndocumento, String nitcc) throws SQLException, ParseException, DatatypeConfigurationException {
    NominaIndividualType.Devengados.HRNDFs hrndfs = new NominaIndividualType.Devengados.HRNDFs();
    
    ResultSet rsdata = query.getQuery(conn, "SCSNM0010", new String[] { ndocumento, nitcc });
    boolean empty = true;
    
    while (rsdata.next()) {
      String cantidad = rsdata.getString("cantidad");
      String porcentaje = rsdata.getString("porcentaje");
      String pago = rsdata.getString("pago");

      NominaIndividualType.Devengados.HRNDFs.HRNDF hrndf = new NominaIndividualType.Devengados.HRNDFs.HRNDF();
      hrndf.setCantidad(new BigDecimal(cantidad));
      hrndf.setPorcentaje(new BigDecimal(porcentaje));
      BigDecimal valorHRNDF = new BigDecimal(pago);
      hrndf.setPago(valorHRNDF);
      
      this.sumDevengado(pago);

      hrndfs.getHRNDF().add(hrndf);
      
      empty = false;
    }
    
    rsdata.close();
    
    if (!empty)
      return hrndfs;
    else
      return null;
  }

  /**
   * Runs two queries, one for ordinary vacations and one for compensated vacations, and uses only
   * the first row of each. The result is null only when both queries return no rows. Either one
   * alone yields a container holding just that kind.
   */
  public NominaIndividualType.Devengados.Vacaciones getVacaciones(String ndocumento, String nitcc) throws SQLException, ParseException, DatatypeConfigurationException {
    NominaIndividualType.Devengados.Vacaciones vacaciones = new NominaIndividualType.Devengados.Vacaciones();

    ResultSet rsdata = query.getQuery(conn, "SCSNM0011", new String[] { ndocumento, nitcc });
    boolean empty = true;
    
    if (rsdata.next()) {
      String fechaInicio = rsdata.getString("fecha_inicio");
      String fechaFin = rsdata.getString("fecha_fin");
      String cantidad = rsdata.getString("cantidad");
      String pago = rsdata.getString("pago");

      NominaIndividualType.Devengados.Vacaciones.VacacionesComunes vacacionesComunes = new NominaIndividualType.Devengados.Vacaciones.VacacionesComunes();
      vacacionesComunes.setFechaInicio(getXMLDate(fechaInicio));
      vacacionesComunes.setFechaFin(getXMLDate(fechaFin));
      vacacionesComunes.setCantidad(new BigInteger(cantidad));
      // The element is added to the list before its payment is set. This still works because the
      // list holds the same object, which the next lines complete.
      vacaciones.getVacacionesComunes().add(vacacionesComunes);
      BigDecimal valorVacaciones = new BigDecimal(pago);
      vacacionesComunes.setPago(valorVacaciones);
      
      this.sumDevengado(pago);

      empty = false;
    }

    rsdata.close();

    // rsdata is reused for the second query only after the first result set has been closed.
    rsdata = query.getQuery(conn, "SCSNM0012", new String[] { ndocumento, nitcc });
    if (rsdata.next()) {
      String cantidad = rsdata.getString("cantidad");
      String pago = rsdata.getString("pago");

      NominaIndividualType.Devengados.Vacaciones.VacacionesCompensadas vacacionesCompensadas = new NominaIndividualType.Devengados.Vacaciones.VacacionesCompensadas();
      vacacionesCompensadas.setCantidad(new BigInteger(cantidad));
      BigDecimal valorVacaciones = new BigDecimal(pago);
      vacacionesCompensadas.setPago(valorVacaciones);
      
      // Compensated vacations add their payment too, so with both rows present the total grows by
      // the sum of both payments.
      this.sumDevengado(pago);

      vacaciones.getVacacionesCompensadas().add(vacacionesCompensadas);
      
      empty = false;
    }
    
    rsdata.close();
    
    if (!empty)
      return vacaciones;
    else
      return null;
  }

  /**
   * Reads only the first row, so any further rows in this result are not included. The dates go
   * through getXMLDate, and tipo must be integer text because it is parsed as a BigInteger.
   */
  public NominaIndividualType.Devengados.Incapacidades getIncapacidades(String ndocumento, String nitcc) throws SQLException, ParseException, DatatypeConfigurationException {
    NominaIndividualType.Devengados.Incapacidades incapacidades = new NominaIndividualType.Devengados.Incapacidades();

    ResultSet rsdata = query.getQuery(conn, "SCSNM0013", new String[] { ndocumento, nitcc });
    boolean empty = true;
    
    if (rsdata.next()) {
      String fechaInicio = rsdata.getString("fecha_inicio");
      String fechaFin = rsdata.getString("fecha_fin");
      String cantidad = rsdata.getString("cantidad");
      String tipo = rsdata.getString("tipo");
      String pago = rsdata.getString("pago");

      NominaIndividualType.Devengados.Incapacidades.Incapacidad incapacidad = new NominaIndividualType.Devengados.Incapacidades.Incapacidad();
      incapacidad.setFechaInicio(getXMLDate(fechaInicio));
      incapacidad.setFechaFin(getXMLDate(fechaFin));
      incapacidad.setCantidad(new BigInteger(cantidad));
      incapacidad.setTipo(new BigInteger(tipo));
      BigDecimal valorIncapacidad = new BigDecimal(pago);
      incapacidad.setPago(valorIncapacidad);

      this.sumDevengado(pago);

      incapacidades.getIncapacidad().add(incapacidad);

      empty = false;
    }

    rsdata.close();

    if (!empty)
      return incapacidades;
    else
      return null;
  }

  /**
   * Builds the prima from values already read in getDevengados. Both payments count toward the
   * total.
   */
  private Primas getPrimas(String diasPrima, String pagoPrima, String pagoPrimaNS) {
    // The returned object is null only when both diasPrima and pagoPrimaNS are null.
    NominaIndividualType.Devengados.Primas primas = new NominaIndividualType.Devengados.Primas();

    // The day count and payment are set together only when both are present. For example, 30 days
    // with a payment of 500000 sets both values and adds 500000.
    if (diasPrima != null && pagoPrima != null) {
      primas.setCantidad(new BigInteger(diasPrima));
      BigDecimal valorPago = new BigDecimal(pagoPrima);
      primas.setPago(valorPago);
      
      this.sumDevengado(pagoPrima);
    }
    
    // The non-salary prima payment is independent of the day count and adds to the total on its
    // own.
    if (pagoPrimaNS != null) {
      primas.setPagoNS(new BigDecimal(pagoPrimaNS));
      this.sumDevengado(pagoPrimaNS);
    }
    
    if (diasPrima == null && pagoPrimaNS == null)
      return null;
    else
      return primas;
  }
  
  /**
   * Builds cesantias from values already read in getDevengados. The payment and the interest are
   * both added to the total.
   */
  private Cesantias getCesantias(String pagoCesantias, String porcentajeCesantias, String interesesCesantias) {
    // Payment and percentage are set as a pair only when both are present, and only the payment is
    // added to the total.
    NominaIndividualType.Devengados.Cesantias cesantias = new NominaIndividualType.Devengados.Cesantias();
    
    if (pagoCesantias != null && porcentajeCesantias != null) {
      BigDecimal valorPago = new BigDecimal(pagoCesantias);
      cesantias.setPago(valorPago);
      
      this.sumDevengado(pagoCesantias);
      
      cesantias.setPorcentaje(new BigDecimal(porcentajeCesantias));
    }
    
    if (interesesCesantias != null) {
      cesantias.setPagoIntereses(new BigDecimal(interesesCesantias));
      this.sumDevengado(interesesCesantias);
    }
    
    // The result is null only when both the payment and the interest are null. Interest alone
    // still produces an element.
    if (pagoCesantias == null && interesesCesantias == null)
      return null;
    else
      return cesantias;
  }
  
  /**
   * Runs three queries, one for each license kind, and takes at most one row from each. Any row
   * found makes the result non-null.
   */
  public NominaIndividualType.Devengados.Licencias getAllLicencias(String ndocumento, String nitcc) throws SQLException, ParseException, DatatypeConfigurationException {
    NominaIndividualType.Devengados.Licencias licencias = new NominaIndividualType.Devengados.Licencias();
    boolean empty = true;
    
    ResultSet rsdata = query.getQuery(conn, "SCSNM0014", new String[] { ndocumento, nitcc });
    
    if (rsdata.next()) {
      String fechaInicio = rsdata.getString("fecha_inicio");
      String fechaFin = rsdata.getString("fecha_fin");
      String cantidad = rsdata.getString("cantidad");
      String pago = rsdata.getString("pago");

      NominaIndividualType.Devengados.Licencias.LicenciaMP licenciaMP = new NominaIndividualType.Devengados.Licencias.LicenciaMP();
      licenciaMP.setFechaInicio(getXMLDate(fechaInicio));
      licenciaMP.setFechaFin(getXMLDate(fechaFin));
      licenciaMP.setCantidad(new BigInteger(cantidad));
      BigDecimal valorPago = new BigDecimal(pago);
      licenciaMP.setPago(valorPago);
      
      this.sumDevengado(pago);

      licencias.getLicenciaMP().add(licenciaMP);

      empty = false;
    }

    rsdata.close();

    // The previous result set is closed before this query reuses the variable.
    rsdata = query.getQuery(conn, "SCSNM0015", new String[] { ndocumento, nitcc });
    if (rsdata.next()) {
      String fechaInicio = rsdata.getString("fecha_inicio");
      String fechaFin = rsdata.getString("fecha_fin");
      String cantidad = rsdata.getString("cantidad");
      String pago = rsdata.getString("pago");

      NominaIndividualType.Devengados.Licencias.LicenciaR licenciaR = new NominaIndividualType.Devengados.Licencias.LicenciaR();
      licenciaR.setFechaInicio(getXMLDate(fechaInicio));
      licenciaR.setFechaFin(getXMLDate(fechaFin));
      licenciaR.setCantidad(new BigInteger(cantidad));
      BigDecimal valorPago = new BigDecimal(pago);
      licenciaR.setPago(valorPago);

      this.sumDevengado(pago);

      licencias.getLicenciaR().add(licenciaR);
      
      empty = false;
    }
    
    rsdata.close();
  
    // This license kind has dates and a quantity but no payment, so it adds nothing to the total.
    rsdata = query.getQuery(conn, "SCSNM0016", new String[] { ndocumento, nitcc });
    if (rsdata.next()) {
      String fechaInicio = rsdata.getString("fecha_inicio");
      String fechaFin = rsdata.getString("fecha_fin");
      String cantidad = rsdata.getString("cantidad");

      NominaIndividualType.Devengados.Licencias.LicenciaNR licenciaNR = new NominaIndividualType.Devengados.Licencias.LicenciaNR();
      licenciaNR.setFechaInicio(getXMLDate(fechaInicio));
      licenciaNR.setFechaFin(getXMLDate(fechaFin));
      licenciaNR.setCantidad(new BigInteger(cantidad));
      licencias.getLicenciaNR().add(licenciaNR);

      empty = false;
    }
    
    rsdata.close();
    
    if (!empty)
      return licencias;
    else
      return null;
  }

  /**
   * The zero check compares text, so it matches only when both columns read exactly "0". A value
   * such as "0.00" does not match, and an element with zero amounts is built. A null column throws
   * NullPointerException in equals.
   */
  public NominaIndividualType.Devengados.Bonificaciones getBonificaciones(String ndocumento, String nitcc) throws SQLException, ParseException, DatatypeConfigurationException {
    NominaIndividualType.Devengados.Bonificaciones bonificaciones = new NominaIndividualType.Devengados.Bonificaciones();
    boolean empty = true;

    ResultSet rsdata =query.getQuery(conn, "SCSNM0017", new String[] { ndocumento, nitcc });
    if (rsdata.next()) {
      String bonificacionS = rsdata.getString("bonificacion_s");
      String bonificacionNS = rsdata.getString("bonificacion_ns");
      
      // This early return closes the result set itself, because it skips the close call further
      // down.
      if (bonificacionS.equals("0") && bonificacionNS.equals("0")) {
        rsdata.close();
        return null;
      }
      
      NominaIndividualType.Devengados.Bonificaciones.Bonificacion bonificacion = new NominaIndividualType.Devengados.Bonificaciones.Bonificacion();
      
      // Both the salary and the non-salary parts are added to the total. For example, 200000 and
      // 50000 add 250000.
      BigDecimal valorPago = new BigDecimal(bonificacionS);
      bonificacion.setBonificacionS(valorPago);
      
      this.sumDevengado(bonificacionS);
      
      valorPago = new BigDecimal(bonificacionNS);
      bonificacion.setBonificacionNS(valorPago);

      this.sumDevengado(bonificacionNS);

      bonificaciones.getBonificacion().add(bonificacion);
      empty = false;
    }

    rsdata.close();
    
    if (!empty)
      return bonificaciones;
    else
      return null;
  }

  public NominaIndividualType.Devengados.Auxilios getAuxilios(String ndocumento, String nitcc) throws SQLException, ParseException, DatatypeConfigurationException {
    NominaIndividualType.Devengados.Auxilios auxilios = new NominaIndividualType.Devengados.Auxilios();
    boolean empty = true;

    ResultSet rsdata = query.getQuery(conn, "SCSNM0018", new String[] { ndocumento, nitcc });
    if (rsdata.next()) {
      String auxilioS = rsdata.getString("auxilio_s");
      String auxilioNS = rsdata.getString("auxilio_ns");
      
      // The same exact-text "0" comparison applies as in getBonificaciones, and zeros leave the
      // element unset. A null column throws.
      if (auxilioS.equals("0") && auxilioNS.equals("0")) {
        // When both values are zero no element is built, so the method reaches the shared close
        // call and returns null.
        empty = true;
      }
      else {
        // Both parts are parsed and added to the total, and an amount of zero adds nothing.
        NominaIndividualType.Devengados.Auxilios.Auxilio auxilio = new NominaIndividualType.Devengados.Auxilios.Auxilio();
        auxilio.setAuxilioS(new BigDecimal(auxilioS));
        
        this.sumDevengado(auxilioS);

        auxilio.setAuxilioNS(new BigDecimal(auxilioNS));
        
        this.sumDevengado(auxilioNS);

        auxilios.getAuxilio().add(auxilio);
        empty = false;
      }
    }
    
    rsdata.close();

    if (!empty)
      return auxilios;
    else
      return null;
  }
  
  /**
   * Takes only the first row. The description is copied as text and both amounts are added to the
   * total. The column names are read exactly as the statement returns them.
   */
  public NominaIndividualType.Devengados.OtrosConceptos getOtrosConceptos(String ndocumento, String nitcc) throws SQLException, ParseException, DatatypeConfigurationException {
    NominaIndividualType.Devengados.OtrosConceptos otrosConceptos = new NominaIndividualType.Devengados.OtrosConceptos();
    boolean empty = true;
    
    ResultSet rsdata = query.getQuery(conn, "SCSNM0019", new String[] { ndocumento, nitcc });
    if (rsdata.next()) {
      String descripcionConcepto = rsdata.getString("descripcion_concepto");
      String conceptoS = rsdata.getString("devengadoss_s");
      String conceptoNS = rsdata.getString("devengados_ns");
      
      NominaIndividualType.Devengados.OtrosConceptos.OtroConcepto otroConcepto = new NominaIndividualType.Devengados.OtrosConceptos.OtroConcepto();
      otroConcepto.setDescripcionConcepto(descripcionConcepto);
      otroConcepto.setConceptoS(new BigDecimal(conceptoS));
      
      this.sumDevengado(conceptoS);

      otroConcepto.setConceptoNS(new BigDecimal(conceptoNS));
      
      this.sumDevengado(conceptoNS);

      otrosConceptos.getOtroConcepto().add(otroConcepto);
      empty = false;
    }
    
    rsdata.close();
    
    if (!empty)
      return otrosConceptos;
    else
      return null;
  }

  /**
   * Takes at most one row and adds both of its amounts to the total. No row gives null.
   */
  public NominaIndividualType.Devengados.Compensaciones getCompensaciones(String ndocumento, String nitcc) throws SQLException, ParseException, DatatypeConfigurationException {
    NominaIndividualType.Devengados.Compensaciones compensaciones = new NominaIndividualType.Devengados.Compensaciones();
    boolean empty = true;
    
    ResultSet rsdata = query.getQuery(conn, "SCSNM0020", new String[] { ndocumento, nitcc });
    if (rsdata.next()) {
      String compensacionO = rsdata.getString("compensacion_o");
      String compensacionE = rsdata.getString("compensacion_e");
      
      NominaIndividualType.Devengados.Compensaciones.Compensacion compensacion = new NominaIndividualType.Devengados.Compensaciones.Compensacion();
      compensacion.setCompensacionO(new BigDecimal(compensacionO));
      
      this.sumDevengado(compensacionO);
      
      compensacion.setCompensacionE(new BigDecimal(compensacionE));
      
      this.sumDevengado(compensacionE);
      
      
      compensaciones.getCompensacion().add(compensacion);
      empty = false;
    }
    
    rsdata.close();
    
    if (!empty)
      return compensaciones;
    else
      return null;
  }

  /**
   * All four amounts of the single row are added to the total. For example, 100, 200, 300 and 400
   * add 1000. Any null among them throws when it is parsed.
   */
  public NominaIndividualType.Devengados.BonoEPCTVs getBonoEPCTVs(String ndocumento, String nitcc) throws SQLException, ParseException, DatatypeConfigurationException {
    NominaIndividualType.Devengados.BonoEPCTVs bonoEPCTVs = new NominaIndividualType.Devengados.BonoEPCTVs();
    boolean empty = true;
    
    ResultSet rsdata = query.getQuery(conn, "SCSNM0021", new String[] { ndocumento, nitcc });
    if (rsdata.next()) {
      String pagoS = rsdata.getString("pago_s");
      String pagoNS = rsdata.getString("pago_ns");
      String pagoAlimentacionS = rsdata.getString("pago_alimentacion_s");
      String pagoAlimentacionNS = rsdata.getString("pago_alimentacion_ns");
      
      NominaIndividualType.Devengados.BonoEPCTVs.BonoEPCTV bonoEPCTV = new NominaIndividualType.Devengados.BonoEPCTVs.BonoEPCTV();
      bonoEPCTV.setPagoS(new BigDecimal(pagoS));
      
      this.sumDevengado(pagoS);
      
      bonoEPCTV.setPagoNS(new BigDecimal(pagoNS));
      
      this.sumDevengado(pagoNS);
      
      bonoEPCTV.setPagoAlimentacionS(new BigDecimal(pagoAlimentacionS));
      
      this.sumDevengado(pagoAlimentacionS);
      
      bonoEPCTV.setPagoAlimentacionNS(new BigDecimal(pagoAlimentacionNS));
      
      this.sumDevengado(pagoAlimentacionNS);

      bonoEPCTVs.getBonoEPCTV().add(bonoEPCTV);
      empty = false;
    }
    
    rsdata.close();

    if (!empty)
      return bonoEPCTVs;
    else
      return null;
  }
  
  /**
   * Only the first row is used. Its single amount becomes the one list entry and is added to the
   * total.
   */
  private Comisiones getComisiones(String ndocumento, String nitcc) throws SQLException, DatatypeConfigurationException {
    ResultSet rsdata = query.getQuery(conn, "SCSNM0022", new String[] { ndocumento, nitcc });
    Comisiones comisiones = new Comisiones();
    boolean empty = true;
    
    if(rsdata.next()) {
      String comision = rsdata.getString("comision");
      comisiones.getComision().add(new BigDecimal(comision));

      this.sumDevengado(comision);

      empty = false;
    }
    
    rsdata.close();

    if (!empty)
      return comisiones;
    else
      return null;
  }
  
  /**
   * Same single-row pattern as getComisiones, for the pagos_terceros column.
   */
  private PagosTerceros getPagosTerceros(String ndocumento, String nitcc) throws SQLException, DatatypeConfigurationException {
    ResultSet rsdata = query.getQuery(conn, "SCSNM0023", new String[] { ndocumento, nitcc });
    PagosTerceros pagosTerceros = new PagosTerceros();
    boolean empty = true;
    
    if (rsdata.next()) {
      String pagoTercero = rsdata.getString("pagos_terceros");
      pagosTerceros.getPagoTercero().add(new BigDecimal(pagoTercero));

      this.sumDevengado(pagoTercero);

      empty = false;
    }
    
    rsdata.close();

    if (!empty)
      return pagosTerceros;
    else
      return null;
  }
  
  /**
   * Same single-row pattern, for anticipo. The amount is added to the total like every other
   * earning.
   */
  private NominaIndividualType.Devengados.Anticipos getAnticipos(String ndocumento, String nitcc) throws SQLException, DatatypeConfigurationException {
    ResultSet rsdata = query.getQuery(conn, "SCSNM0024", new String[] { ndocumento, nitcc });
    NominaIndividualType.Devengados.Anticipos anticipos = new NominaIndividualType.Devengados.Anticipos();
    boolean empty = true;
    
    if (rsdata.next()) {
      String anticipo = rsdata.getString("anticipo");
      anticipos.getAnticipo().add(new BigDecimal(anticipo));

      this.sumDevengado(anticipo);

      empty = false;
    }
    
    rsdata.close();
    
    if (!empty)
      return anticipos;
    else
      return null;
  }
  
  /**
   * The pattern needs both a date and a time part, so text holding only a date throws
   * ParseException. Parsing and the calendar both use the JVM default time zone, which then
   * carries into the XML value.
   */
  private XMLGregorianCalendar getXMLDate(String sdate) throws ParseException, DatatypeConfigurationException {
    DateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");  
    Date date = format.parse(sdate);
    GregorianCalendar cal = new GregorianCalendar();
    cal.setTime(date);
    
    // A new DatatypeFactory is obtained on every call; failure to get one surfaces as
    // DatatypeConfigurationException.
    return DatatypeFactory.newInstance().newXMLGregorianCalendar(cal);
  }
  
  /**
   * The exact decimal sum of the amounts.
   */
  public BigDecimal getTotales() {
    // Covers only amounts added since construction, so it reads zero until getDevengados or a
    // helper has run.
    return devengadoTotal;
  }
  
  /**
   * Every amount is parsed and accumulated as a BigDecimal, so 0.1 and 0.2 give exactly 0.3. A
   * null value throws NullPointerException, and non-numeric text throws NumberFormatException.
   */
  private void sumDevengado(String value) {
    BigDecimal valorPago = new BigDecimal(value);
    // BigDecimal is immutable and add returns a new value, so the result must be assigned back or
    // the amount would be lost.
    devengadoTotal = devengadoTotal.add(valorPago);
  }
}
