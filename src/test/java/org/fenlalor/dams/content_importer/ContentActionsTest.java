/*
 * Exercises the folder, content-upload and content-uploader-config actions end to end through App.
 * Before each test, two sites (hr public, finance private) are created. Each test then builds
 * folders from CSV and inspects the resulting repository nodes directly. find walks names down
 * from a site's documentLibrary, and roles reads a node's locally set permissions. The
 * assertSummary counts read as succeeded, partially failed and failed.
 */
package org.fenlalor.dams.content_importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.fenlalor.dams.stubs.AlfrescoStandIn.Node;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The folder, content and upload-folder actions, run through App against the repository
 * stand-in, on sites made with sitesUpload.
 */
class ContentActionsTest extends StandInTestBase {

    /**
     * Three rows: Policies directly under hr's documentLibrary, Archive nested inside it, and
     * Reports under finance. The quoted cupContentTypes cell holds a comma-separated list, Archive
     * is marked read-only, and Archive and Reports leave the types cell blank.
     */
    private static final String FOLDERS = "siteid,parentfolder,foldername,groupid,readonly,cupContentTypes\n"
            + "hr,documentLibrary,Policies,hr_team,false,\"cm:content,hr:policy\"\n"
            + "hr,documentLibrary/Policies,Archive,hr_team,true,\n"
            + "finance,documentLibrary,Reports,finance_team,false,\n";

    /**
     * Folder rows can only resolve a documentLibrary once these two sites exist, so this runs
     * before every test.
     */
    @BeforeEach
    void makeSites() throws Exception {
        runAction("-a", "sitesUpload", "-f", write("sites.csv",
                "siteid,title,description,visibility\nhr,HR,HR docs,public\nfinance,Finance,Finance docs,private\n"));
    }

