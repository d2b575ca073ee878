/*
 * Wires together the mobile generation helpers. Each helper is built with a reference to this bean
 * and registered through addHelper, and the getters return the same instances each time, several
 * of them as covariant overrides of the base bean's accessors.
 */
package com.cyderex.generator.helpers.mobile;

import com.cyderex.generator.helpers.GenerationHelpersBean;
import com.cyderex.generator.helpers.InteractionModelHelper;
import com.cyderex.model.query.Context;
import com.cyderex.model.query.mobile.MobileExplorer;

public final class MobileHelpersBean extends GenerationHelpersBean<MobileExplorer> {

  /**
   * Field initializers run in declaration order after the superclass constructor, so each helper
   * receives this bean before construction finishes. A helper that called the bean's getters in
   * its constructor would see later helpers still null.
   */
  private final MobileComponentsHelper componentsHelper = addHelper(new MobileComponentsHelper(this));
  private final DataMappingHelper dataMappingHelper = addHelper(new DataMappingHelper(this));
  private final MobileModelHelper mobileModelHelper = addHelper(new MobileModelHelper(this));
  private final MobileRuntimeHelper runtimeHelper = addHelper(new MobileRuntimeHelper(this));
  private final MobileLayoutHelper layoutHelper = addHelper(new MobileLayoutHelper(this));
  private final AjsHtmlHelper htmlHelper = addHelper(new AjsHtmlHelper(this));
  private final CordovaBuildHelper cordovaBuildHelper = addHelper(new CordovaBuildHelper(this));
  private final AngularBuildHelper angularBuildHelper = addHelper(new AngularBuildHelper(this));

  public MobileHelpersBean(Context wr) {
    super(MobileExplorer.class, wr);
  }

  @Override
  public MobileComponentsHelper getComponents() {
    return componentsHelper;
  }

  public DataMappingHelper getDataMapping() {
    return dataMappingHelper;
  }

  @Override
  public InteractionModelHelper<?, ?> getIntModel() {
    return getMobileModel();
  }

  public MobileModelHelper getMobileModel() {
    return mobileModelHelper;
  }

  @Override
  public MobileRuntimeHelper getRuntime() {
    return runtimeHelper;
  }

  @Override
  public MobileLayoutHelper getLayout() {
    return layoutHelper;
  }

  @Override
  public AjsHtmlHelper getHTML() {
    return htmlHelper;
  }

  public CordovaBuildHelper getCordovaBuildHelper() {
    return cordovaBuildHelper;
  }

  public AngularBuildHelper getAngularBuildHelper() {
    return angularBuildHelper;
  }

}
