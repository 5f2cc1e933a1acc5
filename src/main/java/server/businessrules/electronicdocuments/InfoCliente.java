/*
 * Maps one client's stored data to the UBL CustomerPartyType used in electronic documents. The
 * constructor only records the database and client id. loadCliente fetches the client's field map
 * from LinkingCache and keeps it in cliente. It must be called before getCliente or
 * getPartyTaxScheme, because both read that map. getCliente assembles the party's name, optional
 * identification, physical address, tax scheme, legal entity and contact, and getPartyTaxScheme
 * builds the tax-scheme part from the same fields.
 */
package server.businessrules.electronicdocuments;

import java.sql.SQLException;
import java.util.Hashtable;

import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.AddressLineType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.AddressType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.ContactType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.CorporateRegistrationSchemeType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.CountryType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.CustomerPartyType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.LocationType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.PartyIdentificationType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.PartyLegalEntityType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.PartyNameType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.PartyTaxSchemeType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.PartyType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.TaxSchemeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.AdditionalAccountIDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.CityNameType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.CompanyIDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.CountrySubentityCodeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.CountrySubentityType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.ElectronicMailType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.IDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.IdentificationCodeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.LineType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.NameType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.NoteType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.RegistrationNameType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.TaxLevelCodeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.TelephoneType;

import server.database.sql.LinkingCache;
import server.database.sql.SQLBadArgumentsException;
import server.database.sql.SQLNotFoundException;

public class InfoCliente 
{
  private String bd;
  private String id_cliente;
  /**
   * Null until loadCliente runs; keyed by column-style names such as nit, dv, schemeID, id_mun and
   * direccion.
   */
  private Hashtable<String,String> cliente;
  
  public InfoCliente(String bd, String id_cliente)
  {
    this.bd = bd;
    this.id_cliente = id_cliente;
  }
  
  /**
   * Replaces any previously loaded map and also returns it, so callers can read extra fields not
   * mapped here.
   */
  public Hashtable<String, String> loadCliente() throws SQLException, SQLNotFoundException, SQLBadArgumentsException
  {
    cliente = LinkingCache.getInfoCliente(bd, id_cliente);
    return cliente;
  }
  
