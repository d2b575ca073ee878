/*
 * Maps relative resource paths to file URLs under one plugin directory, which is set at
 * construction and rejected if null.
 */
package com.cyderex.generator.webapp;

import com.google.common.base.Preconditions;
import com.cyderex.model.query.AbstractResourceLocator;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Locates the resources in the directory of the web app generation plugin.
 */
final class WebAppResourceLocator extends AbstractResourceLocator {

  private final File webappPluginDir;

  WebAppResourceLocator(File webappPluginDir) {
    this.webappPluginDir = Preconditions.checkNotNull(webappPluginDir);
  }

  @Override
  public URL locateResource(String path) {
    try {
      // The path is resolved against the directory; the file is not required to exist.
      return new File(webappPluginDir, path).toURI().toURL();
    } catch (MalformedURLException e) {
      // Wrapped unchecked so that callers need not declare it.
      throw new RuntimeException(e);
    }
  }

  @Override
  public String toString() {
    return "Files in directory " + webappPluginDir;
  }
}
