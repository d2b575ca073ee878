/*
 * Implements an add-only linked list split by a middle marker into a front section (first through
 * middle) and a back section (after middle), checking each insertion against a set of allowed
 * locations. Entries normally hold their own prev and next links. When a list that allows only
 * middle insertion is copied from another such list, the two share all existing entries: the
 * middle becomes a fork entry and its successor a join entry, and those cross links live in each
 * list's own forkLinks and joinLinks arrays. Every link read or write therefore passes the list
 * whose view is wanted. ListItr walks the chain through these per-list links and supports
 * insertion but not removal or replacement.
 */
package com.cyderex.generator.runmodel.analysis;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.AbstractSequentialList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.EnumSet;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Set;

final class GrowingList<E> extends AbstractSequentialList<E> {

    /**
     * How addAfter classifies an insertion point: after the middle entry, after the last entry, at
     * the front, or anywhere else.
     */
    public enum InsertLocation {
        FIRST, LAST, MIDDLE, OTHER;
    }

    /**
     * Copies share entries only when both lists allow exactly this set, because then every later
     * insertion lands right after a list's own middle, behind the shared fork entry.
     */
    private static final Set<InsertLocation> MIDDLE_ONLY = EnumSet
            .of(InsertLocation.MIDDLE);

    private final Set<InsertLocation> allowedInsertLocations;

    private Entry<E> first = null;

    /**
     * Last entry of the front section; null means the front section is empty, and then an
     * insertion at the front is checked as a middle insertion.
     */
    private Entry<E> middle = null;

    private Entry<E> last = null;

    private int size = 0;

    /**
     * Per-list prev links of join and hub entries, indexed by their joinIndex; null until this
     * list first needs one.
     */
    private List<Entry<E>> joinLinks = null;

    /**
     * Per-list next links of fork and hub entries, indexed by forkIndex, which let a shared entry
     * have a different successor in each list.
     */
    private List<Entry<E>> forkLinks = null;

    public GrowingList() {
        this(EnumSet.allOf(InsertLocation.class));
    }

    public GrowingList(Set<InsertLocation> allowedInsertLocations) {
        this.allowedInsertLocations = Preconditions.checkNotNull(allowedInsertLocations);
    }

    public GrowingList(Collection<E> c) {
        this(c, EnumSet.allOf(InsertLocation.class));
    }

    public GrowingList(Collection<E> c, Set<InsertLocation> allowedInsertLocations) {
        Preconditions.checkNotNull(c);
        this.allowedInsertLocations = Preconditions.checkNotNull(allowedInsertLocations);

        // A GrowingList source is copied structurally so its middle marker survives. Any other
        // collection is appended element by element, which checks MIDDLE for the first element and
        // LAST for the rest, so a list restricted to MIDDLE throws UnsupportedOperationException
        // from the second element on.
        if (!(c instanceof GrowingList)) {
            for (E o : c) {
                add(o);
            }
            return;
        }

        copyState(this, (GrowingList<?>) c);
    }

    @SuppressWarnings("unchecked")
    private static <T> void copyState(GrowingList<T> target, GrowingList<?> source) {
        // Sharing needs a source middle to fork at; otherwise, or when either list allows any
        // other location, every entry is deep-copied.
        if ((source.middle != null) && MIDDLE_ONLY.equals(target.allowedInsertLocations)
                && MIDDLE_ONLY.equals(source.allowedInsertLocations)) {
            copyStateSharing(target, (GrowingList<T>) source);
            return;
        }
        copyStateFully(target, (GrowingList<T>) source);
    }

