// Stand-in for the browser's netscape.javascript.JSObject, the page's window as the Java plug-in
// hands it to an applet. There is no browser here: the window prints each call made to its script.
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

public class JSObject {

    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    /**
     * This only prints the call and gives null, unlike the plug-in's JSObject, which runs the
     * page's function and returns its result.
     */
    public Object call(String methodName, Object[] args) {
        System.out.println("page: " + methodName + "(" + (args == null ? "" : Arrays.toString(args)) + ")");
        return null;
    }
}
