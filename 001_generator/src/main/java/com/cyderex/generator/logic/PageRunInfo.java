/*
 * Captures, once at construction, the run-time data of a page: its URL fragments, the ids of its
 * XOR pages and its client and server propagation flags. The getters then only return these stored
 * values. The helpers are used only inside the constructor and are released at its end.
 */
package com.cyderex.generator.logic;

import com.google.common.collect.ImmutableList;
import com.cyderex.commons.dom4j.Elements2;
import com.cyderex.generator.helpers.RuntimeHelper;

import java.util.List;

import org.dom4j.Element;

/** Describes the run-time behaviour of a page. */
public class PageRunInfo extends AbstractPanelRunInfo {

    private final List<String> urlFragments;

    private final List<String> xorPageIds;

    private final PropagationModes propagationModes;

    public PageRunInfo(Element page, ModelProvider modelProvider) {
        super(page, modelProvider);
        // Fragments are the tokens that Elements2.attributeTokens returns for the page's
        // "urlFragment" attribute, copied into an immutable list.
        this.urlFragments = ImmutableList.copyOf(Elements2.attributeTokens(page, "urlFragment"));
        ImmutableList.Builder<String> ids = ImmutableList.builder();
        // The ids keep the order in which xpn.getXorPages returns the pages.
        for (Element xorPage : xpn.getXorPages(page)) {
            ids.add(xorPage.attributeValue("id"));
        }
        this.xorPageIds = ids.build();
        // Only the two flags of the propagation mode are kept, not the mode object itself.
        RuntimeHelper.PropagationMode propagationMode = runtimeHelper.getPropagationMode(page);
        boolean client = propagationMode.isClient();
        boolean server = propagationMode.isServer();
        this.propagationModes = new PropagationModes(
                client,
                server);
        // Comes after the last use of xpn and runtimeHelper, so any new use of them in this
        // constructor must go above this call.
        releaseHelpers();
    }

    public Element getPage() {
        return getPanel();
    }

    @Override
    public List<String> getUrlFragments() {
        return urlFragments;
    }

    public List<String> getXorPageIds() {
        return xorPageIds;
    }

    public PropagationModes getPropagationModes() {
        return propagationModes;
    }

    /**
     * Its constructor is private, so instances come only from PageRunInfo.
     */
    public static final class PropagationModes {
        private final boolean client;
        private final boolean server;

        private PropagationModes(
                boolean client,
                boolean server) {
            this.client = client;
            this.server = server;
        }

        public boolean isClient() {
            return client;
        }

        public boolean isServer() {
            return server;
        }
    }

    @Override
    protected String getLabel() {
        return "Page";
    }
}
