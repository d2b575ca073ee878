package com.cyderex.generator.expand;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.MapMaker;

import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nullable;

/**
 * Purpose: Create proxies for real elements.
 * 
 * Description: Used by {@link ExpandDocument} implementations for providing
 * access to their element proxies on-demand. A cache is used for this.
 * <p>
 * It is in charge of dispatching the proxy creation requests to the current
 * installed factory. It caches the results of these requests, automatically
 * deallocating proxy instances that are no longer referenced other than by
 * cache.
 */
final class ProxyRetriever {
	
	/**
	 * Factory used to create expand documents proxies.
	 */
	private ExpandDocumentFactory documentFactory;
	
	/**
	 * Values are held weakly, so an entry disappears once its proxy is referenced only from here.
	 * Keys are held strongly until then.
	 */
	private final ConcurrentMap<Key, ProxyElement> cache;
	
	/**
	 * Create a new retriever for the given factory.
	 * 
	 * @param documentFactory the factory in charge of creating proxy instances
	 * @param initialCacheCapacity the initial capacity for the proxy cache
	 */
	ProxyRetriever(ExpandDocumentFactory documentFactory, int initialCacheCapacity) {
		this.documentFactory = checkNotNull(documentFactory);		
		// concurrencyLevel(1) sizes the map for one writer at a time. Concurrent access still
		// works, with less parallelism. weakValues makes the map compare values by identity.
		this.cache = new MapMaker()
				.initialCapacity(initialCacheCapacity)
				.weakValues()
				.concurrencyLevel(1)
				.makeMap();
	}

	/**
	 * Set the document factory, to be used by the retriever when requesting for proxy
	 * creation.
	 * 
	 * @param documentFactory the new document factory
	 */
	void setDocumentFactory(ExpandDocumentFactory documentFactory) {
		// Only proxies created after this call use the new factory. Proxies already in the cache
		// stay as they are.
		this.documentFactory = checkNotNull(documentFactory);
	}
	
	/**
	 * Retrieve the proxy element corresponding to the supplied real element when
	 * the given context is active.
	 * The returned proxy will be part of the same {@link ExpandDocument Expand DOM} 
	 * as the closest root proxy relative to the given context.
	 * 
	 * @param realElement the element for which a proxy is sought
	 * @param context the active context
	 * @return the proxy element corresponding to the supplied real element when
     * the given context is active
	 * 
	 * @throws NullPointerException if either argument is {@code null}
	 * @throws IllegalArgumentException if 
	 * 		<ul>
	 * 			<li>{@code context} is empty</li>
	 * 			<li>{@code element} is not part of a virtual subtree as result of one
	 * 			or more {@code <pointWith>} pointers</li>
	 * 			<li>none of the incoming pointers of the closest root element is compatible
	 * 			with the given context</li>
	 * 		</ul>
	 */
	ProxyElement retrieveElement(
			CommonElement realElement, Context context)
	{
		checkNotNull(realElement);
		Preconditions.checkArgument(!context.isEmpty(), "Requested context is empty.");
		
		CommonElement pointed = realElement.getClosestPointedElement().orNull();
		checkArgument(pointed != null, "Element %s cannot be part of any virtual subtree", realElement);
		
		PointerImpl pointer = findLongestCompatibleIncomingPointer(pointed, context);
		checkArgument(pointer != null, 
				"Closest root element %s cannot be reached in any way that is "
				+ "compatible with context %s", pointed, context);
		
		// The source context is what remains once the pointer's added context is removed from the
		// end. For example, a context of size 3 and an added context of size 1 leave a prefix of
		// size 2. An empty prefix means the root is not reached through any context root.
		Context sourceContext = context
				.prefix(context.size() - pointer.getAddedContext().size());
		if (!sourceContext.isEmpty()) {			
			return doRetrieveElement(realElement, pointer, sourceContext, null);
		} else {
			return doRetrieveElement(realElement, pointer, null, null);
		}
	}
	
	/**
	 * Retrieve the proxy element corresponding to the supplied real element 
	 * starting with the given closest root proxy and respecting the context
	 * in which that root is present in the DOM. The returned proxy will 
	 * be part of the same {@link ExpandDocument Expand DOM} as the closest root proxy.
	 * 
	 * @param realElement the element for which a proxy is sought
	 * @param closestRoot the closest root proxy starting from which the result will be 
	 * 			requested
	 * @return the proxy element corresponding to the supplied real element 
	 * starting with the given closest root proxy and respecting the context
	 * in which that root is present in the DOM 
	 */
	ProxyElement retrieveElement(CommonElement realElement, ProxyRoot closestRoot) {
		checkNotNull(realElement);
		checkNotNull(closestRoot);
		
		CommonElement rootElement = closestRoot.getRealElement();
		Context rootContext = closestRoot.getContext();
		
		PointerImpl pointer = findLongestCompatibleIncomingPointer(rootElement, rootContext);
		checkState(pointer != null, 
				"Closest root element %s could not have been reached in any way that is "
				+ "compatible with context %s", rootElement, rootContext);
		
		Context sourceContext = rootContext
				.prefix(rootContext.size() - pointer.getAddedContext().size());
		if (!sourceContext.isEmpty()) {
			return doRetrieveElement(realElement, pointer, sourceContext, closestRoot);
		} else {
			return doRetrieveElement(realElement, pointer, null, closestRoot);
		}
	}

