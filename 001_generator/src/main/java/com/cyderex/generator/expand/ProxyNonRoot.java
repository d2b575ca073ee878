/*
 * Proxy for a real element that sits below a proxy root and shares that root's context. Its parent
 * is worked out from the real tree, with the real parent mapped back to the root or to another
 * proxy under the same root.
 */
package com.cyderex.generator.expand;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Optional;

import java.util.List;

import javax.annotation.Nullable;

final class ProxyNonRoot extends ProxyElement {
    private static final long serialVersionUID = 5533397975555255915L;
    
    private final ProxyRoot proxyRoot;
    
    protected ProxyNonRoot(final CommonElement delegate, final ProxyRoot proxyRoot,
            final List<? extends ElementAugmenter> augmenters) {
        super(delegate, augmenters);
        this.proxyRoot = checkNotNull(proxyRoot);
    }
    
    @Nullable
    @Override
    protected ExpandElement interceptParentBranch() {
        // A proxy for the root's own real element reports the root as its parent.
        if (this.proxyRoot.delegate == this.delegate) {
            return this.proxyRoot;
        }
        CommonElement realParent = this.delegate.getParent();
        if (realParent != null) {
            if (realParent == this.proxyRoot.delegate) {
                return this.proxyRoot;
            }
            // Example: real chain R > A > B with the root proxying R; B's parent is the proxy of A
            // fetched from the retriever, and A's parent is the root itself.
            return getProxyRetriever().retrieveElement(realParent, this.proxyRoot);
        }
        // A real element without a parent leaves the proxy without one.
        return null;
    }

    @Override
    protected Optional<ProxyRoot> getProxyRoot() {
        return Optional.<ProxyRoot>of(this.proxyRoot);
    }
    
    @Override
    protected ProxyRoot getContentProxyRoot() {
        return this.proxyRoot;
    }
    
    @Override
    public Context getContext() {
        return this.proxyRoot.getContext();
    }
    
    @Override
    public Optional<ProxyRoot> getContextRoot() {
        return Optional.<ProxyRoot>of(this.proxyRoot);
    }
    
    @Override
    public Optional<PointerImpl> getParentPointer() {
        CommonElement realParent = this.delegate.getParent();
        // Only direct children of the root's real element have a parent pointer; it runs from that
        // real parent to this element with the root's added context.
        if ((realParent != null) && (realParent == this.proxyRoot.getRealElement())) {
            return Optional.<PointerImpl>of(new PointerImpl(realParent, this.delegate, this.proxyRoot.getAddedContext()));
        }
        return Optional.absent();
    }
}
