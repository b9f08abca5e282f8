// Stand-in for the BlackBerry API class (no registry serves it): a zlib inflating stream over java.util.zip,
// with only the constructor that ResourceLoader calls.
package net.rim.device.api.compress;

import java.io.InputStream;
import java.util.zip.InflaterInputStream;

public class ZLibInputStream extends InflaterInputStream {
    public ZLibInputStream(InputStream in) {
        super(in);
    }
}