	/**
	 * Returns the incoming pointer with the longest added context that is a suffix of the given
	 * context. It returns null if there is none, including when there are no incoming pointers.
	 */
	@Nullable
	private PointerImpl findLongestCompatibleIncomingPointer(
			CommonElement realElement, Context context) {
		PointerImpl result = null;
		for(PointerImpl p : realElement.getIncomingPointers()) {
			Context c = p.getAddedContext();
			// The test uses a strict comparison, so a later compatible pointer of equal size
			// replaces an earlier one.
			if (result != null && c.size() < result.getAddedContext().size()) {
				continue;
			}
			if (context.endsWith(c)) {
				result = p;
			}
		}
		return result;
	}
	
	/**
	 * Retrieve the proxy root element associated with the given incoming pointer
	 * when its pointed element is not reached via any context root.
	 * 
	 * @param incomingPointer the pointer for which the proxy root proxy is sought
	 * @return the proxy root element associated with the given incoming pointer
	 * when its pointed element is not reached via any context root
	 */
	ProxyRoot retrieveRoot(PointerImpl incomingPointer) {
		checkNotNull(incomingPointer);
		return doRetrieveRoot(incomingPointer);
	}

	/**
	 * Retrieve the proxy root element associated with the given incoming pointer
	 * and expected source context when its pointed element is reached via a 
	 * context root.
	 * 
	 * @param incomingPointer the pointer for which the proxy root proxy is sought
	 * @param sourceContext the active source context, i.e. the context containing
	 * 		all context roots in which the pointed element will be present in the DOM
	 * @return the proxy root element associated with the given incoming pointer
	 * and expected source context when its pointed element is reached via a 
	 * context root
	 */
	ProxyRoot retrieveRoot(PointerImpl incomingPointer, Context sourceContext) {
		checkNotNull(incomingPointer);
		checkNotNull(sourceContext);
		return doRetrieveRoot(incomingPointer, sourceContext);
	}
	
	/**
	 * Retrieve the proxy element corresponding to the supplied real element when
	 * its real source context is activated via the given pointer and the pointed 
	 * element is not reached via a context root.
	 * The returned proxy will be part of the same {@link ExpandDocument Expand DOM} 
	 * as the root element implied by the supplied incoming pointer.
	 * 
	 * @param realElement the real element for which a proxy is seeked
	 * @param closestIncomingPointer the pointer via which the source context is requested 
	 * @return the proxy for the give real element activated by the supplier closest 
	 * incoming pointer, which is not reached via a context root
	 */
	ProxyElement retrieveElement(
			CommonElement realElement, PointerImpl closestIncomingPointer)
	{
		checkNotNull(realElement);
		checkNotNull(closestIncomingPointer);
		return doRetrieveElement(realElement, closestIncomingPointer, null, null);
	}
	
	/**
	 * Retrieve the proxy element corresponding to the supplied real element when
	 * its real source context is activated via the given pointer and the pointed 
	 * element is reached via a context root.
	 * The returned proxy will be part of the same {@link ExpandDocument Expand DOM} 
	 * as the root element implied by the supplied incoming pointer.
	 * 
	 * @param realElement the real element for which a proxy is seeked
	 * @param closestIncomingPointer the pointer via which the source context is requested 
	 * @param sourceContext the active source context
	 * @return the proxy for the given real element activated by the supplied closest incoming
	 * pointer in the given source context
	 */
	ProxyElement retrieveElement(
			CommonElement realElement, 
			PointerImpl closestIncomingPointer, 
			Context sourceContext)
	{
		checkNotNull(realElement);
		checkNotNull(closestIncomingPointer);
		checkNotNull(sourceContext);
		
		return doRetrieveElement(realElement, closestIncomingPointer, sourceContext, null);
	}
	
	private ProxyRoot doRetrieveRoot(PointerImpl incomingPointer)
	{
		CommonElement pointedElement = incomingPointer.getPointedElement();
		Context addedContext = incomingPointer.getAddedContext();
		CommonElement apparentParent = incomingPointer.getSourceElement();
		
		// A null source context makes this key distinct from any root reached through a context
		// root.
		Key key = new Key(pointedElement, incomingPointer, null);
		// Two callers can both miss and both create a proxy. putIfAbsent lets the first stored
		// instance win, so every caller shares one root and the other is dropped.
		ProxyRoot result = (ProxyRoot) cache.get(key);
		if (result == null) {
			result = documentFactory
					.createProxyRoot(pointedElement, addedContext, apparentParent);
			ProxyRoot otherResult = (ProxyRoot) cache.putIfAbsent(key, result);
			if (otherResult != null) {
				result = otherResult;
			}
		}
		return result;
	}
	
