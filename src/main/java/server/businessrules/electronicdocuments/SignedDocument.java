/*
 * Checks the signing certificate for a database key and signs a document with an EPES signature,
 * using the certificate and policy from the server settings. For sendable documents it then passes
 * the signed file to SendElectronicDocument. validCertificate runs first in both signing methods,
 * so an expired certificate stops the process before signing. signEpes sends unless the document
 * type is 7, while signEpesNomina only signs and returns the alias.
 */
package server.businessrules.electronicdocuments;

import common.misc.settings.ServerConfigFileHandler;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import org.apache.poi.util.IOUtils;
import org.w3c.dom.Document;

import server.businessrules.LNGenericSQL;

import xades4j.production.SignedXML;

public class SignedDocument {
	
	/**
	 * Document type that signEpes signs but does not send.
	 */
	private final int CONTINGENCY_INVOICE = 7;
	private String bd;
	private String ndocument_bd;
	private String idTransaction;
	private int type_document;
	private LNGenericSQL LNTransaction;

	public SignedDocument(String bd, String ndocument_bd, String idTransaction, int type_document) {
		this.bd = bd;
		this.ndocument_bd = ndocument_bd;
		this.idTransaction = idTransaction;
		this.type_document = type_document;
	}
	
	/**
	 * Leaves ndocument_bd and LNTransaction null, so signEpes passes nulls on to
	 * SendElectronicDocument, which then saves through LNDocuments.LNTransaction().
	 */
	public SignedDocument(String bd, String idTransaction, int type_document) {
		this.bd = bd;
		this.idTransaction = idTransaction;
		this.type_document = type_document;
	}
	
	public SignedDocument(String bd, String ndocument_bd, String idTransaction, int type_document, LNGenericSQL LNTransaction) {
		this.bd = bd;
		this.ndocument_bd = ndocument_bd;
		this.idTransaction = idTransaction;
		this.type_document = type_document;
		this.LNTransaction = LNTransaction;
	}
	
	/**
	 * Signs using the policy bytes loaded from the classpath path configured for bd. Unless
	 * type_document is 7, it then sends the file with the alias that validCertificate returned;
	 * send failures propagate unchanged.
	 */
	public void signEpes(String url_ambiente, int id_tipo_ambiente, org.w3c.dom.Document ldoc, String file) throws SendDianException, Exception 
	{
		//Primero se determina si el certificado de firma aun es valido
		String alias = validCertificate(bd);
		
		System.out.println("------------Politica de firma de "+ bd +": " + ServerConfigFileHandler.getLocalFilePolicy(bd));
		System.out.println("------------Politica de firma fullpath "+ bd +": " + getClass().getResource(ServerConfigFileHandler.getLocalFilePolicy(bd)));
		URL urlWebroot = getClass().getResource(ServerConfigFileHandler.getLocalFilePolicy(bd));
		byte[] bpolicy;
		// try-with-resources closes the policy stream even when reading fails.
		try (InputStream ipolicy = urlWebroot.openStream()) {
			bpolicy = IOUtils.toByteArray(ipolicy);
		}
		System.out.println("file: " + file);
		System.out.println("ndoc: " + ldoc);
		System.out.println("cert: " + ServerConfigFileHandler.getCertfile(bd));
		System.out.println("pass: ********");
		System.out.println("poly: " + ServerConfigFileHandler.getCertPolicy(bd));
		// Timing covers only the signature call.
		long iniciofirma = System.currentTimeMillis();
		SignedXML.signEpes(file, ldoc, ServerConfigFileHandler.getCertfile(bd), ServerConfigFileHandler.getCertpassword(bd), ServerConfigFileHandler.getCertPolicy(bd), bpolicy);
		long finfirma = System.currentTimeMillis();
		System.out.println("Tiempo de firma: " + (finfirma - iniciofirma));
		if(type_document != CONTINGENCY_INVOICE)
		{
			SendElectronicDocument send = new SendElectronicDocument(bd, id_tipo_ambiente, ndocument_bd, idTransaction, LNTransaction);
			send.sendRequest(url_ambiente, file, alias);
		}
	}
	
