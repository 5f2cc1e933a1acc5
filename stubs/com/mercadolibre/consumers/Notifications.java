/*
 * Stand-in for the MercadoLibre driver's Notifications, which is outside the project and cannot be
 * had. It holds only what NotifyMercadolibre looks up by reflection: the public no-argument
 * constructor and process(JSONObject), which records the topic and resource of each notification
 * in the log and, one line each, in the file of the setting notifications_file.
 */
package com.mercadolibre.consumers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.json.JSONObject;

import common.misc.log.LogAdmin;
import common.misc.parameters.ParametersMarketPlace;

/**
 * Notificaciones de mercadolibre: registro del topic y el recurso de cada una.
 */
public class Notifications {

	/** Registra la notificacion en el log y en el archivo notifications_file. */
	public void process(JSONObject notification) throws IOException {
		String line = "topic=" + notification.optString("topic") + " resource=" + notification.optString("resource");
		LogAdmin.setMessage("Notificacion de mercadolibre " + line, 1);
		String file = ParametersMarketPlace.getMercadolibreParameter("notifications_file");
		if (file != null) {
			synchronized (Notifications.class) {
				Files.writeString(Path.of(file), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			}
		}
	}
}
