/*
 * Tests drive CryptoApplet against tokens kept as files. Before each test, a fresh temporary
 * folder becomes the token folder and gets two reader files with the same password and different
 * serials. Standard output is captured, and the applet is started as a page would start it. Each
 * test calls the applet's string-returning methods and checks either the returned rows or the
 * exact error text. Certificates come from issueCertificate, which first has the applet make a key
 * and a PKCS#10 request, so a certificate can only be installed for a key that already exists.
 */
package kz.selvarel.gamma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Provider;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import browser.Page;
import kz.gamma.hardware.jce.CryptoObject;
import kz.gamma.hardware.jce.JCEKeyPair;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V1TBSCertificateGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptoAppletTest {

    private static final String READER = CryptoApplet.D_ETOKEN;
    private static final String PASSWORD = "1234567890";
    private static final String SUBJECT = "CN=IVANOV,GIVENNAME=IVAN,SERIALNUMBER=IIN123456789012";
    /**
     * The subject as the applet prints it back, with its parts in reverse order; deleteCertificate
     * and the row checks match this form, not SUBJECT.
     */
    private static final String SUBJECT_AS_PRINTED = "SERIALNUMBER=IIN123456789012,GIVENNAME=IVAN,CN=IVANOV";
    /**
     * The tests compare these error texts whole, so a change of wording or prefix in the applet
     * fails them.
     */
    private static final String WRONG_PASSWORD = "[ERROR: Неверный пароль для ключевого носителя!";
    private static final String HAS_CERTIFICATE = "[ERROR: Для выбранного ключа уже установлен сертификат!";
    private static final String NO_KEY = "[ERROR: Не обнаружен закрытый ключ на носителе!";
    private static final String TOKEN_ERROR = "[ERROR: Ошибка при работе с ключевым носителем!";
    /**
     * Used only to check the request signature independently of the token that made it.
     */
    private static final Provider BC = new BouncyCastleProvider();

    /**
     * Each test gets new token files, so keys and certificates written by one test never reach
     * another.
     */
    @Rule
    public TemporaryFolder tokens = new TemporaryFolder();

    /**
     * Collects everything printed during a test, including the page calls that JSObject prints.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private CryptoApplet applet;

    @Before
    public void startWithTwoTokensIn() throws Exception {
        // DeviceList reads this property on every call, so from here on the applet opens only this
        // test's files.
        System.setProperty("token.folder", tokens.getRoot().getPath());
        // A token file starts with just its password and serial; CryptoObject adds the keys and
        // certificates later.
        Files.write(tokens.newFile(READER).toPath(), ("password=" + PASSWORD + "\nserial=KZ0001\n").getBytes());
        // A second token, so getReaders and main have two readers to list.
        Files.write(tokens.newFile("Reader 2").toPath(), ("password=" + PASSWORD + "\nserial=KZ0002\n").getBytes());
        // Output is captured before init, because init prints the ready call that the first test
        // looks for.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        applet = new CryptoApplet();
        URL site = new URL("https://applet.example/pki/");
        // Page and code share one address, so the applet treats the page as its own site;
        // aPageFromAnotherSiteChangesNoKey replaces this stub.
        applet.setStub(new Page(site, site));
        applet.init();
    }

    @After
    public void restoreOutput() {
        System.setOut(stdout);
    }

    /** Makes a key and its request, and issues a certificate for the request, as a CA would. */
    private byte[] issueCertificate(String keyName) throws Exception {
        // createPkcs10 answers with fields split by "|"; field 0 is the base64 request, and the
        // tests read the key name from field 3 and the token serial from field 5.
        String request = applet.createPkcs10(READER, "gost", keyName, SUBJECT, PASSWORD).split("\\|")[0];
        CertificationRequestInfo info = CertificationRequest.getInstance(Base64.decode(request)).getCertificationRequestInfo();
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.398.3.10.1.1.1.1"));
        V1TBSCertificateGenerator tbs = new V1TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(1));
        tbs.setSignature(algorithm);
        tbs.setIssuer(new X500Name("CN=CA"));
        tbs.setStartDate(new Time(new Date()));
        // This end date comes back in getCertificates as "(31.12.2030)".
        tbs.setEndDate(new Time(new SimpleDateFormat("dd.MM.yyyy").parse("31.12.2030")));
        // Subject and public key are copied from the request, so the certificate belongs to the
        // key just made.
        tbs.setSubject(info.getSubject());
        tbs.setSubjectPublicKeyInfo(info.getSubjectPublicKeyInfo());
        // The signature field is 64 zero bytes, and no test checks it.
        return new Certificate(tbs.generateTBSCertificate(), algorithm, new DERBitString(new byte[64])).getEncoded();
    }

    private String install(String keyName) throws Exception {
        // saveCertificate takes the base64 certificate first, then reader, algorithm, key name and
        // password.
        return applet.saveCertificate(Base64.toBase64String(issueCertificate(keyName)), READER, "gost", keyName, PASSWORD);
    }

    @Test
    public void startTellsThePageTheAppletIsReady() throws Exception {
        assertTrue(out.toString("UTF-8").contains("page: unblock()"));
    }

    @Test
    public void getReadersListsTheTokensWithDisplayNames() {
        // Readers are separated by "|row|" and hold the reader name and display name separated by
        // "|col|", in the order DeviceList lists the files.
        assertEquals(READER + "|col|e-Token|row|Reader 2|col|Reader 2", applet.getReaders());
    }

    @Test
    public void generateNameIsTheClockToTheMillisecond() {
        // The name must be exactly fifteen digits and nothing else.
        assertTrue(applet.generateName().matches("\\d{15}"));
    }

    @Test
    public void createPkcs10MakesAKeyAndARequestSignedWithIt() throws Exception {
        String[] keyData = applet.createPkcs10(READER, "gost", "key1", SUBJECT, PASSWORD).split("\\|");
        assertEquals("key1", keyData[3]);
        assertEquals("KZ0001", keyData[5]);
        CertificationRequest request = CertificationRequest.getInstance(Base64.decode(keyData[0]));
        CertificationRequestInfo info = request.getCertificationRequestInfo();
        assertEquals(new X500Name(SUBJECT), info.getSubject());
        // A successful check proves the request was signed with the private key that matches the
        // public key it carries.
        Signature signature = Signature.getInstance("GOST3411withECGOST3410", BC);
        signature.initVerify(KeyFactory.getInstance("ECGOST3410", BC)
                .generatePublic(new X509EncodedKeySpec(info.getSubjectPublicKeyInfo().getEncoded())));
        signature.update(info.getEncoded());
        assertTrue(signature.verify(request.getSignature().getOctets()));
        // Making a request creates the key but stores no certificate for it.
        assertEquals("false", applet.haveCertificate(READER, "gost", "key1", PASSWORD));
    }

    @Test
    public void saveCertificateInstallsIt() throws Exception {
        assertEquals("Сертификат успешно установлен!", install("key1"));
    }

    @Test
    public void haveCertificateTellsWhetherOneIsInstalled() throws Exception {
        // At this point the key exists but no certificate has been stored.
        issueCertificate("key1");
        assertEquals("false", applet.haveCertificate(READER, "gost", "key1", PASSWORD));
        install("key1");
        assertEquals("true", applet.haveCertificate(READER, "gost", "key1", PASSWORD));
    }

    @Test
    public void getCertificatesGivesARowPerInstalledCertificate() throws Exception {
        install("key1");
        // key2 has a key but no certificate, so only key1's row may appear.
        issueCertificate("key2");
        String rows = applet.getCertificates(READER, "gost", PASSWORD);
        assertTrue(rows, rows.startsWith("key1|col|"));
        // The row ends with the printed subject, a label built from IIN, CN, GIVENNAME and end
        // date, and an empty last column.
        assertTrue(rows, rows.endsWith("|col|" + SUBJECT_AS_PRINTED + "|col|IIN123456789012, IVANOV IVAN (31.12.2030)|col|"));
        // The filter takes the twelve digits without the "IIN" prefix; when it matches, the rows
        // are the same as unfiltered.
        assertEquals(rows, applet.getCertificates(READER, "gost", PASSWORD, "123456789012"));
    }

    @Test
    public void getCertificatesByIinLeavesOutOtherIins() throws Exception {
        install("key1");
        // No certificate matches 999, so the error text repeats the IIN that was asked for.
        assertEquals("[ERROR: Сертификаты для ИИН: 999 на носителе не обнаружены!",
                applet.getCertificates(READER, "gost", PASSWORD, "999"));
    }

    @Test
    public void deleteCertificateFindsTheKeyByNameOrBySubject() throws Exception {
        install("key1");
        issueCertificate("key2");
        // An empty answer means success; key2 is found by its name, and key1, on the next line, by
        // its printed subject.
        assertEquals("", applet.deleteCertificate(READER, "gost", PASSWORD, "key2"));
        assertEquals("", applet.deleteCertificate(READER, "gost", PASSWORD, SUBJECT_AS_PRINTED));
        assertEquals(NO_KEY, applet.haveCertificate(READER, "gost", "key1", PASSWORD));
        assertEquals(NO_KEY, applet.haveCertificate(READER, "gost", "key2", PASSWORD));
    }

    @Test
    public void mainListsEachReadersCertificatesOnce() throws Exception {
        install("key1");
        CryptoApplet.main(new String[0]);
        String printed = out.toString("UTF-8");
        // Splitting with limit -1 gives one piece more than the matches, so this counts exactly
        // two reader lines, one per token.
        assertEquals(2, printed.split("\nreader: ", -1).length - 1);
        assertTrue(printed.contains("\nreader: " + READER + ", certs: key1|col|"));
        // Reader 2 holds no keys, so it gets the error text without an IIN.
        assertTrue(printed.contains("\nreader: Reader 2, certs: [ERROR: Сертификаты на носителе не обнаружены!"));
    }

    @Test
    public void aWrongPasswordOrTokenIsRefused() {
        assertEquals(WRONG_PASSWORD, applet.createPkcs10(READER, "gost", "key1", SUBJECT, "1"));
        // The empty certificate never gets parsed; the password is refused first.
        assertEquals(WRONG_PASSWORD, applet.saveCertificate("", READER, "gost", "key1", "1"));
        assertEquals(WRONG_PASSWORD, applet.haveCertificate(READER, "gost", "key1", "1"));
        assertEquals(WRONG_PASSWORD, applet.getCertificates(READER, "gost", "1"));
        assertEquals(WRONG_PASSWORD, applet.getCertificates(READER, "gost", "1", ""));
        assertEquals(WRONG_PASSWORD, applet.deleteCertificate(READER, "gost", "1", "key1"));
        // A reader with no file, and an algorithm other than gost, both come back as the general
        // token error.
        assertEquals(TOKEN_ERROR, applet.createPkcs10("no reader", "gost", "key1", SUBJECT, PASSWORD));
        assertEquals(TOKEN_ERROR, applet.getCertificates(READER, "rsa", PASSWORD));
    }

    @Test
    public void aPageFromAnotherSiteChangesNoKey() throws Exception {
        issueCertificate("key1");
        // Only the page address changes; the code address stays at the applet's site.
        applet.setStub(new Page(new URL("https://other.example/"), new URL("https://applet.example/pki/")));
        assertEquals(CryptoApplet.OTHER_SITE, applet.createPkcs10(READER, "gost", "key2", SUBJECT, PASSWORD));
        assertEquals(CryptoApplet.OTHER_SITE, applet.saveCertificate("", READER, "gost", "key1", PASSWORD));
        assertEquals(CryptoApplet.OTHER_SITE, applet.deleteCertificate(READER, "gost", PASSWORD, "key1"));
        // haveCertificate still answers, while key1 is left without a certificate and key2 was
        // never created.
        assertEquals("false", applet.haveCertificate(READER, "gost", "key1", PASSWORD));
        assertEquals(NO_KEY, applet.haveCertificate(READER, "gost", "key2", PASSWORD));
    }

    @Test
    public void aKeyWithACertificateTakesNoOther() throws Exception {
        install("key1");
        // Once key1 has a certificate, both a new request and a second certificate for it are
        // refused, before the empty certificate is looked at.
        assertEquals(HAS_CERTIFICATE, applet.createPkcs10(READER, "gost", "key1", SUBJECT, PASSWORD));
        assertEquals(HAS_CERTIFICATE, applet.saveCertificate("", READER, "gost", "key1", PASSWORD));
    }

    @Test
    public void aMissingKeyIsReported() {
        // key1 was never created, so each method reports the missing key.
        assertEquals(NO_KEY, applet.saveCertificate("", READER, "gost", "key1", PASSWORD));
        assertEquals(NO_KEY, applet.haveCertificate(READER, "gost", "key1", PASSWORD));
        // The delete error quotes the name or subject it was given.
        assertEquals("[ERROR: Ключ для удаления (CN=X) на носителе не обнаружен!",
                applet.deleteCertificate(READER, "gost", PASSWORD, "CN=X"));
    }

    @Test
    public void bytesThatAreNoCertificateAreNotInstalled() throws Exception {
        String request = applet.createPkcs10(READER, "gost", "key1", SUBJECT, PASSWORD).split("\\|")[0];
        // A PKCS#10 request is valid DER but not a certificate, so it is refused and nothing is
        // stored.
        assertEquals(TOKEN_ERROR, applet.saveCertificate(request, READER, "gost", "key1", PASSWORD));
        assertEquals("false", applet.haveCertificate(READER, "gost", "key1", PASSWORD));
    }

    @Test
    public void aCertificateStoredCompressedIsUnpacked() throws Exception {
        byte[] certificate = issueCertificate("key1");
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        // Closing the stream writes the gzip trailer, which is needed before toByteArray.
        try (GZIPOutputStream zip = new GZIPOutputStream(gzip)) {
            zip.write(certificate);
        }
        Map<String, String> params = new HashMap<>();
        params.put("reader", READER);
        params.put("algorithm", "gost");
        // The token is opened directly, skipping the applet, so the gzip bytes are stored as the
        // certificate of the only key, key1.
        CryptoObject token = CryptoObject.getInstance(params);
        token.setCertificate(gzip.toByteArray(), ((JCEKeyPair) token.getKeyList(PASSWORD).nextElement()).getPrivateKey());
        // The row shows the base64 of the unpacked certificate, which proves the applet
        // decompressed it.
        assertTrue(applet.getCertificates(READER, "gost", PASSWORD).contains("|col|" + Base64.toBase64String(certificate) + "|col|"));
        // Deleting by subject also works when the stored certificate is compressed.
        assertEquals("", applet.deleteCertificate(READER, "gost", PASSWORD, SUBJECT_AS_PRINTED));
    }
}
