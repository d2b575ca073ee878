/*
 * Names private logic descriptors under "WEB-INF/descr/" with a caller-given suffix, switching to
 * "descr/" for BPM projects. The module contextualization rules come from the base class.
 */
package com.cyderex.generator.webapp.output;

import com.cyderex.model.ProjectType;
import com.cyderex.model.query.Context;

import org.dom4j.Element;

final class PrivateLogicDescriptorNamingStrategy extends AbstractLogicDescriptorNamingStrategy {

	PrivateLogicDescriptorNamingStrategy(String suffix) {
		super("WEB-INF/descr/", suffix);
	}
	
	@Override
	protected String getPrefix(Element element, Context wr) {
		// Unlike common descriptors, enterprise projects keep the default "WEB-INF/descr/" folder
		// here.
		ProjectType projectType = wr.getProjectType();
		if (projectType == ProjectType.BPM) {
			return "descr/";
		} else {
			return super.getPrefix(element, wr);
		}
	}
	
}