    private static <T> void copyStateFully(GrowingList<T> target, GrowingList<T> source) {
        // An empty source resets the target to the empty state. Otherwise the count of entries
        // copied comes from size, not from the length of the chain.
        if (source.size <= 0) {
            target.first = null;
            target.middle = null;
            target.last = null;
            target.size = 0;
            target.joinLinks = null;
            target.forkLinks = null;
            return;
        }

        // deep copy linked state
        Entry<T> firstCopy = new RegularEntry<T>(source.first.element);
        Entry<T> middleCopy = null;
        Entry<T> last = source.first;
        Entry<T> lastCopy = firstCopy;
        if (last == source.middle) {
            middleCopy = lastCopy;
        }

        // Walks the source through getNext(source) so fork and join links resolve in the source's
        // view, and rebuilds them as plain RegularEntry links; a chain shorter than size raises
        // IndexOutOfBoundsException.
        for (int i = 1; i < source.size; i++) {
            last = last.getNext(source);
            if (last == null) {
                throw new IndexOutOfBoundsException("Not enough entries to copy");
            }

            lastCopy.setNext(new RegularEntry<T>(last.element), target);
            lastCopy = lastCopy.getNext(target);
            if (last == source.middle) {
                middleCopy = lastCopy;
            }
        }

        target.first = firstCopy;
        target.middle = middleCopy;
        target.last = lastCopy;
        target.size = source.size;
        // The copy holds only regular entries, so it needs no link arrays.
        target.joinLinks = null;
        target.forkLinks = null;
    }

    private static <T> void copyStateSharing(GrowingList<T> target, GrowingList<T> source) {
        assert source.middle != null;
        // Turning the middle into a fork entry and its successor into a join entry moves the link
        // between them into the source's arrays; copying those arrays then gives the target its
        // own slots at the same indices.
        transformIntoForkEntry(source.middle, source);
        transformIntoJoinEntry(source.middle.getNext(source), source);

        target.first = source.first;
        target.middle = source.middle;
        target.last = source.last;
        target.size = source.size;

        if (source.forkLinks != null) {
            target.forkLinks = Lists.newArrayList(source.forkLinks);
        } else {
            target.forkLinks = null;
        }
        if (source.joinLinks != null) {
            target.joinLinks = Lists.newArrayList(source.joinLinks);
        } else {
            target.joinLinks = null;
        }

        // Link source middle to new target back section
        target.middle.setNext(source.middle.getNext(source), target);
    }

    /**
     * An entry that already keeps its next link per list is returned as is, and a join entry
     * becomes a hub that keeps its join index. The replacement is spliced in by relinking both
     * neighbours, and the first, middle and last fields are redirected if they pointed at the old
     * entry.
     */
    private static <T> Entry<T> transformIntoForkEntry(Entry<T> entry, GrowingList<T> list) {
        if ((entry == null) || (entry instanceof ForkEntry)
                || (entry instanceof HubEntry)) {
            return entry;
        }
        Entry<T> prev = entry.getPrev(list);
        Entry<T> transformed;
        if (entry instanceof JoinEntry) {
            transformed = new HubEntry<T>(entry.element, ((JoinEntry<T>) entry).joinIndex,
                    list.generateForkIndex());
        } else {
            transformed = new ForkEntry<T>(entry.element, list.generateForkIndex());
        }

        if (prev != null) {
            prev.setNext(transformed, list);
        }

        // This call fills the fork slot just numbered by generateForkIndex, before any other index
        // can be handed out.
        transformed.setNext(entry.getNext(list), list);

        if (list.first == entry) {
            list.first = transformed;
        }
        if (list.middle == entry) {
            list.middle = transformed;
        }
        if (list.last == entry) {
            list.last = transformed;
        }

        return transformed;
    }

    /**
     * Mirror of transformIntoForkEntry for the prev link: a fork entry becomes a hub that keeps
     * its fork index, and the prev link goes into a newly numbered join slot.
     */
    private static <T> Entry<T> transformIntoJoinEntry(Entry<T> entry, GrowingList<T> list) {
        if ((entry == null) || (entry instanceof JoinEntry)
                || (entry instanceof HubEntry)) {
            return entry;
        }
        Entry<T> next = entry.getNext(list);
        Entry<T> transformed;
        if (entry instanceof ForkEntry) {
            transformed = new HubEntry<T>(entry.element, list.generateJoinIndex(),
                    ((ForkEntry<T>) entry).forkIndex);
        } else {
            transformed = new JoinEntry<T>(entry.element, list.generateJoinIndex());
        }

        if (next != null) {
            next.setPrev(transformed, list);
        }
        transformed.setPrev(entry.getPrev(list), list);

        if (list.first == entry) {
            list.first = transformed;
        }
        if (list.middle == entry) {
            list.middle = transformed;
        }
        if (list.last == entry) {
            list.last = transformed;
        }

        return transformed;
    }

