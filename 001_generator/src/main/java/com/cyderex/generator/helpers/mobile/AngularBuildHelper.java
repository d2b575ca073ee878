/*
 * Finds the names of the AngularJS modules that a mobile resource contributes. The name comes from
 * the resource's angularModuleName attribute, or else from scanning JavaScript source for
 * angular.module declarations. Scan results for a file are kept in the helper's cache, keyed by
 * the script file.
 */
package com.cyderex.generator.helpers.mobile;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;
import com.cyderex.commons.transform.groovy.mixin.MixinMethod;
import com.cyderex.generator.helpers.AbstractHelper;
import com.cyderex.model.layout.resources.Type;
import com.cyderex.model.query.cache.Cache;
import com.cyderex.model.query.layout.resources.Resource;
import com.cyderex.model.query.mobile.MobileExplorer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AngularBuildHelper extends
    AbstractHelper<MobileExplorer, MobileHelpersBean> {

  AngularBuildHelper(final MobileHelpersBean helpers) {
    super(helpers);
  }

  @MixinMethod
  public List<String> getContributedAngularModuleNames(Resource resource) {
    String declaredModuleName =
        resource.getElement().attributeValue("angularModuleName");
    // A declared name always wins and gives a one-element list. Only JavaScript resources without
    // one are scanned, with the path resolved against the directory of the resource's style. Other
    // resources, and scripts with no path, yield an empty list.
    if (declaredModuleName == null
        && resource.getType() == Type.JAVASCRIPT) {
      String path = resource.getElement().attributeValue("path");
      if (path != null) {
        File scriptFile =
            new File(explorer.styles().getDirectory(resource.getStyle()), path);
        return (List<String>) cache.get(scriptFile,
            new Cache.Initializer1<File, List<String>>() {
              @Override
              public List<String> init(File scriptFile) throws IOException {
                return doFindAngularModuleNames(scriptFile);
              }
            });
      }
    }
    if (declaredModuleName != null) {
      return ImmutableList.of(declaredModuleName);
    } else {
      return ImmutableList.of();
    }
  }

  @MixinMethod
  public List<String> getContributedAngularModuleNames(String scriptText) {
    Preconditions.checkNotNull(scriptText);
    return doFindAngularModuleNames(scriptText);
  }

  // Comments are matched as well, so that module declarations inside them are skipped;
  // group 2 holds the module name
  private static final Pattern ANGULAR_MODULE_PATTERN = Pattern
      .compile("(?m)/\\*(?s:.*?)\\*/|//.*?$|"
          + "\\bangular\\s*\\.\\s*module\\s*\\(\\s*(['\"])(.+?)\\1\\s*\\,");

  private List<String> doFindAngularModuleNames(final File scriptFile)
      throws IOException {
    // Reads the file in the platform default charset.
    return doFindAngularModuleNames(
        Files.toString(scriptFile, Charset.defaultCharset()));
  }

  private List<String> doFindAngularModuleNames(final String scriptText) {
    final ImmutableList.Builder<String> moduleNames = ImmutableList.builder();
    final Matcher m = ANGULAR_MODULE_PATTERN.matcher(scriptText);
    while (m.find()) {
      // Comment matches leave group 2 null and are dropped. Only the setter form with a following
      // comma counts: angular.module('app', []) adds app, while a lookup such as
      // angular.module('app') and a name in mismatched quotes are ignored.
      if (m.group(2) != null) {
        moduleNames.add(m.group(2));
      }
    }
    return moduleNames.build();
  }
}
