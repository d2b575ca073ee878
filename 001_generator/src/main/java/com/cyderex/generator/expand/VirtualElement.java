package com.cyderex.generator.expand;

/**
 * Extension of {@link ExpandElement} that represents an element that is proxied via
 * a possible {@link ProxyRoot}.
 */
public interface VirtualElement
	extends ExpandElement 
{
	
	/**
	 * Get the corresponding real element proxied by this element.
     * 
	 * @return the real element proxied by this element
	 */
	RealElement getRealElement();
	
	/**
	 * Make this element part of its {@link ExpandDocument}.
	 */
	void materialize();
	
	/**
	 * Reverse the effect of {@link #materialize()}.
	 */
	void dematerialize();

}
