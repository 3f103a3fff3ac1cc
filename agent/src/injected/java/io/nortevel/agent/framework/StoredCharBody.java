package io.nortevel.agent.framework;

/**
 * The characters of a body as they are read, up to a limit; later characters are not kept.
 * <p>
 * Injected into the loader of the servlet API (see ServletByteBuddyAdviceSupportImpl): it may use
 * only the JDK, javax.servlet, the boot classes and the other injected classes.
 */
public final class StoredCharBody {
    private final int limit;
    private final StringBuilder chars = new StringBuilder();

    public StoredCharBody(int limit) {
        this.limit = limit;
    }

    public void write(int c) {
        if (chars.length() < limit) {
            chars.append((char) c);
        }
    }

    public void write(char[] c, int off, int len) {
        int n = Math.min(len, limit - chars.length());
        if (n > 0) {
            chars.append(c, off, n);
        }
    }

    /**
     * Stores a line read by readLine, with the line end it had dropped.
     */
    public void writeLine(String line) {
        write(line.toCharArray(), 0, line.length());
        write('\n');
    }

    public int length() {
        return chars.length();
    }

    /**
     * Forgets the characters after the first newLength ones, as when a reader is reset to a mark.
     */
    public void truncate(int newLength) {
        if (newLength < chars.length()) {
            chars.setLength(newLength);
        }
    }

    @Override
    public String toString() {
        return chars.toString();
    }
}
