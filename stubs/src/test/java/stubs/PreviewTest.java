package stubs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.transform.TransformException;
import com.cyderex.generator.webapp.Previewer;
import com.cyderex.model.ProjectType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.Before;
import org.junit.Test;

/**
 * Preview of a layout template of the plugin stand-in for a page of the sample.
 */
public class PreviewTest {

	private Element page;
	private Previewer previewer;

	@Before
	public void load() throws Exception {
		Element project = new SAXReader().read(new File("projects/web/Project.wr")).getRootElement();
		page = (Element) project.selectSingleNode("//Page[@id='page1']");
		previewer = new Previewer(ProjectType.WEBPROJECT, project, new File("plugins/webapp"));
	}

	@Test
	public void previewKeepsTheRawTextAndRendersThePreviewTags() throws Exception {
		String template = new String(Files.readAllBytes(new File("plugins/webapp/SampleLayouts/Sample.page.template")
				.toPath()), StandardCharsets.UTF_8);
		String preview = previewer.previewTemplate(template, page);
		assertTrue(preview, preview.contains("<%@ page contentType=\"text/html; charset=UTF-8\" %>\n<html>"));
		assertTrue(preview, preview.contains("<head><title></title></head>"));
		assertTrue(preview, preview.contains(
				"<fieldset class=\"frame-preview\" data-page=\"page1\"><legend>Page content</legend>"));
		assertTrue(preview, preview.contains("<div class=\"component\"></div>\n\n</fieldset>"));
		assertFalse(preview, preview.contains("getTitle"));
	}

	@Test(expected = TransformException.class)
	public void anUnparseableTemplateFails() throws Exception {
		previewer.previewTemplate("<html><% if (page) { </html>", page);
	}
}
