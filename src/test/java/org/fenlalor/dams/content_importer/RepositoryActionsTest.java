/*
 * Runs the site, group, user, category and jsonPost actions through App and checks the repository
 * maps they change directly. The cases cover re-running against existing data, rows that refer to
 * missing parents or groups, a wrong password, and the --range and --filter row selectors.
 * assertSummary counts read as succeeded, partially failed and failed.
 */
package org.fenlalor.dams.content_importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.fenlalor.dams.stubs.AlfrescoStandIn;
import org.junit.jupiter.api.Test;

/**
 * The sites, groups, users, categories and jsonPost actions, run through App against the
 * repository stand-in.
 */
class RepositoryActionsTest extends StandInTestBase {

    /**
     * Visibility is given in lower case; the repository stores it in upper case (see 655).
     */
    private static final String SITES = "siteid,title,description,visibility\n"
            + "hr,Human Resources,HR documents,public\n"
            + "finance,Finance,Finance documents,private\n"
            + "legal,Legal,Legal documents,moderated\n";

    @Test
    void sitesUploadCreatesOneSitePerRowAndCountsExistingOnesAsPartiallyFailed() throws Exception {
        String csv = write("sites.csv", SITES);
        assertSummary(runAction("-a", "sitesUpload", "-f", csv), 3, 0, 0);
        assertEquals(Set.of("hr", "finance", "legal"), repository.sites.keySet());
        assertEquals("PRIVATE", repository.sites.get("finance").visibility);
        assertEquals("Human Resources", repository.sites.get("hr").title);

        // A second upload of the same sites counts every row as partially failed and adds nothing.
        assertSummary(runAction("-a", "sitesUpload", "-f", csv), 0, 3, 0);
        assertEquals(3, repository.sites.size());
    }

    @Test
    void deleteAllSitesDeletesEverySiteTheRepositoryLists() throws Exception {
        runAction("-a", "sitesUpload", "-f", write("sites.csv", SITES));
        // Deleting the sites also removes every node they held.
        assertSummary(runAction("-a", "deleteAllSites"), 3, 0, 0);
        assertTrue(repository.sites.isEmpty());
        assertTrue(repository.nodes.isEmpty());
    }

    @Test
    void groupsUploadCreatesEachGroupWithItsParents() throws Exception {
        // parentIds holds a quoted comma-separated list, and each parent comes before its child in
        // the file.
        String csv = write("groups.csv", "groupId,display,parentIds\n"
                + "staff,All Staff,\n"
                + "hr_team,HR Team,staff\n"
                + "auditors,Auditors,\"hr_team,staff\"\n");
        assertSummary(runAction("-a", "groupsUpload", "-f", csv), 3, 0, 0);
        assertEquals(Set.of("GROUP_staff", "GROUP_hr_team", "GROUP_auditors"), repository.groups.keySet());
        assertEquals("Auditors", repository.groups.get("GROUP_auditors").displayName);
        // Parents keep the order they are listed in and gain the GROUP_ prefix.
        assertEquals(List.of("GROUP_hr_team", "GROUP_staff"), repository.groups.get("GROUP_auditors").parents);
    }

    @Test
    void userUploadCreatesPeopleThenSiteAndGroupMemberships() throws Exception {
        runAction("-a", "sitesUpload", "-f", write("sites.csv", SITES));
        runAction("-a", "groupsUpload", "-f", write("groups.csv", "groupId,display,parentIds\nstaff,Staff,\nhr_team,HR,\n"));
        String csv = write("users.csv", "User Name,First Name,Last Name,E-mail Address,Password,siteid,role,groups\n"
                + "jdoe,John,Doe,jdoe@example.com,secret1,hr,SiteCollaborator,\"hr_team,staff\"\n"
                + "asmith,Anna,Smith,asmith@example.com,secret2,finance,SiteConsumer,\n"
                + "bjones,Bob,Jones,bjones@example.com,secret3,,,staff\n"
                + "cking,Cara,King,cking@example.com,secret4,hr,SiteConsumer,ghosts\n");

        // A row whose site membership is made but whose group is unknown partially fails.
        assertSummary(runAction("-a", "userUpload", "-f", csv), 3, 1, 0);
        assertEquals(Set.of("jdoe", "asmith", "bjones", "cking"), repository.people.keySet());
        // People are stored under the CSV header names, such as E-mail Address.
        assertEquals("asmith@example.com", repository.people.get("asmith").get("E-mail Address"));
        // bjones has a blank siteid and is given no site membership.
        assertEquals(Map.of("jdoe", "SiteCollaborator", "cking", "SiteConsumer"), repository.sites.get("hr").members);
        assertEquals(Map.of("asmith", "SiteConsumer"), repository.sites.get("finance").members);
        // The groups cell is split on commas, and each user joins every group it names.
        assertEquals(Set.of("jdoe", "bjones"), repository.groups.get("GROUP_staff").members);
        assertEquals(Set.of("jdoe"), repository.groups.get("GROUP_hr_team").members);
    }

