/*
 * Builds the JDOM "variables" elements for three RNDC land-remittance actions: issuing a
 * remittance, annulling it, and marking it fulfilled. Each public method reads only the first row
 * of a ResultSet the caller has already run, closes it, and checks its radicado, fulfilment and
 * estado columns. When those checks fail it throws an SQLException; otherwise it appends one child
 * per RNDC field through addElement. Issuing first pushes tercero updates over ConsumerRNDCWS and
 * converts stored yyyy-MM-dd dates to dd/MM/yyyy. The bd name passed to the constructor picks the
 * database whose LinkingCache NIT and DV lead every element.
 */
package server.webserver.rndc;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.ParseException;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.xml.sax.SAXException;

import server.database.sql.LinkingCache;
import server.database.sql.SQLBadArgumentsException;
import server.database.sql.SQLNotFoundException;

/**
 * <p>Title: ElementRemesaTerrestre</p>
 * <p>Description: Clase utilizada para la creaci&oacute;n de los sobres Remesa Terrestre</p>
 */

public class ElementRemesaTerrestre {

    /**
     * bd is used for the LinkingCache NIT and DV lookups and, when issuing, is handed to
     * ConsumerRNDCWS.
     */
    public ElementRemesaTerrestre(String bd) {
        this.bd = bd;
    }
    
    private String bd;
    
   
    // REFERENCIA REMESA --------------------------------------------------------------------------------------
    
