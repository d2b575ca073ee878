package com.cyderex.generator.contributors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * An abstract problems detector with some default implementations.
 */
public abstract class AbstractProblemsDetector implements IProblemsDetector {

    /**
     * Returns the name and id of an element (the value of attributes "name" and
     * "id" is used). Example output:<br>
     * <code>this is the element name[element id]</code><br>
     * or if the value for attribute "id" is blank:<br>
     * <code>this is the element name</code>.
     * 
     * @param element
     * @return null if the input element is null
     */
    @Nullable
    protected static final String getNameAndId(@Nullable Element element) {
        if (element == null) {
            return null;
        }
        // A missing attribute yields an empty string, not null. Name "Home" and id "p1" give
        // "Home[p1]".
        String name = element.valueOf("@name");
        String id = element.valueOf("@id");
        if (StringUtils.isBlank(id)) {
            return name;
        }
        return name + "[" + id + "]";
    }

    /**
     * Returns the name of the indicated element(attribute name is used) or its
     * id (attribute id is used) if the name is not available.
     * 
     * @param element the element
     * @return null if the input element is null
     */
    @Nullable
    protected static final String getNameOrId(@Nullable Element element) {
        if (element == null) {
            return null;
        }
        // Falls back to the id only when the name is empty. A name made of spaces is returned as
        // it is.
        return StringUtils.defaultIfEmpty(
            element.valueOf("@name"),
            element.valueOf("@id"));
    }
    
}
