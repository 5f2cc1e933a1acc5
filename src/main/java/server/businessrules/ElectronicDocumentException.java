package server.businessrules;

/**
 * An electronic document that cannot be built from the data stored for it.
 */
public class ElectronicDocumentException extends Exception {

	private static final long serialVersionUID = 1L;
	public ElectronicDocumentException(String message, boolean recoverable) {
		super(message);
	}
}
