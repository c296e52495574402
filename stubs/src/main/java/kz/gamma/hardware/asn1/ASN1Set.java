// Stand-in for the token library's ASN1Set: a DER SET, as BouncyCastle encodes it.
package kz.gamma.hardware.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSet;

public class ASN1Set extends DERSet {

    public ASN1Set(ASN1Encodable element) {
        super(element);
    }
}
