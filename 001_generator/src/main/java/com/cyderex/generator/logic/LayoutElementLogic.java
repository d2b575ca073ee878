package com.cyderex.generator.logic;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.generator.helpers.RuntimeHelper;
import com.cyderex.model.ElementNames;
import com.cyderex.model.layout.ConditionType;
import com.cyderex.model.layout.LayoutManagerType;
import com.cyderex.model.layout.LayoutType;
import com.cyderex.model.query.Explorer;
import com.cyderex.model.query.layout.ConditionInfo;
import com.cyderex.model.query.layout.LayoutInfo;
import com.cyderex.model.query.layout.LayoutManagerInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Defines structural and behavioural properties of layout elements.
 */
abstract class LayoutElementLogic {
    
    /**
     * List with all layout element logics defined.
     */
    private static final List<LayoutElementLogic> LOGICS = Lists.newArrayList();
    /**
     * Mapping from XML element QName to LayoutElementLogic instance.
     */
    private static final Map<QName, LayoutElementLogic> LOGICS_BY_QNAME = Maps.newHashMap();

    /**
     * These singletons must stay declared after LOGICS and LOGICS_BY_QNAME, because each
     * constructor registers itself in both. If they came first, registration would run against
     * null collections and class initialization would fail.
     */
    static final LayoutElementLogic PAGE = new Page();
    static final LayoutElementLogic MASTER_CONTAINER = new MasterContainer();
    static final LayoutElementLogic SCREEN = new Screen();
    static final LayoutElementLogic TOOLBAR = new Toolbar();
    static final LayoutElementLogic GRID = new Grid();
    static final LayoutElementLogic ROW = new Row();
    static final LayoutElementLogic CELL = new Cell();
    static final LayoutElementLogic CUSTOM_LOCATION = new CustomLocation();
    static final LayoutElementLogic SUB_PAGE = new SubPage();
    static final LayoutElementLogic MODULE = new Module();
    static final LayoutElementLogic COMPONENT = new Component();
    static final LayoutElementLogic ATTRIBUTE = new Attribute();
    static final LayoutElementLogic FIELD = new Field();
    static final LayoutElementLogic EVENT = new Event();

    /** The QName for the related layout element */
    private final QName qName;
    /**
     * Types of filtering conditions that are supported by the related layout
     * element.
     */
    private final Set<ConditionType> supportedCondTypes;
    /** Cached set of logics that are valid parents of this logic */
    private Set<LayoutElementLogic> parentLogics = null;
    /** Cached set of logics that are valid children of this logic */
    private Set<LayoutElementLogic> childLogics = null;

    /**
     * @param qName
     *            The QName for the related layout element
     */
    private LayoutElementLogic(QName qName) {
        this.qName = qName;
        LOGICS.add(this);
        // The assert only runs with assertions enabled. Without it, a second logic with the same
        // QName silently replaces the first in the lookup map, while both stay in LOGICS.
        LayoutElementLogic oldLogic = LOGICS_BY_QNAME.put(qName, this);
        assert oldLogic == null : "Found layout elements with conflicting qnames";

        Set<ConditionType> supportedCondTypes = EnumSet
                .noneOf(ConditionType.class);
        for (ConditionType condType : ConditionType.values()) {
            // This is a bit sloppy, as it does not really check whether there
            // are actually suitable target elements
            for (LayoutType layoutType : LayoutType.forTargetElement(qName)) {
                if (condType.isSupported(layoutType)) {
                    supportedCondTypes.add(condType);
                    break;
                }
            }
        }
        // Fixed per logic at construction; addConditionInputs only queries these condition types.
        this.supportedCondTypes = Collections.unmodifiableSet(supportedCondTypes);
    }

    /**
     * Retrieves the model element ("page" or "operation") related to a layout
     * element.
     * 
     * @param layoutElement
     *            Layout element
     * @param xp
     *            Explorer on layout model
     * @return Related model element
     */
    public abstract Element getModelElement(Element layoutElement, Explorer xp);

    /**
     * Retrieves the set of inputs (i.e., all data dependencies) for a given
     * layout element.
     * 
     * @param layoutElement
     *            Layout element
     * @param xp
     *            Explorer on layout model
     * @return set of data dependencies
     */
    public Collection<WebappDatum> getInputs(Element layoutElement,
            Explorer xp) {
        List<WebappDatum> data = Lists.newArrayList();
        addConditionInputs(data, layoutElement, xp);
        return data;
    }

