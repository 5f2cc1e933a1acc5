/*
 * Builds the deductions part of an individual payroll document from database rows keyed by
 * ndocumento and nitcc. getDeducciones reads one row of scalar amounts with query SCSNM0003, then
 * calls loaders that each run their own named query and return null when it finds no row. Each
 * deduction amount written into the element, but no percentage, is also added to deducidoTotal
 * through sumDeducido. The connection and QueryRunner given at construction serve every query, and
 * getTotales reports the running total once getDeducciones has run.
 */
package server.businessrules.electronicdocuments.nomina;

import dian.gov.co.facturaelectronica.nominaindividual.NominaIndividualType;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;

import javax.xml.datatype.DatatypeConfigurationException;

import server.database.sql.QueryRunner;

/**
 * Extends the generated deductions type, so the loaded values are set directly on this object,
 * which getDeducciones then returns.
 */
public class Deducciones extends NominaIndividualType.Deducciones{
	
	 private String ndocumento;
	 private String nitcc;
	 private QueryRunner query;
	 private Connection conn;
	 /**
	  * Starts at zero and is never reset, so a second getDeducciones call on the same instance
	  * adds every amount again.
	  */
	 private BigDecimal deducidoTotal = BigDecimal.ZERO;
	
	/**
	 * bd only names the database for QueryRunner; conn is used for every query and is neither
	 * opened nor closed here.
	 */
	public Deducciones(String bd, Connection conn, String ndocumento, String nitcc) {
		this.ndocumento = ndocumento;
		this.nitcc = nitcc ;
		this.conn= conn;
		this.query = new QueryRunner(bd);
		
	}
	/**
	 * Call once per instance, because each call adds to deducidoTotal.
	 */
	public Deducciones getDeducciones() throws SQLException, ParseException, DatatypeConfigurationException {
		  ResultSet rsdata = query.getQuery(conn, "SCSNM0003", new String []{ndocumento, nitcc});
		  // Only the first row is read, and the query must return one, since reading columns when
		  // next() found no row throws SQLException.
		  rsdata.next();
		  String pensionVoluntaria = rsdata.getString("pension_voluntaria");
		  String retencionFuente = rsdata.getString("retencion_fuente");
		  String afc = rsdata.getString("afc");
		  String cooperativa = rsdata.getString("cooperativa");
		  String embargoFiscal = rsdata.getString("embargo_fiscal");
		  String planComplementarios = rsdata.getString("plan_Complementarios");
		  String educacion = rsdata.getString("educacion");
		  String reintegro = rsdata.getString("reintegro");
		  String deuda = rsdata.getString("deuda");
		  // Closed before the loaders run their own queries on the same connection.
		  rsdata.close();
		  // Each sub-element has its own query and is null when that query returns no row, which
		  // leaves the element unset. These loaders and the scalar columns read above feed
		  // deducidoTotal.
		  this.setSalud(getSalud(ndocumento, nitcc));
		  this.setFondoPension(getFondoPension(ndocumento, nitcc));
   		  this.setSanciones(getSanciones(ndocumento, nitcc));
   		  this.setLibranzas(getLibranzas(ndocumento, nitcc));
   		  this.setPagosTerceros(getPagosTerceros(ndocumento, nitcc));
   		  this.setAnticipos(getAnticipos(ndocumento, nitcc));
   		  this.setOtrasDeducciones(getOtrasDeducciones(ndocumento, nitcc));
		   
		    // A null column leaves the field unset. A non-null value must parse as a BigDecimal,
		    // or NumberFormatException is thrown, and is added to the total.
		    if (pensionVoluntaria != null) {
		    	this.setPensionVoluntaria(new BigDecimal(pensionVoluntaria));
		    	sumDeducido(pensionVoluntaria);
			}
		    if (retencionFuente != null) {
		    	this.setRetencionFuente(new BigDecimal(retencionFuente));
		    	sumDeducido(retencionFuente);
			}
		    if (afc != null) {
		    	this.setAFC(new BigDecimal (afc));
		    	sumDeducido(afc);
			}
		    if (cooperativa != null) {
		    	this.setCooperativa(new BigDecimal (cooperativa));
		    	sumDeducido(cooperativa);
			}
		    if (embargoFiscal != null) {
		    	this.setEmbargoFiscal(new BigDecimal (embargoFiscal));
		    	sumDeducido(embargoFiscal);
				}
		    if(planComplementarios != null) {
		    	this.setPlanComplementarios(new BigDecimal(planComplementarios));
		    	sumDeducido(planComplementarios);
		    }
		    if(educacion != null) {
		    	this.setEducacion(new BigDecimal(educacion));
		    	sumDeducido(educacion);
		    }
		   
		    if(reintegro != null) {
		    	this.setReintegro(new BigDecimal(reintegro));
		    	sumDeducido(reintegro);
		    }
		    if(deuda != null) {
		    	this.setDeuda(new BigDecimal(deuda));
		    	sumDeducido(deuda);
		    }
   		 
			return this;
		
	}
	
