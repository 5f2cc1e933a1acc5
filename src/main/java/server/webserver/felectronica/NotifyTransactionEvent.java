/*
 * Carries the outcome of a sent transaction to listeners. The three-argument constructor builds a
 * failure with an error text and an internal document; the seven-argument constructor builds a
 * success with consecutive, document, cufe, QR and process date. A non-null getError marks a
 * failure: the success fields are null on a failure event, and error is null on a success event.
 */
package server.webserver.felectronica;

import java.util.EventObject;

public class NotifyTransactionEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private String internal_document;
	private String error;
	private String consecutive;
	private String cufe;
	private String qr;
	private String notedocument;
	private String processDate;
	
	public NotifyTransactionEvent(Object source, String error, String internal_document) {
		super(source);
		this.error = error;
		this.internal_document = internal_document;
	}

	/**
	 * The argument order differs from the field order, with the note document before cufe and qr,
	 * so callers must match the positions exactly.
	 */
	public NotifyTransactionEvent(Object source, String consecutive, String internal_document, String notedocument, String cufe, String qr, String processDate) {
		super(source);
		this.consecutive = consecutive;
		this.internal_document = internal_document;
		this.cufe = cufe;
		this.qr = qr;
		this.notedocument = notedocument;
		this.processDate = processDate;
	}

	public String getProcessDate() {
		return processDate;
	}
	
	public String getNoteDocument() {
		return notedocument;
	}
	
	public String getCufe() {
		return cufe;
	}

	public String getQr() {
		return qr;
	}
	
	public String getInternal_document() {
		return internal_document;
	}

	public void setInternal_document(String internal_document) {
		this.internal_document = internal_document;
	}

	public String getError() {
		return error;
	}

	public String getConsecutive() {
		return consecutive;
	}

	public void setConsecutive(String consecutive) {
		this.consecutive = consecutive;
	}
}
