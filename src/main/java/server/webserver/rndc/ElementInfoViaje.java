/*
 * Builds the JDOM variables element for an información de viaje sent to the RNDC web service.
 * getInfoViaje reads the first row of the caller's result set and returns null when the trip
 * already has an id_info_viaje; otherwise it adds the trip fields. It then calls getPreremesas,
 * which runs query SCSRN0006 for the same document, lists each remesa number and sums their values
 * into the shared field valorFlete. That sum is written as VALORFLETEPACTADOVIAJE just ahead of
 * the PREREMESAS list.
 */
package server.webserver.rndc;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.ParseException;
import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.xml.sax.SAXException;

import server.database.connection.ConnectionsPool;
import server.database.sql.LinkingCache;
import server.database.sql.QueryRunner;
import server.database.sql.SQLBadArgumentsException;
import server.database.sql.SQLNotFoundException;

public class ElementInfoViaje {

    /**
     * Nombre de la base de datos asociada
     */
    private String bd;

    /**
     * Socket con la solicitud
     */
    private SocketChannel sock;

    /**
     * Sum of valor_remesa that getPreremesas adds to. Each trip starts it at 0.
     */
    private double valorFlete;

    /**
     * Instancia la clase con la base de datos y el socket de la solicitud
     *
     * @param bd
     * @param sock
     */
    public ElementInfoViaje(String bd, SocketChannel sock) {
        this.bd = bd;
        this.sock = sock;
    }

    /**
     * Callers must handle a null return for an already exported trip. Only the no-row case throws
     * SQLException, after closing the result set.
     */
    public Element getInfoViaje(ResultSet RSdata, String ndocumento) throws SQLNotFoundException,
            SQLBadArgumentsException, SQLException, ParseException,
            IOException, ParserConfigurationException, SAXException,
            JDOMException, java.text.ParseException {
        if (RSdata.next()) {
            String id_info_viaje = RSdata.getString("id_info_viaje");
            String numero = RSdata.getString("numero");
            String tipo_doc_conductor = RSdata.getString("tipo_doc_conductor");
            String doc_conductor = RSdata.getString("doc_conductor");
            String numplaca = RSdata.getString("numplaca");
            String municipio_origen = RSdata.getString("municipio_origen");
            String municipio_destino = RSdata.getString("municipio_destino");
            String observaciones = RSdata.getString("observaciones");

            // Validación inicial: si ya está exportado, retornar sin reenviar.
            if (id_info_viaje != null) {
                // The message only goes to standard output; nothing is thrown.
                System.out.println("La Informacion de viaje ya estaba exportada");
                return null;
            }

            Element variables = new Element("variables");
            variables.addContent(addElement("NUMNITEMPRESATRANSPORTE", LinkingCache.getNit(bd) + LinkingCache.getDV(bd)));
            variables.addContent(addElement("CONSECUTIVOINFORMACIONVIAJE", numero));
            variables.addContent(addElement("CODIDCONDUCTOR", tipo_doc_conductor));
            variables.addContent(addElement("NUMIDCONDUCTOR", doc_conductor));
            variables.addContent(addElement("NUMPLACA", numplaca));
            variables.addContent(addElement("CODMUNICIPIOORIGENINFOVIAJE", municipio_origen));
            variables.addContent(addElement("CODMUNICIPIODESTINOINFOVIAJE", municipio_destino));
            variables.addContent(addElement("OBSERVACIONES", observaciones));
            // getPreremesas must run before the next line because it resets valorFlete to 0 and
            // then fills it. Its element is attached after VALORFLETEPACTADOVIAJE, so the total
            // comes before the list.
            Element remesas = getPreremesas(ndocumento);
            // BigDecimal.valueOf with toPlainString keeps the total out of exponent form:
            // 10000000.0 is written 10000000 instead of 1.0E7, and a trip without remesas gets
            // 0.0.
            variables.addContent(addElement("VALORFLETEPACTADOVIAJE", java.math.BigDecimal.valueOf(valorFlete).toPlainString()));
            variables.addContent(remesas);
            return variables;
        } else {
            RSdata.close();
            throw new SQLException("La consulta con argumento " + ndocumento + " no retorno informacion para ser procesada");
        }
    }

    /**
     * Each row from SCSRN0006 becomes a REMNROPREREMESA holding its numero_remesa. With no rows
     * the list is empty and valorFlete stays 0. A SQL NULL valor_remesa reads as 0 from
     * getDouble.
     */
    private Element getPreremesas(String ndocumento)
            throws SQLException, SQLNotFoundException, SQLBadArgumentsException {
        Element preremesas = new Element("PREREMESAS");
        Attribute procesoid = new Attribute("procesoid", "44");
        preremesas.setAttribute(procesoid);
        this.valorFlete = 0;
        Connection conn = ConnectionsPool.getConnection(bd);
        QueryRunner RQdata = new QueryRunner(bd, "SCSRN0006", new String[]{ndocumento});
        ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);
        while (RSdata.next()) {
            Element preremesa = new Element("REMNROPREREMESA");
            // Values are added as doubles, so 0.1 and 0.2 sum to 0.30000000000000004, and that
            // full expansion is what the total prints.
            this.valorFlete += RSdata.getDouble("valor_remesa");
            // Each entry reuses the tag CONSECUTIVOINFORMACIONCARGA, the same one ElementInfoCarga
            // fills with its consecutive number.
            preremesa.addContent(addElement("CONSECUTIVOINFORMACIONCARGA", RSdata.getString("numero_remesa")));
            preremesas.addContent(preremesa);
        }
        RSdata.close();
        return preremesas;
    }

    /**
     * Same helper as in the other builders: it makes one element holding only the given text.
     */
    public Element addElement(String nameElement, String value) {
        Element elm = new Element(nameElement);
        elm.setText(value);
        return elm;
    }

}
