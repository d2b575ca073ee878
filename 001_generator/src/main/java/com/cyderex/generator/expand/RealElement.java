package com.cyderex.generator.expand;

import com.google.common.base.Optional;

import java.util.Collection;
import java.util.Set;

/**
 * An extension of {@link ExpandElement} for elements belonging to a 
 * real document.
 */
public interface RealElement 
	extends ExpandElement
{
	/**
	 * Get the corresponding parent real element in a parent-child relationship (not in virtual root-source element relation, for which the {@link VirtualElement} interface is used).
	 * @return the real parent element in the document
	 */
	RealElement getParent();
	
	/**
	 * Get the incoming pointers for this element,
	 * i.e. all pointer for which this element is
	 * the intended pointed-to (or target) element.
	 * @return the collection of incoming pointers for this element
	 */
	Collection<? extends Pointer> getIncomingPointers();
	
	/**
	 * Get the closest pointed element, i.e. the closest element,
	 * among this element and its ancestors, that is the target of
	 * incoming pointers and thus the root of the smallest virtual
	 * subtree containing this element.
	 * 
	 * @return the closest pointed element, or absent if this element
	 * cannot be part of any virtual subtree
	 */
	Optional<? extends RealElement> getClosestPointedElement();
	
	/**
	 * Provide the possible contexts starting from which this element can be created in 
	 * an {@link ExpandDocument} as a proxy.
     * @return the possible contexts starting from which this element's proxy can be created
	 */
	Set<? extends Context> getPossibleContexts();
	
	/**
	 * Provide the possible absolute contexts starting from which this element can be created in 
	 * an {@link ExpandDocument} as a proxy.
	 * @return the possible <em>absolute</em> contexts starting from which this element's proxy can be 
	 * 			created
	 */
	Set<? extends Context> getPossibleAbsoluteContexts();

	/**
	 * Get a {@link VirtualElement} for this element in the given context.
	 *  
	 * @param context the expected actual context
	 * @return the virtual element for this element in the given context
	 */
	VirtualElement virtualize(Context context);
	
}
