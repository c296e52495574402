/*
 * Connects a hardware token library to callers that exchange only strings: it lists card readers,
 * creates PKCS#10 requests for new or existing keys, and installs, checks, lists and deletes
 * certificates on a token. Each token method follows the same path: it puts "reader" and
 * "algorithm" into a map, gets a CryptoObject from it, checks the password, then walks the key
 * list and matches keys by their private key name. No exception escapes these methods; every
 * failure becomes a returned string starting with "[ERROR:". Multi-row results join columns with
 * CryptoApplet.COLUMN_SEPARATOR and rows with CryptoApplet.ROW_SEPARATOR, and the trailing row
 * separator is removed.
 */
package kz.selvarel.gamma;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import kz.gamma.hardware.asn1.ASN1InputStream;
import kz.gamma.hardware.asn1.ASN1Set;
import kz.gamma.hardware.asn1.cms.MSTemplate;
import kz.gamma.hardware.asn1.x509.X509CertificateStructure;
import kz.gamma.hardware.asn1.x509.X509Name;
import kz.gamma.hardware.core.archive.GzipArchiver;
import kz.gamma.hardware.crypto.DeviceList;
import kz.gamma.hardware.crypto.params.DeviceParameter;
import kz.gamma.hardware.jce.CryptoObject;
import kz.gamma.hardware.jce.JCEKeyPair;
import kz.gamma.hardware.jce.Pkcs10RequestCreator;
import kz.gamma.hardware.util.UtilCM;
import kz.gamma.hardware.util.encoders.Base64;

public class CryptoUtil {

    /**
     * Created on the first getInstance call and reused afterwards; it holds no other state, so
     * every call works only on its own arguments.
     */
    private static CryptoUtil instance;

    public static CryptoUtil getInstance() {
        if(instance == null)
            instance = new CryptoUtil();
        return instance;
    }

    /**
     * Turns the two reader names held in CryptoApplet constants into display labels; any other
     * name, including null, is returned unchanged.
     */
    private String getNormalName(String name) {
        if (CryptoApplet.D_ETOKEN.equals(name))
            return "e-Token";
        else if (CryptoApplet.D_KAZTOKEN.equals(name)) {
            return "KAZToken";
        }

        return name;
    }

    /**
     * Builds one row per device as raw reader name, column separator, display label, so a caller
     * can show the label and send back the raw name as the reader argument of the other methods.
     * With no devices it returns an empty string.
     */
    public String getReaders() {
        StringBuilder result = new StringBuilder();
        Iterator i = DeviceList.listOfDevices("").iterator();
        while (i.hasNext()) {
            DeviceParameter devParam = (DeviceParameter) i.next();
            result.append(devParam.getReaderName()).append(CryptoApplet.COLUMN_SEPARATOR);
            result.append(getNormalName(devParam.getReaderName()));
            result.append(CryptoApplet.ROW_SEPARATOR);
        }
        // Each loop pass appends a row separator, so the last one is cut off; the length check
        // keeps the delete from using a negative start on an empty builder.
        if (result.length() > 0)
            result.delete(result.length() - CryptoApplet.ROW_SEPARATOR.length(), result.length());

        System.out.println(result);
        return result.toString();
    }

