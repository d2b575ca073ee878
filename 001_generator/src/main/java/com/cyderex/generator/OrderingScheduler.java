package com.cyderex.generator;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultiset;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;
import com.google.common.collect.Multisets;
import com.google.common.collect.Sets;
import com.cyderex.commons.net.EventSocketClient;

import groovy.lang.Closure;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.dom4j.Element;

/**
 * Simple scheduler for ordering processing of elements grouped by kind,
 * following the relationships between groups provided by Groovy closures.
 * 
 */
public final class OrderingScheduler {

	/**
	 * Read once at class load; it turns on per-element timing output and the slowest-task report.
	 */
	private final static boolean LOG_ENABLED = "true".equals(System.getProperty("wr.time.logging.detailed"));

	/**
	 * Up to twice this many records are kept before trimming, and only this many are printed.
	 */
	private static final int TOP_RECORDS_COUNT = 100;
	private final String title;
	/**
	 * A linked map makes process() visit groups in the order they were added.
	 */
	private final Map<String, Group> groups = Maps.newLinkedHashMap();
	/**
	 * Non-null only while process() runs; this guards against a nested call from a callback.
	 */
	private @Nullable Progress progress = null;
	
	/**
	 * Constructs an OrderingScheduler with the given title.
	 * @param title a string title which would be shown in reporting log lines.
	 */
	public OrderingScheduler(String title) {
		this.title = Preconditions.checkNotNull(title);
	}
	
	/**
	 * Adds a new group of elements to this task scheduler.
	 * @param groupName a group name used for relationship definitions
	 * @param processCallback a Closure<?> which will be called for processing a single element.
	 * The call has one parameter for the element to be processed: <code>{ Element element -> ... }</code> 
	 */
	public void addGroup(String groupName, Closure<?> processCallback) {
		if (groups.containsKey(groupName)) {
			throw new IllegalStateException("Group '" + groupName + "' already added"); 
		}
		groups.put(groupName, new Group(groupName, processCallback));
	}

	/**
	 * Adds a new relationship between elements of two groups.
	 * @param groupName the base group name
	 * @param relatedGroupName the related group name: for <code>groupName.this--&gt;relatedGroupName</code>
	 * @param relationProvider the relationship provider closure for the element: 
	 *  <code>{ Element element -> ...; return relatedElements }</code>
	 */
	public void addGroupRelationship(String groupName, String relatedGroupName, Closure<?> relationProvider) {
		doAddGroupRelationship(ImmutableList.of(groupName), ImmutableList.of(relatedGroupName), relationProvider);
	}

	/**
	 * Adds a new relationship between elements of two groups.
	 * @param groupName the base group name
	 * @param relatedGroupNames the related group names: for <code>groupName.this--&gt;relatedGroupName</code>
	 * @param relationProvider the relationship provider closure for the element: 
	 *  <code>{ Element element -> ...; return relatedElements }</code>
	 */
	public void addGroupRelationship(String groupName, List<String> relatedGroupNames, Closure<?> relationProvider) {
		doAddGroupRelationship(ImmutableList.of(groupName), relatedGroupNames, relationProvider);
	}

	/**
	 * Adds a new relationship between elements of two groups.
	 * @param groupNames the base group names
	 * @param relatedGroupName the related group names: for <code>groupName0.this--&gt;relatedGroupName</code>
	 * @param relationProvider the relationship provider closure for the element: 
	 *  <code>{ Element element -> ...; return relatedElements }</code>
	 */
	public void addGroupRelationship(List<String> groupNames, String relatedGroupName, Closure<?> relationProvider) {
		doAddGroupRelationship(groupNames, ImmutableList.of(relatedGroupName), relationProvider);
	}

	/**
	 * Adds a new relationship between elements of two groups.
	 * @param groupNames the base group names
	 * @param relatedGroupNames the related group names: for <code>groupName0.this--&gt;relatedGroupName</code>
	 * @param relationProvider the relationship provider closure for the element: 
	 *  <code>{ Element element -> ...; return relatedElements }</code>
	 */
	public void addGroupRelationship(List<String> groupNames, List<String> relatedGroupNames, Closure<?> relationProvider) {
		doAddGroupRelationship(groupNames, relatedGroupNames, relationProvider);
	}

