// Stand-in for the token library's DeviceParameter: one reader with a token in.
package kz.gamma.hardware.crypto.params;

public class DeviceParameter {

    private final String readerName;

    public DeviceParameter(String readerName) {
        this.readerName = readerName;
    }

    public String getReaderName() {
        return readerName;
    }
}
