package com.cyderex.generator.expand;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Element that is part of the real tree. It records the pointers that target it and derives its
 * possible contexts from the elements those pointers come from.
 */
abstract class CommonElement extends ConcreteElement implements RealElement {
	
	private static final long serialVersionUID = -6373919841999433828L;
	
	/**
	 * Cache for getClosestPointedElement. Null means not yet computed, and this element itself
	 * means no pointed ancestor was found.
	 */
	@Nullable
	private CommonElement pointedAncestor = null;
	
	/*
	 * TODO Possibile ottimizzazione: usare un dizionario context -> puntatori per evitare
	 * di scorrere tutti i puntatori tutte le volte
	 * 
	 * TODO Per evitare altre passate, possiamo calcolare i contesti possibili in modo eager
	 */
	@Nullable
	private List<PointerImpl> incomingPointers = null;
	
	
	protected CommonElement(QName qname) {
		super(qname);
	}
	
	
// Property access =================================================================================

	@Override
	public void setParent(@Nullable Element parent) {
		Preconditions.checkArgument(
				parent == null || parent instanceof CommonElement,
				"Real elements must have a real element as parent"
		);
		super.setParent(parent);
	}
	
	@Override
	@Nullable
	public CommonElement getParent() {
		return (CommonElement) super.getParent();
	}
	
	@Override
	public void setDocument(@Nullable Document document) {
		Preconditions.checkArgument(
				document == null || document instanceof ExpandedDocument,
				"Real elements may only belong to expanded documents"
		);
		super.setDocument(document);
	}
	
	@Override
	@Nullable
	public ExpandedDocument getDocument() {
		return (ExpandedDocument) super.getDocument();
	}
	
	@Override
	public ExpandDocumentFactory getDocumentFactory() {
		return getDocument().getDocumentFactory();
	}
	
	@Override
	public Context getContext() {
		return getDocument().getContextProvider().provideEmpty();
	}
	
	@Override
	public Optional<? extends ExpandElement> getContextRoot() {
		return Optional.absent();
	}
	
	@Override
	public final boolean isVirtual() {
		return false;
	}
	
	@Override
	public final boolean isSynthetic() {
		return false;
	}

	@Override
	public Optional<Pointer> getParentPointer() {
		return Optional.absent();
	}

	@Override
	public List<Pointer> getChildPointers() {
		return ImmutableList.of();
	}
	
	/**
	 * Records a new pointer that points to this element.
	 * 
	 * <p>If the given pointer is already registered, then duplication occurs.
	 */
	void addIncomingPointer(PointerImpl pointer) {
		Preconditions.checkNotNull(pointer);
		// The list is created lazily. A null list means nothing points here, and other methods
		// test for null to decide whether the element is pointed.
		if (incomingPointers == null) {
			incomingPointers = Lists.newArrayList();
		}
		incomingPointers.add(pointer);
	}
	
	/**
	 * Forgets all recorded incoming pointers.
	 */
	void clearIncomingPointers() {
		incomingPointers = null;
	}

	@Override
	public Collection<PointerImpl> getIncomingPointers() {
		if (incomingPointers != null) {
			return Collections.unmodifiableList(incomingPointers);
		}
		return ImmutableList.of();
	}
	
	@Override
	public Optional<CommonElement> getClosestPointedElement() {
		// Veloce: nessuno elemento è puntato
		if (!getDocument().isExpanded()) {
			return Optional.absent();
		}
		// Veloce: elemento col puntatore (il risultato è questo)
		if (incomingPointers != null) {
			return Optional.<CommonElement>of(this);
		}
		// Lento: calcola il primo antenato puntato
		/*
		 * TODO Il contesto può cambiare, quindi dovremmo cancellare la cache se
		 * cambia la struttura o i puntatori. Nota: operazioni su altri elementi
		 * invalidano la cache di pointedAncestor.
		 */
		if (pointedAncestor == null) {
			CommonElement el = getParent();
			while (el != null && el.getIncomingPointers().isEmpty()) {
				el = el.getParent();
			}
			// Once set, the cached value is never cleared, so later changes to the structure or to
			// pointers are not seen.
			pointedAncestor = (el != null ? el : this); // casi speciali
		}
		return pointedAncestor == this ? Optional.<CommonElement>absent() : Optional.of(pointedAncestor);
	}
	
	@Override
	public Set<? extends Context> getPossibleContexts() {
		// Elemento col puntatore (il caso "veloce" è comunque gestito correttamente)
		if (incomingPointers != null) {
			final Set<Context> result = Sets.newHashSet();
			for (Pointer ptr : incomingPointers) {
				// Each context of the pointer's source is extended with the pointer's added
				// context. A source with no contexts contributes the added context alone. For
				// example, source contexts {[a]} with added context [p] give [a, p].
				final Set<? extends Context> incomingPossible = ptr.getSourceElement().getPossibleContexts();
				if (!incomingPossible.isEmpty()) {
					for (Context context : incomingPossible) {
						result.add(context.concat(ptr.getAddedContext()));
					}
				} else {
					result.add(ptr.getAddedContext());
				}
			}
			// Contexts reachable through the parent are included as well.
			result.addAll(getParent().getPossibleContexts());
			return Collections.unmodifiableSet(result);
		}
		// Elemento figlio di altri col puntatore
		final CommonElement pointedAncestor = getClosestPointedElement().orNull();
		if (pointedAncestor != null) {
			return pointedAncestor.getPossibleContexts();
		}
		// Altri elementi (caso default)
		return ImmutableSet.of();
	}
	
	@Override
	public Set<? extends Context> getPossibleAbsoluteContexts() {
		// Calcola il set di tutti i contesti possibili
		final Set<? extends Context> contexts = getPossibleContexts();
		// Tiene solo i contesti che non sono suffissi di un altro contesto possibile
		final Set<Context> result = Sets.newHashSetWithExpectedSize(contexts.size());
		// Compares every pair of contexts. For example, from {[a], [b, a]} the context [a] is
		// dropped because [b, a] ends with it, and [b, a] is kept.
		for (Context c1 : contexts) {
			boolean keep = true;
			for (Context c2 : contexts) {
				if (!c2.equals(c1) && c2.endsWith(c1)) {
					keep = false;
					break;
				}
			}
			if (keep) {
				result.add(c1);
			}
		}
		return result;
	}
	
// Cloneable =======================================================================================

	@Override
	public CommonElement clone() {
		try {
			final CommonElement clone = (CommonElement) super.clone();
			// A new list is created so that pointers added to the clone do not appear in the
			// original's list.
			if (incomingPointers != null) {
				clone.incomingPointers = Lists.newArrayList(incomingPointers);
			}
			return clone;
		} catch (Throwable ex) {
			// Every Throwable is caught so that checked exceptions are rethrown unchanged instead
			// of being wrapped.
			throw sneakyRethrow(ex);
		}
	}
	
	@Override
	public ProxyElement virtualize(Context context) {
		return getDocument().getProxyRetriever().retrieveElement(this, context);
	}
	
	@Override
	public String toString() {
		return ExpandedDocument.toElementString(this);
	}
	
	/**
	 * Rethrows the given throwable as it is, without wrapping checked exceptions.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
		// The cast to T is erased, so the throwable escapes as it is. The return type only lets
		// callers write throw sneakyRethrow(ex).
		throw (T) thrown;
	}
	
}