	/**
	 * Every named group must already exist, or getGroup throws. Each base group receives the same
	 * set of related groups, with duplicate names collapsed.
	 */
	private void doAddGroupRelationship(List<String> groupNames, List<String> relatedGroupNames, Closure<?> relationProvider) {
		Preconditions.checkArgument(!groupNames.isEmpty(), "At least one group name is required");
		Preconditions.checkArgument(!relatedGroupNames.isEmpty(), "At least one related group name is required");
		Preconditions.checkNotNull(relationProvider);
		ImmutableSet.Builder<Group> relatedGroups = ImmutableSet.builder();
		for (String relatedGroupName : relatedGroupNames) {
			relatedGroups.add(getGroup(relatedGroupName));
		}
		for (String groupName : groupNames) {
			getGroup(groupName).relationProviders.add(
					Pair.<Set<Group>, Closure<?>>of(relatedGroups.build(), relationProvider));
		}
	}

	/**
	 * Adds an element for processing.
	 * @param groupName the group name where to add the element. The group name must have been already added.
	 * @param element the element to be processed.
	 */
	public void addElement(String groupName, Element element) {
		Preconditions.checkNotNull(element);
		// Elements live in a linked set, so adding an equal element twice is a no-op and insertion
		// order is kept.
		getGroup(groupName).elementsToProcess.add(element);
	}

	/**
	 * Adds a set of element for processing.
	 * @param groupName the group name where to add the elements. The group name must have been already added.
	 * @param elements the elements to be processed.
	 */
	public void addElements(String groupName, Collection<Element> elements) {
		Preconditions.checkNotNull(elements);
		getGroup(groupName).elementsToProcess.addAll(elements);
	}

	/**
	 * Processes added elements.
	 * @param eventSocketClient an optional socket client for reporting progress.
	 * @param taskName a task name for reporting through the socket client (required if {@code eventSocketClient} is not {@code null}).
	 * @param workAmount an amount of progress for reporting through the socket client ({@code workAmount > 0} required if {@code eventSocketClient} is not {@code null}).
	 */
	public void process(@Nullable EventSocketClient eventSocketClient, @Nullable String taskName, int workAmount) {
		Preconditions.checkState(progress == null, "Already processing");
		if (eventSocketClient != null) {
			Preconditions.checkArgument(taskName != null, "Task name is required");
			Preconditions.checkArgument(workAmount > 0, "Work amount must be positive");
		}
		try {
			// Progress counts pending elements here, so elements added after this point are not
			// part of the work split. At least one group is asserted.
			progress = new Progress(title, groups.values(), eventSocketClient, taskName, workAmount);
			for (Group group : groups.values()) {
				doProcessGroup(group);
			}
		} finally {
			// Runs even when a callback throws, so the remaining work is reported and the
			// scheduler can be used again.
			progress.done();
			progress = null;
		}
	}

	private void doProcessGroup(Group group) {
		assert group != null;
		// Each pass takes the first pending element. Recursion through relationships may remove
		// many elements in one pass.
		while (!group.elementsToProcess.isEmpty()) {
			doProcessGroupElement(
					group,
					group.elementsToProcess.iterator().next(),
					group,
					ImmutableSet.<Group>of());
		}
	}

