package com.cyderex.generator.logic;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.cyderex.generator.Pair;
import com.cyderex.generator.runmodel.AnalyzeException;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

/**
 * <p>
 * This is the run-time description of an ensemble which can be deployed.
 * </p>
 *
 */
public class EnsembleRunInfo extends AbstractRunInfo {

    private final String ensembleId;
    private final EnsembleGraph<MemberData, PathData> graph;
    private final Collection<Element> memberElements;
    private final Map<Element, MemberActions> memberActionsByNavFlow;
    private final Map<Element, LoopDirections> loopDirectionsByElement;

//----------------------------------------------------------------------------
//  life cycle
//----------------------------------------------------------------------------

    public EnsembleRunInfo(Element ensembleEl, ModelProvider modelProvider) {
        super(modelProvider);

        Preconditions.checkNotNull(ensembleEl);

        EnsembleComputer computer = new EnsembleComputer(ensembleEl, modelProvider);
        graph = computer.computeGraph();

        ImmutableList.Builder<Element> members = ImmutableList.builder();
        List<String> allOperationIds = Lists.newArrayList();
        // Members need their MemberData before initializePaths and completeListsAndActions read
        // them.
        initializeMembers(graph, members, allOperationIds);
        Collections.sort(allOperationIds);
        // The ids are sorted, so the id does not depend on member order. Example: members with ids
        // "b" and "a" give "a_b". Each member element needs an id attribute, since Joiner throws
        // on a null.
        ensembleId = Joiner.on("_").join(allOperationIds);
        memberElements = members.build();
        // Open and replace paths must hold their data before completeListsAndActions propagates
        // open lists through them.
        initializePaths(graph);

        // Fills the normal paths' data, which computeMemberActions reads for every path.
        completeListsAndActions(graph);

        ImmutableMap.Builder<Element, MemberActions> actionsBuilder = ImmutableMap.builder();
        computeMemberActions(graph.getPaths(), actionsBuilder);
        memberActionsByNavFlow = actionsBuilder.build();

        ImmutableMap.Builder<Element, LoopDirections> directionsBuilder = ImmutableMap.builder();
        computeLoopDirections(graph.getMembers(), directionsBuilder);
        loopDirectionsByElement = directionsBuilder.build();

        releaseHelpers();
    }

//----------------------------------------------------------------------------
//  graph initialization methods
//----------------------------------------------------------------------------

    /**
     * Initializes member data, collects member elements and ids and validates
     * replacing members.
     */
    private void initializeMembers(
    	EnsembleGraph<MemberData, PathData> graph,
    	ImmutableCollection.Builder<Element> members,
    	Collection<String> allOperationIds) {
        for (EnsembleGraph.Member<MemberData, PathData> member : graph.getMembers()) {
        	members.add(member.getElement());
            allOperationIds.add(member.getElement().attributeValue("id"));

    		MemberData data = new MemberData();
            member.setData(data);

            // A member replacing another one must itself be opened or replaced
            if (member.hasOutgoingPath(EnsembleGraph.PathType.REPLACE) && !member.hasIncomingPath(EnsembleGraph.PathType.OPEN) && !member.hasIncomingPath(EnsembleGraph.PathType.REPLACE)) {
                throw new AnalyzeException("Unable to replace " + member + " which can never be opened or replaced");
            }
        }
    }

    /**
     * Initializes path data.
     */
    private void initializePaths(EnsembleGraph<MemberData, PathData> graph) {
        for (EnsembleGraph.Path<MemberData, PathData> path : graph.getPaths()) {
            PathData data = new PathData();
            path.setData(data);

            // Opening closes nothing, but it still holds one empty closed list, because
            // addOpenList reads exactly one.
            if (path.getType() == EnsembleGraph.PathType.OPEN) {
                // Open.
                data.closedLists = ImmutableList.of(ImmutableList.<EnsembleGraph.Member<MemberData, PathData>>of());
                data.openedList = ImmutableList.of(path.getTarget());
                data.fullReplacePossible = false;
            } else if (path.getType() == EnsembleGraph.PathType.REPLACE) {
                // Replace.
                data.closedLists = ImmutableList.of((List<EnsembleGraph.Member<MemberData, PathData>>) ImmutableList.of(path.getSource()));
                data.openedList = ImmutableList.of(path.getTarget());
                data.fullReplacePossible = false;
            }
        }
    }

//----------------------------------------------------------------------------
//  actions and open lists
//----------------------------------------------------------------------------

