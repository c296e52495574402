// Example page, standing in for the browser that hosts the applet: it starts the applet as a page
// does (new, then init()), then calls the applet method named by the first argument with the
// other arguments, as the page's script would, and prints the answer.
package browser;

import java.lang.reflect.Method;
import java.util.Arrays;

import kz.selvarel.gamma.CryptoApplet;

public class Page {

    public static void main(String[] args) throws Exception {
        CryptoApplet applet = new CryptoApplet();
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
}
