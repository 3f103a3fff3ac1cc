/*
 * Replaces sensitive string values while a value is written as JSON. A string is replaced when its
 * key is sensitive or when its own text is judged sensitive. serialize picks the real serializer
 * for the value, then hands it a ScrubbingJsonGenerator that intercepts writes on their way to the
 * real generator. After a sensitive key, the generator tracks nesting depth, so every string
 * inside that key's object or array is replaced until the container closes. The original strings
 * can be gathered into a set kept as a provider attribute, which collectedValues reads back
 * afterwards.
 */
package io.nortevel.agent.json;

import io.nortevel.agent.relocated.com.fasterxml.jackson.core.JsonGenerator;
import io.nortevel.agent.relocated.com.fasterxml.jackson.core.JsonStreamContext;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.BeanProperty;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.JsonSerializer;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.SerializerProvider;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.introspect.Annotated;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ser.ContextualSerializer;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ser.std.StdSerializer;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableSet;
import io.nortevel.agent.relocated.com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Set;

@SuppressWarnings("rawtypes")
public class ScrubbingSerializer extends StdSerializer<Object> implements ContextualSerializer {

	/**
	 * Passed to the generator as ignoreFirstKeys; when true, keys of the outermost object written
	 * through a generator are never matched as sensitive.
	 */
	private final boolean safeKeys;
	private final boolean saveOriginals;

	/**
	 * When set, an instance resolved against ann writes the value; when null, the serializer for
	 * the value's runtime class is looked up instead.
	 */
	private final Class<? extends JsonSerializer<?>> serializerClass;

	private final Annotated ann;

	/**
	 * Null unless this instance came from createContextual, which binds it to a property.
	 */
	private final BeanProperty beanProperty;

	public ScrubbingSerializer(boolean safeKeys, boolean saveOriginals) {
		this(safeKeys, saveOriginals, null, null);
	}

	public ScrubbingSerializer(boolean safeKeys, boolean saveOriginals, Annotated ann, Class<? extends JsonSerializer<?>> serializer) {
		this(safeKeys, saveOriginals, ann, serializer, null);
	}

	private ScrubbingSerializer(boolean safeKeys, boolean saveOriginals, Annotated ann, Class<? extends JsonSerializer<?>> serializer, BeanProperty beanProperty) {
		super(Object.class);
		this.safeKeys = safeKeys;
		this.saveOriginals = saveOriginals;
		this.serializerClass = serializer;
		this.ann = ann;
		this.beanProperty = beanProperty;
	}

