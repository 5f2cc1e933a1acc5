/*
 * Builds the JDOM variables elements for three RNDC operations on a cargo manifest: issuing it,
 * annulling it in RNDC and registering it as fulfilled. Each public builder reads the first row of
 * the caller's result set and closes it. It then checks the radicado, cumplido or estado columns
 * and throws SQLException with a message when the manifest is in the wrong state. Otherwise it
 * appends fixed and row-based fields through addElement. Only the issuing path calls getRemesas,
 * which queries SCSRN0006 for the document's remesas and leaves their summed value in valorFlete
 * for the caller to test right after.
 */
package server.webserver.rndc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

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

public class ElementManifiestoCarga {

    /**
     * Nombre de la base de datos asociada
     */
    private String bd;

    /**
     * Variable que contiene el valor del flete, cada que se retorna este
     * elemento, esta variable debe iniciarse en 0
     */
    private double valorFlete;

    /**
     * Instancia la clase con la base de datos asociada
     *
     * @param bd
     */
    public ElementManifiestoCarga(String bd) {
        this.bd = bd;
    }

    /**
     * It throws SQLException when the manifest already has a radicado, when the row is not active
     * or when there are no rows. Dates are read as yyyy-MM-dd and sent as
     * dd/MM/yyyy.
     */
    public Element getManifiestoCarga(ResultSet RSdata, String ndocumento) throws SQLNotFoundException,
            SQLBadArgumentsException, SQLException, ParseException,
            IOException, ParserConfigurationException, SAXException,
            JDOMException, java.text.ParseException {
        if (RSdata.next()) {
            String radicado_manifiesto = RSdata.getString("radicado_manifiesto");
            // getBoolean returns false for SQL NULL, so a row without estado is refused below as
            // annulled.
            boolean estado = RSdata.getBoolean("estado");
            String numero = RSdata.getString("numero");
            String tipo_doc_conductor = RSdata.getString("tipo_doc_conductor");
            String doc_conductor = RSdata.getString("doc_conductor");
            String numplaca = RSdata.getString("numplaca");
            String municipio_origen = RSdata.getString("municipio_origen");
            String municipio_destino = RSdata.getString("municipio_destino");
            String observaciones = RSdata.getString("observaciones");
            String codoperaciontransporte = RSdata.getString("codoperaciontransporte");
            String fechaexpedicionmanifiesto = RSdata.getString("fechaexpedicionmanifiesto");
            String codtitularmanifiesto = RSdata.getString("codidtitularmanifiesto");
            String numidtitularmanifiesto = RSdata.getString("numidtitularmanifiesto");
            String codidconductor2 = RSdata.getString("codidconductor2");
            String numidconductor2 = RSdata.getString("numidconductor2");
            String retncionicamanifiestocarga = RSdata.getString("retencionicamanifiestocarga");
            String valoranticipomanifiesto = RSdata.getString("valoranticipomanifiesto");
            String codmunicipiopagosaldo = RSdata.getString("codmunicipiopagosaldo");
            String fechapagosaldomanifiesto = RSdata.getString("fechapagosaldomanifiesto");
            String codresponsablepagocargue = RSdata.getString("codresponsablepagocargue");
            String codresponsablepagodescargue = RSdata.getString("codresponsablepagodescargue");
            String aceptacionelectronica = RSdata.getString("aceptacionelectronica");
            // All needed columns are copied into locals before this close, since nothing after it
            // reads the result set.
            RSdata.close();

            // Validación inicial: si ya está exportado, no se reenvía.
            if (radicado_manifiesto != null) {
                throw new SQLException("La Informacion del Manifiesto de carga ya estaba exportada");
            }

            // This is checked after the radicado, so a manifest that was exported and later
            // annulled gets the already-exported message.
            if (!estado) {
                RSdata.close();
                throw new SQLException("El manifiesto " + numero + " se encuentra anulado por tanto no puede ser exportado");
            }

            Element variables = new Element("variables");
            variables.addContent(addElement("NUMNITEMPRESATRANSPORTE", LinkingCache.getNit(bd) + LinkingCache.getDV(bd)));
            variables.addContent(addElement("NUMMANIFIESTOCARGA", numero));
            // Both dates share this yyyy-MM-dd parser and dd/MM/yyyy formatter. parse reads only
            // the leading date, so trailing time text is ignored. A value that does not start with
            // a date throws java.text.ParseException before getRemesas queries anything.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            Date date = format.parse(fechaexpedicionmanifiesto);
            variables.addContent(addElement("FECHAEXPEDICIONMANIFIESTO", formatter.format(date)));
            variables.addContent(addElement("CODMUNICIPIOORIGENMANIFIESTO", municipio_origen));
            variables.addContent(addElement("CODMUNICIPIODESTINOMANIFIESTO", municipio_destino));
            variables.addContent(addElement("CODIDTITULARMANIFIESTO", codtitularmanifiesto));
            variables.addContent(addElement("NUMIDTITULARMANIFIESTO", numidtitularmanifiesto));
            variables.addContent(addElement("NUMPLACA", numplaca));
            variables.addContent(addElement("CODIDCONDUCTOR", tipo_doc_conductor));
            variables.addContent(addElement("NUMIDCONDUCTOR", doc_conductor));
            variables.addContent(addElement("CODIDCONDUCTOR2", codidconductor2));
            variables.addContent(addElement("NUMIDCONDUCTOR2", numidconductor2));
            variables.addContent(addElement("RETENCIONICAMANIFIESTOCARGA", retncionicamanifiestocarga));
            variables.addContent(addElement("VALORANTICIPOMANIFIESTO", valoranticipomanifiesto));
            variables.addContent(addElement("CODMUNICIPIOPAGOSALDO", codmunicipiopagosaldo));
            date = format.parse(fechapagosaldomanifiesto);
            variables.addContent(addElement("FECHAPAGOSALDOMANIFIESTO", formatter.format(date)));
            variables.addContent(addElement("CODRESPONSABLEPAGOCARGUE", codresponsablepagocargue));
            variables.addContent(addElement("CODRESPONSABLEPAGODESCARGUE", codresponsablepagodescargue));
            variables.addContent(addElement("ACEPTACIONELECTRONICA", aceptacionelectronica));
            variables.addContent(addElement("OBSERVACIONES", observaciones));
            // getRemesas resets valorFlete before summing, so the test below reflects only this
            // document's remesas even when the instance is reused.
            Element remesas = getRemesas(ndocumento);
            // Sin valor de flete en las remesas se envía la operación como "W"
            if (this.valorFlete != 0) {
                // With a non-zero total, the row's own operation code is sent, followed by the
                // total and the REMESASMAN list. In the W branch, both the list and the total are
                // left out. A total of exactly 0 comes from having no remesa rows, from NULL
                // values, which read as 0, or from values that cancel each other out.
                variables.addContent(addElement("CODOPERACIONTRANSPORTE", codoperaciontransporte));
                // toPlainString avoids exponent form: 25000000.0 becomes 25000000 rather than
                // 2.5E7.
                variables.addContent(addElement("VALORFLETEPACTADOVIAJE", java.math.BigDecimal.valueOf(this.valorFlete).toPlainString()));
                variables.addContent(remesas);
            } else {
                variables.addContent(addElement("CODOPERACIONTRANSPORTE", "W"));
            }
            return variables;
        } else {
            RSdata.close();
            // Every builder in this class handles an empty result the same way, naming ndocumento
            // in the message.
            throw new SQLException("La consulta con argumento " + ndocumento + " no retorno informacion para ser procesada");
        }
    }

