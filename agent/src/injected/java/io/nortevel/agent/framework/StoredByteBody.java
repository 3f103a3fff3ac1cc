package io.nortevel.agent.framework;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * The bytes of a body as they are read, up to a limit; later bytes are not kept.
 * <p>
 * Injected into the loader of the servlet API (see ServletByteBuddyAdviceSupportImpl): it may use
 * only the JDK, javax.servlet, the boot classes and the other injected classes.
 */
public final class StoredByteBody {
    private final int limit;
    private byte[] bytes = new byte[256];
    private int length;

    public StoredByteBody(int limit) {
        this.limit = limit;
    }

    public void write(int b) {
        if (length < limit) {
            ensureCapacity(length + 1);
            bytes[length++] = (byte) b;
        }
    }

    public void write(byte[] b, int off, int len) {
        int n = Math.min(len, limit - length);
        if (n > 0) {
            ensureCapacity(length + n);
            System.arraycopy(b, off, bytes, length, n);
            length += n;
        }
    }

    public int length() {
        return length;
    }

    /**
     * Forgets the bytes after the first newLength ones, as when a stream is reset to a mark.
     */
    public void truncate(int newLength) {
        if (newLength < length) {
            length = newLength;
        }
    }

    public String toString(Charset charset) {
        return new String(bytes, 0, length, charset);
    }

    private void ensureCapacity(int capacity) {
        if (capacity > bytes.length) {
            bytes = Arrays.copyOf(bytes, Math.min(limit, Math.max(capacity, bytes.length * 2)));
        }
    }
}
