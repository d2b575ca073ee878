/*
 * Static dom4j helpers that parse XML files or strings into documents and write documents to files
 * or strings as indented UTF-8 with non-ASCII characters escaped. Other helpers share equal
 * strings across an element tree and simplify tag names. Methods marked @MixinMethod are exposed
 * through MIXIN, and their nullable resolver parameters carry @MixinImplied(NullValue.class),
 * whose supplier yields null.
 */
package com.cyderex.generator.helpers;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.io.Closer;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.dom4j.FastDocumentFactory;
import com.cyderex.commons.transform.groovy.mixin.Mixin;
import com.cyderex.commons.transform.groovy.mixin.MixinImplied;
import com.cyderex.commons.transform.groovy.mixin.MixinMethod;
import com.cyderex.generator.helpers.mixin.NullValue;
import com.cyderex.generator.xml.GeneratorFastDocumentFactories;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.EntityResolver;

/**
 * The <code>XMLUtils</code> class is a utility class containing static utility methods related to
 * XML files.
 */
public final class XMLUtils {

  public static final Mixin MIXIN = 
      Mixin.ofClasses(XMLUtils.class);

  private static final Supplier<SAXReader> SAX_READER_SUPPLIER = Documents
      .newSaxReaderSupplier();
  
  private static final Supplier<FastDocumentFactory> FAST_DOC_FACTORY_SUPPLIER =
      GeneratorFastDocumentFactories.newFastDocumentFactorySupplier();

  private XMLUtils() {
    // do nothing
  }

  @MixinMethod(documented = true)
  public static Document parseXMLFile(final File file,
      final @MixinImplied(NullValue.class) @Nullable EntityResolver entityResolver)
          throws IOException, DocumentException {
    Preconditions.checkNotNull(file);
    // Each call builds a fresh reader over a document factory from the generator's supplier,
    // whereas parseXMLString takes its reader from SAX_READER_SUPPLIER. The resolver is set only
    // when one is given; otherwise the reader's default resolution applies.
    final SAXReader xmlReader = new SAXReader((DocumentFactory) FAST_DOC_FACTORY_SUPPLIER.get());
    if(entityResolver != null) {
      xmlReader.setEntityResolver(entityResolver);
    }
    final Closer closer = Closer.create();
    try {
      final InputStream inStream = closer.register(new FileInputStream(file));
      final Document doc = xmlReader.read(inStream);
      return doc;
    } catch(final Throwable e) {
      // IOException and DocumentException are rethrown as they are, and the finally block still
      // closes the stream.
      throw closer.rethrow(e, DocumentException.class);
    } finally {
      closer.close();
    }
  }

  @MixinMethod(documented = true)
  public static Document parseXMLString(final String string,
      final @MixinImplied(NullValue.class) @Nullable EntityResolver entityResolver)
          throws DocumentException {
    Preconditions.checkNotNull(string);
    final SAXReader xmlReader = SAX_READER_SUPPLIER.get();
    if(entityResolver != null) {
      xmlReader.setEntityResolver(entityResolver);
    }
    Reader reader = null;
    try {
      reader = new StringReader(string);
      return xmlReader.read(reader);
    } finally {
      // closeQuietly ignores a null reader and any failure while closing.
      IOUtils.closeQuietly(reader);
    }
  }

  @MixinMethod(documented = true)
  public static void writeXMLToFile(final Document doc, final File file)
      throws IOException {
    Preconditions.checkNotNull(doc);
    Preconditions.checkNotNull(file);
    final Closer closer = Closer.create();
    try {
      final OutputStream output = closer.register(new FileOutputStream(file));
      final OutputFormat outFormat = new OutputFormat();
      outFormat.setIndent(true);
      outFormat.setNewlines(true);
      outFormat.setTrimText(true);
      outFormat.setEncoding(Charsets.UTF_8.name());
      outFormat.setNewLineAfterDeclaration(true);
      final XMLWriter xmlWriter = new XMLWriter(output, outFormat);
      // Characters above 127 are written as numeric character references, so é comes out as &#233;
      // and the bytes written are pure ASCII.
      xmlWriter.setMaximumAllowedCharacter(127);
      xmlWriter.write(doc);
      xmlWriter.flush();
    } catch(final Throwable e) {
      throw closer.rethrow(e);
    } finally {
      closer.close();
    }
  }