    /**
     * Accepts only a manifest with no annulment radicado, no fulfilment mark and estado false,
     * that is, one already annulled locally. The checks run in that order, so a manifest that is
     * both annulled and fulfilled in RNDC reports the annulment message.
     */
    public Element getAnulaManifiestoCarga(ResultSet RSdata, String ndocumento) throws SQLNotFoundException,
            SQLBadArgumentsException, SQLException, ParseException,
            IOException, ParserConfigurationException, SAXException,
            JDOMException, java.text.ParseException {
        if (RSdata.next()) {
            String radicado_anula_manifiesto = RSdata.getString("radicado_anula_manifiesto");
            String cumplido_manifiesto = RSdata.getString("cumplido_manifiesto");
            String numero = RSdata.getString("numero");
            boolean estado = RSdata.getBoolean("estado");
            RSdata.close();

            // Validación inicial: si ya fue anulado en RNDC, no se puede anular de nuevo.
            if (radicado_anula_manifiesto != null) {
                throw new SQLException("El manifiesto terrestre de carga numero " + numero + " ya se encontraba anulado");
            }

            // A fulfilment mark blocks annulment even when the annulment radicado is still empty,
            // so fulfilled manifests are never sent for annulment.
            if (cumplido_manifiesto != null) {
                throw new SQLException("El manifiesto numero " + numero + " ya se encontraba cumplido en RNDC, por tanto no puede ser anulado");
            }

            // A NULL estado reads as false and therefore passes this check.
            if (estado == true) {
                throw new SQLException("Primero debe anular el documento de forma local");
            }

            Element variables = new Element("variables");
            variables.addContent(addElement("NUMNITEMPRESATRANSPORTE", LinkingCache.getNit(bd) + LinkingCache.getDV(bd)));
            variables.addContent(addElement("NUMMANIFIESTOCARGA", numero));
            // The reason code and the observation are constants; no column of the row supplies
            // them.
            variables.addContent(addElement("MOTIVOANULACIONMANIFIESTO", "D"));
            variables.addContent(addElement("OBSERVACIONES", "Anulado por inconsistencia en remesas"));
            return variables;
        } else {
            RSdata.close();
            throw new SQLException("La consulta con argumento " + ndocumento + " no retorno informacion para ser procesada");
        }
    }

