/*
 * Takes a posted JSON document, turns it into a TRANSACTION XML document, sends it through
 * AuthFElectronica and answers with the reply that arrives later as a transaction event. Each POST
 * runs on a fresh instance whose fields hold that request's response, reply object, database name
 * and running totals. handlePost validates the apikey token and calls makeDebitNote, which builds
 * the packages in a fixed order. getTercero and getProductos set fields that later packages read.
 * The request thread then waits on ret until notifyTransactionEvent fills it and calls notify;
 * token, JSON and the other caught failures are answered as 401 JSON bodies.
 */
package server.webserver.felectronica;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.channels.NotYetConnectedException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import server.database.connection.ConnectionsPool;
import server.database.sql.QueryRunner;
import server.database.sql.SQLBadArgumentsException;
import server.database.sql.SQLNotFoundException;

public class JSONDebitNote extends HttpServlet implements NotifyTransactionListener {

	/**
	 * The current request's response, kept so that responseJson and notifyTransactionEvent can set
	 * its status, headers and body.
	 */
	private HttpServletResponse response;
	private Element rootElement;
	private String idmil;
	/**
	 * Holds the reply body and is also the lock shared by the request thread and
	 * notifyTransactionEvent. It must be a new object before the listener is registered, because
	 * notifyTransactionEvent synchronizes on it.
	 */
	private JSONObject ret;
	/**
	 * Database name from the token's bd claim, used for the lookup in getTercero and in the xml
	 * path of a successful reply.
	 */
	private String bd;
	/**
	 * Running sums that getProductos fills and getTotales reads, so the products package has to be
	 * built before the totals package.
	 */
	private BigDecimal stotal;
	private BigDecimal iva ;
	private BigDecimal descuento;
	private BigDecimal total ;
	/**
	 * Reference read from column 4 of the getTercero query; it stays empty when no row is found.
	 */
	private String rfdocumento;
	private static final long serialVersionUID = 1L;

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException {

		// The container shares one servlet instance across requests, while this class keeps
		// per-request state in fields, so each POST gets its own instance.
		new JSONDebitNote().handlePost(request, response);
	}

	private void handlePost(HttpServletRequest request, HttpServletResponse response)
			throws IOException {

		this.response = response;
		System.out.println("url request: "+request.getRequestURI());

		/* get data post */
		BufferedReader reader = request.getReader();
		// Parsing happens before the try, so a body that is not a JSON object throws its
		// JSONException out of doPost instead of reaching the 401 handlers.
		JSONTokener tokener   = new JSONTokener(reader);
		JSONObject json       = new JSONObject(tokener);

		System.out.println("Recibiendo paquete de documento electronico...");
		System.out.println(json.toString());
		System.out.println("------------------------------");

		// Fresh reply and zeroed totals for this request; with no invoice lines the totals package
		// carries "0" in all four fields.
		ret = new JSONObject();
		stotal = BigDecimal.ZERO ;
		iva = BigDecimal.ZERO;
		descuento = BigDecimal.ZERO;
		total = BigDecimal.ZERO;
		rfdocumento="";
		
		try {

			// Registered before the transaction is sent so the reply event reaches this object; it is
			// removed again in the finally block, whatever ends the request.
			AuthFElectronica.addNotifyTransactionListener(this);
			// A missing apikey, or any required field missing in makeDebitNote and its helpers,
			// raises JSONException and ends in that handler with the exception message as the
			// error.
			String apikey = json.getString("apikey");

			Claims claim = AuthFElectronica.validToken(apikey);

			bd=(String)claim.get("bd");
			String login=(String)claim.get("login");

			makeDebitNote(bd,login,json);

			//espero a tener algo almacenado en ret 
			synchronized (ret) {
				// Blocks until notifyTransactionEvent has filled ret and called notify, and then
				// writes ret as the body. The reply may come before the wait, or never: the wait
				// lasts while ret is empty, up to the timeout.
				AuthFElectronica.awaitReply(ret, response);
				responseJson(ret);
			}
			
			System.out.println("data del token: "+bd+" login: "+login);

		} catch (MalformedJwtException e) {

			// Both token failures and an InterruptedException answer 401 with the fixed error
			// TokenInvalido.
			System.out.println(e.getMessage());
			JSONObject reterror = new JSONObject();
			reterror.put("error", "TokenInvalido");
			response.setStatus(401);
			responseJson(reterror);

		} catch (SignatureException e) {

			System.out.println(e.getMessage());
			JSONObject reterror = new JSONObject();
			reterror.put("error", "TokenInvalido");
			response.setStatus(401);
			responseJson(reterror);

		} catch (InterruptedException e) { 

			System.out.println(e.getMessage());
			JSONObject reterror = new JSONObject();
			reterror.put("error", "TokenInvalido");
			response.setStatus(401);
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

		} catch (java.lang.NullPointerException e) {

			// Answers 401 with a fixed message and logs nothing.
			JSONObject reterror = new JSONObject();
			reterror.put("error", "eror escribiendo la transaccion, el socket estaba cerrado" );
			response.setStatus(401);
			responseJson(reterror);

		} finally {
			// Runs after success, every error and any uncaught exception, so a finished request
			// stops receiving transaction events.
			AuthFElectronica.removeNotifyTransactionListener(this);
		}

		// Reached only when the try completes or a catch handled the error; other runtime
		// exceptions, such as NumberFormatException from getProductos, leave doPost after the
		// finally block.
		System.out.println("fin doPost");
	}

