package org.python.pydev.pydev_lsp.lic;

import java.nio.charset.Charset;
import java.util.Base64;

/**
 * Decodes the Base64 parts of the licence file.
 */
public final class Base64Coder {

    public static byte[] decode(String s) {
        return Base64.getMimeDecoder().decode(s);
    }

    public static String decodeString(String s, String charsetName) {
        return new String(decode(s), Charset.forName(charsetName));
    }
}
