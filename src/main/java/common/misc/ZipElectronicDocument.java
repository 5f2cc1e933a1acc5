package common.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The zip of a stored electronic document: one entry, the file that documentos_electronicos.archivo
 * names, relative to the folder the generators write into.
 */
public class ZipElectronicDocument {

	public static final String BASE = "/home/appuser/ElectronicDocuments/";

	public static byte[] onlyZip(String file) throws IOException {
		Path path = Path.of(BASE, file);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry(path.getFileName().toString()));
			zip.write(Files.readAllBytes(path));
			zip.closeEntry();
		}
		return out.toByteArray();
	}
}
