package server.webserver.servlets.felectronica;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import server.database.connection.ConnectionsPool;
import server.database.sql.QueryRunner;

/**
 * The portal's sign-in: POST {@code id} (the customer's NIT) and {@code password}. A pair that
 * DESEL0012 finds sets the session attribute id that the portal servlets read; another is answered 401.
 */
public class SignInServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private String bd;

	public SignInServlet(String bd) {
		this.bd = bd;
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String id = request.getParameter("id");
		QueryRunner RQdata = new QueryRunner(bd, "DESEL0012", new String[] { id, request.getParameter("password") });
		try (ResultSet RSdata = RQdata.ejecutarMTSELECT(ConnectionsPool.getConnection(bd))) {
			if (RSdata.next()) {
				request.getSession().setAttribute("id", id);
				response.getWriter().print("OK");
			} else {
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Identificacion o clave incorrecta");
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}
}
