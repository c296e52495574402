// Stand-in for the token library's UtilCM helpers, written from their callers.
package kz.gamma.hardware.util;

import org.bouncycastle.asn1.x509.Certificate;

public class UtilCM {

    /**
     * The token keeps each of the two parts (coordinates) of a public key byte-reversed; this
     * reverses each part of the bytes after offset, giving the other order.
     */
    public static byte[] reverseParts(byte[] data, int offset) {
        byte[] result = data.clone();
        int part = (data.length - offset) / 2;
        for (int start = offset; start < data.length; start += part) {
            for (int i = 0; i < part; i++) {
                result[start + i] = data[start + part - 1 - i];
            }
        }
        return result;
    }

    /**
     * The blob itself when it is a DER X.509 certificate, else null.
     */
    public static byte[] getCertificateBlob(byte[] blob) {
        try {
            Certificate.getInstance(blob);
            return blob;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
