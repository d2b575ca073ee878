/*
 * Reformats Java source files in place with the Eclipse JDT code formatter, whose options come
 * from a JDTFormatter.properties resource beside this class. Null or missing files are skipped, a
 * failure on one file moves on to the next, and any failure while setting up the formatter ends
 * the call silently.
 */
package com.cyderex.generator.java;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jdt.core.ToolFactory;
import org.eclipse.jdt.core.formatter.CodeFormatter;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.text.edits.TextEdit;

public class JavaHelper {

	private JavaHelper(){}
	
	public static void formatJavaFile(File fileToFomat) {
		if (fileToFomat != null && fileToFomat.exists()) {
			List<File> filesToFomat = new ArrayList<File>();
			filesToFomat.add(fileToFomat);
			formatJavaFiles(filesToFomat);
		}
	}

	@SuppressWarnings("all")
	public static void formatJavaFiles(List<File> filesToFomat) {
		try {
			Properties properties = new Properties();
			InputStream in = null;
			try {
				in = JavaHelper.class.getResourceAsStream("JDTFormatter.properties");
				properties.load(in);
			} finally {
				IOUtils.closeQuietly(in);
			}
			
			
			// Get the formatter
			CodeFormatter codeFormatter = ToolFactory.createCodeFormatter(properties);

			Iterator<File> iterator = filesToFomat.iterator();
			while (iterator.hasNext()) {
				File fileToFomat = iterator.next();
				if (fileToFomat != null && fileToFomat.exists()) {

					BufferedWriter out = null;
					try {
						IDocument doc = new Document();

						// The file is read, and later written, with the platform default encoding.
						String contents = FileUtils.readFileToString(fileToFomat);
						doc.set(contents);

						// Apply the changes
						TextEdit edit = codeFormatter.format(
								CodeFormatter.K_COMPILATION_UNIT,
								contents, 0, contents.length(), 0, null);
						// The formatter returns null for source it cannot handle; the unchanged
						// text is then written back.
						if (edit != null) {
							edit.apply(doc);
						}
						
						// The file is overwritten only after the whole formatted text is ready in
						// the document.
						out = new BufferedWriter(new FileWriter(fileToFomat));
						out.write(doc.get());
						out.flush();
						
					} catch (Throwable e) {
						// skip files that cannot be formatted
					} finally {
						IOUtils.closeQuietly(out);
					}

				}
			}
		} catch (Throwable e) {
			// silently fail.
		}
	}
	
}
