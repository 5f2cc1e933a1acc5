/*
 * Builds the XML document that the transaction server sends back to report a failed request.
 */
package server.comunications;

import org.jdom.Document;
import org.jdom.Element;

/**
 * The error answer of the transaction server:
 * {@code <ERROR><id/><code/><bd/><message/></ERROR>}.
 */
public class ErrorXML {

	/**
	 * The children appear in the order id, code, bd, message, with the code written in decimal.
	 */
	public Document returnError(int code, String bd, String id, String message) {
		Element root = new Element("ERROR");
		root.addContent(new Element("id").setText(id));
		root.addContent(new Element("code").setText(String.valueOf(code)));
		root.addContent(new Element("bd").setText(bd));
		root.addContent(new Element("message").setText(message));
		return new Document(root);
	}
}
