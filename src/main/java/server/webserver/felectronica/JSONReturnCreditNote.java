/*
 * Receives a credit note as JSON, checks the apikey token, and builds a TRANSACTION XML. Its
 * packages hold the header data, the notes, the referenced invoice's party data looked up in the
 * database, the line items, the payment and the totals. It then hands the XML to
 * AuthFElectronica.sendTransaction. doPost registers this servlet as a listener before sending, so
 * notifyTransactionEvent can later fill ret and set the status while doPost waits on ret before
 * writing it out. Per-request state lives in instance fields shared by doPost, the builders and
 * the callback, so doPost is synchronized to serve one request at a time per servlet instance.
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

/**
 * Servlet that turns a JSON credit note into a TRANSACTION XML, sends it through AuthFElectronica,
 * and keeps the HTTP reply open until the outcome reaches notifyTransactionEvent or the wait for it
 * times out.
 */
public class JSONReturnCreditNote extends HttpServlet implements NotifyTransactionListener {

	/**
	 * Response of the request now in doPost; notifyTransactionEvent sets its status and header
	 * before doPost writes the body.
	 */
	private HttpServletResponse response;
	private Element rootElement;
	/**
	 * Set in makeReturnCreditNote and put both in the XML id element and into
	 * AuthFElectronica.setIdmil.
	 */
	private String idmil;
	/**
	 * Reply body for the current request and also the monitor that doPost waits on and
	 * notifyTransactionEvent notifies; a new object replaces it at the start of every doPost.
	 */
	private JSONObject ret;
	
	/**
	 * Database key from the token's bd claim, used for the connection in getTercero and in the xml
	 * path returned on success.
	 */
	private String bd;
	/**
	 * Running sums filled by getProductos and read by getTotales; doPost zeroes them so one
	 * request's lines never add to the next request's totals.
	 */
	private BigDecimal stotal;
	private BigDecimal iva;
	private BigDecimal descuento;
	private BigDecimal total;
	/**
	 * Referenced document number set by getTercero; it stays empty when no row matches or the
	 * query fails.
	 */
	private String rfdocumento;
	private static final long serialVersionUID = 1L;

	protected synchronized void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		this.response = response;
		System.out.println("url request: "+request.getRequestURI());
		
