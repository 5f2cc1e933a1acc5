package server.database.sql;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Hashtable;

import common.misc.log.LogAdmin;
import server.database.connection.ConnectionsPool;

/**
 * The data of the company that owns each database (LCSEL0001), of the customer of a document
 * (LCSEL0002) and of the DIAN web service that the database sends to (LCSEL0003), read from the
 * database on each call so that a change there is seen at once. A value that cannot be read is
 * logged and returned as null.
 */
public class LinkingCache {

	private static String read(String bd, String code, String column) {
		try (ResultSet rs = new QueryRunner(bd, code).ejecutarMTSELECT(ConnectionsPool.getConnection(bd))) {
			return rs.next() ? rs.getString(column) : null;
		} catch (SQLException | RuntimeException e) {
			LogAdmin.setMessage("No se pudo leer " + column + " de " + code + " en " + bd + ": " + e.getMessage(), 2);
			return null;
		}
	}

	private static String company(String bd, String column) {
		return read(bd, "LCSEL0001", column);
	}

	public static String getNit(String bd) { return company(bd, "nit"); }
	public static String getDV(String bd) { return company(bd, "dv"); }
	public static String getNameCompany(String bd) { return company(bd, "razon_social"); }
	public static String getTipoContribuyente(String bd) { return company(bd, "tipo_contribuyente"); }
	public static String getSchemeID(String bd) { return company(bd, "scheme_id"); }
	public static String getEstablecimiento(String bd) { return company(bd, "establecimiento"); }
	public static String getActividad(String bd) { return company(bd, "actividad"); }
	public static String getAddress(String bd) { return company(bd, "direccion"); }
	public static String getCodigoMunicipio(String bd) { return company(bd, "codigo_municipio"); }
	public static String getCity(String bd) { return company(bd, "ciudad"); }
	public static String getCodigoDepartamento(String bd) { return company(bd, "codigo_departamento"); }
	public static String getDepto(String bd) { return company(bd, "departamento"); }
	public static String getNombre1(String bd) { return company(bd, "nombre1"); }
	public static String getNombre2(String bd) { return company(bd, "nombre2"); }
	public static String getApellido1(String bd) { return company(bd, "apellido1"); }
	public static String getApellido2(String bd) { return company(bd, "apellido2"); }
	public static String getNameContact(String bd) { return company(bd, "nombre_contacto"); }
	public static String getPhoneContact(String bd) { return company(bd, "telefono_contacto"); }
	public static String getEMailContact(String bd) { return company(bd, "email_contacto"); }
	public static String getNoteContact(String bd) { return company(bd, "nota_contacto"); }
	public static String getMatriculaMercantil(String bd) { return company(bd, "matricula_mercantil"); }

	/** The address that the requests to DIAN are posted to. */
	public static String getUrlAddress(String bd) { return read(bd, "LCSEL0003", "url"); }
	public static String getSoapAction(String bd) { return read(bd, "LCSEL0003", "soap_action"); }
	public static String getSoapActionTest(String bd) { return read(bd, "LCSEL0003", "soap_action_test"); }

	/**
	 * The customer of a stored document, keyed by the column names of LCSEL0002; a null column is
	 * kept as "".
	 */
	public static Hashtable<String, String> getInfoCliente(String bd, String ndocumento) throws SQLException, SQLNotFoundException, SQLBadArgumentsException {
		Hashtable<String, String> cliente = new Hashtable<>();
		try (ResultSet rs = new QueryRunner(bd, "LCSEL0002", new String[] { ndocumento }).ejecutarMTSELECT(ConnectionsPool.getConnection(bd))) {
			if (rs.next()) {
				ResultSetMetaData md = rs.getMetaData();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					String value = rs.getString(i);
					cliente.put(md.getColumnLabel(i), value == null ? "" : value);
				}
			}
		}
		return cliente;
	}
}
