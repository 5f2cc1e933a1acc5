/*
 * Holds the parameters of an adjustment note: database name, transaction id, document type, date,
 * type code, consecutive and user id. At construction it takes a Connection from ConnectionsPool
 * and builds a QueryRunner, both for the same database bd.
 */
package server.businessrules.electronicdocuments.nomina;

import java.sql.Connection;
import java.util.Date;

import server.database.connection.ConnectionsPool;
import server.database.sql.QueryRunner;

public class NotaAjusteNE {
	private String bd;
	private String idTransaction;
	private String ndocumento;
    private String CUNE;
    private QueryRunner query;
    private int type_document;
    private Date date;
    private String fecfac;
    private Connection conn;
    private String idUsuario;
    private String codigo_tipo;
	private String consecutive;
    
	public NotaAjusteNE(String bd, String idTransaction, int type_document, Date date, String codigo_tipo, String consecutive, String idUsuario) {
		this.bd = bd;
		this.idTransaction = idTransaction;
		this.date = date;
		this.type_document = type_document;
		this.codigo_tipo = codigo_tipo;
		this.consecutive = consecutive;
		this.idUsuario = idUsuario;
		// The connection is taken once here and kept for the life of the instance.
		this.conn  = ConnectionsPool.getConnection(bd);
		this.query = new QueryRunner(bd);
	}
	public void makeDocument() {
		
	}


}
