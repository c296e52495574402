// Stand-in for the token library's MSTemplate: the PKCS#10 attributes that ask for a certificate
// template, a PKCS#9 extensionRequest holding the certificate template extension
// (1.3.6.1.4.1.311.20.2) whose value is the template's name.
package kz.gamma.hardware.asn1.cms;

import java.io.IOException;

import kz.gamma.hardware.asn1.ASN1Set;
import kz.gamma.hardware.asn1.x509.X509Name;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;

public class MSTemplate {

    private static final ASN1ObjectIdentifier CERTIFICATE_TEMPLATE = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2");

    public static ASN1Set getASN1Template(String templateDn) throws IOException {
        Extension template = new Extension(CERTIFICATE_TEMPLATE, false, new X509Name(templateDn).getEncoded());
        return new ASN1Set(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                new DERSet(new Extensions(template))));
    }
}
