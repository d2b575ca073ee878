package com.cyderex.generator.runmodel;

import com.cyderex.generator.runmodel.analysis.Flow;

import java.util.Collection;
import java.util.Set;

/**
 * Builds {@link Plan}s from a {@link Model}.
 * Plan builders are not reusable: one must
 * be created for each {@link Model} that must be translated into a 
 * {@code Plan}.
 * <p>Builder instances are not thread-safe. Simultaneous uses from different 
 * threads is not allowed. 
 * @see #buildAll()
 * @see #buildOne()
 */
public interface 
PlanBuilder
{
	
	/* -----------------------------------------------------------------------
	 * Methods.
	 * ----------------------------------------------------------------------*/	
	
	/**
	 * Gets the {@link Model} used by this builder.
	 * @return Model.
	 */
	Model getModel();
	
	/**
	 * Gets the {@link Flow flows} used by this builder.
	 * @return Collection of flows.
	 */
	Collection<Flow> getFlows();
	
	/**
	 * Removes initial {@link Datum meta} values specified through
	 * {@link #setInitialMetaValue(Datum, String)}.
	 */
	void clearInitialMetaValues();
	
	/**
	 * Sets the initial {@link String value} of a {@link Datum meta}
	 * element. Initial meta values will be assigned to built plans.
	 * @param metum Not {@code null} meta element.
	 * @param metaValue Initial value, or {@code null} to clear any previous
	 * assignment.
	 * @see #clearInitialMetaValues()
	 * @see #setInitalLevel(Node, RunLevel)
	 * @see #setDefaultInitialLevel(RunLevel)
	 * @see #clearInitialLevels()
	 * @see #setInitialFresh(Node, boolean)
	 * @see #clearInitialFresh()
	 */
	void setInitialMetaValue(Datum metum, String metaValue);
	
	/**
	 * Removes all {@link #setInitalLevel(Node, RunLevel) run levels} specified
	 * through {@link #setInitalLevel(Node, RunLevel)}. {@link Gate gate} levels 
	 * will not be affected.
	 */
	void clearInitialLevels();
	
	/**
	 * Sets the run level of a {@link Node} that will be assigned 
	 * when building plans. Plans may later modify this level by means of
	 * steps.
	 * @param node Not {@code null} Node.
	 * @param level {@code RunLevel}, or {@code null} to remove any previous 
	 * level.
	 * @see #clearInitialMetaValues()
	 * @see #setInitialMetaValue(Datum, String)
	 * @see #setDefaultInitialLevel(RunLevel)
	 * @see #clearInitialLevels()
	 * @see #setInitialFresh(Node, boolean)
	 * @see #clearInitialFresh()
	 */
	void setInitalLevel(Node node, RunLevel level);
	
	/**
	 * Sets the default run level for plan nodes. Nodes with no specified levels
	 * will be assigned with this level when building plans.
	 * If {@code level} is {@code null} no default value will be set.
	 * @param level {@code RunLevel}, or {@code null}.
	 */
	void setDefaultInitialLevel(RunLevel level);
	
	/**
	 * Removes all {@link #setInitialFresh(Node, boolean) freshness status} 
	 * specified through {@link #setInitialFresh(Node, boolean)}. {@link Gate}
	 * freshness will not be affected.
	 */
	void clearInitialFresh();
	
	/**
	 * Sets the initial freshness status of a {@link Node}. Initial freshness
	 * will be assigned to plan nodes. Plans may later invalidate or refresh
	 * nodes even if {@link #setEnforceEntry(boolean)} or 
	 * {@link #setEnforceExit(boolean)} are set to true. 
	 * <p>Initial freshness for {@link Gate} nodes is removed by invoking
	 * {@link #setEnforceEntry(boolean)} or {@link #setEnforceExit(boolean)}
	 * with argument {@code false}.  This method will have no effect (except 
	 * for clearing or re-setting the specified initial status) on plan 
	 * construction. 
	 * @param node Not {@code null} Node.
	 * @param freshness {@code boolean}.
	 * @see #clearInitialMetaValues()
	 * @see #setInitialMetaValue(Datum, String)
	 * @see #setInitalLevel(Node, RunLevel)
	 * @see #setDefaultInitialLevel(RunLevel)
	 * @see #clearInitialLevels()
	 * @see #clearInitialFresh()
	 * @see #setEnforceEntry(boolean)
	 * @see #setEnforceExit(boolean)
	 */
	void setInitialFresh(Node node, boolean freshness);
	
	/**
	 * Enforces the {@link Model}'s entry {@link Gate} by assigning the
	 * {@link RunLevel#IDLE idle} level and the freshness status specified
	 * by the argument. 
	 * <p>This setting overrides any attempt to change entry gate's level
	 * ({@link RunLevel#RENEWED renewed} level is internally considered the
	 * same as {@code idle}) and freshness during plan construction.
	 * @param fresh Gate freshness.
	 */
	void setEnforceEntry(boolean fresh);
	
	/**
	 * Enforces the {@link Model}'s exit {@link Gate} by assigning the specified
	 * freshness status to {@link RunLevel#IDLE idle} levels only.
	 * <p>This setting overrides any attempt to change exit gate's freshness 
	 * during plan construction. 
	 * @param fresh Gate freshness.
	 */
	void setEnforceExit(boolean fresh);
	
	/**
	 * Sets the set of metacontent data that are considered as renewed before
	 * entering the entry gate of each built plan.
	 * Metacontents {@link #setInitialMetaValue(Datum, String) resetted or set} 
	 * by initial assignments will be forced to renewed status, no matter to
	 * what are in renewed inputs set.
	 * @param renewedInputs Renewed inputs. Any previous set of renewed inputs
	 * will be overwritten.
	 */
	void setRenewedInputs(Set<Datum> renewedInputs);
	
	/**
	 * Removes all {@link #setExtraInputs(Node, Set) extra inputs} added
	 * through {@link #setExtraInputs(Node, Set)}.
	 */
	void clearExtraInputs();
	
	/**
	 * Adds extra inputs to the given {@link Node}. A node can have no, one or
	 * several extra inputs defining the "external content world" the node
	 * belongs to.
	 * <p>During finalization, the run level of a node cannot be greater than
	 * any of its extra inputs' run level.
	 * By default no extra input will be set. 
	 * @param node Not {@code null} node.
	 * @param extraInputs Not {@code null} extra inputs.
	 */
	void setExtraInputs(Node node, Set<Datum> extraInputs);
	
	/**
	 * Removes all extra outputs added through setExtraOutputs. Extra inputs are unaffected.
	 */
	void clearExtraOutputs();
	
	/**
	 * Output counterpart of setExtraInputs. Sets the extra output data of the given node,
	 * replacing any previous set for that node.
	 */
	void setExtraOutputs(Node node, Set<Datum> extraOutputs);
	
	/**
	 * Builds all possible plans for the current model.
	 * @return Not {@code null} plans collection.
	 */
	Collection<Plan> buildAll();
	
	/**
	 * Builds at most one {@link Plan} for the current model. 
	 * The plan will depend on the internal state of this builder.
	 * @return {@link Plan} or {@code null} if no plan was built.
	 */
	Plan buildOne();
	
	/**
	 * Builds a collection of at most one {@link Plan} for the current model.
	 * @return {@link #buildOne()}, alternatively packed into a 
	 * {@link #buildAll()}
	 */
	Collection<Plan> build();
}
