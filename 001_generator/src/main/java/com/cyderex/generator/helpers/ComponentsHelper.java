package com.cyderex.generator.helpers;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.cyderex.commons.transform.groovy.mixin.MixinMethod;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.IFComponentElements;
import com.cyderex.model.elements.ViewComponentElements;
import com.cyderex.model.problems.IllegalIdException;
import com.cyderex.model.query.Explorer;
import com.cyderex.model.query.ParameterBindingInfo;

import java.util.Iterator;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ComponentsHelper<X extends Explorer, H extends GenerationHelpersBean<X>> extends AbstractHelper<X, H> {

    protected ComponentsHelper(H helpers) {
        super(helpers);
    }

    /**
     * Collects the output attributes (i.e attributes relative to exiting flows) of the 
     * given component by searching in parameter bindings and, for view components,
     * in the expressions.
     * 
     * Ids that do not correspond to any existing element or to a role and attribute pair
     * are NOT considered valid and are filtered out
     * 
     * @param ifComp The component whose output variables must be retrieved 
     * @param prefix The prefix expected for each parameter found
     * @param suffix The suffix expected for each parameter found
     * @return The retrieved variable names (without the prefix and the suffix)
     */
    @MixinMethod(documented = true)
    public Set<String> getOutputAttributes(Element ifComp, @Nullable String prefix, @Nullable String suffix) {
        IFComponentElements.checkArgument(ifComp);
        
        // A null prefix or suffix becomes empty and then matches every parameter.
        prefix = Strings.nullToEmpty(prefix);
        suffix = Strings.nullToEmpty(suffix);
        
        Set<String> result = Sets.newHashSet();

        // exiting flows bindings
        for (Element flow : explorer.intModel().getExitingFlows(ifComp, new FlowType[0])) {
            for (ParameterBindingInfo bindingInfo : explorer.intModel().getParameterBindingInfos(flow)) {
                String source = bindingInfo.getSourceParam();
                if (source != null && source.startsWith(prefix) && source.endsWith(suffix)) {
                    // Example: prefix "out", suffix "V", source "outa1V" gives "a1".
                    result.add(source.substring(prefix.length(), source.length() - suffix.length()));
                }
            }
        }

        if (ViewComponentElements.is(ifComp)) {
            
            // expressions
            for (Element variable : explorer.expressions().getComponentBasedVariables(ifComp)) {
                String parameter = variable.attributeValue("parameter");
                if (parameter != null && parameter.startsWith(prefix) && parameter.endsWith(suffix)) {
                    result.add(parameter.substring(prefix.length(), parameter.length() - suffix.length()));
                }
            }            
        }

        // now must eliminate the strings that do not correspond to existing elements... 
        for (Iterator<String> iter = result.iterator(); iter.hasNext();) {
            String id = iter.next();

            // must eliminate strings that contains dots
            if (id.indexOf(".") != -1) {
                iter.remove();
                continue;
            }
            
            // role_attribute pairs are kept only if both parts exist
            if (id.indexOf("_") != -1 && !id.startsWith("_") && !id.endsWith("_")) {
                String[] parts = StringUtils.split(id, "_");
                
                Element role = null; 
                try {
                    // An IllegalIdException counts as "no role", which removes the name.
                    role = explorer.domainModel().getRoleByExpression(parts[0]);
                } catch (IllegalIdException e) {
                    // just ignore this
                }
                
                // The attribute part is resolved by id only; its element type is not checked.
                Element attr = (Element) explorer.getByIdOptional(parts[1]).orNull();

                if (role != null && attr != null) {
                    continue;
                }
                iter.remove();
                continue;
            }
        
            // Any other name is kept only if it is the id of an existing element.
            if (!explorer.getByIdOptional(id).isPresent()) {
                iter.remove();
            }
        }

        return result;        
    }
}