    @Override
    public int size() {
        return size;
    }

    /**
     * Index 0 and size - 1 come straight from the first and last fields; any other index goes
     * through listIterator, which walks from the first entry.
     */
    public E get(int index) {
        Preconditions.checkElementIndex(index, size);
        if (index == 0) {
            return getFirst();
        }
        if (index == (size - 1)) {
            return getLast();
        }
        return super.get(index);
    }

    public E getFirst() {
        if (first == null) {
            throw new NoSuchElementException();
        }
        return first.element;
    }

    public E getLast() {
        if (last == null) {
            throw new NoSuchElementException();
        }
        return last.element;
    }

    /**
     * Returns the current array length as the new slot number; the slot itself appears when
     * doSetNextOntly pads the array up to it.
     */
    private int generateForkIndex() {
        if (forkLinks == null) {
            forkLinks = Lists.newArrayList();
        }
        return forkLinks.size();
    }

    private int generateJoinIndex() {
        if (joinLinks == null) {
            joinLinks = Lists.newArrayList();
        }
        return joinLinks.size();
    }

    private void checkInsertLocation(InsertLocation insertLocation) {
        assert insertLocation != null;
        if (!allowedInsertLocations.contains(insertLocation)) {
            throw new UnsupportedOperationException(
                    "Element insertion not allowed at this location");
        }
    }

    @Override
    public boolean add(E o) {
        addBack(o);
        return true;
    }

    /**
     * Makes the new entry the middle when there was none, so the front section then holds exactly
     * this element.
     */
    public void addFront(E o) {
        Entry<E> added = addAfter(o, null);
        if (middle == null) {
            middle = added;
        }
    }

    public void addBack(E o) {
        addAfter(o, last);
    }

    /**
     * Appends to the front section: the new entry goes right after the middle and becomes the new
     * middle, so [a >|< b] becomes [a, x >|< b]. When a non-empty list has no middle, addAfter(o,
     * null) puts the entry at the front and it becomes the middle.
     */
    public void addBeforeMiddle(E o) {
        if (size == 0) {
            addFront(o);
        } else {
            middle = addAfter(o, middle);
        }
    }

    /**
     * Prepends to the back section without moving the middle: [a >|< b] becomes [a >|< x, b].
     */
    public void addAfterMiddle(E o) {
        if (size == 0) {
            addBack(o);
        } else {
            addAfter(o, middle);
        }
    }

    private Entry<E> addAfter(E o, Entry<E> reference) {
        // The middle test comes first. When middle is null, a front insertion is checked as
        // MIDDLE, and when middle is also the last entry, an append is checked as MIDDLE rather
        // than LAST.
        if (reference == middle) {
            checkInsertLocation(InsertLocation.MIDDLE);
        } else if (reference == last) {
            checkInsertLocation(InsertLocation.LAST);
        } else if (reference == null) {
            checkInsertLocation(InsertLocation.FIRST);
        } else {
            checkInsertLocation(InsertLocation.OTHER);
        }

        Entry<E> newEntry = new RegularEntry<E>(o);
        // The new entry takes the reference's old successor before the reference is relinked, so
        // that successor is read first; setNext links both directions, going through per-list
        // slots for fork, join and hub entries.
        if (reference != null) {
            newEntry.setNext(reference.getNext(this), this);
            reference.setNext(newEntry, this);
        } else {
            newEntry.setNext(first, this);
            first = newEntry;
        }

        // Any entry without a successor becomes last, which also covers the first insertion into
        // an empty list.
        if (newEntry.getNext(this) == null) {
            last = newEntry;
        }

        size++;
        modCount++;

        return newEntry;
    }

    @Override
    public ListIterator<E> listIterator() {
        return new ListItr(0);
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        return new ListItr(index);
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("[");
        if (middle == null) {
            s.append(" >|< ");
        }
        // Prints " >|< " after the middle entry, or right after the opening bracket when there is
        // no middle, e.g. [a, b >|< c] or [ >|< a, b].
        for (Entry<E> nextEntry, entry = first; entry != null; entry = nextEntry) {
            nextEntry = entry.getNext(this);
            E o = entry.element;
            s.append(o == this ? "(this Collection)" : String.valueOf(o)
                );
            if (middle == entry) {
                s.append(" >|< ");
            } else if (nextEntry != null) {
                s.append(", ");
            }
        }
        s.append("]");
        return s.toString();
    }

