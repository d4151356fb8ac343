/*
 * Tests the directory actions through App. generateLdif only writes an LDIF file.
 * processLdapGroupsUsers and deleteLdap bind to an in-memory directory that is started fresh for
 * each test on a free port, then seeded from a base LDIF. Both CSV inputs are written into a
 * temporary folder before every test. runLdap appends the connection options so that each test
 * supplies only the action and its own options.
 */
package org.fenlalor.dams.content_importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * generateLdif, processLdapGroupsUsers and deleteLdap, run through App; the last two against an
 * in-memory directory server without schema checking.
 */
class LdapActionsTest {

    /**
     * Base DN of the in-memory directory; every expected DN is built on it.
     */
    private static final String BASE = "dc=directory,dc=example";

    private InMemoryDirectoryServer directory;

    @TempDir
    Path dir;

    private String users;
    private String groups;

    /**
     * Schema checking is turned off so that entries with attributes such as pwdReset are accepted.
     * Port 0 lets the listener choose a free port, which runLdap reads back.
     */
    @BeforeEach
    void startDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        config.addAdditionalBindCredentials("cn=admin", "secret");
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        directory = new InMemoryDirectoryServer(config);
        directory.importFromLDIF(true, "src/test/resources/directory-base.ldif");
        directory.startListening();

        // Rows cover a group cell with a GROUP_ prefix and a space after the comma, a blank
        // forceReset, a group (ghosts) that is missing from the groups file, and a user with no
        // groups at all.
        users = Files.writeString(dir.resolve("users.csv"),
                "First Name,Last Name,User Name,Password,E-mail Address,Company,forceReset,groups\n"
                + "John,Doe,jdoe,pw1,jdoe@example.com,Acme,false,\"GROUP_hr_team, staff\"\n"
                + "Anna,Smith,asmith,pw2,asmith@example.com,Acme,,staff\n"
                + "Bob,Jones,bjones,pw3,bjones@example.com,Acme,true,ghosts\n"
                + "Carl,Free,cfree,pw4,cfree@example.com,Acme,,\n").toString();
        groups = Files.writeString(dir.resolve("groups.csv"), "groupId\nhr_team\nstaff\n").toString();
    }

    @AfterEach
    void stopDirectory() {
        directory.shutDown(true);
    }

    private AppTest.Run runLdap(String... args) {
        // The six slots hold the -H, -U and -p flags together with their values.
        String[] all = new String[args.length + 6];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(new String[] {"-H", "ldap://localhost:" + directory.getListenPort(), "-U", "cn=admin", "-p", "secret"},
                0, all, args.length, 6);
        return AppTest.run(all);
    }

    @Test
    void generateLdifWritesRootsGroupsWithMembersAndUsers() throws Exception {
        Files.writeString(dir.resolve("users.csv"), "First Name,Last Name,User Name,Password,E-mail Address,Company,forceReset,groups\n"
                + "John,Doe,jdoe,pw1,jdoe@example.com,Acme,false,\"GROUP_hr_team, staff\"\n"
                + "Anna,Smith,asmith,pw2,asmith@example.com,,,staff\n");
        Path out = dir.resolve("out.ldif");

        // generateLdif is not given -H, so it writes the file without contacting the directory.
        AppTest.Run run = AppTest.run("-a", "generateLdif", "-g", groups, "--usersFile", users, "-o", out.toString());
        // 6 is 2 roots + 2 groups + 2 users.
        StandInTestBase.assertSummary(run, 6, 0, 0);

        String ldif = Files.readString(out);
        assertTrue(ldif.startsWith("#groups ROOT\ndn: ou=groups," + BASE + "\n"), ldif);
        // Group entries strip the GROUP_ prefix and list uid=admin as the first member, ahead of
        // the users from the file. The member DNs are written with a space after the comma.
        assertTrue(ldif.contains("dn: cn=staff,ou=groups," + BASE + "\nobjectClass: groupOfUniqueNames\nobjectClass: top\ncn: staff\n"
                + "uniqueMember: uid=admin, ou=users," + BASE + "\nuniqueMember: uid=jdoe, ou=users," + BASE + "\n"
                + "uniqueMember: uid=asmith, ou=users," + BASE + "\n\n"), ldif);
        assertTrue(ldif.contains("dn: cn=hr_team,ou=groups," + BASE + "\n"), ldif);
        assertTrue(ldif.contains("dn: uid=asmith,ou=users," + BASE + "\n"), ldif);
        // A blank company cell still produces an o line, with a blank value.
        assertTrue(ldif.contains("cn: Anna\nsn: Smith\no:  \nmail: asmith@example.com\nuserPassword: pw2\n"), ldif);
    }

    @Test
    void processLdapGroupsUsersCreatesRootsGroupsAndUsers() throws Exception {
        // -e replaces every user's mail with the address given.
        AppTest.Run run = runLdap("-a", "processLdapGroupsUsers", "-g", groups, "--usersFile", users, "-e", "test@example.com");
        // 8 entries in all: 2 roots, 2 groups and 4 users. bjones, who references the unknown
        // group ghosts, is still created (see 564), yet one entry counts as partially failed.
        StandInTestBase.assertSummary(run, 7, 1, 0);

        Entry jdoe = directory.getEntry("uid=jdoe,ou=users," + BASE);
        assertEquals("test@example.com", jdoe.getAttributeValue("mail"));
        // forceReset false is stored as FALSE, and a blank cell is stored as TRUE (cfree).
        assertEquals("FALSE", jdoe.getAttributeValue("pwdReset"));
        assertEquals("TRUE", directory.getEntry("uid=cfree,ou=users," + BASE).getAttributeValue("pwdReset"));
        assertTrue(directory.getEntry("uid=bjones,ou=users," + BASE) != null);
        assertEquals(Set.of("uid=admin,ou=users," + BASE, "uid=jdoe,ou=users," + BASE, "uid=asmith,ou=users," + BASE),
                Set.of(directory.getEntry("cn=staff,ou=groups," + BASE).getAttributeValues("uniqueMember")));

        // Existing entries count as partially failed, unless they are replaced.
        run = runLdap("-a", "processLdapGroupsUsers", "-g", groups, "--usersFile", users);
        // Running again against the same entries makes all 8 partially failed, and none fail
        // outright.
        StandInTestBase.assertSummary(run, 0, 8, 0);
        // Replacing entries turns most of them into successes. Without -e, mail goes back to the
        // value from the file.
        run = runLdap("-a", "processLdapGroupsUsers", "-g", groups, "--usersFile", users, "--ldapDeleteBeforeCreate");
        StandInTestBase.assertSummary(run, 5, 3, 0);
        assertEquals("jdoe@example.com", directory.getEntry("uid=jdoe,ou=users," + BASE).getAttributeValue("mail"));
    }

    @Test
    void deleteLdapRemovesUsersGroupsAndRoots() throws Exception {
        runLdap("-a", "processLdapGroupsUsers", "-g", groups, "--usersFile", users);

        // deleteLdap takes no files and removes all 8 entries created above.
        StandInTestBase.assertSummary(runLdap("-a", "deleteLdap"), 8, 0, 0);
        // Only one entry is still counted under BASE, and the users root is among those removed.
        assertEquals(1, directory.countEntriesBelow(BASE));
        assertNull(directory.getEntry("ou=users," + BASE));
    }
}
