/*
 * Builds a compact cover of a set of value combinations. Columns are declared first, each with its
 * allowed values, and then rows are added; a null in a don't-care column expands into one row per
 * allowed value. group() repeatedly merges rows that agree on every column but one, turning each
 * cell into the set of values it covers, and can write null for cells that cover a column's whole
 * range. Tuple and Column are inner classes bound to the grouper that made them, and group()
 * empties the row list so the grouper can be refilled.
 */
package com.cyderex.generator;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;

public final class TupleGrouper {
	/**
	 * columnsSet mirrors this list for membership checks. Column does not override equals, so both
	 * use identity.
	 */
	private final List<Column<?>> columns = Lists.newArrayList();

	private final Set<Column<?>> columnsSet = Sets.newHashSet();

	private boolean returnDontCares = false;

	private List<Tuple> tuples = Lists.newArrayList();

	public <T> Column<T> addColumn(Class<T> valueType, Collection<T> range,
			boolean allowDontCares) {
		// Each Tuple is sized to the column count when it is created, so columns are frozen until
		// group() empties the row list.
		Preconditions.checkState(tuples.isEmpty(),
				"Unable to add columns after adding tuples");
		Preconditions.checkNotNull(range);
		Column<T> column = new Column<T>(columns.size(), valueType, Sets
				.newHashSet(range), allowDontCares);
		columns.add(column);
		columnsSet.add(column);
		return column;
	}

	public List<Column<?>> getColumns() {
		return Collections.unmodifiableList(columns);
	}

	public void setReturnDontCares(boolean returnDontCares) {
		this.returnDontCares = returnDontCares;
	}

	public void addTuple(List<?> tuple) {
		addTuple(tuple, false);
	}

	public void addTuple(List<?> tuple, boolean unchecked) {
		Preconditions.checkNotNull(tuple);
		Preconditions.checkArgument(tuple.size() == columns.size(),
				"Invalid tuple size");
		List<List<Object>> expandedTuples = Lists.newArrayList();
		expandedTuples.add(Lists.newArrayList(tuple));
		// Expansion is a cartesian product: with don't-care columns of ranges {a,b} and {x,y,z},
		// the row [null, null] becomes six rows. Columns with an empty range, or without
		// don't-cares, keep their null for setSingleton to check.
		for (Column<?> c : columns) {
			Set<?> range = c.range;
			if (!range.isEmpty() && c.allowDontCares) {
				List<List<Object>> newExpandedTuples = Lists.newArrayList();
				for (List<Object> expandedTuple : expandedTuples) {
					Object value = expandedTuple.get(c.index);
					if (value == null) {
						for (Object rangeValue : range) {
							List<Object> copy = Lists.newArrayList(expandedTuple);
							copy.set(c.index, rangeValue);
							newExpandedTuples.add(copy);
						}
					} else {
						newExpandedTuples.add(expandedTuple);
					}
				}
				expandedTuples = newExpandedTuples;
			}
		}
		for (List<Object> expandedTuple : expandedTuples) {
			Tuple gtuple = new Tuple();
			for (Column<?> c : columns) {
				Object value = expandedTuple.get(c.index);
				gtuple.setSingleton(c, value, unchecked);
			}
			tuples.add(gtuple);
		}
	}

	public List<Tuple> group() {
		for (Column<?> c : columns) {
			// Makes one pass per column. Rows are keyed by their value sets in all other columns,
			// and rows with equal keys fold into the first such row by uniting this column's sets.
			// For rows (a,x), (b,x), (a,y), the first pass gives ({a,b},{x}) and ({a},{y}), and
			// the second pass finds no equal keys. Result order follows the HashMap and is not
			// fixed.
			Map<List<Set<?>>, Tuple> map = Maps.newHashMapWithExpectedSize(tuples.size());
			for (Tuple tuple : tuples) {
				List<Set<?>> key = Lists.newArrayList();
				for (Column<?> oth : columns) {
					if (oth != c) {
						key.add(tuple.get(oth));
					}
				}
				Tuple prevTuple = map.get(key);
				if (prevTuple == null) {
					map.put(key, tuple);
				} else {
					// Only column c's set is mutated here, and it is never part of a key in this
					// pass, so the stored keys stay valid.
					prevTuple.addFromTuple(c, tuple);
				}
			}
			tuples = Lists.newArrayList(map.values());
		}
		if (returnDontCares) {
			for (Column<?> c : columns) {
				for (Tuple tuple : tuples) {
					// A column with an empty range always matches here, since its cells hold empty
					// sets.
					if (c.range.equals(tuple.get(c))) {
						tuple.set(c, null);
					}
				}
			}
		}
		// Hands the row list to the caller and starts a fresh one, so a second group() without new
		// rows returns an empty list.
		List<Tuple> result = tuples;
		tuples = Lists.newArrayList();
		return result;
	}

	public final class Tuple {
		private final List<Set<?>> tuple;

		private Tuple() {
			tuple = Lists.newArrayListWithCapacity(columns.size());
			for (int i = 0; i < columns.size(); i++) {
				tuple.add(null);
			}
		}

		/**
		 * Returns the stored set itself, not a copy. Returns null for a cell that group() cleared
		 * as a full-range match.
		 */
		public <T> Set<T> get(Column<T> column) {
			validateColumn(column);
			Set<T> values = (Set<T>) tuple.get(column.index);
			return values;
		}

		private <T> void setSingleton(Column<T> column, Object value,
				boolean unchecked) {
			Set<?> range = column.range;
			Set<T> singleton;
			// With an empty range any value, null included, is accepted and dropped, leaving an
			// empty set.
			if (range.isEmpty()) {
				singleton = Sets.newHashSet();
			} else {
				Preconditions.checkArgument(value != null || range.contains(null),
						"Disallowed 'don't care' at column %s", column.index);
				Preconditions.checkArgument(range.contains(value),
						"Value at column %s is out of the allowed range",
						column.index);
				singleton = Sets.newHashSet();
				if (unchecked) {
					@SuppressWarnings("unchecked")
					T coercedValue = (T) value;
					singleton.add(coercedValue);
				} else {
					singleton.add(column.valueType.cast(value));
				}
			}
			set(column, singleton);
		}

		private <T> void addFromTuple(Column<T> column, Tuple otherTuple) {
			get(column).addAll(otherTuple.get(column));
		}

		private <T> void set(Column<T> column, Set<T> values) {
			validateColumn(column);
			tuple.set(column.index, values);
		}

		private void validateColumn(Column<?> column) {
			Preconditions.checkArgument(columnsSet.contains(column),
					"Column %s is not a valid column for this tuple", column);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (!(obj instanceof Tuple)) {
				return false;
			} else {
				Tuple that = (Tuple) obj;
				return ObjectUtils.equals(this.tuple, that.tuple);
			}
		}

		@Override
		public int hashCode() {
			return tuple.hashCode();
		}

		@Override
		public String toString() {
			return tuple.toString();
		}
	}

	public final class Column<T> {
		private final int index;

		private final Class<T> valueType;

		private final Set<T> range;

		private final boolean allowDontCares;

		private Column(int index, Class<T> valueType, Set<T> range,
				boolean allowDontCares) {
			assert index >= 0;
			Preconditions.checkNotNull(valueType);
			Preconditions.checkNotNull(range);
			this.index = index;
			this.valueType = valueType;
			this.range = range;
			this.allowDontCares = allowDontCares;
		}

		public Set<T> getRange() {
			return range;
		}

		@Override
		public String toString() {
			return new StringBuilder("Column ").append(index).append(" : ")
					.append(valueType).toString();
		}
	}
}
