/*
 * Turns a table of double totals into a UBL MonetaryTotalType. Each amount carries the currency
 * code _MONEDA and is rounded to two decimals with HALF_UP.
 */
package server.businessrules.electronicdocuments;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Hashtable;

import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.MonetaryTotalType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.LineExtensionAmountType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.PayableAmountType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.TaxExclusiveAmountType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.TaxInclusiveAmountType;

public class MonetaryTotal {
	
	/**
	 * Reads the keys "subtotal", "taxableAmount" and "totalsinret". A missing key gives null, and
	 * unboxing it for BigDecimal throws NullPointerException.
	 */
	public static MonetaryTotalType getTotales(Hashtable<String, Double> vtotales, String _MONEDA) {
		
		MonetaryTotalType totales = new MonetaryTotalType();
		
		LineExtensionAmountType lineExtensionAmount = new LineExtensionAmountType();
		lineExtensionAmount.setCurrencyID(_MONEDA);
		// new BigDecimal(double) keeps the exact binary value, so rounding can go against the
		// decimal literal. For example, 2.675 is stored just below 2.675 and becomes 2.67, while
		// 0.125 is exact and becomes 0.13.
		BigDecimal vstotal = new BigDecimal(vtotales.get("subtotal"));
		vstotal = vstotal.setScale(2, RoundingMode.HALF_UP);
		lineExtensionAmount.setValue(vstotal);
		totales.setLineExtensionAmount(lineExtensionAmount);
		
		TaxExclusiveAmountType baseFactura = new TaxExclusiveAmountType();
		baseFactura.setCurrencyID(_MONEDA);
		BigDecimal vbase = new BigDecimal(vtotales.get("taxableAmount"));
		vbase = vbase.setScale(2, RoundingMode.HALF_UP);
		baseFactura.setValue(vbase);
		totales.setTaxExclusiveAmount(baseFactura);
		
		TaxInclusiveAmountType totalSinRete = new TaxInclusiveAmountType();
		totalSinRete.setCurrencyID(_MONEDA);
		
		PayableAmountType totalPago = new PayableAmountType();
		totalPago.setCurrencyID(_MONEDA);
		// The single "totalsinret" value fills both the tax-inclusive amount and the payable
		// amount, so the two are always equal.
		BigDecimal bdtotal = new BigDecimal(vtotales.get("totalsinret"));
		bdtotal = bdtotal.setScale(2, RoundingMode.HALF_UP);
		totalSinRete.setValue(bdtotal);
		totalPago.setValue(bdtotal);
		
		totales.setTaxInclusiveAmount(totalSinRete);
		totales.setPayableAmount(totalPago);
		
		return totales;
	}

}
