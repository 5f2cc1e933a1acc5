package server.webserver.marketplace.mercadolibre;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet de retorno OAuth de mercadolibre: entrega el parametro code al driver
 * para generar el token.
 */
public class OAuthMercadolibre extends HttpServlet {
	/** Identificador de la clase */
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String code = request.getParameter("code");
		if (code == null || code.isEmpty()) {
			response.sendError(400, "Falta el parametro code");
			return;
		}
		LoadingMarketPlaceMercadolibre.loadingWithCode(code);
		response.setContentType("text/plain;charset=UTF-8");
		response.getWriter().println("Codigo de mercadolibre recibido");
	}
}
