/*
 * Computes the transitive set of files referenced from a WSDL, WADL or XSD document through its
 * import and include elements. Each referenced file that exists is turned into a path relative to
 * the workspace, the parent directory of the project, and added to one shared result set; then it
 * is parsed the same way. The set also serves as the record of visited files, which ends recursion
 * on cycles. Files that cannot be parsed, and references that do not exist or lie outside the
 * workspace, are skipped silently.
 */
package com.cyderex.generator.helpers;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public final class ImportResolverHelper {

	private ImportResolverHelper() {
	}

	/**
	 * Collects all the imports declared in the given file, either directly or
	 * through any import included in the first one.
	 * 
	 */
	public static Set<String> collectImportedResources(File projectDir, File file) {
		Set<String> result = new HashSet<String>();
		// The workspace is taken as the project directory's parent, so results are relative to it
		// and may point into sibling projects.
		processFile(projectDir.getParentFile(), file, result);
		return result;
	}

	/**
	 * Dispatch is by lower-cased extension; files with any other extension are recorded by the
	 * caller but not scanned further.
	 */
	private static void processFile(File wsDir, File file, Set<String> result) {
		String fileName = file.getName().toLowerCase();
		if (fileName.endsWith(".wsdl")) {
			processWsdl(wsDir, file, result);
		} else if (fileName.endsWith(".wadl")) {
			processWadl(wsDir, file, result);
		} else if (fileName.endsWith(".xsd")) {
			processXsd(wsDir, file, result);
		}
	}

	/**
	 * A fresh reader is built for every parse, with external general entities, parameter entities
	 * and external DTD loading turned off.
	 */
	private static SAXReader createReader() {
		SAXReader reader = new SAXReader();
		// Keep external entities and DTDs out of the parsed documents
		setFeatureIfSupported(reader, "http://xml.org/sax/features/external-general-entities", false);
		setFeatureIfSupported(reader, "http://xml.org/sax/features/external-parameter-entities", false);
		setFeatureIfSupported(reader, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return reader;
	}

	/**
	 * A parser that rejects one of these features is used without it, rather than failing the
	 * whole scan.
	 */
	private static void setFeatureIfSupported(SAXReader reader, String feature, boolean value) {
		try {
			reader.setFeature(feature, value);
		} catch (SAXException e) {
			// Feature not supported by the underlying parser
		}
	}

	private static void processWsdl(File wsDir, File file, Set<String> result) {
		try {
			Document doc = createReader().read(file);
			// Matching on `local-name()` ignores namespace prefixes; only direct children of the
			// root are examined, reading the WSDL `location` attribute.
			Iterator<?> importNodes = doc.getRootElement().selectNodes("*[local-name()='import']").iterator();
			while (importNodes.hasNext()) {
				Element importElement = (Element) importNodes.next();
				processImport(importElement.attributeValue("location"), file, wsDir, result);
			}
			// Schemas embedded under `types` use `schemaLocation` for both imports and includes.
			Iterator<?> schemaImportNodes = doc.getRootElement().selectNodes(
					"*[local-name()='types']/*[local-name()='schema']/*[local-name()='import']").iterator();
			while (schemaImportNodes.hasNext()) {
				Element importElement = (Element) schemaImportNodes.next();
				processImport(importElement.attributeValue("schemaLocation"), file, wsDir, result);
			}
			Iterator<?> schemaIncludeNodes = doc.getRootElement().selectNodes(
					"*[local-name()='types']/*[local-name()='schema']/*[local-name()='include']").iterator();
			while (schemaIncludeNodes.hasNext()) {
				Element importElement = (Element) schemaIncludeNodes.next();
				processImport(importElement.attributeValue("schemaLocation"), file, wsDir, result);
			}
		} catch (Exception e) {
			// Unable to process the wsdl
		}
	}

	private static void processWadl(File wsDir, File file, Set<String> result) {
		try {
			Document doc = createReader().read(file);
			Iterator<?> grammarIncludeNodes = doc.getRootElement().selectNodes("*[local-name()='grammars']/*[local-name()='include']")
					.iterator();
			while (grammarIncludeNodes.hasNext()) {
				Element includeElement = (Element) grammarIncludeNodes.next();
				// `href` is preferred, and `schemaLocation` is used when `href` is missing or
				// empty.
				String location = StringUtils.defaultIfEmpty(includeElement.attributeValue("href"),
						includeElement.attributeValue("schemaLocation"));
				processImport(location, file, wsDir, result);
			}
			Iterator<?> schemaImportNodes = doc.getRootElement().selectNodes(
					"*[local-name()='grammars']/*[local-name()='schema']/*[local-name()='import']").iterator();
			while (schemaImportNodes.hasNext()) {
				Element importElement = (Element) schemaImportNodes.next();
				processImport(importElement.attributeValue("schemaLocation"), file, wsDir, result);
			}
			Iterator<?> schemaIncludeNodes = doc.getRootElement().selectNodes(
					"*[local-name()='grammars']/*[local-name()='schema']/*[local-name()='include']").iterator();
			while (schemaIncludeNodes.hasNext()) {
				Element importElement = (Element) schemaIncludeNodes.next();
				processImport(importElement.attributeValue("schemaLocation"), file, wsDir, result);
			}
		} catch (Exception e) {
			// Unable to process the wadl
		}
	}

	private static void processXsd(File wsDir, File file, Set<String> result) {
		try {
			Document doc = createReader().read(file);
			Iterator<?> importNodes = doc.getRootElement().selectNodes("*[local-name()='import']").iterator();
			while (importNodes.hasNext()) {
				Element importElement = (Element) importNodes.next();
				processImport(importElement.attributeValue("schemaLocation"), file, wsDir, result);
			}
			Iterator<?> includeNodes = doc.getRootElement().selectNodes("*[local-name()='include']").iterator();
			while (includeNodes.hasNext()) {
				Element importElement = (Element) includeNodes.next();
				processImport(importElement.attributeValue("schemaLocation"), file, wsDir, result);
			}
		} catch (Exception e) {
			// Unable to process the xsd
		}
	}

	private static void processImport(String location, File containerFile, File wsDir, Set<String> result) throws IOException {
		// Null or blank locations, such as imports without a location attribute, are ignored.
		if (!StringUtils.isBlank(location)) {
			// The location is first tried as given, which is absolute or relative to the JVM's
			// current directory, and then relative to the referencing file's directory.
			File target = new File(location);
			if (!target.exists()) {
				target = new File(containerFile.getParentFile(), location);
			}
			if (target.exists()) {
				String relPath = getWorkspaceRelativePath(wsDir, target);
				// Recursing only for new, in-workspace paths prevents infinite loops on mutually
				// importing files and avoids scanning files outside the workspace.
				if (relPath != null && !result.contains(relPath)) {
					result.add(relPath);
					processFile(wsDir, target, result);
				}
			}
		}
	}

	private static String getWorkspaceRelativePath(File wsDir, File file) throws IOException {
		String wsPath = wsDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// Canonical paths are normalized to forward slashes before the prefix test, e.g. workspace
		// "C:\w" and file "C:\w\p\a.xsd" give "p/a.xsd".
		wsPath = StringUtils.replace(wsPath, "\\", "/");
		filePath = StringUtils.replace(filePath, "\\", "/");
		if (filePath.startsWith(wsPath)) {
			return StringUtils.removeStart(StringUtils.removeStart(filePath, wsPath), "/");
		}
		return null;
	}

}