    /**
     * <p>
     * Computes and propagates open lists on members, detecting loops of
     * members opening or replacing each other, and computes the closed lists
     * of normal paths. An open list is the list of members maintained as open
     * in a particular state. A closed list is the list of members which have
     * to be closed before following a particular path.
     * </p>
     * <p>
     * Open lists are accumulated and propagated through the ensemble graph
     * starting from each member and moving forward following open and replace
     * paths.
     * </p>
     *
     * @param graph ensemble model graph to compute close lists
     */
    private void completeListsAndActions(EnsembleGraph<MemberData, PathData> graph) {
        // Seed each member with an open list containing only itself.
        for (EnsembleGraph.Member<MemberData, PathData> member : graph.getMembers()) {
            // Every member alone is a possible state. This is what makes [target] a known open
            // list for normal paths that close everything.
            addOpenList(member, ImmutableList.of(member), ImmutableSet.<EnsembleGraph.Member<MemberData, PathData>>of());
        }

        // Compute closed lists of normal paths.
        for (EnsembleGraph.Path<MemberData, PathData> path : graph.getPaths()) {
            if (path.getType() != EnsembleGraph.PathType.NORMAL) {
                continue;
            }

            // Identical closed lists from different open lists are kept once, in discovery order.
            Set<List<EnsembleGraph.Member<MemberData, PathData>>> closedLists = Sets.newLinkedHashSet();
            boolean fullReplacePossible;
            List<EnsembleGraph.Member<MemberData, PathData>> openedList;
            // Ignored paths and paths back to the same member leave the state unchanged, with one
            // empty closed list.
            if (path.isIrrelevant() || path.getSource() == path.getTarget()) {
                // Nothing is closed or opened.
                fullReplacePossible = false;
                openedList = ImmutableList.of();
                closedLists.add(ImmutableList.<EnsembleGraph.Member<MemberData, PathData>>of());
            } else {
                // Only normal paths that change the state are marked as possible full replaces.
                fullReplacePossible = true;
                openedList = ImmutableList.of(path.getTarget());
                for (List<EnsembleGraph.Member<MemberData, PathData>> openList : path.getSource().getData().openLists) {
                    // Example: the source open list is [A, B, C]. For target B the closed list is
                    // [B, C], and after reopening B the state is [A, B]. For target D, which is
                    // not open, the closed list is [A, B, C] and the state is [D].
                    int startOfClosingIndex = openList.indexOf(path.getTarget());
                    List<EnsembleGraph.Member<MemberData, PathData>> closedList;
                    if (startOfClosingIndex < 0) {
                        // Target not open: the whole open list is closed.
                        closedList = ImmutableList.copyOf(openList);
                    } else {
                        // Target already open: close from the target onwards.
                        closedList = ImmutableList.copyOf(openList.subList(startOfClosingIndex, openList.size()));
                    }
                    // Checked only when assertions are enabled. Every state reached by a normal
                    // path must already be a known open list of its target. A target that was not
                    // open ends as [target], which the seeding always provides.
                    assert(path.getTarget().getData().openLists.contains(applyPathActions(path.getSource(), openList, closedList, openedList)));
                    closedLists.add(closedList);
                }
            }

            PathData data = path.getData();
            data.closedLists = ImmutableList.copyOf(closedLists);
            data.openedList = openedList;
            data.fullReplacePossible = fullReplacePossible;
        }
    }

    /**
     * Recursively adds the given opened list to the current node open lists
     * and propagates the closing and opening actions to the next nodes.
     * Detects also deployment cycles: it occurs when an operation opens or
     * replaces itself recursively.
     *
     * @param member current node and source of outgoing paths
     * @param openList the current state of open list
     * @param visitedMembers members already visited during actions propagation
     */
    private void addOpenList(
    	EnsembleGraph.Member<MemberData, PathData> member,
    	List<EnsembleGraph.Member<MemberData, PathData>> openList,
    	Set<EnsembleGraph.Member<MemberData, PathData>> visitedMembers) {
        assert (member != null);
        assert (openList != null);

        // visitedMembers holds only the current chain of open and replace paths. Two different
        // chains reaching the same member are allowed; only a member reached again on its own
        // chain is rejected.
        if (visitedMembers.contains(member)) {
            throw new AnalyzeException("Found loop of members opening or replacing each other: " + visitedMembers);
        }

        MemberData data = member.getData();
        boolean added = data.openLists.add(openList);
        // An open list already recorded here has already been propagated, so a duplicate stops the
        // recursion. A member without outgoing open or replace paths has nothing to propagate.
        if (!added || (!member.hasOutgoingPath(EnsembleGraph.PathType.OPEN) && !member.hasOutgoingPath(EnsembleGraph.PathType.REPLACE))) {
            return;
        }

        // Each call builds a new set, so sibling branches do not see each other's members.
        Set<EnsembleGraph.Member<MemberData, PathData>> targetVisitedMembers = ImmutableSet.<EnsembleGraph.Member<MemberData, PathData>>builder().addAll(visitedMembers).add(member).build();
        for (EnsembleGraph.Path<MemberData, PathData> path : member.getOutgoingPaths()) {
            if (path.getType() != EnsembleGraph.PathType.OPEN && path.getType() != EnsembleGraph.PathType.REPLACE) {
                continue;
            }

            PathData pathData = path.getData();
            assert(pathData.closedLists != null && pathData.closedLists.size() == 1);
            assert(pathData.openedList != null);
            // Open and replace paths hold exactly one closed list, set in initializePaths. The
            // constructor therefore has to run initializePaths before this.
            List<EnsembleGraph.Member<MemberData, PathData>> closedList = path.getData().closedLists.get(0);
            List<EnsembleGraph.Member<MemberData, PathData>> openedList = path.getData().openedList;

            // Process the opening path.
            List<EnsembleGraph.Member<MemberData, PathData>> targetOpenList = applyPathActions(member, openList, closedList, openedList);
            addOpenList(path.getTarget(), targetOpenList, targetVisitedMembers);
        }
    }

