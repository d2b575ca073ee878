/*
 * Assembles the helper set for the older web generator and exposes each helper through a getter.
 * Each helper receives this bean and reaches the others through its getters; for example,
 * JspHtmlHelper calls getMVC and getRuntime. Three helpers are created in field initializers and
 * five in the constructor, each passed through addHelper.
 */
package com.cyderex.generator.helpers.webold;

import com.cyderex.generator.helpers.GenerationHelpersBean;
import com.cyderex.generator.helpers.InteractionModelHelper;
import com.cyderex.model.query.Context;
import com.cyderex.model.query.webold.OldWebExplorer;

public final class OldWebHelpersBean extends GenerationHelpersBean<OldWebExplorer> {
    /**
     * Field initializers run after the super constructor and before the constructor body, so these
     * three helpers are added before the five created below.
     */
    private final WebComponentsHelper componentsHelper = addHelper(new WebComponentsHelper(this));

    private final DataMappingHelper dataMappingHelper = addHelper(new DataMappingHelper(this));

    private final RunningProfileHelper runningProfilesHelper;
    
    private final WebModelHelper webModelHelper = addHelper(new WebModelHelper(this));

    private final WebRuntimeHelper runtimeHelper;

    private final MvcHelper mvcHelper;

    private final WebLayoutHelper layoutHelper;

    private final JspHtmlHelper htmlHelper;

    public OldWebHelpersBean(Context wr) {
        super(OldWebExplorer.class, wr);

        // These five are built only after super(...) has set up the explorer and context that
        // helpers read.
        this.runningProfilesHelper = addHelper(new RunningProfileHelper(this));
        this.runtimeHelper = addHelper(new WebRuntimeHelper(this));
        this.mvcHelper = addHelper(new MvcHelper(this));
        this.layoutHelper = addHelper(new WebLayoutHelper(this));
        this.htmlHelper = addHelper(new JspHtmlHelper(this));
    }

    @Override
    public WebComponentsHelper getComponents() {
        return componentsHelper;
    }
    
    public DataMappingHelper getDataMapping(){
        return dataMappingHelper;
    }
    
    @Override
    public InteractionModelHelper<?, ?> getIntModel() {
        return getWebModel();
    }
    
    public WebModelHelper getWebModel(){
        return webModelHelper;
    }
    
    public RunningProfileHelper getRunningProfiles(){
        return runningProfilesHelper;
    }

    @Override
    public WebRuntimeHelper getRuntime() {
        return runtimeHelper;
    }

    public MvcHelper getMVC() {
        return mvcHelper;
    }

    @Override
    public WebLayoutHelper getLayout() {
        return layoutHelper;
    }

    @Override
    public JspHtmlHelper getHTML() {
        return htmlHelper;
    }
}
