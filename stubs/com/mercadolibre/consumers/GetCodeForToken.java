/*
 * Stand-in for the MercadoLibre driver's GetCodeForToken, which is outside the project and cannot
 * be had. It holds only what LoadingMarketPlaceMercadolibre looks up by reflection: the public
 * no-argument constructor, getCode() and getTokenOAuth(String). There is no MercadoLibre here to
 * trade the code with, so the code received is kept as the token, in the file of the setting
 * token_file.
 */
package com.mercadolibre.consumers;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import common.misc.log.LogAdmin;
import common.misc.parameters.ParametersMarketPlace;

/**
 * Token OAuth de mercadolibre: direccion de autorizacion y token por codigo.
 */
public class GetCodeForToken {

	/** Registra la direccion donde el usuario autoriza la aplicacion (auth_url, client_id, redirect_uri). */
	public void getCode() {
		String url = ParametersMarketPlace.getMercadolibreParameter("auth_url") + "?response_type=code&client_id="
				+ URLEncoder.encode(ParametersMarketPlace.getMercadolibreParameter("client_id"), StandardCharsets.UTF_8)
				+ "&redirect_uri="
				+ URLEncoder.encode(ParametersMarketPlace.getMercadolibreParameter("redirect_uri"), StandardCharsets.UTF_8);
		LogAdmin.setMessage("Autorice la aplicacion de mercadolibre en " + url, 1);
	}

	/** Guarda el token del codigo recibido en el archivo token_file. */
	public void getTokenOAuth(String code) throws IOException {
		String file = ParametersMarketPlace.getMercadolibreParameter("token_file");
		Files.writeString(Path.of(file), code);
		LogAdmin.setMessage("Token de mercadolibre guardado en " + file, 1);
	}
}
