// Stand-in for the token library's GzipArchiver: java.util.zip unpacks the gzip data.
package kz.gamma.hardware.core.archive;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.bouncycastle.util.io.Streams;

public class GzipArchiver {

    public byte[] ungzip(byte[] data) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return Streams.readAll(in);
        }
    }
}
