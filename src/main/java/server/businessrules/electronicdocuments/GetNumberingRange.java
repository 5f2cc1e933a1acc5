/*
 * Fetches the numbering ranges for the database named by bd from the electronic-document web
 * service and answers a socket client with them as tabular XML. run gets the raw SOAP reply string
 * through SendElectronicDocument, then writingReturn parses it and builds an ANSWER document. That
 * document holds the request id, a header of eight column names and one row per
 * NumberRangeResponse, and it is written to the socket. When one of the exception types run
 * catches is thrown, the failure is logged and the client instead receives an ErrorXML reply
 * carrying the same id.
 */
package server.businessrules.electronicdocuments;

import common.comunications.InfoSocket;
import common.misc.log.LogAdmin;

import java.io.IOException;
import java.io.StringReader;
import java.nio.channels.SocketChannel;
import java.security.cert.CertificateException;
import java.sql.SQLException;
import java.util.List;

import javax.xml.soap.SOAPException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import server.comunications.ErrorXML;
import server.comunications.SocketWriterServer;
import server.database.sql.SQLBadArgumentsException;
import server.database.sql.SQLNotFoundException;

/**
 * Each instance serves one request and is meant to be run once, typically on its own thread, since
 * all its inputs arrive through the constructor.
 */
public class GetNumberingRange implements Runnable
{
  private String bd;
  private SocketChannel sock;
  /**
   * Echoed back to the client both in the id element of the answer and in the error reply, so the
   * client can match the response to its request.
   */
  private String validaId;
  
  public GetNumberingRange(String bd, SocketChannel sock, String validaId)
  {
    this.bd = bd;
    this.sock = sock;
    this.validaId = validaId;
  }
  