    /**
     * Applies path actions to a given open list.
     *
     * @param pathSource current node
     * @param openList open list of current node
     * @param closedList closed elements on iterated path processing
     * @param openedList opened element on iterated path processing
     * @return open list after processing of iterated path
     */
    private List<EnsembleGraph.Member<MemberData, PathData>> applyPathActions(
        EnsembleGraph.Member<MemberData, PathData> pathSource,
        List<EnsembleGraph.Member<MemberData, PathData>> openList,
        List<EnsembleGraph.Member<MemberData, PathData>> closedList,
        List<EnsembleGraph.Member<MemberData, PathData>> openedList) {
        // Verify target list.
        if (closedList.size() > openList.size()
            || !openList.subList(openList.size() - closedList.size(), openList.size()).equals(closedList)) {
            // Members are closed from the end of the open list, so the closed list must be its
            // tail. Example: from [A, B, C], closing [B, C] is accepted, while closing [A] throws.
            throw new AnalyzeException("Incompatible close action found. Unable to clsoe " + closedList + " from " + pathSource);
        }

        // Apply path actions.
        List<EnsembleGraph.Member<MemberData, PathData>> targetOpenList = Lists.newArrayList(openList.subList(0, openList.size() - closedList.size()));

        // Verify opened element. It is possible to reopen a component that was just closed.
        for (EnsembleGraph.Member<MemberData, PathData> opened : openedList) {
            // Only members still open after the close count. A member just closed may be opened
            // again, as when [B, C] is closed and [B] is opened.
            if (targetOpenList.contains(opened)) {
                throw new AnalyzeException("Incompatible open action found. Unable to open " + openedList + " from " + pathSource);
            }
        }
        targetOpenList.addAll(openedList);

        // Done.
        return targetOpenList;
    }

