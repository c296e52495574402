/*
 * Gives page JavaScript access to token and key-store operations. Each call is passed to the
 * CryptoUtil singleton inside a privileged block, so the applet's own permissions apply rather
 * than those of the calling script. Results come back as strings whose rows and columns are split
 * with the separator constants, as main shows. The methods that change the store check the page
 * origin first and return OTHER_SITE on a mismatch.
 */
package kz.selvarel.gamma;

import java.applet.Applet;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.regex.Pattern;

import netscape.javascript.JSObject;

public class CryptoApplet extends Applet {

	public static String COLUMN_SEPARATOR="|col|";
	public static String ROW_SEPARATOR   ="|row|";

	public static String D_ETOKEN = "Aladdin Token JC 0";
	
	public static String D_KAZTOKEN = "DigiFlow LLP. KAZTOKEN 0";

	/**
	 * Returned in place of a real result by createPkcs10, saveCertificate and deleteCertificate
	 * when fromAppletSite is false.
	 */
	public static String OTHER_SITE = "[ERROR: Страница загружена не с сайта апплета!";
		
	public void init() {
		super.init();
		
		JSObject window = JSObject.getWindow(this);
		
		// Calls the page's unblock function with no arguments once the applet has initialised.
		window.call("unblock", null);
	}

	/*
	 * ключевое хранилище меняет только страница с сайта самого апплета
	 */
	private boolean fromAppletSite() {
		URL page = getDocumentBase(), code = getCodeBase();
		return page.getProtocol().equals(code.getProtocol()) && page.getHost().equals(code.getHost()) && page.getPort() == code.getPort();
	}

	public String getReaders() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				return CryptoUtil.getInstance().getReaders();
			}
		});
	}
	
	/*
	 * сгенерировать имя
	 */
	public String generateName() {
		// Not wrapped in doPrivileged, so it runs with the caller's permissions.
		return CryptoUtil.getInstance().generateName();
	}
	
	/*
	 * создать PKCS#10 запрос
	 */
	public String createPkcs10(final String reader, final String algorithm, final String keyName, final String dn, final String password) {

		if (!fromAppletSite())
			return OTHER_SITE;
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				return CryptoUtil.getInstance().createPkcs10(reader, algorithm, keyName, dn, password);
			}
		});
	}
	
	/*
	 * загрузить сертификат в ключевое хранилище
	 */
	public String saveCertificate(final String b64, final String reader, final String algorithm, final String keyName, String password) {
		if (!fromAppletSite())
			return OTHER_SITE;
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				return CryptoUtil.getInstance().saveCertificate(b64, reader, algorithm, keyName, password);
			}
		});
	}
	
	/*
	 * проверка наличия сертификата
	 */
	public String haveCertificate(final String reader, final String algorithm, final String keyName, final String password) {
		// Read-only, so no origin check is made here.
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				return CryptoUtil.getInstance().haveCertificate(reader, algorithm, keyName, password);
			}
		});
	}
	
	/*
	 * возвращает содержимое ключевого хранилища, все доступные сертификаты
	 */
	public String getCertificates(final String readerName, final String algorithm, final String password) {
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				return CryptoUtil.getInstance().getCertificates(readerName, algorithm, password);
			}
		});
	}

	/*
	 * возвращает содержимое ключевого хранилища, все доступные сертификаты
	 */
	public String getCertificates(final String readerName, final String algorithm, final String password, final String biin) {
		// Same as the three-argument overload, but biin is also passed through to CryptoUtil.
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				return CryptoUtil.getInstance().getCertificates(readerName, algorithm, password, biin);
			}
		});
	}

	/*
	 * удалить сертификат из ключевого хранилища
	 */
	public String deleteCertificate(final String readerName, final String algorithm, final String password, final String keyName) {
		if (!fromAppletSite())
			return OTHER_SITE;
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
		public String run() {
			return CryptoUtil.getInstance().deleteCertificate(readerName, algorithm, password, keyName);
		}});
	}
	
	/**
	 * Console run that lists every reader and then its certificates.
	 */
	public static void main (String[] args) {
		CryptoApplet applet = new CryptoApplet();
		
		String readers = applet.getReaders();
		System.out.println("Readers: "+readers);
		
		// Pattern.quote is needed because | means alternation in a regex. Unquoted, "|row|" would
		// match the empty string and split between every character.
		for(String row:readers.split(Pattern.quote(ROW_SEPARATOR))) {
			// The first column of each row is used as the reader name.
			String reader = row.split(Pattern.quote(COLUMN_SEPARATOR))[0];
			// Uses the gost algorithm with a fixed sample password.
			String certificates = applet.getCertificates(reader, "gost", "1234567890");
			System.out.println("reader: "+reader+", certs: "+certificates);
		}
	}
}
