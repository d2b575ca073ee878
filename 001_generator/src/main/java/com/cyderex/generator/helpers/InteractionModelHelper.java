/*
 * Script-facing access to the incoming and outgoing flows of a model element, optionally filtered
 * by flow type, returned as collections.
 */
package com.cyderex.generator.helpers;

import com.google.common.collect.Lists;
import com.cyderex.commons.transform.groovy.mixin.MixinMethod;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.query.Explorer;

import java.util.Collection;

import org.dom4j.Element;

public class InteractionModelHelper<X extends Explorer, H extends GenerationHelpersBean<X>> extends AbstractHelper<X, H> {

   protected InteractionModelHelper(H helpers) {
      super(helpers);
   }
   
   @MixinMethod(documented = true)
   public Collection<Element> getIncomingFlows(Element element, FlowType... types) {
	   // The flow types are passed through to `MElements`; the result is adapted by
	   // `toCollection`.
	   return toCollection(MElements.getIncomingFlows(element, types));
   }

   @MixinMethod(documented = true)
   public Collection<Element> getOutgoingFlows(Element element, FlowType... types) {
	   return toCollection(MElements.getOutgoingFlows(element, types));
   }

/**
 * An iterable that already is a `Collection` is returned as the same instance; any other iterable
 * is copied into a new `ArrayList`.
 */
private static <E> Collection<E> toCollection(Iterable<E> iterable) {
	if (iterable instanceof Collection) {
		return (Collection<E>) iterable;
	} else {
		return Lists.newArrayList(iterable);
	}
}
   
}
