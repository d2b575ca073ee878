package com.cyderex.generator.helpers;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.dom4j.Elements2;
import com.cyderex.generator.ZoneAwareIndex;
import com.cyderex.generator.expand.ContextStep;
import com.cyderex.generator.expand.ElementAugmenter;
import com.cyderex.generator.expand.ElementReplacer;
import com.cyderex.generator.expand.ExpandElement;
import com.cyderex.generator.expand.ExpandStrategy;
import com.cyderex.generator.expand.GhostAttribute;
import com.cyderex.generator.expand.Pointer;
import com.cyderex.generator.expand.RealElement;
import com.cyderex.generator.expand.VirtualElement;
import com.cyderex.model.elements.ChainComponentElements;
import com.cyderex.model.elements.HybridModuleDefinitionElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.query.Context;
import com.cyderex.model.query.Explorer;
import com.cyderex.model.web.elements.AreaElements;
import com.cyderex.model.web.elements.PageElements;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Replaces modules with the content of their definitions, and records module
 * ids through the context.
 * 
 * Added attributes:
 * <ul>
 * <li>{@code _sel}, {@code landmark}, {@code protectedMiuId}, {@code secure}
 * and {@code ignoreMasterContainer}, propagated from the enclosing modules;</li>
 * <li>{@code default} and {@code home} of site views, areas and app views,
 * qualified with the module context;</li>
 * <li>{@code landmarks} of site views, areas and app views, flattened through
 * the contributing modules.</li>
 * </ul>
 */
public final class ModulesExpandStrategy extends ExpandStrategy {
	/**
	 * Key under which an element's top-level modules are recorded in a module tree.
	 */
	private static final String MODULE_ROOT = "<root>";

	private final Explorer explorer;
	/**
	 * Module trees cached by element id; cleared in reset together with the static info caches.
	 */
	private final Map<String, SetMultimap<String, String>> moduleTrees = Maps
			.newHashMap();

	public ModulesExpandStrategy(Context wr) {
		this.explorer = wr.getExplorer();
	}

	@Override
	protected Collection<ModuleReplacer> createElementReplacers() {
		return ImmutableList.of(new ModuleReplacer());
	}

	@Override
	protected Collection<ElementAugmenter> createElementAugmenters() {
		ImmutableList.Builder<ElementAugmenter> list = ImmutableList.builder();
		list.add(new CommonAttributesUpdater());
		list.add(new DefaultAndHomeUpdater());
		list.add(new LandmarksUpdater());
		return list.build();
	}

	// module
	private class ModuleReplacer extends ElementReplacer {

		public ModuleReplacer() {
			super(toQNames("Module"));
		}

		@Override
		protected List<Replacement> provideReplacements(RealElement module) {
			List<Replacement> repls = Lists.newArrayList();

			Element moduleDef = explorer.getById(module, "definition");
			// A module whose definition is not a hybrid module definition yields no replacements.
			if (!HybridModuleDefinitionElements.is(moduleDef)) {
				return ImmutableList.of();
			}

			ModuleInfo info = ModuleInfo.get(module, explorer);
			RealElement moduleParent = module.getParent();

			for (Element child : Elements.elementIterable(moduleDef)) {
				// Only the listed element names are carried over from the definition. Events are
				// handled below, and other children are not moved.
				if (DIRECTLY_REPLACED_ELEMENT_NAMES.contains(child.getName())) {
					repls.add(makeReplacement(moduleParent,
							(RealElement) child, info.toStep()));
				}
			}

			// events are exceptional, treated as usual elements by most
			// strategies, but here we need to treat them as direct children of
			// the module, so their replacements don't go inside the 'events'
			// bag.
			RealElement definitionEventsBag = (RealElement) moduleDef
					.element("Events");
			if (definitionEventsBag != null) {
				RealElement moduleParentEventsBag = (RealElement) moduleParent
						.element("Events");
				// The parent gets an Events bag only when the definition has events, so event
				// replacements always have a target.
				if (moduleParentEventsBag == null) {
					moduleParentEventsBag = (RealElement) moduleParent
							.addElement("Events");
				}
				for (Element event : Elements.elementIterable(definitionEventsBag)) {
					repls.add(makeReplacement(moduleParentEventsBag,
							(RealElement) event, info.toStep()));
				}
			}

			return repls;
		}

