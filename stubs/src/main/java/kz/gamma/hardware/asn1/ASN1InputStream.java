// Stand-in for the token library's ASN1InputStream: BouncyCastle's reads the DER objects.
package kz.gamma.hardware.asn1;

public class ASN1InputStream extends org.bouncycastle.asn1.ASN1InputStream {

    public ASN1InputStream(byte[] input) {
        super(input);
    }
}
