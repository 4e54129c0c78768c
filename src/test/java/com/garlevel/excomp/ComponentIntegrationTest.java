/*
 * Writes a ComponentIntegration.xml into the web context's ini folder, parses it, and checks the
 * HTML each parsed Component builds for its toolbar, folder option and document option modules.
 * The first test covers Display flags in any letter case, parameter lists and a malformed list.
 * The second sets fields by hand, so a multi-word display name can be checked without a file.
 */
package com.garlevel.excomp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlevel.MailViewer.WebContext;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ComponentIntegrationTest
{
	@Test
	void eachComponentOfTheFileGivesItsHtml() throws Exception
	{
		// Scanner has all three module types, its Document one hidden by Display False; Viewer's
		// ParameterList "a" has no equals sign, which folderOptionComponentHtml later refuses.
		Files.writeString(WebContext.folder().resolve("ini/ComponentIntegration.xml"), "<ComponentIntegration>"
				+ "<Component Name=\"Scanner\"><Module Type=\"Toolbar\" Display=\"True\"><IconURL>scan.gif</IconURL><LaunchURL>scan.jsp</LaunchURL>"
				+ "<ShowMenuBar>No</ShowMenuBar></Module><Module Type=\"Folder\" Display=\"true\"><DisplayName>Scan</DisplayName>"
				+ "<ParameterList>a=1,b=x=y</ParameterList><LaunchURL>scanfolder.jsp</LaunchURL></Module>"
				+ "<Module Type=\"Document\" Display=\"False\"><DisplayName>Hidden</DisplayName><LaunchURL>h.jsp</LaunchURL></Module></Component>"
				+ "<Component Name=\"Viewer\"><Module Type=\"Document\" Display=\"TRUE\"><DisplayName>View</DisplayName><LaunchURL>view.jsp</LaunchURL></Module>"
				+ "<Module Type=\"Folder\" Display=\"True\"><DisplayName>Bad</DisplayName><ParameterList>a</ParameterList><LaunchURL>f.jsp</LaunchURL></Module>"
				+ "</Component></ComponentIntegration>");
		ComponentIntegration integration = WebContext.in(() -> new ComponentIntegration());
		integration.parseDocument();

		assertEquals(2, integration.componentHolder.vComponents.size());
		Component scanner = (Component) integration.componentHolder.vComponents.elementAt(0);
		// The one No among the launchComponent flags matches the module's ShowMenuBar No; the
		// others come out Yes.
		assertEquals("<td width=\"10%\" height=\"57\" align=\"center\"><div align=\"center\"><center><p><a href='Scanner'  onclick=\""
				+ "launchComponent('scan.jsp','Yes','Yes','No','Yes','Yes'); return false;\"><img src=scan.gif border='0'></a></td>",
				scanner.toolbarComponentHtml());
		// The commas of the ParameterList become ampersands after a question mark, and b=x=y
		// passes through whole.
		assertTrue(scanner.folderOptionComponentHtml().contains("window.open('scanfolder.jsp?a=1&b=x=y','folderOptionWindow'"));
		assertFalse(scanner.returnDocumentOptionDisplay());
		Component viewer = (Component) integration.componentHolder.vComponents.elementAt(1);
		// Viewer has no Toolbar module, so its toolbar display is false.
		assertFalse(viewer.returnToolbarDisplay());
		// The document option link uses the EWDisabledLink class and passes only the URL to
		// launchComponent.
		assertEquals("<td align='left'><img src='../estyle/images/doccab/bullrt_grey.jpg'><a href='View' class='EWDisabledLink' "
				+ "onclick=\"launchComponent('view.jsp'); return false;\" title='View'>View</a></td>", viewer.documentOptionHtml());
		assertEquals("Incorrect Syntax of ParameterList tag in Folder Module of ComponentIntegration.xml",
				assertThrows(Exception.class, viewer::folderOptionComponentHtml).getMessage());
	}

	@Test
	void aFolderOptionNamedInSeveralWordsStaysOneLinkAndTitle() throws Exception
	{
		Component component = new Component();
		// Only the name and URL are set; the expected link uses the EWEnabledLink class.
		component.folderOptionDisplayName = "Scan batch";
		component.folderOptionLaunchUrl = "scan.jsp";
		String html = component.folderOptionComponentHtml();
		assertTrue(html.contains("<a href='Scan batch' class='EWEnabledLink' onclick=\"var win") && html.endsWith(" title='Scan batch'>Scan batch</a></td>"), html);
	}
}
