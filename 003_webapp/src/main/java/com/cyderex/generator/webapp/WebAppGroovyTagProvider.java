/*
 * Maps prefixed tag names such as "ui:button" to files under a Tags/<prefix> directory found
 * through a ResourceLocator. Start, end and config files are told apart by extensions that
 * subclasses can override. The namespace-directory lookup is memoised per instance, misses
 * included, and isProvidedTagNamespace and every file lookup go through it.
 */
package com.cyderex.generator.webapp;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.cyderex.commons.transform.groovy.IGroovyTagProvider;
import com.cyderex.generator.helpers.XMLUtils;
import com.cyderex.model.query.ResourceLocator;

import java.io.File;
import java.util.Map;

import org.dom4j.Element;

class WebAppGroovyTagProvider implements IGroovyTagProvider {
  
  private static final String TAGS_DIR = "Tags";
  private final ResourceLocator locator;
  /**
   * Caches one entry per prefix, with null standing for a prefix that has no tag directory; it is
   * a plain HashMap with no synchronisation.
   */
  private final Map<String, File> nsDirs;
 
  WebAppGroovyTagProvider(ResourceLocator locator) {
    this.locator = Preconditions.checkNotNull(locator);
    this.nsDirs = Maps.newHashMap();
  }

  @Override
  public boolean isProvidedTagNamespace(String tagName) {
    // The prefix must be non-empty, so names like "button" or ":button" are never provided.
    int index = tagName.indexOf(':');
    if (index > 0) {
      if (getNamespaceDir(tagName.substring(0, index)) != null) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  @Override
  public File getStartTagFile(String tagName) {
    return getTagFile(tagName, getStartTagFileExtension());
  }

  protected String getStartTagFileExtension() {
    return ".start.tag";
  }
  
  @Override
  public File getEndTagFile(String tagName) {
    return  getTagFile(tagName, getEngTagFileExtension());
  }

  protected String getEngTagFileExtension() {
    return ".end.tag";
  }

  @Override
  public Element getConfig(String tagName) {
    // The config file is parsed as XML; a parse failure is printed and treated the same as having
    // no config.
    File configFile = getTagFile(tagName, getConfigFileExtension());
    if (configFile != null) {
      try {
        return XMLUtils.parseXMLFile(configFile, null).getRootElement();
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
    } else {
      return null;
    }
  }

  protected String getConfigFileExtension() {
    return ".config.tag";
  }

  @Override
  public void initExpandVars(Map<String, Object> expandVars) {

  }

  private File getTagFile(String tagName, String extension) {
    int index = tagName.indexOf(':');
    if (index > 0) {
      File nsDir = getNamespaceDir(tagName.substring(0, index));
      if (nsDir != null) {
        // For "ui:button" and ".start.tag" this is Tags/ui/button.start.tag, returned only when it
        // exists as a regular file.
        File tagFile = new File(nsDir, tagName.substring(index + 1) + extension);
        if (tagFile.isFile()) {
          return tagFile;
        } else {
          return null;
        }
      } 
    } 
    return null;
  }
  
  private File getNamespaceDir(String prefix) {
    // containsKey is used so that a cached null is returned without asking the locator again.
    if (nsDirs.containsKey(prefix)) {
      return nsDirs.get(prefix);
    } 
    File nsDir = null;
    try {
      // An IllegalArgumentException from the locator, which is what the bundle locator throws for
      // an unknown path, counts as no namespace; other exceptions propagate.
      nsDir = locator.locateResourceFile(TAGS_DIR + '/' + prefix);
      if (!nsDir.isDirectory()) {
        nsDir = null;
      }
    } catch (IllegalArgumentException e) {
    }
    nsDirs.put(prefix, nsDir);
    return nsDir;
  }

}