		// The body is parsed before the try, so malformed JSON throws out of doPost instead of
		// becoming a 401 reply, and no listener is registered yet at that point.
		BufferedReader reader = request.getReader();
		JSONTokener tokener = new JSONTokener(reader);
		JSONObject json = new JSONObject(tokener);
		System.out.println("Recibiendo paquete de documento electronico...");
		System.out.println(json.toString());
		System.out.println("------------------------------");
		ret = new JSONObject();
		stotal = BigDecimal.ZERO;
		iva = BigDecimal.ZERO;
		descuento = BigDecimal.ZERO;
		total = BigDecimal.ZERO;
		rfdocumento = "";
		try {
			// Registered before the transaction is sent so this instance receives the outcome event.
			// It is removed in the finally block, whatever ends the request.
			AuthFElectronica.addNotifyTransactionListener(this);
			// The token's claims supply bd and login; token parse and signature errors are
			// answered below with 401 TokenInvalido.
			String apikey = json.getString("apikey");
			Claims claim = AuthFElectronica.validToken(apikey);
			bd = (String)claim.get("bd"); 
			String login = (String)claim.get("login"); 
			// Builds and sends the transaction; a missing JSON key anywhere in the build throws
			// JSONException, which is answered with 401 and the exception message.
			makeReturnCreditNote(bd,login,json);
			// This thread writes the body only after notifyTransactionEvent has filled ret and set
			// the status. The reply may come before the wait, or never: the wait lasts while ret is
			// empty, up to the timeout.
			synchronized(ret) {
				AuthFElectronica.awaitReply(ret, response); // espera la notificacion para retornar
				responseJson(ret);
			}
			System.out.println("data del token: "+bd+" login: "+login);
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
		} catch (NullPointerException e) {
			JSONObject reterror = new JSONObject();
			reterror.put("error", "eror escribiendo la transaccion, el socket estaba cerrado");
			response.setStatus(401);
			responseJson(reterror);
		} finally {
			AuthFElectronica.removeNotifyTransactionListener(this);
		}
		System.out.println("fin doPost");
	}
	
	/**
	 * The status must already be set before this is called, because writing the body can commit
	 * the response; the encoding is set before getWriter so the writer uses UTF-8.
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
	 * Appends packages in a fixed order; their fields carry no names, so position alone
	 * distinguishes them, and inserting or moving a package shifts every package after it.
	 */
	private void makeReturnCreditNote(String bd, String login, JSONObject json) {
		String nnota = json.getString("ID");
		String fecha = json.getString("issueDate");
		String hora = json.getString("issueTime");
		rootElement = new Element("TRANSACTION");
		Element driver = new Element("driver");
		driver.setText("WSFETR003");
		rootElement.addContent(driver);
		Element id = new Element("id");
		// The same id goes into the XML and into AuthFElectronica.setIdmil before sendTransaction
		// is called at the end of this method.
		idmil = "TB"+System.currentTimeMillis();
		id.setText(idmil);
		rootElement.addContent(id);
		AuthFElectronica.setIdmil(idmil);
		//Encabezado
		Element codigo_tipo = new Element("package");
		codigo_tipo.addContent(new Element("field").setText(json.getJSONObject("InvoiceControl").getString("internal_prefix")));
		rootElement.addContent(codigo_tipo);
		
		Element enumero = new Element("package");
		enumero.addContent(new Element("field").setText(nnota));
		rootElement.addContent(enumero);
		
		Element efecha = new Element("package");
		// Date and time share one field, joined by a single space.
		efecha.addContent(new Element("field").setText(fecha+" "+hora));
		rootElement.addContent(efecha);
        		
		String prefijo_factura = json.getJSONObject("InvoiceControl").getString("reference_prefix");
		String numero_factura = json.getString("reference");
        rootElement.addContent(getNote(json.getJSONArray("note")));
        // getTercero must run before the next package is built, since getTercero is what sets
        // rfdocumento; with no matching row, that package gets an empty field.
        rootElement.addContent(getTercero(prefijo_factura,numero_factura));
        Element erfdocumento = new Element("package");
        System.out.println("rfdocumento en get "+rfdocumento);
		erfdocumento.addContent(new Element("field").setText(rfdocumento));
		rootElement.addContent(erfdocumento); // numero de la factura de referencia
		// Blank packages hold the positions of slots that carry no data, keeping the later
		// packages in place.
		rootElement.addContent(getBlankPackage());
		rootElement.addContent(getProductos(json.getJSONArray("invoiceLine")));
		rootElement.addContent(getBlankPackage());
		rootElement.addContent(getPagos(json.getJSONObject("paymentMeans")));
		// getTotales comes after getProductos because getProductos fills the sums it reads.
		rootElement.addContent(getTotales());
		Document doc = new Document();
		doc.addContent(rootElement);
		System.out.println("Escribiendo paquete...");
		AuthFElectronica.sendTransaction(doc);
	}
	
	/**
	 * ID and PaymentMeansCode are read with getInt and written as decimal text; if any of the
	 * three keys is missing, a JSONException propagates to doPost.
	 */
	private Element getPagos(JSONObject json) throws JSONException {
		Element pagos = new Element("package");
		pagos.addContent(new Element("field").addContent(json.getInt("ID")+"")); 
		pagos.addContent(new Element("field").addContent(json.getInt("PaymentMeansCode")+""));
		pagos.addContent(new Element("field").addContent(json.getString("PaymentDueDate")));
		return pagos;
	}
	
	public Element getBlankPackage() {
		Element pack = new Element("package");
		pack.addContent(new Element("field"));
		return pack;
	}
	
	/**
	 * Writes subtotal, tax, discount and total in that order as BigDecimal text with the two-place
	 * scale from getProductos, e.g. 4.50; with no invoice lines each value is 0.
	 */
	private Element getTotales() throws JSONException {
		Element totales = new Element("package");
		totales.addContent(new Element("field").addContent(stotal+""));
		totales.addContent(new Element("field").addContent(iva+""));
		totales.addContent(new Element("field").addContent(descuento+""));
		totales.addContent(new Element("field").addContent(total+""));
		return totales;
	}
	
	/**
	 * Looks up the referenced invoice by prefix and number with the statement keyed SISEL0002 and
	 * uses only the first row: columns 1 to 3 become fields and column 4 goes to rfdocumento.
	 * Database errors are printed, and the package is returned empty or as far as it was built.
	 */
	private Element getTercero(String prefijo_factura, String numero_factura) {
		Element elm = new Element("package");
        try {
			Connection conn = ConnectionsPool.getConnection(bd);
			QueryRunner RQdata = new QueryRunner(bd,"SISEL0002",new String[] {prefijo_factura,numero_factura});
			ResultSet RSdata = RQdata.ejecutarMTSELECT(conn);
			while(RSdata.next()) {
				
				elm.addContent(new Element("field").setText(RSdata.getString(1)));
				elm.addContent(new Element("field").setText(RSdata.getString(2)));
				elm.addContent(new Element("field").setText(RSdata.getString(3)));
				rfdocumento = RSdata.getString(4);
				System.out.println("rfdocumento: "+rfdocumento);
				break;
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
	
	/**
	 * Joins the notes, each followed by ". ", so ["a","b"] gives "a. b. "; an empty array yields a
	 * package with no field at all rather than an empty field.
	 */
	private Element getNote(JSONArray note) {
		int length_notes = note.length();
		String full_note="";
		for(int i=0;i<length_notes;i++) {
			full_note += note.getString(i)+". ";
		}
		
		Element enote = new Element("package");
		if(!full_note.equals("")) {
			Element obs = new Element("field");
			obs.setText(full_note);
			enote.addContent(obs);
		}
		return enote;
	}

	/**
	 * Emits one subpackage per invoice line with eight positional fields and adds each line into
	 * the running totals; the tax and allowance objects are optional, and their values default to
	 * zero.
	 */
	private Element getProductos(JSONArray json) throws JSONException {
		Element productos = new Element("package");
		for(int i=0;i<json.length();i++) {
			JSONObject obj = json.getJSONObject(i);
			System.out.println(obj.toString());
			
			int cantidad = obj.getInt("InvoicedQuantity");
			String lineExtensionAmount = obj.getString("LineExtensionAmount");
			String description = obj.getString("description");
			String code = obj.getString("itemCode");
			String price = obj.getString("price");
			double piva = 0;
			double viva = 0;
			// This becomes 5 when the line's taxTotal yields both percent and taxAmount, and stays
			// 7 otherwise.
			String id_asiento_generico = "7";
			// TaxTotal array no es obligatorio, por lo que no siempre aparece
			try {
				JSONObject tax =  obj.getJSONObject("taxTotal");
				if(tax!=null) {
					piva = tax.getDouble("percent");
					viva = tax.getDouble("taxAmount");
					id_asiento_generico = "5";
				}
			}catch(JSONException ex) {}
			
			// AllowanceCharge array no es obligatorio, por lo que no siempre aparece
			double pdescuento = 0;
			double vdescuento = 0;
			try {
				JSONObject desc =  obj.getJSONObject("AllowanceCharge");
				if(desc!=null) {
					pdescuento = desc.getDouble("MultiplierFactorNumeric");
					vdescuento = desc.getDouble("Amount");
				}
			}catch(JSONException ex) {}
			
			Element subpack = new Element("subpackage");
			
			subpack.addContent(new Element("field").addContent(cantidad+""));
			subpack.addContent(new Element("field").addContent(lineExtensionAmount));
			subpack.addContent(new Element("field").addContent(description));
			subpack.addContent(new Element("field").addContent(code));
			subpack.addContent(new Element("field").addContent(price));
			subpack.addContent(new Element("field").addContent(piva+""));
			subpack.addContent(new Element("field").addContent(id_asiento_generico));
			subpack.addContent(new Element("field").addContent(pdescuento+""));
			
			// Each amount is quantity times the unit value, rounded half up to two places per line
			// before summing; e.g. quantity 3 at 1.5 adds 4.50 to stotal, and a tax of 0.19 adds
			// 0.57 to iva. A non-numeric LineExtensionAmount throws NumberFormatException, which
			// none of doPost's handlers catch.
			BigDecimal acum_stotal = new BigDecimal(cantidad*new Double(lineExtensionAmount));
			acum_stotal = acum_stotal.setScale(2,RoundingMode.HALF_UP);
			stotal = stotal.add(acum_stotal);
			
			BigDecimal acum_iva = new BigDecimal(cantidad*viva);
			acum_iva = acum_iva.setScale(2,RoundingMode.HALF_UP);
			iva = iva.add(acum_iva);
			
			BigDecimal acum_descuento = new BigDecimal(cantidad*vdescuento);
			acum_descuento = acum_descuento.setScale(2,RoundingMode.HALF_UP);
			vdescuento += acum_descuento.doubleValue();
			descuento = descuento.add(acum_descuento);
			
			// Recomputed from the running sums on every line, so after the last line it equals
			// stotal minus descuento plus iva, e.g. 4.50 - 0 + 0.57 = 5.07.
			total = stotal.subtract(descuento).add(iva);

			productos.addContent(subpack);
		}
		return productos;
	}

	/**
	 * Called with the transaction outcome while doPost waits on ret. Holding ret's monitor, it
	 * sets the status and header and fills ret; notify then wakes doPost, which writes ret. An
	 * error event gives 401 with error and internaldocument. Otherwise the reply is 200 with qr,
	 * cude (the event's cufe), processDate and an xml path, e.g. /xml/db1/nc.xml for bd db1 and
	 * note document nc.xml.
	 */
	@Override
	public void notifyTransactionEvent(NotifyTransactionEvent e) {
		//llega la notificacion
		System.out.println("notificando en JSONReturnCreditNote ...");
		synchronized(ret) {
			System.out.println("Notificando paquete recibido "+e.getError());
			if(e.getError()!=null) {
				System.out.print("Error notificado: "+e.getError());
				response.setHeader("Access-Control-Allow-Origin", "*");
		        response.setStatus(401);
		        ret.put("error", e.getError());
		        ret.put("internaldocument", e.getInternal_document());

			}else {
				response.setHeader("Access-Control-Allow-Origin", "*");
				response.setStatus(200);
				ret.put("qr", e.getQr()); 
				ret.put("cude", e.getCufe());
				ret.put("processDate",e.getProcessDate());
				String xml_path = "/xml/"+bd+"/"+e.getNoteDocument();
				System.out.println("ruta xml: "+xml_path);
				ret.put("xml",xml_path);
			}
			ret.notify(); // notifica al hilo que esta dormido en doPost
		}

	}
}
