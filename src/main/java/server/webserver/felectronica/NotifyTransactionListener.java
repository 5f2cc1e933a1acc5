/*
 * Callback through which a sent transaction's outcome reaches a waiting listener.
 */
package server.webserver.felectronica;

public interface NotifyTransactionListener {
	public void notifyTransactionEvent(NotifyTransactionEvent e);
}
