/*
 * Supplies shared setup for element expanders: the element names an expander handles, and a lookup
 * of the document factory for an element. The no-argument constructor leaves the names absent. The
 * single-name and iterable constructors store an immutable list, and the iterable form must not be
 * empty.
 */
package com.cyderex.generator.expand;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nullable;

import org.dom4j.QName;

abstract class AbstractElementExpander {
	
	/**
	 * Null only when the no-argument constructor was used, which getQNames reports as an absent
	 * Optional.
	 */
	@Nullable
	private final List<QName> qnames;
	
	protected AbstractElementExpander() {
		qnames = null;
	}
	
	protected AbstractElementExpander(QName qname) {
		this.qnames = ImmutableList.of(qname);
	}
	
	protected AbstractElementExpander(Iterable<QName> qnames) {
		this.qnames = ImmutableList.copyOf(qnames);
		// Checked after copying, so any Iterable, including a one-shot one, is read only once.
		Preconditions.checkArgument(!this.qnames.isEmpty(), "No QName provider");
	}
	
	public final Optional<List<QName>> getQNames() {
		return Optional.fromNullable(qnames);
	}
	
	protected static ExpandDocumentFactory getDocumentFactory(ExpandElement element) {
		final ExpandDocument doc = element.getDocument();
		Preconditions.checkArgument(doc != null, "Element %s is not attached to any document", element);
		// The element must already be attached to a document. The cast assumes that document is an
		// ExpandedDocument.
		final ExpandDocumentFactory factory = ((ExpandedDocument) doc).getDocumentFactory();
		Preconditions.checkArgument(factory != null, "Document %s has no document factory", doc);
		return factory;
	}
	
}
