/*
 * Reads the whole content behind a URI into memory and returns it as a Base64 string.
 */
package com.fenlaza.aria;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {
    /**
     * Returns an empty string when reading fails, because the IOException is only printed;
     * Base64.DEFAULT wraps the output with line breaks.
     */
    public static String fileUriToBase64(Uri uri, ContentResolver contentResolver) {
        String encodedString = "";
        try {
            byte[] bytes = readBytes(uri, contentResolver);
            encodedString = Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return encodedString;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1; try-with-resources closes the
     * stream even when a read throws.
     */
    private static byte[] readBytes(Uri uri, ContentResolver contentResolver) throws IOException {
        try (InputStream inputStream = contentResolver.openInputStream(uri)) {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            return byteBuffer.toByteArray();
        }
    }
}
