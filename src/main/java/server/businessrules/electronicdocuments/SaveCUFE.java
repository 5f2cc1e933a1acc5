/*
 * Records a signed electronic document by handing a package of positional fields to a server
 * transaction through LNDocuments.LNTransaction(). The two constructors fill two separate groups
 * of fields. save reads only the group set by the first constructor, and saveNomina reads only the
 * group set by the second. Each method clears CacheKeys, marks the transaction generable, sets the
 * package with idTransaction as arguments and then runs a fixed transaction code. These calls
 * happen in the same order in both methods.
 */
package server.businessrules.electronicdocuments;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.Hashtable;

import org.jdom.Element;

import server.businessrules.CacheKeys;
import server.businessrules.LNDocuments;
import server.database.sql.SQLBadArgumentsException;
import server.database.sql.SQLNotFoundException;

public class SaveCUFE {  
  
	/**
	 * These are compared with type_document. 1 and 7 choose the ten-field package and SCSDEIN01.
	 * Any other value, including ones not listed, gets nine fields and SCSDEIN04.
	 */
	private static final int ELECTRONIC_INVOICE = 1;
	private static final int DEBIT_NOTE = 2;
	private static final int CREDIT_NOTE = 3;
	private static final int ANNUL_INVOICE_CREDIT_NOTE = 4;
	private static final int RETURN_INVOICE = 5;
	private static final int OBJECT_INVOICE_CREDIT_NOTE = 6;
	private static final int CONTINGENCY_INVOICE = 7;
	
	private String bd;
	private int type_document;	
	private String consecutive;
	private String consecutivenc;
	private Hashtable<String, Double> vtotales;
	private Hashtable<String, String> cliente;
	private String fecfac;
	private String CUFE;	
	private String idTransaction;
	private String id_registro_software;
	private String idChar;
	private double totalNomina;
	private String CUDE;
	private String ndocumento;
	
	/**
	 * Used by save. vtotales must contain "base", "base_excluida", "iva" and "totalsinret", and
	 * cliente must contain "nit".
	 */
	public SaveCUFE(String bd, String idTransaction, String id_registro_software, int type_document, String consecutive, String consecutivenc, Hashtable<String, Double> vtotales,
			Hashtable<String, String> cliente, String fecfac, String CUFE) {
		super();
		this.bd = bd;
		this.type_document = type_document;	
		this.consecutive = consecutive;
		this.consecutivenc = consecutivenc;
		this.vtotales = vtotales;
		this.cliente = cliente;
		this.fecfac = fecfac;
		this.CUFE = CUFE;
		this.id_registro_software = id_registro_software;
		this.idTransaction = idTransaction;
	}
	
	/**
	 * Used by saveNomina. The vtotales, cliente and type_document fields stay unset, so save
	 * cannot be called on such an instance.
	 */
	public SaveCUFE(String bd, String idTransaction, String ndocumento, String consecutive, String idChar,double totalNomina, String fecfac, String CUDE) {
		super();
		this.bd = bd;
		this.idChar = idChar;
		this.idTransaction = idTransaction;
		this.ndocumento = ndocumento;
		this.consecutive = consecutive;
		this.totalNomina = totalNomina;
		this.fecfac = fecfac;
		this.CUDE = CUDE;
	}



