package server.businessrules.electronicdocuments;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Printing of the XML documents: a generated document printed and read back, so that the renamed
 * nodes and the namespace declarations edited as attributes become one plain namespace-aware
 * document to sign; and the indented form of DIAN's answers before they are saved.
 */
public class PrintXML {

	/** The document printed to text and parsed again, namespace-aware. */
	public static Document parser(Document document) throws TransformerException, ParserConfigurationException, SAXException, IOException {
		StringWriter text = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(text));
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(text.toString())));
	}

	/** The XML indented by two spaces; a text that is not XML is returned as it came. */
	public static String formatXML(String xml) {
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			factory.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "");
			Transformer transformer = factory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter out = new StringWriter();
			transformer.transform(new StreamSource(new StringReader(xml.trim())), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			return xml;
		}
	}
}
