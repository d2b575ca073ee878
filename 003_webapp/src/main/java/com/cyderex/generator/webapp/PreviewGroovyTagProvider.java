/*
 * Reuses the web tag lookup but picks preview start and end tag files, so "ns:name" maps to
 * name.preview.start.tag; config lookup is unchanged.
 */
package com.cyderex.generator.webapp;

import com.cyderex.model.query.ResourceLocator;

class PreviewGroovyTagProvider extends WebAppGroovyTagProvider {

  PreviewGroovyTagProvider(ResourceLocator locator) {
    super(locator);
  }
  
  @Override
  protected String getStartTagFileExtension() {
    return ".preview.start.tag";
  }
  

  @Override
  protected String getEngTagFileExtension() {
    return ".preview.end.tag";
  }

}
