/*
 * Checks that uploadOutlookPromptConfig fills a template once per CSV row and merges the results
 * into one configuration posted to the repository. The per-row template is chosen by the row's
 * content type, with the colon turned into an underscore in the file name. Folder paths go into
 * the match pattern ISO 9075 encoded, with each segment given a cm: prefix.
 */
package org.fenlalor.dams.content_importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

/**
 * uploadOutlookPromptConfig, run through App against the repository stand-in.
 */
class OutlookConfigTest extends StandInTestBase {

    @Test
    void postsOneFilledTemplatePerRowAndCountsAMissingTemplateAsFailed() throws Exception {
        // The outer template: its {metadataSettings} placeholder receives the filled per-row
        // matches as a JSON string.
        write("templates/outlookIntegrationConfig.xml", "{ \"metadataSettings\": \"{metadataSettings}\", \"enabled\": true }");
        String template = "<match pattern=\"{matchPattern}\" type=\"{attachmentType}\"><site>{siteId}</site>"
                + "<folder>{parentFolder}/{folderName}</folder></match>";
        write("templates/hr_policy.xml", template);
        write("templates/cm_content.xml", template);
        // hr:policy and cm:content have templates, fin:unknown does not, and the last row has no
        // types at all.
        String csv = write("outlook.csv", "siteid,parentfolder,foldername,cupContentTypes\n"
                + "hr,documentLibrary,Leave Policies,hr:policy\n"
                + "finance,documentLibrary,2021,cm:content\n"
                + "finance,documentLibrary,Other,fin:unknown\n"
                + "legal,documentLibrary,NoTypes,\n");

        AppTest.Run run = runAction("-a", "uploadOutlookPromptConfig", "-f", csv, "-t", dir.resolve("templates").toString());
        // The row whose content type has no template counts as failed.
        assertSummary(run, 3, 0, 1);

        // However many rows there are, only one configuration is posted.
        assertEquals(1, repository.outlookConfigs.size());
        String settings = new ObjectMapper().readTree(repository.outlookConfigs.get(0)).get("metadataSettings").asText();
        // The -1 limit keeps trailing empty pieces, so the piece count minus one is the number of
        // <match elements: two.
        assertEquals(2, settings.split("<match ", -1).length - 1, settings);
        // The space in "Leave Policies" becomes _x0020_ inside the pattern, while the folder
        // element keeps the raw parentfolder/foldername text.
        assertTrue(settings.contains("<match pattern=\"/app:company_home/st:sites/cm:hr/cm:documentLibrary/cm:Leave_x0020_Policies\" type=\"cm:content\">"
                + "<site>hr</site><folder>documentLibrary/Leave Policies</folder></match>"), settings);
        // A folder name starting with a digit gets that digit escaped, so 2021 becomes _x0032_021.
        assertTrue(settings.contains("/cm:finance/cm:documentLibrary/cm:_x0032_021\""), settings);
        assertTrue(settings.startsWith("<?xml") && settings.endsWith("</metadata>"), settings);
    }
}
