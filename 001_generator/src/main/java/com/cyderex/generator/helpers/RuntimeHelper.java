package com.cyderex.generator.helpers;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.collect.Sets;
import com.cyderex.generator.logic.AbstractChainComponentRunInfo;
import com.cyderex.generator.logic.AbstractPanelRunInfo;
import com.cyderex.generator.logic.AbstractRunInfo;
import com.cyderex.generator.logic.ActionRunInfo;
import com.cyderex.generator.logic.ChainRunInfo;
import com.cyderex.generator.logic.EnsembleRunInfo;
import com.cyderex.generator.logic.FloatingEventRunInfo;
import com.cyderex.generator.logic.FlowRunInfo;
import com.cyderex.generator.logic.GenerationContext;
import com.cyderex.generator.logic.ModelProvider;
import com.cyderex.generator.logic.ModuleRunInfo;
import com.cyderex.generator.logic.OperationRunInfo;
import com.cyderex.generator.logic.PortDefinitionRunInfo;
import com.cyderex.generator.logic.WRChainCollectorRunInfo;
import com.cyderex.generator.runmodel.DefaultGlobalEstimates;
import com.cyderex.generator.runmodel.GlobalEstimates;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.ActionElements;
import com.cyderex.model.elements.ChainComponentElements;
import com.cyderex.model.elements.FloatingEventElements;
import com.cyderex.model.elements.FlowElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.ModuleElements;
import com.cyderex.model.elements.NavigationFlowElements;
import com.cyderex.model.elements.OperationElements;
import com.cyderex.model.elements.PanelElements;
import com.cyderex.model.elements.PortDefinitionElements;
import com.cyderex.model.elements.WRChainCollectorElements;
import com.cyderex.model.query.Explorer;
import com.cyderex.model.query.cache.Cache;

import java.io.File;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * This class extends the AbstractHelper class 
 * adding useful features to runtime code generation.
 *
 * @param <X> the type of <i>Explorer</i> that can be used via helper
 * instance.
 * @param <H> the type of the <i>GenerationHelpersBean</i> bean used
 * by the helper.
 */
