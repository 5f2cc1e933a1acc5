/*
 * Stand-in for the class that xjc would generate from DIAN's payroll schema (NominaIndividualType
 * and its nested types), which cannot be had. Written from its callers DocumentoPagoNE,
 * Devengados and Deducciones (the last two extend the nested Devengados and Deducciones): only
 * the types and members they use, named as the callers name them. The values of a nested type
 * are attributes (as Novedad's CUNENov beside its value shows), lists and the document's own
 * values are elements, in the order the callers fill them. The @XmlTransient base classes only
 * share attributes among types of the same shape; they write no element of their own.
 */
package dian.gov.co.facturaelectronica.nominaindividual;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.datatype.XMLGregorianCalendar;

import oasis.names.specification.ubl.schema.xsd.commonextensioncomponents_2.UBLExtensionsType;

@XmlType(name = "NominaIndividualType", propOrder = { "ublExtensions", "novedad", "periodo", "numeroSecuenciaXML", "lugarGeneracionXML",
		"proveedorXML", "codigoQR", "informacionGeneral", "notas", "empleador", "trabajador", "pago", "fechasPagos", "devengados",
		"deducciones", "redondeo", "devengadosTotal", "deduccionesTotal", "comprobanteTotal" })
public class NominaIndividualType {

	public static final String NS = "dian:gov:co:facturaelectronica:NominaIndividual";
	public static final String EXT = "urn:oasis:names:specification:ubl:schema:xsd:CommonExtensionComponents-2";

	@XmlElement(name = "UBLExtensions", namespace = EXT) protected UBLExtensionsType ublExtensions;
	@XmlElement(name = "Novedad") protected Novedad novedad;
	@XmlElement(name = "Periodo") protected Periodo periodo;
	@XmlElement(name = "NumeroSecuenciaXML") protected NumeroSecuenciaXML numeroSecuenciaXML;
	@XmlElement(name = "LugarGeneracionXML") protected LugarGeneracionXML lugarGeneracionXML;
	@XmlElement(name = "ProveedorXML") protected ProveedorXML proveedorXML;
	@XmlElement(name = "CodigoQR") protected String codigoQR;
	@XmlElement(name = "InformacionGeneral") protected InformacionGeneral informacionGeneral;
	@XmlElement(name = "Notas") protected List<String> notas = new ArrayList<>();
	@XmlElement(name = "Empleador") protected Empleador empleador;
	@XmlElement(name = "Trabajador") protected Trabajador trabajador;
	@XmlElement(name = "Pago") protected Pago pago;
	@XmlElement(name = "FechasPagos") protected FechasPagos fechasPagos;
	@XmlElement(name = "Devengados") protected Devengados devengados;
	@XmlElement(name = "Deducciones") protected Deducciones deducciones;
	@XmlElement(name = "Redondeo") protected BigDecimal redondeo;
	@XmlElement(name = "DevengadosTotal") protected String devengadosTotal;
	@XmlElement(name = "DeduccionesTotal") protected String deduccionesTotal;
	@XmlElement(name = "ComprobanteTotal") protected String comprobanteTotal;

	// Each single-valued property here, in this class and in its nested types, has only a setter,
	// unlike xjc's generated classes, which give each such property both a getter and a setter;
	// list properties, here and in xjc, have only a getter that hands back the live list to add
	// to.
	public void setUBLExtensions(UBLExtensionsType value) { ublExtensions = value; }
	public void setNovedad(Novedad value) { novedad = value; }
	public void setPeriodo(Periodo value) { periodo = value; }
	public void setNumeroSecuenciaXML(NumeroSecuenciaXML value) { numeroSecuenciaXML = value; }
	public void setLugarGeneracionXML(LugarGeneracionXML value) { lugarGeneracionXML = value; }
	public void setProveedorXML(ProveedorXML value) { proveedorXML = value; }
	public void setCodigoQR(String value) { codigoQR = value; }
	public void setInformacionGeneral(InformacionGeneral value) { informacionGeneral = value; }
	public List<String> getNotas() { return notas; }
	public void setEmpleador(Empleador value) { empleador = value; }
	public void setTrabajador(Trabajador value) { trabajador = value; }
	public void setPago(Pago value) { pago = value; }
	public void setFechasPagos(FechasPagos value) { fechasPagos = value; }
	public void setDevengados(Devengados value) { devengados = value; }
	public void setDeducciones(Deducciones value) { deducciones = value; }
	public void setRedondeo(BigDecimal value) { redondeo = value; }
	public void setDevengadosTotal(String value) { devengadosTotal = value; }
	public void setDeduccionesTotal(String value) { deduccionesTotal = value; }
	public void setComprobanteTotal(String value) { comprobanteTotal = value; }

