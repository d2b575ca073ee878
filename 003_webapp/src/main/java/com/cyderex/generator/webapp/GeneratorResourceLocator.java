/*
 * Resolves resource paths against entries of the OSGi bundle that holds this class. A path with no
 * entry throws IllegalArgumentException rather than returning null.
 */
package com.cyderex.generator.webapp;

import com.google.common.base.Preconditions;
import com.cyderex.model.query.AbstractResourceLocator;

import java.net.URL;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

final class GeneratorResourceLocator extends AbstractResourceLocator {
  
  private final Bundle bundle;
  
  GeneratorResourceLocator() {
    // The bundle is fixed at construction.
    this.bundle = FrameworkUtil.getBundle(GeneratorResourceLocator.class);
  }

  @Override
  public URL locateResource(String path) {
    URL url = bundle.getEntry(path);
    Preconditions.checkArgument(url != null, "Resource '%s' not found", path);
    return url;
  }
}
