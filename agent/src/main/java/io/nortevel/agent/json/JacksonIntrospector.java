/*
 * Extends Jackson's annotation introspection so that members marked JsonScrubbed are serialized as
 * properties under their default names, through a ScrubbingSerializer built from the annotation's
 * flags. Other members fall through to Jackson's normal handling.
 */
package io.nortevel.agent.json;

import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.JsonSerializer;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.PropertyName;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.introspect.Annotated;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

/**
 * Inspects the {@link JsonScrubbed} annotation.
 */
public class JacksonIntrospector extends JacksonAnnotationIntrospector {

    @Override
    public PropertyName findNameForSerialization(Annotated a) {
        if (_hasAnnotation(a, JsonScrubbed.class)) {
            // Returning USE_DEFAULT marks the member as an explicitly named property, so Jackson
            // includes it under its implicit name even when it would not be visible on its own.
            return PropertyName.USE_DEFAULT;
        }
        return super.findNameForSerialization(a);
    }

    @Override
    public Object findSerializer(Annotated a) {
        JsonScrubbed ann = _findAnnotation(a, JsonScrubbed.class);
        if (ann != null) {
            Class<? extends JsonSerializer<?>> innerSerclass = ann.serializer();
            // The default None means no inner serializer was chosen, so null is passed instead of
            // that marker class.
            if (innerSerclass == JsonSerializer.None.class) {
                return new ScrubbingSerializer(ann.safeKeys(),
                        ann.saveOriginalValues(),
                        a,
                        null);
            } else {
                return new ScrubbingSerializer(ann.safeKeys(),
                        ann.saveOriginalValues(),
                        a,
                        ann.serializer());
            }
        }
        return super.findSerializer(a);
    }

}