    /**
     * Element holder whose neighbour links may live in the entry itself or in a list's arrays, so
     * every link accessor takes the list whose view is wanted.
     */
    private static abstract class Entry<T> {
        final T element;

        Entry(T element) {
            this.element = element;
        }

        abstract Entry<T> getPrev(GrowingList<T> list);

        abstract Entry<T> getNext(GrowingList<T> list);

        /**
         * setPrev and setNext link both sides; the doSet*Only methods write just one side, which
         * lets each side be stored in its own place.
         */
        final void setPrev(Entry<T> prevEntry, GrowingList<T> list) {
            doSetPrevOnly(prevEntry, list);
            if (prevEntry != null) {
                prevEntry.doSetNextOntly(this, list);
            }
        }

        final void setNext(Entry<T> nextEntry, GrowingList<T> list) {
            doSetNextOntly(nextEntry, list);
            if (nextEntry != null) {
                nextEntry.doSetPrevOnly(this, list);
            }
        }

        abstract void doSetPrevOnly(Entry<T> prevEntry, GrowingList<T> list);

        abstract void doSetNextOntly(Entry<T> nextEntry, GrowingList<T> list);
    }

    private static final class RegularEntry<T> extends Entry<T> {
        Entry<T> prev = null;
        Entry<T> next = null;

        RegularEntry(T element) {
            super(element);
        }

        final Entry<T> getPrev(GrowingList<T> list) {
            return prev;
        }

        final Entry<T> getNext(GrowingList<T> list) {
            return next;
        }

        @Override
        final void doSetPrevOnly(Entry<T> prevEntry, GrowingList<T> list) {
            prev = prevEntry;
        }

        @Override
        final void doSetNextOntly(Entry<T> nextEntry, GrowingList<T> list) {
            next = nextEntry;
        }
    }

    /**
     * Keeps its prev in a field but its next in list.forkLinks[forkIndex], so each list sharing it
     * can continue differently after it.
     */
    private static final class ForkEntry<T> extends Entry<T> {
        Entry<T> prev = null;

        final int forkIndex;

        ForkEntry(T element, int forkIndex) {
            super(element);
            this.forkIndex = forkIndex;
        }

        final Entry<T> getPrev(GrowingList<T> list) {
            return prev;
        }

        final Entry<T> getNext(GrowingList<T> list) {
            assert list.forkLinks != null;
            return list.forkLinks.get(forkIndex);
        }

        @Override
        final void doSetPrevOnly(Entry<T> prevEntry, GrowingList<T> list) {
            prev = prevEntry;
        }

        @Override
        final void doSetNextOntly(Entry<T> nextEntry, GrowingList<T> list) {
            assert list.forkLinks != null;

            // Grows the array with nulls up to forkIndex so that set does not fail for a slot not
            // yet appended.
            while (list.forkLinks.size() <= forkIndex) {
                list.forkLinks.add(null);
            }
            list.forkLinks.set(forkIndex, nextEntry);
        }
    }

    /**
     * Keeps its next in a field but its prev in list.joinLinks[joinIndex], giving each sharing
     * list its own predecessor.
     */
    private static final class JoinEntry<T> extends Entry<T> {
        final int joinIndex;

        Entry<T> next = null;

        JoinEntry(T element, int joinIndex) {
            super(element);
            this.joinIndex = joinIndex;
        }

        final Entry<T> getPrev(GrowingList<T> list) {
            assert list.joinLinks != null;
            return list.joinLinks.get(joinIndex);
        }

        final Entry<T> getNext(GrowingList<T> list) {
            return next;
        }

        @Override
        final void doSetPrevOnly(Entry<T> prevEntry, GrowingList<T> list) {
            assert list.joinLinks != null;

            while (list.joinLinks.size() <= joinIndex) {
                list.joinLinks.add(null);
            }
            list.joinLinks.set(joinIndex, prevEntry);
        }

        @Override
        final void doSetNextOntly(Entry<T> nextEntry, GrowingList<T> list) {
            next = nextEntry;
        }
    }

