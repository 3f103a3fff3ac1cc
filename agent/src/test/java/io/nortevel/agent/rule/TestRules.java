package io.nortevel.agent.rule;

import io.nortevel.agent.json.ErrorReportingAware;
import io.nortevel.agent.json.ObjectMapperProducer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

/**
 * Rules read from JSON written with backquotes for double quotes, with the agent's mapper.
 */
public final class TestRules {

    private TestRules() {
    }

    public static String json(String backquoted) {
        return backquoted.replace('`', '"');
    }

    public static Rule parse(String backquotedJson) {
        return parseList("[" + backquotedJson + "]", null).get(0);
    }

    public static List<Rule> parseList(String backquotedJson, ErrorReportingAware.ErrorReporter reporter) {
        try {
            // the attribute is set before the type, as the reader builds the type's deserializers
            return ObjectMapperProducer.createLegacyObjectMapper().reader()
                    .withAttribute("deserialization error reporter", reporter)
                    .forType(new Rule.RuleListTypeReference())
                    .readValue(json(backquotedJson));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
