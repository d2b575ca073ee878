/*
 * Names the Hibernate configuration file by a single id, with suffix ".hibernate.cfg.xml" and a
 * folder chosen by project type.
 */
package com.cyderex.generator.webapp.output;

import com.cyderex.generator.output.AbstractSingleIdArtifactNamingStrategy;
import com.cyderex.model.ProjectType;
import com.cyderex.model.query.Context;

import org.dom4j.Element;

final class HibernateConfigurationNamingStrategy extends AbstractSingleIdArtifactNamingStrategy {

	HibernateConfigurationNamingStrategy() {
		super("WEB-INF/classes/", ".hibernate.cfg.xml");
	}
	
	@Override
	protected String getPrefix(Element element, Context wr) {
		// BPM gives "classes/", and web model, module and web project keep "WEB-INF/classes/".
		// Every other type gets no prefix.
		ProjectType projectType = wr.getProjectType();
		if (projectType == ProjectType.BPM) {
			return "classes/";
		} else if (projectType == ProjectType.WEBMODEL ||
				projectType == ProjectType.MODULE ||
				projectType == ProjectType.WEBPROJECT) {
			return super.getPrefix(element, wr);
		} else {
			return "";
		}
	}
    
}