	/**
	 * @param file
	 * @throws SQLBadArgumentsException 
	 * @throws SQLNotFoundException 
	 * @throws SQLException 
	 */
	public void save(String file) throws SQLException, SQLNotFoundException, SQLBadArgumentsException {
		
		System.out.println("consecutive: " + consecutive + " concecutivenc " + consecutivenc);
		// The base stored is the taxed base plus the excluded base. For example, 1000.0 + 200.125
		// = 1200.125, which HALF_UP rounds to 1200.13. A missing key throws NullPointerException
		// when unboxed.
		double vbase = vtotales.get("base") + vtotales.get("base_excluida");
		System.out.println("base para guardado de cufe: " + vbase);
		BigDecimal bdbase = new BigDecimal(vbase);
		bdbase = bdbase.setScale(2, RoundingMode.HALF_UP);
		
		double viva = vtotales.get("iva");
		BigDecimal bdiva = new BigDecimal(viva);
		bdiva = bdiva.setScale(2, RoundingMode.HALF_UP);
		
		double vtotal = vtotales.get("totalsinret");
		BigDecimal bdtotal = new BigDecimal(vtotal);
		bdtotal = bdtotal.setScale(2, RoundingMode.HALF_UP);
		
		// Fields are positional. Their count and order must match what the chosen transaction code
		// expects.
		Element newPack = new Element("package");	
		
		// Only invoices and contingency invoices get a leading document key from getKey(0). Their
		// package therefore has ten fields instead of nine. This condition must match the one
		// that chooses SCSDEIN01 over SCSDEIN04.
		if(this.type_document==ELECTRONIC_INVOICE || this.type_document==CONTINGENCY_INVOICE) {
			String ndocument_db=LNDocuments.LNTransaction().getKey(0);
			newPack.addContent(new Element("field").setText(ndocument_db));
		}
		newPack.addContent(new Element("field").setText(fecfac));
		newPack.addContent(new Element("field").setText(cliente.get("nit")));
		newPack.addContent(new Element("field").setText(bdbase.toString()));
		newPack.addContent(new Element("field").setText(bdiva.toString()));
		// The fifth-from-last value is always the literal "0.00" and is not taken from vtotales.
		newPack.addContent(new Element("field").setText("0.00"));
		newPack.addContent(new Element("field").setText(bdtotal.toString()));
		newPack.addContent(new Element("field").setText(CUFE));
		newPack.addContent(new Element("field").setText(id_registro_software));
		newPack.addContent(new Element("field").setText(file));
						
		CacheKeys.cleanKeys();
		
		LNDocuments.LNTransaction().setGenerable(true);
		LNDocuments.LNTransaction().setArgs(newPack, idTransaction);
		
		// Must use the same condition as the optional leading key above, so each transaction
		// receives the field count it expects.
		if(this.type_document==ELECTRONIC_INVOICE || this.type_document==CONTINGENCY_INVOICE)
			LNDocuments.LNTransaction().generarTransacConnection("SCSDEIN01");
		else
			LNDocuments.LNTransaction().generarTransacConnection("SCSDEIN04");
			
	}
	
	/**
	 * Builds eleven fields. The document number comes first instead of a key from getKey, and the
	 * same total appears twice. The literal string "NULL" goes where save puts the software
	 * registration ID, and consecutive goes last.
	 */
	public void saveNomina(String file) throws SQLException, SQLNotFoundException, SQLBadArgumentsException {
		
		Element newPack = new Element("package");	
		
		newPack.addContent(new Element("field").setText(ndocumento));
		newPack.addContent(new Element("field").setText(fecfac));
		newPack.addContent(new Element("field").setText(idChar));
		// String.valueOf(double) does not round to two decimals. For example, 1500.5 gives
		// "1500.5" and 10000000.0 gives "1.0E7".
		newPack.addContent(new Element("field").setText(String.valueOf(totalNomina)));
		newPack.addContent(new Element("field").setText("0.00"));
		newPack.addContent(new Element("field").setText("0.00"));
		newPack.addContent(new Element("field").setText(String.valueOf(totalNomina)));
		newPack.addContent(new Element("field").setText(CUDE));
		newPack.addContent(new Element("field").setText("NULL"));
		newPack.addContent(new Element("field").setText(file));	
		newPack.addContent(new Element("field").setText(consecutive));
						
		CacheKeys.cleanKeys();
		
		LNDocuments.LNTransaction().setGenerable(true);
		LNDocuments.LNTransaction().setArgs(newPack, idTransaction);				
		
		// Every payroll record uses this transaction code, whatever document type it is.
		LNDocuments.LNTransaction().generarTransacConnection("SCSDEIN07");

			
	}
	

}
