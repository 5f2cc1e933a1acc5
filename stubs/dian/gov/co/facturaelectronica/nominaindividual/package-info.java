/*
 * Stand-in for the package-info that xjc would generate from DIAN's payroll schema
 * (NominaIndividual), which cannot be had. The classes of this package are written from their
 * callers (server.businessrules.electronicdocuments.nomina): elements are in the payroll
 * namespace, fields are read directly, and the prefixes are the ones the callers expect:
 * DocumentoPagoNE.removeNamespace strips "ns7" to make the payroll namespace the default one, and
 * the UBL extensions keep "ext".
 */
@XmlSchema(namespace = NominaIndividualType.NS, elementFormDefault = XmlNsForm.QUALIFIED, xmlns = {
		@XmlNs(prefix = "ns7", namespaceURI = NominaIndividualType.NS),
		@XmlNs(prefix = "ext", namespaceURI = NominaIndividualType.EXT) })
@XmlAccessorType(XmlAccessType.FIELD)
package dian.gov.co.facturaelectronica.nominaindividual;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
