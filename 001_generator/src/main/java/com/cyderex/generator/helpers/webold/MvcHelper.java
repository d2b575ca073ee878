/*
 * Derives runtime ids, form bean names, JSP condition expressions and URL paths for pages, events
 * and flows in the older web generator. Ids join an element's id attribute with the project's
 * element context string. Events are first resolved through layout-event interaction elements and
 * the web model's call delegate. Visibility and disable conditions share doGetCondition, and the
 * Ajax target parameter is read from a project property through the helper cache.
 */
package com.cyderex.generator.helpers.webold;

import com.google.common.base.Strings;
import com.cyderex.commons.transform.groovy.mixin.MixinImplied;
import com.cyderex.commons.transform.groovy.mixin.MixinMethod;
import com.cyderex.generator.helpers.AbstractHelper;
import com.cyderex.generator.helpers.mixin.NullValue;
import com.cyderex.model.elements.ChainComponentElements;
import com.cyderex.model.elements.EventElements;
import com.cyderex.model.elements.LayoutEventElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.NavigationFlowElements;
import com.cyderex.model.layout.ConditionType;
import com.cyderex.model.layout.LayoutType;
import com.cyderex.model.query.cache.Cache;
import com.cyderex.model.query.layout.ConditionInfo;
import com.cyderex.model.query.webold.OldWebExplorer;
import com.cyderex.model.web.elements.PageElements;

import javax.annotation.Nullable;

import org.apache.commons.lang.CharSetUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public final class MvcHelper extends AbstractHelper<OldWebExplorer, OldWebHelpersBean> {

    MvcHelper(OldWebHelpersBean helpers) {
        super(helpers);
    }

    @MixinMethod(documented = true)
    public String getPageRuntimeId(Element page) {
        PageElements.checkArgument(page);
        // String.valueOf turns a missing id into the text "null", and the element context uses "_"
        // separators here.
        return new StringBuilder(String.valueOf(page.attributeValue("id"))).append(helpers.getProject().getElementContext(page, "_", "_", null)).toString();
    }

    @MixinMethod(documented = true)
    public String getEventRuntimeId(Element element) {
        MElements.checkArgument(element);
        if (element == null) {
            return "";
        }
        // A layout event is replaced by its interaction element, and an empty id is returned when
        // it has none.
        if (LayoutEventElements.is(element)) {
            element = (Element) LayoutEventElements.getInteractionElement(element).orNull();
            if (element == null) {
                return "";
            }
        }
        // The call delegate replaces the element before classification, so the id comes from the
        // element the web model delegates to.
        element = explorer.webModel().getCallDelegate(element);
        
        boolean enterThroughLandmarkEvent;
        String baseId;
        
        // Pages and chain components get ".link" after their id, and flows use the bare id. Events
        // without a flow are rejected, and any other element contributes only its context. For
        // example, page p1 with context .c gives p1.link.c.
        if ( PageElements.is(element) ) {
            enterThroughLandmarkEvent = true;
            baseId = element.attributeValue("id");
        } else if ( NavigationFlowElements.is(element) ) {
            enterThroughLandmarkEvent = false;
            baseId = element.attributeValue("id");
        } else if ( ChainComponentElements.is(element) ) {
            enterThroughLandmarkEvent = true;
            baseId = element.attributeValue("id");
        } else if ( EventElements.is(element) ) {
            throw new IllegalArgumentException(
                String.format("Event is missing a navigation flow - %s", element));
        } else {
            enterThroughLandmarkEvent = false;
            baseId = null;
        }
        
        StringBuilder result = new StringBuilder();
        
        if ( baseId != null ) {
            result.append(baseId);
        }
        if ( enterThroughLandmarkEvent ) {
            result.append(".link");
        }
        result.append(helpers.getProject().getElementContext(element, ".", "_", null));
        return result.toString();
    }

    @MixinMethod(documented = true)
    public String getFormBeanName(Element page) {
        PageElements.checkArgument(page);
        // Same prefix as getPageRuntimeId with "FormBean" appended, which is the name
        // JspHtmlHelper quotes as the URL for form-based Ajax calls.
        return new StringBuilder(String.valueOf(page.attributeValue("id"))).append(helpers.getProject().getElementContext(page, "_", "_", null)).append("FormBean").toString();
    }

    @MixinMethod(documented = true)
    @Nullable
    public String getVisibilityCondition(Element layoutElement, @MixinImplied(NullValue.class) @Nullable String position) {
        return doGetCondition(layoutElement, ConditionType.VISIBILITY, position);
    }

    @MixinMethod(documented = true)
    @Nullable
    public String getDisableCondition(Element layoutElement, @MixinImplied(NullValue.class) @Nullable String position) {
        return doGetCondition(layoutElement, ConditionType.DISABLE, position);
    }

    @SuppressWarnings("deprecation")
	@Nullable
    private String doGetCondition(Element layoutElement, ConditionType conditionType, @Nullable String position) {
        boolean supported = false;
        // A condition is produced only if at least one layout type for this element's tag supports
        // the condition type; otherwise the result is null.
        for (LayoutType layoutType : LayoutType.forTargetElement(layoutElement.getQName())) {
            if (conditionType.isSupported(layoutType)) {
                supported = true;
                break;
            }
        }
        if (!supported) {
            return null;
        }
        // Negated conditions are wrapped in not(...). With position 2 the result is
        // cyderex:evaluateCondition('id', '2', pageContext); without a position, the argument is
        // the literal null.
        ConditionInfo condition = explorer.layoutModel().getCondition(layoutElement, conditionType);
        if (condition.isPresent()) {
            StringBuilder s = new StringBuilder();
            String conditionId = helpers.getRuntime().getConditionId(condition);
            if (condition.isNegated()) {
                s.append("not(");
            }
            if (position != null) {
                s.append(new StringBuilder("cyderex:evaluateCondition('").append(conditionId).append("', '").append(position.toString()).append("'," +
					" pageContext)").toString());
            }
            else {
                s.append(new StringBuilder("cyderex:evaluateCondition('").append(conditionId).append("', null, pageContext)").toString());
            }
            if (condition.isNegated()) {
                s.append(")");
            }
            return s.toString();
        }
        return null;
    }

    @MixinMethod
    public String getWebAppPath(Element element) {
        String customURLName = element.attributeValue("customURLName");
        // A custom URL name wins. Every character outside letters, digits, underscore and hyphen
        // becomes '-', so "my page.x" becomes "my-page-x".
        if (!Strings.isNullOrEmpty(customURLName)) {
            String sep = CharSetUtils.delete(customURLName, "a-zA-Z0-9_-");
            return StringUtils.replaceChars(customURLName, sep, StringUtils.repeat("-", sep.length()));
        }
        // Otherwise the delegate's path is used, recursing until an element is its own delegate,
        // whose id attribute is returned.
        Element delegate = explorer.webModel().getCallDelegate(element);
        if (delegate != element) {
            return getWebAppPath(delegate);
        }
        return element.attributeValue("id");
    }

    @SuppressWarnings("deprecation")
	@MixinMethod
    @Nullable
    public String getAjaxEventTargetParam() {
        // Memoized in the helper cache; the result is null when the project lacks an
        // ajaxEventTargetParam property.
        return (String) cache.get(new Cache.Initializer0<String>() {
            @Override
            public String init() {
                return (String) MElements.getPropertyValue(MvcHelper.this.wr.getProject(), "ajaxEventTargetParam").orNull();
            }
        });
    }

}
