/*
 * Changes the project model in place before generation, always working on the element returned by
 * `wr.getProject()`. `expand` is the only entry point. It adds a servlet entry, or an
 * invalid-servlet marker, to `Servlets`, and freezes the module layout for one kind of explorer.
 * It then calls the two private helpers, which move job-scheduling settings into `JobScheduler`
 * elements and may add a cookie storage provider. Last, it tags the SystemModel package's classes,
 * and the associations touching them, with an owner project and a database attribute. Each call
 * adds new elements, so running it twice on one model adds them twice.
 */
package com.cyderex.generator.contributors;

import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.generator.helpers.ModulesHelper;
import com.cyderex.model.ProjectType;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.query.AbstractLayoutModelExplorer;
import com.cyderex.model.query.Context;
import com.cyderex.model.query.Explorer;
import com.cyderex.model.query.webold.OldWebExplorer;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Default expander contributor.
 */
public class DefaultExpanderContributor implements IModelExpander {
    
    /**
     * Qualified attribute with prefix `db`, set to "bpm-engine" on SystemModel classes and on the
     * associations linked to them.
     */
    private static final QName DB_ATTR_QNAME = QName
    .get("db:database", "http://www.cyderex.com/2006/WebML/Database");

    @Override
    public void expand(Context wr) throws Exception {
        Element webProject = wr.getProject();
        
        // `element` returns an existing `Servlets` child if there is one, so new servlet entries
        // join it rather than a second container.
        Element servlets = webProject.element("Servlets");
        if (servlets == null) {
            servlets = webProject.addElement("Servlets");
        }
        // A non-blank `baseVersion` on `WebModel` gets a full `Servlet` entry with fixed
        // attributes. Otherwise only an `InvalidServlet` element naming the same servlet is added.
        // A missing attribute reads as blank.
        if (!StringUtils.isBlank(webProject.valueOf("WebModel/@baseVersion"))) {
            Element servlet = servlets.addElement("Servlet");
            servlet.addAttribute("name", "act-servlet");
            servlet.addAttribute("class", "com.cyderex.spring.servlets.WRActivationServlet");
            servlet.addAttribute("loadOnStartup", "3");
            servlet.addAttribute("url", "/WRAdmin/activation-request.cyderex");
        } else {
            servlets.addElement("InvalidServlet").setText("act-servlet");
        }
        
        Explorer explorer = wr.getExplorer();
        // The layout is frozen only for `OldWebExplorer`. Its cache is discarded right after, so
        // layout data cached before the freeze is not reused.
        if (explorer instanceof OldWebExplorer) {
            AbstractLayoutModelExplorer<?> layoutModelExplorer = explorer.layoutModel();
            ModulesHelper modulesHelper = new ModulesHelper(
                webProject,
                wr.getProjectType());
            modulesHelper.freezeModuleLayout(layoutModelExplorer);
            layoutModelExplorer.discardCache();
        }
        
        // Fix of quartz configuration
        fixJobSchedulers(webProject);
        
        fixCookieStorageProvider(webProject);
        
   
        // Without a `Package` with id `SystemModel` under `DomainModel`, the ownership tagging
        // below is skipped.
        Element systemModel = (Element) webProject.selectSingleNode("DomainModel/Package[@id='SystemModel']");
    	if (systemModel != null) {
        	
    		systemModel.addAttribute("ownerProjectId", "BPM");
    		
    		// Collects the ids of the tagged classes so the association loop can tell which
    		// associations touch them.
    		Set<String> classes = Sets.newHashSet();
    		for (Element classElement : Elements
    				.selectElements(systemModel, ".//Class")) {
    			classElement.addAttribute("ownerProjectId", "BPM");
    			if (classElement.getName().equals("Class")) {
        			classElement.addAttribute(DB_ATTR_QNAME,
        					"bpm-engine");
        			classes.add(classElement.attributeValue("id"));	
				}
    		} 
    		// Only direct `Association` children of `DomainModel` are checked. One end in the set
    		// is enough: with `sourceClass`="c1", where c1 is a SystemModel class, the association
    		// is tagged even if its target lies elsewhere.
    		for (Element association : Elements
    				.selectElements((Element) webProject
    						.selectSingleNode("DomainModel"), "Association")) {
    			if (classes.contains(association.attributeValue("sourceClass"))
    					|| classes.contains(association.attributeValue("targetClass"))) {
        			association.addAttribute("ownerProjectId", "BPM");
        			association.addAttribute(DB_ATTR_QNAME,
        					"bpm-engine");	
				}
    		}        
    	}
    }

