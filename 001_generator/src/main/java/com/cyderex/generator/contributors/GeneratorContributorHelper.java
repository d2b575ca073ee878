/*
 * Collects contributors registered under one extension point of the platform extension registry,
 * and creates an instance of each from its "class" attribute. `getConfElements` finds the entries
 * of one kind (matched by element name) and sorts them by priority. The public methods turn those
 * entries into expanders, logic generators, parameters or problem detectors. Nothing is cached:
 * every call queries the registry and creates fresh instances. An entry whose creation throws
 * `CoreException` is printed and skipped, while the others are still processed.
 */
package com.cyderex.generator.contributors;

import com.google.common.collect.Lists;
import com.cyderex.model.query.Context;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Utility class for generator contributors.
 */
public final class GeneratorContributorHelper {

    private static final String GENERATION_EXTENSION_POINT = "com.cyderex.generator.contributor";

    /**
     * Configuration element names that select which kind of contributor an extension entry
     * declares.
     */
    private static final String MODEL_EXPANDER = "ModelExpander";

    private static final String LOGIC_GENERATOR = "LogicGenerator";
    
    private static final String PARAMETER_PROVIDER = "ParameterProvider";

    private static final String MODEL_PROBLEMS_DETECTOR = "ModelProblemsDetector";

    /**
     * Priorities compare as strings, ignoring case, with a missing or empty value taken as "0".
     * Because the order is lexical, "10" sorts before "9", and lower strings come first.
     */
    private static final Comparator<IConfigurationElement> EXTENSION_COMPARATOR = new Comparator<IConfigurationElement>() {

        @Override
        public int compare(IConfigurationElement o1, IConfigurationElement o2) {
            String priority1 = StringUtils.defaultIfEmpty(
                o1.getAttribute("priority"),
                "0");
            String priority2 = StringUtils.defaultIfEmpty(
                o2.getAttribute("priority"),
                "0");
            return priority1.compareToIgnoreCase(priority2);
        }

    };

    /**
     * Only static methods are offered, so no instance is made.
     */
    private GeneratorContributorHelper() {
    }

    /**
     * Returns a snapshot list with the registered expander contributors.
     */
    public static List<IModelExpander> getExpanderContributors() {
        List<IModelExpander> generators = Lists.newArrayList();
        // The default expander always runs first, ahead of every registered expander, whatever
        // their priority.
        generators.add(new DefaultExpanderContributor());
        for (IConfigurationElement element : getConfElements(MODEL_EXPANDER)) {
            try {
                generators
                    .add((IModelExpander)element.createExecutableExtension("class"));
            }
            catch (CoreException e) {
                // A failure to create one contributor is printed and that entry is left out. The
                // rest of the list is still built.
                e.printStackTrace();
            }
        }
        return generators;
    }

    /**
     * Returns a snapshot list with the registered logic contributors.
     */
    public static List<ILogicGenerator> getLogicContributors() {
        List<ILogicGenerator> generators = Lists.newArrayList();
        for (IConfigurationElement element : getConfElements(LOGIC_GENERATOR)) {
            try {
                generators
                    .add((ILogicGenerator)element.createExecutableExtension("class"));
            }
            catch (CoreException e) {
                e.printStackTrace();
            }
        }
        return generators;
    }
    
    /**
     * Collects the input parameters from the registered {@link IParameterProvider} for the given 'element'.
     * Note: descendants are not inspected.
     */
    public static List<Parameter> getInputParameters(Element element, Context wr) throws Exception {
        List<Parameter> parameters = Lists.newArrayList();
        // Each registered provider is created anew for this call and asked whether it matches
        // `element`. Non-matching providers add nothing and null lists are skipped. Results are
        // joined in priority order. Exceptions other than `CoreException` from a provider
        // propagate to the caller.
        for (IConfigurationElement confElement : getConfElements(PARAMETER_PROVIDER)) {
            try {
                IParameterProvider parameterProvider = (IParameterProvider)confElement
                    .createExecutableExtension("class");
                
                if (parameterProvider.matchElement(element)) {
                    List<Parameter> inParameters = parameterProvider.getInputParameters(element, wr);
                    if (inParameters != null) {
                        parameters.addAll(inParameters);
                    }
                }
            }
            catch (CoreException e) {
                e.printStackTrace();
            }
        }
        return parameters;
    }
    
    /**
     * Collects the output parameters from the registered {@link IParameterProvider} for the given 'element'.
     * Note: descendants are not inspected.
     */
    public static List<Parameter> getOutputParameters(Element element, Context wr) throws Exception {
        List<Parameter> parameters = Lists.newArrayList();
        // Same flow as the input-parameter lookup, but collecting each matching provider's output
        // parameters.
        for (IConfigurationElement confElement : getConfElements(PARAMETER_PROVIDER)) {
            try {
                IParameterProvider parameterProvider = (IParameterProvider)confElement
                    .createExecutableExtension("class");
                
                if (parameterProvider.matchElement(element)) {
                    List<Parameter> outParameters = parameterProvider.getOutputParameters(element, wr);
                    if (outParameters != null) {
                        parameters.addAll(outParameters);
                    }
                }
            }
            catch (CoreException e) {
                e.printStackTrace();
            }
        }
        return parameters;
    }

    /**
     * Returns a snapshot list with the registered model problem detectors.
     * Only detectors enabled for the indicated "wr" are included.
     */
    public static List<IProblemsDetector> getModelProblemsDetectors(Context wr) {
        List<IProblemsDetector> detectors = Lists.newArrayList();
        for (IConfigurationElement element : getConfElements(MODEL_PROBLEMS_DETECTOR)) {
            try {
                IProblemsDetector problemsDetector = (IProblemsDetector)element
                    .createExecutableExtension("class");
                // `isEnabled` is asked once, when the list is built; a detector left out here is
                // not reconsidered.
                if (problemsDetector.isEnabled(wr)) {
                    detectors.add(problemsDetector);
                }
            }
            catch (CoreException e) {
                e.printStackTrace();
            }
        }
        return detectors;
    }

    /**
     * Returns a list, ordered by priority, of the {@link IConfigurationElement} for the indicated name in
     * the extensions of the generator contributor extension point.
     * 
     * @see #GENERATION_EXTENSION_POINT
     */
    private static List<IConfigurationElement> getConfElements(String type) {
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        final IExtensionPoint extensionPoint = registry
            .getExtensionPoint(GENERATION_EXTENSION_POINT);
        List<IConfigurationElement> elements = Lists.newArrayList();
        // No extension point, or one with no configuration elements, gives an empty list rather
        // than null.
        if (extensionPoint == null) {
            return elements;
        }

        IConfigurationElement[] confElements = extensionPoint
            .getConfigurationElements();
        if (ArrayUtils.isEmpty(confElements)) {
            return elements;
        }
        for (IConfigurationElement elem : confElements) {
            // Names are matched exactly and with case, so only entries of the requested kind are
            // kept.
            if (type.equals(elem.getName())) {
                elements.add(elem);
            }
        }
        // `Collections.sort` is stable, so entries with equal priority keep their registry order.
        Collections.sort(elements, EXTENSION_COMPARATOR);
        return elements;
    }

}
