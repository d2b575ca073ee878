/*
 * Builds the run-model nodes for layout elements. A node for an independently rendered layout
 * element takes in every rendered descendant that is not independent, adding it as a source
 * element together with its inputs. Each independent child becomes its own nested node. Inputs
 * include the xor-page datum of every enclosing xor sub page, reached through the model element or
 * through layout sub pages, and the required sub-page id is recorded as a condition.
 * getAdditionalInputProducers yields no extra producers unless the spurs' meta values meet every
 * recorded condition. The graph writer places these nodes in a violet "Layouts" record group.
 */
package com.cyderex.generator.logic;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.generator.runmodel.AnalyzeContext;
import com.cyderex.generator.runmodel.Datum;
import com.cyderex.generator.runmodel.GraphWriter;
import com.cyderex.generator.runmodel.Node;
import com.cyderex.generator.runmodel.NodeGraphOptions;
import com.cyderex.generator.runmodel.NodeSpurs;
import com.cyderex.model.ElementNames;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.PanelElements;
import com.cyderex.model.query.Explorer;
import com.cyderex.model.web.elements.XorSubPageElements;

import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

class LayoutNode extends WebappNode {
  private final Element layoutElement;
  /**
   * Maps each xor-page datum to the id of the sub page that must be selected for this node to
   * count. Since the map is filled only while the node is built, an empty map means the node is
   * unconditional.
   */
  private Map<WebappDatum, String> xorPageConds = Maps.newHashMap();
  
  protected LayoutNode(String id, Element layoutElement) {
    super(id);
    assert layoutElement != null;
    this.layoutElement = layoutElement;
  }
  
  public Element getLayoutElement() {
    return layoutElement;
  }
  
  /**
   * Map.put semantics apply: a second condition for an equal datum replaces the first, so only the
   * last sub-page id recorded for that xor page is kept.
   */
  protected void addXorPageCond(WebappDatum xorPageState, String value) {
    Preconditions.checkNotNull(xorPageState);
    Preconditions.checkNotNull(value);
    xorPageConds.put(xorPageState, value);
  }

  static LayoutNode ofPanel(Element panel, final ModelProvider mp) {
    return ofLayoutElement(panel, mp);
  }
  
  private static LayoutNode ofLayoutElement(final Element layoutElement, final ModelProvider mp) {
    // The node is requested from the provider under this key and the element, and Init.initNode
    // supplies the construction used when the provider builds it.
    return mp.createOrRetrieveNode("layout-layoutElement", layoutElement, new ModelProvider.Init<LayoutNode>() {
      @Override
      public LayoutNode initNode() {
        Explorer xp = mp.getExplorer();
        ExplorerNorms xpn = mp.getExplorerNorms();
        String layoutElementId = LayoutElementLogic.getId(layoutElement, xp);
        LayoutElementLogic logic = LayoutElementLogic.get(layoutElement);
        // The "l$" prefix keeps layout node ids apart from the ids of other node kinds built from
        // the same element ids.
        LayoutNode n = new LayoutNode("l$" + layoutElementId, layoutElement);
        n.addSourceElement(layoutElement);
        addLayoutElementInputs(n, logic, layoutElement, mp);
        addOrMergeChildren(n, logic, layoutElement, false, mp);
        // Variables used anywhere in the layout become inputs as their computed values, in
        // addition to the inputs gathered per element.
        for (Element variable : xpn.getLayoutUsedVariables(layoutElement)) {
          n.addInput(WebappDatum.ofVariableComputedValue(variable));
        }
        return n;
      }
    });
  }

  /**
   * For given layout element, recursively add/merge all rendered children nodes depending on
   * independency
   */
  private static void addOrMergeChildren(LayoutNode n, LayoutElementLogic logic, Element layoutElement,
      boolean alwaysMerge, ModelProvider mp) {
    Explorer xp = mp.getExplorer();
    Set<Element> independentChildren;
    // Only the first call, made with alwaysMerge false, splits off independent children. Every
    // recursive call passes true, so deeper descendants are merged even when their own parent's
    // logic lists them as independent. Example: panel P with non-independent child B, where B's
    // logic lists its child C as independent, puts B and C both into P's node.
    if (alwaysMerge) {
      independentChildren = ImmutableSet.of();
    } else {
      // Copied into a HashSet so that the contains check in the loop below is a hash lookup.
      independentChildren = Sets.newHashSet(logic.getIndependentChildren(layoutElement, mp.getRuntimeHelper(), xp));
    }
    for (Element child : logic.getRenderedChildren(layoutElement, xp)) {
      LayoutElementLogic childLogic = LayoutElementLogic.get(child);
      if (independentChildren.contains(child)) {
        n.addNode(ofLayoutElement(child, mp), true);
      } else {
        // A merged child adds its own source element and inputs to this node and then pulls in its
        // whole subtree.
        n.addSourceElement(child);
        addLayoutElementInputs(n, childLogic, child, mp);
        addOrMergeChildren(n, childLogic, child, true, mp);
      }
    }
  }