	/**
	 * Reads only the first row of SCSNM0025. A null porcentaje or deduccion makes new BigDecimal
	 * throw NullPointerException. Only deduccion, not the percentage, goes into the total.
	 */
	public NominaIndividualType.Deducciones.Salud getSalud(String ndocumento,String nitcc) throws SQLException, ParseException, DatatypeConfigurationException {
		NominaIndividualType.Deducciones.Salud salud = new NominaIndividualType.Deducciones.Salud ();
		boolean empty = true;
		ResultSet rsdata = query.getQuery(conn, "SCSNM0025", new String [] {ndocumento, nitcc});
    	if(rsdata.next()) {
 	   String porcentaje = rsdata.getString("porcentaje");
 	   String deduccion = rsdata.getString("deduccion");
 	   salud.setPorcentaje(new BigDecimal(porcentaje));
 	   salud.setDeduccion(new BigDecimal(deduccion));
 	   sumDeducido(deduccion);
 	   empty = false;
    	}
		rsdata.close();
		if (!empty) return salud;
		else return null;
	}
	/**
	 * Same pattern as getSalud with query SCSNM0026: the first row only, and just deduccion is
	 * summed.
	 */
	public NominaIndividualType.Deducciones.FondoPension getFondoPension(String ndocumento,String nitcc)throws SQLException, ParseException, DatatypeConfigurationException {
		NominaIndividualType.Deducciones.FondoPension fondoPension= new NominaIndividualType.Deducciones.FondoPension ();
		boolean empty = true;
		ResultSet rsdata = query.getQuery(conn, "SCSNM0026", new String [] {ndocumento, nitcc});
    	if(rsdata.next()) {
   	   String porcentaje = rsdata.getString("porcentaje");
   	   String deduccion = rsdata.getString("deduccion");
   	     fondoPension.setPorcentaje(new BigDecimal(porcentaje));
   	     fondoPension.setDeduccion(new BigDecimal(deduccion));
   	     sumDeducido(deduccion);
   	     empty = false;
   	}
	rsdata.close();
	if (!empty) return fondoPension;
	else return null;
	}
	/**
	 * Sums both deduccion_sp and deduccion_sub; for example 8000 and 4000 add 12000 to the total,
	 * while the two percentages are only stored.
	 */
	public NominaIndividualType.Deducciones.FondoSP getFondoSP (String ndocumento,String nitcc)throws SQLException, ParseException, DatatypeConfigurationException {
		NominaIndividualType.Deducciones.FondoSP  fondoSP = new NominaIndividualType.Deducciones.FondoSP ();
		boolean empty = true;
		ResultSet rsdata = query.getQuery(conn, "SCSNM0027", new String [] {ndocumento, nitcc});
    	if(rsdata.next()) {
   	   String porcentaje = rsdata.getString("porcentaje");
   	   String deduccionSP = rsdata.getString("deduccion_sp");
   	   String porcentajeSub = rsdata.getString("porcentaje_sub");
   	   String deduccionSub  = rsdata.getString("deduccion_sub");
   	   fondoSP.setPorcentaje(new BigDecimal(porcentaje));
   	   fondoSP.setDeduccion(new BigDecimal(deduccionSP));
   	   sumDeducido(deduccionSP);
   	   fondoSP.setPorcentajeSub(new BigDecimal(porcentajeSub));
   	   fondoSP.setDeduccionSub(new BigDecimal(deduccionSub));
   	   sumDeducido(deduccionSub);
   	   empty = false;
    	}
		rsdata.close();
		if (!empty) return fondoSP;
		else return null;
	}
	/**
	 * The list gets at most one Sancion, built from the first row; both the public and the private
	 * amounts are added to the total.
	 */
	public NominaIndividualType.Deducciones.Sanciones getSanciones (String ndocumento,String nitcc)throws SQLException, ParseException, DatatypeConfigurationException {
		NominaIndividualType.Deducciones.Sanciones sanciones = new NominaIndividualType.Deducciones.Sanciones();
		boolean empty  = true;
		ResultSet rsdata = query.getQuery(conn, "SCSNM0028", new String [] {ndocumento, nitcc});
    	if(rsdata.next()) {
   	   String sancionPublic = rsdata.getString("sancion_public");
   	   String sancionPriv = rsdata.getString("sancion_priv");
   	   NominaIndividualType.Deducciones.Sanciones.Sancion sancion = new NominaIndividualType.Deducciones.Sanciones.Sancion();
   	   sancion.setSancionPublic(new BigDecimal(sancionPublic));
   	   sumDeducido(sancionPublic);
   	   sancion.setSancionPriv(new BigDecimal(sancionPriv));
   	   sumDeducido(sancionPriv);
   	   sanciones.getSancion().add(sancion);
   	   empty = false;
    	}
		rsdata.close();
		if (!empty) return sanciones;
		else return null;
	}
	/**
	 * descripcion is copied as it stands and may be null; only deduccion is parsed and summed. At
	 * most one Libranza is added.
	 */
	public NominaIndividualType.Deducciones.Libranzas getLibranzas (String ndocumento,String nitcc)throws SQLException, ParseException, DatatypeConfigurationException {
		NominaIndividualType.Deducciones.Libranzas libranzas = new NominaIndividualType.Deducciones.Libranzas();
    	boolean empty = true;
		ResultSet rsdata = query.getQuery(conn, "SCSNM0029", new String [] {ndocumento, nitcc});
    	if(rsdata.next()) {
   	   String descripcion= rsdata.getString("descpipcion");
   	   String deduccion = rsdata.getString("deduccion");
   	   NominaIndividualType.Deducciones.Libranzas.Libranza libranza = new NominaIndividualType.Deducciones.Libranzas.Libranza();
   	   libranza.setDescripcion(descripcion);
   	   libranza.setDeduccion(new BigDecimal(deduccion));
   	   sumDeducido(deduccion);
   	   libranzas.getLibranza().add(libranza);
   	   empty = false;
    	}
		rsdata.close();
		if (!empty) return libranzas;
		else return null;
		
	}
	/**
	 * Adds at most one amount to the PagoTercero list, taken from the first row of SCSNM0030, and
	 * sums it.
	 */
	private NominaIndividualType.Deducciones.PagosTerceros getPagosTerceros(String ndocumento,String nitcc) throws SQLException, DatatypeConfigurationException {
		ResultSet rsdata = query.getQuery(conn, "SCSNM0030", new String [] {ndocumento, nitcc});
		NominaIndividualType.Deducciones.PagosTerceros pagosTerceros = new NominaIndividualType.Deducciones.PagosTerceros();
		boolean empty = true;
		if(rsdata.next()) {
			 String pagoTercero = rsdata.getString("pagos_terceros");
			 pagosTerceros.getPagoTercero().add(new BigDecimal(pagoTercero));
			 sumDeducido(pagoTercero);
			 empty = false;
		}
		rsdata.close();
		if(!empty) return  pagosTerceros;
		else return null;	
	}
	/**
	 * Adds at most one anticipo from the first row of SCSNM0031 and sums it.
	 */
	private NominaIndividualType.Deducciones.Anticipos getAnticipos(String ndocumento,String nitcc) throws SQLException, DatatypeConfigurationException{
		ResultSet rsdata = query.getQuery(conn, "SCSNM0031", new String [] {ndocumento, nitcc});
		boolean empty = true;
		NominaIndividualType.Deducciones.Anticipos anticipos = new NominaIndividualType.Deducciones.Anticipos();
		if(rsdata.next()) {
			String anticipo = rsdata.getString("anticipo");
			anticipos.getAnticipo().add(new BigDecimal(anticipo));
			sumDeducido(anticipo);
			empty = false;
		}
		rsdata.close();
		if(!empty) return anticipos;
		else return null;
	}
	/**
	 * Adds at most one otra_deduccion from the first row of SCSNM0032 and sums it.
	 */
	private NominaIndividualType.Deducciones.OtrasDeducciones getOtrasDeducciones (String ndocumento,String nitcc)throws SQLException, DatatypeConfigurationException {
		ResultSet rsdata = query.getQuery(conn, "SCSNM0032", new String [] {ndocumento, nitcc});
		boolean empty = true;
		NominaIndividualType.Deducciones.OtrasDeducciones otrasDeducciones = new NominaIndividualType.Deducciones.OtrasDeducciones();
		if(rsdata.next()) {
			String otraDeduccion = rsdata.getString("otra_deduccion");
			otrasDeducciones.getOtraDeduccion().add(new BigDecimal(otraDeduccion));
			sumDeducido(otraDeduccion);
			empty = false;
		}
		rsdata.close();
		if(!empty) return otrasDeducciones;
		else return null;
	}
	/**
	 * The exact decimal sum of the amounts.
	 */
	public BigDecimal getTotales () {
		return deducidoTotal;
	}
	/**
	 * value must be a non-null numeric string. It is parsed and added as a BigDecimal, so the sum
	 * is exact.
	 */
	private void sumDeducido(String value) {
		// Example: "1500.50" added to a total of 0 gives 1500.50. A non-numeric string throws
		// NumberFormatException and null throws NullPointerException.
		BigDecimal valorPago = new BigDecimal (value);
		  deducidoTotal = deducidoTotal.add(valorPago);
		  
	}
}
