/*
 * Tests Mixin, which exposes annotated methods of an object or class to Groovy templates through
 * the binding. Functions declares overloads, an argument filled in by a Supplier, a renamed
 * instance method, a converter applied to a result and a method throwing a checked exception.
 * evaluate writes a template to a temporary file and runs it with a binding initializer that adds
 * the mixin. The tests check the dispatch results and that failures reach the caller as
 * TransformException.
 */
package com.cyderex.commons.transform.groovy.mixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyRunner;

import groovy.lang.Binding;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MixinTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Supplies the implied suffix: calling kind with one string makes the mixin fill in "!".
	 */
	public static final class Suffix implements Supplier<String> {
		@Override
		public String get() {
			return "!";
		}
	}

	/**
	 * Converter for length's return value, turning the returned string into its character count.
	 */
	public static final class Length implements Function<String, Integer> {
		@Override
		public Integer apply(String input) {
			return input.length();
		}
	}

	static class Functions {
		private final String prefix;

		Functions(String prefix) {
			this.prefix = prefix;
		}

		@MixinMethod
		public static String kind(String s, @MixinImplied(Suffix.class) String suffix) {
			return "string:" + s + suffix;
		}

		@MixinMethod
		public static String kind(Number n) {
			return "number:" + n;
		}

		/**
		 * Bound under the name joined rather than join; the last value in the first test checks
		 * that join is absent from the binding.
		 */
		@MixinMethod(name = "joined")
		public String join(String... parts) {
			return prefix + Joiner.on(',').join(parts);
		}

		@MixinMethod
		@MixinConverter(Length.class)
		public String length(String s) {
			return s;
		}

		@MixinMethod
		public static void failing() throws IOException {
			throw new IOException("checked");
		}

		/**
		 * Not annotated, so it must not appear in the binding.
		 */
		public static String hidden() {
			return "hidden";
		}
	}

	/**
	 * The initializer calls mixin.addTo on the binding, which is how the template sees the
	 * functions.
	 */
	private String evaluate(final Mixin mixin, String template) throws Exception {
		File file = folder.newFile();
		Files.write(template, file, Charsets.UTF_8);
		GroovyRunner runner = new GroovyRunner(GroovyHelper.CLASS_LOADER, null,
				ImmutableList.of(new GroovyRunner.BindingInitializer() {
					@Override
					public void initializeBinding(Binding binding) {
						mixin.addTo(binding);
					}
				}));
		return runner.templateEvaluator(file.toURI().toURL(), Charsets.UTF_8).evaluate().getText();
	}

	@Test
	public void dispatchesOverloadsImpliedArgumentsAndConverters() throws Exception {
		Mixin mixin = new Mixin.Builder().addObject(new Functions("p:")).build();
		// kind('a', null) passes an explicit null instead of the implied suffix, giving
		// string:anull; a GString argument still reaches the String overload; joined() inside a
		// closure still resolves and gives [p:]; length('abc') returns 3 after conversion.
		assertEquals("string:a!|string:1b!|string:anull|number:2|p:x,y|[p:]|3|false|false",
				evaluate(mixin, "<%= kind('a') %>|<%= kind(\"${1}b\") %>|<%= kind('a', null) %>|"
						+ "<%= kind(2) %>|<%= joined('x', 'y') %>|<%= [1].collect { joined() } %>|"
						+ "<%= length('abc') %>|<%= binding.hasVariable('hidden') %>|"
						+ "<%= binding.hasVariable('join') %>"));
	}

	@Test
	public void failuresKeepTheirExceptions() throws Exception {
		// Built from the class, with no instance; this test calls only static methods.
		Mixin mixin = Mixin.ofClasses(Functions.class);
		try {
			evaluate(mixin, "<% failing() %>");
			fail();
		} catch (TransformException e) {
			assertTrue(e.getCause() instanceof IOException);
		}
		try {
			// No overload accepts a list, so the call fails with a brief message naming kind.
			evaluate(mixin, "<% kind([]) %>");
			fail();
		} catch (TransformException e) {
			assertTrue(e.getBriefMessage(), e.getBriefMessage().contains("kind"));
		}
	}
}
