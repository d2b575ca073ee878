/*
 * Maps model domain elements to data-source identifiers and query builders for the older web
 * generator. getDataSourceId moves from a role to its association and reads that element's
 * database attribute. When none is declared, volatile elements get fixed bean-store names.
 * createQuery starts a query descriptor from the class id.
 */
package com.cyderex.generator.helpers.webold;

import com.google.common.base.Strings;
import com.cyderex.commons.transform.groovy.mixin.MixinMethod;
import com.cyderex.data.model.query.QueryDescriptorBuilder;
import com.cyderex.generator.helpers.AbstractHelper;
import com.cyderex.model.elements.AssociationElements;
import com.cyderex.model.elements.RoleElements;
import com.cyderex.model.query.webold.OldWebExplorer;

import org.dom4j.Element;

public final class DataMappingHelper extends AbstractHelper<OldWebExplorer, OldWebHelpersBean> {
    DataMappingHelper(OldWebHelpersBean helpers) {
        super(helpers);
    }

    @MixinMethod(documented = true)
    public String getDataSourceId(Element domainElement) {
        // A role's association takes its place before the database attribute is read.
        if (RoleElements.is(domainElement)) {
            domainElement = RoleElements.getAssociation(domainElement);
        }
        String dsId = domainElement.valueOf("@db:database");
        // This applies only when no database is declared. An association is replaced by its source
        // element. A volatile element then yields "application_beans" when volatileScope is
        // "application", otherwise "session_beans". A non-volatile element returns the empty or
        // null dsId unchanged.
        if (Strings.isNullOrEmpty(dsId)) {
            if (AssociationElements.is(domainElement)) {
                domainElement = AssociationElements.getSource(domainElement);
            }
            if ("volatile".equals(domainElement.attributeValue("duration"))) {
                if ("application".equals(domainElement.attributeValue("volatileScope"))) {
                    return "application_beans";
                }
                return "session_beans";
            }
        }
        return dsId;
    }

    @MixinMethod(documented = true)
    public QueryDescriptorBuilder createQuery(Element domainClass) {
        return QueryDescriptorBuilder.from(domainClass.valueOf("@id"));
    }
}
