/*
 * Turns the first row of an información de carga query into a JDOM variables element for the RNDC
 * web service. getInfoCarga advances the caller's result set once and copies every column. It
 * stops with SQLException if the row already has a radicado_info_carga or if there was no row.
 * Otherwise it first pushes the document's third parties through ConsumerRNDCWS, then appends one
 * text child per field through addElement. LinkingCache and ConsumerRNDCWS receive the database
 * name and request socket given to the constructor.
 */
package server.webserver.rndc;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.ParseException;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.xml.sax.SAXException;

import server.database.sql.LinkingCache;
import server.database.sql.SQLBadArgumentsException;
import server.database.sql.SQLNotFoundException;

public class ElementInfoCarga {

    /**
     * Nombre de la base de datos asociada
     */
    private String bd;

    /**
     * Socket con la solicitud
     */
    private SocketChannel sock;

    /**
     * Instancia la clase con la base de datos y el socket de la solicitud
     *
     * @param bd
     * @param sock
     */
    public ElementInfoCarga(String bd, SocketChannel sock) {
        this.bd = bd;
        this.sock = sock;
    }

    /**
     * Only the first row is read, and any further rows are ignored. Besides the two SQLException
     * cases, java.text.ParseException is thrown when fecha_cargue or fecha_descargue does not
     * begin with a yyyy-MM-dd value; by then the third-party updates have already been sent.
     */
    public Element getInfoCarga(ResultSet RSdata, String ndocumento) throws SQLNotFoundException,
            SQLBadArgumentsException, SQLException, ParseException,
            IOException, ParserConfigurationException, SAXException,
            JDOMException, java.text.ParseException {
        if (RSdata.next()) {
            String radicado_info_carga = RSdata.getString("radicado_info_carga");
            String numero = RSdata.getString("numero");
            String cod_operacion = RSdata.getString("cod_operacion");
            String cod_empaque = RSdata.getString("cod_empaque");
            String cod_natu_carga = RSdata.getString("cod_nat_carga");
            String descripcion = RSdata.getString("descripcion");
            String cod_descripcion = RSdata.getString("cod_descripcion");
            String peso = RSdata.getString("peso");
            String und_peso = RSdata.getString("und_peso");
            String tipo_doc_remitente = RSdata.getString("tipo_doc_remitente");
            String nitcc_remitente = RSdata.getString("nitcc_remitente");
            String tipo_doc_destinatario = RSdata.getString("tipo_doc_destinatario");
            String nitcc_destinatario = RSdata.getString("nitcc_destinatario");
            String pacto_cargue = RSdata.getString("pacto_cargue");
            String fecha_cargue = RSdata.getString("fecha_cargue");
            String cita_cargue = RSdata.getString("cita_cargue");
            String horas_cargue = RSdata.getString("horas_cargue");
            String mins_cargue = RSdata.getString("mins_cargue");
            String pacto_descargue = RSdata.getString("pacto_descargue");
            String fecha_descargue = RSdata.getString("fecha_descargue");
            String horas_descargue = RSdata.getString("horas_descargue");
            String mins_descargue = RSdata.getString("mins_descargue");
            String hcita_descargue = RSdata.getString("hcita_descargue");
            String observaciones = RSdata.getString("observaciones");

            // This check runs before the ConsumerRNDCWS calls, so a document that is already
            // exported leads to no third-party updates at all.
            if (radicado_info_carga != null) {
                throw new SQLException("La Información de carga ya se encuentra exportada");
            }

            //Envía la actualización de los terceros asociados al documento
            ConsumerRNDCWS sendTerceros = new ConsumerRNDCWS(bd, sock, true);
            // Both query codes get the same single argument, ndocumento, with SCSRN0015 sent first
            // and SCSRN0016 second; an exception from either ends the method before any XML is
            // built.
            sendTerceros.sendUpdateTercero("SCSRN0015", new String[]{ndocumento});
            sendTerceros.sendUpdateTercero("SCSRN0016", new String[]{ndocumento});

            Element variables = new Element("variables");
            // The carrier identifier comes from LinkingCache's getNit and getDV for this database,
            // not from the row.
            variables.addContent(addElement("NUMNITEMPRESATRANSPORTE", LinkingCache.getNit(bd) + LinkingCache.getDV(bd)));
            variables.addContent(addElement("CONSECUTIVOINFORMACIONCARGA", numero));
            variables.addContent(addElement("CODOPERACIONTRANSPORTE", cod_operacion));
            variables.addContent(addElement("CODTIPOEMPAQUE", cod_empaque));
            variables.addContent(addElement("CODNATURALEZACARGA", cod_natu_carga));
            variables.addContent(addElement("DESCRIPCIONCORTAPRODUCTO", descripcion));
            variables.addContent(addElement("MERCANCIAINFORMACIONCARGA", cod_descripcion));
            variables.addContent(addElement("CANTIDADINFORMACIONCARGA", peso));
            variables.addContent(addElement("UNIDADMEDIDACAPACIDAD", und_peso));
            variables.addContent(addElement("CODTIPOIDREMITENTE", tipo_doc_remitente));
            variables.addContent(addElement("NUMIDREMITENTE", nitcc_remitente));
            variables.addContent(addElement("CODTIPOIDDESTINATARIO", tipo_doc_destinatario));
            variables.addContent(addElement("NUMIDDESTINATARIO", nitcc_destinatario));
            variables.addContent(addElement("PACTOTIEMPOCARGUE", pacto_cargue));
            SimpleDateFormat formatter;
            // Date columns arrive as yyyy-MM-dd text and are rewritten day first with slashes.
            // DateFormat.parse reads only as far as the pattern needs, so a value with a trailing
            // time part still converts. Both formats use the default time zone, so the calendar
            // day is kept.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            formatter = new SimpleDateFormat("dd/MM/yyyy");
            Date date = format.parse(fecha_cargue);
            variables.addContent(addElement("FECHACITAPACTADACARGUE", formatter.format(date)));
            variables.addContent(addElement("HORACITAPACTADACARGUE", cita_cargue));
            variables.addContent(addElement("HORASPACTOCARGA", horas_cargue));
            variables.addContent(addElement("MINUTOSPACTOCARGA", mins_cargue));
            variables.addContent(addElement("PACTOTIEMPODESCARGUE", pacto_descargue));
            // The same parser and formatter handle the unloading date.
            date = format.parse(fecha_descargue);
            variables.addContent(addElement("FECHACITAPACTADADESCARGUE", formatter.format(date)));
            variables.addContent(addElement("HORASPACTODESCARGUE", horas_descargue));
            variables.addContent(addElement("MINUTOSPACTODESCARGUE", mins_descargue));
            variables.addContent(addElement("HORACITAPACTADADESCARGUEREMESA", hcita_descargue));
            variables.addContent(addElement("OBSERVACIONES", observaciones));
            // Children keep the order in which they were added above, and that is the order they
            // appear in under variables.
            return variables;
        } else {
            // Only this branch closes RSdata.
            RSdata.close();
            throw new SQLException("La consulta con argumento " + ndocumento + " no retorno informacion para ser procesada");
        }
    }

    /**
     * Wraps one value as an element that holds just that text under the given tag; every field
     * above goes through it.
     */
    public Element addElement(String nameElement, String value) {
        Element elm = new Element(nameElement);
        elm.setText(value);
        return elm;
    }

}