	/** Whether the document is a novelty of another one, whose CUNE goes in CUNENov. */
	public static class Novedad {
		@XmlValue protected Boolean value;
		@XmlAttribute(name = "CUNENov") protected String cuneNov;

		public void setValue(Boolean v) { value = v; }
		public void setCUNENov(String v) { cuneNov = v; }
	}

	public static class Periodo {
		@XmlAttribute(name = "FechaIngreso") protected XMLGregorianCalendar fechaIngreso;
		@XmlAttribute(name = "FechaLiquidacionInicio") protected XMLGregorianCalendar fechaLiquidacionInicio;
		@XmlAttribute(name = "FechaLiquidacionFin") protected XMLGregorianCalendar fechaLiquidacionFin;
		@XmlAttribute(name = "TiempoLaborado") protected String tiempoLaborado;
		@XmlAttribute(name = "FechaGen") protected XMLGregorianCalendar fechaGen;

		public void setFechaIngreso(XMLGregorianCalendar v) { fechaIngreso = v; }
		public void setFechaLiquidacionInicio(XMLGregorianCalendar v) { fechaLiquidacionInicio = v; }
		public void setFechaLiquidacionFin(XMLGregorianCalendar v) { fechaLiquidacionFin = v; }
		public void setTiempoLaborado(String v) { tiempoLaborado = v; }
		public void setFechaGen(XMLGregorianCalendar v) { fechaGen = v; }
	}

	public static class NumeroSecuenciaXML {
		@XmlAttribute(name = "CodigoTrabajador") protected String codigoTrabajador;
		@XmlAttribute(name = "Prefijo") protected String prefijo;
		@XmlAttribute(name = "Consecutivo") protected BigInteger consecutivo;
		@XmlAttribute(name = "Numero") protected String numero;

		public void setCodigoTrabajador(String v) { codigoTrabajador = v; }
		public void setPrefijo(String v) { prefijo = v; }
		public void setConsecutivo(BigInteger v) { consecutivo = v; }
		public void setNumero(String v) { numero = v; }
	}

	public static class LugarGeneracionXML {
		@XmlAttribute(name = "Pais") protected String pais;
		@XmlAttribute(name = "DepartamentoEstado") protected BigInteger departamentoEstado;
		@XmlAttribute(name = "MunicipioCiudad") protected BigInteger municipioCiudad;
		@XmlAttribute(name = "Idioma") protected String idioma;

		public void setPais(String v) { pais = v; }
		public void setDepartamentoEstado(BigInteger v) { departamentoEstado = v; }
		public void setMunicipioCiudad(BigInteger v) { municipioCiudad = v; }
		public void setIdioma(String v) { idioma = v; }
	}

	/** The names and NIT that ProveedorXML and Empleador share. */
	@XmlTransient
	public static class Persona {
		@XmlAttribute(name = "RazonSocial") protected String razonSocial;
		@XmlAttribute(name = "PrimerApellido") protected String primerApellido;
		@XmlAttribute(name = "SegundoApellido") protected String segundoApellido;
		@XmlAttribute(name = "PrimerNombre") protected String primerNombre;
		@XmlAttribute(name = "OtrosNombres") protected String otrosNombres;
		@XmlAttribute(name = "NIT") protected BigInteger nit;
		@XmlAttribute(name = "DV") protected BigInteger dv;

		public void setRazonSocial(String v) { razonSocial = v; }
		public void setPrimerApellido(String v) { primerApellido = v; }
		public void setSegundoApellido(String v) { segundoApellido = v; }
		public void setPrimerNombre(String v) { primerNombre = v; }
		public void setOtrosNombres(String v) { otrosNombres = v; }
		public void setNIT(BigInteger v) { nit = v; }
		public void setDV(BigInteger v) { dv = v; }
	}

	public static class ProveedorXML extends Persona {
		@XmlAttribute(name = "SoftwareID") protected String softwareID;
		@XmlAttribute(name = "SoftwareSC") protected String softwareSC;

		public void setSoftwareID(String v) { softwareID = v; }
		public void setSoftwareSC(String v) { softwareSC = v; }
	}

