// Stand-in for the token library's DeviceList. There are no card readers here: a token in a reader
// is a file named after the reader, in the folder that the system property token.folder names
// (default: tokens, in the working directory). CryptoObject reads and writes that file.
package kz.gamma.hardware.crypto;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kz.gamma.hardware.crypto.params.DeviceParameter;

public class DeviceList {

    public static File folder() {
        return new File(System.getProperty("token.folder", "tokens"));
    }

    /**
     * The readers with a token in, sorted by name; the provider name is not used here.
     */
    public static List<DeviceParameter> listOfDevices(String provider) {
        List<DeviceParameter> devices = new ArrayList<>();
        String[] readers = folder().list();
        if (readers != null) {
            Arrays.sort(readers);
            for (String reader : readers) {
                devices.add(new DeviceParameter(reader));
            }
        }
        return devices;
    }
}
