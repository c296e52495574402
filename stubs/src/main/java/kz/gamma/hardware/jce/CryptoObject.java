// Stand-in for the token library's CryptoObject, a session with the token in one reader. There is
// no device here: the token is the reader's file (see DeviceList), a properties file holding the
// token's password and serial number and, for each key, its GOST 34.10-2001 key pair and
// certificate. The keys and signatures are real, made by BouncyCastle.
package kz.gamma.hardware.jce;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import kz.gamma.hardware.crypto.DeviceList;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

public class CryptoObject {

    private static final String PRIVATE = ".private";
    private static final String PUBLIC = ".public";
    private static final String CERTIFICATE = ".certificate";

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    private final File file;
    private final Properties token = new Properties();

    private CryptoObject(File file) throws IOException {
        this.file = file;
        try (InputStream in = new FileInputStream(file)) {
            token.load(in);
        }
    }

    /**
     * Opens the token in params' "reader"; "gost" is the one "algorithm" it has.
     */
    public static CryptoObject getInstance(Map params) throws IOException, GeneralSecurityException {
        if (!"gost".equals(params.get("algorithm")))
            throw new NoSuchAlgorithmException("no token algorithm " + params.get("algorithm"));
        return new CryptoObject(new File(DeviceList.folder(), (String) params.get("reader")));
    }

    public void checkPassword(String password) throws GeneralSecurityException {
        if (!token.getProperty("password", "").equals(password))
            throw new GeneralSecurityException("wrong token password");
    }

    public String getSerialNumber() {
        return token.getProperty("serial");
    }

    public Enumeration getKeyList(String password) throws GeneralSecurityException {
        checkPassword(password);
        Vector<JCEKeyPair> keys = new Vector<>();
        for (String property : new TreeSet<>(token.stringPropertyNames())) {
            if (property.endsWith(PRIVATE))
                keys.add(keyPair(property.substring(0, property.length() - PRIVATE.length())));
        }
        return keys.elements();
    }

    /**
     * Makes a GOST 34.10-2001 key pair and keeps it on the token under name.
     */
    public JCEKeyPair createKey(int keyType, String name, String password) throws GeneralSecurityException, IOException {
        checkPassword(password);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410", "BC");
        generator.initialize(new ECGenParameterSpec("GostR3410-2001-CryptoPro-A"));
        KeyPair pair = generator.generateKeyPair();
        token.setProperty(name + PRIVATE, Base64.toBase64String(pair.getPrivate().getEncoded()));
        token.setProperty(name + PUBLIC, Base64.toBase64String(pair.getPublic().getEncoded()));
        save();
        return keyPair(name);
    }

    public void setCertificate(byte[] blob, JCEPrivateKey key) throws IOException {
        token.setProperty(key.getName() + CERTIFICATE, Base64.toBase64String(blob));
        save();
    }

    public void deleteKey(String name, String password) throws GeneralSecurityException, IOException {
        checkPassword(password);
        for (String part : new String[] {PRIVATE, PUBLIC, CERTIFICATE}) {
            token.remove(name + part);
        }
        save();
    }

    /**
     * Signs data on the token with the key, GOST 34.10-2001 over the GOST 34.11 digest.
     */
    byte[] sign(JCEPrivateKey key, byte[] data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("GOST3411withECGOST3410", "BC");
        signature.initSign(key.getKey());
        signature.update(data);
        return signature.sign();
    }

    private JCEKeyPair keyPair(String name) throws GeneralSecurityException {
        KeyFactory factory = KeyFactory.getInstance("ECGOST3410", "BC");
        String certificate = token.getProperty(name + CERTIFICATE);
        return new JCEKeyPair(
                new JCEPrivateKey(name, factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(token.getProperty(name + PRIVATE))))),
                new JCEPublicKey(factory.generatePublic(new X509EncodedKeySpec(Base64.decode(token.getProperty(name + PUBLIC))))),
                certificate == null ? null : Base64.decode(certificate));
    }

    private void save() throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            token.store(out, null);
        }
    }
}