    /**
     * Mirrors getAnulaManifiestoCarga with the opposite estado rule: it needs no annulment
     * radicado, no fulfilment mark and estado true. It reports a fixed fulfilment type with
     * today's date. The result set is closed before any check, so every exit leaves it closed.
     */
    public Element getCumplirManifiestoCarga(ResultSet RSdata, String ndocumento) throws SQLNotFoundException,
            SQLBadArgumentsException, SQLException, ParseException,
            IOException, ParserConfigurationException, SAXException,
            JDOMException, java.text.ParseException {
        if (RSdata.next()) {
            String radicado_anula_manifiesto = RSdata.getString("radicado_anula_manifiesto");
            String cumplido_manifiesto = RSdata.getString("cumplido_manifiesto");
            String numero = RSdata.getString("numero");
            boolean estado = RSdata.getBoolean("estado");
            RSdata.close();

            // Validación inicial: un manifiesto anulado en RNDC no se puede cumplir.
            if (radicado_anula_manifiesto != null) {
                throw new SQLException("El manifiesto terrestre de carga numero " + numero + " no se puede cumplir porque esta anulado en RNDC");
            }

            // This is checked after the annulment radicado, so a row with both set reports the
            // annulment message.
            if (cumplido_manifiesto != null) {
                throw new SQLException("El manifiesto numero " + numero + " ya se encontraba cumplido en RNDC");
            }

            // A NULL estado reads as false here, so such a row is rejected as annulled.
            if (estado == false) {
                throw new SQLException("No es posible generar cumplidos de documentos anulados");
            }

            Element variables = new Element("variables");
            variables.addContent(addElement("NUMNITEMPRESATRANSPORTE", LinkingCache.getNit(bd) + LinkingCache.getDV(bd)));
            variables.addContent(addElement("NUMMANIFIESTOCARGA", numero));
            variables.addContent(addElement("TIPOCUMPLIDOMANIFIESTO", "C"));
            // The delivery date is the server's current date in its default time zone, taken when
            // the element is built, not a value from the row.
            Date fechaCumplido = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            variables.addContent(addElement("FECHAENTREGADOCUMENTOS", formatter.format(fechaCumplido)));
            return variables;
        } else {
            RSdata.close();
            throw new SQLException("La consulta con argumento " + ndocumento + " no retorno informacion para ser procesada");
        }
    }

    /**
     * Each row from SCSRN0006 becomes a REMESA holding its numero_remesa, and valor_remesa is
     * added to valorFlete, which starts at 0. A SQL NULL value adds 0, and no rows leave the list
     * empty.
     */
    private Element getRemesas(String ndocumento)
            throws SQLException, SQLNotFoundException, SQLBadArgumentsException {
        Element remesas = new Element("REMESASMAN");
        // The tag and procesoid differ from the PREREMESAS list in ElementInfoViaje, although both
        // run SCSRN0006 with the same single argument.
        Attribute procesoid = new Attribute("procesoid", "43");
        remesas.setAttribute(procesoid);
        // The total is reset here so that a later call on the same instance does not add onto the
        // previous document's total.
        this.valorFlete = 0;
        Connection conn = ConnectionsPool.getConnection(bd);
        QueryRunner RQdata = new QueryRunner(bd, "SCSRN0006", new String[]{ndocumento});
        ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);
        while (RSdata.next()) {
            Element remesa = new Element("REMESA");
            this.valorFlete += RSdata.getDouble("valor_remesa");
            remesa.addContent(addElement("CONSECUTIVOREMESA", RSdata.getString("numero_remesa")));
            remesas.addContent(remesa);
        }
        RSdata.close();
        return remesas;
    }

    /**
     * Builds one element holding only the given text; every field in the three builders goes
     * through it.
     */
    public Element addElement(String nameElement, String value) {
        Element elm = new Element(nameElement);
        elm.setText(value);
        return elm;
    }

}
