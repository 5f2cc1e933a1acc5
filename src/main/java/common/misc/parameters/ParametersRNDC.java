package common.misc.parameters;

import common.misc.settings.ServerConfigFileHandler;

/**
 * The access to the RNDC web service, from the {@code <rndc url="" action="" username="" password=""/>}
 * element of the settings file.
 */
public class ParametersRNDC {

	public static String getUrl() {
		return ServerConfigFileHandler.getParameter("rndc", "url");
	}

	public static String getAction() {
		return ServerConfigFileHandler.getParameter("rndc", "action");
	}

	public static String getUsername() {
		return ServerConfigFileHandler.getParameter("rndc", "username");
	}

	public static String getPassword() {
		return ServerConfigFileHandler.getParameter("rndc", "password");
	}
}
