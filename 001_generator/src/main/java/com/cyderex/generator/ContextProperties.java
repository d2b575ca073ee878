package com.cyderex.generator;

/**
 * Defines different properties that can be associated with the generator main
 * context.
 * 
 */
public interface ContextProperties {
	
	public static final String OUTPUT_MANAGER = "outputManager";
	public static final String HELPERS = "helpers";
	public static final String GENERATION_EXCEPTIONS = "generationExceptions";
	public static final String APP_CONFIG = "appConfig";
	public static final String ROOT_MODULE_NAME = "rootModuleName";
	/**
	 * The constant name and its key differ; lookups must use the string "nodeJsPath".
	 */
	public static final String NODEJS_DIR = "nodeJsPath";
	public static final String EMULATOR_SUPPORT = "emulatorSupport";

}
