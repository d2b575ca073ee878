/*
 * Lists the callable URL artifacts of a project. Its one constant, WEBAPP_URL, names URLs through
 * MvcActionNamingStrategy and covers interaction models, web projects, areas and pages.
 * findDelegateElement picks which element stands for a given one: a web project maps to its
 * interaction model, and anything else maps to its closest top panel or to itself.
 */
package com.cyderex.generator.webapp.output;

import com.google.common.base.Preconditions;
import com.cyderex.generator.output.ArtifactNamingStrategy;
import com.cyderex.generator.output.ArtifactType;
import com.cyderex.model.elements.InteractionModelElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.WebProjectElements;
import com.cyderex.model.web.elements.AreaElements;
import com.cyderex.model.web.elements.PageElements;

import org.dom4j.Element;

/**
 * The callable resource files (i.e., the URLs of the given project).
 */
public enum CallableResourceType implements ArtifactType {

    /**
     * The HTML-based runtime URL.
     */
    WEBAPP_URL("URL to HTML-Based Web Application"
	    , new MvcActionNamingStrategy()) {

	@Override
	public boolean appliesTo(Element element) {
		// Only these four element kinds get a URL; every other element returns false.
		if(	InteractionModelElements.is(element)
			|| WebProjectElements.is(element)
			|| AreaElements.is(element)
			|| PageElements.is(element)) {
			return true;
		}
		return false;
	}
    };
    
    private final String label;
    private final ArtifactNamingStrategy namingStrategy;

    private CallableResourceType(String label, ArtifactNamingStrategy namingStrategy) {
    	// Both arguments are required, and a null throws NullPointerException while the enum
    	// initializes.
    	this.label = Preconditions.checkNotNull(label);
    	this.namingStrategy = Preconditions.checkNotNull(namingStrategy);
    }

    @Override
	public String getLabel() {
	    return label;
    }
    
    /**
     * Each constant decides which model elements it covers.
     */
    public abstract boolean appliesTo(Element element);
    
    public ArtifactNamingStrategy getNamingStrategy() {
    	return namingStrategy;
    }
    
    public Element findDelegateElement(Element element) {
		if(WebProjectElements.is(element)) {
			return WebProjectElements.getInteractionModel(element);
		} else {
			// With no enclosing top panel, the element stands for itself.
			Element topPanel = MElements.getClosestTopPanel(element).orNull();
			if(topPanel != null)
				return topPanel;
			return element;
		}
	}

}