    /**
     * Computes and stores on elements maps each navigation flow the opened
     * list (if existent) and when the relevant operations must be "prepared"
     * or opened/replaced.
     *
     * @param paths paths to compute actions from
     * @param byNavFlow map used for storing results
     */
    private void computeMemberActions(
        Collection<EnsembleGraph.Path<MemberData, PathData>> paths,
        ImmutableMap.Builder<Element, MemberActions> byNavFlow) {
        // Find navigation flows in starting and ending paths.
        Set<Element> allNavFlows = Sets.newLinkedHashSet();
        SetMultimap<Element, EnsembleGraph.Path<MemberData, PathData>> pathsByFirstNavFlow = HashMultimap.create();
        SetMultimap<Element, EnsembleGraph.Path<MemberData, PathData>> pathsByLastNavFlow = HashMultimap.create();
        for (EnsembleGraph.Path<MemberData, PathData> path : paths) {
            List<Link> links = path.getLinks();
            // Every path has at least one link, and a path with more than one link must begin with
            // an explicit link.
            assert(links.size() >= 1);
            Link firstLink = links.get(0);
            assert(links.size() <= 1 || !firstLink.isImplicit());
            if (!firstLink.isImplicit()) {
                pathsByFirstNavFlow.put(firstLink.getElem(), path);
                allNavFlows.add(firstLink.getElem());
            }
            Link lastLink = links.get(links.size() - 1);
            if (!lastLink.isImplicit()) {
                pathsByLastNavFlow.put(lastLink.getElem(), path);
                allNavFlows.add(lastLink.getElem());
            }
        }

        for (Element navFlow : allNavFlows) {
            // HashMultimap returns an empty set, not null, for a flow with no paths on that side.
            Set<EnsembleGraph.Path<MemberData, PathData>> startingPaths = pathsByFirstNavFlow.get(navFlow);
            Set<EnsembleGraph.Path<MemberData, PathData>> endingPaths = pathsByLastNavFlow.get(navFlow);

            // Find possible and certain close lists.
            Set<Pair<List<EnsembleGraph.Member<MemberData, PathData>>, Boolean>> possibleCloseLists;
            if (!startingPaths.isEmpty()) {
                possibleCloseLists = Sets.newHashSet();
                for (EnsembleGraph.Path<MemberData, PathData> path : startingPaths) {
                    PathData pathData = path.getData();
                    for (List<EnsembleGraph.Member<MemberData, PathData>> closedList : pathData.closedLists) {
                        possibleCloseLists.add(Pair.of(closedList, pathData.fullReplacePossible));
                    }
                }
            } else {
                // Null means no path starts with this flow, which is different from an empty set.
                possibleCloseLists = null;
            }
            Set<Pair<List<EnsembleGraph.Member<MemberData, PathData>>, Boolean>> certainCloseLists;
            if (!endingPaths.isEmpty()) {
                certainCloseLists = Sets.newHashSet();
                for (EnsembleGraph.Path<MemberData, PathData> path : endingPaths) {
                    PathData pathData = path.getData();
                    for (List<EnsembleGraph.Member<MemberData, PathData>> closedList : pathData.closedLists) {
                        certainCloseLists.add(Pair.of(closedList, pathData.fullReplacePossible));
                    }
                }
            } else {
                certainCloseLists = null;
            }

            boolean certainCloseAction;
            Set<Pair<List<EnsembleGraph.Member<MemberData, PathData>>, Boolean>> closeLists;
            // Exactly one side is present. Close lists from ending paths count as certain. Close
            // lists from starting paths alone are only possible, which sets prepareForClose.
            if ((possibleCloseLists != null) ^ (certainCloseLists != null)) {
                certainCloseAction = certainCloseLists != null;
                closeLists = MoreObjects.firstNonNull(possibleCloseLists, certainCloseLists);
            } else {
                // Both are null or both are not null.
                if (possibleCloseLists == null || certainCloseLists == null) {
                    // Every navigation flow here was collected from a first or last link, so at
                    // least one side is always non-null.
                    assert(false): "Should never get here";
                    certainCloseAction = true;
                    closeLists = ImmutableSet.of();
                } else {
                    certainCloseAction = true;
                    closeLists = certainCloseLists;
                }
            }

            // Find opened element.
            EnsembleGraph.Member<MemberData, PathData> opened;
            if (!endingPaths.isEmpty()) {
                // All ending paths execute the same opened action.
                assert(openedMembersValid(endingPaths)): "All ending paths shall open exactly the same memeber or exactly no members";
                // HashMultimap gives no iteration order. The first non-empty opened list is taken,
                // which openedMembersValid expects to be the same for all ending paths.
                List<EnsembleGraph.Member<MemberData, PathData>> openedList = null;
                for (EnsembleGraph.Path<MemberData, PathData> path : endingPaths) {
                    openedList = path.getData().openedList;
                    if (!openedList.isEmpty()) {
                        break;
                    }
                }
                assert(openedList != null): "There shall be at least one ending path and so at least one opened list";
                // Only the first opened member is kept. When every ending path opens nothing, the
                // flow has no opened element.
                opened = openedList.isEmpty() ? null : openedList.get(0);
            } else {
                opened = null;
            }

            // Store data.
            byNavFlow.put(navFlow, new MemberActions(!certainCloseAction, closeLists, opened));
        }
    }

    /**
     * Validates the opened members of the given paths: They all opens exactly
     * the same memeber or exactly no members.
     *
     * @param paths paths to validate
     * @return true for valid opened members, false otherwise
     */
    private boolean openedMembersValid(Collection<EnsembleGraph.Path<MemberData, PathData >> paths) {
        List<EnsembleGraph.Member<MemberData, PathData>> foundList = null;
        for (EnsembleGraph.Path<MemberData, PathData> path : paths) {
            List<EnsembleGraph.Member<MemberData, PathData>> currentList;
            // A path that may fully replace has its first opened member left out of the
            // comparison. Example: a normal path opening [T] compares as [], while an open path to
            // T compares as [T].
            if (path.getData().fullReplacePossible) {
                // Ignore first element of full replace open path.
                currentList = path.getData().openedList.subList(1, path.getData().openedList.size());
            } else {
                currentList = path.getData().openedList;
            }

            if (foundList != null) {
                if (!foundList.equals(currentList)) {
                    return false;
                }
            } else {
                foundList = currentList;
            }
        }

        // The remaining lists must hold at most one member. An empty set of paths gives false.
        if (foundList != null && foundList.size() <= 1) {
            return true;
        }
        return false;
    }

