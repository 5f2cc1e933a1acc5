/*
 * Runs a named QueryRunner query on the pooled connection for bd, then turns the first row into an
 * RNDC tercero "variables" element. Surname fields are added only when apellido1 is non-null, and
 * licence fields only when cat_licencia is non-null. An empty result throws an SQLException.
 */
package server.webserver.rndc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdom.Element;

import server.database.connection.ConnectionsPool;
import server.database.sql.LinkingCache;
import server.database.sql.QueryRunner;
import server.database.sql.SQLBadArgumentsException;
import server.database.sql.SQLNotFoundException;

/**
 * <p>Title: ElementTercero</p>
 * <p>Description: Clase utilizada para la creaci&oacute;n de los sobres Terceros</p>
 */
public class ElementTercero {

    public ElementTercero(String bd) {
        this.bd = bd;
    }
    
    private String bd;

    /**
     * query names the statement for QueryRunner and args fills its parameters. Only the first row
     * is used.
     */
    public Element getUPDTercero(String query,String[] args) throws SQLNotFoundException, SQLBadArgumentsException, SQLException{
	
	Connection conn = ConnectionsPool.getConnection(bd);
	QueryRunner RQdata = new QueryRunner(bd,query,args);
	ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);
	
	if ( RSdata.next() ) {
	    
	    String  nitcc			= RSdata.getString("nitcc");
	    String  tipodoc			= RSdata.getString("codtipoidtercero");
	    String  nombre1 			= RSdata.getString("nombre1");
            String  apellido1 			= RSdata.getString("apellido1");
            String  apellido2 			= RSdata.getString("apellido2");
            String  telefono 			= RSdata.getString("telefono");
            String  direccion 			= RSdata.getString("direccion");
            String  codmunicipio 		= RSdata.getString("codmunicipio");
            String  cat_licencia		= RSdata.getString("cat_licencia");
            String  num_licencia		= RSdata.getString("num_licencia");
            String  ven_licencia		= RSdata.getString("ven_licencia");
            
            Element variables = new Element("variables");
            
            // The NIT and DV are joined with no separator, as in the other envelopes.
            variables.addContent(addElement("NUMNITEMPRESATRANSPORTE", LinkingCache.getNit(bd)+LinkingCache.getDV(bd)));
            variables.addContent(addElement("CODTIPOIDTERCERO", tipodoc));
            variables.addContent(addElement("NUMIDTERCERO", nitcc));
            // Only nombre1 is sent as the name; no second given name is read.
            variables.addContent(addElement("NOMIDTERCERO", nombre1));
            
            /*
            * Para enviar la informacion se verifica si es persona o empresa
            */
            
            if(apellido1!=null){
        	// Once apellido1 is present, apellido2 is sent even when it is null.
        	variables.addContent(addElement("PRIMERAPELLIDOIDTERCERO", apellido1));
        	variables.addContent(addElement("SEGUNDOAPELLIDOIDTERCERO", apellido2));
            }
           
            variables.addContent(addElement("NUMTELEFONOCONTACTO", telefono));
            variables.addContent(addElement("NOMENCLATURADIRECCION", direccion));
            // Three zeros are appended to the stored code, so "05001" becomes "05001000".
            variables.addContent(addElement("CODMUNICIPIORNDC", codmunicipio+"000"));
            
            // The licence number and expiry are sent as stored, with no date reformatting, and
            // only when a category is present.
            if(cat_licencia!=null){
        	variables.addContent(addElement("CODCATEGORIALICENCIACONDUCCION", cat_licencia));
        	variables.addContent(addElement("NUMLICENCIACONDUCCION", num_licencia));
        	variables.addContent(addElement("FECHAVENCIMIENTOLICENCIA", ven_licencia));
            }
	    
	    // Closing after the build is possible here because every column was already copied.
	    RSdata.close();
	    
	    return (variables);
	}else{
	    RSdata.close();
	    throw new java.sql.SQLException("La consulta no retorno informacion para ser procesada");
	}
	
    }

    public Element addElement( String nameElement, String value )
    {
        Element elm = new Element(nameElement);
        elm.setText(value);
        return elm;
    }

}