	/**
	 * Same signing steps as signEpes but with no send; returns the alias found by
	 * validCertificate.
	 */
	public String signEpesNomina(org.w3c.dom.Document ldoc, String file) throws SendDianException, Exception 
	{
		//Primero se determina si el certificado de firma aun es valido
		String alias = validCertificate(bd);
		
		System.out.println("------------Politica de firma de "+ bd +": " + ServerConfigFileHandler.getLocalFilePolicy(bd));
		System.out.println("------------Politica de firma fullpath "+ bd +": " + getClass().getResource(ServerConfigFileHandler.getLocalFilePolicy(bd)));
		URL urlWebroot = getClass().getResource(ServerConfigFileHandler.getLocalFilePolicy(bd));
		byte[] bpolicy;
		try (InputStream ipolicy = urlWebroot.openStream()) {
			bpolicy = IOUtils.toByteArray(ipolicy);
		}
		System.out.println("file: " + file);
		System.out.println("ndoc: " + ldoc);
		System.out.println("cert: " + ServerConfigFileHandler.getCertfile(bd));
		System.out.println("pass: ********");
		System.out.println("poly: " + ServerConfigFileHandler.getCertPolicy(bd));
		long iniciofirma = System.currentTimeMillis();
		SignedXML.signEpes(file, ldoc, ServerConfigFileHandler.getCertfile(bd), ServerConfigFileHandler.getCertpassword(bd), ServerConfigFileHandler.getCertPolicy(bd), bpolicy);
		long finfirma = System.currentTimeMillis();
		System.out.println("Tiempo de firma: " + (finfirma - iniciofirma));
		
		return alias;
	}
	
	/**
	 * Opens the PKCS#12 keystore with the configured password and logs each certificate's subject
	 * attributes. It then checks every alias for expiry and returns the last alias listed.
	 * Keystore, algorithm and I/O errors are printed and give null, and an empty keystore also
	 * gives null. CertificateException, from loading or from an expired certificate, propagates.
	 */
	public static String validCertificate(String bd) throws CertificateException
	{
		try
		{
			KeyStore p12 = KeyStore.getInstance("pkcs12");
			p12.load(new FileInputStream(ServerConfigFileHandler.getCertfile(bd)), ServerConfigFileHandler.getCertpassword(bd).toCharArray());
			Enumeration e = p12.aliases();
			System.out.println("------------------------------------------------------");
			while (e.hasMoreElements()) 
			{
			    String alias = (String) e.nextElement();
			    X509Certificate c = (X509Certificate) p12.getCertificate(alias);
			    Principal subject = c.getSubjectDN();
			    // A comma inside a quoted value (O="Empresa, S.A.S.") does not split it.
			    String subjectArray[] = subject.toString().split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
			    for (String s : subjectArray) {
				    // Splitting on "=" keeps only the text up to any second "=" in a value.
				    String[] str = s.trim().split("=");
				    String key = str[0];
				    String value = str[1];
				    System.out.println(key + " - " + value);
				}
			}
			// The logging loop used up the enumeration, so it is fetched again for the expiry
			// check.
			e = p12.aliases();
			System.out.println("------------------------------------------------------");
			
			// Se recorren todos los certificados; se devuelve el alias del ultimo
			String alias = null;
			
			while (e.hasMoreElements()) 
			{
				alias = (String) e.nextElement();
				Date CertExpiryDate = ((X509Certificate) p12.getCertificate(alias)).getNotAfter();
		        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		        Date today = new Date();
		        long DateDiff = CertExpiryDate.getTime() - today.getTime();
		        // Whole days left, truncated toward zero: 36 hours gives 1, and an expired
		        // certificate shows a negative count before the exception.
		        long ExpiresIn = DateDiff / (1000 * 60 * 60 * 24);
		        System.out.println("Certifiate: " + alias + "\tExpires On: " + CertExpiryDate + "\tFormated Date: " + ft.format(CertExpiryDate)
		                        + "\tToday's Date: " + ft.format(today) + "\tExpires In: " + ExpiresIn);
		        if(CertExpiryDate.getTime() < today.getTime())
		        	{
		        		throw new CertificateException("El certificado de firma digital se encuentra vencido");
		        	}
			}
			
			System.out.println("------------------------------------------------------");
			
			return alias;
		}
		catch (KeyStoreException e1) 
		{
			e1.printStackTrace();
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return null;
	}
}
