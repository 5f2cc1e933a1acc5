package server.businessrules.electronicdocuments;

import java.util.Date;

import oasis.names.specification.ubl.schema.xsd.commonextensioncomponents_2.ExtensionContentType;
import oasis.names.specification.ubl.schema.xsd.commonextensioncomponents_2.UBLExtensionType;

/**
 * The UBL extension that holds the XML signature: added last to a document's UBLExtensions, its
 * ExtensionContent is left empty and SignedXML.signEpes puts the signature there.
 */
public class ElementsForSigned {

	/**
	 * An extension with an empty ExtensionContent. The date is not written: the signature takes
	 * its own signing time when it is made.
	 */
	public static UBLExtensionType getElement(Date date) {
		UBLExtensionType extension = new UBLExtensionType();
		extension.setExtensionContent(new ExtensionContentType());
		return extension;
	}
}
