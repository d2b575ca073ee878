/*
 * Names logic descriptors as JSON files under www/services/ using the inherited module-aware id
 * rules.
 */
package com.cyderex.generator.mobile.output;

final class LogicDescriptorNamingStrategy extends
		AbstractLogicDescriptorNamingStrategy {

	LogicDescriptorNamingStrategy() {
		super("www/services/", ".json");
	}

}
