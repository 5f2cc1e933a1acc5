package server.webserver.servlets.felectronica;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jdom.Element;

import server.businessrules.CacheKeys;
import server.businessrules.LNGenericSQL;
import server.database.connection.ConnectionsPool;
import server.database.sql.QueryRunner;
import server.database.sql.SQLBadArgumentsException;
import server.database.sql.SQLNotFoundException;

public class ChangePasswordServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private String bd;

	public ChangePasswordServlet(String bd) {
		this.bd = bd;
	}

	protected void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {


		HttpSession misession = request.getSession();
		String id = (String) misession.getAttribute("id");
		String apw = request.getParameter("apassword");
		String pw = request.getParameter("password");			

		Connection conn = ConnectionsPool.getConnection(bd);
		System.out.println("id: "+id);


		try {
			QueryRunner RQdata = new QueryRunner(bd, "DESEL0012",new String[]{ id ,apw});


			ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);

			if(RSdata.next()){
				RSdata.close();
				Element newPack = new Element("package");	

				newPack.addContent(new Element("field").setText(pw));
				newPack.addContent(new Element("field").setText(id));		
				CacheKeys.cleanKeys();		
				LNGenericSQL LNGTransaccion = new LNGenericSQL(bd);
				LNGTransaccion.setArgs(newPack);		
				LNGTransaccion.generarSimpleConnection("DEUPD0001");		


				RSdata.close();

				response.sendRedirect("/electronic-documents/success-change-password.jsp");
			}else{
				RSdata.close();

				response.sendRedirect("/electronic-documents/error-change-password.jsp");
			}
			RSdata.close();

		} catch (SQLNotFoundException e) {
			e.printStackTrace();
		} catch (SQLBadArgumentsException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

}