    /**
     * The pattern yields a 15-digit string of two-digit year, month, day, hour, minute and second,
     * then three-digit milliseconds. Two calls in the same millisecond return the same name.
     */
    public String generateName() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmmssSSS");
        String name = simpleDateFormat.format(new Date());
        System.out.println("generateName = " + name);
        return name;
    }

    /**
     * Reuses a key named keyName that has no certificate yet, or creates one under that name, then
     * signs a PKCS#10 request with it. A key with that name that already has a certificate is
     * refused rather than replaced.
     */
    public String createPkcs10(String reader, String algId, String keyName, String dn, String oldPass) {
        System.out.println("createPkcs10 = " + reader + ", " + algId + ", " + keyName + ", " + dn);

        try {

            Map params = new TreeMap();
            params.put("reader", reader);
            params.put("algorithm", algId);

            CryptoObject o = CryptoObject.getInstance(params);
            try {
                // The password is checked before any key is read, so a wrong password returns its
                // own message instead of the generic one from the outer catch.
                o.checkPassword(oldPass);
            } catch (Exception e) {
                return "[ERROR: Неверный пароль для ключевого носителя!";
            }
            String serialNumber = o.getSerialNumber();
            System.out.println(serialNumber);

            JCEKeyPair kp = null;
            // Only the first key in enumeration order whose private key name equals keyName is
            // considered, because the loop either returns or breaks at that point.
            Enumeration en = o.getKeyList(oldPass);
            while (en.hasMoreElements()) {
                JCEKeyPair keyPair = (JCEKeyPair) en.nextElement();
                if (keyPair.getPrivateKey().getName().equals(keyName)) {
                    if (keyPair.getCertBlob() != null) {
                        return "[ERROR: Для выбранного ключа уже установлен сертификат!";
                    } else {
                        kp = keyPair;
                        break;
                    }
                }
            }

            if (kp == null) {
                System.out.println("cretaing key with uid = " + keyName);
                // This runs when no key with the name was found, so a request is always backed by
                // a key stored on the token.
                kp = o.createKey(1, keyName, oldPass);
            }

            byte[] key = kp.getPublicKey().getpKey();

            // The public key bytes get the same reverseParts transform here as in both
            // getCertificates methods, so the Base64 string returned now matches the one listed
            // once a certificate is installed.
            key = UtilCM.reverseParts(key, 0);
            String publicKey = new String(Base64.encode(key));

            String signID = "1.2.398.3.10.1.1.1.1";
            String hashID = "1.2.398.3.10.1.1.1.2";

            X509Name subjectName = new X509Name(dn);
            // The request attributes come from a fixed template name, whatever dn or algId the
            // caller passes.
            ASN1Set attributes = MSTemplate.getASN1Template("CN=GOST_RAUTIL_USER_1Y,O=Template,C=KZ");
            Pkcs10RequestCreator pkcs10 = new Pkcs10RequestCreator(subjectName, kp.getPrivateKey(),
                    kp.getPublicKey(), attributes, o, signID, hashID);
            byte[] bResult = pkcs10.createPkcs10();

            System.out.println("PKCS10");
            System.out.println(new String(Base64.encode(bResult)));

            // Builds six '|'-joined fields: request Base64, reader, dn, keyName, public key Base64
            // and token serial number. Fields are not escaped, so a '|' inside dn or keyName moves
            // every later field for a caller that splits on '|'.
            StringBuilder keyData = new StringBuilder();
            keyData.append(new String(Base64.encode(bResult)));
            keyData.append('|').append(reader);
            keyData.append('|').append(dn);
            keyData.append('|').append(keyName).append('|').append(publicKey);
            keyData.append('|').append(serialNumber);

            return keyData.toString();
        } catch (Exception e) {
            return "[ERROR: Ошибка при работе с ключевым носителем!";
        }
    }

    /**
     * Installs a Base64 certificate onto the key named keyName, only when that key has no
     * certificate yet. It returns a success message, a wrong-password, already-installed or
     * key-not-found message, or the generic error.
     */
    public String saveCertificate(String certificate, String reader,
                                  String algorithm, String keyName, String oldPass) {
        System.out.println("saveCertificate = " + reader + ", " + algorithm + ", " + keyName + ", " + certificate);
        try {
            Map params = new TreeMap();
            params.put("reader", reader);
            params.put("algorithm", algorithm);

            CryptoObject o = CryptoObject.getInstance(params);
            try {
                o.checkPassword(oldPass);
            } catch (Exception e) {
                return "[ERROR: Неверный пароль для ключевого носителя!";
            }

            Enumeration en = o.getKeyList(oldPass);
            while (en.hasMoreElements()) {
                JCEKeyPair keyPair = (JCEKeyPair) en.nextElement();
                if (keyPair.getPrivateKey().getName().equals(keyName)) {
                    if (keyPair.getCertBlob() != null) {
                        return "[ERROR: Для выбранного ключа уже установлен сертификат!";
                    } else {
                        // The decoded bytes go through getCertificateBlob, and the result is what
                        // gets parsed and written to the token.
                        byte[] content = Base64.decode(certificate);
                        byte[] blob = UtilCM.getCertificateBlob(content);

                        // Parsing happens before setCertificate, so bytes that do not parse as
                        // X.509 throw into the outer catch and nothing is written to the token.
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        X509Certificate x509 = (X509Certificate) cf
                                .generateCertificate(new ByteArrayInputStream(blob));

                        o.setCertificate(blob, keyPair.getPrivateKey());

                        StringBuilder sbInfo = new StringBuilder();
                        sbInfo.append("Сертификат ").append(x509.getSubjectDN()).append(" успешно установлен");

                        System.out.println(sbInfo.toString());

                        // The subject DN built above is only printed; the caller gets a fixed
                        // message.
                        return "Сертификат успешно установлен!";
                    }
                }
            }

            return "[ERROR: Не обнаружен закрытый ключ на носителе!";

        } catch (Exception e) {
            return "[ERROR: Ошибка при работе с ключевым носителем!";
        }
    }

    /**
     * Returns the strings "true" or "false" for the first key named keyName, depending on whether
     * it holds a certificate blob, rather than a boolean.
     */
    public String haveCertificate(String reader, String algorithm, String keyName, String oldPass) {
        System.out.println("haveCertificate = " + reader + ", " + algorithm + ", " + keyName);
        try {
            Map params = new TreeMap();
            params.put("reader", reader);
            params.put("algorithm", algorithm);

            CryptoObject o = CryptoObject.getInstance(params);
            try {
                o.checkPassword(oldPass);
            } catch (Exception e) {
                return "[ERROR: Неверный пароль для ключевого носителя!";
            }

            Enumeration en = o.getKeyList(oldPass);
            while (en.hasMoreElements()) {
                JCEKeyPair keyPair = (JCEKeyPair) en.nextElement();
                if (keyPair.getPrivateKey().getName().equals(keyName)) {
                    if (keyPair.getCertBlob() != null) {
                        return "true";
                    } else {
                        return "false";
                    }
                }
            }

            return "[ERROR: Не обнаружен закрытый ключ на носителе!";

        } catch (Exception e) {
            return "[ERROR: Ошибка при работе с ключевым носителем!";
        }
    }

    /**
     * Lists every key that holds a certificate, one row each with eight columns: key name, algId,
     * algorithm, certificate Base64, public key Base64, subject DN, a display label, and an empty
     * last column, because the label is followed by a column separator too. Keys without a
     * certificate are skipped.
     */
    public String getCertificates(String reader, String algorithm, String oldPass) {
        System.out.println("getCertificates = " + reader + ", " + algorithm);
        StringBuilder result = new StringBuilder();
        try {
            Map params = new TreeMap();
            params.put("reader", reader);
            params.put("algorithm", algorithm);

            CryptoObject o = CryptoObject.getInstance(params);
            try {
                o.checkPassword(oldPass);
            } catch (Exception e) {
                return "[ERROR: Неверный пароль для ключевого носителя!";
            }

            Enumeration en = o.getKeyList(oldPass);
            while (en.hasMoreElements()) {
                JCEKeyPair keyPair = (JCEKeyPair) en.nextElement();

                if (keyPair.getCertBlob() != null) {

                    byte dataBlob[] = keyPair.getCertBlob();
                    // a blob that is not a plain certificate is stored gzip-compressed
                    // A null result from getCertificateBlob is taken to mean the stored blob is
                    // not a plain certificate, so it is gunzipped before being Base64-encoded and
                    // parsed; a non-null result leaves dataBlob as it was stored.
                    if (UtilCM.getCertificateBlob(dataBlob) == null) {
                        GzipArchiver archiver = new GzipArchiver();
                        dataBlob = archiver.ungzip(dataBlob);
                    }

                    String cert = new String(Base64.encode(dataBlob));
                    result.append(keyPair.getPrivateKey().getName()).append(CryptoApplet.COLUMN_SEPARATOR);
                    result.append(keyPair.getPrivateKey().getAlgId()).append(CryptoApplet.COLUMN_SEPARATOR);
                    result.append(keyPair.getPrivateKey().getAlgorithm()).append(CryptoApplet.COLUMN_SEPARATOR);
                    result.append(cert).append(CryptoApplet.COLUMN_SEPARATOR);

                    byte[] key = keyPair.getPublicKey().getpKey();
                    key = UtilCM.reverseParts(key, 0);

                    String publicKey = new String(Base64.encode(key));

                    result.append(publicKey).append(CryptoApplet.COLUMN_SEPARATOR);

                    // The certificate is read again from the possibly ungzipped bytes to get the
                    // subject and the end of its validity.
                    ASN1InputStream s = new ASN1InputStream(dataBlob);
                    X509CertificateStructure cs = X509CertificateStructure.getInstance(s.readObject());

                    // The same DN rendering is used in deleteCertificate, so a subject string
                    // returned here can be passed back there as uid.
                    String subjectName = cs.getSubject().toString(true, X509Name.DefaultSymbols);
                    result.append(subjectName).append(CryptoApplet.COLUMN_SEPARATOR);
                    Date d = cs.getEndDate().getDate();
                    // Uppercasing then splitting on commas gives uppercase values, and a value
                    // that itself holds a comma is cut at it. For
                    // "CN=USER,SERIALNUMBER=IIN1,GIVENNAME=X" the label becomes "IIN1, USER X
                    // (dd.MM.yyyy)"; without GIVENNAME it is "IIN1, USER (...)".
                    String[] attrs = subjectName.toUpperCase().split(",");
                    String cn = "";
                    String gn = "";
                    String sn = "";
                    for (int i = 0; i < attrs.length; i++) {
                        if (attrs[i].startsWith("CN=")) {
                            // The substring offsets 3, 10 and 13 are the lengths of "CN=",
                            // "GIVENNAME=" and "SERIALNUMBER=", so only the value is kept. If an
                            // attribute appears twice, the last one wins.
                            cn = attrs[i].substring(3);
                        } else if (attrs[i].startsWith("GIVENNAME=")) {
                            gn = attrs[i].substring(10);
                        } else if (attrs[i].startsWith("SERIALNUMBER=")) {
                            sn = attrs[i].substring(13);
                        }
                    }

                    result.append(sn).append(", ").append(cn);
                    if (gn.length() > 0) {
                        result.append(" ").append(gn);
                    }
                    // The date in brackets is the certificate's end date in day.month.year form.
                    result.append(" (").append(new SimpleDateFormat("dd.MM.yyyy").format(d)).append(")").
                            append(CryptoApplet.COLUMN_SEPARATOR);

                    s.close();

                    result.append(CryptoApplet.ROW_SEPARATOR);
                    System.out.println(result.toString());
                }
            }

            // An empty builder means no key had a certificate, which gives an error rather than an
            // empty string.
            if (result.length() > 0) {
                result.delete(result.length() - CryptoApplet.ROW_SEPARATOR.length(), result.length());
                return result.toString();
            }

            return "[ERROR: Сертификаты на носителе не обнаружены!";

        } catch (Exception e) {
            return "[ERROR: Ошибка при работе с ключевым носителем!";
        }
    }

    /**
     * Returns the same eight-column rows as the overload above, but only for certificates whose
     * rendered subject contains "IIN" followed by iin. This is a substring test: iin "12" also
     * matches a subject holding "IIN123", and an empty iin matches any subject containing "IIN".
     */
    public String getCertificates(String reader, String algorithm, String oldPass, String iin) {
        System.out.println("getCertificates = " + reader + ", " + algorithm + ", " + iin);
        StringBuilder result = new StringBuilder();
        try {
            Map params = new TreeMap();
            params.put("reader", reader);
            params.put("algorithm", algorithm);

            CryptoObject o = CryptoObject.getInstance(params);
            try {
                o.checkPassword(oldPass);
            } catch (Exception e) {
                return "[ERROR: Неверный пароль для ключевого носителя!";
            }

            Enumeration en = o.getKeyList(oldPass);
            while (en.hasMoreElements()) {
                JCEKeyPair keyPair = (JCEKeyPair) en.nextElement();

                if (keyPair.getCertBlob() != null) {

                    byte dataBlob[] = keyPair.getCertBlob();
                    if (UtilCM.getCertificateBlob(dataBlob) == null) {
                        GzipArchiver archiver = new GzipArchiver();
                        dataBlob = archiver.ungzip(dataBlob);
                    }

                    String cert = new String(Base64.encode(dataBlob));

                    ASN1InputStream s = new ASN1InputStream(dataBlob);
                    X509CertificateStructure cs = X509CertificateStructure.getInstance(s.readObject());

                    String subjectName = cs.getSubject().toString(true, X509Name.DefaultSymbols);
                    // The stream is closed before the filter, so it is closed for both matching
                    // and skipped certificates.
                    s.close();
                    if (subjectName.contains("IIN" + iin)) {
                        result.append(keyPair.getPrivateKey().getName()).append(CryptoApplet.COLUMN_SEPARATOR);
                        result.append(keyPair.getPrivateKey().getAlgId()).append(CryptoApplet.COLUMN_SEPARATOR);
                        result.append(keyPair.getPrivateKey().getAlgorithm()).append(CryptoApplet.COLUMN_SEPARATOR);
                        result.append(cert).append(CryptoApplet.COLUMN_SEPARATOR);

                        byte[] key = keyPair.getPublicKey().getpKey();
                        key = UtilCM.reverseParts(key, 0);

                        String publicKey = new String(Base64.encode(key));

                        result.append(publicKey).append(CryptoApplet.COLUMN_SEPARATOR);
                        result.append(subjectName).append(CryptoApplet.COLUMN_SEPARATOR);
                        Date d = cs.getEndDate().getDate();
                        String[] attrs = subjectName.toUpperCase().split(",");
                        String cn = "";
                        String gn = "";
                        String sn = "";
                        for (int i = 0; i < attrs.length; i++) {
                            if (attrs[i].startsWith("CN=")) {
                                cn = attrs[i].substring(3);
                            } else if (attrs[i].startsWith("GIVENNAME=")) {
                                gn = attrs[i].substring(10);
                            } else if (attrs[i].startsWith("SERIALNUMBER=")) {
                                sn = attrs[i].substring(13);
                            }
                        }

                        result.append(sn).append(", ").append(cn);
                        if (gn.length() > 0) {
                            result.append(" ").append(gn);
                        }
                        result.append(" (").append(new SimpleDateFormat("dd.MM.yyyy").format(d)).append(")").
                                append(CryptoApplet.COLUMN_SEPARATOR);

                        result.append(CryptoApplet.ROW_SEPARATOR);
                    }
                    // Prints the whole builder so far after each key with a certificate, whether
                    // or not it matched.
                    System.out.println(result.toString());
                }
            }

            if (result.length() > 0) {
                result.delete(result.length() - CryptoApplet.ROW_SEPARATOR.length(), result.length());
                return result.toString();
            }

            // When no certificate matched, the message includes the iin that was searched for.
            return "[ERROR: Сертификаты для ИИН: " + iin + " на носителе не обнаружены!";

        } catch (Exception e) {
            return "[ERROR: Ошибка при работе с ключевым носителем!";
        }
    }

    /**
     * Deletes the first key, in enumeration order, whose private key name equals uid, or whose
     * rendered certificate subject equals uid when uid contains "CN=". An empty string means
     * success.
     */
    public String deleteCertificate(String reader,
                                    String algorithm, String oldPass, String uid) {
        System.out.println("deleteCertificate = " + reader + ", " + algorithm + ", " + uid);
        try {
            Map params = new TreeMap();
            params.put("reader", reader);
            params.put("algorithm", algorithm);

            CryptoObject o = CryptoObject.getInstance(params);
            try {
                o.checkPassword(oldPass);
            } catch (Exception e) {
                return "[ERROR: Неверный пароль для ключевого носителя!";
            }

            Enumeration en = o.getKeyList(oldPass);
            while (en.hasMoreElements()) {
                JCEKeyPair keyPair = (JCEKeyPair) en.nextElement();
                String uidName = keyPair.getPrivateKey().getName();
                System.out.println("found name: " + uidName);
                if (uidName.equals(uid)) {
                    // The name matched uid exactly here, so uid itself is passed to deleteKey.
                    o.deleteKey(uid, oldPass);
                    return "";
                } else {
                    // uid may also be given as the certificate subject DN
                    if (uid.contains("CN=") && keyPair.getCertBlob() != null) {
                        byte dataBlob[] = keyPair.getCertBlob();
                        // Uses the same gzip check as getCertificates, so the rendered subject can
                        // equal the DN string those methods return.
                        if (UtilCM.getCertificateBlob(dataBlob) == null) {
                            GzipArchiver archiver = new GzipArchiver();
                            dataBlob = archiver.ungzip(dataBlob);
                        }
                        ASN1InputStream s = new ASN1InputStream(dataBlob);
                        X509CertificateStructure cs = X509CertificateStructure.getInstance(s.readObject());
                        String subjectName = cs.getSubject().toString(true, X509Name.DefaultSymbols);
                        s.close();
                        if (subjectName.equals(uid)) {
                            // Deletion goes by the key's own name, since uid here is a DN and not
                            // a key name.
                            o.deleteKey(uidName, oldPass);
                            return "";
                        }
                    }
                }
            }

            // This is reached when no key name or subject matched, including when uid lacks "CN="
            // and no name was equal to it.
            return "[ERROR: Ключ для удаления (" + uid + ") на носителе не обнаружен!";
        } catch (Exception e) {
            return "[ERROR: Ошибка при работе с ключевым носителем!";
        }
    }
}