    /** The node at the path under the site's documentLibrary, or null. */
    private Node find(String siteId, String... names) {
        // With no names given, find returns the documentLibrary node itself. An unknown siteId
        // throws here because sites.get returns null.
        Node node = repository.nodes.get(repository.sites.get(siteId).documentLibraryId);
        for (String name : names) {
            // A null is carried through the later steps, so any missing segment makes the whole
            // result null. When siblings share a name, the first match wins.
            node = node == null ? null : repository.children(node.id).stream()
                    .filter(n -> n.name.equals(name)).findFirst().orElse(null);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> roles(Node node) {
        // This assumes permissions is set and contains locallySet. A node with null permissions
        // makes it throw, which is why the finance check at 394 reads permissions directly.
        List<Map<String, String>> locallySet = (List<Map<String, String>>) ((Map<String, Object>) node.permissions).get("locallySet");
        // Collectors.toMap throws if one authority appears twice, so each group may hold only one
        // locally set role.
        return locallySet.stream().collect(Collectors.toMap(p -> p.get("authorityId"), p -> p.get("name")));
    }

    @Test
    void foldersUploadCreatesNestedFoldersWithPermissionsAndAllowedTypes() throws Exception {
        // All three rows succeed: Archive can be created because Policies was created on the row
        // before it.
        assertSummary(runAction("-a", "foldersUpload", "-f", write("folders.csv", FOLDERS)), 3, 0, 0);

        Node policies = find("hr", "Policies");
        // The quoted cupContentTypes cell becomes a list property, and dup:UploadFolder is the
        // only aspect added.
        assertEquals(List.of("cm:content", "hr:policy"), policies.properties.get("dup:allowedTypes"));
        assertEquals(List.of("dup:UploadFolder"), policies.aspectNames);
        // A writable row with group hr_team gives GROUP_hr_team_MANAGER the SiteManager role and
        // GROUP_hr_team_COLLABORATOR the SiteCollaborator role.
        assertEquals("SiteManager", roles(policies).get("GROUP_hr_team_MANAGER"));
        assertEquals("SiteCollaborator", roles(policies).get("GROUP_hr_team_COLLABORATOR"));

        Node archive = find("hr", "Policies", "Archive");
        // A read-only row turns every entry into SiteConsumer. The blank types cell leaves the
        // properties empty.
        assertEquals(Set.of("SiteConsumer"), Set.copyOf(roles(archive).values()));
        assertTrue(archive.properties.isEmpty());
        assertEquals(List.of(), repository.children(find("finance", "Reports").id));

        // A row without a group gets no permission entries.
        assertSummary(runAction("-a", "foldersUpload", "-f", write("open.csv",
                "siteid,parentfolder,foldername,groupid,readonly,cupContentTypes\nhr,documentLibrary,Open,,false,\n")), 1, 0, 0);
        // Without a group, permissions still carries an empty locallySet, since roles would throw
        // if it were absent.
        assertEquals(Map.of(), roles(find("hr", "Open")));
    }

    @Test
    void foldersDeleteDeletesEachRowsFolder() throws Exception {
        runAction("-a", "foldersUpload", "-f", write("folders.csv", FOLDERS));
        String csv = write("delete.csv", "siteid,parentfolder,foldername\n"
                + "hr,documentLibrary,Policies\nfinance,documentLibrary,Missing\n");
        // A folder that does not exist counts as failed, not partially failed, giving 1, 0, 1.
        assertSummary(runAction("-a", "foldersDelete", "-f", csv), 1, 0, 1);
        assertNull(find("hr", "Policies"));
        assertTrue(find("finance", "Reports") != null);
    }

    @Test
    void folderPermissionsUpdateReplacesPermissionsThenSetsSiteRolesOnDocumentLibrary() throws Exception {
        runAction("-a", "foldersUpload", "-f", write("folders.csv", FOLDERS));
        String csv = write("permissions.csv", "siteid,parentfolder,foldername,groupid,readonly\n"
                + "hr,documentLibrary,Policies,auditors,true\n");
        // One row yields two successes: the folder update plus the document library role update
        // requested by --updateDocumentLibraryPermissions.
        assertSummary(runAction("-a", "folderPermissionsUpdate", "-f", csv, "--updateDocumentLibraryPermissions"), 2, 0, 0);

        // The map holds only auditors entries, so the hr_team entries made by foldersUpload were
        // replaced rather than added to. With readonly true, all four group roles get
        // SiteConsumer.
        assertEquals(Map.of("GROUP_auditors_MANAGER", "SiteConsumer", "GROUP_auditors_CONTRIBUTOR", "SiteConsumer",
                "GROUP_auditors_CONSUMER", "SiteConsumer", "GROUP_auditors_COLLABORATOR", "SiteConsumer"),
                roles(find("hr", "Policies")));
        // Only sites named in the CSV get the GROUP_site_<siteid>_SiteManager entry on their
        // documentLibrary.
        assertEquals("SiteManager", roles(find("hr")).get("GROUP_site_hr_SiteManager"));
        assertNull(find("finance").permissions);
    }

    @Test
    void contentUploadUploadsFilesAndSetsTransformedMetadata() throws Exception {
        runAction("-a", "foldersUpload", "-f", write("folders.csv", FOLDERS));
        write("data/policy.txt", "policy text");
        write("data/report.txt", "report");
        String props = write("content.properties", "transform.column.0=hr:status\n"
                + "transform.column.0.key.0=draft\ntransform.column.0.value.0=DRAFT\n"
                + "replacement.column.0.key=hr:effective\nreplacement.column.0.value=hr:effectiveDate\n");
        // Row one uploads, with a quoted aspects list, a doubled-quote title and an MM/dd/yyyy
        // date. Row two names a file that is absent from data, and row three names a folder that
        // is not there; both fail. Row four's site does not exist yet and its uploaddirectory is
        // blank, so the file lands at that site's documentLibrary root.
        String csv = write("content.csv", "siteid,uploaddirectory,contenttype,file,filename,aspects,cm:title,hr:effective,hr:status\n"
                + "hr,Policies,cm:content,policy.txt,Leave Policy.txt,\"cm:titled, hr:policyAspect\",\"The \"\"Leave\"\" Policy\",03/15/2021,draft\n"
                + "hr,Policies,cm:content,missing.txt,Missing.txt,,Gone,,draft\n"
                + "finance,Nowhere,cm:content,report.txt,Report.txt,,Lost,,final\n"
                + "newsite,,cm:content,report.txt,Report.txt,,Root,2021-04-01 10:20:30,final\n");

        // The props file maps the value draft to DRAFT in hr:status and renames the column
        // hr:effective to hr:effectiveDate.
        AppTest.Run run = runAction("-a", "contentUpload", "-f", csv, "-d", dir.resolve("data").toString(), "--props", props);
        assertSummary(run, 2, 0, 2);

        Node policy = find("hr", "Policies", "Leave Policy.txt");
        // The size 11 is the length in bytes of "policy text".
        assertEquals(11L, policy.size);
        // Only the renamed key exists. 03/15/2021 becomes 2021-03-15, and draft is rewritten to
        // DRAFT.
        assertEquals(Map.of("cm:title", "The \"Leave\" Policy", "hr:effectiveDate", "2021-03-15", "hr:status", "DRAFT"), policy.properties);
        // Spaces after the commas in the aspects cell are trimmed off.
        assertEquals(List.of("cm:titled", "hr:policyAspect"), policy.aspectNames);
        // Only one child in Policies has a size, meaning only one content node: the Archive folder
        // has none and the missing file was never created.
        assertEquals(1, repository.children(find("hr", "Policies").id).stream().filter(n -> n.size != null).count());

        // A site created on the fly for a content row gets MODERATED visibility.
        assertEquals("MODERATED", repository.sites.get("newsite").visibility);
        // A date-time value keeps only its date part.
        assertEquals("2021-04-01", find("newsite", "Report.txt").properties.get("hr:effectiveDate"));
    }

    @Test
    void contentUploadWithDeleteSiteRecreatesEachExistingSiteOnceBeforeItsRows() throws Exception {
        runAction("-a", "foldersUpload", "-f", write("folders.csv", FOLDERS));
        write("data/a.txt", "a");
        String csv = write("content.csv", "siteid,uploaddirectory,contenttype,file,filename\n"
                + "finance,,cm:content,a.txt,One.txt\nfinance,,cm:content,a.txt,Two.txt\n");

        // -D is deleteSiteIfExists. finance is recreated once before its first row, so the second
        // row does not wipe out One.txt.
        assertSummary(runAction("-a", "contentUpload", "-f", csv, "-d", dir.resolve("data").toString(), "-D"), 2, 0, 0);
        // Reports is missing from the documentLibrary, which shows the recreation removed the
        // folders made earlier.
        assertEquals(Set.of("One.txt", "Two.txt"),
                repository.children(find("finance").id).stream().map(n -> n.name).collect(Collectors.toSet()));
        // The recreated site keeps the visibility the original site had.
        assertEquals("PRIVATE", repository.sites.get("finance").visibility);
        // hr is not named in the CSV, so it is left alone.
        assertTrue(find("hr", "Policies") != null);
    }

    @Test
    void updateContentUploaderConfigSetsAllowedTypesOnRowsPassingBothFilters() throws Exception {
        runAction("-a", "foldersUpload", "-f", write("folders.csv", FOLDERS));
        String csv = write("cup.csv", "siteid,parentfolder,foldername,cupContentTypes\n"
                + "hr,documentLibrary/Policies,Archive,hr:archived\n"
                + "hr,documentLibrary,Policies,\n"
                + "finance,documentLibrary,Reports,\"fin:report,fin:budget\"\n");

        // --filter siteid=hr keeps the two hr rows. The Policies row has an empty types cell and
        // is skipped, leaving a count of 1.
        assertSummary(runAction("-a", "updateContentUploaderConfig", "-f", csv, "--filter", "siteid=hr"), 1, 0, 0);
        assertEquals(List.of("hr:archived"), find("hr", "Policies", "Archive").properties.get("dup:allowedTypes"));
        // The skipped row keeps the types set by foldersUpload.
        assertEquals(List.of("cm:content", "hr:policy"), find("hr", "Policies").properties.get("dup:allowedTypes"));
        assertFalse(find("finance", "Reports").properties.containsKey("dup:allowedTypes"));

        // Without the filter, Archive and Reports succeed, and Reports also gains the
        // dup:UploadFolder aspect.
        assertSummary(runAction("-a", "updateContentUploaderConfig", "-f", csv), 2, 0, 0);
        assertEquals(List.of("dup:UploadFolder"), find("finance", "Reports").aspectNames);
    }

    @Test
    void deleteContentUploaderConfigClearsAllowedTypesAndRemovesTheAspect() throws Exception {
        runAction("-a", "foldersUpload", "-f", write("folders.csv", FOLDERS));
        // The aspect is added straight onto the repository node, to check later that only
        // dup:UploadFolder gets removed.
        find("hr", "Policies").aspectNames.add("cm:titled");

        // The action needs no file. Only Policies had allowed types, so the count is one.
        assertSummary(runAction("-a", "deleteContentUploaderConfig"), 1, 0, 0);
        Node policies = find("hr", "Policies");
        assertEquals(List.of("cm:titled"), policies.aspectNames);
        // The property is cleared to an empty list rather than removed.
        assertEquals(List.of(), policies.properties.get("dup:allowedTypes"));
    }
}
