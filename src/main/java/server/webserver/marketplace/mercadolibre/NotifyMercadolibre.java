/*
 * Receives marketplace notifications over HTTP POST and hands each one to a driver class loaded by
 * reflection. doPost answers 200 first, then parses the request body as one JSON object and starts
 * a thread that passes it to process. process builds the driver with its public no-argument
 * constructor and calls the driver's process(JSONObject); every reflection failure is printed and
 * swallowed.
 */
package server.webserver.marketplace.mercadolibre;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Servlet que recibe las notificaciones de mercadolibre y las procesa
 * con el driver en un hilo aparte.
 */
public class NotifyMercadolibre extends HttpServlet implements Runnable{
	/** Identificador de la clase */
	private static final long serialVersionUID = 1L;
	/** Notificacion procesada por el servlet */
	private JSONObject json;
	
	/**
	 * Responde 200 de inmediato, luego lee la notificacion y la procesa
	 * en un hilo aparte.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setStatus(200);
		response.setCharacterEncoding("UTF8");
		PrintWriter out = response.getWriter();
		out.println("<html>");
		out.println("<body>");
		out.println("<t1>Mensaje recibido, retorno 200</t1>");
		out.println("</body>");
		out.println("</html>");
		// Flushing commits the 200 response before the body is read, so the sender sees success
		// even when the body is not valid JSON and the JSONObject constructor throws.
		out.flush();
		
		BufferedReader reader = request.getReader();
		JSONTokener tokener = new JSONTokener(reader);
		final JSONObject notification = new JSONObject(tokener);
		// The field keeps the most recently parsed notification so run can process it; the new
		// thread works on the local final copy instead.
		json = notification;
		System.out.println("llego una notificacion..");
		// One thread per notification, so the request finishes without waiting for the driver;
		// failures inside the thread are only printed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				process(notification);
			}
		}).start();
	}

	/**
	 * Procesando notificaciones con el driver 
	 */
	@Override
	public void run() {
		process(json);
	}

	/**
	 * Procesando la notificacion indicada con el driver
	 * @param notification notificacion a procesar
	 */
	private void process(JSONObject notification) {
		try {
			System.out.println("instanciando driver para procesarla...");
			Class<?> cls = Class.forName("com.mercadolibre.consumers.Notifications");
			Constructor<?> constructor = cls.getConstructor();
			Object driver = constructor.newInstance(); 
			// getDeclaredMethod finds only a method declared on that class itself that takes
			// exactly one JSONObject.
			Method method = cls.getDeclaredMethod("process", JSONObject.class);
			method.invoke(driver, notification);
		} catch (ClassNotFoundException e) {
			System.out.println("Componente de mercadolibre no encontrado");
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			System.out.println("Error, el instanciando componente de mercadolibre");
			e.printStackTrace();
		} catch (SecurityException e) {
			System.out.println("Error, el instanciando componente de mercadolibre");
			e.printStackTrace();
		} catch (InstantiationException e) {
			System.out.println("Error, el instanciando componente de mercadolibre");
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			System.out.println("Error, el instanciando componente de mercadolibre");
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			System.out.println("Error, el instanciando componente de mercadolibre");
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			System.out.println("Error, el instanciando componente de mercadolibre");
			e.printStackTrace();
		}		
	}

}
