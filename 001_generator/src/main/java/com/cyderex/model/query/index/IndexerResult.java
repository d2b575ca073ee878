package com.cyderex.model.query.index;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * What a {@link DocumentIndexer} produced for a document: the index and the ids borne by
 * more than one element.
 */
public final class IndexerResult {

	private final Index index;

	private final ImmutableSet<String> duplicatedElementIds;

	IndexerResult(Index index, Set<String> duplicatedElementIds) {
		this.index = Preconditions.checkNotNull(index);
		this.duplicatedElementIds = ImmutableSet.copyOf(duplicatedElementIds);
	}

	public Index getIndex() {
		return index;
	}

	/**
	 * The ids found on more than one element; the index maps each to its first element.
	 */
	public Set<String> getDuplicatedElementIds() {
		return duplicatedElementIds;
	}
}
