package server;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import common.misc.log.LogAdmin;
import common.misc.parameters.ParametersMarketPlace;
import common.misc.settings.ServerConfigFileHandler;
import server.comunications.SocketServer;
import server.database.connection.ConnectionsPool;
import server.webserver.felectronica.JSONDebitNote;
import server.webserver.felectronica.JSONInvoice;
import server.webserver.felectronica.JSONReturnCreditNote;
import server.webserver.felectronica.JSONUnlockElectronicDocument;
import server.webserver.marketplace.mercadolibre.LoadingMarketPlaceMercadolibre;
import server.webserver.marketplace.mercadolibre.NotifyMercadolibre;
import server.webserver.marketplace.mercadolibre.OAuthMercadolibre;
import server.webserver.servlets.felectronica.ChangePasswordServlet;
import server.webserver.servlets.felectronica.DownloadCertificateServlet;
import server.webserver.servlets.felectronica.DownloadEfacturaWithDatesServlet;
import server.webserver.servlets.felectronica.DownloadEfacturaWithNumberServlet;
import server.webserver.servlets.felectronica.DownloadEfacturaZipServlet;
import server.webserver.servlets.felectronica.GetResponseDianXML;
import server.webserver.servlets.felectronica.GetXMLDocumentServlet;
import server.webserver.servlets.felectronica.SignInServlet;

/**
 * The start of the program: reads the settings (the file given as first argument, or the system
 * property server.config, or conf/server.xml), opens the database connections, loads the Spring
 * context, and starts the transaction socket server and the embedded Jetty web server.
 */
public class StartServer {

	private AnnotationConfigApplicationContext context;
	private SocketServer socketServer;
	private Server webServer;

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? args[0] : System.getProperty("server.config", "conf/server.xml"));
	}

	public static StartServer start(String config) throws Exception {
		StartServer start = new StartServer();
		ServerConfigFileHandler.load(config);
		ConnectionsPool.init();
		start.context = new AnnotationConfigApplicationContext(SpringConfig.class);
		start.socketServer = new SocketServer(ServerConfigFileHandler.getSocketPort());
		start.socketServer.start();
		start.webServer = new Server(ServerConfigFileHandler.getWebPort());
		start.webServer.setHandler(servlets());
		start.webServer.start();
		LogAdmin.setMessage("Servidor web en el puerto " + ServerConfigFileHandler.getWebPort(), 1);
		// MercadoLibre: token step of the driver when the settings hold its parameters
		if (ParametersMarketPlace.getMercadolibreParameter("client_id") != null) {
			LoadingMarketPlaceMercadolibre.loadingWithOutCode();
		}
		return start;
	}

	/** Every servlet of the web server, by its path (listed in the README). */
	private static ServletContextHandler servlets() {
		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		handler.setContextPath("/");
		handler.addServlet(new ServletHolder(new JSONInvoice()), "/JSONInvoice");
		handler.addServlet(new ServletHolder(new JSONDebitNote()), "/JSONDebitNote");
		handler.addServlet(new ServletHolder(new JSONReturnCreditNote()), "/JSONReturnCreditNote");
		handler.addServlet(new ServletHolder(new JSONUnlockElectronicDocument()), "/JSONUnlockElectronicDocument");
		// MercadoLibre: OAuth return path and notifications
		handler.addServlet(OAuthMercadolibre.class, "/mercadolibre/oauth");
		handler.addServlet(NotifyMercadolibre.class, "/mercadolibre/notifications");
		// Customer portal on the web database; its two pages are static files under resources/portal.
		String web = ServerConfigFileHandler.getDbWeb();
		handler.addServlet(new ServletHolder(new SignInServlet(web)), "/SignIn");
		handler.addServlet(new ServletHolder(new DownloadEfacturaWithNumberServlet(web)), "/DownloadEfacturaWithNumber");
		handler.addServlet(new ServletHolder(new DownloadEfacturaWithDatesServlet(web)), "/DownloadEfacturaWithDates");
		handler.addServlet(new ServletHolder(new DownloadEfacturaZipServlet(web)), "/DownloadEfacturaZip");
		handler.addServlet(new ServletHolder(new ChangePasswordServlet(web)), "/ChangePassword");
		handler.addServlet(new ServletHolder(new DownloadCertificateServlet(web)), "/DownloadCertificate");
		handler.setBaseResource(Resource.newClassPathResource("/portal"));
		handler.addServlet(DefaultServlet.class, "/electronic-documents/*");
		// Documents out: /<prefix>/<bd>/<document>, the document's AttachedDocument and DIAN's answer
		handler.addServlet(GetXMLDocumentServlet.class, "/xml/*");
		handler.addServlet(GetResponseDianXML.class, "/responsedian/*");
		return handler;
	}

	public void stop() throws Exception {
		webServer.stop();
		socketServer.close();
		context.close();
	}
}
