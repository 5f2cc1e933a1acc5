/*
 * Stand-in for the ObjectFactory that xjc would generate from DIAN's payroll schema, which cannot
 * be had: only the root element that DocumentoPagoNE creates.
 */
package dian.gov.co.facturaelectronica.nominaindividual;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

	private static final QName NOMINA_INDIVIDUAL = new QName(NominaIndividualType.NS, "NominaIndividual");

	/** The payroll document's root element, NominaIndividual. */
	@XmlElementDecl(namespace = NominaIndividualType.NS, name = "NominaIndividual")
	public JAXBElement<NominaIndividualType> createNominaIndividual(NominaIndividualType value) {
		return new JAXBElement<>(NOMINA_INDIVIDUAL, NominaIndividualType.class, null, value);
	}
}
