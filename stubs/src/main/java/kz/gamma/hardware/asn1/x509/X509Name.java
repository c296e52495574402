// Stand-in for the token library's X509Name: BouncyCastle's X509Name parses and prints the names.
package kz.gamma.hardware.asn1.x509;

import org.bouncycastle.asn1.ASN1Sequence;

public class X509Name extends org.bouncycastle.asn1.x509.X509Name {

    public X509Name(String dn) {
        super(dn);
    }

    public X509Name(ASN1Sequence sequence) {
        super(sequence);
    }
}
