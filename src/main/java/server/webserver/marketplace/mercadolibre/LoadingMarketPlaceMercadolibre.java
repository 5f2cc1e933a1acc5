package server.webserver.marketplace.mercadolibre;

import common.misc.parameters.ParametersMarketPlace;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Clase para cargar el driver de mercadolibre por reflexion
 *
 */
public class LoadingMarketPlaceMercadolibre {
	
	/**
	 * Generando token inicial con mercadolibre sin codigo
	 */
	public static void loadingWithOutCode(){
		loading("getCode", null);
	}
	
	/**
	 * Generando token con el codigo recibido
	 * @param code codigo de autorizacion
	 */
	public static void loadingWithCode(String code){
		loading("getTokenOAuth", code);
	}
	
	/**
	 * Instanciar el driver de mercadolibre e invocar el metodo indicado
	 * @param methodName nombre del metodo a invocar
	 * @param argument argumento del metodo, o null si no recibe ninguno
	 */
	private static void loading(String methodName, String argument){
		try {
			Class<?> cls = Class.forName("com.mercadolibre.consumers.GetCodeForToken");
			Constructor<?> constructor = cls.getConstructor();
			Object driver = constructor.newInstance(); 
			Method targetMethod = null;
			if(argument!=null){
				targetMethod = cls.getDeclaredMethod(methodName, String.class); 
				targetMethod.invoke(driver, argument);
			}else{
				targetMethod = cls.getDeclaredMethod(methodName);
				targetMethod.invoke(driver); 
			}
			String url_token_mercadolibre = ParametersMarketPlace.getMercadolibreParameter("mercadolibre_token_url");
			if(url_token_mercadolibre!=null){
				System.out.println("Generando tokenoauth de mercadolibre");
			}else{
				System.out.println("Error, no se encuentran parametrizadas la url de la plataforma\nmercadolibre en el archivo de configuración");
			}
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