  private static void addLayoutElementInputs(LayoutNode n, LayoutElementLogic logic, Element layoutElement, ModelProvider mp) {
    assert logic != null;
    assert layoutElement != null;
    
    Explorer xp = mp.getExplorer();
    
    // The current layout element is rendered in a model element by layout
    Element modelElement = logic.getModelElement(layoutElement, xp);
    // Layout elements without a model element skip this step and depend only on layout sub pages
    // and their own inputs.
    if (modelElement != null) {
      // Add required conditioner
      for (Element subPage : MElements.getAncestorXorSubPagesAndSelf(modelElement)) {
        // Each xor sub page's parent is the xor page whose selected state gates rendering, so the
        // datum comes from the parent and the required value is the sub page's id.
        Element xorPage = subPage.getParent();
        WebappDatum d = WebappDatum.ofXorPage(xorPage);
        n.addInput(d);
        n.addXorPageCond(d, subPage.attributeValue("id"));
      }
    }

    // The current layout element is contained in layout sub pages
    for (Element layoutSubPage : Elements
        .selectElements(layoutElement, "ancestor::" + ElementNames.LAYOUT_SUB_PAGE.getQualifiedName())) {
      // The layout sub page refers to the model page through its pageId attribute, and only pages
      // that are xor sub pages add a condition.
      Element page = xp.getById(layoutSubPage, "pageId");

      // Add required conditioner
      if (XorSubPageElements.is(page)) {
        Element xorPage = page.getParent();
        WebappDatum d = WebappDatum.ofXorPage(xorPage);
        n.addInput(d);
        n.addXorPageCond(d, page.attributeValue("id"));
      }
    }

    // layout element inputs
    for (WebappDatum d : logic.getInputs(layoutElement, xp)) {
      n.addInput(d);
    }
  }
  
  static LayoutNode ofClosestIndependentLayoutElement(final Element layoutElement, final ModelProvider mp) {
    return mp.createOrRetrieveNode("layout-indipLayoutElement", layoutElement, new ModelProvider.Init<LayoutNode>() {
      @Override
      public LayoutNode initNode() {
        Explorer xp = mp.getExplorer();
        // Find the closest ancestor-or-self of layoutElement that is independently rendered
        Element elem = layoutElement;
        // Walks up the rendered parents until it reaches a panel, which always counts as
        // independent, or an element that its parent lists as independent. If it leaves the layout
        // elements first, it throws an exception.
        while (LayoutElementLogic.isLayoutElement(elem)) {
          if (PanelElements.is(elem)) {
            return ofPanel(elem, mp);
          }
          
          Element parent = LayoutElementLogic.get(elem).getRenderedParent(elem, xp);
          LayoutElementLogic parentLogic = LayoutElementLogic.get(parent);
          // The parent's independent children are recomputed on each step of the walk, so a deep
          // element costs one such query per level.
          if (parentLogic.getIndependentChildren(parent, mp.getRuntimeHelper(),
              xp).contains(elem)) {
            return ofLayoutElement(elem, mp);
          }
          elem = parent;
        }
        throw new IllegalArgumentException("Not a valid layout element: " + layoutElement);
      }
    });
  }
  
  @Override
  protected Set<Node> getAdditionalInputProducers(Datum input, NodeSpurs spurs, AnalyzeContext analyzeContext) {
    Map<Datum, String> metaValues = spurs.getMetaValues();
    // Example: conditions {X→"sp1"} with meta values {X→"sp2"}, or with no value for X, fail the
    // equals check, so an empty set is returned. Only when every condition matches is the
    // superclass result used.
    if (!xorPageConds.isEmpty()) {
      boolean pass = true;
      for (Map.Entry<WebappDatum, String> altCond : xorPageConds.entrySet()) {
        if (!altCond.getValue().equals(metaValues.get(altCond.getKey()))) {
          pass = false;
          break;
        }
      }
      if (!pass) {
        return ImmutableSet.of();
      }
    }
    return super.getAdditionalInputProducers(input, spurs, analyzeContext);
  }

  @Override
  protected GraphWriter.Group buildGraphNodeGroup(GraphWriter graphWriter, GraphWriter.Group group, NodeGraphOptions options) {
    // Every layout node goes into one "Layouts" subgroup of the given group, and the record and
    // violet fill attributes are set on that subgroup.
    GraphWriter.Group g = group.getGroup("Layouts");
    g.setNodeAttribute("shape", "record");
    g.setNodeAttribute("style", "filled");
    g.setNodeAttribute("fillcolor", "violet");
    return g;
  }
}
