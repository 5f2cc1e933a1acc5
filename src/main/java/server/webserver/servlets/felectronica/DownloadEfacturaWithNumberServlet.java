package server.webserver.servlets.felectronica;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DecimalFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import server.database.connection.ConnectionsPool;
import server.database.sql.QueryRunner;
import server.database.sql.SQLBadArgumentsException;
import server.database.sql.SQLNotFoundException;

public class DownloadEfacturaWithNumberServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	private String bd;


	public DownloadEfacturaWithNumberServlet(String bd) {
		this.bd = bd;
	}

	protected void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {


		HttpSession misession = request.getSession();
		String id = (String) misession.getAttribute("id");
		String number = request.getParameter("number");			
		Connection conn = ConnectionsPool.getConnection(bd);

		try {      
			QueryRunner RQdata = new QueryRunner(bd, "DESEL0008",new String[]{ id });					
			ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);
			RSdata.next();
			String nombre=RSdata.getString("nombre");
			String razon_social=RSdata.getString("razon_social");
			String id_char=RSdata.getString("id_char");

			RQdata = new QueryRunner(bd, "DESEL0009",new String[]{ id, number });					
			RSdata = RQdata.ejecutarMTSELECT(conn);	


			response.getWriter().print("<script>"+
					"$(document).ready(function() {"+
					"\t$('#dwlink').click(function(event) {"+
					"\t\tvar name = $('#dwlink').attr('name');   "+
					"\t\tconsole.log('descargar factura: '+name);"+
					"\t\t$.ajax({"+
					"\t  \t\turl:'/DownloadEfacturaZip',"+
					"\t  \t\ttype:'GET',"+
					"\t  \t\tsuccess: function (response) {"+
					"\t\t\t window.location = '/DownloadEfacturaZip?number='+name;"+
					"\t  \t}"+
					"\t});"+
					"\t});"+
					"});"+
					"</script>");

			response.getWriter().print("<div class=\"row\"><div class=\"col s12 m12\"><div class=\"card\">");	
			if(razon_social.equals("")){
				response.getWriter().print("<center><h5>"+nombre+"</h5></center>");			
			}else{
				response.getWriter().print("<center><h5>"+razon_social+"</h5></center>");					
			}	

			response.getWriter().print("<center><h5>"+id_char+"</h5></center>");
			response.getWriter().print("<br></br>");
			response.getWriter().print("<div class=\"tabledata\">");	
			response.getWriter().print("<table class=\"centered\"><thead><tr>"+
					"<th>Numero</th><th>Fecha</th><th>Cufe</th><th>No. Headecimal</th><th>Valor</th><th>Descargar</th></tr></thead>");
			response.getWriter().print("<tbody>");
			ResultSetMetaData RSMDinfo = RSdata.getMetaData();		
			int columnas = RSMDinfo.getColumnCount();
			boolean records = false;
			while(RSdata.next()){					
				records = true;
				response.getWriter().print("<tr>");				
				String fac = null;
				// column 1 holds the invoice number, one extra pass renders the download link
				for (int j = 1;j <= columnas+1; j++) {
					if(j==1){				
						fac = RSdata.getString(j);
					}else{
						response.getWriter().print("<td>");											

					}					
					if(j==6){
						DecimalFormat df2 = new DecimalFormat( "#,###,###,##0.00" );
						response.getWriter().print(df2.format(RSdata.getDouble(j)));
					}else if(j==7){											
						response.getWriter().print("<a class=\"btn-flat\" id=\"dwlink\" name=\""+fac+"\"><i class=\"material-icons descargar\">cloud_download</i></a>");
					}else{
						if (j!=1)
							response.getWriter().print(RSdata.getString(j));
					}
					if(j!=1)
						response.getWriter().println("</td>");											
				}									
				response.getWriter().print("</tr>");																				
			}
			response.getWriter().print("</tbody></table>");

			if(!records){
				response.getWriter().println("<center><br/><span class=\"error-text\">La factura digitada no existe o pertenece a otro tercero</span></center>");  
			}

			response.getWriter().print("</div></div></div></div>");

		} catch (SQLException e) {
			e.printStackTrace();
		} catch (SQLNotFoundException e) {
			e.printStackTrace();
		} catch (SQLBadArgumentsException e) {
			e.printStackTrace();
		}

	}

}
