/*
 * Handles a JSON request carrying an apikey token and an ndocument value. The token's bd claim
 * picks the database, and sendUnlock runs the statement keyed SIUPD0001 with ndocument as its
 * single argument. On success the reply is 200 with a confirmation message; each caught failure,
 * whether from the token, the JSON, the connection or SQL, becomes a 401 with its own error text.
 * The response and bd are instance fields shared by doPost, sendUnlock and responseJson, so doPost
 * is synchronized to serve one request at a time per servlet instance.
 */
package server.webserver.felectronica;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.channels.NotYetConnectedException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import server.database.connection.ConnectionsPool;
import server.database.sql.QueryRunner;
import server.database.sql.SQLBadArgumentsException;
import server.database.sql.SQLNotFoundException;

public class JSONUnlockElectronicDocument extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private HttpServletResponse response;
	private String bd;
	
	protected synchronized void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		this.response = response;
		System.out.println("url request: "+request.getRequestURI());
		// Parsing sits inside the try here, so a malformed body also becomes a 401 carrying the
		// parser's message.
		try {
			BufferedReader reader = request.getReader();
			JSONTokener tokener = new JSONTokener(reader);
			JSONObject json = new JSONObject(tokener);
			System.out.println("Recibiendo paquete de desbloqueo");
			System.out.println(json.toString());
			System.out.println("------------------------------");
			String apikey = json.getString("apikey");
			// Token parse and signature errors are answered below with 401 TokenInvalido.
			Claims claim = AuthFElectronica.validToken(apikey);
			bd = (String)claim.get("bd"); 
			String ndocument = json.getString("ndocument");
			// Any SQL failure skips the success reply; the three SQL exception types below each
			// map to a separate message.
			sendUnlock(bd,ndocument);
			response.setStatus(200);
			JSONObject retok = new JSONObject();
			retok.put("message", "Documento desbloqueado exitosamente");
			responseJson(retok);
		} catch (MalformedJwtException e) {
			System.out.println(e.getMessage());
			JSONObject reterror = new JSONObject();
			reterror.put("error", "TokenInvalido");
			response.setStatus(401); // invalid token
			responseJson(reterror);			
		} catch (SignatureException e) {
			System.out.println(e.getMessage());
			JSONObject reterror = new JSONObject();
			reterror.put("error", "TokenInvalido");
			response.setStatus(401); // invalid token
			responseJson(reterror);
		} catch (JSONException e) {
			System.out.println(e.getMessage());
			JSONObject reterror = new JSONObject();
			reterror.put("error", e.getMessage());
			response.setStatus(401);
			responseJson(reterror);
		} catch (NotYetConnectedException e) {
			System.out.println(e.getMessage());
			JSONObject reterror = new JSONObject();
			reterror.put("error", e.getMessage());
			response.setStatus(401);
			responseJson(reterror);
		} catch (NullPointerException e) {
			JSONObject reterror = new JSONObject();
			reterror.put("error", "eror escribiendo la transaccion, el socket estaba cerrado");
			response.setStatus(401);
			responseJson(reterror);
		} catch (SQLNotFoundException e) {
			JSONObject reterror = new JSONObject();
			reterror.put("error", "no existe la sentencia invocada");
			response.setStatus(401);
			responseJson(reterror);
		} catch (SQLBadArgumentsException e) {
			JSONObject reterror = new JSONObject();
			reterror.put("error", "argumentos invalidos al ejectuar la actualizacion");
			response.setStatus(401);
			responseJson(reterror);
		} catch (SQLException e) {
			JSONObject reterror = new JSONObject();
			reterror.put("error", "error actualizando estado de bloqueo");
			response.setStatus(401);
			responseJson(reterror);
		}
		System.out.println("fin doPost");
	}

	/**
	 * Opens the pooled connection for bd and runs the statement; any exceptions go up to doPost's
	 * handlers, so no reply is written from here.
	 */
	private void sendUnlock(String bd, String ndocument) throws SQLNotFoundException, SQLBadArgumentsException, SQLException {
		Connection conn = ConnectionsPool.getConnection(bd);
		QueryRunner RQdata = new QueryRunner(bd,"SIUPD0001",new String[] {ndocument});
		@SuppressWarnings("unused")
		ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);
		response.setStatus(200);
	}
	
	/**
	 * The status must be set before this call, since writing can commit the response; the encoding
	 * is set before getWriter so the writer uses UTF-8.
	 */
	private void responseJson(JSONObject ret) {
		PrintWriter out;
		try {
			response.setContentType("application/json");
			response.setHeader("Access-Control-Allow-Origin", "*");
	        response.setCharacterEncoding("UTF-8");
			out = response.getWriter();
	        System.out.println("response: "+ret.toString());
	        out.print(ret.toString());
	        out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
