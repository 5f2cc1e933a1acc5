/*
 * Loads one vehicle by plate with the fixed query SCSRN0002 on the pooled connection for bd, then
 * maps the first row into an RNDC "variables" element. The SOAT expiry is converted from
 * yyyy-MM-dd to dd/MM/yyyy. An empty result throws an SQLException naming the plate.
 */
package server.webserver.rndc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jdom.Element;

import server.database.connection.ConnectionsPool;
import server.database.sql.LinkingCache;
import server.database.sql.QueryRunner;
import server.database.sql.SQLBadArgumentsException;
import server.database.sql.SQLNotFoundException;

/**
 * <p>Description: Clase utilizada para la creaci&oacute;n de los sobres Vehiculos</p>
 */
public class ElementVehiculo {

    public ElementVehiculo(String bd) {
        this.bd = bd;
    }
    
    private String bd;
   
    /**
     * placa is both the only query argument and the value sent as NUMPLACA; the row holds no plate
     * column.
     */
    public Element getUPDVehiculo(String placa) throws SQLNotFoundException, SQLBadArgumentsException, SQLException, ParseException{
	
	// Writes the database name to standard output on every call.
	System.out.println("bd: "+bd);
	Connection conn = ConnectionsPool.getConnection(bd);
	QueryRunner RQdata = new QueryRunner(bd,"SCSRN0002",new String[]{placa});
	ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);
	
	if ( RSdata.next() ) {
	    
	    String  codconfiguracioncarga 	= RSdata.getString("codconfiguracioncarga");
            String  id_marca 			= RSdata.getString("id_marca");
            String  id_linea 			= RSdata.getString("id_linea");
            String  anio 			= RSdata.getString("anio");
            String  id_combustible 		= RSdata.getString("id_combustible");
            String  peso_vacio 			= RSdata.getString("peso_vacio");
            String  id_color 			= RSdata.getString("id_color");
            String  id_carroceria 		= RSdata.getString("id_carroceria");
            String  tipo_doc_propietario 	= RSdata.getString("tipo_doc_propietario");
            String  nitcc_propietario 		= RSdata.getString("nitcc_propietario");
            String  tipo_doc_tenedor 		= RSdata.getString("tipo_doc_tenedor");
            String  nitcc_tenedor 		= RSdata.getString("nitcc_tenedor");
            String  num_soat 			= RSdata.getString("num_soat");
            String  ven_soat 			= RSdata.getString("ven_soat");
            String  nit_soat 			= RSdata.getString("nit_soat");
	    
	    // The set is closed once all fifteen columns are copied, before any element is built.
	    RSdata.close();
	    
	    Element variables = new Element("variables");
            
            // The NIT and DV are joined with no separator.
            variables.addContent(addElement("NUMNITEMPRESATRANSPORTE", LinkingCache.getNit(bd)+LinkingCache.getDV(bd)));
            variables.addContent(addElement("NUMPLACA", placa));
            variables.addContent(addElement("CODCONFIGURACIONUNIDADCARGA", codconfiguracioncarga));
            variables.addContent(addElement("CODMARCAVEHICULOCARGA", id_marca));
            variables.addContent(addElement("CODLINEAVEHICULOCARGA", id_linea));
            variables.addContent(addElement("ANOFABRICACIONVEHICULOCARGA", anio));
            variables.addContent(addElement("CODTIPOCOMBUSTIBLE", id_combustible));
            variables.addContent(addElement("PESOVEHICULOVACIO", peso_vacio));
            variables.addContent(addElement("CODCOLORVEHICULOCARGA", id_color));
            variables.addContent(addElement("CODTIPOCARROCERIA", id_carroceria));
            // The owner and holder identifiers are sent separately, each as its own type and
            // number pair.
            variables.addContent(addElement("CODTIPOIDPROPIETARIO", tipo_doc_propietario));
            variables.addContent(addElement("NUMIDPROPIETARIO", nitcc_propietario));
            variables.addContent(addElement("CODTIPOIDTENEDOR", tipo_doc_tenedor));
            variables.addContent(addElement("NUMIDTENEDOR", nitcc_tenedor));
            variables.addContent(addElement("NUMSEGUROSOAT", num_soat));
            
            // SOAT expiry is stored as yyyy-MM-dd and sent as dd/MM/yyyy. The parser is lenient by
            // default, so out-of-range parts roll over and trailing text is ignored. A value not
            // starting with a date throws ParseException after the other fields were added, and no
            // element is returned. A null one is sent empty, as the other null values are.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
            Date date = ven_soat == null ? null : format.parse(ven_soat);
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            
            // A null date yields null text, matching the other null columns.
            variables.addContent(addElement("FECHAVENCIMIENTOSOAT", date == null ? null : formatter.format(date)));
            variables.addContent(addElement("NUMNITASEGURADORASOAT", nit_soat));
            
	    return variables;
	    
	}else{
	    RSdata.close();
	    throw new java.sql.SQLException("La consulta con argumento "+placa+" no retorno informacion para ser procesada");
	}
	
    }
    
    /**
     * Builds a named child holding value as its text, for use with addContent.
     */
    public Element addElement( String nameElement, String value )
    {
        Element elm = new Element(nameElement);
        elm.setText(value);
        return elm;
    }

}