	private ProxyRoot doRetrieveRoot(PointerImpl incomingPointer, Context sourceContext)
	{
		// An empty source context is treated as none, so both paths share the same cached root.
		if (sourceContext.isEmpty()) {
			return doRetrieveRoot(incomingPointer);
		}
		CommonElement pointedElement = incomingPointer.getPointedElement();
		Context addedContext = incomingPointer.getAddedContext();
		CommonElement source = incomingPointer.getSourceElement();
		
		// When a source context is given, the apparent parent is itself a proxy. It is resolved
		// recursively through the source element's own closest root.
		CommonElement parentPointed = source.getClosestPointedElement().orNull();
		checkArgument(parentPointed != null, "Element %s cannot be part of any virtual subtree", source);
		
		PointerImpl parentPointer = 
			findLongestCompatibleIncomingPointer(parentPointed, sourceContext);
		checkArgument(parentPointer != null, 
		 "Closest root element %s cannot be reached in any way that is "
		 + "compatible with context %s", parentPointed, sourceContext);
		// For example, a source context of size 2 and a parent pointer adding 1 leave a parent
		// source context of size 1.
		Context parentSourceContext = sourceContext
			.prefix(sourceContext.size() - parentPointer.getAddedContext().size());
		// This is resolved before the cache lookup, so the recursion runs on every call, cache
		// hits included.
		ProxyElement apparentParent = doRetrieveElement(source, parentPointer, parentSourceContext, null);
		
		Key key = new Key(pointedElement, incomingPointer, sourceContext);
		ProxyRoot result = (ProxyRoot) cache.get(key);
		if (result == null) {
			result = documentFactory
					.createProxyRoot(pointedElement, addedContext, apparentParent);
			ProxyRoot otherResult = (ProxyRoot) cache.putIfAbsent(key, result);
			if (otherResult != null) {
				result = otherResult;
			}
		}
		return result;
	}

	private ProxyElement doRetrieveElement(CommonElement realElement, 
			PointerImpl closestIncomingPointer, 
			@Nullable Context sourceContext, 
			@Nullable ProxyRoot expectedRoot)
	{
		// Empty is normalized to null here because Key asserts that a context is either null or
		// non-empty.
		if (sourceContext != null && sourceContext.isEmpty()) {
			sourceContext = null;
		}
		ProxyRoot root;
		if (sourceContext != null) {
			root = doRetrieveRoot(closestIncomingPointer, sourceContext);
		} else {
			root = doRetrieveRoot(closestIncomingPointer);
		}
		
		// Identity comparison works because the cache keeps a single instance per key while that
		// instance is referenced.
		checkArgument(
				expectedRoot == null || expectedRoot == root, 
				"The supplied virtual root does not match the one already presnt in the DOM for the same context."
		);
		// The pointed element's proxy is the root itself and is never cached under an element key.
		// So keys naming the pointed element only ever hold a ProxyRoot, which the casts in
		// doRetrieveRoot depend on.
		if (realElement == closestIncomingPointer.getPointedElement()) {
			return root;
		}
		
		
		Key key = new Key(realElement, closestIncomingPointer, sourceContext);
		ProxyElement result = (ProxyElement) cache.get(key);
		if (result == null) {
			result = documentFactory.createProxy(realElement, root); 
			ProxyElement otherResult = (ProxyElement) cache.putIfAbsent(key, result);
			if (otherResult != null) {
				result = otherResult;
			}
		}
		return result;
	}
	

	/**
	 * The key used for the proxy cache.
	 */
	private static final class Key {
		private final CommonElement realElement;
		private final Pointer pointer;
		@Nullable
		private final Context sourceContext; 
		
		Key(@Nullable CommonElement realElement, Pointer pointer, Context sourceContext) {
			assert pointer != null;
			// Normalizing first keeps empty and null contexts from producing two keys for the same
			// proxy.
			assert sourceContext == null || !sourceContext.isEmpty();
			this.realElement = realElement;
			this.pointer = pointer;
			this.sourceContext = sourceContext;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof Key)) {
				return false;
			}
			Key that = (Key)obj;
			// Elements are matched by identity, while pointers and contexts are matched by equals.
			// A null context only matches another null context.
			if (realElement == that.realElement 
					&& pointer.equals(that.pointer)
					&& Objects.equal(sourceContext, that.sourceContext))
			{
				return true;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(realElement, pointer, sourceContext);
		}
	}
}
