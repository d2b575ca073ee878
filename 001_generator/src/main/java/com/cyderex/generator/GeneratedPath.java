/*
 * Holds a generated path string together with the list of elements it is named under. Two
 * instances are equal only when both the path and the element list match, in order.
 */
package com.cyderex.generator;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import org.dom4j.Element;

import java.util.List;

/**
 * A path expected to be generated, with the modules under which it is named.
 */
public final class GeneratedPath {

    private final List<Element> elements;
    private final String        path;

    /**
     * The element list is copied into an immutable list, so later changes to the caller's list
     * leave this instance unchanged.
     */
    GeneratedPath(List<Element> elements, String path) {
        this.elements = ImmutableList.copyOf(elements);
        this.path = Preconditions.checkNotNull(path);
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GeneratedPath)) {
            return false;
        }
        GeneratedPath other = (GeneratedPath) obj;
        return path.equals(other.path) && elements.equals(other.elements);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(path, elements);
    }

    /**
     * Only the path is printed, so two unequal instances can look alike.
     */
    @Override
    public String toString() {
        return path;
    }
}