		@Override
		protected void reset() {
			// The ModuleInfo and ModuleDefinitionInfo caches are static and shared by every
			// instance. Clearing them here drops entries left by earlier expansions.
			ModuleInfo.clear();
			ModuleDefinitionInfo.clear();
			moduleTrees.clear();
		}

	}

	// attributes propagated from the enclosing modules.
	private class CommonAttributesUpdater extends ElementAugmenter {

		public CommonAttributesUpdater() {
			// non-filtering, template
			super(false, true, null);
		}

		@Override
		protected List<GhostAttribute> provideAddedAttributes(
				ExpandElement target) {
			List<GhostAttribute> attrs = Lists.newArrayListWithExpectedSize(6);

			com.cyderex.generator.expand.Context context = target.getContext();

			// hybrid info
			boolean isSelected = false, isSecure = false, isIgnoreMasterContainer = false, areLandmarksPresent = true;
			int protectedStepIndex = -1;
			for (int i = 0; i < context.size(); i++) {
				// Assumes every step in the context is a ModuleContextStep.
				ModuleInfo info = ModuleInfo.get(
						((ModuleContextStep) context.steps().get(i)).moduleId,
						explorer);

				isSelected |= info.isSelected;
				isSecure |= info.isSecure;
				isIgnoreMasterContainer |= info.isIgnoreMasterContainer;

				// the last protected module in the context wins
				if (info.isProtected) {
					protectedStepIndex = i;
				}
				if (info.landmarkContribIds.isEmpty()) {
					areLandmarksPresent = false;
				}
			}

			// _sel
			if (isSelected && !"t".equals(target.attributeValue("_sel"))) {
				attrs.add(makeAttribute("_sel", "t", target));
			}

			// landmark
			if (PageElements.is(target) || AreaElements.is(target)
					|| ChainComponentElements.is(target)) {
				// accessibility group.
				if (!areLandmarksPresent) {
					attrs.add(makeAttribute("landmark", "false", target));
				}
			}

			// protectedMiuId
			if (PageElements.is(target) || AreaElements.is(target)
					|| ChainComponentElements.is(target)) {
				if (protectedStepIndex >= 0) {
					String baseProtectedModuleId = ((ModuleContextStep) context
							.steps().get(protectedStepIndex)).moduleId;
					// The id is qualified with the context prefix at the protected step's index,
					// not with the whole context.
					String protectedModuleId = qualifyId(baseProtectedModuleId,
							context.prefix(protectedStepIndex));
					attrs.add(makeAttribute("protectedMiuId",
							protectedModuleId, target));
				}
			}

			// secure
			if (PageElements.is(target) || AreaElements.is(target)
					|| ChainComponentElements.is(target)) {
				// access group.
				if (isSecure) {
					attrs.add(makeAttribute("secure", "true", target));
				}
			}

			// ignoreMasterContainer
			if (PageElements.is(target) || AreaElements.is(target)
					|| ChainComponentElements.is(target)) {
				// Although the enclosing check admits areas and chain components, only pages
				// receive this attribute.
				if (isIgnoreMasterContainer && PageElements.is(target)) {

					Element realElement;
					String value = "true";
					// Real targets always get "true". A virtual target whose real element is not
					// itself marked gets "false" if any directly enclosing Area has a non-empty
					// _masterContainer. The walk stops at the first non-Area ancestor.
					if (target instanceof VirtualElement && (!"true"
							.equals((realElement = ((VirtualElement) target)
									.getRealElement())
									.attributeValue("ignoreMasterContainer")))) {
						realElement = realElement.getParent();
						while (realElement != null
								&& AreaElements.is(realElement)) {
							if (!Strings.isNullOrEmpty(
									realElement.attributeValue("_masterContainer"))) {
								value = "false";
								break;
							}
							realElement = realElement.getParent();
						}
					}
					attrs.add(makeAttribute("ignoreMasterContainer", value,
							target));
				}
			}

			return attrs;
		}
	}

	// default/home propagation
	private class DefaultAndHomeUpdater extends ElementAugmenter {

		public DefaultAndHomeUpdater() {
			// non-filtering, template
			super(false, true,
					toQNames("SiteView", "Area", "AppView"), null);
		}

