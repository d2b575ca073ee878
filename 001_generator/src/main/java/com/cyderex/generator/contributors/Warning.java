package com.cyderex.generator.contributors;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Represents a modeling problem detected in the model explorable via an
 * {@link Explorer}. The warning carries a message and optionally one or more
 * resolutions offering the possibility of fixing the problem automatically.
 * <p>
 * A resolution is the name of the java class that will be invoked for the
 * problem fixer procedure and a description of the procedure.
 * 
 * @see IProblemsDetector
 */
public final class Warning {

    /**
     * Each warning owns a standalone element that is not attached to any document.
     */
    private final Element warning = DocumentFactory.getInstance()
        .createElement("Warning");

    /**
     * Creates a new warning.
     * 
     * @param error true if this is an error and not just a simple warning
     * @param xpath the xpath to the faulty model element
     * @param tab the id of the tab containing the the faulty model element
     * @param label the label of the faulty model element
     */
    public Warning(boolean error, String xpath, String tab, String label) {
        // Stored as the text "true" or "false".
        warning.addAttribute("error", error ? "true" : "false");
        // In dom4j a null value leaves the attribute out rather than storing an empty one.
        warning.addAttribute("xpath", xpath);
        warning.addAttribute("tab", tab);
        warning.addAttribute("label", label);
    }

    /**
     * Sets the i18n key for this warning.
     * 
     * @param key the message key
     */
    public void setKey(String key) {
        // Calling this again replaces the previous key.
        warning.addAttribute("key", key);
    }

    /**
     * Adds a message sentence to this warning.
     */
    public void addMessage(String message) {
        // Each call adds another Message element. Messages keep the order in which they were
        // added.
        Element messageElem = warning.addElement("Message");
        messageElem.setText(message);
    }

    /**
     * Adds a resolution to this warning. A resolution is composed by:
     * <ul>
     * <li>The Java class that will perform the resolution.
     * <li>The description of the resolution to be proposed to the end-user.
     * </ul>
     * 
     * @param className the name of the class that can solve this problem.
     * @param attributeName the name of the attribute that has an invalid value,
     *        ignored if blank.
     * @param attributeValue the invalid value of the attribute, ignored if
     *        blank.
     * @param description the sentence describing this resolution.
     */
    public void addResolution(
        String className,
        String attributeName,
        String attributeValue,
        String description) {
        // A warning may carry several resolutions, each as its own element.
        Element resolution = warning.addElement("Resolution");
        resolution.addAttribute("class", className);
        // Blank names or values leave the attribute off the resolution.
        if (!StringUtils.isBlank(attributeName)) {
            resolution.addAttribute("attribute", attributeName);
        }
        if (!StringUtils.isBlank(attributeValue)) {
            resolution.addAttribute("value", attributeValue);
        }
        resolution.setText(description);
    }

    public String asXML() {
        // The serialized form includes every message and resolution added so far.
        return warning.asXML();
    }

}
