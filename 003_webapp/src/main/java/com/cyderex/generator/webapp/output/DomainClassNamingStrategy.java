/*
 * Names compiled domain class files by turning the mapped class name into a classpath path, behind
 * a folder that depends on the project type. Expected and actual names come from the same helper
 * over a single empty naming context, so both are computed identically for an element. The suffix
 * comes from the caller.
 */
package com.cyderex.generator.webapp.output;

import com.google.common.collect.ImmutableSet;
import com.cyderex.generator.output.AbstractArtifactNamingStrategy;
import com.cyderex.generator.output.ArtifactNamingContext;
import com.cyderex.model.ProjectType;
import com.cyderex.model.query.Context;
import com.cyderex.model.query.domain.ClassInfo;

import java.util.Set;

import org.dom4j.Element;

final class DomainClassNamingStrategy extends AbstractArtifactNamingStrategy {

    DomainClassNamingStrategy(String suffix) {
    	super("WEB-INF/classes/", suffix);
    }
    
    @Override
	protected Set<ArtifactNamingContext> computeExpectedNameContexts(Element element, Context wr) {
    	// One empty context only, so domain class names never vary with module context.
    	return ImmutableSet.of(ArtifactNamingContext.EMPTY);
    }
    
    @Override
	protected String getPrefix(Element element, Context wr) {
		// BPM gives "classes/", and web model, module and web project keep the default
		// "WEB-INF/classes/". Any other type gets no prefix.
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
    
    @Override
	protected String computeExpectedContextualName(Element element, ArtifactNamingContext namingContext, Context wr) {
    	return computeClasspathName(element, wr);
    }

    @Override
	protected String computeActualContextualName(Element element, Context wr) {
    	return computeClasspathName(element, wr);
    }

	private String computeClasspathName(Element dclass, Context wr) {
		ClassInfo classInfo = wr.getExplorer().dataMapping().getClassInfo(dclass);
		// The regex escapes the dot so that only literal dots are replaced, e.g. a.b.Order becomes
		// a/b/Order.
		return classInfo.getName().replaceAll("\\.", "/");
	}
    
}