	@SuppressWarnings("unchecked")
	private void doProcessGroupElement(
			Group group,
			Element element,
			Group outerGroup,
			Set<Group> excludedRelatedGroups) {
		assert group != null;
		assert element != null;
		// Removal doubles as the visited check. The element leaves the pending set before its
		// callback runs, so cycles through relationships stop here.
		if (!group.elementsToProcess.remove(element)) {
			// element already processed
			return;
		}
		group.processedElementsCount++;
		// Task details are reported only for elements of the group being iterated, not for related
		// elements pulled in.
		progress.working(group, element, group.equals(outerGroup));
		try {
			// A throwing callback aborts process(), and the element's relationships are not
			// followed.
			group.processCallback.call(element);
		} finally {
			progress.worked(group, element);
		}
		// computes ordered dependencies for the element
		Multiset<Pair<Group, Element>> unorderedRelatedTasks = null;
		for (Pair<Set<Group>, ? extends Closure<?>> relatedElementsProvider : group.relationProviders) {
			Set<Group> relatedGroups = relatedElementsProvider.first;
			Closure<?> providerClosure = relatedElementsProvider.second;
			// Groups already on the recursion path are skipped. Each level adds one group, so
			// depth is bounded by the number of groups.
			relatedGroups = Sets.filter(relatedGroups, Predicates.not(Predicates.in(excludedRelatedGroups)));
			if (relatedGroups.isEmpty()) {
				continue;
			}
			// computes related elements from strategy closure
			try {
				Collection<Element> relatedElements = (Collection<Element>) providerClosure.call(element);
				if (relatedElements != null && !relatedElements.isEmpty()) {
					if (unorderedRelatedTasks == null) {
						unorderedRelatedTasks = HashMultiset.create();
					}
					// retrieves only not already processed tasks
					for (Element relatedElement : relatedElements) {
						for (Group relatedGroup : relatedGroups) {
							// Only elements still pending in that related group are scheduled.
							// Elements never added, or already processed, are ignored.
							if (relatedGroup.elementsToProcess.contains(relatedElement)) {
								unorderedRelatedTasks.add(Pair.of(relatedGroup, relatedElement));
							}
						}
					}
				}
			} catch (Exception e) {
				// A failing relation provider is only printed; that relationship is skipped and
				// processing goes on.
				System.err.println("Error in computing related elements: " + Throwables.getRootCause(e));
			}
		}
		Multiset<Pair<Group, Element>> orderedRelatedTasks;
		if (unorderedRelatedTasks == null) {
			orderedRelatedTasks = ImmutableMultiset.of();
		} else {		
			// Elements reached through several providers or related groups get a higher count and
			// run first. Order among equal counts is unspecified.
			orderedRelatedTasks = Multisets.copyHighestCountFirst(unorderedRelatedTasks);
		}
		// process related elements
		Set<Group> subExcludedRelatedGroups = ImmutableSet.<Group>builder().addAll(excludedRelatedGroups).add(group).build();
		for (Multiset.Entry<Pair<Group, Element>> relatedTask : orderedRelatedTasks.entrySet()) {
			Pair<Group, Element> relatedElement = relatedTask.getElement();
			// The outer group is passed through, so nested elements never trigger detail
			// reporting.
			doProcessGroupElement(
					relatedElement.first,
					relatedElement.second,
					outerGroup,
					subExcludedRelatedGroups);
		}
	}

	private Group getGroup(String groupName) {
		Preconditions.checkNotNull(groupName);
		Group group = groups.get(groupName);
		if (group == null) {
			throw new IllegalArgumentException("Group '" + groupName + "' not found");
		}
		return group;
	}

	private static String getElementLabel(@Nullable Element element) {
		if (element == null) {
			return "null";
		}
		StringBuilder s = new StringBuilder(element.getName());
		String id = element.attributeValue("id");
		String type = element.attributeValue("type");
		if (!Strings.isNullOrEmpty(id)) s.append(" id=").append(id);
		if (!Strings.isNullOrEmpty(type)) s.append(" type=").append(type);
		return s.toString();
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(title);
		for (Group group : groups.values()) {
			s.append(group.toString());
			s.append(SystemUtils.LINE_SEPARATOR);
		}
		return s.toString();
	}

	/**
	 * Processing group definition.
	 */
	private static final class Group {
		final String name;
		final Closure<?> processCallback;
		final Set<Element> elementsToProcess = Sets.newLinkedHashSet();
		final List<Pair<Set<Group>, ? extends Closure<?>>> relationProviders = Lists.newArrayList();
		int processedElementsCount = 0;
		
		Group(String name, Closure<?> processCallback) {
			this.name = Preconditions.checkNotNull(name);
			this.processCallback = Preconditions.checkNotNull(processCallback);
		}

		@Override
		public String toString() {
			int totalElementsCount= elementsToProcess.size() + processedElementsCount;
			// E.g. 3 processed with 7 pending prints "Name [ 3 / 10 ]".
			return String.format("%-20s [ %6d / %6d ]", StringUtils.capitalize(name), processedElementsCount, totalElementsCount);
		}
	}
	
	/**
	 * Scheduled global progress.
	 */
	private final static class Progress {

		final String title;
		final @Nullable EventSocketClient eventSocketClient;
		final @Nullable String taskName;
		final float workAmount;
		final int elementsCount;

		/**
		 * Processing record.
		 */
		private final static class Record implements Comparable<Record>{
			final Group group;
			final Element element;
			final long duration;
			Record(Group group, Element element, long duration) {
				assert group != null;
				this.group = group;
				this.element = element;
				this.duration = duration;
			}
			@Override
			public int compareTo(Record other) {
				// Never returns 0, so an equal duration counts as greater. Together with the
				// insertion loop, this keeps records sorted longest first, with a new record
				// placed before equal ones.
				return other.duration > duration ? -1 : 1;
			}
			@Override
			public String toString() {
				
				return String.format(
						"%-20s [ %9d ms ] %s",
						StringUtils.capitalize(group.name),
						duration,
						getElementLabel(element));
			}
		}