    /**
     * Finds all loops and executes data propagation with further loop handling.
     * Data will be added to concerned paths and to concerned start-end points
     * of loops.
     *
     * @param members members to find loops from
     * @param directions map used for storing the loop directions
     */
	private void computeLoopDirections(
		Collection<EnsembleGraph.Member<MemberData, PathData>> members,
		ImmutableMap.Builder<Element, LoopDirections> directions) {
        // Map of loop bases.
        HashBasedTable<EnsembleGraph.Member<MemberData, PathData>,
        	List<Link>,
        	LoopBasesBuilder> basesTable = HashBasedTable.create();

        for (EnsembleGraph.Member<MemberData, PathData> member : members) {
            // Find outgoing cycles with at least two paths (avoid self-opened nodes) and follow them.
            List<List<EnsembleGraph.Path<MemberData, PathData>>> loops = Lists.newArrayList();
            for (EnsembleGraph.Path<MemberData, PathData> outgoingPath : member.getOutgoingPaths()) {
                List<List<EnsembleGraph.Path<MemberData, PathData>>> pathLoops = followOutgoingLoops(outgoingPath, member);
                for (List<EnsembleGraph.Path<MemberData, PathData>> pathLoop : pathLoops) {
                    if (pathLoop.size() > 1) {
                        loops.add(pathLoop);
                    }
                }
            }

            // Compute base operations, for incoming and outgoing paths, compute also links through the execution chain.
            for (List<EnsembleGraph.Path<MemberData, PathData>> loop : loops) {
                ImmutableList.Builder<List<Link>> pathsAsLinksBuilder = ImmutableList.builder();
                for (EnsembleGraph.Path<MemberData, PathData> path : loop) {
                    pathsAsLinksBuilder.add(ImmutableList.copyOf(path.getLinks()));
                }
                ImmutableList<List<Link>> pathsAsLinks = pathsAsLinksBuilder.build();

                // Compute links for bases for each base member, match first member stops with last member starts.
                for (int pathIndex = 0; pathIndex < pathsAsLinks.size(); pathIndex++) {
                    // For each path index, every source from the start of the loop up to that path
                    // gets the base member as an outgoing base, keyed by the links from its path
                    // to the current one. Example: for loop [M→X, X→M], index 1 gives X the links
                    // of the second path and M the links of both paths.
                    for (int i = pathIndex; i >= 0; i--) {
                        EnsembleGraph.Member<MemberData, PathData> localMember = loop.get(i).getSource();
                        addBaseToTable(basesTable, true, localMember, CompositeList.create(pathsAsLinks.subList(i, pathIndex + 1)), member);
                    }

                    // Every target from the current path to the end gets the base member as an
                    // incoming base, keyed by the links from the current path to its own.
                    for (int i = pathIndex; i < loop.size(); i++) {
                        EnsembleGraph.Member<MemberData, PathData> localMember = loop.get(i).getTarget();
                        addBaseToTable(basesTable, false, localMember, CompositeList.create(pathsAsLinks.subList(pathIndex, i + 1)), member);
                    }
                }
            }
        }

        // Assign to each operation its loop directions by incoming and outgoing base.
        for (EnsembleGraph.Member<MemberData, PathData> member : members) {
            // Returns null for a member that lies on no loop; LoopDirections turns that into empty
            // maps. Removing each row once requires the members to be distinct.
            Map<List<Link>, LoopBasesBuilder> baseSetsByLinks = basesTable.rowMap().remove(member);
            directions.put(member.getElement(), new LoopDirections(baseSetsByLinks));
        }
    }

	/**
     * Adds a loop base part to the given table.
     *
	 * @param basesTable table assigning for each member and links the incoming
     * and outgoing bases
	 * @param outgoing flag indicating if element in this loop part is on
     * outgoing path (member opens or replaces its base) or not (loop part
     * opened or replaced).
	 * @param member current member of the loop
	 * @param links links to the loop base
	 * @param baseMember loop base member
	 */
	private static void addBaseToTable(
			final Table<EnsembleGraph.Member<MemberData, PathData>, List<Link>, LoopBasesBuilder> basesTable,
			boolean outgoing,
			final EnsembleGraph.Member<MemberData, PathData> member,
			final List<Link> links,
			final EnsembleGraph.Member<MemberData, PathData> baseMember
	) {
		LoopBasesBuilder bases = basesTable.get(member, links);
		if(bases == null) {
			// The first base for a member and links pair creates its builder. Later bases add to
			// it, and the set builder drops repeated elements.
			basesTable.put(member, links, bases = new LoopBasesBuilder());
		}
		
		if(outgoing) {
			bases.outgoing.add(baseMember.getElement());
		} else {
			bases.incoming.add(baseMember.getElement());
		}
	}

