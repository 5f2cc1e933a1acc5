package server.webserver.servlets.felectronica;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jdom.Element;

import server.reports.ReportMaker;

public class DownloadCertificateServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private String bd;

	public DownloadCertificateServlet(String bd) {
		this.bd = bd;
	}

	protected void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {

		HttpSession misession = request.getSession();
		String id = (String) misession.getAttribute("id");
		String year = request.getParameter("year"); 			
		if(year != null){					
			System.out.println("id: "+id+" year: "+year);								
			Element newPack = new Element("REPORTREQUEST");		
			Element driver = new Element("driver");						
			driver.setText("CRE0059"); 
			Element eid = new Element("id");						
			eid.setText("-1"); 
			Element pack = new Element("package");	
			pack.addContent(new Element("field").setText(year+"-01-01"));
			pack.addContent(new Element("field").setText(year+"-12-31"));
			pack.addContent(new Element("field").setText(id));		
			newPack.addContent(driver);
			newPack.addContent(eid);
			newPack.addContent(pack);
			ReportMaker report = new ReportMaker(newPack,this.bd);	
			ServletOutputStream sos = response.getOutputStream();
			System.out.println("Escribiendo");
			response.setContentType("application/pdf");
			response.setHeader("Content-Disposition",  "attachment; filename=\"certificado_"+year+".pdf\"");			
			sos.write(report.getPDF());
			sos.close();
		}					
	}



}
