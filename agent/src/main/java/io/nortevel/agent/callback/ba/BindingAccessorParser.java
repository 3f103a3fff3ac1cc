/*
 * Parses a binding-accessor expression into an ordered list of parts plus one optional trailing
 * transformation, driving a Scanner that consumes ^-anchored regex matches from left to right. An
 * expression starts with a literal or a variable (a "#." variable, an @field or a Class::field
 * static). It continues with dot-separated fields or method names, each followed by any [index]
 * suffixes, and may end with "| name". Each scanPush method appends to the shared parts builder in
 * source order, so the builder's order is the order of the parts. A parser instance is used once,
 * through the static parse.
 */
package io.nortevel.agent.callback.ba;

import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;

import java.util.regex.Pattern;

public class BindingAccessorParser {
    private final String input;
    private Scanner scanner;
    private ImmutableList.Builder<BindingAccessor.Part> parts = ImmutableList.builder();
    /**
     * Stays null until a pipe is seen; parse() then defaults it to the "identity" transformation.
     */
    private BindingAccessor.Transformation transformation;

    private BindingAccessorParser(String input) {
        this.input = input;
    }

    public static BindingAccessor parse(String input) throws BindingAccessorParsingException {
        BindingAccessorParser parser = new BindingAccessorParser(input);
        return parser.parse();
    }

    private BindingAccessor parse() throws BindingAccessorParsingException {
        this.scanner = new Scanner(input);

        // Parsing exceptions pass through unchanged, and any other exception from doParse is
        // wrapped, so callers see one checked type.
        try {
            doParse();
        } catch (BindingAccessorParsingException e) {
            throw e;
        } catch (Exception e) {
            throw new BindingAccessorParsingException(e);
        }

        if (transformation == null) {
            transformation = BindingAccessor.Transformation.Factory.forString("identity");
        }

        return new BindingAccessor(input, parts.build(), transformation);
    }

    private static final Pattern REST_REGEX = Pattern.compile(".*");

    /**
     * Allows whitespace only around the pipe, e.g. " | identity"; no other pattern in an
     * expression skips whitespace.
     */
    private static final Pattern TRANSFORMATION_REGEX = Pattern.compile("^\\s*\\|\\s*[\\w_]+");

    private static final Pattern DOT_REGEX = Pattern.compile("^\\.");

    private void doParse() throws BindingAccessorParsingException {
        // atom: variable or literal, then followed by dot with either
        // other atoms or transformations at the end

        Object literal = scanLiteral();

        // A leading literal takes no index suffixes, unlike a variable, which goes straight to
        // scanPushIndices; "'a'[0]" therefore fails the dot check below.
        if (literal != null) {
            parts.add(new BindingAccessor.LiteralPart(literal));
        } else if (!scanPushVariable()) {
            throw new BindingAccessorParsingException("No valid variable or literal found in the beginning of expression: " +
                    input + ". Left in line: " + restInLine());
        } else {
            scanPushIndices();
        }

        // Each round is either the final transformation or a dot plus a field or method plus
        // indices; e.g. "@user.name[0]" yields a field part "user", a method part "name" and an
        // index part 0.
        while (scanner.hasMoreData()) {
            String transformationMatch = scanner.next(TRANSFORMATION_REGEX);
            if (transformationMatch != null) {
                // the transformation name follows the pipe
                int pipePos = transformationMatch.indexOf('|');
                // Take the text after the pipe and trim it, so " |  identity" gives "identity".
                String transformationName = transformationMatch.substring(pipePos + 1).trim();
                transformation = BindingAccessor.Transformation.Factory.forString(transformationName);
                if (transformation == null) {
                    throw new BindingAccessorParsingException("No such transformation: " + transformationName);
                }
                // A transformation ends the loop; anything still left is rejected by the
                // hasMoreData check below.
                break;
            } else if (scanner.next(DOT_REGEX) == null) {
                throw new BindingAccessorParsingException("Expected dot " +
                        " in expression: " + input + " with left for parsing: " + restInLine());
            }

            if (!scanPushMethod()) {
                throw new BindingAccessorParsingException("No valid field or method call" +
                        " found in expression: " + input + " with left for parsing: " + restInLine());
            }

            scanPushIndices();
        }

        if (scanner.hasMoreData()) {
            String remainingData = restInLine();
            throw new BindingAccessorParsingException("Remaining data after parsing: " + remainingData);
        }
    }

    /**
     * ".*" without DOTALL stops at a line terminator; this consumes input and moves the scanner,
     * and it is called only to build error messages.
     */
    private String restInLine() {
        return scanner.next(REST_REGEX);
    }

    /**
     * After "#.", one lowercase letter and then at least one more lowercase letter or underscore;
     * the "#." prefix is dropped before lookup.
     */
    private static final Pattern NORTEVEL_VARIABLE_REGEX = Pattern.compile("^#\\.[a-z][a-z_]+");