	/**
     * <p>
     * Follows outgoing ensemble paths looking for cycles. Finds and returns
     * ensemble loops or returns no loops at all (empty list) if the test
     * fails.
     * </p>
     *
     * @param path current outgoing path to follow
     * @param startMember loop start and base
     * @return found loops or no loops
     */
    private List<List<EnsembleGraph.Path<MemberData, PathData>>> followOutgoingLoops(EnsembleGraph.Path<MemberData, PathData> path, EnsembleGraph.Member<MemberData, PathData> startMember) {
        assert (path != null);

        // Returns no loops if this path leads back to its own source.
        if (path.getSource() == path.getTarget()) {
            return ImmutableList.of();
        }

        // Follow path.
        List<List<EnsembleGraph.Path<MemberData, PathData>>> nextSequences;
        switch (path.getType()) {
            case NORMAL:
                // Evaluate loop closing.
                if (path.getTarget() == startMember) {
                    nextSequences = ImmutableList.of((List<EnsembleGraph.Path<MemberData, PathData>>) ImmutableList.<EnsembleGraph.Path<MemberData, PathData>>of());
                } else {
                    nextSequences = ImmutableList.of();
                }
                break;
            case OPEN:
                // Recursively process outgoing paths.
                nextSequences = Lists.newArrayList();
                // No visited set is kept here. The recursion ends because normal paths stop it,
                // and the constructor has already rejected loops of open and replace paths.
                for (EnsembleGraph.Path<MemberData, PathData> targetPath : path.getTarget().getOutgoingPaths()) {
                    nextSequences.addAll(followOutgoingLoops(targetPath, startMember));
                }
                break;
            case REPLACE:
                assert(path.getTarget() != startMember);
                if (path.getSource() == startMember) {
                    // Already evaluated path from source to target.
                    nextSequences = ImmutableList.of();
                } else {
                    // Recursively process outgoing paths from source to target.
                    nextSequences = Lists.newArrayList();
                    for (EnsembleGraph.Path<MemberData, PathData> targetPath : path.getTarget().getOutgoingPaths()) {
                        nextSequences.addAll(followOutgoingLoops(targetPath, startMember));
                    }
                }
                break;
            default:
                assert(false): "Unknown path type";
                nextSequences = ImmutableList.of();
        }

        // Add current path to previously found loops.
        if (!nextSequences.isEmpty()) {
            ImmutableList.Builder<List<EnsembleGraph.Path<MemberData, PathData>>> results = ImmutableList.builder();
            for (List<EnsembleGraph.Path<MemberData, PathData>> nextSequence : nextSequences) {
                // The current path is put in front of each continuation, so every loop runs from
                // the start member back to it.
                results.add(ImmutableList.<EnsembleGraph.Path<MemberData, PathData>>builder().add(path).addAll(nextSequence).build());
            }
            return results.build();
        } else {
            return ImmutableList.of();
        }
    }

//----------------------------------------------------------------------------
//  public I/F
//----------------------------------------------------------------------------

    /**
     * Returns the unique ensemble id.
     *
     * @return unique ensemble id
     */
    public String getEnsembleId() {
        return ensembleId;
    }

    /**
     * Returns involved operation elements.
     *
     * @return involved operation elements
     */
    public Collection<Element> getMemberElements() {
        return memberElements;
    }

    /**
     * Returns prepare for close flag, close component list and active
     * action list related to the given navigation flow. Returns null
     * if no paths interact with the flow.
     *
     * @param navFlow navigation flow to get member actions from
     * @return data about interaction with the given navFlow or null
     * if not present an interaction
     */
    public MemberActions getMemberActions(Element navFlow) {
        Preconditions.checkNotNull(navFlow);

        // Returns null for a flow that is neither the first nor the last explicit link of any
        // path.
        return memberActionsByNavFlow.get(navFlow);
    }

    /**
     * Returns the loop directions for the given operation element
     *
     * @param element operation element
     * @return loop directions for the given operation element
     */
    public LoopDirections getLoopDirections(Element element) {
        Preconditions.checkNotNull(element);

        // Returns null for an element that is not a member of this ensemble.
        return loopDirectionsByElement.get(element);
    }

//----------------------------------------------------------------------------
//  debug I/F
//----------------------------------------------------------------------------

    public @Override void dumpDebugInfo(File baseDirectory) {
        if (baseDirectory == null) {
            return;
        }

        // The directory name contains the ensemble id, so each ensemble dumps to its own folder.
        File dirFile = new File(baseDirectory, "ensemble." + ensembleId + "/" + EnsembleRunInfo.class.getSimpleName());

        writeStringRep(graph, new File(dirFile, "Graph.txt"));
    }

    public String toString() {
        return "Ensemble " + ensembleId + " run information";
    }

//----------------------------------------------------------------------------
//  member classes
//----------------------------------------------------------------------------

    /**
     * This data structure has the object of collecting information related to
     * ensemble execution.
     * Data include the collections of possible open lists for the relative
     * member operation.
     */
    private static final class MemberData {

        /**
         * Set of open lists: Each time a consistent deployment state is
         * reached, an open list is added to the possible open lists for the
         * relative member.
         */
        final Set<List<EnsembleGraph.Member<MemberData, PathData>>> openLists = Sets.newLinkedHashSet();

        /**
         * Return data in a readable form.
         *
         * @return data in a readable form
         */
        @Override
        public String toString() {
            return MoreObjects.toStringHelper("MD").add("Open", openLists).toString();
        }
    }

    /**
     * The data structure has the object of collecting information related to
     * ensemble execution.
     */
    private static final class PathData {

        /**
         * Null until set: open and replace paths get their data in initializePaths, and normal
         * paths in completeListsAndActions.
         */
        List<List<EnsembleGraph.Member<MemberData, PathData>>> closedLists = null;
        List<EnsembleGraph.Member<MemberData, PathData>> openedList = null;
        boolean fullReplacePossible = false;

        /**
         * Return data in a readable form.
         *
         * @return data in a readable form
         */
        @Override
        public String toString() {
            return MoreObjects.toStringHelper("PD")
                .add("Closed", closedLists)
                .add("Opened", openedList)
                .add("FullReplace", fullReplacePossible)
                .toString();
        }
    }