    /**
     * Keeps both links in the list arrays; it comes from turning one entry into both a fork and a
     * join.
     */
    private static final class HubEntry<T> extends Entry<T> {
        final int joinIndex;

        final int forkIndex;

        HubEntry(T element, int joinIndex, int forkIndex) {
            super(element);
            this.joinIndex = joinIndex;
            this.forkIndex = forkIndex;
        }

        final Entry<T> getPrev(GrowingList<T> list) {
            assert list.joinLinks != null;
            return list.joinLinks.get(joinIndex);
        }

        final Entry<T> getNext(GrowingList<T> list) {
            assert list.forkLinks != null;
            return list.forkLinks.get(forkIndex);
        }

        @Override
        final void doSetPrevOnly(Entry<T> prevEntry, GrowingList<T> list) {
            assert list.joinLinks != null;

            while (list.joinLinks.size() <= joinIndex) {
                list.joinLinks.add(null);
            }
            list.joinLinks.set(joinIndex, prevEntry);
        }

        @Override
        final void doSetNextOntly(Entry<T> nextEntry, GrowingList<T> list) {
            assert list.forkLinks != null;

            while (list.forkLinks.size() <= forkIndex) {
                list.forkLinks.add(null);
            }
            list.forkLinks.set(forkIndex, nextEntry);
        }
    }

    private final class ListItr implements ListIterator<E> {

        /**
         * Entry just before the cursor, null at position 0.
         */
        private Entry<E> currentEntry = null;

        private Entry<E> nextEntry;

        private int nextEntryIndex;

        private int expectedModCount;

        ListItr(int index) {
            // Positions run from 0 to size inclusive; at position size, nextEntry is null.
            Preconditions.checkPositionIndex(index, size);
            if (index > 0) {
                currentEntry = getEntryAtIndex(index - 1);
                nextEntry = currentEntry.getNext(GrowingList.this);
            } else {
                currentEntry = null;
                nextEntry = getEntryAtIndex(index);
            }
            nextEntryIndex = index;
            expectedModCount = modCount;
        }

        private Entry<E> getEntryAtIndex(int index) {
            assert (index >= 0) && (index <= size) : "Invalid position indes " + index;
            Entry<E> entry = first;
            while (index-- > 0) {
                entry = entry.getNext(GrowingList.this);
            }
            return entry;
        }

        private void checkComodifiactions() {
            if (expectedModCount != modCount) {
                throw new ConcurrentModificationException();
            }
        }

        public boolean hasNext() {
            checkComodifiactions();
            return ((nextEntry != null) ? true : false);
        }

        public E next() {
            checkComodifiactions();
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            currentEntry = nextEntry;
            nextEntry = currentEntry.getNext(GrowingList.this);
            nextEntryIndex++;
            return currentEntry.element;
        }

        public boolean hasPrevious() {
            checkComodifiactions();
            return ((nextEntryIndex > 0) ? true : false);
        }

        public E previous() {
            checkComodifiactions();
            if (!hasPrevious()) {
                throw new NoSuchElementException();
            }

            // Moves the cursor back over currentEntry and returns it; its predecessor comes from
            // getPrev in this list's view.
            Entry<E> oldCurrentEntry = currentEntry;
            currentEntry = oldCurrentEntry.getPrev(GrowingList.this);
            nextEntry = oldCurrentEntry;
            nextEntryIndex--;
            return oldCurrentEntry.element;
        }

        public int nextIndex() {
            checkComodifiactions();
            return nextEntryIndex;
        }

        public int previousIndex() {
            checkComodifiactions();
            return nextEntryIndex - 1;
        }

        public void add(E o) {
            checkComodifiactions();
            // Inserts after the entry before the cursor, so the insertion location check follows
            // addAfter's rules for that entry. expectedModCount matches addAfter's single
            // increment, and next() then steps over the new element so the cursor sits right after
            // it.
            nextEntry = addAfter(o, currentEntry);
            expectedModCount++;
            next();
        }

        public void set(E o) {
            throw new UnsupportedOperationException("Added elements cannot be changed");
        }

        public void remove() {
            throw new UnsupportedOperationException("List is add-only");
        }
    }

}
