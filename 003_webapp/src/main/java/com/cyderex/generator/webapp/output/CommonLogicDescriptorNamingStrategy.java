/*
 * Names the shared logic descriptor files, with suffix ".descr" and a folder chosen by project
 * type.
 */
package com.cyderex.generator.webapp.output;

import com.cyderex.model.ProjectType;
import com.cyderex.model.query.Context;

import org.dom4j.Element;

final class CommonLogicDescriptorNamingStrategy extends AbstractLogicDescriptorNamingStrategy {

	CommonLogicDescriptorNamingStrategy() {
		super("WEB-INF/descr/", ".descr");
	}

	@Override
	protected String getPrefix(Element element, Context wr) {
		if (wr.getProjectType() == ProjectType.ENTERPRISE) {
			// For example, a rootModuleName of "core" gives "core.jar/descr/". BPM projects use
			// "descr/", and all other types keep "WEB-INF/descr/".
			return wr.get("rootModuleName") + ".jar/descr/";
		} else if (wr.getProjectType() == ProjectType.BPM) {
			return "descr/";
		} else {
			return super.getPrefix(element, wr);
		}
	}
}
