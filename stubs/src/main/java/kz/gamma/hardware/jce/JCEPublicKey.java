// Stand-in for the token library's public key of a key on the token.
package kz.gamma.hardware.jce;

import java.io.IOException;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class JCEPublicKey {

    private final PublicKey key;

    JCEPublicKey(PublicKey key) {
        this.key = key;
    }

    /**
     * The raw key as the token keeps it: the two coordinates, each byte-reversed, as a GOST
     * 34.10-2001 key is encoded.
     */
    public byte[] getpKey() throws IOException {
        return ASN1OctetString.getInstance(SubjectPublicKeyInfo.getInstance(key.getEncoded()).parsePublicKey()).getOctets();
    }

    PublicKey getKey() {
        return key;
    }
}