    @Test
    void categoriesUploadCreatesRootsAndSubCategoriesUnderParentsMadeEarlier() throws Exception {
        // A parent must have been created on an earlier row. Orphan names Unknown, which never
        // appears, so that row fails: 4, 0, 1.
        String csv = write("categories.csv", "category,parent\nRegions,\nEurope,Regions\nAsia,Regions\nTopics,\nOrphan,Unknown\n");
        assertSummary(runAction("-a", "categoriesUpload", "-f", csv), 4, 0, 1);

        Map<String, AlfrescoStandIn.Category> byName = repository.categories.values().stream()
                .collect(Collectors.toMap(c -> c.name, c -> c));
        assertEquals(Set.of("Regions", "Europe", "Asia", "Topics"), byName.keySet());
        // A category with a blank parent becomes a root, with a null parent.
        assertEquals(null, byName.get("Regions").parent);
        assertEquals(byName.get("Regions").id, byName.get("Europe").parent);
        assertEquals(byName.get("Regions").id, byName.get("Asia").parent);
    }

    @Test
    void jsonPostPostsTheFileAsJsonAndAsFormData() throws Exception {
        String json = write("category.json", "{\"name\":\"FromJson\"}");
        String form = write("form.json", "{\"name\":\"FromForm\",\"order\":3}");
        assertSummary(runAction("-a", "jsonPost", "-f", json, "-u", "/alfresco/s/api/category"), 1, 0, 0);
        // The same endpoint accepts the file sent as form data when --jsonFormat jsonFormData is
        // given.
        assertSummary(runAction("-a", "jsonPost", "-f", form, "-u", "/alfresco/s/api/category", "--jsonFormat", "jsonFormData"), 1, 0, 0);
        assertEquals(Set.of("FromJson", "FromForm"),
                repository.categories.values().stream().map(c -> c.name).collect(Collectors.toSet()));

        // The same name again is refused by the repository.
        assertSummary(runAction("-a", "jsonPost", "-f", json, "-u", "/alfresco/s/api/category"), 0, 0, 1);
    }

    @Test
    void aWrongPasswordChangesNothingAndFailsEveryRow() throws Exception {
        String csv = write("sites.csv", SITES);
        // With a wrong password, every row fails and none is counted as partial.
        assertSummary(runAction("-a", "sitesUpload", "-f", csv, "-p", "wrong"), 0, 0, 3);
        assertSummary(runAction("-a", "groupsUpload", "-f", write("groups.csv", "groupId,display,parentIds\nstaff,Staff,\n"), "-p", "wrong"), 0, 0, 1);
        assertTrue(repository.sites.isEmpty());
        assertTrue(repository.groups.isEmpty());
    }

    @Test
    void rangeAndFilterPickTheRowsTheyName() throws Exception {
        String csv = write("sites.csv", SITES);
        // The range is zero-based and inclusive, so 1-2 picks finance and legal and skips hr at
        // index 0.
        assertSummary(runAction("-a", "sitesUpload", "-f", csv, "--range", "1-2"), 2, 0, 0);
        assertEquals(Set.of("finance", "legal"), repository.sites.keySet());

        String groups = write("groups.csv", "groupId,display,parentIds\na,A,\nb,B,\nc,C,\n");
        // A single number picks just that row: index 1 is b.
        assertSummary(runAction("-a", "groupsUpload", "-f", groups, "--range", "1"), 1, 0, 0);
        assertEquals(Set.of("GROUP_b"), repository.groups.keySet());

        // The filter matches the display column. b is still there from the run before, and only c
        // is added.
        assertSummary(runAction("-a", "groupsUpload", "-f", groups, "--filter", "display=C"), 1, 0, 0);
        assertEquals(Set.of("GROUP_b", "GROUP_c"), repository.groups.keySet());
    }
}