  @MixinMethod(documented = true)
  public static String serializeXML(final String xml, boolean trimText,
      final @MixinImplied(NullValue.class) @Nullable EntityResolver entityResolver)
          throws IOException, DocumentException {
    // Round-trips the text through a dom4j document, so the result is reformatted: e.g.
    // <a><b>x</b></a> comes back indented, with each element on its own line.
    Document doc = parseXMLString(xml, entityResolver);
    return serializeXML(doc, trimText);
  }

  @MixinMethod(documented = true)
  public static String serializeXML(final Node node, boolean trimText)
      throws IOException {
    Preconditions.checkNotNull(node);
    final StringWriter stringWriter = new StringWriter();
    final OutputFormat outFormat = new OutputFormat();
    outFormat.setIndent(true);
    outFormat.setNewlines(true);
    // Unlike writeXMLToFile, this leaves trimming to the caller. With trimText true, whitespace
    // around text is removed and inner runs of whitespace are collapsed.
    outFormat.setTrimText(trimText);
    outFormat.setEncoding(Charsets.UTF_8.name());
    outFormat.setNewLineAfterDeclaration(true);
    final XMLWriter xmlWriter = new XMLWriter(stringWriter, outFormat);
    // As in writeXMLToFile, non-ASCII characters become character references.
    xmlWriter.setMaximumAllowedCharacter(127);
    xmlWriter.write(node);
    xmlWriter.flush();
    xmlWriter.close();
    return stringWriter.toString();
  }
  
  /**
   * Save memory by replacing the attribute values and texts of the element and of its descendants
   * with equal strings shared through the given internedStrings map.
   */
  public static void internalizeStrings(Element element,
      Map<String, String> internedStrings) {
    // The first string seen for a value becomes the shared instance and is stored as both key and
    // value; later equal strings are replaced by it. The caller owns the map and can reuse it
    // across elements, e.g. ten attributes reading true end up pointing at one String.
    for (final Iterator<?> iter = element.attributeIterator(); iter.hasNext();) {
      final Attribute attribute = (Attribute) iter.next();
      final String value = attribute.getValue();
      if (value != null) {
        String cachedValue = internedStrings.get(value);
        if (cachedValue == null) {
          cachedValue = value;
          internedStrings.put(cachedValue, cachedValue);
        }
        attribute.setValue(cachedValue);
      }
    }

    for (final Iterator<?> iter = element.nodeIterator(); iter.hasNext();) {
      final Node node = (Node) iter.next();
      // Only Text nodes are rewritten. Child elements are handled by recursion, one call level per
      // nesting depth, and other node kinds are left unchanged.
      if (node instanceof Text) {
        final String text = node.getText();
        if (text != null) {
          String cachedValue = internedStrings.get(text);
          if (cachedValue == null) {
            cachedValue = text;
            internedStrings.put(cachedValue, cachedValue);
          }
          node.setText(cachedValue);
        }
      } else if (node instanceof Element) {
        internalizeStrings((Element) node, internedStrings);
      }
    }
  }


  /**
   * Deletes plain spaces and maps the lowercase accented vowels à è é ì ò ù to ASCII, e.g. Città
   * Nuova becomes CittaNuova. Uppercase accented letters, tabs and other characters pass through
   * unchanged, and a null input throws NullPointerException.
   */
  public static String normalizeTagName(String input) {
    input = input.replace(" ", "");
    input = input.replace("\u00e0", "a");
    input = input.replace("\u00e8", "e");
    input = input.replace("\u00e9", "e");
    input = input.replace("\u00ec", "i");
    input = input.replace("\u00f2", "o");
    input = input.replace("\u00f9", "u");
    return input;
  }
}