	public static class InformacionGeneral {
		@XmlAttribute(name = "Version") protected String version;
		@XmlAttribute(name = "Ambiente") protected BigInteger ambiente;
		@XmlAttribute(name = "TipoXML") protected BigInteger tipoXML;
		@XmlAttribute(name = "CUNE") protected String cune;
		@XmlAttribute(name = "EncripCUNE") protected String encripCUNE;
		@XmlAttribute(name = "FechaGen") protected XMLGregorianCalendar fechaGen;
		@XmlAttribute(name = "HoraGen") protected XMLGregorianCalendar horaGen;
		@XmlAttribute(name = "PeriodoNomina") protected BigInteger periodoNomina;
		@XmlAttribute(name = "TipoMoneda") protected String tipoMoneda;
		@XmlAttribute(name = "TRM") protected BigDecimal trm;

		public void setVersion(String v) { version = v; }
		public void setAmbiente(BigInteger v) { ambiente = v; }
		public void setTipoXML(BigInteger v) { tipoXML = v; }
		public void setCUNE(String v) { cune = v; }
		public void setEncripCUNE(String v) { encripCUNE = v; }
		public void setFechaGen(XMLGregorianCalendar v) { fechaGen = v; }
		public void setHoraGen(XMLGregorianCalendar v) { horaGen = v; }
		public void setPeriodoNomina(BigInteger v) { periodoNomina = v; }
		public void setTipoMoneda(String v) { tipoMoneda = v; }
		public void setTRM(BigDecimal v) { trm = v; }
	}

	public static class Empleador extends Persona {
		@XmlAttribute(name = "Pais") protected String pais;
		@XmlAttribute(name = "DepartamentoEstado") protected BigInteger departamentoEstado;
		@XmlAttribute(name = "MunicipioCiudad") protected BigInteger municipioCiudad;
		@XmlAttribute(name = "Direccion") protected String direccion;

		public void setPais(String v) { pais = v; }
		public void setDepartamentoEstado(BigInteger v) { departamentoEstado = v; }
		public void setMunicipioCiudad(BigInteger v) { municipioCiudad = v; }
		public void setDireccion(String v) { direccion = v; }
	}

	public static class Trabajador {
		@XmlAttribute(name = "TipoTrabajador") protected String tipoTrabajador;
		@XmlAttribute(name = "SubTipoTrabajador") protected String subTipoTrabajador;
		@XmlAttribute(name = "AltoRiesgoPension") protected Boolean altoRiesgoPension;
		@XmlAttribute(name = "TipoDocumento") protected BigInteger tipoDocumento;
		@XmlAttribute(name = "NumeroDocumento") protected BigInteger numeroDocumento;
		@XmlAttribute(name = "PrimerApellido") protected String primerApellido;
		@XmlAttribute(name = "SegundoApellido") protected String segundoApellido;
		@XmlAttribute(name = "PrimerNombre") protected String primerNombre;
		@XmlAttribute(name = "OtrosNombres") protected String otrosNombres;
		@XmlAttribute(name = "LugarTrabajoPais") protected String lugarTrabajoPais;
		@XmlAttribute(name = "LugarTrabajoDepartamentoEstado") protected BigInteger lugarTrabajoDepartamentoEstado;
		@XmlAttribute(name = "LugarTrabajoMunicipioCiudad") protected BigInteger lugarTrabajoMunicipioCiudad;
		@XmlAttribute(name = "LugarTrabajoDireccion") protected String lugarTrabajoDireccion;
		@XmlAttribute(name = "SalarioIntegral") protected Boolean salarioIntegral;
		@XmlAttribute(name = "TipoContrato") protected BigInteger tipoContrato;
		@XmlAttribute(name = "Sueldo") protected BigDecimal sueldo;

		public void setTipoTrabajador(String v) { tipoTrabajador = v; }
		public void setSubTipoTrabajador(String v) { subTipoTrabajador = v; }
		public void setAltoRiesgoPension(Boolean v) { altoRiesgoPension = v; }
		public void setTipoDocumento(BigInteger v) { tipoDocumento = v; }
		public void setNumeroDocumento(BigInteger v) { numeroDocumento = v; }
		public void setPrimerApellido(String v) { primerApellido = v; }
		public void setSegundoApellido(String v) { segundoApellido = v; }
		public void setPrimerNombre(String v) { primerNombre = v; }
		public void setOtrosNombres(String v) { otrosNombres = v; }
		public void setLugarTrabajoPais(String v) { lugarTrabajoPais = v; }
		public void setLugarTrabajoDepartamentoEstado(BigInteger v) { lugarTrabajoDepartamentoEstado = v; }
		public void setLugarTrabajoMunicipioCiudad(BigInteger v) { lugarTrabajoMunicipioCiudad = v; }
		public void setLugarTrabajoDireccion(String v) { lugarTrabajoDireccion = v; }
		public void setSalarioIntegral(Boolean v) { salarioIntegral = v; }
		public void setTipoContrato(BigInteger v) { tipoContrato = v; }
		public void setSueldo(BigDecimal v) { sueldo = v; }
	}

