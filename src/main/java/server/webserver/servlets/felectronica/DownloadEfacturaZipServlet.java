package server.webserver.servlets.felectronica;

import common.misc.ZipElectronicDocument;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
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

public class DownloadEfacturaZipServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	private String bd;

	public DownloadEfacturaZipServlet(String bd) {
		this.bd = bd;
	}

	protected void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {


		HttpSession misession = request.getSession();
		String numero = request.getParameter("number");		
		if(numero != null){
			System.out.println("la factura a decargar es :"+numero);
			String id = (String) misession.getAttribute("id");			
			int cut = Math.min(2, numero.length());
			System.out.println("separados :"+numero.substring(0, cut)+":"+numero.substring(cut));
			Connection conn = ConnectionsPool.getConnection(bd);	
			String nfile=null;			
			try {      								           
				// the first two characters are the prefix, the rest the invoice number
				QueryRunner RQdata = new QueryRunner(bd, "DESEL0010",new String[]{ id, numero.substring(0, cut), numero.substring(cut) });				
				ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);				
				if(RSdata.next()){

					nfile = RSdata.getString("file");
				}else{
					RSdata.close();
					return;
				}
				RSdata.close();
				System.out.println("cargando archivo "+nfile);
				ServletOutputStream   sos = response.getOutputStream();

				Element newPack = new Element("package");						

				newPack.addContent(new Element("field").setText(new Date().toString()));
				newPack.addContent(new Element("field").setText(request.getRemoteAddr()));
				newPack.addContent(new Element("field").setText(numero));
				newPack.addContent(new Element("field").setText(id));		
				CacheKeys.cleanKeys();	
				LNGenericSQL LNGTransaccion = new LNGenericSQL(bd);
				LNGTransaccion.setArgs(newPack);		
				LNGTransaccion.generarSimpleConnection("DEINS0004");
				System.out.println("Escribiendo");
				response.setContentType("application/zip");
				response.setHeader("Content-Disposition",  "attachment; filename=\"efactura_"+numero+".zip\"");						
				sos.write(ZipElectronicDocument.onlyZip(nfile));	
				sos.close();

			} catch (SQLNotFoundException e) {
				e.printStackTrace();
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			} catch (SQLBadArgumentsException e) {
				e.printStackTrace();
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			} catch (SQLException e) {
				e.printStackTrace();
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}		
		}
	}

}
