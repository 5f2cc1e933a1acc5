/*
 * Stand-in for the class that xjc would generate from UBL's PaymentDueDateType (bound with
 * <jaxb:class ref/> in src/main/xjb/bindings.xjb): the code sets the due date as the String it
 * reads from the database.
 */
package oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PaymentDueDateType", propOrder = { "value" })
public class PaymentDueDateType {

    @XmlValue
    protected String value;

    public void setValue(String value) {
        this.value = value;
    }
}