    private static final Pattern FIELD_REGEX = Pattern.compile("^@[\\p{L}\\p{Sc}_][\\p{L}\\p{Sc}_\\p{N}]*");

    /**
     * Order matters: the "#." and "@" forms are tried before the static form, which needs "::".
     */
    private boolean scanPushVariable() throws BindingAccessorParsingException {
        if (scanPushNortevelVariable()) {
            return true;
        }

        if (scanPushField()) {
            return true;
        }

        return scanPushStaticVariable();
    }

    private static final Pattern IDENTIFIER_REGEX = Pattern.compile("^[\\p{L}\\p{Sc}_][\\p{L}\\p{Sc}_\\p{N}]*");

    private boolean scanPushMethod() {
        if (scanPushField()) {
            return true;
        }

        String identifier = scanner.next(IDENTIFIER_REGEX);
        if (identifier != null) {
            BindingAccessor.Part p = new BindingAccessor.MethodCallPart(identifier);
            parts.add(p);
            return true;
        }

        return false;
    }

    private static final Pattern INDEX_BEGIN_REGEX = Pattern.compile("^\\[");
    private static final Pattern INDEX_END_REGEX = Pattern.compile("^]");

    private void scanPushIndices() throws BindingAccessorParsingException {
        Object index;
        // Loops over consecutive brackets, so "[0]['k']" adds two index parts; each index must be
        // an int or a quoted string literal.
        while (scanner.next(INDEX_BEGIN_REGEX) != null) {
            index = scanLiteral();

            if (index == null) {
                throw new BindingAccessorParsingException("Invalid index. Left in scanner: " + restInLine());
            }

            if (scanner.next(INDEX_END_REGEX) == null) {
                throw new BindingAccessorParsingException("Could not find ] after index contents. Left in scanner: " +
                        restInLine());
            }

            parts.add(new BindingAccessor.IndexPart(index));
        }
    }

    private boolean scanPushNortevelVariable() throws BindingAccessorParsingException {
        String nortevelVariable = scanner.next(NORTEVEL_VARIABLE_REGEX);
        if (nortevelVariable != null) {
            try {
                // substring(2) removes "#."; an unknown name surfaces as InvalidNortevelVariable
                // and is rethrown as a parsing exception.
                BindingAccessor.Part p = BindingAccessor.NortevelVariablePart.forIdentifier(nortevelVariable.substring(2));
                parts.add(p);
                return true;
            } catch (BindingAccessor.InvalidNortevelVariable e) {
                throw new BindingAccessorParsingException(e);
            }
        }

        return false;
    }

    private boolean scanPushField() {
        String field = scanner.next(FIELD_REGEX);
        if (field != null) {
            BindingAccessor.Part p = new BindingAccessor.FieldPart(field.substring(1));
            parts.add(p);
            return true;
        }

        return false;
    }

    /**
     * An optional dotted prefix, then a class name, "::", and a field name, e.g.
     * "java.lang.System::out".
     */
    private static final Pattern STATIC_VARIABLE_REGEX = Pattern.compile(
            "^(?:\\w+\\.)*[\\p{L}\\p{Sc}_][\\p{L}\\p{Sc}_\\p{N}]*::[\\p{L}\\p{Sc}_][\\p{L}\\p{Sc}_\\p{N}]*");

    private boolean scanPushStaticVariable() {
        String staticVariable = scanner.next(STATIC_VARIABLE_REGEX);
        if (staticVariable == null) {
            return false;
        }

        int colonPos = staticVariable.indexOf(':');
        String className = staticVariable.substring(0, colonPos);
        // The first ':' begins the "::" pair, so +2 skips both: class "java.lang.System", field
        // "out".
        String fieldName = staticVariable.substring(colonPos + 2);
        BindingAccessor.Part p = new BindingAccessor.StaticVariablePart(className, fieldName);
        parts.add(p);
        return true;
    }

    /**
     * Single-quoted; inside, a backslash may only escape a quote or another backslash.
     */
    private static final Pattern STRING_LITERAL_REGEX = Pattern.compile("^'(?:\\\\'|\\\\\\\\|[^\\\\'])*'");

    private Object scanLiteral() {
        // Integers are tried first, so "-3" becomes an Integer, while a quoted '3' stays a String.
        Integer intVal = scanner.nextInt();
        if (intVal != null) {
            return intVal;
        }

        String stringLiteral = scanner.next(STRING_LITERAL_REGEX);
        if (stringLiteral != null) {
            // Strip the quotes and undo the escapes: 'it\'s' becomes it's.
            return stringLiteral.substring(1, stringLiteral.length() - 1)
                    .replaceAll("\\\\'", "'")
                    .replaceAll("\\\\\\\\", "\\\\");
        }

        return null;
    }
}
