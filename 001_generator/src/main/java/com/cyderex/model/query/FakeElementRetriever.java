package com.cyderex.model.query;

import com.cyderex.model.query.index.DocumentIndexer;
import com.cyderex.model.query.index.Index;

/**
 * Provides the index of contexts whose project is not read through a {@link DocumentIndexer}
 * (e.g. previews): an index that finds nothing.
 */
public final class FakeElementRetriever {

	private static final Index EMPTY = new DocumentIndexer().end().getIndex();

	private FakeElementRetriever() {
	}

	/**
	 * The shared index that finds nothing: no element by id, empty collections.
	 */
	public static Index get() {
		return EMPTY;
	}
}
