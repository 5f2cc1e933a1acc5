/*
 * Receives an electronic-invoice request as JSON over HTTP POST, checks its apikey token, turns
 * the invoice into a jdom TRANSACTION document of ordered package and field elements, and hands it
 * to AuthFElectronica to send. The reply comes back through notifyTransactionEvent, which fills
 * the shared ret object and wakes the request thread waiting on it. doPost then writes ret as the
 * JSON response. Per-request state lives in instance fields (the response, ret, the running totals
 * and bd), so doPost is synchronized and resets them at its start. getProductos must run before
 * getTotales, because the totals are summed while the invoice lines are converted.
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

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONInvoice extends HttpServlet implements NotifyTransactionListener {
	
	private static final long serialVersionUID = 1L;
       
	/**
	 * Root of the XML being built; makeInvoice replaces it on each request.
	 */
	private Element rootElement;
	/**
	 * Transaction id of the current request, "TB" followed by the epoch milliseconds at build
	 * time.
	 */
	private String idmil;
	
	/**
	 * Kept so notifyTransactionEvent, which receives no request or response, can set the status
	 * and headers of the request in progress.
	 */
	private HttpServletResponse response;
	
	/**
	 * Result object sent back to the client, and also the monitor that doPost waits on and the
	 * callback notifies; a fresh one per request.
	 */
	private JSONObject ret;
	/**
	 * Running sums over all invoice lines, filled by getProductos and read by getTotales; total is
	 * always stotal minus descuento plus iva.
	 */
	private BigDecimal stotal;
	private BigDecimal iva;
	private BigDecimal descuento;
	private BigDecimal total;
	/**
	 * The "bd" claim from the token; notifyTransactionEvent uses it as a directory segment of the
	 * returned xml path.
	 */
	private String bd;
	
	
	/**
	 * Synchronized because the fields hold the state of one request, and a second request on the
	 * same servlet would overwrite them while the first still waits for its reply.
	 */
	protected synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException{
		
		this.response=response;
		
		long first = System.currentTimeMillis();	
		
		System.out.println("url request: "+request.getRequestURI());		
		
		//Getting Json from InputStream		
		BufferedReader reader = request.getReader();		
		JSONTokener tokener= new JSONTokener(reader);
		// The whole body must be one JSON object; parsing happens before the try, so errors here
		// are not turned into the 401 error replies below.
		JSONObject json = new JSONObject(tokener);
		
		System.out.println("Recibiendo paquete de documento electronico...");
		System.out.println(json.toString());
		System.out.println("------------------------------");	
		
		// The totals must be zeroed here, because getProductos adds to whatever they already hold.
		this.ret= new JSONObject();
		this.stotal=BigDecimal.ZERO;
		this.iva=BigDecimal.ZERO;
		this.descuento=BigDecimal.ZERO;
		this.total=BigDecimal.ZERO;
		
		try {
			// The listener is registered before the transaction is sent, so the reply can reach
			// notifyTransactionEvent. It is removed in the finally block, whatever ends the request.
			AuthFElectronica.addNotifyTransactionListener(this);
			// A body without apikey throws JSONException, which is answered with 401 and the
			// exception message.
			String apikey = json.getString("apikey");
			
			// A malformed or badly signed token raises one of the jjwt exceptions caught below;
			// either way the client gets {"error":"TokenInvalido"} with status 401.
			Claims claim = AuthFElectronica.validToken(apikey);
			this.bd=(String) claim.get("bd");
			String login=(String) claim.get("login");
					
			this.makeInvoice(bd,login,json);		

			// The response is written only after notifyTransactionEvent has put the result into
			// ret and called notify. That callback also sets the HTTP status. The reply may come
			// before the wait, or never: the wait lasts while ret is empty, up to the timeout.
			synchronized (ret) {
				AuthFElectronica.awaitReply(ret, response);
				// Runs only after the wait ends. On success the status has already been set by the
				// callback, so only the body is written here.
				this.responseJson(ret);
			}
					        				
			// Logged only when the whole exchange completed without an exception.
			System.out.println("data del token: "+bd+" login: "+login);
		}catch(MalformedJwtException e){
			System.out.println(e.getMessage());
			
			JSONObject reterror  = new JSONObject();
			reterror.put("error", "TokenInvalido");					 				
				
			response.setStatus(401);
			responseJson(reterror);
					
		} catch (SignatureException e) {
			System.out.println(e.getMessage());
			
			JSONObject reterror  = new JSONObject();
			reterror.put("error", "TokenInvalido");					 				
				
			response.setStatus(401);
			responseJson(reterror);
		} catch (InterruptedException e) {
			System.out.println(e.getMessage());
			
			JSONObject reterror  = new JSONObject();
			reterror.put("error", "TokenInvalido");					 				
				
			response.setStatus(401);
			responseJson(reterror);
		}catch(JSONException e){
			System.out.println(e.getMessage());
			
			JSONObject reterror  = new JSONObject();
			reterror.put("error", e.getMessage());					 				
				
			response.setStatus(401);
			responseJson(reterror);
		}catch(NotYetConnectedException e){
			System.out.println(e.getMessage());
			
			JSONObject reterror  = new JSONObject();
			reterror.put("error", e.getMessage());					 				
				
			response.setStatus(401);
			responseJson(reterror);
		}catch(NullPointerException e){	
			
			// A NullPointerException raised anywhere in the try ends up here with the same fixed
			// message and status 401.
			JSONObject reterror  = new JSONObject();
			reterror.put("error", "eror escribiendo la transaccion, el socket estaba cerrado");					 				
				
			response.setStatus(401);
			responseJson(reterror);
		} finally {
			AuthFElectronica.removeNotifyTransactionListener(this);
		}
				
		long last = System.currentTimeMillis();
		System.out.println("+-+-+-+- fin doPost in "+(last-first)+" milisecods");
	}

	/**
	 * Writes the given object as the UTF-8 JSON body with an open CORS header. Content type and
	 * encoding are set before getWriter, because the writer's encoding is fixed when it is
	 * obtained. An IOException is only printed, so the client may get an empty body.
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

	/**
	 * Builds the TRANSACTION document and sends it. Most fields carry no name attribute, so only
	 * the order of the package elements tells one value from another; moving or dropping an
	 * addContent call shifts every later slot. A missing required key anywhere raises
	 * JSONException before anything is sent.
	 */
	private void makeInvoice(String bd, String login, JSONObject json) throws JSONException,NotYetConnectedException, NullPointerException {	

		String numero = json.getString("ID");		
		String fecha = json.getString("issueDate");
		String hora = json.getString("issueTime");
		
		/*Armando paquete XML*/
		rootElement= new Element("TRANSACTION");
		
		Element driver= new Element("driver");
		driver.setText("WSFETR001");		
		rootElement.addContent(driver);
				
		Element id= new Element("id");
		
		// Two requests built in the same millisecond would get the same id.
		idmil = "TB" + System.currentTimeMillis();
		id.setText(idmil);
		rootElement.addContent(id);
		
		// The id is handed to AuthFElectronica before sending, so it is set before the reply to
		// this transaction can arrive.
		AuthFElectronica.setIdmil(idmil);	
		
		/**** ahora se agrega el paquete correspondiente al TIPO DE DOCUMENTO electronico ***/
		Element codigo_tipo= new Element("package");
		// internal_prefix also appears as the last field of the resolution package.
		codigo_tipo.addContent(new Element("field").setText(json.getJSONObject("InvoiceControl").getString("internal_prefix")));		
		rootElement.addContent(codigo_tipo);		
		
		//Numero de factura
		Element enumero= new Element("package");
		enumero.addContent(new Element("field").setText(numero));
		rootElement.addContent(enumero);
						
		//Fecha y hora
		Element efecha= new Element("package");
		// Date and time are joined by one space into a single field, for example "2020-01-31
		// 10:15:00".
		efecha.addContent(new Element("field").setText(fecha+" "+hora));
		rootElement.addContent(efecha);	
		
		//Resolucion
		rootElement.addContent(getResolucion(json.getJSONObject("InvoiceControl")));
				
		//Cliente
		rootElement.addContent(getCliente(json.getJSONObject("AccountingCustomerParty")));
			
		//Codigo de area 
		rootElement.addContent(this.getBlankPackage());
			
		//Tax LEVEL CODE (O CODIGO DE RESPONSABILIDADES PARA DIAN)
		rootElement.addContent(getTaxLevelCode(json.getJSONObject("AccountingCustomerParty").getJSONArray("taxLevelCode")));
				
		
		rootElement.addContent(this.getBlankPackage());
		rootElement.addContent(this.getBlankPackage());
		
		//Bloque de informacion pagos
		rootElement.addContent(getPagos(json.getJSONObject("paymentMeans")));
		
		//Anticipos
		rootElement.addContent(this.getBlankPackage());
				
		//Bloque de información de productos
		rootElement.addContent(getProductos(json.getJSONArray("invoiceLine")));
		
		//RETENTION RATE
		rootElement.addContent(this.getBlankPackage());
		
		//MONTOS TOTALES
		rootElement.addContent(getTotales());
		
		//Notas
		rootElement.addContent(getNote(json.getJSONArray("note")));
		
        //Escribe el documento XML		
		Document doc= new Document();
		doc.addContent(rootElement);
		
		System.out.println("Escribiendo paquete...");
		// Connection failures surface as NotYetConnectedException or NullPointerException, both
		// answered by doPost with status 401.
		AuthFElectronica.sendTransaction(doc);
	}	
	
	/**
	 * Joins the notes, each followed by ". ", so ["Paid","Thanks"] gives "Paid. Thanks. ". An
	 * empty array yields a package with no field at all, unlike getBlankPackage, which holds one
	 * empty field.
	 */
	private Element getNote(JSONArray note) {
		int length_notes = note.length();
				
		String full_note="";
		
		for (int i = 0; i < length_notes; i++) {
			full_note+=note.getString(i) + ". ";
		}
		
		Element enote = new Element("package");
		
		if(!full_note.equals("")){
			Element obs = new Element("field");
			obs.setAttribute("name", "obsnota");
			obs.setAttribute("attribute", "key");
			obs.setText(full_note);
			enote.addContent(obs);
		}
		
		return enote;
	}

	/**
	 * Seven resolution fields in fixed order; each key is required.
	 */
	private Element getResolucion(JSONObject json) throws JSONException{
		
		Element resolucion= new Element("package");
		resolucion.addContent(new Element("field").addContent(json.getString("invoiceAuthorization")));
		resolucion.addContent(new Element("field").addContent(json.getString("startDate")));
		resolucion.addContent(new Element("field").addContent(json.getString("endDate")));
		resolucion.addContent(new Element("field").addContent(json.getString("prefix")));
		resolucion.addContent(new Element("field").addContent(json.getString("from")));
		resolucion.addContent(new Element("field").addContent(json.getString("to")));
		resolucion.addContent(new Element("field").addContent(json.getString("internal_prefix")));
		
		return resolucion;
	}
	
	/**
	 * The customer id is the only field named idTercero and flagged as key. The numeric ids are
	 * read as ints and written as decimal text. address and contact must be present as nested
	 * objects.
	 */
	private Element getCliente(JSONObject json) throws JSONException{
			
		Element cliente= new Element("package");
		
		//NIT
		Element idtercero= new Element("field");
		idtercero.addContent(json.getString("ID"));
		idtercero.setAttribute("name", "idTercero");
		idtercero.setAttribute("attribute", "key");
				
		cliente.addContent(idtercero);
		
		cliente.addContent(new Element("field").addContent(json.getInt("additionalAccountID")+""));
		cliente.addContent(new Element("field").addContent(json.getInt("schemeID")+""));
		cliente.addContent(new Element("field").addContent(json.getString("tax_regime")));
		cliente.addContent(new Element("field").addContent(json.getString("name1")));
		cliente.addContent(new Element("field").addContent(json.getString("name2")));
		cliente.addContent(new Element("field").addContent(json.getString("surname1")));
		cliente.addContent(new Element("field").addContent(json.getString("surname2")));
		cliente.addContent(new Element("field").addContent(json.getString("companyName")));
		cliente.addContent(new Element("field").addContent(json.getJSONObject("address").getString("countrySubentityCode")));
		cliente.addContent(new Element("field").addContent(json.getJSONObject("address").getString("cityCode")));
		cliente.addContent(new Element("field").addContent(json.getJSONObject("address").getString("addressLine")));
		cliente.addContent(new Element("field").addContent(json.getJSONObject("contact").getString("name")));
		cliente.addContent(new Element("field").addContent(json.getJSONObject("contact").getString("telephone")));
		cliente.addContent(new Element("field").addContent(json.getJSONObject("contact").getString("electronicMail")));
		cliente.addContent(new Element("field").addContent(json.getJSONObject("contact").getString("note")));		
		
		return cliente;
	}
	
	/**
	 * Each code, whatever its JSON type, goes into its own subpackage as its toString text. An
	 * empty array gives an empty package.
	 */
	private Element getTaxLevelCode(JSONArray json) throws JSONException{
		
		Element taxLevel = new Element("package");
		
		for (int i = 0; i < json.length(); i++) {
			
			Object obj = json.get(i);
			
			Element subpack = new Element("subpackage");
			subpack.addContent(new Element("field").addContent(obj.toString()));
			
			taxLevel.addContent(subpack);
		}
		
		return taxLevel;
	}
	
	/**
	 * Three payment fields: ID and PaymentMeansCode as int text, then the due date as given.
	 */
	private Element getPagos(JSONObject json) throws JSONException{
		
		Element pagos = new Element("package");
		pagos.addContent(new Element("field").addContent(json.getInt("ID") +""));
		pagos.addContent(new Element("field").addContent(json.getInt("PaymentMeansCode") +""));
		pagos.addContent(new Element("field").addContent(json.getString("PaymentDueDate")));		
		
		return pagos;
	}
	
	/**
	 * Writes one subpackage of eight fields per line and adds the line's rounded amounts to the
	 * shared totals.
	 */
	private Element getProductos(JSONArray json) throws JSONException{
		
		Element productos = new Element("package");

		for (int i = 0; i < json.length(); i++) {	
			
			JSONObject obj = json.getJSONObject(i);
			System.out.println(obj.toString());
			
			int cantidad = obj.getInt("InvoicedQuantity");
			String lineExtensionAmount = obj.getString("LineExtensionAmount"); //valor unitario
			String description = obj.getString("description");
			String code = obj.getString("itemCode");
			String price = obj.getString("price");
			
			//impuestos
			double piva=0;
			double viva=0;
			// Stays "7" for lines without taxTotal and becomes "5" when tax data is read.
			String id_asiento_generico="7";
			
			// A missing taxTotal makes getJSONObject throw, and the empty catch keeps the zero
			// defaults. If taxTotal exists but taxAmount is missing, piva is already set while
			// viva stays 0 and the code stays "7".
			try{
				JSONObject tax = obj.getJSONObject("taxTotal");				
				if(tax!=null){
					piva=tax.getDouble("percent");	
					viva=tax.getDouble("taxAmount");
					
					id_asiento_generico="5";
				}
			}catch(JSONException e){}
			
			//descuentos
			double pdescuento=0;
			double vdescuento=0;			
			// AllowanceCharge is optional in the same way; absent, both discount values stay 0.
			try{
				JSONObject desc = obj.getJSONObject("AllowanceCharge");
				if(desc != null){
					pdescuento=desc.getDouble("MultiplierFactorNumeric");
					vdescuento=desc.getDouble("Amount");
				}
			}catch(JSONException e){}
			
			
			Element subpack = new Element("subpackage");
			subpack.addContent(new Element("field").addContent(cantidad+""));			
			subpack.addContent(new Element("field").addContent(lineExtensionAmount));
			subpack.addContent(new Element("field").addContent(description));
			subpack.addContent(new Element("field").addContent(code));
			subpack.addContent(new Element("field").addContent(price));
			// Percentages are written as Java double text, so 19 becomes "19.0".
			subpack.addContent(new Element("field").addContent(piva+""));
			subpack.addContent(new Element("field").addContent(id_asiento_generico));
			subpack.addContent(new Element("field").addContent(pdescuento+""));
			
			//armando totales
			BigDecimal acum_stotal=new BigDecimal(cantidad*(new Double(lineExtensionAmount)));		
			acum_stotal=acum_stotal.setScale(2, RoundingMode.HALF_UP);
			stotal=stotal.add(acum_stotal);
			
			// taxAmount is taken per unit and multiplied by quantity: 3 × 2.375 = 7.125, which
			// rounds to 7.13.
			BigDecimal acum_iva=new BigDecimal(cantidad*viva);
			acum_iva=acum_iva.setScale(2, RoundingMode.HALF_UP);
			iva=iva.add(acum_iva);	
			
			// The discount Amount is also per unit; 3 × 0.5 gives 1.50.
			BigDecimal acum_descuento=new BigDecimal(cantidad*vdescuento);
			acum_descuento=acum_descuento.setScale(2, RoundingMode.HALF_UP);
			vdescuento+=acum_descuento.doubleValue();
			
			descuento=descuento.add(acum_descuento);
			
			// Recomputed on every line, so after the last one it covers all lines. With the
			// example numbers it is 37.50 − 1.50 + 7.13 = 43.13. With no lines it stays the zero
			// set in doPost.
			total=stotal.subtract(descuento).add(iva);
			
			productos.addContent(subpack);
		}
		
		return productos;
	}
	
	/**
	 * Reads the sums left by getProductos in the order subtotal, tax, discount, total. BigDecimal
	 * text keeps two decimals once any line was added, for example "43.13", but is "0" when there
	 * were none.
	 */
	private Element getTotales() throws JSONException{
		
		Element totales = new Element("package");
		
		totales.addContent(new Element("field").addContent(this.stotal+""));
		totales.addContent(new Element("field").addContent(this.iva+""));
		totales.addContent(new Element("field").addContent(this.descuento+""));
		totales.addContent(new Element("field").addContent(this.total+""));
		
		return totales;
	}
	
	public Element getBlankPackage(){
		Element pack = new Element("package");
		
		pack.addContent(new Element("field"));		
		
		return pack;
	}

	@Override
	public void notifyTransactionEvent(NotifyTransactionEvent e) {
		
		System.out.println("notificando en JSONInvoice ...");
		
		synchronized (ret) {
			
			System.out.println("Notificando paquete recibido "+e.getError());
			
			if(e.getError()!=null){
				
				System.out.println("Error notificado: "+e.getError());
				System.out.println("Documento interno: "+e.getInternal_document());  
				response.setHeader("Access-Control-Allow-Origin", "*");
				response.setStatus(401);				
				ret.put("error", e.getError());
				ret.put("internaldocument", e.getInternal_document());
			}else{
				response.setHeader("Access-Control-Allow-Origin", "*");
				response.setStatus(200);				
							 													
				ret.put("qr", e.getQr());
				ret.put("cufe", e.getCufe());
				ret.put("processDate", e.getProcessDate());					
								
				// Builds the path from bd and the internal document, for example bd "demo" and
				// document "FV10" give "/xml/demo/FV10".
				String xml_path="/xml/"+bd+"/"+e.getInternal_document();
				System.out.println("ruta xml: "+xml_path);
				ret.put("xml",xml_path);					
			}
			
			// Called while holding ret's lock, as Object.notify requires; it wakes the thread
			// waiting in awaitReply.
			ret.notify();
		}		
	}
}
