/*
 * Builds the UBL supplier party that describes the issuing company of an electronic document,
 * filling it with company data read from LinkingCache using the bd key. getEmpresa assembles
 * identification, names, industry code, physical address, tax scheme, legal entity and contact
 * into one PartyType wrapped in a SupplierPartyType. getPartyTaxScheme supplies the tax-scheme
 * part, and getEmpresa then completes it with a registration address. The only values that do not
 * come from the cache are the prefix and codigoOR arguments and the fixed agency, country and
 * tax-scheme literals. Every call builds fresh objects, so returned trees share no mutable state.
 */
package server.businessrules.electronicdocuments;

import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.AddressLineType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.AddressType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.ContactType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.CorporateRegistrationSchemeType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.CountryType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.LocationType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.PartyIdentificationType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.PartyLegalEntityType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.PartyNameType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.PartyTaxSchemeType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.PartyType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.SupplierPartyType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.TaxSchemeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.AdditionalAccountIDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.CityNameType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.CompanyIDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.CountrySubentityCodeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.CountrySubentityType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.DescriptionType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.ElectronicMailType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.IDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.IdentificationCodeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.IndustryClassificationCodeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.LineType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.NameType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.NoteType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.RegistrationNameType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.TaxLevelCodeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.TelephoneType;

import server.database.sql.LinkingCache;

public class InfoEmpresa {
	
	/**
	 * Key passed to every LinkingCache getter. It is set only in the constructor, so one instance
	 * always describes the same company.
	 */
	private String bd;
		
	
	public InfoEmpresa(String bd) {this.bd = bd;} 
	
