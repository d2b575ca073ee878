/*
 * Builds a generator error whose reason is taken from its cause chain. The constructor passes the
 * cause to computeReasonMessage, which walks the chain from the root outward and asks
 * extractMessage for readable text from each link. extractMessage recognises nested generation
 * errors, Groovy missing method or property errors, and transform errors. The chosen text is
 * flattened onto one line, and getMessage joins it with the title. Hints are fixed at
 * construction, while the target id can still be set afterwards.
 */
package com.cyderex.generator;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.cyderex.commons.transform.TransformException;

import groovy.lang.MissingMethodException;
import groovy.lang.MissingPropertyException;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Exception type raised from generator components in order to provide
 * enriched data about computed errors.
 * 
 */
public class GenerationException extends java.lang.Exception {
	private static final long serialVersionUID = 1L;

	private final @Nullable String title;
	@Nullable
	private final String reason;
	private List<String> hints;
	private @Nullable String targetId;
	
	public GenerationException(String title, String reason, List<String> hints, Throwable cause) {
		super(cause);
		this.title = title;
		// When a cause is given, the reason argument is ignored and the text comes from the cause
		// chain instead.
		this.reason = computeReasonMessage(reason, cause);
		// A null hints list becomes an empty immutable list, so getHints never returns null.
		this.hints = hints != null ? ImmutableList.copyOf(hints) : ImmutableList.<String>of();
	}

	/**
	 * Gets short error title/classification. May be <code>null</code>.
	 */
	public @Nullable String getTitle() {
		return title;
	}

	/**
	 * Reason message. May be <code>null</code>.
	 */
	public @Nullable String getReason() {
		return reason;
	}
	
	/**
	 * Gets the immutable list of error hints.
	 */
	public List<String> getHints() {
		return hints;
	}
	
	/**
	 * Eventual targeted generated file.
	 */
	public @Nullable String getTargetId() {
		return targetId;
	}

	public void setTargetId(@Nullable String targetId) {
		this.targetId = targetId;
	}

	@Override
	public String getMessage() {
		// Null parts become empty strings, so a null title with reason "disk full" gives ": disk
		// full".
		return StringUtils.join(new String[] {StringUtils.defaultString(getTitle()), StringUtils.defaultString(getReason())}, ": ");
	}

	private static String computeReasonMessage(String reason, Throwable cause) {
		String message = null;
		if (cause != null) {
			// search the most significant message by looking at the reverse causal chain
			for (Throwable nestedCause : Lists.reverse(Throwables.getCausalChain(cause))) {
				String nestedMessage = extractMessage(nestedCause);
				// Walking from the root cause toward the outer exception, the first extracted
				// message longer than 7 characters wins; shorter ones are skipped.
				if (nestedMessage != null && nestedMessage.length() > 7) {
					message = nestedMessage;
					break;
				}
			}
			if (message == null) {
				// if no message is extracted from causal chain, 
				// then select root cause message
				Throwable rootCause = Throwables.getRootCause(cause);
				message = rootCause.getMessage();
			}
		} else {
			message = StringUtils.defaultString(reason);
		}
		// Flattens the text to one line: "a\r\nb  c" becomes "a - b c".
		if (message != null) {
			return message.trim()
					.replaceAll("[\\r\\n]+", " - ")
					.replaceAll("\\s+", " ");
		}
		// Reached only when a cause is given and its root cause has no message.
		return "null";
	}

	private static @Nullable String extractMessage(Throwable cause) {
		if (cause == null) {
			return null;
		}
		if (cause instanceof GenerationException) {
			GenerationException typedCause = (GenerationException) cause;
			// Prefers the nested reason, falling back to its title-joined message when the reason
			// is empty.
			return StringUtils.defaultIfEmpty(typedCause.getReason(), typedCause.getMessage());
		}
		if (cause instanceof MissingMethodException) {
			MissingMethodException typedCause = (MissingMethodException) cause;
			if (typedCause.getMethod() != null) {
				List<String> argTypes = new ArrayList<String>();
				// Each argument is listed by its short class name, with "null" for a null
				// argument, giving for example "(String,null)".
				for (Object arg : typedCause.getArguments()) {
					argTypes.add(ClassUtils.getShortCanonicalName(arg, "null"));
				}
				return new StringBuilder()
					.append("Method ")
					.append(typedCause.getMethod())
					.append("(")
					.append(StringUtils.join(argTypes, ","))
					.append(") not found in compiled script ")
					.append(typedCause.getType())
					.toString();
			}
		} else if (cause instanceof MissingPropertyException) {
			MissingPropertyException typedCause = (MissingPropertyException) cause;
			if (typedCause.getProperty() != null) {
				return new StringBuilder()
						.append("Property ")
						.append(typedCause.getProperty())
						.append(" not found in compiled script ")
						.append(typedCause.getType())
						.toString();
			}
		} else if (cause instanceof TransformException) {
			return ((TransformException) cause).getBriefMessage();
		}
		// Other exception types, and missing method or property errors without a name, yield null
		// so the chain walk moves on.
		return null;
	}
	
}
