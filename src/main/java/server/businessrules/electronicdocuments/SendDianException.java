/*
 * A checked exception that stores its message in its own field and returns that field from
 * getMessage. The no-argument form uses a fixed Spanish text about validation errors.
 */
package server.businessrules.electronicdocuments;

/**
 * @category Propagar las excepciones de la DIAN
 */
public class SendDianException extends Exception {

	private static final long serialVersionUID = 1L;
	private String message;
	
	public SendDianException () {
		super();
		this.message = "ERROR, El documento electronico genero errores de validación, por favor contactar con sorte técnico para corregir el problema";	
	}
	
	public SendDianException (String message) {
		super();
		this.message = message;
	}
	
	@Override
	public String getMessage() {
		return this.message;
	}

}
