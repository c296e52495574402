// Stand-in for the token library's JCEKeyPair: one key on the token and its certificate, if any.
package kz.gamma.hardware.jce;

public class JCEKeyPair {

    private final JCEPrivateKey privateKey;
    private final JCEPublicKey publicKey;
    private final byte[] certBlob;

    JCEKeyPair(JCEPrivateKey privateKey, JCEPublicKey publicKey, byte[] certBlob) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.certBlob = certBlob;
    }

    public JCEPrivateKey getPrivateKey() {
        return privateKey;
    }

    public JCEPublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * The certificate as stored on the token (plain or gzip-compressed), or null.
     */
    public byte[] getCertBlob() {
        return certBlob;
    }
}
