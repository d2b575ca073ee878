/*
 * Immutable, value-compared chain of module elements, outermost first, under which an artifact is
 * named.
 */
package com.cyderex.generator.output;

import com.google.common.collect.ImmutableList;

import org.dom4j.Element;

import java.util.List;

/**
 * The chain of enclosing modules, outermost first, under which an artifact is named.
 */
public final class ArtifactNamingContext {

    /**
     * Shared instance for artifacts named outside any module; it equals any context built from an
     * empty list.
     */
    public static final ArtifactNamingContext EMPTY = new ArtifactNamingContext(ImmutableList.<Element>of());

    private final List<Element> modules;

    /**
     * The list is copied, so the caller cannot change the chain afterwards.
     */
    public ArtifactNamingContext(List<Element> modules) {
        this.modules = ImmutableList.copyOf(modules);
    }

    public List<Element> getElements() {
        return modules;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ArtifactNamingContext && modules.equals(((ArtifactNamingContext) obj).modules);
    }

    @Override
    public int hashCode() {
        return modules.hashCode();
    }

    @Override
    public String toString() {
        return modules.toString();
    }
}
