/*
 * Builds the UBL extension block that carries the DIAN-specific headers for notes and application
 * responses. getHeaders fills a DianExtensionsType with the invoice-source country, the software
 * provider, a software security code and a fixed authorization provider. It wraps that in
 * ExtensionContentType and UBLExtensionType. The provider's tax id and check digit are read from
 * LinkingCache for the given bd. A QR text is added only when a document value is supplied, which
 * the short overload never does.
 */
package server.businessrules.electronicdocuments;

import dian.gov.co.facturaelectronica.structures_2_1.AuthorizationProvider;
import dian.gov.co.facturaelectronica.structures_2_1.CoID2Type;
import dian.gov.co.facturaelectronica.structures_2_1.DianExtensionsType;
import dian.gov.co.facturaelectronica.structures_2_1.SoftwareProvider;

import java.math.BigDecimal;
import java.sql.SQLException;

import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.CountryType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.IdentificationCodeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.IdentificationIDType;
import oasis.names.specification.ubl.schema.xsd.commonextensioncomponents_2.ExtensionContentType;
import oasis.names.specification.ubl.schema.xsd.commonextensioncomponents_2.UBLExtensionType;
import oasis.names.specification.ubl.schema.xsd.unqualifieddatatypes_2.IdentifierType;

import server.database.sql.LinkingCache;
import server.database.sql.SQLBadArgumentsException;
import server.database.sql.SQLNotFoundException;

public class HeadersNote
{
  
  /**
   * Delegates with the last four arguments null, so the result never contains a QR code; nfactura
   * is used as the number in the security-code input.
   */
  public static UBLExtensionType getHeaders (String bd, String id_software, String pin, String nfactura) throws SQLNotFoundException, SQLBadArgumentsException, SQLException
  {
    return getHeaders(bd, id_software, pin, nfactura, null, null, null, null);
  }
  /**
   * Each call builds new objects and shares nothing between calls; only LinkingCache is read.
   */
  public static UBLExtensionType getHeaders(String bd, String id_software_dian, String pin, String nnota, String adquiriente, String fechaFactura, BigDecimal valorFactura, String CUFE) throws SQLNotFoundException, SQLBadArgumentsException, SQLException
  {  
    UBLExtensionType valueUBLExtensionHeaders=new UBLExtensionType();
    
    //Exteciones DIAN
    ExtensionContentType extensionContentTypeHeaders=new ExtensionContentType();

    DianExtensionsType dianExtensionsType = new DianExtensionsType();
    CountryType country = new CountryType();
    //Código de identificación de país
    IdentificationCodeType codeCountry=new IdentificationCodeType();
    codeCountry.setListAgencyID("6");
    codeCountry.setListSchemeURI("urn:oasis:names:specification:ubl:codelist:gc:CountryIdentificationCode-2.1");
    country.setIdentificationCode(codeCountry);
    // Set after codeCountry is attached to country; this still takes effect because country holds
    // a reference to the same object rather than a copy.
    codeCountry.setListAgencyName("United Nations Economic Commission for Europe");
    codeCountry.setValue("CO");
    dianExtensionsType.setInvoiceSource(country);
    
    SoftwareProvider softwareProvider = new SoftwareProvider();
    
        //Nit del software
        CoID2Type idProviderSoftware=new CoID2Type();
        idProviderSoftware.setSchemeAgencyName("CO, DIAN (Dirección de Impuestos y Aduanas Nacionales)");
        idProviderSoftware.setSchemeAgencyID("195");
        // Value and schemeID both come from LinkingCache for bd, so a missing entry there surfaces
        // as one of the declared SQL exceptions.
        idProviderSoftware.setValue(LinkingCache.getNit(bd));
        idProviderSoftware.setSchemeID(LinkingCache.getDV(bd));
        idProviderSoftware.setSchemeName("31");
        
        IdentificationIDType idSoftware=new IdentificationIDType();
         idSoftware.setSchemeAgencyName("CO, DIAN (Dirección de Impuestos y Aduanas Nacionales)");
         idSoftware.setSchemeAgencyID("195");
         idSoftware.setValue(id_software_dian);
        //Código de seguridad para el software
        System.out.println("Software security code id_software_dian="+id_software_dian+"+ factura "+nnota);
        // The input is the plain concatenation with no separators: software id "abc", pin "12" and
        // number "N5" give "abc12N5", which is passed to Crypto.toSha384.
        String sec=Crypto.toSha384(id_software_dian + pin + nnota);
        IdentifierType softwareSecurity=new IdentifierType();
        softwareSecurity.setSchemeAgencyName("CO, DIAN (Dirección de Impuestos y Aduanas Nacionales)");
        softwareSecurity.setSchemeAgencyID("195");
        softwareSecurity.setValue(sec);
        
        CoID2Type authorizationProviderID=new CoID2Type();
        authorizationProviderID.setSchemeAgencyName("CO, DIAN (Dirección de Impuestos y Aduanas Nacionales)");
        authorizationProviderID.setSchemeAgencyID("195");
        authorizationProviderID.setSchemeID("4");
        authorizationProviderID.setSchemeName("31");
        // Unlike the software-provider id, the authorization-provider id is fixed and does not
        // depend on bd.
        authorizationProviderID.setValue("800197268");        
        AuthorizationProvider authorizationProvider = new AuthorizationProvider();
        authorizationProvider.setAuthorizationProviderID(authorizationProviderID);
        
        softwareProvider.setProviderID(idProviderSoftware);
        softwareProvider.setSoftwareID(idSoftware);
        
    softwareProvider.setProviderID(idProviderSoftware);
    softwareProvider.setSoftwareID(idSoftware);
    dianExtensionsType.setSoftwareProvider(softwareProvider);
    dianExtensionsType.setSoftwareSecurityCode(softwareSecurity);
    dianExtensionsType.setAuthorizationProvider(authorizationProvider);
    
    // The QR text is built only for the eight-argument call with a non-null value; adquiriente,
    // fechaFactura and CUFE are concatenated as given, so null ones appear as the text "null".
    if(valorFactura!=null)
    {
       
      // Produces one key=value pair per line joined by "\n", and the CUFE appears twice: as its
      // own field and at the end of the lookup address.
      String qr="NroFactura="+nnota+"\nNitFacturador="+LinkingCache.getNit(bd)+"\nNitAdquiriente="+adquiriente+"\nFechaFactura="+fechaFactura+"\nValorTotalFactura="+valorFactura+"\nCUFE="+CUFE+"\nURL="+"https://catalogo-vpfe-hab.dian.gov.co/Document/FindDocument?documentKey="+CUFE;        
      dianExtensionsType.setQRCode(qr);
    }
      
    extensionContentTypeHeaders.setDianExtensionsType(dianExtensionsType);
    valueUBLExtensionHeaders.setExtensionContent(extensionContentTypeHeaders);
    
    System.out.println("retornando cabeceras de notas y/o ApplicationResponse");
    
    return valueUBLExtensionHeaders;        
  }
}
