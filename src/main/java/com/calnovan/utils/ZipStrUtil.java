/*
 * Compresses a string into an in-memory GZIP byte array and restores it, each method undoing the
 * other; both declare IOException, and input that is not valid GZIP makes the restore throw it.
 */
package com.calnovan.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 字符串压缩: GZIP of the string's UTF-8 bytes, the form the websocket's binary frames carry.
 */
public class ZipStrUtil {

    public static byte[] compressToBytes(String str) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(str.getBytes(StandardCharsets.UTF_8));
        }
        // The try block has already closed the GZIP stream here, which writes its final block and
        // trailer; reading the bytes before that would truncate them.
        return out.toByteArray();
    }

    public static String unCompressFromBytes(byte[] bytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPInputStream gunzip = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = gunzip.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