	public static class Pago {
		@XmlAttribute(name = "Forma") protected BigInteger forma;
		@XmlAttribute(name = "Metodo") protected BigInteger metodo;
		@XmlAttribute(name = "Banco") protected String banco;
		@XmlAttribute(name = "TipoCuenta") protected String tipoCuenta;
		@XmlAttribute(name = "NumeroCuenta") protected String numeroCuenta;

		public void setForma(BigInteger v) { forma = v; }
		public void setMetodo(BigInteger v) { metodo = v; }
		public void setBanco(String v) { banco = v; }
		public void setTipoCuenta(String v) { tipoCuenta = v; }
		public void setNumeroCuenta(String v) { numeroCuenta = v; }
	}

	public static class FechasPagos {
		@XmlElement(name = "FechaPago") protected List<XMLGregorianCalendar> fechaPago = new ArrayList<>();

		public List<XMLGregorianCalendar> getFechaPago() { return fechaPago; }
	}

	/** Cantidad, Porcentaje and Pago of the overtime and surcharge hours. */
	@XmlTransient
	public static class Horas {
		@XmlAttribute(name = "Cantidad") protected BigDecimal cantidad;
		@XmlAttribute(name = "Porcentaje") protected BigDecimal porcentaje;
		@XmlAttribute(name = "Pago") protected BigDecimal pago;

		public void setCantidad(BigDecimal v) { cantidad = v; }
		public void setPorcentaje(BigDecimal v) { porcentaje = v; }
		public void setPago(BigDecimal v) { pago = v; }
	}

	/** FechaInicio, FechaFin and Cantidad of days off. */
	@XmlTransient
	public static class Lapso {
		@XmlAttribute(name = "FechaInicio") protected XMLGregorianCalendar fechaInicio;
		@XmlAttribute(name = "FechaFin") protected XMLGregorianCalendar fechaFin;
		@XmlAttribute(name = "Cantidad") protected BigInteger cantidad;

		public void setFechaInicio(XMLGregorianCalendar v) { fechaInicio = v; }
		public void setFechaFin(XMLGregorianCalendar v) { fechaFin = v; }
		public void setCantidad(BigInteger v) { cantidad = v; }
	}

	/** Days off that are paid. */
	@XmlTransient
	public static class LapsoPagado extends Lapso {
		@XmlAttribute(name = "Pago") protected BigDecimal pago;

		public void setPago(BigDecimal v) { pago = v; }
	}

	@XmlType(name = "", propOrder = { "basico", "transporte", "heDs", "heNs", "hrNs", "hedDFs", "hrdDFs", "henDFs", "hrnDFs", "vacaciones",
			"primas", "cesantias", "incapacidades", "licencias", "bonificaciones", "auxilios", "otrosConceptos", "bonoEPCTVs", "comisiones",
			"pagosTerceros", "anticipos", "dotacion", "apoyoSost", "teletrabajo", "bonifRetiro", "indemnizacion", "reintegro" })
	public static class Devengados {
		@XmlElement(name = "Basico") protected Basico basico;
		@XmlElement(name = "Transporte") protected List<Transporte> transporte = new ArrayList<>();
		@XmlElement(name = "HEDs") protected HEDs heDs;
		@XmlElement(name = "HENs") protected HENs heNs;
		@XmlElement(name = "HRNs") protected HRNs hrNs;
		@XmlElement(name = "HEDDFs") protected HEDDFs hedDFs;
		@XmlElement(name = "HRDDFs") protected HRDDFs hrdDFs;
		@XmlElement(name = "HENDFs") protected HENDFs henDFs;
		@XmlElement(name = "HRNDFs") protected HRNDFs hrnDFs;
		@XmlElement(name = "Vacaciones") protected Vacaciones vacaciones;
		@XmlElement(name = "Primas") protected Primas primas;
		@XmlElement(name = "Cesantias") protected Cesantias cesantias;
		@XmlElement(name = "Incapacidades") protected Incapacidades incapacidades;
		@XmlElement(name = "Licencias") protected Licencias licencias;
		@XmlElement(name = "Bonificaciones") protected Bonificaciones bonificaciones;
		@XmlElement(name = "Auxilios") protected Auxilios auxilios;
		@XmlElement(name = "OtrosConceptos") protected OtrosConceptos otrosConceptos;
		@XmlElement(name = "BonoEPCTVs") protected BonoEPCTVs bonoEPCTVs;
		@XmlElement(name = "Comisiones") protected Comisiones comisiones;
		@XmlElement(name = "PagosTerceros") protected PagosTerceros pagosTerceros;
		@XmlElement(name = "Anticipos") protected Anticipos anticipos;
		@XmlElement(name = "Dotacion") protected BigDecimal dotacion;
		@XmlElement(name = "ApoyoSost") protected BigDecimal apoyoSost;
		@XmlElement(name = "Teletrabajo") protected BigDecimal teletrabajo;
		@XmlElement(name = "BonifRetiro") protected BigDecimal bonifRetiro;
		@XmlElement(name = "Indemnizacion") protected BigDecimal indemnizacion;
		@XmlElement(name = "Reintegro") protected BigDecimal reintegro;

