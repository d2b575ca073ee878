package com.cyderex.generator.expand;

import java.util.List;

/**
 * Represents an XML context, consisting of an arbitrarily-long sequence of context
 * steps.
 * 
 * <p>Whether {@link #equals(Object)} testing is based on object identity or not
 * depends on the implementation.
 */
public interface Context extends Iterable<ContextStep> {
	
	/**
	 * Concatenates this context with the given steps.
	 * 
	 * @param firstStep  The first context step to append.
	 * @param otherSteps The other context steps to append.
	 * @return Returns the concatenated context.
	 */
	Context concat(ContextStep firstStep, ContextStep... otherSteps);
	
	/**
	 * Concatenates this context with the given steps.
	 * 
	 * @param steps A sequence of context steps.
	 * @return Returns the concatenated context.
	 */
	Context concat(Iterable<? extends ContextStep> steps);
	
	/**
	 * Concatenates this context with the given context.
	 * 
	 * @param suffix A suffix context.
	 * @return Returns the concatenated context.
	 */
	Context concat(Context suffix);
	
	/**
	 * Indicates if this context ends with the given context.
	 * 
	 * @param suffix A suffix context.
	 * @return Returns <code>true</code> if this context ends with the given context.
	 */
	boolean endsWith(Context suffix);
	
	/**
	 * Indicates if this is the empty context.
	 * @return Returns <code>true</code> if this is the empty context.
	 * @see #size()
	 */
	boolean isEmpty();
	
	/**
	 * Returns the number of context steps in the sequence that defines this context.
	 * <ul>
	 * <li> If the context is empty, this method MUST return 0.
	 * <li> This method MUST return &gt; 0 if the context is NOT empty.
	 * </ul>
	 * @return Returns the number of context steps in the sequence that defines this context.
	 */
	int size();

	/**
	 * Returns the first element of this context.
	 * @return Returns the first element of this context.
	 * @throws NoSuchElementException Thrown if this context is empty.
	 */
	ContextStep first();
	
	/**
	 * Returns the last element of this context.
	 * @return Returns the last element of this context.
	 * @throws NoSuchElementException Thrown if this context is empty.
	 */
	ContextStep last();
	
	/**
	 * Creates a context that contains only the prefix of this context, with
	 * the specified length.
	 * 
	 * @param stepsCount The prefix length to keep.
	 * @return Returns the created prefix context.
	 * @throws IllegalArgumentException Thrown if the context has not enough steps.
	 */
	Context prefix(int stepsCount);
	
	/**
	 * @param stepsCount
	 * @return Returns the suffix context with the specified length.
	 * @throws IllegalArgumentException Thrown if the context has not enough steps.
	 */
	Context suffix(int stepsCount);
	
	/**
	 * @param fromIndex
	 * @param toIndex
	 * @return Returns the subcontext defined by the inclusive fromIndex and exclusive
	 *         toIndex indexes of this context.
	 * @see {@link java.util.List#subList(int, int)}
	 */
	Context subContext(int fromIndex, int toIndex);
	
	/**
	 * @return Returns the sequence of context steps that defines this context.
	 */
	List<ContextStep> steps();
	
}
