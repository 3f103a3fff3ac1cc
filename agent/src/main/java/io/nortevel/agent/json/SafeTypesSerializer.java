/*
 * Writes an arbitrary value as JSON limited to plain types, with a budget of 50 units shared
 * across the whole tree. serialize sets up the budget and an identity set of visited containers.
 * doSerialize then handles one value and recurses into iterables, arrays and maps with the same
 * budget and set. Unsupported values write nothing, and a tree that produces no output at all
 * becomes a single null.
 */
package io.nortevel.agent.json;

import io.nortevel.agent.relocated.com.fasterxml.jackson.core.JsonGenerator;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.SerializerProvider;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ser.std.StdSerializer;
import io.nortevel.agent.util.SafeToStringWrapper;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Serializes only a fixed list of types (iterables, arrays, maps, strings,
 * numbers and booleans). Objects of any other type are skipped.
 */
public class SafeTypesSerializer extends StdSerializer<Object> {

    private static final Logger LOGGER =
            LoggerFactory.get(SafeTypesSerializer.class);

    /**
     * Each written scalar, null, map key and container start costs one unit. Container ends are
     * free, so brackets stay balanced when the budget runs out mid-container.
     */
    private static final int MAX_ELEMENTS = 50;

    public SafeTypesSerializer() {
        super(Object.class);
    }


    @Override
    public void serialize(Object value, JsonGenerator gen, SerializerProvider provider)
            throws IOException {
        // limit how many elements will be written
        int[] limit = {MAX_ELEMENTS};

        // identity-based set to avoid looping over recursive objects;
        // equal but distinct instances are still written each time
        Set<Object> seen = Collections.newSetFromMap(
                new IdentityHashMap<Object, Boolean>());

        // Example: a single unsupported object leaves the budget at 50, so null is written below;
        // a null value costs one unit and is written by doSerialize itself.
        doSerialize(value, gen, limit, seen);

        // nothing was written, write a null instead
        if (limit[0] == MAX_ELEMENTS) {
            gen.writeNull();
        }
    }

    private boolean doSerialize(Object value, JsonGenerator gen, int[] limit,
            Set<Object> seen) throws IOException {
        // Once the budget is spent, further values are skipped and the caller is told that nothing
        // was written.
        if (limit[0] <= 0) {
            return false;
        }

        if (value == null) {
            limit[0]--;
            gen.writeNull();
            return true;
        }

        int origLimit = limit[0];
        // Only value is ever pushed, so the loop runs once; children are handled by recursive
        // calls that share limit and seen.
        Deque<Object> toSee = new ArrayDeque<Object>();
        toSee.push(value);

        while (!toSee.isEmpty()) {
            Object cur = toSee.pop();

            // Containers stay in the set for the whole call, so a container reached twice, through
            // a cycle or as a sibling, is written only the first time.
            if (seen.contains(cur)) {
                continue;
            }

            if (cur instanceof Iterable) {
                seen.add(cur);
                limit[0]--;

                gen.writeStartArray();
                for (Object o : (Iterable<?>)cur) {
                    // Elements that write nothing, such as unsupported types, seen containers or
                    // values past the budget, are left out of the array.
                    doSerialize(o, gen, limit, seen);
                }
                gen.writeEndArray();

            } else if (cur.getClass().isArray()) {
                seen.add(cur);
                limit[0]--;
                gen.writeStartArray();

                int length = Array.getLength(cur);
                for (int i = 0; i < length; ++i) {
                    Object arrayVal = Array.get(cur, i);
                    doSerialize(arrayVal, gen, limit, seen);
                }
                gen.writeEndArray();

            } else if (cur instanceof Map) {
                seen.add(cur);
                limit[0]--;
                Map<?, ?> map = (Map<?, ?>) cur;
                gen.writeStartObject();

                for (Map.Entry<?, ?> e : map.entrySet()) {
                    // A null key is skipped together with its value.
                    if (e.getKey() == null) {
                        continue;
                    }

                    // we need room for at least a key and a value;
                    // otherwise stop, so no entry is written with its key only
                    if (limit[0] < 2) {
                        break;
                    }

                    limit[0]--;
                    gen.writeFieldName(new SafeToStringWrapper(e.getKey())
                            .toString());
                    boolean wrote = doSerialize(e.getValue(), gen, limit, seen);
                    if (!wrote) {
                        // The value wrote nothing because its type is unsupported or it was
                        // already seen. The check above left at least one unit, so a null keeps
                        // the key paired. Example: with limit 2, the key takes it to 1, the value
                        // is unsupported, and the null takes it to 0.
                        limit[0]--;
                        gen.writeNull();
                    }
                }

                gen.writeEndObject();

            } else if (cur instanceof String) {
                limit[0]--;
                gen.writeString((String) cur);

            } else if (cur instanceof Float
                    || cur instanceof Double
                    || cur instanceof BigDecimal) {
                limit[0]--;
                // Fractional types are written through doubleValue; whole-number types below go
                // through longValue.
                gen.writeNumber(((Number) cur).doubleValue());

            } else if (cur instanceof Number) {
                limit[0]--;
                gen.writeNumber(((Number) cur).longValue());

            } else if (cur instanceof Boolean) {
                limit[0]--;
                gen.writeBoolean((Boolean) cur);

            } else {
                // Unsupported types cost nothing, so they don't use up the budget.
                if (LOGGER.isDebug()) {
                    LOGGER.debug(
                            "Refusing to serialize object of type %s",
                            cur.getClass().getName());
                }
            }
        }

        // didn't decrease the counter so we didn't write anything
        if (origLimit != limit[0]) {
            return true;
        } else {
            return false;
        }
    }
}
