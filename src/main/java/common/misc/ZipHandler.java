package common.misc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A zip holding one file, under its own name, as DIAN's web service receives documents.
 */
public class ZipHandler {

	private final byte[] zip;

	public ZipHandler(String file) throws IOException {
		File f = new File(file);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(out)) {
			zos.putNextEntry(new ZipEntry(f.getName()));
			zos.write(Files.readAllBytes(f.toPath()));
			zos.closeEntry();
		}
		zip = out.toByteArray();
	}

	/** The zip's bytes. */
	public byte[] getBytes() {
		return zip;
	}

	/** The zip in base64, as the contentFile of the SOAP request. */
	public String getBase64() {
		return Base64.getEncoder().encodeToString(zip);
	}
}