public abstract class RuntimeHelper<X extends Explorer, H extends GenerationHelpersBean<X>>
        extends AbstractHelper<X, H> {
    
    /**
     * A typedef to report single element change type. 
     */
    public enum RuntimeViewChange {
        /**
         * The changes in the element surely changed actual runtime
         * view generation. 
         */
        CHANGED(true, false),
        
        /**
         * The changes in the element may or may not change actual
         * runtime view generation.
         */
        MAYBE_CHANGED(true, true),
        
        /**
         * The changes in the element surely did not change actual
         * runtime view generation.
         */
        SAME(false, true);
        
        /**
         * MAYBE_CHANGED sets both flags, so isPossiblyChanging() and isPossiblyStaying() are not
         * complements. Only CHANGED is never staying, and only SAME is never changing.
         */
        private final boolean possiblyChanging;
        private final boolean possiblyStaying;
        
        private RuntimeViewChange(boolean changing, boolean staying) {
            this.possiblyChanging = changing;
            this.possiblyStaying = staying;
        }
        
        /**
         * Check if element may change runtime view generation, meaning
         * that at least it was <i>MAYBE_CHANGED</i> or <i>CHANGED</i>.
         * @return
         *      true if the element changes may or does change actual
         *      runtime view generation.
         */
        public boolean isPossiblyChanging() {
            return possiblyChanging;
        }
        
        /**
         * Check if element does not change runtime view generation, 
         * meaning it was <i>MAYBE_CHANGED</i> or <i>SAME</i>.
         * @return
         *      true if the element changes does not change actual
         *      runtime view generation.
         * @see #isPossiblyChanging()
         */
        public boolean isPossiblyStaying() {
            return possiblyStaying;
        }
    }
    
    /**
     * Like RuntimeViewChange, MIXED sets both flags, so a mode can be server and client at once.
     * Only SERVER is never client, and only CLIENT is never server.
     */
    public enum PropagationMode {
        
        /** Logic fully computed in controllers */
        SERVER(true, false),
        
        /** 
         * Precomputation in controllers plus further computation in scripts 
         */
        MIXED(true, true),
        
        /** Logic fully computed in scripts */
        CLIENT(false, true);
        
        private final boolean server;
        private final boolean client;
        
        private PropagationMode(boolean server, boolean client) {
            this.server = server;
            this.client = client;
        }

        public boolean isServer() {
            return server;
        }

        public boolean isClient() {
            return client;
        }
        
        /**
         * True for MIXED and CLIENT, the two modes where scripts take part in the computation.
         */
        public boolean hasLogicPreserveStore() {
            return isClient();
        } 
    }

    /**
     * Default constructor.
     * 
     * @param beanArg
     *      the instance of the <i>GenerationHelpersBean</i> bean that 
     *      the helper is being using for. 
     */
    protected RuntimeHelper(H beanArg) {
        super(beanArg);
    }
    
    public abstract boolean useUniqueInputParameters();
    
    public abstract boolean useIndependentLayoutViews();
    
    /**
     * Tune runtime generation, so as to put beans for created master 
     * panels (at Init/Exec time) in a repository reachable from 
     * callers, so that they get to use them in a read-only manner as
     * if they were theirs <i>PanelResultBeans</i>.
     * @return
     *      true if created beans must be made available.
     */
    public abstract boolean useLendableMasterPanelResultBeans();
    
    /**
     * Get how much the alteration of a model element affects the
     * runtime generation. 
     * @param originalElmArg
     *      the element before the alteration.
     * @param realElmArg
     *      the element after the alteration.
     * @return
     *      the change type of the element.
     */
    public abstract RuntimeViewChange getRuntimeViewChange(
            Element originalElmArg, Element realElmArg);
    
    public abstract PropagationMode getPropagationMode(Element chainCompArg);
    
    /**
     * Test if any navigation flow of a topPanel element acts on the
     * ensemble the topPanel belongs to.
     * @param topPanelArg
     *      the topPanel element to be checked.
     * @return 
     *      true if at least one navigation flow of the topPanel is
     *      ensemble acting.
     */
    public boolean isEnsembleActingPanel(Element topPanelArg) {
        PanelElements.checkArgument(topPanelArg);
        // The scan over the panel's navigation flows runs inside a cache initializer for the panel
        // element. It stops at the first flow that isEnsembleActingFlow accepts.
        return cache.get(topPanelArg,
                new Cache.Initializer1<Element, Boolean>() {
                    @Override
                    public Boolean init(Element topPanelArg) {
                        for (Element navFlow : explorer.intModel()
                                .getNavigationFlowsByTopPanel(topPanelArg)) {
                            if (isEnsembleActingFlow(navFlow))
                                return true;
                        }
                        return false;
                    }
            
        });
    }
    
    /**
     * Test if any navigation flow exiting a module element acts on the
     * ensemble the module belongs to. Modules not belonging to an
     * ensemble are never acting.
     * @param moduleArg
     *      the module element to be checked.
     * @return
     *      true if at least one exiting navigation flow of the module
     *      is ensemble acting.
     */
    public boolean isEnsembleActingModule(Element moduleArg) {
        ModuleElements.is(moduleArg);
        // Modules outside any ensemble return false here, before any cache entry is made for them.
        if (!MElements.isEnsembleMember(moduleArg))
            return false;
        
        return cache.get(moduleArg, 
                new Cache.Initializer1<Element, Boolean>() {
                    @Override
                    public Boolean init(Element moduleArg) {
                        for (Element navFlow : 
                            explorer.intModel().getExitingFlows(moduleArg, 
                                    FlowType.NAVIGATION)) {
                            if (isEnsembleActingFlow(navFlow))
                                return true;
                        }
                        return false;
                    }
            
        });
    }

    
    /**
     * Check if a navigation flow is acting in the ensemble of its
     * closest ensemble member.
     * <p/>
     * A navigation flow is acting if ensemble actions are bound to it,
     * or if any navigation flow exiting the chain component it targets
     * is acting in turn.
     * @param flowElmArg
     *      the navigation flow to be checked.
     * @return 
     *      true if the navigation flow is ensemble acting.
     */
    final protected boolean isEnsembleActingFlow(Element flowElmArg) {
        NavigationFlowElements.checkArgument(flowElmArg);
        // Flows with no closest ensemble member are never acting.
        return cache.get(flowElmArg,
                new Cache.Initializer1<Element, Boolean>() {
                    @Override
                    public Boolean init(Element flowElmArg) {
                        Optional<Element> member = MElements.getClosestEnsembleMember(flowElmArg);
                        if (!member.isPresent())
                            return false;
                        EnsembleRunInfo memberRunInfo = getEnsembleRunInfo(member.get());
                        // The whole search uses the run info of the starting flow's member. Flows
                        // reached further down are checked against that member's actions, not
                        // against their own member's.
                        return reachesMemberActingFlow(flowElmArg,
                                Sets.<Element>newHashSet(), memberRunInfo);
                    }
                    
                    private boolean reachesMemberActingFlow(Element flowElmArg, 
                            Set<Element> visitedFlowsArg, EnsembleRunInfo memberRunInfoArg) {
                        // The visited set is shared by every branch of one search. A flow already
                        // seen returns false, so cycles in the navigation graph end the recursion.
                        // A flow reachable along two paths is examined only once.
                        if (!visitedFlowsArg.add(flowElmArg)) 
                            return false;
                        
                        // Return true when it contains ensemble actions
                        EnsembleRunInfo.MemberActions flowRunInfo =
                                memberRunInfoArg.getMemberActions(flowElmArg);
                        if (flowRunInfo != null) {
                            // A flow acts if it has an opened action, or if at least one closed
                            // list is non-empty. Closed lists that are all empty do not count.
                            if (flowRunInfo.getOpened() != null)
                                return true;
                            for (EnsembleRunInfo.ClosedList closedList : flowRunInfo.getClosedLists()) {
                                if (!closedList.getElements().isEmpty())
                                    return true;
                            }
                        }
                        
                        // Proceed otherwise from target
                        Element target = FlowElements.getTargetFloating(flowElmArg);
                        // Only chain component targets pass the search on, through their exiting
                        // navigation flows.
                        if (ChainComponentElements.is(target)) {
                            for (Element targetFlowElm : 
                                explorer.intModel().getExitingFlows(target,
                                        FlowType.NAVIGATION)) {
                                // One target flow is enough.
                                if (reachesMemberActingFlow(targetFlowElm, 
                                        visitedFlowsArg, memberRunInfoArg))
                                    return true;
                            }
                            return false;
                        }
                        
                        // Other targets end the search
                        return false;
                    }
                        
            });
    }
    
    /**
     * Get <i>ChainRunInfo</i> that contains the chain component 
     * provided as argument.
     * @param chainCompArg
     *      the chain component.
     * @return
     *      the reference to a <i>ChainRunInfo</i> instance.
     */
    public ChainRunInfo getChainRunInfo(Element chainCompArg) {
        final String chainId = explorer.chains().getChainId(chainCompArg);
        
        // This local shadows the cache field, so this.cache is needed to reach the field. The run
        // info cache is keyed by chain id, not by component, so components of one chain are looked
        // up under the same key.
        RunInfoCache<String, ChainRunInfo> cache = this.cache.get(
                new Cache.Initializer0<RunInfoCache<String, ChainRunInfo>>() {
            @Override
            public RunInfoCache<String, ChainRunInfo> init() {
                // The size estimate counts modules at a third. For example, 300 actions, 150
                // operations, 90 modules and no events or port definitions give 300 + 150 + 30 =
                // 480, and 480 / 15 = 32. Integer division gives 0 when the sum is below 15.
                int nOfChainComponents = explorer.intModel().getAllActions().size() +
                        explorer.intModel().getAllFloatingEvents().size() +
                        explorer.intModel().getAllOperations().size() +
                        explorer.intModel().getAllModules().size()/3 +
                        explorer.intModel().getAllPortDefinitions().size();
                return new RunInfoCache<String, ChainRunInfo>(nOfChainComponents/15);
            }
        });
        // chainCompArg is read inside the anonymous supplier, so it must stay effectively final.
        return cache.get(chainId, new Supplier<ChainRunInfo>() {

            @Override
            public ChainRunInfo get() {
                ModelProvider provider = getModelProvider();
                ChainRunInfo chainRunInfo = new ChainRunInfo(chainCompArg, provider);
                dumpRunInfoDebugInfo(chainRunInfo);
                return chainRunInfo;
            }
        });
    }
    
    /**
     * getFlowRunInfo calls this for the closest top panel of a flow's source.
     */
    protected abstract AbstractPanelRunInfo doGetPanelRunInfo(Element topPanelArg);
    
    /**
     * Get <i>FlowRunInfo</i> for the model flow provided as argument.
     * @param flowElmArg
     *      the model flow element.
     * @return
     *      the reference to a <i>FlowRunInfo</i> instance.
     */
    public FlowRunInfo getFlowRunInfo(Element flowElmArg) {
        // The panel run info comes from the flow's source, not its target. When the source has no
        // top panel, the FlowRunInfo is built with a null panel. No cache is used here: every call
        // builds a new FlowRunInfo.
        Element fElm = FlowElements.getSourceFloating(flowElmArg);
        Optional<Element> topPanelElm = MElements.getClosestTopPanel(fElm);
        ModelProvider provider = getModelProvider();
        FlowRunInfo flowRunInfo = topPanelElm.isPresent() ? new FlowRunInfo(flowElmArg,
                doGetPanelRunInfo(topPanelElm.get()), provider) : new FlowRunInfo(flowElmArg, null, provider);
        
        dumpRunInfoDebugInfo(flowRunInfo);
        return flowRunInfo;
    }
    
    /**
     * Get <i>AbstractRunInfo</i> for the chain component provided as
     * argument.
     * @param chainCompArg
     *      the chain component element.
     * @return
     *      the reference to a <i>AbstractRunInfo</i> instance.
     */
    public AbstractChainComponentRunInfo getChainComponentRunInfo(
            Element chainCompArg) {
        
        // Each branch builds a new run info, and only the enclosing ChainRunInfo goes through a
        // cache. A new chain component type needs its own branch here, or it ends in the
        // AssertionError below.
        ChainComponentElements.checkArgument(chainCompArg);
        if (OperationElements.is(chainCompArg))
            return getOperationRunInfo(chainCompArg);
        else if (FloatingEventElements.is(chainCompArg))
            return getFloatingEventRunInfo(chainCompArg);
        else if (ModuleElements.is(chainCompArg))
            return getModuleRunInfo(chainCompArg);
        else if (ActionElements.is(chainCompArg))
            return getActionRunInfo(chainCompArg);
        else if (PortDefinitionElements.is(chainCompArg))
            return getPortDefinitionRunInfo(chainCompArg);
        else if (WRChainCollectorElements.is(chainCompArg))
            return getWRChainCollectorRunInfo(chainCompArg);
        throw new AssertionError("All chain component types must be supported");
    }

    /**
     * Get <i>OperationRunInfo</i> that contains the chain component 
     * provided as argument.
     * @param operationArg
     *      the operation chain component.
     * @return
     *      the reference to a <i>OperationRunInfo</i> instance.
     */
    public OperationRunInfo getOperationRunInfo(Element operationArg) {
        OperationElements.checkArgument(operationArg);
        ModelProvider provider = getModelProvider();
        ChainRunInfo chainInfo = getChainRunInfo(operationArg);
        OperationRunInfo opInfo = new OperationRunInfo(operationArg, 
                chainInfo, provider);
        dumpRunInfoDebugInfo(opInfo);
        return opInfo;
    }

    /**
     * Get <i>FloatingEventRunInfo</i> that contains the chain 
     * component provided as argument.
     * @param eventArg
     *      the floating event chain component.
     * @return
     *      the reference to a <i>FloatingEventRunInfo</i> instance.
     */
    public FloatingEventRunInfo getFloatingEventRunInfo(Element eventArg) {
        FloatingEventElements.checkArgument(eventArg);
        ModelProvider provider = getModelProvider();
        ChainRunInfo chainInfo = getChainRunInfo(eventArg);
        FloatingEventRunInfo eventInfo = new FloatingEventRunInfo(eventArg,
                chainInfo, provider);
        dumpRunInfoDebugInfo(eventInfo);
        return eventInfo;
    }

    /**
     * Get <i>ModuleRunInfo</i> that contains the chain 
     * component provided as argument.
     * @param moduleArg
     *      the module chain component.
     * @return
     *      the reference to a <i>ModuleRunInfo</i> instance.
     */
    public ModuleRunInfo getModuleRunInfo(Element moduleArg) {
        ModuleElements.checkArgument(moduleArg);
        ModelProvider provider = getModelProvider();
        ChainRunInfo chainInfo = getChainRunInfo(moduleArg);
        ModuleRunInfo moduleInfo = new ModuleRunInfo(moduleArg, chainInfo, 
                provider);
        dumpRunInfoDebugInfo(moduleInfo);
        return moduleInfo;
    }

    /**
     * Get <i>ActionRunInfo</i> that contains the chain component 
     * provided as argument.
     * @param actionArg
     *      the action chain component.
     * @return
     *      the reference to a <i>ActionRunInfo</i> instance.
     */
    public ActionRunInfo getActionRunInfo(Element actionArg) {
        ActionElements.checkArgument(actionArg);
        ModelProvider provider = getModelProvider();
        ChainRunInfo chainInfo = getChainRunInfo(actionArg);
        ActionRunInfo actionInfo = new ActionRunInfo(actionArg, chainInfo, 
                provider);
        dumpRunInfoDebugInfo(actionInfo);
        return actionInfo;
    }

    /**
     * Get <i>PortDefinitionRunInfo</i> that contains the chain
     * component provided as argument.
     * @param portDefArg
     *      the port definition chain component.
     * @return
     *      the reference to a <i>PortDefinitionRunInfo</i> instance.
     */
    public PortDefinitionRunInfo getPortDefinitionRunInfo(Element portDefArg) {
        PortDefinitionElements.checkArgument(portDefArg);
        ModelProvider provider = getModelProvider();
        ChainRunInfo chainInfo = getChainRunInfo(portDefArg);
        PortDefinitionRunInfo portDefInfo = new PortDefinitionRunInfo(portDefArg, chainInfo, 
                provider);
        dumpRunInfoDebugInfo(portDefInfo);
        return portDefInfo;
    }

    /**
     * Get <i>WRChainCollectorRunInfo</i> that contains the chain 
     * component provided as argument.
     * @param chainCollectorArg
     *      the WRChainCollector chain component.
     * @return
     *      the reference to a <i>WRChainCollectorRunInfo</i> instance.
     */
    public WRChainCollectorRunInfo getWRChainCollectorRunInfo(Element chainCollectorArg) {
        WRChainCollectorElements.checkArgument(chainCollectorArg);
        ModelProvider provider = getModelProvider();
        ChainRunInfo chainInfo = getChainRunInfo(chainCollectorArg);
        WRChainCollectorRunInfo chainCollectorInfo = new WRChainCollectorRunInfo(chainCollectorArg,
                chainInfo, provider);
        dumpRunInfoDebugInfo(chainCollectorInfo);
        return chainCollectorInfo;
    }

    /**
     * Get <i>EnsembleRunInfo</i> for the element given as argument.
     * <p/>
     * If the element is not an ensemble member, then nothing 
     * is returned.
     * @param member
     *      the ensemble member element. 
     * @return
     *      the reference to <i>EnsembleRunInfo</i> instance.
     */
    @Nullable
    public EnsembleRunInfo getEnsembleRunInfo(final Element member) {
        // Non-members get null, so callers must check the result.
        if (!MElements.isEnsembleMember(member))
            return null;
        final RunInfoCache<Element, EnsembleRunInfo> runInfoCache =
                cache.get(new Cache.Initializer0<RunInfoCache<Element, EnsembleRunInfo>>() {
                    
                    @Override
                    public RunInfoCache<Element, EnsembleRunInfo> init() {
                        Collection<Element> topPrimaryPanels = explorer.intModel()
                                .getAllTopPrimaryPanels();
                        // This cache is sized by the number of top primary panels, not by the
                        // number of members.
                        return new RunInfoCache<Element, EnsembleRunInfo>(topPrimaryPanels.size());
                    }
                });
        
        return retrieveRunInfo(member, runInfoCache,
                new RunInfoInit<EnsembleRunInfo>() {

                    @Override
                    public EnsembleRunInfo init(Element memberArg) {
                        ModelProvider provider = getModelProvider();
                        EnsembleRunInfo eRunInfo = new EnsembleRunInfo(
                                memberArg, provider);
                        
                        dumpRunInfoDebugInfo(eRunInfo);
                        
                        // Every member element of the ensemble is mapped to this same instance. A
                        // later request for any other member then uses the key already filled here
                        // instead of building a second EnsembleRunInfo.
                        for (Element element : eRunInfo.getMemberElements())
                            runInfoCache.put(element, eRunInfo);

                        return eRunInfo;
                    }
                });
    }
    
    /**
     * Every run info built by this helper gets the same ModelProvider, and it is created through
     * the cache once the initializer runs.
     */
    protected final ModelProvider getModelProvider() {
        // Assume the same ModelProvider regardless of selected argument
        return cache.get(new Cache.Initializer0<ModelProvider>() {

                    @Override
                    public ModelProvider init() {
                        // Estimate bound for gates 
                        int nOfActions = explorer.intModel().getAllActions().size();
                        int nOfModules = explorer.intModel().getAllModules().size();
                        int nOfFloatingEvents = explorer.intModel().getAllFloatingEvents().size();
                        int nOfPortDefinitions = explorer.intModel().getAllPortDefinitions().size();
                        int nOfOperations = explorer.intModel().getAllOperations().size();
                        
                        int nOfChainComps = nOfActions + nOfModules +
                                nOfFloatingEvents + nOfPortDefinitions +
                                nOfOperations;
                        // Both counts are kept at least 1, so the division below can never be by
                        // zero.
                        int nOfMasters = Math.max(1, explorer.intModel().getAllTopPrimaryPanels().size());
                        int nOfChains = Math.max(1, nOfChainComps/100);
                        
                        // The gate count is (masters + chains)^2 / chains, rounded up, with a
                        // floor of 10. For example, 250 chain components give 2 chains, and with 4
                        // masters that is (4 + 2)^2 / 2 = 18 gates. With 50 components and 1
                        // master the result is (1 + 1)^2 / 1 = 4, so the floor of 10 applies.
                        int nOfGates = Math.max(10, 
                                (int) Math.ceil(Math.pow((nOfMasters + nOfChains), 2)/nOfChains));
                        
                        GlobalEstimates globalEstimates = new DefaultGlobalEstimates(nOfGates);

                        GenerationContext context = new GenerationContext(globalEstimates, explorer, RuntimeHelper.this);
                        return new ModelProvider(context);
                    }
                });
    }
    
    /**
     * Dumps happen only when the system property wr.runInfoDebugDir is set to a non-blank value.
     * The directory is created first if needed. A null run info is ignored.
     */
    protected static final void dumpRunInfoDebugInfo(AbstractRunInfo eRunInfo) {
        if (eRunInfo == null) 
            return;
        String dumpPath = System.getProperty("wr.runInfoDebugDir");
        if (!StringUtils.isBlank(dumpPath)) {
            File dumpFile = new File(dumpPath);
            dumpFile.mkdirs();
            eRunInfo.dumpDebugInfo(dumpFile);
        }
    }
    
    /**
     * Builds the run info for the real element that retrieveRunInfo passes in.
     */
    protected interface RunInfoInit<T extends AbstractRunInfo> {
    
        T init(Element elmArg);
    }
    
    protected final <T extends AbstractRunInfo> T retrieveRunInfo(
            final Element input, final @Nullable RunInfoCache<Element, T> runInfoCache,
            final RunInfoInit<T> init) {
        // Both the cache key and the init argument are the element from getRealElement, not the
        // input as given.
        final Element myInput = ProjectHelper.getRealElement(input);
        return helpers.getProject().runWithoutExpansion(new Callable<T>() {

            @Override
            public T call() {
                // With a null cache nothing is stored, and init runs on every call.
                if (runInfoCache != null)
                    return runInfoCache.get(myInput, new Supplier<T>() {

                        @Override
                        public T get() {
                            return init.init(myInput);
                        }
                    });
                else 
                    return init.init(myInput);
            }
        });
    }
}