	private void responseJson(JSONObject ret) {
		try {

			// Character encoding is set before getWriter is called, since the servlet API ignores
			// it once the writer has been obtained.
			response.setContentType("application/json");
			response.setHeader("Access-Control-Allow-Origin",  "*");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out  = response.getWriter();
			System.out.println("response: "+ret.toString());
			out.print(ret.toString());
			out.flush();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void makeDebitNote(String bd, String login, JSONObject json) {

		String nnota           = json.getString("ID");
		String fecha           = json.getString("issueDate");
		String hora            = json.getString("issueTime");
		rootElement = new org.jdom.Element("TRANSACTION");

		//==== TRANSACTION Code ========
		Element  driver = new Element("driver");
		driver.setText("WSFETR004"); //transaccion
		rootElement.addContent(driver);

		Element id = new Element ("id");
		// The transaction id is "TB" followed by the current epoch milliseconds, and it is handed
		// to AuthFElectronica before the document is sent.
		idmil = "TB"+System.currentTimeMillis();
		id.setText(idmil);
		rootElement.addContent(id);

		AuthFElectronica.setIdmil(idmil);

		// code_prefix of document -type
		Element codigo_tipo = new Element("package");
		// Packages appear in the document in the order of these calls, and the trailing numbers
		// mark positions 0 to 3; inserting or moving one shifts every later package.
		codigo_tipo.addContent(new Element("field").setText(json.getJSONObject("InvoiceControl").getString("internal_prefix")));
		rootElement.addContent(codigo_tipo);//0

		Element enumero = new Element("package");
		enumero.addContent(new Element("field").setText(nnota));
		rootElement.addContent(enumero);//1


		// issue date + issue time
		Element efecha = new Element("package");
		efecha.addContent(new Element("field").setText(fecha+" "+hora));
		rootElement.addContent(efecha);//2

		// Prefix and number become the two parameters of the lookup in getTercero.
		String prefijo_factura =json.getJSONObject("InvoiceControl").getString("reference_prefix");
		String numero_factura = json.getString("reference");
		rootElement.addContent(getNote(json.getJSONArray("note")));//3

		// Must run before the next package, because it sets rfdocumento, which that package
		// writes.
		rootElement.addContent(getTercero(prefijo_factura,numero_factura));

		// referencia del documento, cargada en getTercero
		Element erfdocumento = new Element("package");
		System.out.println("rfdocumento en get "+this.rfdocumento);
		erfdocumento.addContent(new Element("field").setText(rfdocumento));
		rootElement.addContent(erfdocumento);
		
		// Placeholder package with one empty field; a second one follows the products.
		rootElement.addContent(getBlankPackage());

		/*lineas de la factura*/
		rootElement.addContent(getProductos(json.getJSONArray("invoiceLine")));

		//trailer
		rootElement.addContent(getBlankPackage());

		rootElement.addContent(getPagos(json.getJSONObject("paymentMeans")));

		// Reads the sums getProductos accumulated, so it must stay after that call.
		rootElement.addContent(getTotales());

		Document doc = new Document();
		doc.addContent(rootElement);

		System.out.println("Escribiendo paquete...");

		//escribo paquete
		AuthFElectronica.sendTransaction(doc);

	}

	private Element getPagos(JSONObject json) throws JSONException {

		Element pagos = new Element("package");
		// ID and PaymentMeansCode are read with getInt and written as decimal text; a missing key
		// throws JSONException back to handlePost.
		pagos.addContent(new Element("field").addContent(json.getInt("ID")+""));
		pagos.addContent(new Element("field").addContent(json.getInt("PaymentMeansCode")+""));
		pagos.addContent(new Element("field").addContent(json.getString("PaymentDueDate")));

		return pagos;
	}

	public Element getBlankPackage(){
		Element pack = new Element("package");
		pack.addContent(new Element("field"));
		return pack;
	}

	private Element getTotales() throws JSONException  {

		Element totales = new Element("package");

		// BigDecimal text, for example "25.00" after invoice lines and "0" when there are none.
		totales.addContent(new Element("field").addContent(this.stotal+""));//atributo "stotal" no implementado en json
		totales.addContent( new Element("field").addContent(this.iva+""));//atributo "iva" no implementado en json
		totales.addContent( new Element("field").addContent(this.descuento+""));//atributo "descuento" no implementado en json
		totales.addContent( new Element("field").addContent(this.total+""));

		return totales;
	}

	private Element getTercero(String prefijo_factura, String numero_factura ) {

		Element elm = new Element("package");

		try {
			// Query SISEL0002 runs on the token's database with the invoice prefix and number as
			// its parameters.
			Connection conn = ConnectionsPool.getConnection(bd);
			QueryRunner RQdata = new QueryRunner(bd, "SISEL0002",new String[]{prefijo_factura,numero_factura});
			ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);
			
			// Only the first row is used: columns 1 to 3 become fields and column 4 goes to
			// rfdocumento. With no row the package has no fields.
			if(RSdata.next()){
				elm.addContent(new Element("field").setText(RSdata.getString(1)));
				elm.addContent(new Element("field").setText(RSdata.getString(2)));
				elm.addContent(new Element("field").setText(RSdata.getString(3)));
				this.rfdocumento=RSdata.getString(4);
				System.out.println("rfdocumento: "+rfdocumento);
			}	
			
			RSdata.close();
		} catch (SQLNotFoundException e) {
			e.printStackTrace();
		} catch (SQLBadArgumentsException e) {	
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return elm;
	}

	private Element getNote(JSONArray note) {

		int length_notes = note.length();
		String full_note ="";

		for (int i=0; i< length_notes;i++){
			// Each note is followed by ". ", so ["late fee","extra item"] gives "late fee. extra
			// item. ". An empty array yields a package with no field.
			full_note+= note.getString(i)+". ";
		}

		Element enote = new Element("package");
		if(!full_note.equals("")){
			Element obs = new Element("field");
			obs.setText(full_note);
			enote.addContent(obs);
		}
		return enote;
	}

	private Element getProductos(JSONArray json) throws JSONException {
		Element productos = new Element("package");
		
		for(int i = 0; i < json.length(); i++){
			JSONObject obj = json.getJSONObject(i);
			System.out.println(obj.toString());
			int    cantidad            = obj.getInt("InvoicedQuantity");
			String lineExtensionAmount = obj.getString("LineExtensionAmount");
			String description         = obj.getString("description");
			String code                = obj.getString("itemCode");
			String price               = obj.getString("price");
			double piva =0.0;
			double viva =0.0;
			// Generic entry id is "7" unless the line's tax block is read completely, which sets
			// it to "5".
			String id_asiento_generico="7";

			try{
				// getJSONObject throws JSONException when taxTotal is absent, so the catch keeps 0
				// and "7". If a key inside it is missing, values read before the failure are kept
				// and the id stays "7".
				JSONObject tax = obj.getJSONObject("taxTotal");
				if(tax!=null) {
					piva = tax.getDouble("percent");
					viva = tax.getDouble("taxAmount");
					id_asiento_generico="5";
				}
			}catch(JSONException e){}

			double pdescuento = 0.0;
			double vdescuento = 0.0;

			try{
				// Same pattern for AllowanceCharge: absent or incomplete data keeps the zeros, or
				// the factor read before the failing key.
				JSONObject desc         = obj.getJSONObject("AllowanceCharge");
				if(desc!=null) {
					pdescuento = desc.getDouble("MultiplierFactorNumeric"); 
					vdescuento = desc.getDouble("Amount"); //valor del discount 
				}
			}catch(JSONException e){}

			Element subpack = new Element("subpackage");
			// Eight fields per line. Tax amount and discount amount are not written here and only
			// feed the totals.
			subpack.addContent(new Element("field").addContent(cantidad+""));
			subpack.addContent(new Element("field").addContent(lineExtensionAmount));
			subpack.addContent(new Element("field").addContent(description));
			subpack.addContent(new Element("field").addContent(code));
			subpack.addContent(new Element("field").addContent(price));
			subpack.addContent(new Element("field").addContent(piva+""));
			subpack.addContent(new Element("field").addContent(id_asiento_generico));
			subpack.addContent(new Element("field").addContent(pdescuento+""));

			//calculos acumulados
			BigDecimal acum_stotal = new BigDecimal(cantidad*new Double(lineExtensionAmount));
			acum_stotal = acum_stotal.setScale(2, RoundingMode.HALF_UP);
			this.stotal=this.stotal.add(acum_stotal);

			BigDecimal acum_iva = new BigDecimal(cantidad*viva);
			acum_iva = acum_iva.setScale(2, RoundingMode.HALF_UP);
			this.iva=this.iva.add(acum_iva);

			BigDecimal acum_descuento = new BigDecimal(cantidad*vdescuento);
			acum_descuento = acum_descuento.setScale(2, RoundingMode.HALF_UP);
			vdescuento+=acum_descuento.doubleValue();

			this.descuento=this.descuento.add(acum_descuento);
			// Recomputed from the running sums on every line, so after the loop it equals stotal
			// minus descuento plus iva; in the example 25.00 - 2.00 + 4.75 = 27.75.
			this.total=this.stotal.subtract(this.descuento).add(this.iva);

			productos.addContent(subpack);
		}
		return productos;
	}

	@Override
	public void notifyTransactionEvent(NotifyTransactionEvent e) {

		System.out.println("notificando en JSONReturnCreditNote ...");
		// Locks the same ret the request thread waits on. Status and header are set here, before
		// handlePost writes the body from ret.
		synchronized (ret) {
			System.out.println("Notificando paquete recibido "+e.getError());

			// A non-null error gives 401 with error and internaldocument. Otherwise the reply is
			// 200 with qr, cude taken from getCufe, processDate and xml.
			if(e.getError()!=null){
				System.out.print("Error notificado: "+e.getError());
				response.setHeader("Access-Control-Allow-Origin",  "*");
				response.setStatus(401);
				ret.put("error", e.getError());
				ret.put("internaldocument",	e.getInternal_document());
			}else{
				response.setHeader("Access-Control-Allow-Origin",  "*");
				response.setStatus(200);
				ret.put("qr",e.getQr());
				ret.put("cude",e.getCufe());
				ret.put("processDate",e.getProcessDate());
				
				// Example: bd "demo" and internal document "ND15" give "/xml/demo/ND15".
				String xml_path="/xml/"+bd+"/"+e.getInternal_document();
				System.out.println("ruta xml: "+xml_path);
				ret.put("xml",xml_path);
			}
			// Wakes the thread waiting on ret, so handlePost can write the filled reply.
			ret.notify();
		}
	}
}