		@Override
		protected List<GhostAttribute> provideAddedAttributes(
				ExpandElement target) {

			List<GhostAttribute> attrs = Lists
					.newArrayListWithExpectedSize(2);

			com.cyderex.generator.expand.Context context = target.getContext();

			// default
			String defaultId = target.attributeValue("default");
			// Absent default or home attributes add nothing; present ones are qualified with the
			// module context.
			if (defaultId != null) {
				attrs.add(makeAttribute("default",
						qualifyId(defaultId, context), target));
			}

			// home
			String homeId = target.attributeValue("home");
			if (homeId != null) {
				attrs.add(makeAttribute("home", qualifyId(homeId, context),
						target));
			}

			return attrs;
		}
	}

	// Landmark elements down the hierarchy.
	// This generic mechanism allows module definitions to "signal" landmark
	// units, which might not be direct children in the module definition tree.
	// For example consider the extreme case where a module definition is
	// modeled like a square box, with orange border of 1px, which allocates 9
	// generic units, where the central one is marked as landmark. In this case,
	// we need all the 9 modules to be tagged as contributing landmarks, and
	// when used, we need them all expanded right under the place where the
	// module is used, but only the central one having the id prefixed with the
	// module id.
	private class LandmarksUpdater extends ElementAugmenter {

		public LandmarksUpdater() {
			// filtering, template
			super(true, true,
					toQNames("SiteView", "Area", "AppView"), null);
		}

		@Override
		protected List<GhostAttribute> provideAddedAttributes(
				ExpandElement target) {

			SetMultimap<String, String> tree = getModuleTrees(target);
			// A real element with no modules keeps its landmarks attribute untouched.
			if (tree.isEmpty() && !target.isVirtual()) {
				// when not virtual but still has no modules
				// the expanded version is equivalent to the original
				// in this case, the filler value doesn't matter
				return ImmutableList.of();
			} else {
				// when virtual the landmark elements structure in definition
				// modules is taken into account, so the final result can
				// potentially contain also elements from module definitions.
				Iterable<String> ids = Elements2.attributeTokens(target, "landmarks");
				// Example: landmarks "a m1" at the top level, with contributing modules m1 and m2
				// under the root, gives "a". It is followed by m1's definition ids qualified with
				// m1's step, then m2's ids appended.
				List<String> newIds = computeFlatLandmarks(ids, MODULE_ROOT,
						target.getContext(), tree);
				GhostAttribute newAttr = makeAttribute("landmarks",
						Joiner.on(" ").join(newIds), target);
				return ImmutableList.of(newAttr);
			}

		}

		// this needs to be applied bottom-up.
		// it's recursively expanding landmarks from module definitions,
		// recursively with respect to all modules used in definitions.
		private List<String> computeFlatLandmarks(Iterable<String> landmarkIds,
				String moduleId, com.cyderex.generator.expand.Context baseContext,
				SetMultimap<String, String> moduleTree) {

			Map<String, ModuleInfo> expectedLandmarkContribModules;
			// Collects the contributing modules directly under moduleId in the tree. Recursion
			// ends at modules with no children in the tree.
			if (moduleTree.containsKey(moduleId)) {
				expectedLandmarkContribModules = Maps.newHashMap();
				for (String id : moduleTree.get(moduleId)) {
					ModuleInfo info = ModuleInfo.get(id, explorer);
					if (info.isLandmarkContrib) {
						expectedLandmarkContribModules.put(info.moduleId, info);
					}
				}
			} else {
				expectedLandmarkContribModules = ImmutableMap.of();
			}
			List<String> flatLandmarks = Lists.newArrayList();
			for (String id : landmarkIds) {
				if (expectedLandmarkContribModules.containsKey(id)) {
					// Removal ensures each contributor is expanded once, at the position where it
					// is named.
					ModuleInfo moduleInfo = expectedLandmarkContribModules
							.remove(id);
					com.cyderex.generator.expand.Context internalContext = baseContext
							.concat(moduleInfo.toStep());
					List<String> internalLandmarkIds = computeFlatLandmarks(
							moduleInfo.landmarkContribIds, moduleInfo.moduleId,
							internalContext, moduleTree);
					flatLandmarks.addAll(internalLandmarkIds);
				} else if (!baseContext.isEmpty()) {
					flatLandmarks.add(qualifyId(id, baseContext));
				} else {
					flatLandmarks.add(id);
				}
			}

			// Contributors not named in landmarkIds are appended last, in HashMap iteration order,
			// which is unspecified.
			for (ModuleInfo moduleInfo : expectedLandmarkContribModules
					.values()) {
				com.cyderex.generator.expand.Context internalContext = baseContext.concat(moduleInfo
						.toStep());
				List<String> internalLandmarkIds = computeFlatLandmarks(
						moduleInfo.landmarkContribIds, moduleInfo.moduleId,
						internalContext, moduleTree);
				flatLandmarks.addAll(internalLandmarkIds);
			}

			return flatLandmarks;
		}

	}