    /**
     * Adds filtering condition inputs (i.e., the corresponding activation
     * expression values) to data.
     * <p>
     * The conditions are evaluated in an "AND" kind of way: A layout element is
     * rendered only if all the related conditions are met. Thus, the activation
     * expression values affect whether the parent element of layoutElement is
     * actually rendered, even though they are not located in that parent.
     * 
     * @param data
     *            set of data dependencies
     * @param layoutElement
     *            Layout element
     * @param xp
     *            Explorer on layout model
     */
    private void addConditionInputs(List<WebappDatum> data,
            Element layoutElement, Explorer xp) {
        for (ConditionType condType : supportedCondTypes) {
            ConditionInfo condition = xp.layoutModel().getCondition(
                    layoutElement, condType);
            // Conditions that are absent or have an empty id add no input.
            if (!condition.isPresent() || Strings.isNullOrEmpty(condition.getConditionId().get())) {
                continue;
            }
            Element conditionElem = xp.getById(condition.getConditionId().get());
            data.add(WebappDatum.ofActivationExpressionValue(conditionElem));
        }
        // Logics that no logic lists as a child are roots and end the recursion; in this class
        // that is Page, MasterContainer, Screen and Toolbar. Inputs are collected from this
        // element upward, so own conditions come before those of ancestors. The list does not
        // remove duplicates.
        if (!getParentLogics().isEmpty()) {
            // If this layout element is not a root in the layout tree, then
            // look for the nearest parent for which rendering conditions are
            // dependent on the condition values.
            Element parent = getRenderedParent(layoutElement, xp);
            LayoutElementLogic parentLogic = get(parent);
            parentLogic.addConditionInputs(data, parent, xp);
        }
    }

    /**
     * Finds the nearest ancestor in the layout element tree whose logic is
     * one of the parent logics of this logic.
     * @param layoutElement Layout element
     * @param xp Explorer on layout model
     * @return the nearest rendered parent
     */
    public Element getRenderedParent(Element layoutElement, Explorer xp) {
        // Ancestors whose logic is not a parent logic, including non-layout elements whose map
        // lookup gives null, are skipped.
        Element elem = layoutElement.getParent();
        while (elem != null) {
            LayoutElementLogic logic = LOGICS_BY_QNAME.get(elem.getQName());
            if (getParentLogics().contains(logic)) {
                return elem;
            }
            elem = elem.getParent();
        }
        // Reaching the document root without a match is treated as an invalid argument.
        throw new IllegalArgumentException("No suitable parent found for "
                + layoutElement);
    }

    /**
     * Retrieves a set of possible parent layout element logics.
     * 
     * @return a set of possible parent layout element logics
     */
    public final Set<LayoutElementLogic> getParentLogics() {
        // Computed once and cached. It must not be called before all singletons exist, or the
        // cached set misses parents registered later. It relies on getChildLogics, so CellLike
        // children are found by scanning LOGICS.
        if (parentLogics == null) {
            ImmutableSet.Builder<LayoutElementLogic> builder = ImmutableSet
                    .builder();
            for (LayoutElementLogic logic : LOGICS) {
                if (logic.getChildLogics().contains(this)) {
                    builder.add(logic);
                }
            }
            parentLogics = builder.build();
        }
        return parentLogics;
    }

