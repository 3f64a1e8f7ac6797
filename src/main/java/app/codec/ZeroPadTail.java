/*
 * Passes the given bytes to ByteBlock; loadBytes returns BlockCodec's conversion of an empty
 * string.
 */
package app.codec;

final class ZeroPadTail extends ByteBlock {

    ZeroPadTail(byte[] bytes) {
        super(bytes);
    }

    @Override protected final byte[] loadBytes() { return BlockCodec.toBytes(""); }
}
