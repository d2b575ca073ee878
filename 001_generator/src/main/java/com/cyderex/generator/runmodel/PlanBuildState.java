package com.cyderex.generator.runmodel;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Internal state for building {@link Plan}s from a {@link Model}. It keeps
 * track of meta values, run levels, freshness, renewed and fresh data, fork
 * vectors and extra inputs/outputs of {@link Node}s.
 * <p>Fork history is kept in a list of {@link Node.Vector}s.
 * <p>Instances of this class are mutable, except
 * for {@link #getId()}. A state can be {@link #fork() forked}: shared
 * fields of the fork are {@link Shared#share() shared} with the parent
 * state, while enforced assignments and extra inputs/outputs are exposed
 * to the fork as unmodifiable views.
 */
final class PlanBuildState {
	
	/**
	 * Initial default level, and the one restored when setDefaultLevel(null) is called.
	 */
	private static final RunLevel DEFAULT_DEFAULT_LEVEL = RunLevel.IDLE; 
	
	/* -----------------------------------------------------------------------
	 * Instance fields.
	 * ----------------------------------------------------------------------*/
	
	/** Source of unique identifiers for instances. */
	private static final AtomicInteger NEXT_ID = new AtomicInteger(0);
	/**
	 * Unique per instance, forks included, because both constructors draw from NEXT_ID. After
	 * Integer.MAX_VALUE instances the counter wraps to negative values.
	 */
	private final int id;
	

	/**
	 * Passed on to every fork, so a state and its forks build spurs with the same factory.
	 */
	private final NodeSpursFactory spursFactory;
	
	/**
	 * Node spurs used for quickly finding one or more previous or next nodes in
	 * the execution model.
	 * @see NodeSpurs
	 */
	private final Map<Node, NodeSpurs> spurs; 

	/**
	 * Current entry {@link Gate}
	 */
	private Gate entryGate;
	
	
	/**
	 * Current {@link Shared} meta values. Each key in this map is a meta 
	 * {@link Datum} that has a meta {@code String} value assigned to it.
	 */
	private final Shared<Map<Datum, String>> metaValues;
	
	/**
	 * Current set of {@link Datum meta data} that are renewed.
	 */
	private final Shared<Set<Datum>> renewedMeta;
	
	/**
	 * Enforced {@link Node}s {@link RunLevel}s. Enforced levels override 
	 * {@link #levels}.
	 */
	private final Map<Node, RunLevel> enforcedLevels;
	
	/**
	 * Current {@link Node}s {@link RunLevel}s.
	 */
	private final Shared<Map<Node, RunLevel>> levels;

	/**
	 * Current default {@link RunLevel}. Default level will be assigned
	 * to all {@link Node}s for which no level is specified in {@link #levels} 
	 * or {@link #enforcedLevels}.
	 */
	private RunLevel defaultLevel;
	
	/**
	 * Enforced {@code boolean} freshness for each {@link Node}. Enforced fresh 
	 * statuses override {@link #freshNodes}.
	 */
	private final Map<Node, Boolean> enforcedFreshNodes;
	
	/**
	 * {@code Nodes} that are assumed to be fresh.
	 */
	private final Shared<Set<Node>> freshNodes;
	
	/**
	 * Enforced sets of renewed inputs for approximated {@link Node}s.
	 */
	private final Map<Node, Set<Datum>> enforcedRenewedInputs;
	
	/**
	 * Enforced sets of renewed outputs for approximated {@link Node}s.
	 */
	private final Map<Node, Set<Datum>> enforcedRenewedOutputs;

	/**
	 * Set of renewed data.
	 */
	private final Shared<Set<Datum>> renewedData;
	
	/**
	 * Set of fresh data.
	 */
	private final Shared<Set<Datum>> freshData;
	
	/**
	 * Fork execution {@link Node.Vector}s.
	 */
	private final Shared<List<Node.Vector>> forkVectors;
	
	/**
	 * Maps each {@link Node} to its extra inputs.
	 * @see #setExtraInputs(Node, Set)
	 */
	private final Map<Node, Set<Datum>> extraInputsByNode;
	
	/**
	 * Reverse index of {@link #extraInputsByNode}: maps each extra input to all 
	 * {@link Node}s that use that input.
	 * @see #setExtraInputs(Node, Set)
	 */
	private final Map<Datum, Set<Node>> nodesByExtraInput;
	
	/**
	 * Counterpart of extraInputsByNode for extra outputs. setExtraOutputs never stores an empty
	 * set here.
	 */
	private final Map<Node, Set<Datum>> extraOutputsByNode;

	/**
	 * Reverse index of extraOutputsByNode. A datum may stay as a key with an empty node set after
	 * its nodes are removed.
	 */
	private final Map<Datum, Set<Node>> nodesByExtraOutput;
	
	/* -----------------------------------------------------------------------
	 * Constructors.
	 * ----------------------------------------------------------------------*/
	
	/**
	 * Internal constructor.
	 * @param spursFactory Node spurs factory.
	 */
	PlanBuildState(NodeSpursFactory spursFactory) {
		Preconditions.checkNotNull(
				spursFactory);
		this.id = NEXT_ID.getAndIncrement();
		this.spursFactory = spursFactory;
		// Each state gets its own empty cache, because spurs are built with the owning state
		// passed to the factory (see getSpurs).
		this.spurs = newSpursCache(this);

		// Left unset, so getEntryGate() throws until setEntryGate is called.
		this.entryGate = null;

		this.metaValues = Shareds.newHashMap();
		this.renewedMeta = Shareds.newHashSet();
		
		this.enforcedLevels = Maps.newHashMap();
		this.levels = Shareds.newHashMap();
		// Nodes with no enforced and no assigned level read as IDLE until setDefaultLevel changes
		// it.
		this.defaultLevel = DEFAULT_DEFAULT_LEVEL;

		this.enforcedFreshNodes = Maps.newHashMap();
		this.freshNodes = Shareds.newHashSet();

		this.enforcedRenewedInputs = Maps.newHashMap();
		this.enforcedRenewedOutputs = Maps.newHashMap();
		this.renewedData = Shareds.newHashSet();
		this.freshData = Shareds.newHashSet();
		
		this.forkVectors = Shareds.newLinkedList();
		
		this.extraInputsByNode = Maps.newHashMap();
		this.nodesByExtraInput = Maps.newHashMap();

		this.extraOutputsByNode = Maps.newHashMap();
		this.nodesByExtraOutput = Maps.newHashMap();
	}
	
	/**
	 * Fork constructor. The entry gate of the new state will be the same of 
	 * {@code state}. Shared fields will contain {@link Shared#share() shares}
	 * of the respective {@code state fields}.
	 * @param state Parent state.
	 */
	private PlanBuildState(PlanBuildState state) {
		// A fork never reuses its parent's ID.
		this.id = NEXT_ID.getAndIncrement();
		this.spursFactory = state.spursFactory;
		// The fork does not inherit cached spurs; they were built against the parent state.
		this.spurs = newSpursCache(this);

		// Copied by reference. Calling setEntryGate later on either state does not affect the
		// other.
		this.entryGate = state.entryGate;

		this.metaValues = state.metaValues.share();
		this.renewedMeta = state.renewedMeta.share();
		
		// Enforced maps are read-only views of the parent's maps. Parent changes stay visible to
		// the fork. Any put, remove or clear on the fork, such as setEnforcedLevel or
		// clearEnforcedLevels, throws UnsupportedOperationException.
		this.enforcedLevels = Collections.unmodifiableMap(state.enforcedLevels);
		this.levels = state.levels.share();
		// Copied by value. Default level changes after the fork apply to one state only.
		this.defaultLevel = state.defaultLevel;

		this.enforcedFreshNodes = Collections.unmodifiableMap(
				state.enforcedFreshNodes);
		this.freshNodes = state.freshNodes.share();

		this.enforcedRenewedInputs = Collections.unmodifiableMap(
				state.enforcedRenewedInputs);
		this.enforcedRenewedOutputs = Collections.unmodifiableMap(
				state.enforcedRenewedOutputs);
		
		this.renewedData = state.renewedData.share();
		this.freshData = state.freshData.share();

		this.forkVectors = state.forkVectors.share();
		
		// Read-only views, so setExtraInputs, clearExtraInputs and their output counterparts throw
		// UnsupportedOperationException on a fork. setExtraInputs fails on its first map write, so
		// the two indexes never get out of step.
		this.extraInputsByNode =Collections.unmodifiableMap(
				state.extraInputsByNode);
		this.nodesByExtraInput = Collections.unmodifiableMap(
				state.nodesByExtraInput);

		this.extraOutputsByNode =Collections.unmodifiableMap(
				state.extraOutputsByNode);
		this.nodesByExtraOutput = Collections.unmodifiableMap(
				state.nodesByExtraOutput);
	}
	
	/* -----------------------------------------------------------------------
	 * Method overrides.
	 * ----------------------------------------------------------------------*/
	
	@Override
	public String toString() {
		// Spurs, the entry gate and the reverse extra indexes are left out of the output.
		MoreObjects.ToStringHelper h = MoreObjects.toStringHelper(this);
		h.add("ID", this.id);
		h.add("Meta values", this.metaValues);
		h.add("Renewed meta", this.renewedMeta);
		h.add("Enforced levels", this.enforcedLevels);
		h.add("Levels", this.levels);
		h.add("Default level", this.defaultLevel);
		h.add("Enforced fresh nodes", this.enforcedFreshNodes);
		h.add("Fresh nodes", this.freshNodes);
		h.add("Enforced renewed inputs", this.enforcedRenewedInputs);
		h.add("Enforced renewed outputs", this.enforcedRenewedOutputs);
		h.add("Renewed data", this.renewedData);
		h.add("Fresh data", this.freshData);
		h.add("Fork vectors", this.forkVectors);
		h.add("Extra inputs", this.extraInputsByNode);
		h.add("Extra outputs", this.extraOutputsByNode);
		return h.toString();
	}
	
	/* -----------------------------------------------------------------------
	 * Public methods: construction.
	 * ----------------------------------------------------------------------*/
	
	/**
	 * Forks this state. The entry gate of the new state will be the same as
	 * this state's entry gate. Shared fields will contain 
	 * {@link Shared#share() shares} of the respective fields.
	 * @return State fork.
	 */
	PlanBuildState fork() {
		return new PlanBuildState(this);
	}
	
	
	/* -----------------------------------------------------------------------
	 * Public methods: accessors.
	 * ----------------------------------------------------------------------*/
	
	/**
	 * Gets the identification number for this state.
	 * @return State ID.
	 */
	int getId() {
		return this.id;
	}
	
	/* -----------------------------------------------------------------------
	 * Public methods: entry/exit gates.
	 * ----------------------------------------------------------------------*/
	
	/**
	 * Sets or clears the entry {@link Gate} for this state.
	 * @param entryGate Entry gate, or {@code null}. 
	 */
	void setEntryGate(Gate entryGate) {
		this.entryGate = entryGate;
	}
	
	/**
	 * Gets the entry {@link Gate} for this state.
	 * The returned value is guaranteed to be non-{@code null}.
	 * @return Not {@code null} entry {@code Gate}.
	 * @throws NoSuchElementException Entry gate was not set.
	 */
	Gate getEntryGate() {
		// A null gate means it was never set or was cleared with setEntryGate(null).
		if (this.entryGate == null) {
			throw new NoSuchElementException();
		}
		return this.entryGate;
	}
	
	
	/* -----------------------------------------------------------------------
	 * Public methods: meta values.
	 * ----------------------------------------------------------------------*/
	
	/**
	 * Clears all {@link #setMetaValue(Datum, String) meta
	 * values} for this state.
	 * Calling this method will have no effect on {@link Map maps} that were
	 * passed to {@link #putMetaValues(Map)}.
	 */
	void clearMetaValues() {
		// putMetaValues copies entries with putAll, so clearing here leaves the caller's map
		// untouched.
		this.metaValues.getModifiable().clear();
	}
	
	/**
	 * Puts a new meta {@link String value} for the given
	 * meta {@link Datum}. If the specified value is {@code null} the 
	 * matching meta value will be removed.
	 * @param metum Not {@code null} meta {@code Datum}.
	 * @param value Meta value, or {@code null}.
	 * @return The old value or {@code null}.
	 */
	String setMetaValue(Datum metum, String value) {
		Preconditions.checkNotNull(metum);
		// A null value removes the entry, so the map never holds null values set through this
		// method.
		if (value == null) {
			return this.metaValues.getModifiable().remove(metum);
		} else {
			return this.metaValues.getModifiable().put(metum, value);
		}
	}
	
	/**
	 * Puts all meta values described by the specified map
	 * into this state's meta values. 
	 * @param metaValues Not {@code null} meta values map.
	 */
	void putMetaValues(
			Map<? extends Datum, ? extends String> metaValues) {
		Preconditions.checkNotNull(
				metaValues);
		// Entries are copied. Later changes to the argument map are not seen here.
		this.metaValues.getModifiable().putAll(metaValues);
	}

	/**
	 * Gets the current meta values.
	 * @return Not {@code null} meta values map.
	 */
	Map<Datum, String> getMetaValues() {
		return this.metaValues.get();
	}
	
	/* -----------------------------------------------------------------------
	 * Public methods: renewed data / fresh units.
	 * ----------------------------------------------------------------------*/
	
	/**
	 * Gets the set of currently renewed meta {@link Datum}.
	 * @return Not {@code null} set of renewed {@code Datum}.
	 */
	Set<Datum> getRenewedMeta() {
		return this.renewedMeta.get();
	}
	
	/**
	 * Marks the given meta data as renewed.
	 * @param metum Not {@code null} meta data.
	 * @return The same result of {@link Set#add(Object)}.
	 */
	boolean renewMetum(Datum metum) {
		Preconditions.checkNotNull(metum);
		// Returns false if the metum was already renewed.
		return this.renewedMeta.getModifiable().add(metum);
	}
	
	/**
	 * Marks all the given meta data as renewed.
	 * @param metum Not {@code null} meta data.
	 * @return The same result of {@link Set#addAll(Collection)}.
	 */
	boolean renewMeta(Collection<? extends Datum> metum) {
		Preconditions.checkNotNull(
				metum);
		return this.renewedMeta.getModifiable().addAll(metum);
	}

	/**
	 * Clears all enforced {@link RunLevel}s.
	 */
	void clearEnforcedLevels() {
		this.enforcedLevels.clear();
	}
	
	/**
	 * Sets the {@link RunLevel} for the given {@link Node}, enforcing its
	 * assignment.
	 * @param node Not {@code null} node.
	 * @param level {@code RunLevel}, or {@code null} if no level should be 
	 * enforced for the given node.
	 * @return Previously enforced level for the given node, or {@code null}.
	 */
	RunLevel setEnforcedLevel(Node node, RunLevel level) {
		Preconditions.checkNotNull(node);
		if (level == null) {
			// Null clears the enforcement. getLevel then falls back to the assigned or default
			// level.
			return this.enforcedLevels.remove(node);
		} else {
			return this.enforcedLevels.put(node, level);
		}	
	}
	
	/**
	 * Gets the current enforced {@link RunLevel}s as a map.
	 * @return Not {@code null} map.
	 */
	Map<Node, RunLevel> getEnforcedLevels() {
		return Collections.unmodifiableMap(this.enforcedLevels);
	}
	
	/**
	 * Clears all assigned {@link RunLevel}s.
	 */
	void clearLevels() {
		this.levels.getModifiable().clear();
	}
	
	/**
	 * Sets the {@link RunLevel} for the given {@link Node}. If the new level 
	 * is {@code null} any previous level will be removed.
	 * @param node Not {@code null} node.
	 * @param level {@code RunLevel}, or {@code null} to clear any current 
	 * level.
	 * @return Previous {@code RunLevel}, or {@code null}.
	 */
	RunLevel setLevel(Node node, RunLevel level) {
		Preconditions.checkNotNull(node);
		// Refused for enforced nodes even when level is null, throwing IllegalArgumentException.
		// Remove the enforcement first with setEnforcedLevel(node, null).
		Preconditions.checkArgument(!this.enforcedLevels.containsKey(node),
				"Run level of %s is enforced and cannot be changed", node);
		if (level == null) {
			return this.levels.getModifiable().remove(node);
		} else {
			return this.levels.getModifiable().put(node, level);
		}
	}
	
	/**
	 * Sets the default {@link RunLevel} to be assigned to {@link Node}s for 
	 * which no other level was specified.
	 * @param level {@code RunLevel}, or {@code null} to restore the initial
	 * default level ({@link RunLevel#IDLE}).
	 */
	void setDefaultLevel(RunLevel level) {
		// Null restores IDLE rather than leaving the default unset, so getLevel never returns
		// null.
		this.defaultLevel = level != null ? level : DEFAULT_DEFAULT_LEVEL;
	}
	
	/**
	 * Merges into this state the set of {@link RunLevel}s of the specified
	 * state. More precisely, for any {@link Node} {@code n} either this or the 
	 * other state contains, this state also contains a {@code RunLevel} 
	 * {@code l} such that:
	 * <pre>l =  max(this.levels.get(n), other.levels.get(n))</pre>
	 * Other aspects of this state (e.g. the default level) are unaffected.
	 * @param state Not {@code null} state whose levels should be merged.
	 */
	void mergeHigherLevels(PlanBuildState state) {
		// Only assigned levels are merged. Enforced and default levels of either state are
		// ignored.
		Map<Node, RunLevel> otherLevels = state.levels.get();
		// The same map instance already agrees with itself, so there is nothing to merge.
		if (this.levels.get() == otherLevels) {
			return;
		}
		// Nodes found only in this state keep their level. Example: this {A:IDLE}, other
		// {A:EXECUTED, B:RENEWED} gives {A:EXECUTED, B:RENEWED}.
		for (Map.Entry<Node, RunLevel> levelEntry : otherLevels.entrySet()) {
			Node node = levelEntry.getKey();
			RunLevel otherLevel = levelEntry.getValue();
			RunLevel thisLevel = this.levels.get().get(node);
			// Order follows enum declaration: SKIPPED < IDLE < RENEWED < EXECUTED. Writing to
			// levels directly bypasses the enforced check in setLevel. getLevel still returns the
			// enforced value for such nodes.
			if (thisLevel == null || thisLevel.compareTo(otherLevel) < 0) {
				this.levels.getModifiable().put(node, otherLevel);
			}
		}
	}
	
	/**
	 * Gets the current {@link RunLevel} for the given {@link Node}.
	 * The method first searches for an {@link #setEnforcedLevel(Node, RunLevel) 
	 * enforced} level, then it searches for a specified
	 * {@link #setLevel(Node, RunLevel) current} level and finally falls back 
	 * to the default level. 
	 * @param node Not {@code null} node.
	 * @return Not {@code null} {@code RunLevel}.
	 */
	RunLevel getLevel(Node node) {
		Preconditions.checkNotNull(node);
		// Precedence: enforced level, then assigned level, then default level.
		RunLevel level = this.enforcedLevels.get(node);
		if (level == null) {
			level = this.levels.get().get(node);
		}
		if (level == null) {
			level = this.defaultLevel;
		}
		return level;
	}
	
	/**
	 * Checks if the {@link #getLevel(Node) current level} of the given node
	 * is <em>at least</em> the amount described by the given "minimum
	 * level".
	 * The method returns {@code false} if the level for the given node
	 * comes before the specified value in the order of constants in
	 * {@link RunLevel}, otherwise it returns {@code true}. 
	 * @param node Not {@code null} node.
	 * @param minLevel Not {@code null} minimum level to check. 
	 * @return {@code boolean}.
	 */
	boolean isLevelAtLeast(Node node, RunLevel minLevel) {
		Preconditions.checkNotNull(node);
		Preconditions.checkNotNull(minLevel);
		// Uses enum order. With minLevel IDLE, RENEWED returns true and SKIPPED returns false.
		if (getLevel(node).compareTo(minLevel) >= 0) {
			return true;
		} 
		return false;
	}
	
	/**
	 * Clears all enforced freshness statuses.
	 */
	void clearEnforcedFresh() {
		this.enforcedFreshNodes.clear();
	}
	
	/**
	 * Sets the {@code boolean} freshness for the given node, enforcing
	 * its assignment.
	 * @param node Not {@code null} node.
	 * @param enforcedFresh {@code boolean}, or {@code null} if no assignment 
	 * should be enforced for the given node.
	 * @return Freshness previously set for the given node.
	 */
	Boolean setEnforcedFresh(Node node, Boolean enforcedFresh) {
		Preconditions.checkNotNull(node);
		if (enforcedFresh == null) {
			// Null clears the enforcement, so isFresh falls back to freshNodes.
			return this.enforcedFreshNodes.remove(node);
		} else {
			return this.enforcedFreshNodes.put(node, enforcedFresh);
		}	
	}
	
	/**
	 * Gets the current enforced freshness statuses.  
	 * @return Not {@code null} enforced freshness map.
	 */
	Map<Node, Boolean> getEnforcedFresh() {
		return Collections.unmodifiableMap(this.enforcedFreshNodes);
	}
	
	/**
	 * Clears all freshness statuses.
	 */
	void clearFresh() {
		this.freshNodes.getModifiable().clear();
	}
	
	/**
	 * Sets or unsets the given node as fresh. 
	 * @param node Not {@code null} node.
	 * @param fresh {@code boolean}.
	 * @return {@code true} if the node was fresh before this call, 
	 * {@code false} otherwise.
	 */
	boolean setFresh(Node node, boolean fresh) {
		Preconditions.checkNotNull(node);
		// Refused for nodes with enforced freshness, throwing IllegalArgumentException, whichever
		// value is passed.
		Preconditions.checkArgument(!this.enforcedFreshNodes.containsKey(node),
				"Freshness of %s is enforced and cannot be changed", node);
		if (fresh) {
			// add returns false when the node was already present, so negating it yields "was
			// fresh before".
			return !this.freshNodes.getModifiable().add(node);
		} else {
			// remove returns true only if the node was fresh before.
			return this.freshNodes.getModifiable().remove(node);
		}
	}
	
	/**
	 * Checks if the given node is assumed to be fresh.
	 * @param node Not {@code null} node.
	 * @return {@code boolean}.
	 */
	boolean isFresh(Node node) {
		Preconditions.checkNotNull(node);
		// An enforced false wins even if the node is in freshNodes.
		Boolean enforced = this.enforcedFreshNodes.get(node);
		if (enforced != null) {
			return enforced;
		} else {
			return this.freshNodes.get().contains(node);
		}
	}
	
	/* -----------------------------------------------------------------------
	 * Public methods: renewed inputs / outputs; renewed / fresh data. 
	 * ----------------------------------------------------------------------*/
	
	/**
	 * Clears all enforced renewed inputs.
	 */
	void clearEnforcedRenewedInputs() {
		this.enforcedRenewedInputs.clear();
	}
	
	/**
	 * Sets the set of {@link Datum}s that are assumed to be 
	 * {@link #renewDatum(Datum) renewed} when entering the given {@link Node}, 
	 * enforcing its assignment. If {@code renewedInputs} is {@code null} any
	 * enforced renewed input definition for the given node will be cleared. 
	 * @param node Not {@code null} node.
	 * @param renewedInputs Renewed inputs, or {@code null}.
	 */
	void setEnforcedRenewedInputs(Node node, Set<Datum> renewedInputs) {
		Preconditions.checkNotNull(node);
		if (renewedInputs == null) {
			this.enforcedRenewedInputs.remove(node);
		} else {
			// The set is copied, so later changes to the argument are not seen.
			// ImmutableSet.copyOf throws NullPointerException on null elements. An empty set is
			// stored as an enforced empty set, not removed.
			this.enforcedRenewedInputs.put(node, ImmutableSet.copyOf(
					renewedInputs));
		}	
	}
	
	/**
	 * Gets the enforced sets of renewed inputs map. 
	 * @return Not {@code null} map.
	 */
	Map<Node, Set<Datum>> getEnforcedRenewedInputs() {
		return Collections.unmodifiableMap(this.enforcedRenewedInputs);
	}
	
	/**
	 * Clears all enforced renewed outputs.
	 */
	void clearEnforcedRenewedOutputs() {
		this.enforcedRenewedOutputs.clear();
	}
	
	/**
	 * Sets the set of {@link Datum}s that are assumed to be 
	 * {@link #renewDatum(Datum) renewed} when exiting the given {@link Node}, 
	 * enforcing its assignment. If {@code renewedOutputs} is {@code null} any
	 * enforced renewed output definition for the given node will be cleared. 
	 * @param node Not {@code null} node.
	 * @param renewedOutputs Renewed outputs, or {@code null}.
	 */
	void setEnforcedRenewedOutputs(Node node, Set<Datum> renewedOutputs) {
		Preconditions.checkNotNull(node);
		if (renewedOutputs == null) {
			this.enforcedRenewedOutputs.remove(node);
		} else {
			// Same copying rules as setEnforcedRenewedInputs. An empty set stays enforced.
			this.enforcedRenewedOutputs.put(node, ImmutableSet.copyOf(
					renewedOutputs));
		}	
	}
	
	/**
	 * Gets the enforced sets of renewed outputs map. 
	 * @return Not {@code null} map.
	 */
	Map<Node, Set<Datum>> getEnforcedRenewedOutputs() {
		return Collections.unmodifiableMap(this.enforcedRenewedOutputs);
	}
	
	/**
	 * Marks the given {@link Datum} as renewed.
	 * @param datum Not {@code null} datum.
	 * @return The same result of {@link Set#add(Object)}.
	 */
	boolean renewDatum(Datum datum) {
		Preconditions.checkNotNull(datum);
		// Returns false if the datum was already renewed.
		return this.renewedData.getModifiable().add(datum);
	}
	
	/**
	 * Marks all the given {@link Datum}s as renewed.
	 * @param data Not {@code null} {@code Datum}s.
	 * @return The same result of {@link Set#addAll(Collection)}.
	 */
	boolean renewData(Collection<? extends Datum> data) {
		Preconditions.checkNotNull(
				data);
		return this.renewedData.getModifiable().addAll(data);
	}
	
	/**
	 * Gets the set currently renewed {@link Datum}s.
	 * @return Not {@code null} set of renewed {@code Datum}s.
	 */
	Set<Datum> getRenewedData() {
		return this.renewedData.get();
	}
	
	/**
	 * Checks if this state has the same renewed data as another given state.
	 * If relevant data is not {@code null}, this method will consider the
	 * intersection of the renewed data sets with the relevant data only.
	 * @param state Not {@code null} state to compare.
	 * @param relevantData {@link Datum}s to consider; can be {@code null} to 
	 * consider all data.
	 * @return {@code boolean}.
	 * @see #getRenewedData()
	 * @see java.util.Set#equals(Object)
	 */
	boolean isSameRenewedData(PlanBuildState state, Set<Datum> relevantData) { 
		if (this.renewedData.equals(state.renewedData)) {
			return true;
		}
		// With relevantData, only data inside it are compared. Example: this {a,b}, other {a,c}.
		// Relevant {a} gives true. Relevant {a,b} gives false. A null relevantData leaves only the
		// full comparison.
		if (relevantData != null) {
			// Sets.intersection returns live views; equals walks them without copying.
			Set<Datum> thisRelevantRenewedData = Sets.intersection(relevantData, 
					this.renewedData.get());
			Set<Datum> stateRelevantRenewedData = Sets.intersection(relevantData, 
					state.renewedData.get());
			if (thisRelevantRenewedData.equals(stateRelevantRenewedData)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Marks the given {@link Datum} as fresh.
	 * @param datum Not {@code null} datum.
	 * @return The same result of {@link Set#add(Object)}.
	 */
	boolean refreshDatum(Datum datum) {
		Preconditions.checkNotNull(datum);
		return this.freshData.getModifiable().add(datum);
	}
	
	/**
	 * Marks all the given {@link Datum}s as fresh.
	 * @param data Not {@code null} {@code Datum}s.
	 * @return The same result of {@link Set#addAll(Collection)}.
	 */
	boolean refreshData(Collection<? extends Datum> data) {
		Preconditions.checkNotNull(
				data);
		return this.freshData.getModifiable().addAll(data);
	}
	
	/**
	 * Gets the set of currently fresh {@link Datum}s.
	 * @return Not {@code null} set of fresh {@code Datum}s.
	 */
	Set<Datum> getFreshData() {
		return this.freshData.get();
	}
	
	/**
	 * Checks if this state has the same fresh data as another given state.
	 * If relevant data is not {@code null}, this method will consider the
	 * intersection of the fresh data sets with the relevant data only.
	 * @param state Not {@code null} state to compare.
	 * @param relevantData {@link Datum}s to consider; can be {@code null} to 
	 * consider all data.
	 * @return {@code boolean}.
	 * @see #getFreshData()
	 * @see java.util.Set#equals(Object)
	 */
	boolean isSameFreshData(PlanBuildState state, Set<Datum> relevantData) { 
		if (this.freshData.equals(state.freshData)) {
			return true;
		}
		// Same rule as isSameRenewedData. Data outside relevantData are ignored.
		if (relevantData != null) {
			Set<Datum> thisRelevantFreshData = Sets.intersection(relevantData, 
					this.freshData.get());
			Set<Datum> stateRelevantFreshData = Sets.intersection(relevantData, 
					state.freshData.get());
			if (thisRelevantFreshData.equals(stateRelevantFreshData)) {
				return true;
			}
		}
		return false;
	}
	
	
	/* -----------------------------------------------------------------------
	 * Public methods: fork vectors.
	 * ----------------------------------------------------------------------*/
	
	/**
	 * Removes all {@link Node.Vector}s from the internal list.
	 */
	void clearForkVectors() {
		this.forkVectors.getModifiable().clear();
	}
	
	/**
	 * Inserts the given {@link Node.Vector} at the beginning of this state's
	 * list.
	 * @param vector Not {@code null} vector.
	 */
	void unshiftForkVector(Node.Vector vector) {
		Preconditions.checkNotNull(vector);
		// Unshift and shift work at index 0, push and pop at the end. Push with shift gives FIFO
		// order; push with pop gives LIFO order.
		this.forkVectors.getModifiable().add(0, vector);
	}
	
	/**
	 * Removes the first {@link Node.Vector} of this state's fork list and
	 * returns it.
	 * @return {@code Vector}.
	 * @throws IllegalStateException Fork list is empty.
	 */
	Node.Vector shiftForkVector() {
		// Checked first so an empty list throws IllegalStateException with a message, not an index
		// error.
		Preconditions.checkState(!this.forkVectors.get().isEmpty(), 
				"No fork vectors");
		return this.forkVectors.getModifiable().remove(0);
	}
	
	/**
	 * Appends the given {@link Node.Vector} at the end of this state's
	 * list.
	 * @param vector Not {@code null} vector.
	 */
	void pushForkVector(Node.Vector vector) {
		Preconditions.checkNotNull(vector);
		this.forkVectors.getModifiable().add(vector);
	}
	
	/**
	 * Removes the last {@link Node.Vector} of this state's fork list and
	 * returns it.
	 * @return {@code Vector}.
	 * @throws IllegalStateException Fork list is empty.
	 */
	Node.Vector popForkVector() {
		Preconditions.checkState(!this.forkVectors.get().isEmpty(), 
				"No fork vectors");
		// Index is size - 1, read after the emptiness check, so it is at least 0.
		return this.forkVectors.getModifiable().remove(
				this.forkVectors.get().size() - 1);
	}
	
	/**
	 * Gets this state's fork list.
	 * @return Not {@code null} list.
	 */
	List<Node.Vector> getForkVectors() {
		return this.forkVectors.get();
	}
	
	
	/* -----------------------------------------------------------------------
	 * Public methods: extra inputs.
	 * ----------------------------------------------------------------------*/
	
	/**
	 * Removes all extra inputs.
	 */
	void clearExtraInputs() {
		this.extraInputsByNode.clear();
		this.nodesByExtraInput.clear();
	}
	
	/**
	 * Sets the set of extra {@link Datum} inputs of the given {@link Node},
	 * replacing any previous one and keeping the reverse index
	 * {@link #getNodesByExtraInput()} up to date.
	 * <p>Calling this method with a {@code null} or empty set removes the
	 * extra inputs of the node. 
	 * @param node Not {@code null} node.
	 * @param extraInputs Extra inputs, {@code null} if no extra inputs exist.
	 */
	void setExtraInputs(Node node, Set<Datum> extraInputs) {
		Preconditions.checkNotNull(
				node);
		
		Set<Datum> oldExtraInputs;
		// Null and empty both remove the mapping, so extraInputsByNode never holds an empty set.
		if (extraInputs == null || extraInputs.isEmpty()) {
			oldExtraInputs = this.extraInputsByNode.remove(node);
		} else {
			// Stores an immutable copy. put returns the previous set, which drives the
			// reverse-index cleanup below.
			oldExtraInputs = this.extraInputsByNode.put(node, 
					ImmutableSet.copyOf(extraInputs));
		}
		
		// Old entries are removed before new ones are added. A datum present in both old and new
		// sets therefore still lists the node. Emptied node sets are left in the reverse index, so
		// check for emptiness, not just containsKey.
		if (oldExtraInputs != null && !oldExtraInputs.isEmpty()) {
			for (Datum d : oldExtraInputs) {
				Set<Node> nodes = this.nodesByExtraInput.get(d);
				if (nodes != null) {
					nodes.remove(node);
				}
			}
		}
		
		if (extraInputs != null && !extraInputs.isEmpty()) {
			for (Datum d : extraInputs) {
				Set<Node> nodes = this.nodesByExtraInput.get(d);
				// Creates the reverse entry on first use of a datum.
				if (nodes == null) {
					this.nodesByExtraInput.put(d, 
							nodes = Sets.newHashSet());
				}
				nodes.add(node);
			}
		}
	}
	
	/**
	 * Read-only view that reflects later changes. Only nodes with at least one extra input appear.
	 */
	Map<Node, Set<Datum>> getExtraInputsByNode() {
		return Collections.unmodifiableMap(
				this.extraInputsByNode);
	}
	
	/**
	 * Read-only view of the reverse index. Entries may map to empty node sets.
	 */
	Map<Datum, Set<Node>> getNodesByExtraInput() {
		return Collections.unmodifiableMap(
				this.nodesByExtraInput);
	}
	
	/* -----------------------------------------------------------------------
	 * Public methods: extra outputs.
	 * ----------------------------------------------------------------------*/
	
	void clearExtraOutputs() {
		this.extraOutputsByNode.clear();
		this.nodesByExtraOutput.clear();
	}
	
	/**
	 * Same rules as setExtraInputs. Null or empty removes the node's outputs. Old reverse entries
	 * are dropped before new ones are added.
	 */
	void setExtraOutputs(Node node, Set<Datum> extraOutputs) {
		Preconditions.checkNotNull(
				node);
		
		Set<Datum> oldExtraOutputs;
		if (extraOutputs == null || extraOutputs.isEmpty()) {
			oldExtraOutputs = this.extraOutputsByNode.remove(node);
		} else {
			oldExtraOutputs = this.extraOutputsByNode.put(node, 
					ImmutableSet.copyOf(extraOutputs));
		}
		
		if (oldExtraOutputs != null && !oldExtraOutputs.isEmpty()) {
			for (Datum d : oldExtraOutputs) {
				Set<Node> nodes = this.nodesByExtraOutput.get(d);
				if (nodes != null) {
					nodes.remove(node);
				}
			}
		}
		
		if (extraOutputs != null && !extraOutputs.isEmpty()) {
			for (Datum d : extraOutputs) {
				Set<Node> nodes = this.nodesByExtraOutput.get(d);
				if (nodes == null) {
					this.nodesByExtraOutput.put(d, 
							nodes = Sets.newHashSet());
				}
				nodes.add(node);
			}
		}
	}
	
	/**
	 * Read-only view that reflects later changes. Only nodes with at least one extra output
	 * appear.
	 */
	Map<Node, Set<Datum>> getExtraOutputsByNode() {
		return Collections.unmodifiableMap(
				this.extraOutputsByNode);
	}
	
	Map<Datum, Set<Node>> getNodesByExtraOutput() {
		return Collections.unmodifiableMap(
				this.nodesByExtraOutput);
	}
	
	
	/* -----------------------------------------------------------------------
	 * Public methods: spurs.
	 * ----------------------------------------------------------------------*/
	
	/**
	 * Gets the spurs of the given node, creating and caching them on first
	 * request.
	 */
	NodeSpurs getSpurs(Node node) {
		// Cached spurs are not rebuilt when this state changes. clearSpursCache() forces new ones
		// on the next request.
		Preconditions.checkNotNull(
				node);
		NodeSpurs nodeSpurs = this.spurs.get(node);
		if (nodeSpurs == null) {
			// The factory receives this state, not a parent. That is why forks start with an empty
			// cache.
			nodeSpurs = this.spursFactory.newSpurs(node, this);
			this.spurs.put(node, nodeSpurs);
		}
		return nodeSpurs;
	}
	
	/**
	 * Clears the internal {@link NodeSpurs} cache.
	 */
	void clearSpursCache() {
		this.spurs.clear();
	}
	
	private static Map<Node, NodeSpurs> newSpursCache(
			@SuppressWarnings("unused") PlanBuildState state) {
		// The state argument is unused. Every call returns a new empty HashMap.
		return Maps.newHashMap();
	}
	
	/* -----------------------------------------------------------------------
	 * Inner classes.
	 * ----------------------------------------------------------------------*/
	
	interface NodeSpursFactory {
		
		/**
		 * Called at most once per node between cache clears. The given state is the one that
		 * caches the result.
		 */
		NodeSpurs newSpurs(Node node, PlanBuildState state);
		
	}
	
}
