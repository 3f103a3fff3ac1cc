package io.nortevel.agent.json;

import io.nortevel.agent.relocated.com.fasterxml.jackson.core.JsonGenerator;
import io.nortevel.agent.relocated.com.fasterxml.jackson.core.SerializableString;
import io.nortevel.agent.relocated.com.fasterxml.jackson.core.util.JsonGeneratorDelegate;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * A generator delegate whose every string and field-name form goes through
 * {@link #writeString(String)} and {@link #writeFieldName(String)}, so that a subclass needs to
 * override only these two to see all strings and keys. Bean properties write their names as
 * {@link SerializableString}s, and serializers may write strings as chars, readers or UTF-8 bytes.
 */
public class SimplifiedWriteStringJsonGeneratorDelegate extends JsonGeneratorDelegate {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public SimplifiedWriteStringJsonGeneratorDelegate(JsonGenerator delegate,
                                                      boolean delegateCopyMethods) {
        super(delegate, delegateCopyMethods);
    }

    @Override
    public void writeFieldName(SerializableString name) throws IOException {
        writeFieldName(name.getValue());
    }

    @Override
    public void writeString(char[] text, int offset, int len) throws IOException {
        writeString(new String(text, offset, len));
    }

    @Override
    public void writeString(SerializableString text) throws IOException {
        writeString(text.getValue());
    }

    /**
     * Reads len chars, or up to the end of the reader when len is negative.
     */
    @Override
    public void writeString(Reader reader, int len) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[1024];
        int remaining = len < 0 ? Integer.MAX_VALUE : len;
        while (remaining > 0) {
            int n = reader.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0) {
                break;
            }
            sb.append(buf, 0, n);
            remaining -= n;
        }
        writeString(sb.toString());
    }

    @Override
    public void writeRawUTF8String(byte[] text, int offset, int length) throws IOException {
        writeString(unescapeJson(new String(text, offset, length, UTF_8)));
    }

    private static String unescapeJson(String s) {
        if (s.indexOf('\\') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) {
                sb.append(c);
                continue;
            }
            char e = s.charAt(++i);
            if (e == 'u' && i + 4 < s.length()) {
                sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else if (e == 'b') {
                sb.append('\b');
            } else if (e == 'f') {
                sb.append('\f');
            } else if (e == 'n') {
                sb.append('\n');
            } else if (e == 'r') {
                sb.append('\r');
            } else if (e == 't') {
                sb.append('\t');
            } else {
                sb.append(e);
            }
        }
        return sb.toString();
    }

    @Override
    public void writeUTF8String(byte[] text, int offset, int length) throws IOException {
        writeString(new String(text, offset, length, UTF_8));
    }
}
