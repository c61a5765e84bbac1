package es.bralera.loginModule.client;

import java.io.IOException;
import java.util.Base64;

/**
 * Codificación Base64 con el alfabeto seguro para URL, apta para el valor de una cookie.
 */
public class Base64Utils
{
    public static String tob64(byte[] data)
    {
        // Padding is dropped; the URL decoder accepts unpadded text, so the output round-trips.
        // One byte encodes to two characters.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    public static byte[] fromb64(String text) throws IOException
    {
        try {
            return Base64.getUrlDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            // Malformed text is reported as IOException.
            throw new IOException("Wrong base64 data: " + e.getMessage());
        }
    }
}
