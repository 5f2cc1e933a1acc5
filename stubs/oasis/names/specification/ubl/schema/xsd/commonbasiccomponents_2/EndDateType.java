/*
 * Stand-in for the class that xjc would generate from UBL's EndDateType (bound with <jaxb:class ref/> in
 * src/main/xjb/bindings.xjb): the code sets it from a yyyy-MM-dd String and catches the
 * ParseException that a bad date gives.
 */
package oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EndDateType", propOrder = { "value" })
public class EndDateType {

    @XmlValue
    protected String value;

    public void setValue(String value) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        this.value = format.format(format.parse(value));
    }
}
