package server.webserver.servlets.felectronica;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import server.businessrules.electronicdocuments.AttachedDocument;
import server.database.connection.ConnectionsPool;
import server.database.sql.QueryRunner;
import server.database.sql.SQLBadArgumentsException;
import server.database.sql.SQLNotFoundException;

public class GetXMLDocumentServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private String bd;

	protected void doGet(HttpServletRequest request,HttpServletResponse response) throws IOException {
		OutputStream out = response.getOutputStream();		
		try {		
			// URI layout: /<prefix>/<database>/<document>
			StringTokenizer tk = new StringTokenizer(request.getRequestURI(),"/");
			tk.nextToken();
			this.bd = tk.nextToken();
			String ndocumento = tk.nextToken();			

			Connection conn = ConnectionsPool.getConnection(bd);

			QueryRunner RQdata = new QueryRunner(bd,"SISEL0001",new String[]{ndocumento});
			ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);

			if(RSdata.next()){				

				response.setContentType("text/xml");			

				System.out.println("ndocumento: "+ndocumento);
				System.out.println("archivo: "+ RSdata.getString(1));
				AttachedDocument attachedDocument = new AttachedDocument(bd,ndocumento,RSdata.getString(1));					
				StringWriter writer = null;
				try {
					writer = attachedDocument.createAttachment();
				} catch (Exception e) {
					e.printStackTrace();
				}

				String xml = writer != null ? writer.toString() : "";			

				ByteArrayInputStream bin = new ByteArrayInputStream(xml.getBytes());			
				byte[] buf = new byte[1024];
				int len;
				while ((len = bin.read(buf)) > 0)
				{
					out.write(buf, 0, len);
				}

				out.close();
				RSdata.close();				
				return;
			}
		} catch (SQLNotFoundException e) {
			e.printStackTrace();
		}catch (SQLBadArgumentsException e) {			
			e.printStackTrace();
		}catch (SQLException e) {
			e.printStackTrace();
		}
		response.setStatus ( HttpServletResponse.SC_NOT_FOUND );
		out.write("<html><body><h1>Archivo no encontrado</h1></body></html>".getBytes());
	}



}