    /**
     * This class embodies the data necessary to represent a closed list.
     */
    public static final class ClosedList {

        private final List<Element> elements;
        private final boolean fullReplacePossible;

        private ClosedList(List<Element> elements, boolean fullReplacePossible) {
            assert(elements != null);

            this.elements = ImmutableList.copyOf(elements);
            this.fullReplacePossible = fullReplacePossible;
        }

        public List<Element> getElements() {
            return elements;
        }

        public boolean isFullReplacePossible() {
            return fullReplacePossible;
        }
    }

    /**
     * This class embodies the actions to be done on members when following a
     * navigation flow.
     */
    public static final class MemberActions {

        private final boolean prepareForClose;
        private final List<ClosedList> closedLists;
        private final Element opened;

        private MemberActions(
        	boolean prepareForClose,
            Set<Pair<List<EnsembleGraph.Member<MemberData, PathData>>, Boolean>> closedMemberLists,
            EnsembleGraph.Member<MemberData, PathData> openedMember) {
            this.prepareForClose = prepareForClose;

            // Without close lists the result is an empty list, never null.
            if (closedMemberLists != null) {
                ImmutableList.Builder<ClosedList> closedListsBuilder = ImmutableList.builder();
                for (Pair<List<EnsembleGraph.Member<MemberData, PathData>>, Boolean> closedMemberList : closedMemberLists) {
                    List<Element> closedList = Lists.newArrayList();
                    for (EnsembleGraph.Member<MemberData, PathData> closedMember : closedMemberList.first) {
                        closedList.add(closedMember.getElement());
                    }
                    closedListsBuilder.add(new ClosedList(closedList, closedMemberList.second));
                }
                closedLists = closedListsBuilder.build();
            } else {
                closedLists = ImmutableList.of();
            }

            // getOpened returns null when nothing is opened.
            if (openedMember != null) {
                opened = openedMember.getElement();
            } else {
                opened = null;
            }
        }

        /**
         * Returns the flag that says if actual navigation flow cause an
         * uncertain close action.
         *
         * @return true if close preparation actions are needed, false otherwise
         */
        public boolean isPrepareForClose() {
            return prepareForClose;
        }

        /**
         * Returns the possible close lists after this navigation flow.
         *
         * @return possible close list after this navigation flow
         */
        public List<ClosedList> getClosedLists() {
            return closedLists;
        }

        /**
         * Returns the opened element after this navigation flow.
         * 
         * @return opened element after this navigation flow
         */
        public Element getOpened() {
            return opened;
        }
    }

    /**
     * This class embodies the data necessary to represent the loop directions.
     */
    public static final class LoopDirections {

    	private final Map<Link, Multimap<Element, List<Link>>> incomingBasesByLinks;
    	private final Map<Link, Multimap<Element, List<Link>>> outgoingBasesByLinks;

		private LoopDirections(
			final Map<List<Link>, LoopBasesBuilder> bases
		) {
			// Null means the member lies on no loop, so every lookup returns no bases.
			if(bases != null) {
				final Map<Link, Multimap<Element, List<Link>>> incomingBasesByLinks = Maps.newHashMap();
		        final Map<Link, Multimap<Element, List<Link>>> outgoingBasesByLinks = Maps.newHashMap(); 
		        // Processes links and creates the result maps.
		        for(final Map.Entry<List<Link>, LoopBasesBuilder> basesEntry :
		        										bases.entrySet()) {
		            // Processes incoming and outgoing bases.
		            final List<Link> links = basesEntry.getKey();
		            addBasesLinks(
		                    incomingBasesByLinks,
		                    links,
		                    basesEntry.getValue().incoming.build());
		            
		            addBasesLinks(
		                    outgoingBasesByLinks,
		                    links,
		                    basesEntry.getValue().outgoing.build());
		        }
		        
		        // Sets result maps.
		        this.incomingBasesByLinks = Collections.unmodifiableMap(
		        		incomingBasesByLinks);
		        this.outgoingBasesByLinks = Collections.unmodifiableMap(
		        		outgoingBasesByLinks);
			} else {
		        // Sets result maps.
		        this.incomingBasesByLinks = ImmutableMap.<Link, Multimap<Element, List<Link>>>of();
		        this.outgoingBasesByLinks = ImmutableMap.<Link, Multimap<Element, List<Link>>>of();
			}
		}

		private static void addBasesLinks(
	        final Map<Link, Multimap<Element, List<Link>>> map,
	        final List<Link> links,
	        final Set<Element> baseElements) {
			// Gets the bases by first link map.
			final Link firstLink = links.get(0);
			// Entries are grouped by first link, so a lookup only scans link lists that share the
			// key's first link.
			Multimap<Element, List<Link>> linksByBaseElement = map.get(firstLink);
			if(linksByBaseElement == null) {
				map.put(firstLink,
						linksByBaseElement = ArrayListMultimap.create());
			}
			
			// Puts the input links into the map.
			for(final Element baseElement : baseElements) {
				// An empty base set still creates the first-link entry, and a lookup through it
				// finds nothing.
				linksByBaseElement.put(baseElement, links);
		    }
		}
		
