/*
 * Wraps a query explorer so callers can ask old-web questions (call delegates, XOR pages and
 * sub-pages, selective refresh, layout placement and variables, submit layout events, Ajax drag
 * and drop) without checking the explorer's type. When the explorer is not an old web explorer,
 * every method gives a neutral answer: the element itself, an empty immutable list, or false. The
 * explorer's type is fixed once in the constructor, so an instance answers the same way for its
 * whole life.
 */
package com.cyderex.generator.logic;

import com.google.common.collect.ImmutableList;
import com.cyderex.model.query.Explorer;
import com.cyderex.model.query.mobile.MobileExplorer;
import com.cyderex.model.query.webold.OldWebExplorer;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.dom4j.Element;

/**
 * Abstraction of various XP methods, with neutral results when the explorer is not an old web explorer
 */
final class ExplorerNorms {

  @Nullable private final OldWebExplorer weboldXP;
  @Nullable private final MobileExplorer mobileXP;

  /**
   * Each field is set only when the explorer is an instance of that type; an explorer of neither
   * type leaves both null, and every query then takes its neutral branch.
   */
  ExplorerNorms(Explorer xp) {
    this.weboldXP = (xp instanceof OldWebExplorer) ? (OldWebExplorer)xp : null;
    this.mobileXP = (xp instanceof MobileExplorer) ? (MobileExplorer)xp : null;
  }

  /**
   * Without an old web explorer the element is treated as its own delegate, so callers can use the
   * result without a null check.
   */
  Element getCallDelegate(Element element) {
    if (weboldXP == null) {
      return element;
    }
    return weboldXP.webModel().getCallDelegate(element);
  }

  Collection<Element> getXorPages(Element panel) {
    if (weboldXP == null) {
      return ImmutableList.of();
    }
    return weboldXP.webModel().getXorPages(panel);
  }

  boolean isSelectiveRefreshEvent(Element event) {
    if (weboldXP == null) {
      return false;
    }
    return weboldXP.webModel().isSelectiveRefreshEvent(event);
  }

  Collection<Element> getReachableXorSubPages(Element flow) {
    if (weboldXP == null) {
      return ImmutableList.of();
    }
    return weboldXP.pagePropagation().getReachableXorSubPages(flow);
  }

  Collection<Element> getSetXorSubPages(Element navFlow) {
    if (weboldXP == null) {
      return ImmutableList.of();
    }
    return weboldXP.pagePropagation().getSetXorSubPages(navFlow);
  }

  /**
   * The neutral result is an empty list, so loops over placed layout elements simply do nothing
   * for other explorers.
   */
  Iterable<Element> getLayoutElementsPlaced(Element element) {
    if (weboldXP == null) {
      return ImmutableList.of();
    }
    return weboldXP.layoutModel().getLayoutElementsPlaced(element);
  }

  Collection<Element> getLayoutUsedVariables(Element layoutElement) {
    if (weboldXP == null) {
      return ImmutableList.of();
    }
    return weboldXP.layoutModel().getUsedVariables(layoutElement);
  }

  List<String> getSubmitLayoutEventIds(Element viewComp) {
    if (weboldXP == null) {
      return ImmutableList.of();
    }
    return weboldXP.layoutModel().getSubmitLayoutEventIds(viewComp);
  }

  boolean isAjaxDragEvent(Element event) {
    if (weboldXP == null) {
      return false;
    }
    return weboldXP.webModel().isAjaxDragEvent(event);
  }

  boolean isAjaxDropEvent(Element event) {
    if (weboldXP == null) {
      return false;
    }
    return weboldXP.webModel().isAjaxDropEvent(event);
  }
}
