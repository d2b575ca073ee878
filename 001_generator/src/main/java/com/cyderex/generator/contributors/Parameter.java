package com.cyderex.generator.contributors;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A parameter of a model element collected from an {@link IParameterProvider}:
 * a name plus optional attributes (e.g. "type", "label"), read by the templates.
 */
public final class Parameter {

    private final String name;
    private final Map<String, String> attributes = Maps.newLinkedHashMap();

    public Parameter(String name) {
        this.name = Preconditions.checkNotNull(name);
    }

    public String getName() {
        return name;
    }

    /**
     * Sets an optional attribute of this parameter.
     */
    public Parameter setAttribute(String attribute, @Nullable String value) {
        attributes.put(attribute, value);
        return this;
    }

    public Map<String, String> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }

    @Override
    public String toString() {
        return name + attributes;
    }
}
