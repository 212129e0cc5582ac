/*
 * Gzip-compresses a whole byte array in memory.
 */
package com.lorvivan.dicom.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class GZipUtils {

	/**
	 * gzip压缩
	 * @param data 数据
	 * @return 压缩后的数据
	 */
	public static byte[] compress(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the stream writes the gzip trailer, so the bytes are read only after the try
		// block.
		try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
			gzip.write(data);
		}
		return out.toByteArray();
	}
}
