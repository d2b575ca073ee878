/*
 * Reads the parameter names that transformation files and Groovy scripts declare, without running
 * them. A file ending in .template is scanned with a regex for wr:Input or wr:Output tags. Any
 * other transformation file is parsed as XML, and XPath selects the xsl:param or out:output-param
 * children of its root. A script file or script text goes to the shared compiler's analyzeScript
 * with a no-op parameter adapter, and the input and output names it records are read back.
 * Failures are swallowed, so callers get partial or empty results instead of exceptions.
 */
package com.cyderex.generator.helpers;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.io.Closer;
import com.google.common.io.Files;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.dom4j.FastDocumentFactory;
import com.cyderex.commons.transform.groovy.GroovyCompilationInfo;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.IGroovyParameterAdapter;

import groovy.lang.GroovyObject;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public final class SpecialUtils {

  private SpecialUtils() {
    // private constructor
  }

  /**
   * Group 1 captures the name, e.g. <wr:Input name="customer"/> yields customer. The tag must be
   * self-closing, and name must be its only attribute.
   */
  private static final Pattern TRANSFORM_INPUT_PATTERN = Pattern.compile(
      "<wr:Input\\s+name=\"([^\"]+)\"\\s*/>");

  private static final Pattern TRANSFORM_OUTPUT_PATTERN = Pattern.compile(
      "<wr:Output\\s+name=\"([^\"]+)\"\\s*/>");

  /**
   * Binds the xsl and out prefixes so that the XPath expressions passed by the two public callers
   * resolve against the stylesheet's namespaces.
   */
  private static final DocumentFactory XSL_PARAM_DOC_FACTORY = 
      new FastDocumentFactory.Builder()
          .namespace("xsl", "http://www.w3.org/1999/XSL/Transform")
          .namespace("out", "http://www.webml.org/webservices/output")
          .build();

  public static List<String> getTransformationInputs(final File file) {
    return doGetTransformationParams(file, "xsl:param", TRANSFORM_INPUT_PATTERN);
  }

  public static List<String> getTransformationOutputs(final File file) {
    return doGetTransformationParams(file, "out:output-param", TRANSFORM_OUTPUT_PATTERN);
  }

  /**
   * Gets the transformation parameters of type 'input' or 'output'
   * 
   * @param file the transformation file
   * @param xslXPath the xPath parameters of interest
   * @param templatePattern the pattern matching the parameters in a template file
   * @return a list with the parameters, possibly incomplete or empty if an error occurs
   */
  private static List<String> doGetTransformationParams(final File file, 
      final String xslXPath, final Pattern templatePattern) {
    Preconditions.checkNotNull(file);
    assert xslXPath != null;
    assert templatePattern != null;
    
    final List<String> params = Lists.newArrayList();
    // A path that is missing or is a directory yields an empty list.
    if (file.exists() && file.isFile()) {
      try {
        // Only the text after the last dot counts, and case matters: report.template takes the
        // regex branch, while report.TEMPLATE, or a name with no dot, is parsed as XML.
        String extension = StringUtils.substringAfterLast(file.getName(), ".");
        if ("template".equals(extension)) {
          String templateText = FileUtils.readFileToString(file);
          Matcher m = templatePattern.matcher(templateText);
          while (m.find()) {
            params.add(m.group(1));
          }
        } else {
          Document styleSheet = 
              Documents.parse(Files.asByteSource(file), XSL_PARAM_DOC_FACTORY);
          // The relative path selects only direct children of the root element, so nested
          // declarations are not found. A matching element without a name attribute adds null.
          for (Object p: styleSheet.getRootElement().selectNodes(xslXPath)) {
            params.add(((Element) p).attributeValue("name"));
          }
        }
        return params;
      } catch (Exception e) {
        // return the parameters collected so far
      }
    }
    return params;
  }
  
  public static Set<String> getScriptInputs(final File file) {
    return doGetScriptInfo(file).inputNames;
  }
  
  public static Set<String> getScriptInputs(final String text) {
    return doGetScriptInfo(text).inputNames;
  }
  
  public static Set<String> getScriptOutputs(final File file) {
    return doGetScriptInfo(file).outputNames;
  }
  
  public static Set<String> getScriptOutputs(final String text) {
    return doGetScriptInfo(text).outputNames;
  }
  
  /**
   * Only IOExceptions, such as a missing file, are swallowed here; other failures propagate out of
   * rethrow. The reader uses the platform default charset, and the info object is returned with
   * whatever analyzeScript recorded before any failure.
   */
  private static GroovyCompilationInfo doGetScriptInfo(final File file) {
    Preconditions.checkNotNull(file);
    final GroovyCompilationInfo info = new GroovyCompilationInfo();
    try {
      final Closer closer = Closer.create();
      try {
        final Reader reader = closer.register(new FileReader(file));
        GroovyHelper.COMPILER.analyzeScript(reader, null, PARAMETER_ADAPTER, info);
      } catch(final Throwable e) {
        throw closer.rethrow(e);
      } finally {
        closer.close();
      }
    } catch (final IOException e) {
      // do nothing
    }
    return info;
  }
  
  private static GroovyCompilationInfo doGetScriptInfo(final String text) {
    Preconditions.checkNotNull(text);
    final GroovyCompilationInfo info = new GroovyCompilationInfo();
    try {
      GroovyHelper.COMPILER.analyzeScript(text, null, PARAMETER_ADAPTER, info);
    } catch (final IOException e) {
      // do nothing
    }
    return info;
  }

  private static final IGroovyParameterAdapter PARAMETER_ADAPTER = 
      new FakeParameterAdapter();

  /**
   * Every callback returns null or does nothing, so the adapter supplies no types, outputs or
   * input values to the analysis. One stateless instance is shared by all calls.
   */
  private static final class FakeParameterAdapter implements IGroovyParameterAdapter {

    @Override
    public Object getOutput(String name, Object result, GroovyObject groovyObject) {
      return null;
    }

    @Override
    public Map<String, Object> getOutputs(Object result, GroovyObject groovyObject) {
      return null;
    }

    @Override
    public IType getType(String name) {
      return null;
    }

    @Override
    public Map<String, IType> getTypes() {
      return null;
    }

    @Override
    public void setInput(String name, Object value, GroovyObject groovyObject) {
      // nothing to do
    }
  }
}
