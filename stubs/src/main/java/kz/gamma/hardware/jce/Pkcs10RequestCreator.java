// Stand-in for the token library's Pkcs10RequestCreator: the request is built with BouncyCastle's
// ASN.1 classes and signed on the token (CryptoObject) with the key that stays there.
package kz.gamma.hardware.jce;

import java.io.IOException;
import java.security.GeneralSecurityException;

import kz.gamma.hardware.asn1.ASN1Set;
import kz.gamma.hardware.asn1.x509.X509Name;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class Pkcs10RequestCreator {

    private final X509Name subject;
    private final JCEPrivateKey privateKey;
    private final JCEPublicKey publicKey;
    private final ASN1Set attributes;
    private final CryptoObject token;
    private final String signID;

    /**
     * hashID names the digest that signID's signature is made with; the token has one, GOST 34.11.
     */
    public Pkcs10RequestCreator(X509Name subject, JCEPrivateKey privateKey, JCEPublicKey publicKey,
                                ASN1Set attributes, CryptoObject token, String signID, String hashID) {
        this.subject = subject;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.attributes = attributes;
        this.token = token;
        this.signID = signID;
    }

    /**
     * The DER PKCS#10 request.
     */
    public byte[] createPkcs10() throws IOException, GeneralSecurityException {
        CertificationRequestInfo info = new CertificationRequestInfo(subject,
                SubjectPublicKeyInfo.getInstance(publicKey.getKey().getEncoded()), attributes);
        byte[] signature = token.sign(privateKey, info.getEncoded(ASN1Encoding.DER));
        return new CertificationRequest(info, new AlgorithmIdentifier(new ASN1ObjectIdentifier(signID)),
                new DERBitString(signature)).getEncoded(ASN1Encoding.DER);
    }
}