		public void setBasico(Basico v) { basico = v; }
		public List<Transporte> getTransporte() { return transporte; }
		public void setHEDs(HEDs v) { heDs = v; }
		public void setHENs(HENs v) { heNs = v; }
		public void setHRNs(HRNs v) { hrNs = v; }
		public void setHEDDFs(HEDDFs v) { hedDFs = v; }
		public void setHRDDFs(HRDDFs v) { hrdDFs = v; }
		public void setHENDFs(HENDFs v) { henDFs = v; }
		public void setHRNDFs(HRNDFs v) { hrnDFs = v; }
		public void setVacaciones(Vacaciones v) { vacaciones = v; }
		public void setPrimas(Primas v) { primas = v; }
		public void setCesantias(Cesantias v) { cesantias = v; }
		public void setIncapacidades(Incapacidades v) { incapacidades = v; }
		public void setLicencias(Licencias v) { licencias = v; }
		public void setBonificaciones(Bonificaciones v) { bonificaciones = v; }
		public void setAuxilios(Auxilios v) { auxilios = v; }
		public void setOtrosConceptos(OtrosConceptos v) { otrosConceptos = v; }
		public void setBonoEPCTVs(BonoEPCTVs v) { bonoEPCTVs = v; }
		public void setComisiones(Comisiones v) { comisiones = v; }
		public void setPagosTerceros(PagosTerceros v) { pagosTerceros = v; }
		public void setAnticipos(Anticipos v) { anticipos = v; }
		public void setDotacion(BigDecimal v) { dotacion = v; }
		public void setApoyoSost(BigDecimal v) { apoyoSost = v; }
		public void setTeletrabajo(BigDecimal v) { teletrabajo = v; }
		public void setBonifRetiro(BigDecimal v) { bonifRetiro = v; }
		public void setIndemnizacion(BigDecimal v) { indemnizacion = v; }
		public void setReintegro(BigDecimal v) { reintegro = v; }

		public static class Basico {
			@XmlAttribute(name = "DiasTrabajados") protected BigInteger diasTrabajados;
			@XmlAttribute(name = "SueldoTrabajado") protected BigDecimal sueldoTrabajado;

			public void setDiasTrabajados(BigInteger v) { diasTrabajados = v; }
			public void setSueldoTrabajado(BigDecimal v) { sueldoTrabajado = v; }
		}

		public static class Transporte {
			@XmlAttribute(name = "AuxilioTransporte") protected BigDecimal auxilioTransporte;

			public void setAuxilioTransporte(BigDecimal v) { auxilioTransporte = v; }
		}

		public static class HEDs {
			@XmlElement(name = "HED") protected List<HED> hed = new ArrayList<>();
			public List<HED> getHED() { return hed; }
			public static class HED extends Horas {}
		}

		public static class HENs {
			@XmlElement(name = "HEN") protected List<HEN> hen = new ArrayList<>();
			public List<HEN> getHEN() { return hen; }
			public static class HEN extends Horas {}
		}

		public static class HRNs {
			@XmlElement(name = "HRN") protected List<HRN> hrn = new ArrayList<>();
			public List<HRN> getHRN() { return hrn; }
			public static class HRN extends Horas {}
		}

		public static class HEDDFs {
			@XmlElement(name = "HEDDF") protected List<HEDDF> heddf = new ArrayList<>();
			public List<HEDDF> getHEDDF() { return heddf; }
			public static class HEDDF extends Horas {}
		}

		public static class HRDDFs {
			@XmlElement(name = "HRDDF") protected List<HRDDF> hrddf = new ArrayList<>();
			public List<HRDDF> getHRDDF() { return hrddf; }
			public static class HRDDF extends Horas {}
		}