    public Element getRemesaTerrestre( ResultSet RSdata,String ndocumento,SocketChannel sock ) throws
    	SQLNotFoundException,SQLBadArgumentsException, SQLException, ParseException, IOException,
    	ParserConfigurationException, SAXException, JDOMException, java.text.ParseException {
    	
    	
	// Only the first row is used, so the cursor must still sit before it when this method is
	// called. An empty result closes the set and throws with ndocumento in the message.
	if ( RSdata.next() ) {
	    
	    // A non-null radicado_remesa is only tested below and is never sent.
	    String  radicado_remesa = RSdata.getString("radicado_remesa");
	    // JDBC getBoolean returns false for SQL NULL, so a null estado is rejected as annulled.
	    boolean estado          = RSdata.getBoolean("estado");
	    String  numero		=	RSdata.getString("numero");
	    String  cod_operacion	=	RSdata.getString("cod_operacion");
	    String  cod_empaque		=	RSdata.getString("cod_empaque");
	    String  cod_natu_carga	=	RSdata.getString("cod_nat_carga");
	    String  descripcion		=	RSdata.getString("descripcion");
	    String  cod_descripcion	=	RSdata.getString("cod_descripcion");
	    String  peso		=	RSdata.getString("peso");
	    String  und_peso		=	RSdata.getString("und_peso");
	    
	    String  tipo_doc_remitente		=	RSdata.getString("tipo_doc_remitente");
	    String  nitcc_remitente		=	RSdata.getString("nitcc_remitente");
	    
	    String  tipo_doc_destinatario	=	RSdata.getString("tipo_doc_destinatario");
	    String  nitcc_destinatario		=	RSdata.getString("nitcc_destinatario");
	    
	    String  horas_cargue		=	RSdata.getString("horas_cargue");
	    String  mins_cargue		=	RSdata.getString("mins_cargue");
	    String  horas_descargue		=	RSdata.getString("horas_descargue");
	    String  mins_descargue		=	RSdata.getString("mins_descargue");
	    
	    String  duenopoliza			=	RSdata.getString("duenopoliza");
	    String  numpolizatransporte		=	RSdata.getString("numpolizatransporte");
	    String  companiaseguro		=	RSdata.getString("companiaseguro");
	    // Every date column read here is later parsed as yyyy-MM-dd, so each one must hold that
	    // form.
	    String  fechavencimientopolizacarga	=	RSdata.getString("fechavencimientopolizacarga");
	    String  fechallegadacargue		=	RSdata.getString("fechallegadacargue");
	    String  horallegadacargueremesa	=	RSdata.getString("horallegadacargueremesa");
	    String  fechaentradacargue		=	RSdata.getString("fechaentradacargue");
	    String  horaentradacargueremesa	=	RSdata.getString("horaentradacargueremesa");
	    String  horasalidacargueremesa	=	RSdata.getString("horasalidacargueremesa");
	    String  fechasalidacargue		=	RSdata.getString("fechasalidacargue");
	    String  fecha_cargue		=	RSdata.getString("fecha_cargue");
	    String  fecha_descargue		=	RSdata.getString("fecha_descargue");
	    String  hcita_descargue		=	RSdata.getString("hcita_descargue");
	    String  cita_cargue		=	RSdata.getString("cita_cargue");
	    
	    // All columns are copied into locals before this close, because reading a closed ResultSet
	    // throws. The checks below work only on those copies.
	    RSdata.close();
	    
	    // VALIDACION LA REMESA NO SE DEBE ENVIAR SI YA TIENE RADICADO RNDC ----------------------------------
	    if(radicado_remesa!=null){
		// The already-filed check runs before the annulled check, so a row that is both reports
		// this message.
		throw new java.sql.SQLException("La Información de carga ya se encuentra exportada");
	    }
	    
	    // VALIDACION LA REMESA NO SE DEBE ENVIAR SI ESTA ANULADA ---------------------------------------------
	    if(!estado){
		RSdata.close();
		throw new java.sql.SQLException("La remesa terrestre de carga "+numero+" se encuentra anulada por tanto no puede ser exportada");
	    }
	    
	    // SE VALIDAN LOS TERCEROS -----------------------------------------------------------------------
	    ConsumerRNDCWS sendTerceros = new ConsumerRNDCWS(bd,sock,true);
	    // Both tercero updates go out with ndocumento as their only argument before any element is
	    // built. An exception from either one ends the method with nothing returned.
	    sendTerceros.sendUpdateTercero("SCSRN0015", new String[]{ndocumento});
	    sendTerceros.sendUpdateTercero("SCSRN0016", new String[]{ndocumento});
	    
	    // Children keep the order of the addContent calls, so the sequence below is the order in
	    // which the fields are sent.
	    Element variables = new Element("variables");
	    
	    // NIT and DV are joined as strings with no separator.
	    variables.addContent(addElement("NUMNITEMPRESATRANSPORTE", LinkingCache.getNit(bd)+LinkingCache.getDV(bd)));
	    variables.addContent(addElement("CONSECUTIVOREMESA", numero));
	    variables.addContent(addElement("CODOPERACIONTRANSPORTE", cod_operacion));
	    variables.addContent(addElement("CODNATURALEZACARGA", cod_natu_carga));
	    variables.addContent(addElement("CANTIDADCARGADA", peso));
	    variables.addContent(addElement("UNIDADMEDIDACAPACIDAD", und_peso));
	    variables.addContent(addElement("CODTIPOEMPAQUE", cod_empaque));
	    // cod_descripcion feeds MERCANCIAREMESA and descripcion feeds DESCRIPCIONCORTAPRODUCTO, so
	    // the column names do not match the tags one to one.
	    variables.addContent(addElement("MERCANCIAREMESA", cod_descripcion));
	    variables.addContent(addElement("DESCRIPCIONCORTAPRODUCTO", descripcion));
	    variables.addContent(addElement("CODTIPOIDREMITENTE", tipo_doc_remitente));
	    variables.addContent(addElement("NUMIDREMITENTE", nitcc_remitente));
	    variables.addContent(addElement("CODTIPOIDDESTINATARIO", tipo_doc_destinatario));
	    variables.addContent(addElement("NUMIDDESTINATARIO", nitcc_destinatario));
	    variables.addContent(addElement("DUENOPOLIZA", duenopoliza));
	    
	    variables.addContent(addElement("NUMPOLIZATRANSPORTE", numpolizatransporte));
	    variables.addContent(addElement("COMPANIASEGURO", companiaseguro));
	    /*
	     * CAMBIAR FORMATO DE FECHA
	     */
	    
	    DateFormat format = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
	    // The output pattern is all digits and slashes, so the default locale does not change the
	    // text.
	    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
	    
	    // The parser is lenient by default, so an out-of-range month or day rolls into the next
	    // unit and trailing text is ignored. A null value makes parse throw NullPointerException.
	    // Text that does not start with a date throws ParseException after earlier fields were
	    // added, and no element is returned.
	    java.util.Date date = format.parse(fechavencimientopolizacarga);
	    
	    variables.addContent(addElement("FECHAVENCIMIENTOPOLIZACARGA", formatter.format(date)));
	    // cita_cargue holds the agreed loading time. Its date, fecha_cargue, is sent later as
	    // FECHACITAPACTADACARGUE.
	    variables.addContent(addElement("HORACITAPACTADACARGUE", cita_cargue));
	    variables.addContent(addElement("HORASPACTOCARGA", horas_cargue));
	    variables.addContent(addElement("MINUTOSPACTOCARGA", mins_cargue));
	    variables.addContent(addElement("HORASPACTODESCARGUE", horas_descargue));
	    variables.addContent(addElement("MINUTOSPACTODESCARGUE", mins_descargue));
	    // The sender's type and number are sent again as the owner's.
	    variables.addContent(addElement("CODTIPOIDPROPIETARIO", tipo_doc_remitente));
	    variables.addContent(addElement("NUMIDPROPIETARIO", nitcc_remitente));
	    // One Date variable is reused for each conversion; each parse replaces the value before it
	    // is formatted.
	    date = format.parse(fechallegadacargue);
	    
	    variables.addContent(addElement("FECHALLEGADACARGUE", formatter.format(date)));
	    variables.addContent(addElement("HORALLEGADACARGUEREMESA", horallegadacargueremesa));
	    
	    date = format.parse(fechaentradacargue);
	    
	    variables.addContent(addElement("FECHAENTRADACARGUE", formatter.format(date)));
	    variables.addContent(addElement("HORAENTRADACARGUEREMESA", horaentradacargueremesa));
	    date = format.parse(fechasalidacargue);
	    variables.addContent(addElement("FECHASALIDACARGUE", formatter.format(date)));
	    variables.addContent(addElement("HORASALIDACARGUEREMESA", horasalidacargueremesa));
	    date = format.parse(fecha_cargue);
	    variables.addContent(addElement("FECHACITAPACTADACARGUE", formatter.format(date)));
	    // hcita_descargue is the time partner of fecha_descargue, which is converted on the next
	    // line.
	    variables.addContent(addElement("HORACITAPACTADADESCARGUEREMESA", hcita_descargue));
	    date = format.parse(fecha_descargue);
	    variables.addContent(addElement("FECHACITAPACTADADESCARGUE", formatter.format(date)));
	    
	    // The element is returned unsent; the caller delivers it.
	    return variables;
	    
	}else{
	    RSdata.close();
	    throw new java.sql.SQLException("La consulta con argumento "+ndocumento+" no retorno informacion para ser procesada");
	}
    }

    
    /**
     * Builds the annulment element for a remittance. It requires no RNDC annulment radicado, no
     * RNDC fulfilment, and a row already annulled locally (estado false), checked in that order.
     */
    public Element getAnulaRemesaTerrestre(ResultSet RSdata, String ndocumento) throws SQLNotFoundException, SQLBadArgumentsException,
	    SQLException, ParseException, IOException, ParserConfigurationException, SAXException, JDOMException, java.text.ParseException {
	
	if ( RSdata.next() ) {
	    
	    String  radicado_anula_remesa	= RSdata.getString("radicado_anula_remesa");
	    String  cumplido_remesa		= RSdata.getString("cumplido_remesa");
	    String  numero			= RSdata.getString("numero");
	    // A NULL estado reads as false, so it passes the check that the row was annulled locally.
	    boolean estado			= RSdata.getBoolean("estado");
	    
	    RSdata.close();
	    
	    if(radicado_anula_remesa!=null){
		throw new java.sql.SQLException("La remesa terrestre numero "+numero+" ya se encontraba anulada");
	    }
	    
	    if(cumplido_remesa!=null){
		throw new java.sql.SQLException("La remesa terrestre numero "+numero+" ya se encontraba cumplida en RNDC, por tanto no puede ser anulada");
	    }
	    
	    // The row must already be annulled locally (estado false) before the RNDC annulment is
	    // built.
	    if(estado){
		throw new java.sql.SQLException("Primero debe anular el documento de forma local");
	    }
	    
	    Element variables = new Element("variables");
	    
	    variables.addContent(addElement("NUMNITEMPRESATRANSPORTE", LinkingCache.getNit(bd)+LinkingCache.getDV(bd)));
	    variables.addContent(addElement("CONSECUTIVOREMESA", numero));
	    // Both motive codes are fixed here rather than taken from the row.
	    variables.addContent(addElement("MOTIVOREVERSAREMESA", "A"));
	    variables.addContent(addElement("MOTIVOANULACIONREMESA", "D"));
	    
	    return variables;
	    
	}else{
	    RSdata.close();
	    throw new java.sql.SQLException("La consulta con argumento "+ndocumento+" no retorno informacion para ser procesada");
	}
	
    }
    
    
    /**
     * Builds the fulfilment element for a remittance. It rejects rows already annulled or
     * fulfilled in RNDC and rows annulled locally, and it uses the current clock instead of stored
     * times.
     */
    public Element getCumplirRemesaTerrestre(ResultSet RSdata, String ndocumento) throws SQLNotFoundException, SQLBadArgumentsException,
	    SQLException, ParseException, IOException, ParserConfigurationException, SAXException, JDOMException, java.text.ParseException {
	
	if ( RSdata.next() ) {
	    
	    String  radicado_anula_remesa	= RSdata.getString("radicado_anula_remesa");
	    String  cumplido_remesa		= RSdata.getString("cumplido_remesa");
	    String  numero			= RSdata.getString("numero");
	    // The full stored peso is reported as CANTIDADENTREGADA; no partial delivery is computed.
	    String  peso			= RSdata.getString("peso");
	    RSdata.getString("fechallegadacargue");
	    boolean estado			= RSdata.getBoolean("estado");
	    
	    RSdata.close();
	    
	    if(radicado_anula_remesa!=null){
		throw new java.sql.SQLException("La remesa terrestre numero "+numero+" ya se encontraba anulada");
	    }
	    
	    if(cumplido_remesa!=null){
		throw new java.sql.SQLException("La remesa terrestre numero "+numero+" ya se encontraba cumplida en RNDC");
	    }
	    
	    // A locally annulled row, or one with a NULL estado (read as false), cannot be fulfilled.
	    if(!estado){
		throw new java.sql.SQLException("No puede generar cumplido de una remesa anulada localmente");
	    }
	    
	    Element variables = new Element("variables");
	    
	    // All three dates sent below use today's date in dd/MM/yyyy.
	    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
	    java.util.Date date;
	    
	    variables.addContent(addElement("NUMNITEMPRESATRANSPORTE", LinkingCache.getNit(bd)+LinkingCache.getDV(bd)));
	    variables.addContent(addElement("CONSECUTIVOREMESA", numero));
	    variables.addContent(addElement("TIPOCUMPLIDOREMESA", "C"));
	    
	    // date and hora are separate current-time objects; only hora's milliseconds drive the
	    // times below.
	    date = new java.util.Date();
	    java.util.Date hora = new java.util.Date();
	    SimpleDateFormat formathora = new SimpleDateFormat("HH:mm"); // Formato de la hora
	    
	    long t = hora.getTime();
	    
	    // Horas de llegada, entrada y salida calculadas hacia atras desde la hora actual (en milisegundos)
	    java.util.Date  horaLlegada 		= new java.util.Date( t-(1000*60*150) );
	    // The offsets before now are 150 min, 8,900,000 ms (148 min 20 s), 145 min, 190,000 ms (3
	    // min 10 s) and 100,000 ms (1 min 40 s). With now at 14:00:00, HH:mm gives 11:30, 11:31,
	    // 11:35, 13:56 and 13:58, and exit at 14:00.
	    java.util.Date  horaEntrada 		= new java.util.Date( t-8900000L );
	    java.util.Date  horaSalida 		= new java.util.Date( t-(1000*60*145) );
	    java.util.Date  horaLlegadaCumplido 	= new java.util.Date( t-190000L );
	    java.util.Date  horaEntradaCumplido 	= new java.util.Date( t-100000L );
	    
	    variables.addContent(addElement("FECHALLEGADADESCARGUE", formatter.format(date)));
	    variables.addContent(addElement("FECHASALIDADESCARGUE", formatter.format(date)));
	    variables.addContent(addElement("HORALLEGADACARGUEREMESA", formathora.format(horaLlegada)));
	    variables.addContent(addElement("HORAENTRADACARGUEREMESA", formathora.format(horaEntrada)));
	    variables.addContent(addElement("HORASALIDACARGUEREMESA", formathora.format(horaSalida)));
	    variables.addContent(addElement("FECHAENTRADADESCARGUE", formatter.format(date)));
	    variables.addContent(addElement("HORALLEGADADESCARGUECUMPLIDO",formathora.format(horaLlegadaCumplido)));
	    variables.addContent(addElement("HORAENTRADADESCARGUECUMPLIDO",formathora.format(horaEntradaCumplido)));
	    // The fulfilment exit time is the current moment itself, the latest of all the times sent.
	    variables.addContent(addElement("HORASALIDADESCARGUECUMPLIDO",formathora.format(hora)));
	    variables.addContent(addElement("CANTIDADENTREGADA", peso));
	    // The observation text is fixed for every fulfilment.
	    variables.addContent(addElement("OBSERVACIONES", "Ninguna"));
	    
	    return variables;
	    
	}else{
	    RSdata.close();
	    throw new java.sql.SQLException("La consulta con argumento "+ndocumento+" no retorno informacion para ser procesada");
	}
	
    }

    /**
     * Wraps a value as a named child element. A null value in JDOM's setText leaves the element
     * with no text.
     */
    public Element addElement( String nameElement, String value )
    {
        Element elm = new Element(nameElement);
        elm.setText(value);
        return elm;
    }
    
}
