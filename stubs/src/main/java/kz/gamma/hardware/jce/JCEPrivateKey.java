// Stand-in for the token library's private key handle: a named key on the token; only the token
// (CryptoObject) signs with it.
package kz.gamma.hardware.jce;

import java.security.PrivateKey;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

public class JCEPrivateKey {

    private final String name;
    private final PrivateKey key;

    JCEPrivateKey(String name, PrivateKey key) {
        this.name = name;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public String getAlgId() {
        return PrivateKeyInfo.getInstance(key.getEncoded()).getPrivateKeyAlgorithm().getAlgorithm().getId();
    }

    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    PrivateKey getKey() {
        return key;
    }
}