	// returns the module tree of an element, cached by element id
	private SetMultimap<String, String> getModuleTrees(ExpandElement element) {

		// Elements sharing an id share one cached tree.
		String elementId = MElements.getId(element);
		SetMultimap<String, String> tree = moduleTrees.get(elementId);

		if (tree == null) {
			ImmutableSetMultimap.Builder<String, String> b = ImmutableSetMultimap
					.builder();
			// Merges modules still present as Module children with modules recorded in pointer
			// contexts. The set multimap collapses duplicates.
			populateUnexpandedModuleTree(b, MODULE_ROOT, element);
			populateExpandedModuleTree(b, element);
			// Pointers under the Events bag are included because module events are replaced there.
			ExpandElement eventsBag = (ExpandElement) element.element("Events");
			if (eventsBag != null) {
				populateExpandedModuleTree(b, eventsBag);
			}
			moduleTrees.put(elementId, tree = b.build());
		}

		return tree;
	}

	private void populateExpandedModuleTree(
			ImmutableSetMultimap.Builder<String, String> builder,
			ExpandElement parent) {
		for (Pointer pointer : parent.getChildPointers()) {
			List<? extends ContextStep> steps = pointer.getAddedContext()
					.steps();
			for (int i = 0; i < steps.size(); i++) {
				ModuleContextStep step = (ModuleContextStep) steps.get(i);
				// Each step's parent is the previous step in the same pointer context. For steps
				// [m1, m2], this records root→m1 and m1→m2.
				String key = i > 0 ? ((ModuleContextStep) steps.get(i - 1)).moduleId
						: MODULE_ROOT;
				builder.put(key, step.moduleId);
			}
		}
	}

	// fallback to non-expanded elements and use the Module and definition refs
	private void populateUnexpandedModuleTree(
			ImmutableSetMultimap.Builder<String, String> builder,
			String parentKey, ExpandElement parent) {
		for (Element module : Elements.elementIterable(parent, "Module")) {
			String moduleId = MElements.getId(module);
			ExpandElement moduleDef = (ExpandElement) explorer.getById(module,
					"definition");
			builder.put(parentKey, moduleId);
			// Nested modules are keyed by module id, not definition id, matching the keys used for
			// expanded trees.
			populateUnexpandedModuleTree(builder, moduleId, moduleDef);
		}
	}

	// computation cache

	private static final class ModuleInfo {

		/**
		 * Static caches shared across instances; emptied only through reset.
		 */
		private static final Map<RealElement, ModuleInfo> byModule = Maps
				.newHashMap();
		private static final Map<String, ModuleInfo> byModuleId = Maps
				.newHashMap();

		static ModuleInfo get(RealElement module, Explorer explorer) {
			ModuleInfo info = byModule.get(module);
			if (info == null) {
				info = createAndPut(module, explorer);
			}
			return info;
		}

		static ModuleInfo get(String moduleId, Explorer explorer) {
			ModuleInfo info = byModuleId.get(moduleId);
			if (info == null) {
				RealElement module = (RealElement) explorer.getById(moduleId);
				info = createAndPut(module, explorer);
			}
			return info;
		}

		private static ModuleInfo createAndPut(RealElement module,
				Explorer explorer) {
			ModuleInfo info = new ModuleInfo(module, explorer);
			byModule.put(module, info);
			// Both maps are filled, so lookups by element and by id return the same instance.
			byModuleId.put(info.moduleId, info);
			return info;
		}

		static void clear() {
			byModule.clear();
			byModuleId.clear();
		}