  /**
   * prefix is used only as the ID of the corporate registration scheme. Fields read straight from
   * the map are copied as they are, so a missing key leaves the matching UBL value null.
   */
  public CustomerPartyType getCliente(String prefix) throws SQLException, SQLNotFoundException, SQLBadArgumentsException
  {
    System.out.println("id_cliente: "+id_cliente);
    
    CustomerPartyType customerParty=new CustomerPartyType();
    
    //Tipo de contribuyente del cliente
    AdditionalAccountIDType additionalAccountID = new AdditionalAccountIDType();
    additionalAccountID.setValue(cliente.get("id_tipo_contribuyente"));
    customerParty.getAdditionalAccountID().add(additionalAccountID);
    
    PartyType partyClient = new PartyType();
    
    PartyNameType nombreCliente = new PartyNameType();
    NameType nc=new NameType();
    String nombres=cliente.get("nombres");
    nc.setValue(nombres);
    nombreCliente.setName(nc);
    partyClient.getPartyName().add(nombreCliente);
    System.out.println("verificando en cliente modificacion version 1.7 de 2020 PartyIdentification "+cliente.get("id_tipo_contribuyente"));
    // Requires id_tipo_contribuyente in the map, since equals is called on it; only when it is "2"
    // is a PartyIdentification with the nit added.
    if(cliente.get("id_tipo_contribuyente").equals("2"))
    {    
      System.out.println("adicionando nueva etiqueta version 1.7 2000");
      PartyIdentificationType partyIdentification = new PartyIdentificationType();
      IDType idIdentification = new IDType();
      idIdentification.setValue(cliente.get("nit"));
      idIdentification.setSchemeName("13");
      partyIdentification.setID(idIdentification);
    
      partyClient.getPartyIdentification().add(partyIdentification);
    }
    
    // The empty location is created first so getPhysicalLocation below returns it when the address
    // is attached.
    partyClient.setPhysicalLocation(new LocationType());
    AddressType direccionCliente = new AddressType();
    
    IDType codigoMunicipio=new IDType();
    codigoMunicipio.setValue(cliente.get("id_mun"));
    direccionCliente.setID(codigoMunicipio);
    
    CityNameType cityName = new CityNameType();
    cityName.setValue(cliente.get("ciudad"));
    direccionCliente.setCityName(cityName);
    
    CountrySubentityCodeType codigoDepartamento = new CountrySubentityCodeType();
    codigoDepartamento.setValue(cliente.get("id_dep"));
    direccionCliente.setCountrySubentityCode(codigoDepartamento);
    
    CountrySubentityType departamento = new CountrySubentityType();
    departamento.setValue(cliente.get("depto"));
    direccionCliente.setCountrySubentity(departamento);
    
    AddressLineType addressLine = new AddressLineType();
    LineType line = new LineType();
    line.setValue(cliente.get("direccion"));
    addressLine.setLine(line);
    
    direccionCliente.getAddressLine().add(addressLine);
    
    CountryType countryAddress = new CountryType();
    
    IdentificationCodeType nameCountry=new IdentificationCodeType();
    nameCountry.setValue("CO");
    countryAddress.setIdentificationCode(nameCountry);

    NameType nameAddress=new NameType();
    nameAddress.setLanguageID("es");
    nameAddress.setValue("Colombia");
    countryAddress.setName(nameAddress);
    direccionCliente.setCountry(countryAddress);
    partyClient.getPhysicalLocation().setAddress(direccionCliente);
    
    //PartyTaxScheme 
    PartyTaxSchemeType regimen = getPartyTaxScheme(nombres);
    
    // The tax scheme reuses the same name and address fields but is built from separate objects by
    // getPartyTaxScheme.
    partyClient.getPartyTaxScheme().add(regimen);
    
    PartyLegalEntityType partyLegalEntity = new PartyLegalEntityType();
    
    RegistrationNameType registrationName=new RegistrationNameType();
    registrationName.setValue(nombres);
    
    partyLegalEntity.setRegistrationName(registrationName);
    
    CompanyIDType companyID=new CompanyIDType();
    companyID.setValue(cliente.get("nit"));

    companyID.setSchemeAgencyID("195");
    companyID.setSchemeAgencyName("CO, DIAN (Dirección de Impuestos y Aduanas Nacionales)");
    // With schemeID "41" no scheme ID is written even when dv is "7"; with any other schemeID and
    // dv "7" the scheme ID becomes "7"; an empty or null dv is skipped.
    if(!"41".equals(cliente.get("schemeID")) && !"".equals(cliente.get("dv")) && !(cliente.get("dv")==null)) {
    companyID.setSchemeID(cliente.get("dv"));
    }
    
    companyID.setSchemeName(cliente.get("schemeID"));
    partyLegalEntity.setCompanyID(companyID);
    
    CorporateRegistrationSchemeType corporateRegistrationScheme= new CorporateRegistrationSchemeType();
    
    IDType idCorporateRegistrationScheme=new IDType();
    // The prefix argument becomes the registration scheme ID, while its name is the fixed text
    // "123123".
    idCorporateRegistrationScheme.setValue(prefix);
    
    corporateRegistrationScheme.setID(idCorporateRegistrationScheme);
    NameType matriculaMercantil = new NameType();
    matriculaMercantil.setValue("123123");
    corporateRegistrationScheme.setName(matriculaMercantil);
    partyLegalEntity.setCorporateRegistrationScheme(corporateRegistrationScheme);
    partyClient.getPartyLegalEntity().add(partyLegalEntity);
    
    ContactType contact = new ContactType();
    NameType nameContact = new NameType();
    String nombreContacto = cliente.get("nombreContacto");
    // An absent or empty contact name falls back to the client's nombres.
    if(nombreContacto==null || nombreContacto.equals(""))
    {
      nombreContacto=cliente.get("nombres");
    }
    String emailContacto = cliente.get("emailContacto");
    // The literal text "null" is treated like a missing contact e-mail; the fallback is the
    // general email field, or an empty string when that key is also absent.
    if(emailContacto==null || emailContacto.equals("") || emailContacto.equals("null"))
    {
      if(cliente.get("email")!=null)
      {
        emailContacto = cliente.get("email");    
      }
      else
      {
        emailContacto="";
      } 
    }
    nameContact.setValue(nombreContacto);
    TelephoneType phoneContact = new TelephoneType();
    // Telephone and note are copied unchecked, so missing keys give null values in the contact.
    phoneContact.setValue(cliente.get("telefonoContacto"));
    ElectronicMailType mailContact = new ElectronicMailType();
    mailContact.setValue(emailContacto);
    NoteType noteContact = new NoteType();
    noteContact.setValue(cliente.get("notaContacto"));
    contact.setName(nameContact);
    contact.setTelephone(phoneContact);
    contact.setElectronicMail(mailContact);
    contact.getNote().add(noteContact);
    partyClient.setContact(contact);
    
    customerParty.setParty(partyClient);
    
    return customerParty;
  }
  
