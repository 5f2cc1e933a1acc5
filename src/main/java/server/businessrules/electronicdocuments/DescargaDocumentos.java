package server.businessrules.electronicdocuments;

import java.util.Hashtable;

import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.PartyIdentificationType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.PartyType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.IDType;

/**
 * The party authorized to download a document (its TaxRepresentativeParty): the customer, by
 * its identification, with the check digit when it has one.
 */
public class DescargaDocumentos {

	public static PartyType getNitDescarga(Hashtable<String, String> cliente) {
		IDType id = new IDType();
		id.setValue(cliente.get("nit"));
		id.setSchemeAgencyID("195");
		id.setSchemeAgencyName("CO, DIAN (Dirección de Impuestos y Aduanas Nacionales)");
		id.setSchemeName(cliente.get("schemeID"));
		if (cliente.get("dv") != null && !cliente.get("dv").isEmpty()) {
			id.setSchemeID(cliente.get("dv"));
		}
		PartyIdentificationType identification = new PartyIdentificationType();
		identification.setID(id);
		PartyType party = new PartyType();
		party.getPartyIdentification().add(identification);
		return party;
	}
}
