/*
 * An immutable value describing a region of an element tree rooted at a real element, either plain
 * or expanded. Plain zones carry no implied context (null), while expanded zones always carry an
 * immutable list, which is empty when none is given. Equality compares the root by identity,
 * together with the flag and the context.
 */
package com.cyderex.generator;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.cyderex.generator.expand.ContextStep;
import com.cyderex.generator.expand.ExpandElement;

import java.util.List;

import javax.annotation.Nullable;

import org.dom4j.Element;

public final class Zone {

    private final Element root;

    private final boolean expanded;

    @Nullable
    private final List<ContextStep> impliedContext;

    public static Zone createPlain(Element root) {
        return new Zone(root, false, null);
    }

    public static Zone createExpanded(Element root) {
        return new Zone(root, true, null);
    }

    public static Zone createExpanded(Element root, List<? extends ContextStep> impliedContext) {
        return new Zone(root, true, impliedContext);
    }

    private Zone(Element root, boolean expanded, @Nullable List<? extends ContextStep> impliedContext) {
        // Virtual and synthetic ExpandElements are refused as roots; any other Element passes. A
        // null root throws NullPointerException in isRealElement.
        Preconditions.checkArgument(isRealElement(root), "Root is not a real element");
        this.root = root;
        this.expanded = expanded;
        if (expanded) {
            if (impliedContext != null) {
                // An explicit context must have at least one step; the factory without a context
                // supplies the empty list instead.
                Preconditions.checkArgument(!impliedContext.isEmpty(), "Implied context must not be empty");
                // Copied, so later changes to the caller's list do not affect this zone.
                this.impliedContext = ImmutableList.copyOf(impliedContext);
            } else {
                this.impliedContext = ImmutableList.of();
            }
        } else {
            this.impliedContext = null;
        }
    }

    private static boolean isRealElement(Element element) {
        Preconditions.checkNotNull(element);
        if (element instanceof ExpandElement) {
            ExpandElement expandElement = (ExpandElement) element;
            if (expandElement.isVirtual() || expandElement.isSynthetic()) {
                return false;
            }
        }
        return true;
    }

    public Element getRoot() {
        return root;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public List<ContextStep> getImpliedContext() {
        // Null for plain zones and an immutable list for expanded ones.
        return impliedContext;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof Zone)) {
            return false;
        } else {
            final Zone that = (Zone) obj;
            if (this.root != that.root || this.expanded != that.expanded
                    || !Objects.equal(this.impliedContext, that.impliedContext)) {
                return false;
            }
            return true;
        }
    }

    @Override
    public int hashCode() {
        // The expanded flag is left out of the hash. This stays consistent with equals, because
        // equal zones also share root and context.
        return Objects.hashCode(root, impliedContext);
    }

    @Override
    public String toString() {
        if (expanded) {
            // Only reached for expanded zones, whose context is never null.
            if (!impliedContext.isEmpty()) {
                return String.format("Zone inside %s, expanded, with implicit context %s", root, impliedContext);
            } else {
                return String.format("Zone inside %s, expanded, with no implicit context", root);
            }
        } else {
            return String.format("Zone inside %s, not expanded", root);
        }
    }
}
