/*
 * Edits DOM documents in place and returns the same Document for chaining. removeAttribute clears
 * an attribute from every element with a given tag name. The root methods remove or set an
 * attribute on the document element, whatever its name.
 */
package server.businessrules.electronicdocuments;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UtilsXML {

	public static Document removeAttribute(org.w3c.dom.Document doc, String fromTag, String attribute) {
		System.out.println("remover nodo ...");
		System.out.println("tag: "+fromTag);
		{
			NodeList nodes = doc.getElementsByTagName(fromTag);
			System.out.println("nodos: "+nodes.getLength());
			// The NodeList keeps its length because only attributes change, not nodes.
			for(int i=0;i<nodes.getLength();i++) {
				System.out.println("i: "+i);
				if(nodes.item(i) instanceof Element) {
					Element elem = (Element)nodes.item(i);
					System.out.println("Removiendo atributo "+attribute);
					elem.removeAttribute(attribute);
				}
			}
		}
		return doc;
	}
	
	public static Document removeRootAttribute(org.w3c.dom.Document doc, String attribute) {
		doc.getElementsByTagName("Invoice");
		Element rootElement = doc.getDocumentElement();
		rootElement.removeAttribute(attribute);
	
		return doc;
	}

	public static Document addRootAttribute(org.w3c.dom.Document doc, String attribute, String value) {
		doc.getElementsByTagName("Invoice");
		Element rootElement = doc.getDocumentElement();
		rootElement.setAttribute(attribute, value);
	
		return doc;
	}
}
