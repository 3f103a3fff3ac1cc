/*
 * Builds a condition tree from JSON of the form {"%name": [args...]}. The single key picks the
 * condition class through a fixed name table, and the array elements become its arguments. A
 * nested map is parsed by calling deserialize recursively, so conditions nest to any depth. String
 * and integer elements become binding-accessor arguments. The argument list is attached only after
 * the whole array and the closing brace have been read.
 */
package io.nortevel.agent.rule.conditions;

import io.nortevel.agent.callback.ba.BindingAccessorParser;
import io.nortevel.agent.relocated.com.fasterxml.jackson.core.JsonParser;
import io.nortevel.agent.relocated.com.fasterxml.jackson.core.JsonToken;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.DeserializationContext;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Map;

public class ConditionDeserializer extends StdDeserializer<Condition> {

    /**
     * Maps each supported function key to its class; it is filled once in the static block and is
     * immutable afterwards.
     */
    private static Map<String, Class<? extends ConditionImpl>> FUNCNAME_CLASS_MAP;
    static {
        ImmutableMap.Builder<String, Class<? extends ConditionImpl>> builder = ImmutableMap.builder();
        builder.put("%or", ConditionImpl.OrCondition.class);
        builder.put("%and", ConditionImpl.AndCondition.class);
        builder.put("%equal", ConditionImpl.EqCondition.class);
        builder.put("%not_equal", ConditionImpl.NeqCondition.class);
        builder.put("%gt", ConditionImpl.GtCondition.class);
        builder.put("%gte", ConditionImpl.GteCondition.class);
        builder.put("%lt", ConditionImpl.LtCondition.class);
        builder.put("%lte", ConditionImpl.LteCondition.class);
        builder.put("%include", ConditionImpl.IncludeCondition.class);
        builder.put("%hash_val_include", ConditionImpl.HashValIncludeCondition.class);
        builder.put("%hash_key_include", ConditionImpl.HashKeyIncludeCondition.class);
        FUNCNAME_CLASS_MAP = builder.build();
    }

    public ConditionDeserializer() {
        super(Condition.class);
    }

    @Override
    public Condition deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        if (!p.isExpectedStartObjectToken()) {
            throw ctxt.wrongTokenException(p, JsonToken.START_OBJECT, "Expected condition definition to be a map");
        }

        // An empty map yields null rather than a condition.
        JsonToken t = p.nextToken();
        if (t == JsonToken.END_OBJECT) {
            return null;
        }

        if (t != JsonToken.FIELD_NAME) {
            throw ctxt.mappingException(ConditionImpl.class, t);
        }
        String function = p.getCurrentName();

        ConditionImpl condition = createCondition(function);

        p.nextToken();
        if (!p.isExpectedStartArrayToken()) {
            throw ctxt.wrongTokenException(p, JsonToken.START_ARRAY, "Expected condition arguments to be an array");
        }

        ImmutableList.Builder<ConditionArgument> arguments = ImmutableList.builder();

        // On a nested START_OBJECT the recursive call consumes tokens through that object's
        // END_OBJECT, so the loop resumes at the next element; floats, booleans and nulls add no
        // argument.
        for (t = p.nextToken(); t != JsonToken.END_ARRAY; t = p.nextToken()) {
            if (t == JsonToken.START_OBJECT) {
                arguments.add((ConditionArgument) deserialize(p, ctxt));
            } else if (t == JsonToken.VALUE_STRING) {
                String val = p.getValueAsString();
                arguments.add(new BindingAccessorArgument(BindingAccessorParser.parse(val)));
            } else if (t == JsonToken.VALUE_NUMBER_INT) {
                // An integer such as 5 is handed to the accessor parser as the quoted text '5',
                // not as a number.
                arguments.add(new BindingAccessorArgument(BindingAccessorParser.parse("'"+p.getIntValue()+"'")));
            }
        }
        // After END_ARRAY the next token must close the map, so {"%or": [...], "x": 1} is
        // rejected.
        t = p.nextToken();
        if (t != JsonToken.END_OBJECT) {
            throw ctxt.mappingException("Expected a map with just one entry. But got more entries besides '%s'", function);
        }

        condition.arguments = arguments.build();
        return condition;
    }

    /**
     * Unknown names fall back to UnknownCondition instead of failing, so parsing never rejects an
     * unrecognised key. Each class needs an accessible no-argument constructor for newInstance.
     * The name is stored so that unknown conditions can log it.
     */
    private static ConditionImpl createCondition(String name) {
        Class<? extends ConditionImpl> clazz = FUNCNAME_CLASS_MAP.get(name);
        if (clazz == null) {
            clazz = ConditionImpl.UnknownCondition.class;
        }
        ConditionImpl condition;
        try {
            condition = clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new UndeclaredThrowableException(e);
        }
        condition.function = name;
        return condition;
    }

}
