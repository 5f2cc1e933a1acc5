package common.misc;

import java.io.IOException;
import java.nio.file.Path;

/**
 * The zip of a stored electronic document: one entry, the file that documentos_electronicos.archivo
 * names, relative to the folder the generators write into.
 */
public class ZipElectronicDocument {

	public static final String BASE = "/home/appuser/ElectronicDocuments/";

	public static byte[] onlyZip(String file) throws IOException {
		return new ZipHandler(Path.of(BASE, file).toString()).getBytes();
	}
}