    private void fixCookieStorageProvider(Element webProject) {
		Element userCtxParam = (Element) webProject
				.selectSingleNode("WebModel/ContextParameter[@id='UserCtxParam']");
		Element groupCtxParam = (Element) webProject
				.selectSingleNode("WebModel/ContextParameter[@id='RoleCtxParam']");
		// A provider is needed only when `UserCtxParam` exists with a blank
		// `cookieStorageProvider`, and `RoleCtxParam` is either absent or also blank.
		boolean addCredentialsProvider = userCtxParam != null
				&& StringUtils.isBlank(userCtxParam.valueOf("@cookieStorageProvider"))
				&& (groupCtxParam == null
						|| StringUtils.isBlank(groupCtxParam.valueOf("@cookieStorageProvider")));
		if (addCredentialsProvider) {
			Element serviceDataProviders = webProject
					.element("ServiceDataProviders");
			if (serviceDataProviders == null) {
				serviceDataProviders = webProject
						.addElement("ServiceDataProviders");
			}
			// Probes cookie names until one is unused. If `USER_CREDENTIALS` and
			// `USER_CREDENTIALS2` exist, the loop tries "", then "2", then "3", and stops with
			// suffix "3". Only `cookieName` is checked; the id is always "userCredentials".
			int index = 2;
			String suffix = "";
			while (serviceDataProviders
					.selectSingleNode("CookieStorageProvider[@cookieName='USER_CREDENTIALS"
							+ suffix + "']") != null) {
				suffix = Integer.toString(index++);
			}

			Element provider = serviceDataProviders
					.addElement("CookieStorageProvider");
			provider.addAttribute("id", "userCredentials");
			provider.addAttribute("name", "USER_CREDENTIALS" + suffix);
			provider.addAttribute("cookieName", "USER_CREDENTIALS" + suffix);

			// The owner is set from `enterpriseProjectId` only for the DATAMODEL, WEBMODEL and
			// MODULE project types.
			ProjectType projectType = ProjectType.forCodeName(webProject.valueOf("@projectType"));
			if (projectType == ProjectType.DATAMODEL
					|| projectType == ProjectType.WEBMODEL
					|| projectType == ProjectType.MODULE) {
				provider.addAttribute("ownerProjectId", webProject.valueOf("@enterpriseProjectId"));
			}
		}
	}

	/**
     * Moves the attributes threadPoolSize, jobStoreType, jobDatabase,
     * jobTablePrefix, jobSchema and clusteredJobStore from the webproject to a
     * JobScheduler with id '_job.scheduler', together with all properties
     * starting with org.quartz. A memory scheduler is also created if the
     * Property jobMemorySchedulingEnabled is set to true.
     * @param webProject the webproject.
     */
    private void fixJobSchedulers(Element webProject) {
        // Only the exact value "true" enables memory scheduling; an absent property yields null
        // and so false.
        boolean jobMemSchedEnabled = "true".equals(MElements
            .getPropertyValue(webProject, "jobMemorySchedulingEnabled")
            .orNull());
        if (jobMemSchedEnabled) {
            // `valueOf` returns an empty string when `threadPoolSize` is missing, so the attribute
            // is still written.
            Element memJobScheduler = webProject.addElement("JobScheduler");
            memJobScheduler.addAttribute("id", "_job.memory.scheduler");
            memJobScheduler.addAttribute(
                "threadPoolSize",
                webProject.valueOf("@threadPoolSize"));
            memJobScheduler.addAttribute("jobStoreType", "Memory");
            // Copies are taken here while the properties still sit on the project. They must be
            // taken before the loop further down detaches and moves the originals, or this
            // selection would find nothing.
            for (Element prop : Elements.selectElements(
                webProject,
                "Property[starts-with(@name, 'org.quartz.')]")) {
                Element propCopy = prop.createCopy();
                memJobScheduler.add(propCopy);
                // Each copied property gets an id built from the copy's hash code.
                propCopy.addAttribute("id", "prop" + propCopy.hashCode());
            }
        }

        // The plain names use the project's own document factory. The four db-prefixed names use
        // the namespace bound to `db` on the project element, so they match attributes written
        // with that prefix.
        DocumentFactory documentFactory = webProject.getQName()
            .getDocumentFactory();
        Namespace dbNamespace = webProject.getNamespaceForPrefix("db");
        Element defJobScheduler = webProject.addElement("JobScheduler");
        defJobScheduler.addAttribute("id", "_job.scheduler");
        // Each listed attribute is detached from the project and re-added to the default
        // scheduler. An absent one is written as an empty string, so the default scheduler always
        // carries all six.
        for (QName attrQName : new QName[]{
            documentFactory.createQName("threadPoolSize"),
            documentFactory.createQName("jobStoreType"),
            documentFactory.createQName("jobDatabase", dbNamespace),
            documentFactory.createQName("jobTablePrefix", dbNamespace),
            documentFactory.createQName("jobSchema", dbNamespace),
            documentFactory.createQName("clusteredJobStore", dbNamespace)}) {
            Attribute attr = webProject.attribute(attrQName);
            if (attr != null) {
                attr.detach();
                defJobScheduler.addAttribute(attrQName, attr.getValue());
            } else {
                defJobScheduler.addAttribute(attrQName, "");
            }
        }
        for (Element prop : Elements.selectElements(
            webProject,
            "Property[starts-with(@name, 'org.quartz.')]")) {
            defJobScheduler.add(prop.detach());
        }
        
        // jobs forced to memory scheduling by property use the memory
        // scheduler, all other jobs use the default one
        for (Element job : Elements.selectElements(
            webProject,
            "WebModel/ServiceView/Job")) {
            // A job goes to the memory scheduler only if both the global flag and its own
            // `forceMemoryScheduling` are "true". Without the global flag, the per-job setting is
            // ignored.
            if (jobMemSchedEnabled && "true".equals(MElements
                .getPropertyValue(job, "forceMemoryScheduling")
                .orNull())) {
                job.addAttribute("scheduler", "_job.memory.scheduler");
            } else {
                job.addAttribute("scheduler", "_job.scheduler");                
            }
        }
    }

}