		public static class HENDFs {
			@XmlElement(name = "HENDF") protected List<HENDF> hendf = new ArrayList<>();
			public List<HENDF> getHENDF() { return hendf; }
			public static class HENDF extends Horas {}
		}

		public static class HRNDFs {
			@XmlElement(name = "HRNDF") protected List<HRNDF> hrndf = new ArrayList<>();
			public List<HRNDF> getHRNDF() { return hrndf; }
			public static class HRNDF extends Horas {}
		}

		public static class Vacaciones {
			@XmlElement(name = "VacacionesComunes") protected List<VacacionesComunes> vacacionesComunes = new ArrayList<>();
			@XmlElement(name = "VacacionesCompensadas") protected List<VacacionesCompensadas> vacacionesCompensadas = new ArrayList<>();

			public List<VacacionesComunes> getVacacionesComunes() { return vacacionesComunes; }
			public List<VacacionesCompensadas> getVacacionesCompensadas() { return vacacionesCompensadas; }

			public static class VacacionesComunes extends LapsoPagado {}

			public static class VacacionesCompensadas {
				@XmlAttribute(name = "Cantidad") protected BigInteger cantidad;
				@XmlAttribute(name = "Pago") protected BigDecimal pago;

				public void setCantidad(BigInteger v) { cantidad = v; }
				public void setPago(BigDecimal v) { pago = v; }
			}
		}

		public static class Primas {
			@XmlAttribute(name = "Cantidad") protected BigInteger cantidad;
			@XmlAttribute(name = "Pago") protected BigDecimal pago;
			@XmlAttribute(name = "PagoNS") protected BigDecimal pagoNS;

			public void setCantidad(BigInteger v) { cantidad = v; }
			public void setPago(BigDecimal v) { pago = v; }
			public void setPagoNS(BigDecimal v) { pagoNS = v; }
		}

		public static class Cesantias {
			@XmlAttribute(name = "Pago") protected BigDecimal pago;
			@XmlAttribute(name = "Porcentaje") protected BigDecimal porcentaje;
			@XmlAttribute(name = "PagoIntereses") protected BigDecimal pagoIntereses;

			public void setPago(BigDecimal v) { pago = v; }
			public void setPorcentaje(BigDecimal v) { porcentaje = v; }
			public void setPagoIntereses(BigDecimal v) { pagoIntereses = v; }
		}

		public static class Incapacidades {
			@XmlElement(name = "Incapacidad") protected List<Incapacidad> incapacidad = new ArrayList<>();
			public List<Incapacidad> getIncapacidad() { return incapacidad; }

			public static class Incapacidad extends LapsoPagado {
				@XmlAttribute(name = "Tipo") protected BigInteger tipo;

				public void setTipo(BigInteger v) { tipo = v; }
			}
		}

		public static class Licencias {
			@XmlElement(name = "LicenciaMP") protected List<LicenciaMP> licenciaMP = new ArrayList<>();
			@XmlElement(name = "LicenciaR") protected List<LicenciaR> licenciaR = new ArrayList<>();
			@XmlElement(name = "LicenciaNR") protected List<LicenciaNR> licenciaNR = new ArrayList<>();

			public List<LicenciaMP> getLicenciaMP() { return licenciaMP; }
			public List<LicenciaR> getLicenciaR() { return licenciaR; }
			public List<LicenciaNR> getLicenciaNR() { return licenciaNR; }

			public static class LicenciaMP extends LapsoPagado {}
			public static class LicenciaR extends LapsoPagado {}
			public static class LicenciaNR extends Lapso {}
		}

		public static class Bonificaciones {
			@XmlElement(name = "Bonificacion") protected List<Bonificacion> bonificacion = new ArrayList<>();
			public List<Bonificacion> getBonificacion() { return bonificacion; }

			public static class Bonificacion {
				@XmlAttribute(name = "BonificacionS") protected BigDecimal bonificacionS;
				@XmlAttribute(name = "BonificacionNS") protected BigDecimal bonificacionNS;

				public void setBonificacionS(BigDecimal v) { bonificacionS = v; }
				public void setBonificacionNS(BigDecimal v) { bonificacionNS = v; }
			}
		}

		public static class Auxilios {
			@XmlElement(name = "Auxilio") protected List<Auxilio> auxilio = new ArrayList<>();
			public List<Auxilio> getAuxilio() { return auxilio; }

			public static class Auxilio {
				@XmlAttribute(name = "AuxilioS") protected BigDecimal auxilioS;
				@XmlAttribute(name = "AuxilioNS") protected BigDecimal auxilioNS;

