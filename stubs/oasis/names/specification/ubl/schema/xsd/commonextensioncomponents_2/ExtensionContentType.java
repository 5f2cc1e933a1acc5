/*
 * Stand-in for the class that xjc would generate from UBL's ExtensionContentType (bound with
 * <jaxb:class ref/> in src/main/xjb/bindings.xjb): the schema gives only an untyped "any", while
 * the code sets the DIAN extension with setDianExtensionsType.
 */
package oasis.names.specification.ubl.schema.xsd.commonextensioncomponents_2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

import dian.gov.co.facturaelectronica.structures_2_1.DianExtensionsType;
import dian.gov.co.facturaelectronica.structures_2_1.ObjectFactory;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExtensionContentType", propOrder = { "any" })
@XmlSeeAlso(DianExtensionsType.class)
public class ExtensionContentType {

    @XmlAnyElement(lax = true)
    protected Object any;

    /** The extension's apex element is sts:DianExtensions. */
    public void setDianExtensionsType(DianExtensionsType value) {
        this.any = new ObjectFactory().createDianExtensions(value);
    }
}
