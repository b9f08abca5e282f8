/*
 * Static helpers for big-endian binary data: reading a fixed number of bytes, reading an int array
 * whose element count comes first as a 16-bit value, and writing a short into a byte array or
 * reading one back.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class IoUtil {

    public static byte[] readBytes(DataInputStream is, int length)
            throws IOException {
        byte[] bytes = new byte[length];


        // readFully fills the whole array or throws EOFException if the stream ends first.
        is.readFully(bytes);
        return bytes;
    }

    public static int[] readIntArray(DataInputStream is)
            throws IOException {
        short length = is.readShort();
        int[] result = new int[length];


        for (int i = 0; i < length; ++i)
            result[i] = is.readInt();
        return result;
    }

    static public short readShort(byte[] buffer, int base) {
        // MSB and LSB order

        return (short) ((0xff00 & (buffer[base + 0]) << 8) |
                (0x00ff & (buffer[base + 1])));
    }

    static public short writeShort(byte[] buffer,
                                   int base,
                                   short s) {
        // MSB and LSB order

        buffer[base + 0] = (byte) (0xff & (s >> 8));
        buffer[base + 1] = (byte) (0xff & (s));

        return s;
    }

}
