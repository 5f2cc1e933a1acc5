/*
 * Holds the outcome of a DIAN submission. The status is either passed in directly or read from the
 * response XML, where the text of the first b:StatusCode element becomes both code and statusCode.
 * In the test environment, the first b:ZipKey element also becomes the zip key. The getters only
 * read fields, and nothing changes them after construction.
 */
package server.businessrules.electronicdocuments;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
* @category Validar la respuesta XML de la DIAN por medio de la etiquetas <StatusCode></StatusCode>
*/
public class ResponseDIAN {
	
	private String fecha;
	private String code;
	private String szipkey;
	/**
	 * statusCode is set by the first constructor, or inside loadReturnCode as a side effect when
	 * the second constructor parses the XML.
	 */
	private String statusCode; 
	private static final int AMBIENTE_PRODUCCION = 1;
	private static final int AMBIENTE_PRUEBAS = 2;
	
	/**
	 * Takes code and statusCode as separate values, leaving szipkey null.
	 */
	public ResponseDIAN(String fecha, String code, String statusCode)
	{
		this.fecha = fecha;
		this.code = code;
		this.statusCode = statusCode;
	}
	
	/**
	 * code holds whatever loadReturnCode returns, which is null if parsing failed. In that case
	 * statusCode also stays null, because it is assigned only after a successful parse.
	 */
	public ResponseDIAN(String fecha, String XMLdata, int id_tipo_ambiente) {
		this.code = loadReturnCode(XMLdata,id_tipo_ambiente);
		this.fecha = fecha;
	}
	
	private String loadReturnCode(String XMLdata, int id_tipo_ambiente) {
    	
		String statusCode;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		 
		try {
			// the response needs no DTD; refusing it blocks external entities
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();	
			
			Document doc = db.parse(new ByteArrayInputStream(XMLdata.getBytes()));	
						
			// The factory is not namespace-aware, so the tag must match the literal qualified name
			// "b:StatusCode". A response using another prefix finds no node and yields an empty
			// status.
			NodeList nodes = doc.getElementsByTagName("b:StatusCode");								
			Node node = nodes.item(0);
			statusCode = node != null ? node.getTextContent() : "";
			System.out.println("items del nodo: " + nodes.getLength());			
			System.out.println("StatusCode: " + statusCode);
			this.statusCode=statusCode;
			// The zip key is read only when id_tipo_ambiente equals AMBIENTE_PRUEBAS. A missing
			// key is replaced with the placeholder text, and the raw response is printed so it can
			// be inspected.
			if (id_tipo_ambiente == AMBIENTE_PRUEBAS){
				NodeList zipkey = doc.getElementsByTagName("b:ZipKey");
				Node zipkeynode = zipkey.item(0);
				szipkey = zipkeynode != null ? zipkeynode.getTextContent() : "SIN CODIGO DE RETORNO";
				System.out.println("zipkey: " + this.szipkey);
				if (zipkeynode == null)
				{
					System.out.println("-----------------------------------");
					System.out.println(XMLdata);
					System.out.println("-----------------------------------");
				}
							
			}
							
			return statusCode;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
			
		// Reached only after one of the caught exceptions has been printed, so callers must handle
		// a null code.
		return null;
    }
	
	public String getStatuscode()
	{
		return this.statusCode;
	}
	
	public String getFecha() {
		return this.fecha;
	}
	
	public String getCode() {
		return this.code;
	}
	
	public String getZipCode() {
		return this.szipkey;
	}


}
