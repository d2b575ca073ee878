package com.cyderex.commons.transform.groovy;

import groovy.lang.GroovyClassLoader;

/**
 * The shared singletons of the template machinery.
 */
public final class GroovyHelper {

	/** The class loader of templates and scripts; it sees the classes of this library. */
	public static final ClassLoader CLASS_LOADER =
			new GroovyClassLoader(GroovyHelper.class.getClassLoader());

	/** The built-in constructs of templates. */
	public static final GroovyTemplateParser.Registry REGISTRY = GroovyTemplateParser.Registry.DEFAULT;

	/** The compiler of templates and the analyser of scripts. */
	public static final GroovyCompiler COMPILER = new GroovyCompiler(CLASS_LOADER);

	private GroovyHelper() {
	}
}