	private ScrubbingSerializer(ScrubbingSerializer orig, BeanProperty beanProperty) {
		this(orig.safeKeys, orig.saveOriginals, orig.ann, orig.serializerClass, beanProperty);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void serialize(Object value,
						  JsonGenerator gen,
						  SerializerProvider provider) throws IOException {
		// A null scrubber means no scrubbing: the value is written straight to gen below.
		Scrubber scrubber = ScrubbingMapper
				.fetchScrubber(provider);

		if (value == null) {
			provider.defaultSerializeNull(gen);
			return;
		}

		JsonSerializer ser;
		if (serializerClass != null) {
			ser = provider.serializerInstance(ann, serializerClass);
		} else {
			ser = provider.findValueSerializer(value.getClass());
		}

		// Contextualizes the chosen serializer for the bound property, which is null for instances
		// not made by createContextual.
		ser = provider.handlePrimaryContextualization(ser, beanProperty);

		JsonGenerator scrubGenerator;
		if (scrubber == null) {
			scrubGenerator = gen;
		} else {
			// Each call makes a new collector, but all of them write into the same provider
			// attribute, so originals from every scrubbed value under one provider land in one
			// set.
			OriginalValueCollector collector = null;
			if (saveOriginals) {
				collector = new OriginalValueCollector(provider);
			}
			scrubGenerator = new ScrubbingJsonGenerator(gen,
					scrubber,
					safeKeys,
					collector);
		}
		ser.serialize(value, scrubGenerator, provider);
	}

	@Override
	public JsonSerializer<?> createContextual(SerializerProvider prov,
			BeanProperty property) {
		// The copy keeps the flags, annotation and serializer class, and adds the property.
		return new ScrubbingSerializer(this, property);
	}

	public static class OriginalValueCollector {
		private static final String SCRUBBED_VALUES = "SCRUBBED_VALUES";
		private final SerializerProvider provider;

		public OriginalValueCollector(SerializerProvider provider) {
			this.provider = provider;
		}
		
		@SuppressWarnings("unchecked")
		public static Set<String> collectedValues(SerializerProvider provider) {
			Object scrubbedValues = provider.getAttribute(SCRUBBED_VALUES);
			if (scrubbedValues == null) {
				return ImmutableSet.of();
			}
			return (Set<String>) scrubbedValues;
		}

		@SuppressWarnings("unchecked")
		public void collect(String value) {
			Set<String> attribute = (Set<String>) provider.getAttribute(SCRUBBED_VALUES);
			if (attribute == null) {
				// The set is created on the first collect, and duplicate originals collapse into
				// one entry.
				attribute = Sets.newHashSet();
				provider.setAttribute(SCRUBBED_VALUES, attribute);
			}
			attribute.add(value);
		}
	}

	/**
	 * depth counts objects and arrays opened through this generator and starts at 0 for each one.
	 * With ignoreFirstKeys, a key in the outermost object sits at depth 1 and is exempt, while
	 * keys one level deeper, at depth 2, are checked.
	 */
	static class ScrubbingJsonGenerator extends SimplifiedWriteStringJsonGeneratorDelegate {
		private final Scrubber scrubber;
		private final boolean ignoreFirstKeys;
		private final OriginalValueCollector originalValueCollector;

		private int depth = 0;

		/**
		 * Set by a sensitive field name; while set, every string written is replaced until that
		 * key's value ends.
		 */
		private boolean scrubAllStrings;

		// depth at which the scrub-everything mode ends
		private int endAllScrubThingsDepth = -1;

		private ScrubbingJsonGenerator(JsonGenerator delegate,
									   Scrubber scrubber, boolean ignoreFirst,
									   OriginalValueCollector originalValueCollector) {
			super(delegate, false);
			this.scrubber = scrubber;
			this.ignoreFirstKeys = ignoreFirst;
			this.originalValueCollector = originalValueCollector;
		}

		@Override
		public void writeStartObject() throws IOException {
			// Opening a container in scrub-all mode records, once, the depth outside it; the
			// matching close returns to that depth and ends the mode. Example: key "secret" at
			// depth 1, then { records 1 and goes to depth 2, a nested [ goes to 3, ] back to 2,
			// and } back to 1, which matches and ends the mode.
			if (scrubAllStrings && endAllScrubThingsDepth == -1) {
				endAllScrubThingsDepth = depth;
			}
			depth++;
			delegate.writeStartObject();
		}

		@Override
		public void writeStartObject(Object forValue) throws IOException {
			if (scrubAllStrings && endAllScrubThingsDepth == -1) {
				endAllScrubThingsDepth = depth;
			}
			depth++;
			delegate.writeStartObject(forValue);
		}

		@Override
		public void writeStartObject(Object forValue,
									 int size)
				throws IOException {
			// Routes through the one-argument override so depth tracking applies; the size is
			// dropped.
			this.writeStartObject(forValue);
		}

		@Override
		public void writeStartArray()
				throws IOException {
			if (scrubAllStrings && endAllScrubThingsDepth == -1) {
				endAllScrubThingsDepth = depth;
			}
			depth++;
			delegate.writeStartArray();
		}

		@Override
		@Deprecated
		public void writeStartArray(int size) throws IOException {
			if (scrubAllStrings && endAllScrubThingsDepth == -1) {
				endAllScrubThingsDepth = depth;
			}
			depth++;
			delegate.writeStartArray();
		}

		@Override
		public void writeStartArray(Object forValue, int size)
				throws IOException {
			if (scrubAllStrings && endAllScrubThingsDepth == -1) {
				endAllScrubThingsDepth = depth;
			}
			depth++;
			delegate.writeStartArray(forValue, size);
		}

		@Override
		public void writeEndArray()
				throws IOException {
			depth--;
			if (scrubAllStrings && endAllScrubThingsDepth == depth) {
				scrubAllStrings = false;
				endAllScrubThingsDepth = -1;
			}
			delegate.writeEndArray();
		}

		@Override
		public void writeEndObject() throws IOException {
			depth--;
			// A sensitive last key with a scalar value never set an end depth, so the close ends
			// the mode.
			if (scrubAllStrings && (endAllScrubThingsDepth == depth || endAllScrubThingsDepth == -1)) {
				scrubAllStrings = false;
				endAllScrubThingsDepth = -1;
			}
			delegate.writeEndObject();
		}

		@Override
		public void writeFieldName(String name) throws IOException {
			// If the mode is on but no container was opened, the previous sensitive key held a
			// scalar, so this next key ends the mode.
			if (scrubAllStrings && endAllScrubThingsDepth == -1) {
				scrubAllStrings = false;
			}
			delegate.writeFieldName(name);
			if (scrubber.shouldScrubAttribute(name)) {
				// With ignoreFirstKeys, requiring depth >= 2 exempts the keys of the outermost
				// object.
				if (!ignoreFirstKeys || depth >= 2) {
					scrubAllStrings = true;
				}
			}
		}

		private void writeReplacementString() throws IOException {
			String replacementValue = scrubber.getReplacementValue();
			// A null replacement value writes JSON null in place of the string.
			if (replacementValue == null) {
				writeNull();
			} else {
				delegate.writeString(replacementValue);
			}
		}

		@Override
		public void writeString(String text) throws IOException {
			// Three checks run in order: the current key is sensitive (with the same depth rule),
			// the text itself is sensitive, or scrub-all mode is on. Each records the original
			// when collecting, then replaces it. Only strings written here are replaced; numbers
			// and booleans pass through.
			JsonStreamContext outputContext = getOutputContext();
			// Inside an array there is no current key, so only the text check and scrub-all mode
			// apply.
			if (outputContext.inObject()) {
				if (scrubber.shouldScrubAttribute(
						outputContext.getCurrentName())) {
					if (!ignoreFirstKeys || depth >= 2) {
						if (originalValueCollector != null) {
							originalValueCollector.collect(text);
						}
						writeReplacementString();
						return;
					}
				}
			}

			if (scrubber.shouldScrubText(text)) {
				if (originalValueCollector != null) {
					originalValueCollector.collect(text);
				}
				writeReplacementString();
				return;
			}

			if (scrubAllStrings) {
				if (originalValueCollector != null) {
					originalValueCollector.collect(text);
				}
				writeReplacementString();
				return;
			}

			delegate.writeString(text);
		}

	}
}
