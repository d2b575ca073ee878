/*
 * Keeps a DOM document whose elements can be shown either as written or in an expanded form, and
 * rebuilds the virtual content behind that expanded form. updateReplacements walks the whole tree
 * with expansion forced off, asks each ElementReplacer for replacements, turns those into pointer
 * elements and writes the result into each affected parent's ExpansionSupport. The state each
 * element sees comes from getEffectiveExpansionState: a document-wide override set only during
 * updateReplacements, then the calling thread's stack of scopes, then the default. Calls to
 * enterExpansionScope and exitExpansionScope must be paired on the same thread.
 */
package com.cyderex.generator.expand;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.SafeThreadLocal;

import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.VisitorSupport;
import org.dom4j.tree.DefaultDocument;

final class ExpandedDocument extends DefaultDocument
  implements ExpandDocument
{
  /**
   * Initial capacity handed to the ProxyRetriever, which turns pointers into proxy roots for
   * ExpandedElement content lists.
   */
  private static final int PROXY_CACHE_INITIAL_CAPACITY = 20;
  
  private static final long serialVersionUID = 4167967986311798925L;
  
  private final ExpandStrategy expandStrategy;
  
  private final ProxyRetriever proxyRetriever;
  
  private ExpandDocumentFactory documentFactory;
  
  /**
   * Used only when the override is null and the calling thread has no open scope.
   */
  private final ExpansionState defaultExpansionState;
  
  
  /**
   * Each thread keeps its own stack of scopes, so one thread entering a scope does not change what
   * another thread sees.
   */
  private final ThreadLocal<Deque<ExpansionState>> expansionState = new SafeThreadLocal<Deque<ExpansionState>>(
      "ExpandedDocument.expansionState")
  {
    protected Deque<ExpansionState> initialValue()
    {
      return Queues.newArrayDeque();
    }
  };
  
  // when set, takes precedence over any per-thread expansion scope
  @Nullable
  private ExpansionState expansionStateOverride = null;
  
  /**
   * Read by ExpandedElement content lists to decide whether pointer elements are returned as proxy
   * roots.
   */
  private boolean followingPointers = true;
  
  private final ContextProvider contextProvider;
  
  /**
   * Parents whose virtual content was changed by the last updateReplacements run, so the next run
   * can clear exactly those.
   */
  private final Set<ExpandedElement> replaceParents;
  
  ExpandedDocument(ExpandStrategy expandStrategy, ExpansionState defaultExpansionState,
    ExpandDocumentFactory documentFactory)
  {
    this.contextProvider = new ContextProvider();
    this.replaceParents = Sets.newHashSet();
    this.expandStrategy = Preconditions.checkNotNull(expandStrategy);
    this.proxyRetriever = new ProxyRetriever(documentFactory, PROXY_CACHE_INITIAL_CAPACITY);
    this.defaultExpansionState = Preconditions.checkNotNull(defaultExpansionState);
    // Called last because setDocumentFactory rejects any factory that is not an
    // ExpandDocumentFactory and also sets up the shared namespace map.
    setDocumentFactory(documentFactory);
  }
  
  public void setDocumentFactory(DocumentFactory documentFactory)
  {
    Preconditions.checkArgument(documentFactory instanceof ExpandDocumentFactory,
      "An expand-enabled document must be supplied with an expand-enabled document factory.");
    super.setDocumentFactory(documentFactory);
    this.documentFactory = (ExpandDocumentFactory) documentFactory;
    // The global factory's XPath namespace map is created if absent and the same map object is
    // given to this factory, so prefixes registered through either one apply to both.
    Map<?, ?> nsURIs = DocumentFactory.getInstance().getXPathNamespaceURIs();
    if (nsURIs == null)
    {
      nsURIs = new HashMap<Object, Object>();
      DocumentFactory.getInstance().setXPathNamespaceURIs(nsURIs);
    }
    this.documentFactory.setXPathNamespaceURIs(nsURIs);
  }
  
  public ExpandDocumentFactory getDocumentFactory()
  {
    return this.documentFactory;
  }
  
  boolean isFollowingPointers()
  {
    return this.followingPointers;
  }
  
  void setFollowingPointers(boolean f)
  {
    this.followingPointers = f;
  }
  
  ProxyRetriever getProxyRetriever()
  {
    return this.proxyRetriever;
  }
  
  public ContextProvider getContextProvider()
  {
    return this.contextProvider;
  }
  
  public synchronized boolean updateReplacements() throws DocumentException
  {
    try
    {
      // Forces expansion off for the whole run, so the tree walk and the replacers see the written
      // content and not the virtual content being rebuilt. DISABLED_LOCKED cannot be overridden by
      // an enabling scope.
      this.expansionStateOverride = ExpansionState.DISABLED_LOCKED;
      final Collection<ElementReplacer> replacers = this.expandStrategy.getAllReplacers();
      // stage 1: clear any previously added virtual content
      for (final ExpandedElement parent : this.replaceParents)
      {
        // clear pointers
        for (PointerElement pte : parent.getExpansionSupport().getAddedVirtualContent())
        {
          // The targets of the previous run's pointers drop their incoming pointers, so stage 3
          // can register the new set without stale entries.
          pte.getPointedElement().clearIncomingPointers();
        }
        parent.getExpansionSupport().clearVirtualContent();
      }
      this.replaceParents.clear();
      // stage 1.5: see if we even have replacers
      if (replacers.isEmpty()) return false;
      final ArrayListMultimap<Element, PointerElement> parentAdded = ArrayListMultimap.create();
      // stage 2: collect replacements
      for (ElementReplacer replacer : replacers)
        replacer.reset();
      final Context emptyContext = this.contextProvider.provideEmpty();
      // pointers whose target is itself subject to replacement, mapped to the parent holding them
      final Map<PointerElement, Element> unstablePointers = Maps.newHashMap();
      final SetMultimap<Element, Element> parentRemoved = HashMultimap.create();
      accept(new VisitorSupport()
      {
        public void visit(final Element element)
        {
          if (element instanceof CommonElement) doReplacements(
            (CommonElement) element, emptyContext, parentRemoved, parentAdded, unstablePointers);
        }
      });

      // retry unstable
      while (!unstablePointers.isEmpty()) {
        final Map<PointerElement, Element> newUnstable = Maps.newHashMap();
        // keep only pointers whose target has been removed
        for (Iterator<PointerElement> pointerIterator = unstablePointers.keySet().iterator();pointerIterator.hasNext();) { 
          PointerElement pte = pointerIterator.next();
          Set<Element> removed = parentRemoved.get(pte.getPointedElement().getParent());
          if(!removed.contains(pte.getPointedElement()))
            pointerIterator.remove();
        }
        // replace each remaining pointer with the replacements of a temporary copy of its target
        for (Iterator<Map.Entry<PointerElement, Element>> entryIterator = unstablePointers.entrySet().iterator(); entryIterator.hasNext();) {
          final Map.Entry<PointerElement, Element> entry = entryIterator.next();
          final PointerElement pte = entry.getKey();
          final Element parent = entry.getValue();
          // The clone is attached to the parent holding the pointer only while its replacements
          // are computed. Replacers therefore see it in that position, and the real target is left
          // alone.
          final CommonElement copy = pte.getPointedElement().clone();
          parent.add(copy);
          // Passing null for the removal map keeps the temporary copy from being recorded as
          // removed. The pointer's own context is carried into the new pointers, so contexts build
          // up along a chain of replacements.
          doReplacements(copy, pte.getAddedContext(), null, parentAdded, newUnstable);
          parent.remove(copy);
          // The pointer to the replaced target is dropped in favour of the pointers just produced
          // for the copy. Any of those that are unstable again go through the next pass, and the
          // loop ends only when a pass yields no new unstable pointers.
          parentAdded.remove(parent, pte);// remove retried replacements
          entryIterator.remove(); // remove from current run
        }
        unstablePointers.putAll(newUnstable);
      }

      // stage 3: apply virtual content and update incoming pointers
      boolean changed = false;
      // Visits each parent that gained pointers, lost children, or both.
      for (Element parent : Sets.union(parentAdded.keySet(), parentRemoved.keySet()))
      {
        final Set<Element> removed = parentRemoved.get(parent);
        final List<PointerElement> added = parentAdded.get(parent);
        if ( !removed.isEmpty() || !added.isEmpty())
        {
          final ExpandedElement expParent = (ExpandedElement) parent;
          final boolean contentChanged = expParent.getExpansionSupport()
              .setVirtualContent(removed, added);
          if (contentChanged)
          {
            changed = true;
            this.replaceParents.add(expParent);
          }
          if ( !added.isEmpty())
          {
            for (PointerElement pte : added)
            {
              // Incoming pointers are registered for every added pointer, even when
              // setVirtualContent reports no change.
              pte.getPointedElement().addIncomingPointer(pte.toPointer());
            }
          }
        }
      }
      // stage 4: let replacers finish with expansion enabled
      this.expansionStateOverride = ExpansionState.ENABLED_LOCKED;
      for (ElementReplacer replacer : replacers)
        replacer.finish();
      return changed;
    }
    catch (Exception e)
    {
      // Any failure, including one thrown by a replacer, reaches the caller as a
      // DocumentException.
      DocumentException docException = new DocumentException(
          "Error updating replacements", e);
      docException.initCause(e);
      throw docException;
    }
    finally
    {
      // Clearing the override gives control back to the per-thread scopes and the default state.
      this.expansionStateOverride = null;
    }
  }
  
  /**
   * Records one pointer element per replacement under the replacement's parent. The replaced
   * target is then recorded as removed from its own parent, but only when a removal map is given
   * and the target has a parent. Elements whose QName has no replacer are left untouched and are
   * not marked as removed.
   */
  private void doReplacements(final CommonElement target, final Context impliedAddedContext,
    @Nullable final SetMultimap<Element, Element> parentRemoved,
    final ListMultimap<Element, PointerElement> parentAdded,
    final Map<PointerElement, Element> unstablePointerElements)
  {
    final Optional<ElementReplacer> or = this.expandStrategy.getReplacer(target.getQName());
    final ElementReplacer replacer = or.orNull();
    if (replacer == null) return;
    for (ElementReplacer.Replacement repl : replacer.getReplacements(target))
    {
      final CommonElement parent = (CommonElement) repl.getParent();
      final Context addedContext = impliedAddedContext
          .concat(repl.getAddedContextStep());
      final PointerElement pointer = getDocumentFactory().createPointerElement(
        parent, (CommonElement) repl.getTarget(), addedContext);
      parentAdded.put(parent, pointer);
      // if the target of a replacement is itself replaced, retry it later
      if (this.expandStrategy.getReplacer(repl.getTarget().getQName()).isPresent())
        unstablePointerElements.put(pointer, parent);
    }
    if (parentRemoved != null)
    {
      final Element parent = target.getParent();
      if (parent != null)
      parentRemoved.put(parent, target);
    }
  }
  
  public boolean isExpanded()
  {
    return getEffectiveExpansionState().isEnabled();
  }
  
  /**
   * Precedence is override, then the top of this thread's scope stack, then the default. For
   * example, during updateReplacements every thread sees DISABLED_LOCKED, whatever scopes it has
   * open.
   */
  private ExpansionState getEffectiveExpansionState()
  {
    @Nullable ExpansionState state = this.expansionStateOverride;
    if (state == null) state = this.expansionState.get().peek();
    if (state == null) state = this.defaultExpansionState;
    return state;
  }
  
  public boolean mayEnterExpansionScope(ExpansionState state)
  {
    return state.mayOverride(getEffectiveExpansionState());
  }
  
  public void enterExpansionScope(ExpansionState state)
  {
    // If the effective state is DISABLED_LOCKED, entering ENABLED fails here, because the enabled
    // flags differ and the current state is locked. Entering DISABLED succeeds.
    Preconditions.checkState(state.mayOverride(getEffectiveExpansionState()),
      "Expansion state %s cannot be set at this time by %s", state, Thread.currentThread());
    this.expansionState.get().push(state);
  }
  
  public void exitExpansionScope()
  {
    // Calling exit without a matching enter throws IllegalStateException, so the stack cannot
    // underflow.
    Preconditions.checkState( !this.expansionState.get().isEmpty(),
      "%s is not currently within any expansion scope", Thread.currentThread());
    this.expansionState.get().pop();
  }
  
  private static final Set<String> TOSTRING_ATTRIBUTES = ImmutableSet.of("id", "name", "event",
    "field", "attribute", "componentId", "panelId");
  
  /**
   * Builds a short tag for messages that shows only the listed identifying attributes, in the
   * set's fixed order. For example, an element field with id "a" and name "b" gives <field id="a"
   * name="b">.
   */
  static String toElementString(@Nullable Element element)
  {
    if (element == null) return "null";
    StringBuilder s = new StringBuilder();
    s.append("<");
    s.append(element.getQualifiedName());
    for (String attrName : TOSTRING_ATTRIBUTES)
    {
      Attribute attr = element.attribute(attrName);
      if (attr != null)
      {
        s.append(" ");
        s.append(attr.getQualifiedName());
        s.append("=\"");
        s.append(attr.getValue());
        s.append("\"");
      }
    }
    s.append(">");
    return s.toString();
  }
}
