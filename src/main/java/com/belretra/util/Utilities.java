package com.belretra.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utilidades de uso general.
 *
 */
public class Utilities {

	/**
	 * Lee el stream completo y lo deja en un ByteArrayOutputStream.
	 * 
	 * @param in stream a leer, por ejemplo el cuerpo de una respuesta HTTP
	 * @return bytes leidos del stream
	 */
	public static ByteArrayOutputStream streamToBaos(InputStream in) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int leidos;
		try {
			// read returns -1 only at end of stream. Any other count, including 0, is copied.
			while ((leidos = in.read(buffer)) != -1) {
				baos.write(buffer, 0, leidos);
			}
		} finally {
			// Closes the caller's stream even when reading fails.
			in.close();
		}
		return baos;
	}
}
