/*
 * Runs after a FreeMarker freemarker.core.DollarVariable has produced its value and decides
 * whether that value reaches the page unescaped; if so, it hands the value to the inherited
 * doForSubject for checking. It reads the DollarVariable's private autoEscape and outputFormat
 * fields, and the returned value's own markup format, through small UntypedReference wrappers,
 * since the FreeMarker classes are reached only reflectively. Only plain strings and
 * TemplateMarkupOutputModel values are examined, and only for the output formats in
 * RUN_FOR_OUTPUT_FORMATS.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.relocated.com.google.common.collect.ImmutableSet;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.agent.untyped.UntypedReference;
import io.nortevel.ecosystem.instrumentation.CallContext;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.Map;
import java.util.Set;

public class FreeMarkerXSSCallback extends ReturnedReflectedXSSCallback {
	/**
	 * Format names whose plain text from a markup model is treated as escaped on output; used only
	 * in the markup-model branch.
	 */
	private static final Set<String> HTML_ESCAPING_OUTPUT_FORMATS = ImmutableSet.of(
			"HTML", "XHTML", "XML");

	/**
	 * The same names plus "undefined"; a DollarVariable whose format has any other name is
	 * ignored.
	 */
	private static final Set<String> RUN_FOR_OUTPUT_FORMATS = ImmutableSet.of(
			"undefined",
			"HTML", "XHTML", "XML");

	public FreeMarkerXSSCallback(Rule rule,
	        Map<String, Object> parameters) {
		super(rule, parameters);
	}

	@Override
	protected Map<String, Object> doPost(RuleExecutionContext executionCtx,
	        CallContext.Exit callCtx) {
		if (!UntypedReference.isInstanceOf(callCtx.getThis(), "freemarker.core.DollarVariable")) {
			logger.error("Expected this to be of type "
			        + "freemarker.core.DollarVariable, got %s. Wrong hookpoint",
			        callCtx.getThis());
			return NO_ACTION;
		}

		UntypedDollarVariable dollarVariable = new UntypedDollarVariable(callCtx.getThis());

		UntypedOutputFormat dollarOutputFormat = dollarVariable.getOutputFormat();

		if (!RUN_FOR_OUTPUT_FORMATS.contains(dollarOutputFormat.getName())) {
			return NO_ACTION;
		}

		Object returnValue = callCtx.getReturnValue();

		String stringSubject;
		boolean willBeEscaped ;

		// A String result is escaped later exactly when the DollarVariable's autoEscape flag is
		// set.
		if (returnValue instanceof String) {
			stringSubject = (String) returnValue;
			willBeEscaped = dollarVariable.isAutoEscape();
		} else if (UntypedReference.isInstanceOf(returnValue, "freemarker.core.TemplateMarkupOutputModel")) {
			UntypedTemplateMarkupOutputModel templateMarkupOutputModel
			= new UntypedTemplateMarkupOutputModel(returnValue);

			UntypedOutputFormat ourOutputFormat = dollarVariable.getOutputFormat();
			UntypedMarkupOutputFormat otherOutputFormat = templateMarkupOutputModel
			        .getOutputFormat();
			// The two formats are compared as their underlying objects, by identity, with
			// null-safe unwrapping because either getOutputFormat may return null.
			if (unwrapMaybeNull(otherOutputFormat) != unwrapMaybeNull(ourOutputFormat)
			        && !ourOutputFormat.isOutputFormatMixingAllowed()) {

				// With differing formats and mixing disallowed, the model's source plain text is
				// what gets written, and it counts as escaped only if our own format is a
				// MarkupOutputFormat. Without plain text there is nothing to check.
				stringSubject = otherOutputFormat
				        .getSourcePlainText(templateMarkupOutputModel);
				if (stringSubject == null) {
					return NO_ACTION;
				}
				if (UntypedReference.isInstanceOf(ourOutputFormat.unwrap(),
				        "freemarker.core.MarkupOutputFormat")) {

					willBeEscaped = true;
				} else {
					willBeEscaped = false;
				}
			} else {
				// With the same format, or with mixing allowed, the model is written as it is, so
				// the check uses its plain text when present and its raw markup otherwise.
				String plainText = otherOutputFormat
				        .getSourcePlainText(templateMarkupOutputModel);
				if (plainText == null) {
					// no plainText. use the markup directly
					stringSubject = otherOutputFormat
					        .getMarkupString(templateMarkupOutputModel);
					willBeEscaped = false;
				} else {
					// simulate what will happen anyway with the markup
					stringSubject = plainText;
					// Example: plain text "a<b" from a model whose format is "HTML" counts as
					// escaped and ends in NO_ACTION, while the same text from a model whose format
					// name is not in the set is checked.
					willBeEscaped = HTML_ESCAPING_OUTPUT_FORMATS
					        .contains(otherOutputFormat.getName());

				}
			}
		} else {
			return NO_ACTION;
		}

		// A value that will be escaped anyway needs no check.
		if (willBeEscaped) {
			return NO_ACTION;
		}
		// we are sort of autoescaping the returned string.

		boolean willBeEscapedAfterStringConversion = dollarVariable
		        .isAutoEscape();

		// If auto-escape still runs after string conversion, escaping here too would
		// double-escape: "<" would become "&lt;" and then "&amp;lt;".
		boolean doEscapeOurselves = !willBeEscapedAfterStringConversion;

		// Example: a String "<b>" with autoEscape false reaches this line with doEscapeOurselves
		// true. A markup model's text can also arrive here with autoEscape true, and then
		// doEscapeOurselves is false.
		return doForSubject(executionCtx, stringSubject, doEscapeOurselves);
	}

	/**
	 * Lets the two formats be compared as raw objects even when one side is missing.
	 */
	private static Object unwrapMaybeNull(UntypedReference ref) {
		if (ref == null) {
			return null;
		}
		return ref.unwrap();
	}

	private static class UntypedDollarVariable extends UntypedReference {

		public UntypedDollarVariable(Object object) {
			super(object);
		}

		boolean isAutoEscape() {
			return getPrivateField("autoEscape", Boolean.class);
		}

		UntypedOutputFormat getOutputFormat() {
			Object val = getPrivateField("outputFormat", Object.class);
			if (val == null) {
				return null;
			}
			return new UntypedOutputFormat(val);
		}

	}

	private static class UntypedOutputFormat extends UntypedReference {

		public UntypedOutputFormat(Object object) {
			super(object, "freemarker.core.OutputFormat");
		}

		protected UntypedOutputFormat(Object object, String className) {
			super(object, className);
		}

		String getName() {
			return getProperty("name", String.class);
		}

		boolean isOutputFormatMixingAllowed() {
			return getProperty("outputFormatMixingAllowed", Boolean.class);
		}
	}

	private static class UntypedMarkupOutputFormat extends UntypedOutputFormat {

		UntypedMarkupOutputFormat(Object object) {
			// TODO: this should not be necessary. change when we support
			// object lineage
			super(object, "freemarker.core.MarkupOutputFormat");
		}

		/**
		 * Loads TemplateMarkupOutputModel through the class loader of the wrapped output format,
		 * so the reflective methods can be looked up by that parameter type. A missing class
		 * surfaces as UndeclaredThrowableException.
		 */
		private Class<?> getTemplateMarkupOutputModelClass(Object object) {
			try {
				return object
				        .getClass()
				        .getClassLoader()
				        .loadClass("freemarker.core.TemplateMarkupOutputModel");
			} catch (ClassNotFoundException e) {
				throw new UndeclaredThrowableException(e);
			}
		}

		/**
		 * Invokes the format's method reflectively, with the unwrapped model as its single
		 * argument.
		 */
		String getSourcePlainText(
		        UntypedTemplateMarkupOutputModel mo) {
			return (String) invokeMethod("getSourcePlainText",
					new Class[] { getTemplateMarkupOutputModelClass(object) },
			        mo.unwrap());
		}

		String getMarkupString(UntypedTemplateMarkupOutputModel mo) {
			return (String) invokeMethod("getMarkupString",
					new Class[] { getTemplateMarkupOutputModelClass(object) },
			        mo.unwrap());
		}

	}

	private static class UntypedTemplateMarkupOutputModel extends UntypedReference {
		public UntypedTemplateMarkupOutputModel(Object object) {
			super(object, "freemarker.core.TemplateMarkupOutputModel");
		}

		/**
		 * Returns null when the model has no output format.
		 */
		UntypedMarkupOutputFormat getOutputFormat() {
			Object val = getProperty("outputFormat");
			if (val == null) {
				return null;
			}
			return new UntypedMarkupOutputFormat(val);
		}
	}
}