	/**
	 * prefix becomes the corporate registration scheme ID, and codigoOR becomes the tax level code
	 * after trimming. codigoOR must not be null, because getPartyTaxScheme calls trim on it. The
	 * cache is queried again for each use of a value, including the NIT, DV, name and address,
	 * rather than read once and reused.
	 */
	public SupplierPartyType getEmpresa(String prefix, String codigoOR) {
			
		SupplierPartyType supplierParty = new SupplierPartyType();
		
		AdditionalAccountIDType additionalAccount = new AdditionalAccountIDType();
		// The additional account ID is built here but is attached to supplierParty only at the
		// very end, next to the party.
		additionalAccount.setValue(LinkingCache.getTipoContribuyente(bd));
				
		PartyType party = new PartyType();
		
		PartyIdentificationType partyIdentification = new PartyIdentificationType();
		IDType idEmpresa = new IDType();			
		// The same identifier is built three times, here and for the two CompanyIDs: a fixed
		// agency ID and name, getDV as schemeID, getSchemeID as schemeName and getNit as value.
		// When one of them changes, change all three.
		idEmpresa.setSchemeAgencyID("195");
		idEmpresa.setSchemeAgencyName("CO, DIAN (Dirección de Impuestos y Aduanas Nacionales)");
		idEmpresa.setSchemeID(LinkingCache.getDV(bd));
		idEmpresa.setSchemeName(LinkingCache.getSchemeID(bd));
		idEmpresa.setValue(LinkingCache.getNit(bd));
		partyIdentification.setID(idEmpresa);
		party.getPartyIdentification().add(partyIdentification);
		
		// getEstablecimiento must not return null, since equals is called on its result. An empty
		// string skips the trading name, leaving the company name as the only PartyName. Otherwise
		// the trading name is added first and the company name second.
		String establecimiento = LinkingCache.getEstablecimiento(bd);
		if (!establecimiento.equals("")) {
			PartyNameType nombreComercial = new PartyNameType();
			NameType nombreC = new NameType();
			nombreC.setValue(establecimiento);
			nombreComercial.setName(nombreC);		
			party.getPartyName().add(nombreComercial);
		}
			
		PartyNameType nombreEmpresa = new PartyNameType();
		NameType nombreE = new NameType();
		nombreE.setValue(LinkingCache.getNameCompany(bd));
		nombreEmpresa.setName(nombreE);
		party.getPartyName().add(nombreEmpresa);	
		
		IndustryClassificationCodeType actividadEconomica = new IndustryClassificationCodeType();
		actividadEconomica.setValue(LinkingCache.getActividad(bd));
		party.setIndustryClassificationCode(actividadEconomica);
		
		// An empty LocationType is installed first because the address is attached later through
		// getPhysicalLocation(), which would otherwise return null.
		party.setPhysicalLocation(new LocationType());
		
		DescriptionType descripcionDireccion = new DescriptionType();
		descripcionDireccion.setValue(LinkingCache.getAddress(bd));
		
		AddressType direccionEmpresa = new AddressType();					
		
		// The address ID carries the municipality code from the cache, and the next steps add the
		// city, department code, department name and one address line.
		IDType codigoMunicipio = new IDType();
		codigoMunicipio.setValue(LinkingCache.getCodigoMunicipio(bd));
		direccionEmpresa.setID(codigoMunicipio);
		
		CityNameType cityName = new CityNameType();
		cityName.setValue(LinkingCache.getCity(bd));
		direccionEmpresa.setCityName(cityName);
		
		CountrySubentityCodeType codigoDepartamento = new CountrySubentityCodeType();
		codigoDepartamento.setValue(LinkingCache.getCodigoDepartamento(bd));
		direccionEmpresa.setCountrySubentityCode(codigoDepartamento);
		
		CountrySubentityType departamento = new CountrySubentityType();
		departamento.setValue(LinkingCache.getDepto(bd));
		direccionEmpresa.setCountrySubentity(departamento);
		
		AddressLineType addressLine = new AddressLineType();
		LineType line = new LineType();
		line.setValue(LinkingCache.getAddress(bd));
		addressLine.setLine(line);
		direccionEmpresa.getAddressLine().add(addressLine);
		
		// The country is fixed to code "CO" with the Spanish name "Colombia" and is not read from
		// the cache.
		CountryType countryAddress = new CountryType();
		IdentificationCodeType nameCountry = new IdentificationCodeType();
		nameCountry.setValue("CO");
		countryAddress.setIdentificationCode(nameCountry);
		NameType nameAddress = new NameType();
		nameAddress.setLanguageID("es");
		nameAddress.setValue("Colombia");
		countryAddress.setName(nameAddress);
		direccionEmpresa.setCountry(countryAddress);
		
		party.getPhysicalLocation().setAddress(direccionEmpresa);
		
		// The tax scheme comes back without an address. A second AddressType is built for it below
		// from the same cache getters as the physical address, so the two addresses hold equal
		// values in separate object instances.
		PartyTaxSchemeType partyTaxSheme = this.getPartyTaxScheme(codigoOR);
		
		AddressType registrationAddress = new AddressType();
		
		IDType codigoMunicipiotx = new IDType();
		codigoMunicipiotx.setValue(LinkingCache.getCodigoMunicipio(bd));
		CityNameType cityNametx = new CityNameType();
		cityNametx.setValue(LinkingCache.getCity(bd));
		CountrySubentityCodeType codigoDepartamentotx = new CountrySubentityCodeType();
		codigoDepartamentotx.setValue(LinkingCache.getCodigoDepartamento(bd));
		CountrySubentityType departamentotx = new CountrySubentityType();
		departamentotx.setValue(LinkingCache.getDepto(bd));
		
		AddressLineType addressLinetx = new AddressLineType();
		LineType linetx = new LineType();
		linetx.setValue(LinkingCache.getAddress(bd));
		addressLinetx.setLine(linetx);
		
		
		CountryType countryAddresstx = new CountryType();
		IdentificationCodeType nameCountrytx = new IdentificationCodeType();
		nameCountrytx.setValue("CO");
		countryAddresstx.setIdentificationCode(nameCountrytx);
		NameType nameAddresstx = new NameType();
		nameAddresstx.setLanguageID("es");
		nameAddresstx.setValue("Colombia");
		countryAddresstx.setName(nameAddresstx);
		
		registrationAddress.setID(codigoMunicipiotx);
		registrationAddress.setCityName(cityNametx);
		registrationAddress.setCountrySubentityCode(codigoDepartamentotx);
		registrationAddress.setCountrySubentity(departamentotx);
		registrationAddress.getAddressLine().add(addressLinetx);
		registrationAddress.setCountry(countryAddresstx);
		
		partyTaxSheme.setRegistrationAddress(registrationAddress);
		
		// The legal entity repeats the company name as its registration name. Its corporate
		// registration scheme takes the prefix argument as ID and the mercantile registration from
		// the cache as name. Its CompanyID is added further down.
		PartyLegalEntityType partyLegalEntity = new PartyLegalEntityType();
		
		RegistrationNameType registrationNameLegalEntry = new RegistrationNameType();
		registrationNameLegalEntry.setValue(LinkingCache.getNameCompany(bd));
		partyLegalEntity.setRegistrationName(registrationNameLegalEntry);
		
		CorporateRegistrationSchemeType corporateRegistrationScheme = new CorporateRegistrationSchemeType();
		
		IDType idCorporateRegistrationScheme = new IDType();
		idCorporateRegistrationScheme.setValue(prefix);
		corporateRegistrationScheme.setID(idCorporateRegistrationScheme);
		
		NameType matriculaMercantil = new NameType();
		matriculaMercantil.setValue(LinkingCache.getMatriculaMercantil(bd));
		corporateRegistrationScheme.setName(matriculaMercantil);
		
		partyLegalEntity.setCorporateRegistrationScheme(corporateRegistrationScheme);
		
		// The contact gets a name, a telephone, an e-mail address and exactly one note, all read
		// from the cache.
		ContactType contact = new ContactType();					
		NameType nameContact = new NameType();
		nameContact.setValue(LinkingCache.getNameContact(bd));	
		TelephoneType phoneContact = new TelephoneType();
		phoneContact.setValue(LinkingCache.getPhoneContact(bd));
		ElectronicMailType mailContact = new ElectronicMailType();
		mailContact.setValue(LinkingCache.getEMailContact(bd));
		NoteType noteContact = new NoteType();
		noteContact.setValue(LinkingCache.getNoteContact(bd));			
		
		contact.setName(nameContact);
		contact.setTelephone(phoneContact);
		contact.setElectronicMail(mailContact);
		contact.getNote().add(noteContact);
		          		
		party.setContact(contact);
		
		CompanyIDType companyID = new CompanyIDType();
		companyID.setSchemeAgencyID("195");
		companyID.setSchemeAgencyName("CO, DIAN (Dirección de Impuestos y Aduanas Nacionales)");
		companyID.setSchemeID(LinkingCache.getDV(bd));
		companyID.setSchemeName(LinkingCache.getSchemeID(bd));
		companyID.setValue(LinkingCache.getNit(bd));			
		partyLegalEntity.setCompanyID(companyID);
		
		// The tax scheme and legal entity are each added as the single entry of their list, only
		// after both are fully built.
		party.getPartyTaxScheme().add(partyTaxSheme);
		party.getPartyLegalEntity().add(partyLegalEntity);
		supplierParty.setParty(party);
		supplierParty.getAdditionalAccountID().add(additionalAccount);

		return supplierParty;
	}
	