  /**
   * Turns the SOAP reply text into the ANSWER document and writes it to sock; every parse or shape
   * failure is thrown to run, which converts it into an error reply.
   */
  private void writingReturn(String inputStr) throws JDOMException, IOException, SOAPException
  {
    StringReader stringReader = new StringReader(inputStr);
    SAXBuilder builder = new SAXBuilder();
    //No se permiten DOCTYPE ni entidades externas en la respuesta del webservice
    builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Document doc = null;

    try
    {
      doc = builder.build(stringReader);
    }
    catch (JDOMException | IOException e1)
    {
      // Rethrown after printing so run still sends the error reply; a reply containing a DOCTYPE
      // also ends up here, because the builder rejects it.
      e1.printStackTrace();
      throw e1;
    }
    
    Element rootE = doc.getRootElement();

    Element root = new Element("ANSWER");
    Element eid = new Element("id");
    eid.setText(validaId);
    
    Element header = new Element("header");
    Element rowheader = new Element("row");
    
    Element hnumero = new Element("col");
    hnumero.setAttribute("type", "CHAR");
    hnumero.setText("numero");
    
    Element hfecha = new Element("col");
    hfecha.setAttribute("type", "CHAR");
    hfecha.setText("fecha");
    
    Element hprefijo = new Element("col");
    hprefijo.setAttribute("type", "CHAR");
    hprefijo.setText("prefijo");
    
    Element hdesde = new Element("col");
    hdesde.setAttribute("type", "CHAR");
    hdesde.setText("desde");
    
    Element hhasta = new Element("col");
    hhasta.setAttribute("type", "CHAR");
    hhasta.setText("hasta");
    
    Element hdesdef = new Element("col");
    hdesdef.setAttribute("type", "CHAR");
    hdesdef.setText("desde_fecha");
    
    Element hhastaf = new Element("col");
    hhastaf.setAttribute("type", "CHAR");
    hhastaf.setText("hasta_fecha");
    
    Element hclavet = new Element("col");
    hclavet.setAttribute("type", "VARCHAR");
    hclavet.setText("clavet");
    
    // This column order must stay in step with the order of the col elements added for each data
    // row below, since the client pairs them by position.
    rowheader.addContent(hnumero);
    rowheader.addContent(hfecha);
    rowheader.addContent(hprefijo);
    rowheader.addContent(hdesde);
    rowheader.addContent(hhasta);
    rowheader.addContent(hdesdef);
    rowheader.addContent(hhastaf);
    rowheader.addContent(hclavet);
    
    header.addContent(rowheader);
    
    root.addContent(eid);
    root.addContent(header);
    
    // Body is looked up in the envelope's own namespace, so it matches whichever SOAP namespace
    // URI the reply uses.
    Namespace nc = rootE.getNamespace();
    
    Element body = rootE.getChild("Body", nc);
    
    // The response elements are matched by exact namespace URI; a reply that uses different URIs
    // finds no GetNumberingRangeResponse and is answered as an error.
    Namespace nc2 = Namespace.getNamespace("","http://wcf.dian.colombia");
    Namespace b = Namespace.getNamespace("b","http://schemas.datacontract.org/2004/07/NumberRangeResponseList");
    Namespace c = Namespace.getNamespace("c","http://schemas.datacontract.org/2004/07/NumberRangeResponse");
    
    Element getNumberingResponse = body == null ? null : body.getChild("GetNumberingRangeResponse", nc2);
    // A reply without it (a SOAP Fault) is answered as an error.
    if (getNumberingResponse == null)
      throw new SOAPException("La respuesta no trae GetNumberingRangeResponse");
    // Only GetNumberingRangeResponse is checked; the result, the list and each of the eight fields
    // are expected to be present, and a missing one raises NullPointerException, which is not
    // among the exceptions run catches.
    Element getNumberingResult = getNumberingResponse.getChild("GetNumberingRangeResult", nc2);
    Element responseList = getNumberingResult.getChild("ResponseList", b);
    List<Element> Irows = responseList.getChildren("NumberRangeResponse",c);
    int size = Irows.size();
    
    // Rows are appended to root beside header, not inside it: two ranges give ANSWER children id,
    // header, row, row; an empty list gives just id and header.
    for(int i=0; i<size; i++)
    {
      Element Erow = Irows.get(i);
      Element row = new Element("row");
      
      // Data cells carry no type attribute, only text.
      row.addContent(new Element("col").setText(Erow.getChild("ResolutionNumber",c).getText()));
      row.addContent(new Element("col").setText(Erow.getChild("ResolutionDate",c).getText()));
      row.addContent(new Element("col").setText(Erow.getChild("Prefix",c).getText()));
      row.addContent(new Element("col").setText(Erow.getChild("FromNumber",c).getText()));
      row.addContent(new Element("col").setText(Erow.getChild("ToNumber",c).getText()));
      row.addContent(new Element("col").setText(Erow.getChild("ValidDateFrom",c).getText()));
      row.addContent(new Element("col").setText(Erow.getChild("ValidDateTo",c).getText()));
      row.addContent(new Element("col").setText(Erow.getChild("TechnicalKey",c).getText()));
      
      root.addContent(row);
    }

    Document answer = new Document(root);
    
    System.out.println("Documento antes de impresion...");
    XMLOutputter xmlOutputter = new XMLOutputter();
    xmlOutputter.setFormat(Format.getPrettyFormat());
    
    // A failure of this console copy is only printed, so the socket write below still happens.
    try 
    {
      xmlOutputter.output(answer, System.out);
    } 
    catch (IOException e) 
    {
      e.printStackTrace();
    }
        
    SocketWriterServer.writing(sock, answer);
    
  }
  
  public void run()
  {
    // Only the bd name is handed to the sender; the web-service call is made from it.
    SendElectronicDocument send = new SendElectronicDocument(bd);
    try
    {
      String returnSoap = send.sendGetNumberingRange();
      writingReturn(returnSoap);
    }
    catch (UnsupportedOperationException | CertificateException | IOException | SOAPException | SQLException | SQLNotFoundException | SQLBadArgumentsException | JDOMException e)
    {
      e.printStackTrace();
      // The error is sent with code 0 and the database name taken from the socket, not from the bd
      // field.
      ErrorXML error = new ErrorXML();
      String mensaje = "El webservices no retorno informaci\u00f3n valida para resoluciones electronicas";
      LogAdmin.setMessage(mensaje,2);
      SocketWriterServer.writing(sock, error.returnError(0,InfoSocket.getBd(sock),validaId,mensaje));
    }
  }
  
}
