package com.cyderex.generator.expand;

import static com.google.common.base.Preconditions.checkNotNull;

import java.util.AbstractList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Purpose: Provides an abstract implementation for wrapping or facade lists.
 * 
 * Description: Intercepts all getters and setters, effectively wrapping 
 * access to them. The decorated list is available to subclasses.
 *
 * @param <E> the type of items contained within the current wrapping list
 * @param <I> the type of items contained within the list wrapped by the current one  
 */
abstract class WrappingList<E, I> 
	extends AbstractList<E> 
{
	/**
	 * Holds items of the wrapped type. Every read goes through wrap and every write through
	 * unwrap.
	 */
	protected final List<I> internal;
	
	/**
	 * Create a new wrapping list for the supplied list.
	 * 
	 * @param wrapped the wrapped list, where all items will be accessed
	 * 				through an unwrapping/wrapping procedure
	 */
	protected WrappingList(List<I> wrapped) {
		checkNotNull(wrapped);
		internal = wrapped;
	}

	@Override
	@Nullable
	public E get(int index) {
		// Each call wraps again. Whether repeated calls return the same instance depends on wrap.
		return wrap(internal.get(index));
	}

	@Override
	public int size() {
		// Size follows the wrapped list, so changes made to it directly are visible here.
		return internal.size();
	}

	@Override
	@Nullable
	public E set(int index, @Nullable E element) {
		// Returns the previous item, wrapped.
		return wrap(internal.set(index, unwrap(element)));
	}
	
	@Override
	public void add(int index, @Nullable E element) {
		// AbstractList's add(E) calls this method with the current size as the index, so appending
		// also goes through unwrap.
		internal.add(index, unwrap(element));
	}
	
	@Override
	@Nullable
	public E remove(int index) {
		return wrap(internal.remove(index));
	}
	
	/**
	 * Unwrap the supplied item to get the corresponding item of the wrapped list.
	 * 
	 * @param element the item of this list to unwrap
	 * @return the corresponding item of the wrapped list
	 */
	@Nullable
	protected abstract I unwrap(@Nullable E element);
	
	/**
	 * Wrap the supplied item of the wrapped list to create the corresponding item
	 * of this list.
	 * 
	 * @param item the item of the wrapped list to be wrapped
	 * @return the corresponding item of this list
	 */
	@Nullable
	protected abstract E wrap(@Nullable I item);
}
