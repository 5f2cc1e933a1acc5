package common.misc.parameters;

import common.misc.settings.ServerConfigFileHandler;

/**
 * The MercadoLibre settings: the attributes of the {@code mercadolibre} element of the settings
 * file (see conf/server.xml).
 */
public class ParametersMarketPlace {

	/** The MercadoLibre setting name, or null when it is not set. */
	public static String getMercadolibreParameter(String name) {
		return ServerConfigFileHandler.getParameter("mercadolibre", name);
	}
}
