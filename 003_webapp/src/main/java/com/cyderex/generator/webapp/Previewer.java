/*
 * Partially evaluates template text for preview. The constructor builds a Context over a temporary
 * fake project directory, the given project element and a fake element retriever. previewTemplate
 * parses the template and keeps only type-0 nodes, with line endings normalised. It puts a
 * delimiter directive in front of the text, writes the result to a temporary UTF-8 file and
 * evaluates that file with the preview tag provider, passing the page element as input.
 */
package com.cyderex.generator.webapp;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.io.Files;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyRunner;
import com.cyderex.commons.transform.groovy.GroovyRunner.Result;
import com.cyderex.commons.transform.groovy.GroovyTemplateNode;
import com.cyderex.commons.transform.groovy.GroovyTemplateParser;
import com.cyderex.model.ProjectType;
import com.cyderex.model.query.Context;
import com.cyderex.model.query.FakeElementRetriever;
import com.cyderex.model.query.ResourceLocator;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;
import org.dom4j.Element;

public final class Previewer {
  /**
   * One directory is created when the class loads and shared by every Previewer; deleteOnExit only
   * removes it if it is empty at exit.
   */
  private static final File FAKE_PROJECT_DIR = Files.createTempDir();

  static {
    FAKE_PROJECT_DIR.deleteOnExit();
  }

  private final Context context;

  public Previewer(ProjectType projectType, Element project, File webappPluginDir) {
    Preconditions.checkNotNull(projectType);
    Preconditions.checkNotNull(project);
    Preconditions.checkNotNull(webappPluginDir);

    Context.Builder builder =
        Context.builder(projectType, FAKE_PROJECT_DIR, project, FakeElementRetriever.get());
    ResourceLocator resourceLocator = new WebAppResourceLocator(webappPluginDir);
    builder.resourceLocator(resourceLocator);
    // Missing-property tolerance is enabled because the fake project does not supply real project
    // properties.
    builder.tolerateMissingProperties();
    context = builder.build();
  }

  /**
   * Partially evaluate the given template.
   * 
   * @param templateText
   * @param page
   * @return
   * @throws TransformException
   * @throws IOException
   */
  public String previewTemplate(String templateText, Element page) throws TransformException,
      IOException {
    Preconditions.checkNotNull(templateText);
    Preconditions.checkNotNull(page);

    StringWriter sw = new StringWriter();
    GroovyTemplateParser parser = new GroovyTemplateParser(GroovyHelper.REGISTRY);
    GroovyTemplateNode[] nodes;
    try {
      // Any parse failure, checked or not, is wrapped in a TransformException.
      nodes =
          parser.parseNodes(new StringReader(templateText), GroovyHelper.CLASS_LOADER, null, null,
              null);
    } catch (Exception e) {
      throw new TransformException("Error reading input template", e);
    }
    // The first line declares the delimiters that apply when the rewritten text is evaluated.
    sw.append(new StringBuilder("#?delimiters [%, %], [%=, %]")
        .append(SystemUtils.LINE_SEPARATOR).toString());
    for (int i = 0; i < nodes.length; i++) {
      GroovyTemplateNode node = nodes[i];
      // Only nodes of type 0 are copied through evaluateRawText; every other node is left out of
      // the previewed text.
      if (node.getType() == 0) {
        evaluateRawText(node.getContent(), sw);
      } 
    }

    // The temporary file is deleted in the finally block even when evaluation fails, and it is
    // written and read as UTF-8.
    File previewedTemplate = File.createTempFile("preview", ".template");
    try {
      FileUtils.writeStringToFile(previewedTemplate, sw.toString(), Charsets.UTF_8);
      PreviewGroovyTagProvider tagProvider = new PreviewGroovyTagProvider(context);
      GroovyRunner groovyRunner = context.createGroovyRunner(tagProvider);
      Result result =
          groovyRunner.templateEvaluator(previewedTemplate.toURI().toURL(), Charsets.UTF_8)
              .input("page", page).evaluate();
      return result.getText();
    } finally {
      previewedTemplate.delete();
    }
  }

  /**
   * Copies the content unchanged except for line endings: CR LF and a lone CR both become LF, so
   * "a\r\nb\rc" is written as "a\nb\nc".
   */
  private static void evaluateRawText(String content, StringWriter writer) {
    int length = content.length();
    for (int i = 0; i < length; i++) {
      final char c = content.charAt(i);
      if (c == '/')
        writer.write('/');
      else if (c == '\n' || c == '\r') {
        if (c == '\r' && i < length - 1 && content.charAt(i + 1) == '\n') {
          ++i;
        }
        writer.write("\n");
      } else {
        writer.write(c);
      }
    }
  }
}
