/*
 * Stand-in for the class that xjc would generate from DIAN's InvoiceControl (bound with
 * <jaxb:class ref/> in src/main/xjb/bindings.xjb): the code sets the authorization number as a
 * BigDecimal, where the schema gives a udt:NumericType.
 */
package dian.gov.co.facturaelectronica.structures_2_1;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.PeriodType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvoiceControl", propOrder = { "invoiceAuthorization", "authorizationPeriod", "authorizedInvoices" })
public class InvoiceControl {

    @XmlElement(name = "InvoiceAuthorization", required = true)
    protected BigDecimal invoiceAuthorization;
    @XmlElement(name = "AuthorizationPeriod", required = true)
    protected PeriodType authorizationPeriod;
    @XmlElement(name = "AuthorizedInvoices", required = true)
    protected AuthrorizedInvoices authorizedInvoices;

    public void setInvoiceAuthorization(BigDecimal value) {
        this.invoiceAuthorization = value;
    }

    public void setAuthorizationPeriod(PeriodType value) {
        this.authorizationPeriod = value;
    }

    public void setAuthorizedInvoices(AuthrorizedInvoices value) {
        this.authorizedInvoices = value;
    }
}
