/*
 * Cursor over one string that consumes regex matches from the current position forward; a failed
 * match leaves the position unchanged.
 */
package io.nortevel.agent.callback.ba;

import io.nortevel.agent.relocated.com.google.common.primitives.Ints;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Scanner {
    private static final Pattern INT_PATTERN = Pattern.compile("^-?[0-9]+");
    private final String subject;
    private int position;

    Scanner(String subject) {
        position = 0;
        this.subject = subject;
    }

    boolean hasMoreData() {
        return position < subject.length();
    }

    Integer nextInt() {
        String str = next(INT_PATTERN);
        // Ints.tryParse returns null outside int range, but the digits have already been consumed
        // by next.
        return str != null ? Ints.tryParse(str) : null;
    }

    String next(Pattern p) {
        Matcher matcher = p.matcher(subject);

        // With the region starting at position and default anchoring bounds, "^" matches at the
        // cursor rather than at the start of the string.
        matcher.region(position, subject.length());
        if (!matcher.find()) {
            return null;
        }

        position = matcher.end();
        return matcher.group(0);
    }
}
