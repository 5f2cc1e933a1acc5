package common.misc.log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The server log: one line per message on standard output, level 1 for information and 2 for
 * errors.
 */
public class LogAdmin {

	public static void setMessage(String message, int level) {
		String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
		System.out.println(time + (level > 1 ? " ERROR " : " INFO ") + message);
	}
}