		final String moduleId;
		final boolean isSelected, isSecure, isProtected,
				isIgnoreMasterContainer, isLandmarkContrib;
		final List<String> landmarkContribIds;

		@Nullable
		ModuleContextStep step = null;

		private ModuleInfo(RealElement module, Explorer explorer) {
			this.moduleId = MElements.getId(module);

			ModuleDefinitionInfo mdInfo = ModuleDefinitionInfo.get(module,
					explorer);

			// A module counts as selected if either it or its definition is marked "t".
			this.isSelected = "t".equals(module.attributeValue("_sel"))
					|| mdInfo.isSelected;

			this.isSecure = "true".equals(module.attributeValue("secure"));
			this.isProtected = "true"
					.equals(module.attributeValue("protected"));
			this.isIgnoreMasterContainer = "true".equals(module
					.attributeValue("ignoreMasterContainer"));

			this.isLandmarkContrib = "true".equals(module
					.attributeValue("contributeLandmarks"));
			// Definition landmarks count only when the module sets contributeLandmarks="true".
			// Otherwise the list is empty, which also makes CommonAttributesUpdater emit
			// landmark="false".
			if (this.isLandmarkContrib) {
				this.landmarkContribIds = ImmutableList
						.copyOf(mdInfo.landmarkContribIds);
			} else {
				this.landmarkContribIds = ImmutableList.of();
			}

		}

		ModuleContextStep toStep() {
			// Created lazily and reused, so every call returns the same step instance.
			if (step == null) {
				step = new ModuleContextStep(moduleId);
			}
			return step;
		}

		public String toString() {
			return moduleId;
		}

	}

	private static final class ModuleDefinitionInfo {

		private static final Map<RealElement, ModuleDefinitionInfo> byModuleDef = Maps
				.newHashMap();
		private static final Map<String, ModuleDefinitionInfo> byModuleDefId = Maps
				.newHashMap();

		/**
		 * Keyed by the definition element, so modules sharing a definition share one info.
		 */
		static ModuleDefinitionInfo get(RealElement module, Explorer explorer) {
			RealElement moduleDef = (RealElement) explorer
					.getById(module, "definition");
			ModuleDefinitionInfo info = byModuleDef.get(moduleDef);
			if (info == null) {
				info = createAndPut(moduleDef, explorer);
			}
			return info;
		}

		private static ModuleDefinitionInfo createAndPut(RealElement moduleDef,
				Explorer explorer) {
			ModuleDefinitionInfo info = new ModuleDefinitionInfo(moduleDef,
					explorer);
			byModuleDef.put(moduleDef, info);
			byModuleDefId.put(info.moduleDefId, info);
			return info;
		}

		static void clear() {
			byModuleDef.clear();
			byModuleDefId.clear();
		}

		final String moduleDefId;
		final boolean isSelected;
		final List<String> landmarkContribIds;

		private ModuleDefinitionInfo(RealElement moduleDef, Explorer explorer) {
			this.moduleDefId = MElements.getId(moduleDef);

			this.isSelected = "t".equals(moduleDef.attributeValue("_sel"));

			this.landmarkContribIds = ImmutableList.copyOf(Elements2.attributeTokens(
					moduleDef, "landmarks"));
		}

		public String toString() {
			return moduleDefId;
		}

	}

	/**
	 * Definition children moved to the module's parent. Events are handled separately in
	 * ModuleReplacer.
	 */
	private static final Set<String> DIRECTLY_REPLACED_ELEMENT_NAMES;
	static {
		ImmutableSet.Builder<String> set = ImmutableSet.builder();

		// containers
		set.add("Area").add("ScreenSet").add("Page").add("Screen")
				.add("MasterContainer").add("Toolbar");

		// content activities and actions
		set.add("Action");

		// modules, in the specific case in which they appear inside definitions
		set.add("Module");

		DIRECTLY_REPLACED_ELEMENT_NAMES = set.build();
	}

	private static List<QName> toQNames(String... localNames) {
		ImmutableList.Builder<QName> qnames = ImmutableList.builder();
		for (String localName : localNames) {
			qnames.add(QName.get(localName));
		}
		return qnames.build();
	}

	private static String qualifyId(String baseId, com.cyderex.generator.expand.Context expandContext) {
		return ZoneAwareIndex.createContextualId(baseId, expandContext);
	}

}