        /**
         * Gives the loop bases elements for the given links and start of
         * execution chain (first member).
         *
         * @param keyLinks working links for execution chain
         * @return bases elements for the given links and start of execution
         * chain
         */
        Set<Element> getIncomingLoopBases(final List<Link> keyLinks) {
        	return doGetLoopBases(keyLinks, incomingBasesByLinks);
        }

        /**
         * Gives the loop bases elements for the given links and end of
         * execution chain (last member).
         *
         * @param keyLinks working links for execution chain
         * @return bases elements for the given links and end of execution
         * chain
         */
        Set<Element> getOutgoingLoopBases(final List<Link> keyLinks) {
        	return doGetLoopBases(keyLinks, outgoingBasesByLinks);
        }

        /**
         * Gives the loop bases elements for the given links and the provided
         * input base links map.
         *
         * @param keyLinks working links for execution chain
         * @param basesByLinks base links by base element, keyed by first link
         * @return bases elements for the given links
         */
		private Set<Element> doGetLoopBases(
				final List<Link> keyLinks, 
				final Map<Link, Multimap<Element, List<Link>>> basesByLinks) {
			// Validations.
			if(keyLinks.isEmpty()) {
				return ImmutableSet.of();
			}
			
			// Processes lookup.
			Set<Element> foundBases = null;
			Multimap<Element, List<Link>> linksByBaseElement = basesByLinks.get(keyLinks.get(0));
			if(linksByBaseElement != null) {
				for(final Map.Entry<Element, Collection<List<Link>>>
												linksEntry : 
											linksByBaseElement.asMap()
																.entrySet()) {
					// Finds a base.
					final Element baseElement = linksEntry.getKey();
					for(final List<Link> links : linksEntry.getValue()) {
						if(matchesKeyLinks(links, keyLinks)) {
							// Base found.
							if(foundBases == null) {
								foundBases = Sets.newHashSet(baseElement);
							} else {
								foundBases.add(baseElement);
							}
							// One matching link list is enough to take a base, and its other link
							// lists are skipped.
							break;
						}
					}
				}
				
			}
			// Returns an empty set, never null, when no base matches.
			return foundBases != null ? foundBases : ImmutableSet.<Element>of();
		}

		/**
		 * Test if an incoming path share the links of a journey to a base.
		 * <p>
		 * The input path may contain explicit additional links with respect to
		 * those contained in the base i-th link. In this sense, the additional
		 * links of the input path are not considered.
		 * If the path does not contain the i-th base link or all the j-th base
		 * links with j<i, then the test fails.
		 * 
		 * @param links input incoming path
		 * @param keyLinks input journey
		 * @return true for success
		 */
		private static boolean matchesKeyLinks(
				final List<Link> links,
				final List<Link> keyLinks
		) {
			assert links != null;
			assert keyLinks != null;
			
			// i walks links and j walks keyLinks. Every key link must be found in links in the
			// same order, starting at links[0], and extra links may sit between two key links.
			// Once the last key link has matched, any remaining links are ignored. Example: links
			// [a, x, b, c] match key [a, b] and key [a, c], but not [a, d] or [x, b].
			for(int i = 0, j = 0;
					i < links.size() || j < keyLinks.size(); i++, j++) {
				final Link link = getSafe(links, i);
				final Link keyLink = getSafe(keyLinks, j);
				
				// If the links differ then the journey will be different from
				// the base and then the test will fail.
				if(!Objects.equal(link, keyLink)) {
					return false;
				}
				
				// If j-th is the last base link, then the test succeeds without
				// considering possible additional links for the path. 
				final Link nextKeyLink = getSafe(keyLinks, j + 1);
				if(nextKeyLink == null) {
					break;
				}
				
				// Looks for the next base link in the input path.
				for( ; i < links.size(); i++) {
					if(Objects.equal(nextKeyLink, getSafe(links, i + 1))) {
						break;
					}
				}
			}
			
			return true;
		}

		/**
		 * Finds the element at the given index in the list if exists, null
		 * otherwise.
		 *
		 * @param links input list
		 * @param index zero-based index, not negative
		 * @return null if the element does not exist
		 */
		private static Link getSafe(
				final List<Link> links,
				final int index) {
			assert index >= 0;
			
			return index >= links.size() ? null : links.get(index);
		}
    }
    
    private static final class LoopBasesBuilder {
    	/**
    	 * Set builders keep a base element once, however many loops add it.
    	 */
    	final ImmutableSet.Builder<Element> incoming = ImmutableSet.builder();
    	final ImmutableSet.Builder<Element>	outgoing = ImmutableSet.builder();
    }

}
