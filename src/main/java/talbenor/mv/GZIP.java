/*
 * Encodes a string as UTF-8, gzips it and Base64-encodes the result with no line breaks;
 * unCompress reverses those three steps in the opposite order, so its input must be NO_WRAP-style
 * Base64 of gzip data.
 */
package talbenor.mv;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzips text to Base64 and back.
 */
public class GZIP {
    public static String compress(String data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the gzip stream at the end of this block writes the gzip trailer, so out must
        // only be read after the block ends.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static String unCompress(String data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPInputStream gunzip = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.NO_WRAP)))) {
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the gzip data, which ends the loop.
            while ((n = gunzip.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