    /**
     * Retrieves the filtered list of child layout elements that are actually
     * rendered when rendering layoutElement.
     * 
     * @param layoutElement
     *            Layout element
     * @param xp
     *            Explorer on layout model
     * @return filtered list of child layout elements
     */
    public List<Element> getRenderedChildren(Element layoutElement,
            Explorer xp) {
        // Cached on first use. Subclasses whose getChildLogics rebuilds its set on each call are
        // only evaluated once here.
        if (childLogics == null) {
            childLogics = getChildLogics();
        }
        List<Element> result = Lists.newArrayList();
        for (Element child : Elements.elements(layoutElement)) {
            LayoutElementLogic logic = LOGICS_BY_QNAME.get(child.getQName());
            if (childLogics.contains(logic)) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * Retrieves the list of child layout elements that are rendered in an
     * independent fashion.
     * 
     * @param layoutElement
     *            Layout element
     * @param runtimeHelper
     *            Runtime helper
     * @param xp
     *            Explorer on layout model
     * @return list of independently rendered children elements
     */
    public List<Element> getIndependentChildren(Element layoutElement,
            RuntimeHelper<?, ?> runtimeHelper, Explorer xp) {
        // By default a logic has no independently rendered children; containers override this.
        return ImmutableList.of();
    }

    /**
     * Retrieves an enumeration with the possible types of child layout elements
     * that this logic can have.
     * 
     * @return a set of possible child layout element logics
     */
    public abstract Set<LayoutElementLogic> getChildLogics();

    @Override
    public String toString() {
        // Gives the singleton's class name, for example "Grid", for use in messages and
        // assertions.
        return getClass().getSimpleName();
    }

    // LOGIC SINGLETONS
    private static abstract class Panel extends LayoutElementLogic {
        private Panel(QName qName) {
            super(qName);
        }

        @Override
        public Element getModelElement(Element layoutElement, Explorer xp) {
            // Panels are their own model element.
            return layoutElement;
        }
    }

    private static final class Page extends Panel {
        private Page() {
            super(ElementNames.LAYOUT_PAGE);
        }

        @Override
        public Set<LayoutElementLogic> getChildLogics() {
            return ImmutableSet.of(GRID, CUSTOM_LOCATION);
        }

        @Override
        public List<Element> getIndependentChildren(Element layoutElement,
                RuntimeHelper<?, ?> runtimeHelper, Explorer xp) {
            return getRenderedChildren(layoutElement, xp);
        }
    }

    private static final class MasterContainer extends Panel {
        private MasterContainer() {
            super(ElementNames.LAYOUT_MASTER_CONTAINER);
        }

        @Override
        public Set<LayoutElementLogic> getChildLogics() {
            return ImmutableSet.of(CUSTOM_LOCATION);
        }

        @Override
        public List<Element> getIndependentChildren(Element layoutElement,
                RuntimeHelper<?, ?> runtimeHelper, Explorer xp) {
            return getRenderedChildren(layoutElement, xp);
        }
    }

    private static final class Screen extends Panel {
        private Screen() {
            super(ElementNames.LAYOUT_SCREEN);
        }

        @Override
        public Set<LayoutElementLogic> getChildLogics() {
            return ImmutableSet.of(GRID, CUSTOM_LOCATION);
        }

        @Override
        public List<Element> getIndependentChildren(Element layoutElement,
                RuntimeHelper<?, ?> runtimeHelper, Explorer xp) {
            return getRenderedChildren(layoutElement, xp);
        }
    }

    private static final class Toolbar extends Panel {
        private Toolbar() {
            super(ElementNames.LAYOUT_TOOLBAR);
        }

        @Override
        public Set<LayoutElementLogic> getChildLogics() {
            return ImmutableSet.of(CUSTOM_LOCATION);
        }

        @Override
        public List<Element> getIndependentChildren(Element layoutElement,
                RuntimeHelper<?, ?> runtimeHelper, Explorer xp) {
            return getRenderedChildren(layoutElement, xp);
        }
    }

    private static abstract class PageElement extends LayoutElementLogic {
        private PageElement(QName qName) {
            super(qName);
        }
    }

    /**
     * Non-leaf structure elements.
     */
    private static abstract class StructureElement extends PageElement {
        private StructureElement(QName qName) {
            super(qName);
        }

        @Override
        public Element getModelElement(Element layoutElement, Explorer xp) {
            // Find the nearest ancestor layout element that corresponds to a
            // page (ct_page or ct_sub_page). If the page element is not
            // directly among the ancestor, then, as the successive ancestors
            // must be structure elements, there cannot be any other page
            // element between the ancestor and the desired page, and thus the
            // desired page element is the ancestor.
            return getClosestAncestorPage(layoutElement);
        }

        private Element getClosestAncestorPage(Element layoutElement) {
            Element parent = layoutElement.getParent();
            // Returns null when no Page or SubPage ancestor exists.
            if (parent == null) {
                return null;
            } else if (PAGE.qName.equals(parent.getQName())
                    || SUB_PAGE.qName.equals(parent.getQName())) {
                return parent;
            }
            // One recursive call per ancestor level until a page is found.
            return getClosestAncestorPage(parent);
        }
    }

    private static final class Grid extends StructureElement {
        private Grid() {
            super(ElementNames.LAYOUT_GRID);
        }

        @Override
        public List<Element> getRenderedChildren(Element layoutElement,
                Explorer xp) {
            return collectVisibleCells(layoutElement, xp);
        }

        /**
         * Each row must list one cell element per grid position, including positions covered by a
         * span, because spans are resolved by row and column index into this matrix.
         */
        private List<Element> collectVisibleCells(Element grid, Explorer xp) {
            // First create a grid matrix with cell elements for each position
            List<List<Element>> allCells = Lists.newArrayList();
            // We also maintain a list with row and column grid positions of
            // cells that have spans
            List<int[]> spans = Lists.newArrayList();
            int columnsCount = -1;
            for (Element row : Elements.elementIterable(grid,
                    LayoutElementLogic.ROW.qName)) {
                List<Element> rowCells = columnsCount > 0 ? Lists
                        .<Element> newArrayListWithCapacity(columnsCount)
                        : Lists.<Element> newArrayList();
                for (Element cell : Elements.elementIterable(row,
                        LayoutElementLogic.CELL.qName)) {
                    // Missing span attributes default to 1. A non-numeric value throws
                    // NumberFormatException.
                    int rowspan = Integer.parseInt(cell.attributeValue(
                            "rowspan", "1"));
                    int colspan = Integer.parseInt(cell.attributeValue(
                            "colspan", "1"));
                    if (rowspan > 1 || colspan > 1) {
                        // Each entry holds { row index, column index, rowspan, colspan }. For
                        // example, a cell at row 0, column 0 with rowspan 2 and colspan 2 gives
                        // {0, 0, 2, 2}, which hides (0,1), (1,0) and (1,1).
                        spans.add(new int[] { allCells.size(), rowCells.size(),
                                rowspan, colspan });
                    }
                    rowCells.add(cell);
                }
                // The column count is taken from the first row only and is used purely as a
                // capacity hint. With no rows it stays -1, so the result capacity becomes 0 * -1 =
                // 0.
                if (columnsCount < 0) {
                    columnsCount = rowCells.size();
                }
                allCells.add(rowCells);
            }

            // Collect cells that are hidden because of row or column spans
            // (i.e. that are rendered with a DIV element spanning mutliple rows
            // and/or columns, so that at that position in the grid, no dedicate
            // table cell should be emitted).
            Set<Element> hiddenCells = Sets.newIdentityHashSet();
            for (int[] span : spans) {
                for (int r = span[0]; r < span[0] + span[2]; r++) {
                    for (int c = span[1]; c < span[1] + span[3]; c++) {
                        // Don't include the TD that already has the DIV with
                        // multiple rows and/or spans
                        if (r != span[0] || c != span[1]) {
                            // A span reaching past the matrix throws IndexOutOfBoundsException.
                            hiddenCells.add(allCells.get(r).get(c));
                        }
                    }
                }
            }

            // Build the list of cells that we want to render (and for which
            // thus the filtered children need to be determined). We exclude
            // empty cells (i.e. cells that do not contain any page element).
            List<Element> result = Lists.newArrayListWithCapacity(allCells
                    .size() * columnsCount);
            for (List<Element> rowCells : allCells) {
                for (Element cell : rowCells) {
                    if (!hiddenCells.contains(cell) && !isEmptyCell(cell, xp)) {
                        result.add(cell);
                    }
                }
            }
            return result;
        }

        private boolean isEmptyCell(Element cell, Explorer xp) {
            LayoutManagerInfo layoutManagerInfo = xp.layoutModel().getLayoutManager(cell);
            // Only cells with a grid layout manager can count as empty; any other manager makes
            // the cell always rendered.
            if (LayoutManagerType.GRID.equals(layoutManagerInfo.getType())) {
                // With a grid layout manager, consider the cell empty if we
                // cannot find page elements to render.
                return cell.selectSingleNode(IS_EMPTY_CELL_XPATH) == null;
            }
            return false;
        }

        /**
         * An XPath expression that matches for all layout element types that
         * can render pages.
         */
        private static String IS_EMPTY_CELL_XPATH = ElementNames.LAYOUT_COMPONENT.getQualifiedName() + "|"
                + ElementNames.LAYOUT_ATTRIBUTE.getQualifiedName() + "|"
                + ElementNames.LAYOUT_FIELD.getQualifiedName() + "|"
                + ElementNames.LAYOUT_EVENT.getQualifiedName() + "|"
                + ElementNames.LAYOUT_GRID.getQualifiedName() + "|"
                + ElementNames.LAYOUT_SUB_PAGE.getQualifiedName();

        @Override
        public Set<LayoutElementLogic> getChildLogics() {
            return ImmutableSet.of(ROW);
        }

        @Override
        public List<Element> getIndependentChildren(Element layoutElement,
                RuntimeHelper<?, ?> runtimeHelper, Explorer xp) {
            return getRenderedChildren(layoutElement, xp);
        }
    }

    private static final class Row extends StructureElement {
        private Row() {
            super(ElementNames.LAYOUT_ROW);
        }

        @Override
        public Set<LayoutElementLogic> getChildLogics() {
            return ImmutableSet.of(CELL);
        }
    }

    private static abstract class CellLike extends StructureElement {
        private CellLike(QName qName) {
            super(qName);
        }

        @Override
        public Set<LayoutElementLogic> getChildLogics() {
            Set<LayoutElementLogic> childLogics = Sets.newHashSet();
            // We cannot statically enumerate the child logics, because they
            // depend on other instances that have been created later on.
            for (LayoutElementLogic logic : LOGICS) {
                if (logic instanceof CellElement) {
                    childLogics.add(logic);
                }
            }
            childLogics.add(GRID);
            return childLogics;
        }

        @Override
        public List<Element> getIndependentChildren(Element layoutElement,
                RuntimeHelper<?, ?> runtimeHelper, Explorer xp) {
            // With independent layout views every rendered child is independent. Otherwise the
            // template's style decides, and the answer is either all rendered children or none.
            if (runtimeHelper.useIndependentLayoutViews()) {
                return getRenderedChildren(layoutElement, xp);
            } else {
                LayoutManagerInfo layoutManager = xp.layoutModel().getLayoutManager(layoutElement);
                LayoutInfo cellLayout = xp.layoutModel().getLayout(layoutElement, LayoutType.CELL);
                // A cell layout from the layout manager takes precedence. The cell's own layout
                // path is used only when the manager gives no path.
                String templatePath = null;
                if(layoutManager.getCellLayout() != null){
                	templatePath = layoutManager.getCellLayout().getPath();
                } 
                if(templatePath == null){
                	templatePath = cellLayout.getPath();
                }
                if (xp.styles().hasIndependentlyRenderedChildren(
                	templatePath, LayoutType.CELL)) {
                    return getRenderedChildren(layoutElement, xp);
                }
                return ImmutableList.of();
            }
        }
    }

    private static final class Cell extends CellLike {
        private Cell() {
            super(ElementNames.LAYOUT_CELL);
        }

        /**
         * Cells skip their row: the row is passed over and the row's own rendered parent, the
         * grid, is returned. This matches the grid rendering cells directly, so a cell's
         * conditions chain on to the grid's.
         */
        @Override
        public Element getRenderedParent(Element layoutElement, Explorer xp) {
            // This requires that the set of parent logics is singular (i.e.,
            // exactly one row) as soon as row spans are supported.
            assert ImmutableSet.of(ROW).equals(getParentLogics());
            // Parent lookup is by QName, so the cell's parent must be a registered layout element.
            Element parent = layoutElement.getParent();
            LayoutElementLogic parentLogic = LOGICS_BY_QNAME.get(parent.getQName());
            return parentLogic.getRenderedParent(parent, xp);
        }
    }

    private static final class CustomLocation extends CellLike {
        private CustomLocation() {
            super(ElementNames.LAYOUT_CUSTOM_LOCATION);
        }
    }

    private static abstract class CellElement extends PageElement {
        private CellElement(QName qName) {
            super(qName);
        }

        @Override
        public Element getModelElement(Element cellElement, Explorer xp) {
            return getModelComponent(cellElement, xp);
        }

        @Override
        public Collection<WebappDatum> getInputs(Element cellElement,
                Explorer xp) {
            // Condition inputs come first. The component's result bean is added only when
            // componentId resolves to an element.
            List<WebappDatum> data = Lists.newArrayList(super.getInputs(
                    cellElement, xp));
            Element modelComp = getModelComponent(cellElement, xp);
            if (modelComp != null) {
                data.add(WebappDatum.ofResultBean(modelComp));
            }
            return data;
        }

        private Element getModelComponent(Element cellElement, Explorer xp) {
            return (Element) xp.getByIdOptional(cellElement,
                    "componentId").orNull();
        }
    }

    private static final class SubPage extends CellElement {
        private SubPage() {
            super(ElementNames.LAYOUT_SUB_PAGE);
        }

        @Override
        public Set<LayoutElementLogic> getChildLogics() {
            return ImmutableSet.of(GRID);
        }

        @Override
        public Element getModelElement(Element layoutElement, Explorer xp) {
            return xp.getById(layoutElement, "pageId");
        }

        @Override
        public List<Element> getIndependentChildren(Element layoutElement,
                RuntimeHelper<?, ?> runtimeHelper, Explorer xp) {
            // Calls the base implementation, so only GRID children are returned.
            return super.getRenderedChildren(layoutElement, xp);
        }
    }

    private static final class Module extends CellElement {
        private Module() {
            super(ElementNames.LAYOUT_MODULE);
        }

        @Override
        public Set<LayoutElementLogic> getChildLogics() {
            return ImmutableSet.of();
        }

        @Override
        public Element getModelElement(Element layoutModule, Explorer xp) {
            return xp.getById(layoutModule, "pageId");
        }

        @Override
        public List<Element> getIndependentChildren(Element layoutElement,
                RuntimeHelper<?, ?> runtimeHelper, Explorer xp) {
            // Modules must not reach runtime rendering; asking for their children or inputs always
            // fails.
            throw new RuntimeException(
                    "Layout Modules have no runtime logic behavior");
        }

        @Override
        public Collection<WebappDatum> getInputs(Element cellElement,
                Explorer xp) {
            throw new RuntimeException(
                    "Layout Modules have no runtime logic behavior");
        }
    }

    private static final class Component extends CellElement {
        private Component() {
            super(ElementNames.LAYOUT_COMPONENT);
        }

        @Override
        public Set<LayoutElementLogic> getChildLogics() {
            return ImmutableSet.of(ATTRIBUTE, FIELD, EVENT);
        }

        @Override
        public List<Element> getIndependentChildren(Element layoutElement,
                RuntimeHelper<?, ?> runtimeHelper, Explorer xp) {
            // Component children are never rendered independently, although Attribute, Field and
            // Event are valid children.
            return ImmutableList.of();
        }
    }

    private static final class Attribute extends CellElement {
        private Attribute() {
            super(ElementNames.LAYOUT_ATTRIBUTE);
        }

        @Override
        public Set<LayoutElementLogic> getChildLogics() {
            return ImmutableSet.of();
        }

        @Override
        public List<Element> getIndependentChildren(Element layoutElement,
                RuntimeHelper<?, ?> runtimeHelper, Explorer xp) {
            return ImmutableList.of();
        }
    }

    private static final class Field extends CellElement {
        private Field() {
            super(ElementNames.LAYOUT_FIELD);
        }

        @Override
        public Set<LayoutElementLogic> getChildLogics() {
            return ImmutableSet.of();
        }
    }

    private static final class Event extends CellElement {
        private Event() {
            super(ElementNames.LAYOUT_EVENT);
        }

        @Override
        public Set<LayoutElementLogic> getChildLogics() {
            return ImmutableSet.of();
        }
    }

    // Static utility methods

    /**
     * Decides whether a given element is a layout element (that corresponds to
     * a logic defined by this class).
     * 
     * @param element
     *            XML element
     * @return whether the given element is a layout element
     */
    public static boolean isLayoutElement(Element element) {
        // Any element with a registered QName counts, wherever it sits in the document.
        return LOGICS_BY_QNAME.containsKey(element.getQName());
    }

    /**
     * Fetches the layout element logic that corresponds to a given layout
     * element.
     * 
     * @param layoutElement
     *            Layout element
     * @return Layout element logic instance
     */
    public static LayoutElementLogic get(Element layoutElement) {
        // A null element throws NullPointerException. An element with an unregistered QName throws
        // IllegalArgumentException. The message template has no %s, so Guava appends the element
        // in square brackets.
        Preconditions.checkNotNull(layoutElement);
        LayoutElementLogic logic = LOGICS_BY_QNAME.get(layoutElement.getQName());
        Preconditions.checkArgument(logic != null, "Not a layout element",
                layoutElement);
        return logic;
    }

    /**
     * Fetches the id of a given layout element.
     * 
     * @param layoutElement
     *            Layout element
     * @param xp
     *            Explorer on layout model
     * @return Layout element id
     */
    public static String getId(Element layoutElement, Explorer xp) {
        return xp.layoutModel().getLayoutId(layoutElement);
    }
}
