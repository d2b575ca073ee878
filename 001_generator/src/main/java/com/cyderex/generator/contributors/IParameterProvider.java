package com.cyderex.generator.contributors;

import com.cyderex.model.query.Context;

import java.util.List;

import javax.annotation.Nullable;

import org.dom4j.Element;

/**
 * Interface for model element specific parameters. Each implementation is referred via eXtension point
 * as follows
 *  <extension point="com.cyderex.generator.contributor">
 *      <ParameterProvider class="com.comp.MyParameterProvider" />
 *  </extension>
 */
public interface IParameterProvider {
    
    /**
     * Checks if the current provider has to be taken into account for the given element.
     */
    boolean matchElement(Element element);

    /**
     * Collect the input parameters for the given element.
     * See for possible optional attributes {@link Parameter}.
     */
    List<Parameter> getInputParameters(@Nullable Element element, Context context) throws Exception;

    /**
     * Collect the output parameters for the given element.
     * See for possible optional attributes {@link Parameter}.
     */
    List<Parameter> getOutputParameters(@Nullable Element element, Context context) throws Exception;

}
