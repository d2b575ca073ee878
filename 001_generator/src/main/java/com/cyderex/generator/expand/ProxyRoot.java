package com.cyderex.generator.expand;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Optional;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Purpose: Represents a proxy for an element that is the target of a context 
 * pointer in an {@link ExpandDocument expand document}.
 * 
 * Description: There can be several proxy roots corresponding to the same
 * pointed-to real element. The proxy records the apparent parent 
 * (i.e. the element from which the pointer pointing to the
 * proxied real element is rooted) for the represented virtual root.
 * For this purpose, the apparent parent can be a real element
 * or a proxy.
 */
final class ProxyRoot 
	extends ProxyElement 
{	
	private static final long serialVersionUID = 3549859450236625954L;

	private final ExpandElement apparentParent;
	private final Context addedContext;
	@Nullable
	private final ProxyRoot proxyRoot;
	@Nullable
	private Context context = null;
	
	/**
	 * Create a new proxy root element for the proxied real element rooted at
	 * the given real apparent parent using the given list of augmenters.
	 * 
	 * @param delegate the real element to which the supplied augmenters are applied
	 * @param apparentParent the apparent parent of the proxy root
	 * @param augmenters an ordered list of augmenters to be applied on the real element
	 * @param addedContext the non-empty context added by the pointer to the real element
	 */
	ProxyRoot(CommonElement delegate, CommonElement apparentParent, 
			List<? extends ElementAugmenter> augmenters,
			Context addedContext) {
		
		super(delegate, augmenters);
		// An empty added context is rejected.
		checkArgument(!addedContext.isEmpty(), "Added context cannot be empty.");
		this.apparentParent = checkNotNull(apparentParent);
		this.addedContext = addedContext;
		// A real apparent parent means there is no enclosing context root, so the context is just
		// the added context.
		proxyRoot = null;
	}
	
	/**
	 * Create a new proxy root element for the proxied real element rooted at
	 * the given proxy apparent parent using the given list of augmenters.
	 * 
	 * @param delegate the real element to which the supplied augmenters are applied
	 * @param apparentParent the apparent parent of the proxy root
	 * @param augmenters an ordered list of augmenters to be applied on the real element
	 * @param addedContext the non-empty context added by the pointer to the real element
	 */
	ProxyRoot(CommonElement delegate, ProxyElement apparentParent, 
			List<? extends ElementAugmenter> augmenters,
			Context addedContext) {
		super(delegate, augmenters);
		checkArgument(!addedContext.isEmpty(), "Added context cannot be empty.");
		this.apparentParent = checkNotNull(apparentParent);
		this.addedContext = addedContext;
		// The nested root chains to the parent's content root, and its context extends that root's
		// context.
		this.proxyRoot = apparentParent.getContentProxyRoot();
	}

	@Override
	protected ExpandElement interceptParentBranch() {
		return apparentParent;
	}
	
	@Override
	protected Optional<ProxyRoot> getProxyRoot() {
		return Optional.fromNullable(proxyRoot);
	}

	@Override
	protected ProxyRoot getContentProxyRoot() {
		return this;
	}

	@Override
	public Context getContext() {
		// Computed lazily and kept. For example, an enclosing root with context [a] and an added
		// context [b] give [a, b].
		if (context == null) {
			context = proxyRoot != null ? 
					proxyRoot.getContext().concat(addedContext) : 
					addedContext;
		}
		return context;
	}
	
	@Override
	public Optional<ProxyRoot> getContextRoot() {
		return Optional.fromNullable(proxyRoot);
	}
	
	Context getAddedContext() {
		return addedContext;
	}

	@Override
	public Optional<PointerImpl> getParentPointer() {
		// The constructors accept only a CommonElement or a ProxyElement as apparent parent.
		assert(apparentParent instanceof CommonElement 
				|| apparentParent instanceof ProxyElement) 
			: "Invalid apparent parent";
		
		// A new pointer is built on every call. It always names the real source element, even when
		// the parent is a proxy.
		if (apparentParent instanceof CommonElement) {
			return Optional.of(new PointerImpl(
					(CommonElement)apparentParent, delegate, addedContext));
		} else {
			return Optional.of(new PointerImpl(
					((ProxyElement)apparentParent).getRealElement(), delegate, addedContext));
		} 
	}

}
