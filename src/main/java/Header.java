/*
 * Holds six public fields and packs them into a fixed 12-byte big-endian array.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class Header {
    public byte tag;
    public int x;
    public int y;
    public byte kind;
    public byte flags;
    public byte mode;

    /**
     * Serializes as tag, x, y, kind, flags, mode in big-endian order, giving 1+4+4+1+1+1
     * = 12 bytes.
     */
    public byte[] toBytes() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try {
            // write(int) keeps only the low 8 bits, so each byte field takes one byte, while
            // writeInt puts four bytes high byte first, e.g. x = 1 gives 00 00 00 01.
            dataStream.write(tag);
            dataStream.writeInt(x);
            dataStream.writeInt(y);
            dataStream.write(kind);
            dataStream.write(flags);
            dataStream.write(mode);
            dataStream.close();
        } catch (Exception e) {
        }
        return byteStream.toByteArray();
    }
}
