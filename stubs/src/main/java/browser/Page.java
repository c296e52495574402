// Example page, standing in for the browser that hosts the applet: it starts the applet as a page
// does (new, its stub with the page's and the code's address, then init()), then calls the applet
// method named by the first argument with the other arguments, as the page's script would, and
// prints the answer. This page lies beside the applet's code, so both addresses are the same.
package browser;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;

import kz.selvarel.gamma.CryptoApplet;

public class Page implements AppletStub {

    private final URL documentBase;
    private final URL codeBase;

    public Page(URL documentBase, URL codeBase) {
        this.documentBase = documentBase;
        this.codeBase = codeBase;
    }

    public static void main(String[] args) throws Exception {
        URL code = CryptoApplet.class.getProtectionDomain().getCodeSource().getLocation();
        CryptoApplet applet = new CryptoApplet();
        applet.setStub(new Page(code, code));
        applet.init();
        Object[] callArgs = Arrays.copyOfRange(args, 1, args.length);
        for (Method method : CryptoApplet.class.getMethods()) {
            if (method.getName().equals(args[0]) && method.getParameterCount() == callArgs.length) {
                System.out.println(method.invoke(applet, callArgs));
                return;
            }
        }
        System.out.println("no applet method " + args[0] + " with " + callArgs.length + " arguments");
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return documentBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return null;
    }

    /**
     * A browser's applet stub gives the page's AppletContext; this one gives null.
     */
    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
    }
}
