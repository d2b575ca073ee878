package com.cyderex.model.query;

import com.cyderex.model.FlowType;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.query.cache.Cache;
import com.google.common.base.Preconditions;

import org.dom4j.Element;

/**
 * Queries on ensembles: the top primary panels and modules between which ajax windows are
 * opened or replaced.
 */
public class EnsemblesExplorer {

	private final Explorer explorer;

	public EnsemblesExplorer(Explorer explorer) {
		this.explorer = Preconditions.checkNotNull(explorer);
	}

	/**
	 * Whether the ensemble member is opened in a window, or replaces one: a navigation flow
	 * entering it has {@code @ajaxOpenWindow="true"}.
	 */
	public boolean isOpenedOrReplacedMember(Element ensembleMember) {
		Preconditions.checkArgument(MElements.isEnsembleMember(ensembleMember), "Not an ensemble member - %s",
				ensembleMember);
		return explorer.getCache().get(ensembleMember, new Cache.Initializer1<Element, Boolean>() {
			@Override
			public Boolean init(Element member) {
				for (Element flow : explorer.intModel().getEnteringFlows(member, FlowType.NAVIGATION)) {
					if ("true".equals(flow.attributeValue("ajaxOpenWindow"))) {
						return true;
					}
				}
				return false;
			}
		});
	}
}