  /**
   * Reads the cliente map, so loadCliente must have run; the nombres argument supplies the
   * registration name.
   */
  public PartyTaxSchemeType getPartyTaxScheme(String nombres)
  {
    PartyTaxSchemeType regimen = new PartyTaxSchemeType();
    RegistrationNameType registrationName=new RegistrationNameType();
    registrationName.setValue(nombres);
    
    regimen.setRegistrationName(registrationName);
    
    CompanyIDType companyID=new CompanyIDType();
    companyID.setValue(cliente.get("nit"));
    companyID.setSchemeAgencyID("195");
    companyID.setSchemeAgencyName("CO, DIAN (Dirección de Impuestos y Aduanas Nacionales)");
    // This check differs from the one in getCliente: a null dv passes it, so setSchemeID then
    // receives null.
    if(!"41".equals(cliente.get("schemeID")) && !"".equals(cliente.get("dv"))) {
      companyID.setSchemeID(cliente.get("dv"));
    }
    companyID.setSchemeName(cliente.get("schemeID"));
    regimen.setCompanyID(companyID);
    
    TaxLevelCodeType codigoRegimen=new TaxLevelCodeType();
    codigoRegimen.setListName(cliente.get("taxLevelCode"));
    // Requires codigo_responsabilidad in the map, since trim is called on it; surrounding spaces
    // are removed before it is stored.
    codigoRegimen.setValue(cliente.get("codigo_responsabilidad").trim());
    regimen.setTaxLevelCode(codigoRegimen);
    
    // Holds the same municipality, city, department, street and country values as the physical
    // address, built as distinct objects.
    AddressType registrationAddress = new AddressType();
    IDType codigoMunicipiotx=new IDType();
    codigoMunicipiotx.setValue(cliente.get("id_mun"));
    
    CityNameType cityNametx = new CityNameType();
    cityNametx.setValue(cliente.get("ciudad"));
    
    CountrySubentityCodeType codigoDepartamentotx = new CountrySubentityCodeType();
    codigoDepartamentotx.setValue(cliente.get("id_dep"));
    
    CountrySubentityType departamentotx = new CountrySubentityType();
    departamentotx.setValue(cliente.get("depto"));

    AddressLineType addressLinetx = new AddressLineType();
    LineType linetx = new LineType();
    linetx.setValue(cliente.get("direccion"));
    addressLinetx.setLine(linetx);
    
    CountryType countryAddresstx = new CountryType();
    IdentificationCodeType nameCountrytx=new IdentificationCodeType();
    nameCountrytx.setValue("CO");
    countryAddresstx.setIdentificationCode(nameCountrytx);
    NameType nameAddresstx=new NameType();
    nameAddresstx.setLanguageID("es");
    nameAddresstx.setValue("Colombia");
    countryAddresstx.setName(nameAddresstx);
    
    registrationAddress.setID(codigoMunicipiotx);
    registrationAddress.setCityName(cityNametx);
    registrationAddress.setCountrySubentityCode(codigoDepartamentotx);
    registrationAddress.setCountrySubentity(departamentotx);
    registrationAddress.getAddressLine().add(addressLinetx);
    registrationAddress.setCountry(countryAddresstx);
    
    regimen.setRegistrationAddress(registrationAddress);
    
    // The tax scheme is always the fixed pair "01" and "IVA", whatever the client data says.
    TaxSchemeType taxScheme = new TaxSchemeType();
    IDType idTaxScheme=new IDType();
    idTaxScheme.setValue("01");
    taxScheme.setID(idTaxScheme);
    
    NameType nameScheme = new NameType();
    nameScheme.setValue("IVA");
    taxScheme.setName(nameScheme);
    
    regimen.setTaxScheme(taxScheme);
    return regimen;
  }
  
}
