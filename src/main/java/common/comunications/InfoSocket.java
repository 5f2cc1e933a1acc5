package common.comunications;

import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the transaction server knows of each client socket: the database that the client named
 * when it connected.
 */
public class InfoSocket {

	private static final Map<SocketChannel, String> databases = new ConcurrentHashMap<>();

	public static void setBd(SocketChannel sock, String bd) {
		databases.put(sock, bd);
	}

	public static String getBd(SocketChannel sock) {
		return databases.get(sock);
	}

	public static void remove(SocketChannel sock) {
		databases.remove(sock);
	}
}