	/**
	 * Callers can use this on its own, but the result then has no RegistrationAddress, because
	 * only getEmpresa adds one. codigoOR is trimmed before use, so "  abc " is stored as "abc". A
	 * null value throws NullPointerException.
	 */
	public PartyTaxSchemeType getPartyTaxScheme(String codigoOR) {
		PartyTaxSchemeType  partyTaxSheme = new PartyTaxSchemeType();
		
		RegistrationNameType registrationName = new RegistrationNameType();
		registrationName.setValue(LinkingCache.getNameCompany(bd));
		partyTaxSheme.setRegistrationName(registrationName);
		
		CompanyIDType companyIDParty = new CompanyIDType();
		companyIDParty.setSchemeAgencyID("195");
		companyIDParty.setSchemeAgencyName("CO, DIAN (Dirección de Impuestos y Aduanas Nacionales)");
		companyIDParty.setSchemeID(LinkingCache.getDV(bd));
		companyIDParty.setSchemeName(LinkingCache.getSchemeID(bd));
		companyIDParty.setValue(LinkingCache.getNit(bd));
		partyTaxSheme.setCompanyID(companyIDParty);
		
		TaxLevelCodeType taxLevelCode = new TaxLevelCodeType();
		// The list name "48" and the tax scheme ID "01" with name "IVA" are fixed literals, the
		// same for every company.
		taxLevelCode.setListName("48");
		taxLevelCode.setValue(codigoOR.trim());
		partyTaxSheme.setTaxLevelCode(taxLevelCode);										
		
		TaxSchemeType taxScheme = new TaxSchemeType();
		IDType idTaxScheme = new IDType();
		idTaxScheme.setValue("01");
		taxScheme.setID(idTaxScheme);
		NameType nameScheme = new NameType();
		nameScheme.setValue("IVA");
		taxScheme.setName(nameScheme);
		
		partyTaxSheme.setTaxScheme(taxScheme);
		
		return partyTaxSheme;
		
	}

}
