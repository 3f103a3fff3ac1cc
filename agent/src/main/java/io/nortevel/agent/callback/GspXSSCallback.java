/*
 * Intercepts each write to a Grails GSP output proxy writer before it runs, and checks whether the
 * written text contains request parameter values that the rule's regular expressions mark as
 * suspicious. The two public subclasses only pick the Grails 2 or Grails 3 class names, which the
 * reflective wrappers below use to reach the Grails objects. doPre reads the write arguments and
 * skips writes that cannot reach the page or that the writer's encoder will make safe. It then
 * looks for the suspicious values inside the text. On a hit it records the matched pattern and the
 * text. When the rule blocks, it also replaces the arguments with an HTML-escaped copy whose
 * Grails encoding state mirrors the original's.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.base.Optional;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.collect.Iterables;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.agent.untyped.UntypedReference;
import io.nortevel.ecosystem.instrumentation.CallContext;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public abstract class GspXSSCallback extends Callback.IgnoringSimplifiedbindingAccessorStore {
	public static class GspGrails2Callback extends GspXSSCallback {
		public GspGrails2Callback(Rule rule, Map<String, Object> parameters) {
			super(GrailsClassNames.GRAILS_2, rule, parameters);
		}
	}

	public static class GspGrails3Callback extends GspXSSCallback {
		public GspGrails3Callback(Rule rule, Map<String, Object> parameters) {
			super(GrailsClassNames.GRAILS_3, rule, parameters);
		}
	}

	/**
	 * True only when the "debug" parameter is Boolean.TRUE, so a String "true" leaves it false.
	 * When set, rewritten output carries a visible prefix.
	 */
	private final boolean debug;

	private final RegexpPatterns regexpPatterns;

	/**
	 * Suspicious values for each request come from a cache backed by a calculator that tests
	 * parameters against the same patterns used later to name the match.
	 */
	private final SuspiciousParameters suspiciousParameters;

	private final GrailsClassNames grailsClassNames;

	/**
	 * Private, so only the two nested subclasses can construct an instance. grailsClassNames fixes
	 * which Grails generation the instance targets for its whole lifetime.
	 */
	private GspXSSCallback(GrailsClassNames grailsClassNames,
	        Rule rule, Map<String, Object> parameters) {
		super(rule);

		debug = Boolean.TRUE.equals(parameters.get("debug"));

		this.regexpPatterns = new RegexpPatterns(rule);

		this.suspiciousParameters = new SuspiciousParameters(
		        new SuspiciousParameters.SuspiciousParametersCache(),
		        new SuspiciousParameters.RegexpSuspiciousParamCalculator(regexpPatterns)
				);

		this.grailsClassNames = grailsClassNames;

	}

	@Override
	protected boolean shouldPreRun() {
		return true;
	}

	/**
	 * Each constant fills the shared fields in its own instance initializer, so every name is set
	 * when the constant is created and is only read afterwards by the wrappers.
	 */
	private enum GrailsClassNames {
		GRAILS_3 {
			{
				writerOfInterest
				= "org.grails.taglib.encoder.OutputEncodingStack$OutputProxyWriter";
				encoder = "org.grails.encoder.Encoder";
				encodingStack = "org.grails.taglib.encoder.OutputEncodingStack";
				encodingState = "org.grails.encoder.EncodingState";
				encodingStateRegistry = "org.grails.encoder.EncodingStateRegistry";
				defaultEncodingStateRegister = "org.grails.encoder.DefaultEncodingStateRegistry";
			};
		},
		GRAILS_2 {
			{
				writerOfInterest
				= "org.codehaus.groovy.grails.web.pages.GroovyPageOutputStack$GroovyPageProxyWriter";
				encoder = "org.codehaus.groovy.grails.support.encoding.Encoder";
				encodingStack = "org.codehaus.groovy.grails.web.pages.GroovyPageOutputStack";
				encodingState = "org.codehaus.groovy.grails.support.encoding.EncodingState";
				encodingStateRegistry
				= "org.codehaus.groovy.grails.support.encoding.EncodingStateRegistry";
				defaultEncodingStateRegister
				= "org.codehaus.groovy.grails.support.encoding.DefaultEncodingStateRegistry";
			};
		};

		String writerOfInterest;
		String encoder;
		String encodingStack;
		String encodingState;
		String encodingStateRegistry;
		String defaultEncodingStateRegister;
	}

	@Override
	protected Map<String, Object> doPre(RuleExecutionContext executionCtx,
	        CallContext.Enter callCtx) {
		// Writes on any other writer class pass through untouched.
		if (!UntypedReference.isInstanceOf(callCtx.getThis(), grailsClassNames.writerOfInterest)) {
			return NO_ACTION;
		}

		// we need to do this before in order to try to leverage the cache
		SuspiciousParameters.SuspiciousParametersSet suspiciousParamValues
		= suspiciousParameters.getSuspiciousParamValues(executionCtx);

		// The request has nothing to look for, so the write is not even parsed.
		if (suspiciousParamValues.isEmpty()) {
			// no suspicious parameters
			return NO_ACTION;
		}

		// Only the write shapes that WriteArguments understands are handled; other overloads pass
		// through.
		Optional<WriteArguments> writeArguments = WriteArguments.createFrom(callCtx);
		if (!writeArguments.isPresent()) {
			return NO_ACTION;
		}

		UntypedOutputProxyWriter thiz =
		        new UntypedOutputProxyWriter(callCtx.getThis());

		UntypedOutputEncodingStack outputStack = thiz.getOutputStack();

		// The static writer is compared with this proxy by identity.
		if (outputStack.isStaticWriter(thiz)) {
			// impossible to write anything in the page
			return NO_ACTION;
		}

		UntypedEncoder encoder = thiz.getEncoder();
		// encodingState stays null and shouldEncode stays true unless the first argument is a
		// CharSequence, so for char[] writes the skip below depends on the encoder alone.
		UntypedEncodingState encodingState = null;
		boolean shouldEncode = true;
		if ( callCtx.getArguments().length >= 1
				&& callCtx.argumentAt(0) instanceof CharSequence) {
			CharSequence seq = (CharSequence) callCtx.argumentAt(0);
			encodingState = outputStack.getEncodingStateRegistry()
			        .getEncodingStateFor(seq);

			// With no encoder, shouldEncode is false. Otherwise Grails's own shouldEncodeWith
			// decides, and it returns false if the reflective call fails.
			shouldEncode = encoder != null && UntypedDefaultEncodingStateRegistry
			        .shouldEncodeWith(grailsClassNames, encoder, encodingState);
		}

		// The write is skipped only when an encoder exists, reports itself safe, and would still
		// be applied to this text. Example: a safe encoder with shouldEncode false falls through
		// to the check.
		if (encoder != null && encoder.isSafe() && shouldEncode) {
			return NO_ACTION;
		}


		// The text actually written, with any start and length bounds applied.
		String strArgument = writeArguments.get().convertToString();

		// Suspicious values that occur inside the written text; an empty set means no value from
		// this request reaches the page through this write.
		Set<String> suspiciousParametersInArgument = suspiciousParamValues
		        .subsetOfParamsIncludedIn(strArgument);

		if (suspiciousParametersInArgument.isEmpty()) {
			return NO_ACTION;
		}

		// Only the pattern of the first contained value is reported; get() throws
		// IllegalStateException if findMatchingPattern returns absent for it.
		Pattern pattern = regexpPatterns
		        .findMatchingPattern(suspiciousParametersInArgument.iterator().next())
		        .get();

		// The payload is the whole written text, not just the matched value.
		recordAttack(executionCtx, ImmutableMap.<String, Object> of(
		        "found",
		        pattern.toString(),
		        "payload",
		        strArgument));

		if (rule.block) {
			// Only the contained suspicious values are HTML-escaped; the rest of the text stays as
			// written.
			String newString = SuspiciousParameters
			        .escapeContainedSuspiciousParams(
			                suspiciousParametersInArgument,
			                strArgument,
			                SuspiciousParameters.HtmlEscaperFunction.INSTANCE
			        );

			if (debug) {
				newString = "(escaped by Nortevel) " + newString;
			}

			// The new string is registered with each encoder recorded for the original text, so
			// Grails sees it with the same encoding history. Without a CharSequence argument there
			// is no state to copy.
			if (encodingState != null) {
				mirrorEncodingState(outputStack.getEncodingStateRegistry(),
				        newString,
				        encodingState);
			}

			// The replacement keeps the shape of the original overload, so the same write method
			// is called with the escaped text.
			return changeArgsAction(writeArguments.get().newArgumentsForNewString(newString));

		}

		return NO_ACTION;
	}

	/**
	 * An encoding state with no encoders registers nothing.
	 */
	private void mirrorEncodingState(UntypedEncodingStateRegistry encodingStateRegistry,
	        String newString, UntypedEncodingState encodingState) {
		for (UntypedEncoder enc : encodingState.getEncoders()) {
			encodingStateRegistry.registerEncodedWith(enc, newString);
		}
	}

	/**
	 * Wraps the four accepted write shapes: (String), (String, int, int), (char[]) and (char[],
	 * int, int). Each shape can give its text as a String and can build replacement arguments of
	 * the same shape.
	 */
	private static abstract class WriteArguments {
		static class StringWriteArguments extends WriteArguments {
			private final String string;

			StringWriteArguments(String string) {
				this.string = string;
			}

			@Override
			String convertToString() {
				return string;
			}

			@Override
			List<Object> newArgumentsForNewString(String newString) {
				return ImmutableList.<Object>of(newString);
			}
		}

		static class StringWithBoundsWriteArguments extends WriteArguments {
			private final String string;
			private final int start;
			private final int len;

			StringWithBoundsWriteArguments(String string, int start, int len) {
				this.string = string;
				this.start = start;
				this.len = len;
			}

			@Override
			String convertToString() {
				// The third write argument is a length, not an end index: "ab<i>" with start 2 and
				// len 3 gives "<i>".
				return string.substring(start, start + len);
			}

			@Override
			List<Object> newArgumentsForNewString(String newString) {
				// The bounds are reset to cover the whole replacement: escaping "<b>" at offset 5,
				// length 3 gives "&lt;b&gt;" passed with 0 and 9.
				return ImmutableList.<Object> of(newString,
				        Integer.valueOf(0),
				        Integer.valueOf(newString.length()));
			}
		}

		static class CharArrayWriteArguments extends WriteArguments {
			private final char[] charArray;

			CharArrayWriteArguments(char[] charArray) {
				this.charArray = charArray;
			}

			@Override
			String convertToString() {
				return new String(charArray);
			}

			@Override
			List<Object> newArgumentsForNewString(String newString) {
				// A new array is passed, and the caller's array is left unchanged.
				return ImmutableList.<Object> of(newString.toCharArray());
			}
		}

		static class CharArrayWithBoundsArguments extends WriteArguments {
			private final char[] charArray;
			private final int start;
			private final int len;

			CharArrayWithBoundsArguments(char[] charArray, int start, int len) {
				this.charArray = charArray;
				this.start = start;
				this.len = len;
			}

			@Override
			String convertToString() {
				// Uses the offset/count constructor, so {'a','<','p','>'} with start 1 and len 3
				// gives "<p>".
				return new String(charArray, start, len);
			}

			@Override
			List<Object> newArgumentsForNewString(String newString) {
				return ImmutableList.<Object> of(newString.toCharArray(),
				        Integer.valueOf(0),
				        Integer.valueOf(newString.length()));
			}
		}

		abstract String convertToString();

		abstract List<Object> newArgumentsForNewString(String newString);

		/**
		 * Accepts only one or three arguments; with three, the last two must be boxed Integers. A
		 * first argument that is neither String nor char[] yields absent, as does any other
		 * argument count.
		 */
		static Optional<WriteArguments> createFrom(CallContext.Enter enter) {

			int numArgs = enter.getArguments().length;

			if (numArgs != 1 && numArgs != 3) {
				return Optional.<WriteArguments> absent();
			}

			if (numArgs == 3
			        && (!(enter.argumentAt(1) instanceof Integer) || !(enter.argumentAt(2) instanceof Integer))) {
				return Optional.<WriteArguments> absent();
			}

			Object firstArg = enter.argumentAt(0);

			WriteArguments ret;

			if (firstArg instanceof char[]) {
				if (enter.getArguments().length == 1) {
					ret = new CharArrayWriteArguments((char[]) firstArg);
				} else {
					ret = new CharArrayWithBoundsArguments((char[]) firstArg,
					        (Integer)
					        enter.argumentAt(1),
					        (Integer) enter.argumentAt(2)
							);
				}
			} else if (firstArg instanceof String) {
				if (enter.getArguments().length == 1) {
					ret = new StringWriteArguments((String) firstArg);
				} else {
					ret = new StringWithBoundsWriteArguments((String) firstArg,
					        (Integer)
					        enter.argumentAt(1),
					        (Integer) enter.argumentAt(2)
							);

				}
			} else {
				return Optional.<WriteArguments> absent();
			}

			return Optional.of(ret);
		}

	}

	/**
	 * An inner class rather than a static one, so it can read the enclosing instance's Grails
	 * class names.
	 */
	private class UntypedOutputProxyWriter extends UntypedReference {
		public UntypedOutputProxyWriter(Object object) {
			// ideally this should be the object lineage
			super(object,
			        GspXSSCallback.this.grailsClassNames.writerOfInterest);
		}

		public UntypedOutputEncodingStack getOutputStack() {
			return new UntypedOutputEncodingStack(
			        getProperty("outputStack"));
		}

		public UntypedEncoder getEncoder() {
			Object encoder = getProperty("encoder");
			if (encoder == null) {
				return null;
			}
			return new UntypedEncoder(encoder);
		}

	}

	// OutputEncodingStack
	private class UntypedOutputEncodingStack extends UntypedReference {
		public UntypedOutputEncodingStack(Object object) {
			super(object,
			        GspXSSCallback.this.grailsClassNames.encodingStack);
		}

		boolean isStaticWriter(UntypedOutputProxyWriter writer) {
			// True only when this writer is the very object the stack holds as its static writer.
			return writer.unwrap() == getProperty("staticWriter");
		}

		UntypedEncodingStateRegistry getEncodingStateRegistry() {
			return new UntypedEncodingStateRegistry(getPrivateField("encodingStateRegistry",
			        Object.class));
		}
	}

	private class UntypedEncoder extends UntypedReference {

		public UntypedEncoder(Object object) {
			super(object, GspXSSCallback.this.grailsClassNames.encoder);
		}

		public boolean isSafe() {
			return getProperty("safe", Boolean.class);
		}

	}

	/**
	 * Parameter types for the reflective getEncodingStateFor lookup, shared by all calls.
	 */
	private static final Class<?>[] GET_ENCODING_STATE_FOR_ARG_TYPES = new Class<?>[]{
			CharSequence.class
	};

	private class UntypedEncodingStateRegistry extends UntypedReference {
		public UntypedEncodingStateRegistry(Object object) {
			super(object, GspXSSCallback.this.grailsClassNames.encodingStateRegistry);
		}

		UntypedEncodingState getEncodingStateFor(CharSequence string) {
			Object ret = invokeMethod("getEncodingStateFor",
					GET_ENCODING_STATE_FOR_ARG_TYPES,
					string);
			return new UntypedEncodingState(ret);
		}

		void registerEncodedWith(UntypedEncoder encoder, CharSequence escaped) {
			// The encoder parameter type is resolved with classFromObjectCl against the encoder
			// object, so the reflective lookup matches registerEncodedWith(Encoder, CharSequence)
			// as declared.
			Class<?> encoderClass = classFromObjectCl(encoder.unwrap(),
			        GspXSSCallback.this.grailsClassNames.encoder);

			invokeMethod("registerEncodedWith",
					new Class<?>[]{encoderClass,
							CharSequence.class},
			        encoder.unwrap(),
			        escaped
					);
		}
	}

	private class UntypedEncodingState extends UntypedReference {

		public UntypedEncodingState(Object object) {
			super(object, GspXSSCallback.this.grailsClassNames.encodingState);
		}

		Iterable<UntypedEncoder> getEncoders() {
			// A missing encoders set yields an empty iterable. Otherwise Iterables.transform wraps
			// each element lazily as it is iterated.
			Set<Object> origSet = getProperty("encoders", Set.class);
			if (origSet == null) {
				return ImmutableList.of();
			}
			return Iterables.transform(origSet, new Function<Object, UntypedEncoder>() {
				@Override
				public UntypedEncoder apply(Object input) {
					return new UntypedEncoder(input);
				}
			});
		}
	}

	/**
	 * Holds only the static shouldEncodeWith helper; the constructor throws, so no instance is
	 * ever made.
	 */
	private static class UntypedDefaultEncodingStateRegistry extends UntypedReference {

		private UntypedDefaultEncodingStateRegistry() {
			// We never build an object of this class
			super(null);
			throw new RuntimeException("Can never be called");
		}

		/**
		 * Loads the registry, encoder and encoding-state classes through the encoder's class
		 * loader, finds the public shouldEncodeWith(Encoder, EncodingState) and invokes it with a
		 * null receiver, as for a static method. Any exception, including a missing class or
		 * method, goes to handleException and gives false, which means doPre will not skip the
		 * write.
		 */
		static boolean shouldEncodeWith(GrailsClassNames grailsClassNames,
		        UntypedEncoder encoderToApply, UntypedEncodingState currentEncodingState) {
			try {
				ClassLoader classLoader = encoderToApply.unwrap().getClass()
				        .getClassLoader();

				Class<?> clazz = classLoader
				        .loadClass(
				                grailsClassNames.defaultEncodingStateRegister
						        );

				Class<?> classEncoder = classLoader.loadClass(
				        grailsClassNames.encoder);

				Class<?> classEncodingState = classLoader
				        .loadClass(grailsClassNames.encodingState);

				Method shouldEncodeWith =
				        clazz.getMethod("shouldEncodeWith",
				                classEncoder,
				                classEncodingState
						        );

				return ((Boolean) shouldEncodeWith.invoke(null,
				        encoderToApply.unwrap(),
				        currentEncodingState.unwrap()));
			} catch (Exception e) {
				handleException(e);
				return false;
			}
		}
	}
}