				public void setAuxilioS(BigDecimal v) { auxilioS = v; }
				public void setAuxilioNS(BigDecimal v) { auxilioNS = v; }
			}
		}

		public static class OtrosConceptos {
			@XmlElement(name = "OtroConcepto") protected List<OtroConcepto> otroConcepto = new ArrayList<>();
			public List<OtroConcepto> getOtroConcepto() { return otroConcepto; }

			public static class OtroConcepto {
				@XmlAttribute(name = "DescripcionConcepto") protected String descripcionConcepto;
				@XmlAttribute(name = "ConceptoS") protected BigDecimal conceptoS;
				@XmlAttribute(name = "ConceptoNS") protected BigDecimal conceptoNS;

				public void setDescripcionConcepto(String v) { descripcionConcepto = v; }
				public void setConceptoS(BigDecimal v) { conceptoS = v; }
				public void setConceptoNS(BigDecimal v) { conceptoNS = v; }
			}
		}

		/** Built by Devengados.getCompensaciones; no caller puts it in the document. */
		public static class Compensaciones {
			@XmlElement(name = "Compensacion") protected List<Compensacion> compensacion = new ArrayList<>();
			public List<Compensacion> getCompensacion() { return compensacion; }

			public static class Compensacion {
				@XmlAttribute(name = "CompensacionO") protected BigDecimal compensacionO;
				@XmlAttribute(name = "CompensacionE") protected BigDecimal compensacionE;

				public void setCompensacionO(BigDecimal v) { compensacionO = v; }
				public void setCompensacionE(BigDecimal v) { compensacionE = v; }
			}
		}

		public static class BonoEPCTVs {
			@XmlElement(name = "BonoEPCTV") protected List<BonoEPCTV> bonoEPCTV = new ArrayList<>();
			public List<BonoEPCTV> getBonoEPCTV() { return bonoEPCTV; }

			public static class BonoEPCTV {
				@XmlAttribute(name = "PagoS") protected BigDecimal pagoS;
				@XmlAttribute(name = "PagoNS") protected BigDecimal pagoNS;
				@XmlAttribute(name = "PagoAlimentacionS") protected BigDecimal pagoAlimentacionS;
				@XmlAttribute(name = "PagoAlimentacionNS") protected BigDecimal pagoAlimentacionNS;

				public void setPagoS(BigDecimal v) { pagoS = v; }
				public void setPagoNS(BigDecimal v) { pagoNS = v; }
				public void setPagoAlimentacionS(BigDecimal v) { pagoAlimentacionS = v; }
				public void setPagoAlimentacionNS(BigDecimal v) { pagoAlimentacionNS = v; }
			}
		}

		public static class Comisiones {
			@XmlElement(name = "Comision") protected List<BigDecimal> comision = new ArrayList<>();
			public List<BigDecimal> getComision() { return comision; }
		}

		@XmlType(name = "")
		public static class PagosTerceros {
			@XmlElement(name = "PagoTercero") protected List<BigDecimal> pagoTercero = new ArrayList<>();
			public List<BigDecimal> getPagoTercero() { return pagoTercero; }
		}

		@XmlType(name = "")
		public static class Anticipos {
			@XmlElement(name = "Anticipo") protected List<BigDecimal> anticipo = new ArrayList<>();
			public List<BigDecimal> getAnticipo() { return anticipo; }
		}
	}

	@XmlType(name = "", propOrder = { "salud", "fondoPension", "sanciones", "libranzas", "pagosTerceros", "anticipos", "otrasDeducciones",
			"pensionVoluntaria", "retencionFuente", "afc", "cooperativa", "embargoFiscal", "planComplementarios", "educacion", "reintegro", "deuda" })
	public static class Deducciones {
		@XmlElement(name = "Salud") protected Salud salud;
		@XmlElement(name = "FondoPension") protected FondoPension fondoPension;
		@XmlElement(name = "Sanciones") protected Sanciones sanciones;
		@XmlElement(name = "Libranzas") protected Libranzas libranzas;
		@XmlElement(name = "PagosTerceros") protected PagosTerceros pagosTerceros;
		@XmlElement(name = "Anticipos") protected Anticipos anticipos;
		@XmlElement(name = "OtrasDeducciones") protected OtrasDeducciones otrasDeducciones;
		@XmlElement(name = "PensionVoluntaria") protected BigDecimal pensionVoluntaria;
		@XmlElement(name = "RetencionFuente") protected BigDecimal retencionFuente;
		@XmlElement(name = "AFC") protected BigDecimal afc;
		@XmlElement(name = "Cooperativa") protected BigDecimal cooperativa;
		@XmlElement(name = "EmbargoFiscal") protected BigDecimal embargoFiscal;
		@XmlElement(name = "PlanComplementarios") protected BigDecimal planComplementarios;
		@XmlElement(name = "Educacion") protected BigDecimal educacion;
		@XmlElement(name = "Reintegro") protected BigDecimal reintegro;
		@XmlElement(name = "Deuda") protected BigDecimal deuda;