		int reportedAmount = 0;
		float unreportedAmount = 0f;
		/**
		 * Set only when logging is enabled; durations are meaningful only in that mode.
		 */
		long lastInitialMillis = 0L;
		@Nullable List<Record> topRecords = null;

		Progress(String title, Collection<Group> groups, @Nullable EventSocketClient eventSocketClient, @Nullable String taskName, int workAmount) {
			assert title != null;
			assert groups != null && !groups.isEmpty();
			assert eventSocketClient == null || taskName != null;
			assert eventSocketClient == null || workAmount > 0;
			this.title = title;
			this.eventSocketClient = eventSocketClient;
			this.taskName = taskName;
			this.workAmount = workAmount;
			int elementsCount = 0;
			for (Group g : groups) {
				elementsCount += g.elementsToProcess.size();
			}
			this.elementsCount = elementsCount;
			if (LOG_ENABLED) {
				System.out.println("STARTED " + title);
			}
		}
		
		void working(Group group, Element element, boolean reportDetails) {
			if (LOG_ENABLED) {
				System.out.println(String.format("%s - %s", group, getElementLabel(element)));
				lastInitialMillis = System.currentTimeMillis();
			}
			if (eventSocketClient != null && reportDetails) {
				int totalElementsCount= group.elementsToProcess.size() + group.processedElementsCount;
				String label = new StringBuilder()
						.append(StringUtils.capitalize(group.name))
						.append(" (")
						.append(group.processedElementsCount)
						.append(" of ")
						.append(totalElementsCount)
						.append("): ")
						.append(element.attributeValue("id", ""))
						.toString();
				eventSocketClient.sendTaskDetails(taskName, label);
			}
		}
		
		void worked(Group group, Element element) {
			assert group != null;
			if (LOG_ENABLED) {
				long duration = System.currentTimeMillis() - lastInitialMillis;
				if (topRecords == null) {
					topRecords = Lists.newArrayList();
				}
				Record record = new Record(group, element, duration);
				boolean added = false;
				for (int i = 0; i < topRecords.size(); i++) {
					Record r = topRecords.get(i);
					if (record.compareTo(r) > 0) {
						topRecords.add(i, record);
						added = true;
						break;
					}
				}
				if (!added) {
					topRecords.add(record);
				}
				// The list is trimmed back to TOP_RECORDS_COUNT only after it exceeds twice that.
				// E.g. at 201 records, indices 200 down to 100 are removed, leaving 100.
				if (topRecords.size() > 2 * TOP_RECORDS_COUNT) {
					for (int i = topRecords.size() - 1; i >= TOP_RECORDS_COUNT; i--) {
						topRecords.remove(i);
					}
				}
			}
			if (eventSocketClient != null) {
				// Each element adds workAmount / elementsCount. Whole units are sent and the
				// fraction is carried, e.g. workAmount 10 over 40 elements gives 0.25 each, so 1
				// unit is sent every 4 elements.
				unreportedAmount += 1f / elementsCount * workAmount;
				if (unreportedAmount >= 1f) {
					int amountToReport = (int) unreportedAmount;
					reportedAmount += amountToReport;
					unreportedAmount -= amountToReport;
					eventSocketClient.sendTaskWorked(taskName, amountToReport);
				}
			}
		}
		
		void done() {
			if (LOG_ENABLED) {
				System.out.println("FINISHED " + title);
				printTopProcesses();
			}
			if (eventSocketClient != null) {
				// Sends whatever is left so the total reported reaches workAmount. E.g. 10 units
				// and 5 already sent sends 5. Nothing is sent when the reported amount has already
				// reached workAmount.
				int amountToReport = (int) workAmount - reportedAmount + (int) unreportedAmount;
				reportedAmount = (int) workAmount;
				unreportedAmount = 0f;
				if (amountToReport > 0) {
					eventSocketClient.sendTaskWorked(taskName, amountToReport);
				}
			}			
		}

		private void printTopProcesses() {
			System.out.println(Strings.repeat("-", 40));
			System.out.println("Top " + TOP_RECORDS_COUNT + " process tasks");
			if (topRecords != null) {
				// Up to twice TOP_RECORDS_COUNT records may be held, so output is capped here.
				for (int i=0; i<Math.min(topRecords.size(), TOP_RECORDS_COUNT); i++) {
					System.out.println(String.format("%3d. %s", (i+1), topRecords.get(i)));
				}
			}
			System.out.println(Strings.repeat("-", 40));
		}
		
	}

}
