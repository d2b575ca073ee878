/*
 * Presents a list view of a base list with a block of extra elements spliced in at addIndex, and
 * with base elements hidden where isRemovedElement matches. Subclasses choose the extra elements
 * and the hiding rule by overriding the hooks. Reads rebuild a cached view when needed. Writes map
 * view indexes back to base indexes and always force the next read to rebuild.
 */
package com.cyderex.generator.expand;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

abstract class AlteredList<E> extends AbstractList<E> {
	
	private final List<E> base;
	/**
	 * The view position where the added block starts, or -1 to append the block after the base
	 * elements. Inserts and removes before it move it.
	 */
	private int addIndex;
	/**
	 * Size of the added block as of the last refresh, used to map view indexes to base indexes in
	 * set, add and remove.
	 */
	private int addedSize = 0;
	
	@Nullable
	private List<E> view = null;
	private boolean forceRefresh = false;
	/**
	 * Counts view rebuilds. It is incremented on each refresh.
	 */
	private int refreshSerial = 0;
	
	protected AlteredList(List<E> base, int addIndex) {
		this.base = Preconditions.checkNotNull(base);
		// Any negative index becomes -1, which means the added block is appended at the end.
		this.addIndex = addIndex >= 0 ? addIndex : -1;
	}
	
	@Override
	@Nullable
	public E get(int index) {
		// When the view is enabled, the index refers to the merged view rather than the base list.
		if (isViewEnabled()) {
			refresh();
			return view.get(index);
		} else {
			return base.get(index);
		}
	}
	
	@Override
	public int size() {
		if (isViewEnabled()) {
			refresh();
			return view.size();
		} else {
			return base.size();
		}
	}

	@Override
	@Nullable
	public E set(int index, @Nullable E element) {
		E result = null;
		if (isViewEnabled()) {
			// Index mapping, for example with addIndex 2 and addedSize 2: view indexes 0–1 go to
			// base 0–1, indexes 2–3 fall in the added block and leave base untouched, and index 4
			// goes to base 2.
			if (addIndex < 0) {
				if (index < base.size()) {
					result = base.set(index, element);
				}
			} else if (index < addIndex) {
				result = base.set(index, element);
			} else if (index >= addIndex + addedSize) {
				result = base.set(index - addedSize, element);
			}
		} else {
			result = base.set(index, element);
		}
		forceRefresh = true;
		return result;
	}
	
	@Override
	public void add(int index, @Nullable E element) {
		if (isViewEnabled()) {
			if (addIndex < 0) {
				if (index <= base.size()) {
					base.add(index, element);
				}
			} else if (index < addIndex) {
				// An insert before the block pushes the block one place to the right.
				addIndex++;
				base.add(index, element);
			} else if (index >= addIndex + addedSize) {
				base.add(index - addedSize, element);
			}
		} else {
			base.add(index, element);
		}
		forceRefresh = true;
	}
	
	@Override
	@Nullable
	public E remove(int index) {
		E result = null;
		if (isViewEnabled()) {
			if (addIndex < 0) {
				if (index < base.size()) {
					result = base.remove(index);
				}
			} else if (index < addIndex) {
				// Removing an element before the block pulls the block one place to the left.
				addIndex--;
				result = base.remove(index);				
			} else if (index >= addIndex + addedSize) {
				result = base.remove(index - addedSize);
			}
		} else {
			result = base.remove(index);
		}
		forceRefresh = true;
		return result;
	}
	
	private void refresh() {
		// The view is rebuilt on first use, after any write, or whenever the subclass reports
		// itself dirty.
		if (view == null || forceRefresh || isDirty()) {
			final List<? extends E> added = getAddedElements();
			final int addedSize = added.size();
			final List<E> newView = new ArrayList<>(base.size() + addedSize);
			int insertIdx = addIndex;
			for (int i = 0; i < base.size(); i++) {
				final E e = base.get(i);
				if (isRemovedElement(e, added)) {
					// Elements removed before the insertion point shift it back
					if (addIndex >= 0 && i < addIndex) {
						insertIdx--;
					}
				} else {
					newView.add(e);
				}
			}
			if (addedSize > 0) {
				// An addIndex of -1 stays negative, so the block is appended.
				if (insertIdx < 0) {
					newView.addAll(added);					
				} else {
					newView.addAll(insertIdx, added);					
				}
			}
			view = newView;
			this.addedSize = addedSize;
			forceRefresh = false;
			refreshSerial++;
		}
	}
	
	protected boolean isViewEnabled() {
		return true;
	}
	
	protected boolean isDirty() {
		return false;
	}
	
	protected List<? extends E> getAddedElements() {
		return ImmutableList.of();
	}
	
	protected boolean isRemovedElement(E element, List<? extends E> added) {
		return false;
	}
	
}