		public void setSalud(Salud v) { salud = v; }
		public void setFondoPension(FondoPension v) { fondoPension = v; }
		public void setSanciones(Sanciones v) { sanciones = v; }
		public void setLibranzas(Libranzas v) { libranzas = v; }
		public void setPagosTerceros(PagosTerceros v) { pagosTerceros = v; }
		public void setAnticipos(Anticipos v) { anticipos = v; }
		public void setOtrasDeducciones(OtrasDeducciones v) { otrasDeducciones = v; }
		public void setPensionVoluntaria(BigDecimal v) { pensionVoluntaria = v; }
		public void setRetencionFuente(BigDecimal v) { retencionFuente = v; }
		public void setAFC(BigDecimal v) { afc = v; }
		public void setCooperativa(BigDecimal v) { cooperativa = v; }
		public void setEmbargoFiscal(BigDecimal v) { embargoFiscal = v; }
		public void setPlanComplementarios(BigDecimal v) { planComplementarios = v; }
		public void setEducacion(BigDecimal v) { educacion = v; }
		public void setReintegro(BigDecimal v) { reintegro = v; }
		public void setDeuda(BigDecimal v) { deuda = v; }

		/** Porcentaje and Deduccion of a contribution. */
		@XmlTransient
		public static class Aporte {
			@XmlAttribute(name = "Porcentaje") protected BigDecimal porcentaje;
			@XmlAttribute(name = "Deduccion") protected BigDecimal deduccion;

			public void setPorcentaje(BigDecimal v) { porcentaje = v; }
			public void setDeduccion(BigDecimal v) { deduccion = v; }
		}

		public static class Salud extends Aporte {}

		public static class FondoPension extends Aporte {}

		/** Built by Deducciones.getFondoSP; no caller puts it in the document. */
		public static class FondoSP extends Aporte {
			@XmlAttribute(name = "PorcentajeSub") protected BigDecimal porcentajeSub;
			@XmlAttribute(name = "DeduccionSub") protected BigDecimal deduccionSub;

			public void setPorcentajeSub(BigDecimal v) { porcentajeSub = v; }
			public void setDeduccionSub(BigDecimal v) { deduccionSub = v; }
		}

		public static class Sanciones {
			@XmlElement(name = "Sancion") protected List<Sancion> sancion = new ArrayList<>();
			public List<Sancion> getSancion() { return sancion; }

			public static class Sancion {
				@XmlAttribute(name = "SancionPublic") protected BigDecimal sancionPublic;
				@XmlAttribute(name = "SancionPriv") protected BigDecimal sancionPriv;

				public void setSancionPublic(BigDecimal v) { sancionPublic = v; }
				public void setSancionPriv(BigDecimal v) { sancionPriv = v; }
			}
		}

		public static class Libranzas {
			@XmlElement(name = "Libranza") protected List<Libranza> libranza = new ArrayList<>();
			public List<Libranza> getLibranza() { return libranza; }

			public static class Libranza {
				@XmlAttribute(name = "Descripcion") protected String descripcion;
				@XmlAttribute(name = "Deduccion") protected BigDecimal deduccion;

				public void setDescripcion(String v) { descripcion = v; }
				public void setDeduccion(BigDecimal v) { deduccion = v; }
			}
		}

		@XmlType(name = "")
		public static class PagosTerceros {
			@XmlElement(name = "PagoTercero") protected List<BigDecimal> pagoTercero = new ArrayList<>();
			public List<BigDecimal> getPagoTercero() { return pagoTercero; }
		}

		@XmlType(name = "")
		public static class Anticipos {
			@XmlElement(name = "Anticipo") protected List<BigDecimal> anticipo = new ArrayList<>();
			public List<BigDecimal> getAnticipo() { return anticipo; }
		}

		public static class OtrasDeducciones {
			@XmlElement(name = "OtraDeduccion") protected List<BigDecimal> otraDeduccion = new ArrayList<>();
			public List<BigDecimal> getOtraDeduccion() { return otraDeduccion; }
		}
	}
}
