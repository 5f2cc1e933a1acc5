package server.businessrules;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.jdom.Element;

import server.businessrules.electronicdocuments.SendElectronicDocument;

/**
 * The electronic documents of the transactions. A transaction whose catalog entry names a
 * {@code document} class (and its {@code type}) makes that document once its statements have
 * run, with the packages of the TRANSACTION: package 0 holds the document's type code, package 1
 * its consecutive and package 2 its date ("yyyy-MM-dd HH:mm:ss"). The generators take
 * (bd, idTransaction, type_document, date, codigo_tipo, consecutive), and the notes and the
 * payroll a user as well.
 */
public class LNDocuments {

	/** The stored document of the credit note that the running annulment made. */
	public static String notedocument;

	private static final ThreadLocal<LNGenericSQL> transaction = new ThreadLocal<>();

	/** The transaction that this request thread runs. */
	public static LNGenericSQL LNTransaction() {
		return transaction.get();
	}

	static void setTransaction(LNGenericSQL lnTransaction) {
		transaction.set(lnTransaction);
	}

	private static String field(Element root, int pack) {
		Element p = (Element) root.getChildren("package").get(pack);
		return p.getChildText("field");
	}

	/**
	 * Makes the document that the entry names and returns what the reply carries of it: its
	 * consecutive, notedocument, processDate and the CUFE element of getQRCUFE.
	 */
	public static Element makeDocument(String bd, String idTransaction, Element entry, Element root) throws Exception {
		int type = Integer.parseInt(entry.getAttributeValue("type", "0"));
		String codigo_tipo = field(root, 0);
		String consecutive = field(root, 1);
		Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(field(root, 2));
		notedocument = null;
		SendElectronicDocument.processDate = null;
		Class<?> document = Class.forName(entry.getAttributeValue("document"));
		Object generator = null;
		for (Constructor<?> constructor : document.getConstructors()) {
			Object[] args = { bd, idTransaction, type, date, codigo_tipo, consecutive, null };
			if (constructor.getParameterCount() == 6 || constructor.getParameterCount() == 7) {
				generator = constructor.newInstance(Arrays.copyOf(args, constructor.getParameterCount()));
			}
		}
		Element cufe = new Element("CUFE");
		try {
			document.getMethod("makeDocument").invoke(generator);
			if (Arrays.stream(document.getMethods()).anyMatch(m -> m.getName().equals("getQRCUFE"))) {
				cufe = (Element) document.getMethod("getQRCUFE").invoke(generator);
			}
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
		Element reply = new Element("document");
		reply.addContent(new Element("consecutive").setText(consecutive));
		reply.addContent(new Element("notedocument").setText(notedocument));
		reply.addContent(new Element("processDate").setText(SendElectronicDocument.processDate));
		reply.addContent(cufe);
		return reply;
	}
}
