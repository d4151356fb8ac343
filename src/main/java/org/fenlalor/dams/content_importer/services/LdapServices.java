/*
 * Loads users and groups from two CSV files and either creates them as entries under a fixed LDAP
 * base through JNDI or collects them as LDIF text for one output file; the choice depends on
 * whether the command-line action is generateLdif. It can also delete the entries it manages.
 * processLDAP converts every users row before any group row, because each group's member list is
 * built by scanning the users already converted. It then adds the two organizational-unit roots,
 * then the groups, then the users, so parents exist before their children. Each directory
 * operation opens and closes its own context from ldapConnectionContextEnv. Each outcome is folded
 * into the inherited actionStatus as SUCCEEDED, PARTIAL_FAIL or FAILED, so one bad row does not
 * stop the run.
 */
package org.fenlalor.dams.content_importer.services;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SchemaViolationException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import me.tongfei.progressbar.ProgressBar;
import me.tongfei.progressbar.ProgressBarStyle;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.ClientProtocolException;
import org.fenlalor.dams.content_importer.App;
import org.fenlalor.dams.content_importer.dto.ActionStatus;
import org.fenlalor.dams.content_importer.enums.ActionStatusEnum;
import org.fenlalor.dams.content_importer.models.ldap.Group;
import org.fenlalor.dams.content_importer.models.ldap.User;
import org.fenlalor.dams.content_importer.utils.CSV;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapServices extends AlfrescoServiceBase {

	private static final Logger log = LoggerFactory.getLogger(LdapServices.class);

	/**
	 * Base DN for both roots, all searches and every DN built here; the LDIF templates repeat the
	 * same suffix as literal text, so changing this constant alone does not change generated LDIF.
	 */
	private static final String GNMA_ROOT_DN = "dc=directory,dc=example";
	/**
	 * Serves twice: as the users CSV column holding the comma-separated group list, and as the ou
	 * name of the groups root.
	 */
	private static final String PROP_GROUPS = "groups";
	private static final String PROP_GROUP_ID = "groupId";

	/**
	 * Column headers of the users CSV, used as exact map keys, so spaces and case must match the
	 * file's header row.
	 */
	private static final String PROP_FIRST_NAME = "First Name";
	private static final String PROP_LAST_NAME = "Last Name";
	private static final String PROP_USER_NAME = "User Name";
	private static final String PROP_PASSWORD = "Password";
	private static final String PROP_EMAIL = "E-mail Address";
	private static final String PROP_COMPANY = "Company";
	/**
	 * Any value other than FALSE in any case, including an absent column, turns the reset flag on.
	 */
	private static final String PROP_FORCE_RESET = "forceReset";

	/**
	 * Built once in the constructor, and the same Attribute instance is put into every user, group
	 * or root entry created by this object.
	 */
	private Attribute PERSON_CLASS_ENTRIES = new BasicAttribute("objectClass");
	private Attribute GROUP_CLASS_ENTRIES = new BasicAttribute("objectClass");
	private Attribute ROOT_CLASS_ENTRIES = new BasicAttribute("objectClass");

	/**
	 * Filled by processLDAP; the users list must be complete before groups are converted, since
	 * csvRowToGroup reads it.
	 */
	private List<User> convertedUsers = new ArrayList<>();
	private List<Group> convertedGroups = new ArrayList<>();

	/**
	 * Receives LDIF text only in generateLdif mode, in the order roots, groups, users, and is
	 * written once by writeLdif.
	 */
	private StringBuilder ldifLines = new StringBuilder();

	public LdapServices(App app) {
		super(app);
		this.PERSON_CLASS_ENTRIES.add("top");
		this.PERSON_CLASS_ENTRIES.add("person");
		this.PERSON_CLASS_ENTRIES.add("organizationalPerson");
		this.PERSON_CLASS_ENTRIES.add("inetOrgPerson");

		this.GROUP_CLASS_ENTRIES.add("top");
		this.GROUP_CLASS_ENTRIES.add("groupOfUniqueNames");

		this.ROOT_CLASS_ENTRIES.add("extensibleObject");
		this.ROOT_CLASS_ENTRIES.add("organizationalUnit");
		this.ROOT_CLASS_ENTRIES.add("top");

	}

	public ActionStatus processLDAP() throws IOException {
		log.info("Processing a LDAP/LDIF action.");

		CSV csv = new CSV(cmdInputs.getUsersFile(), cmdInputs.getFilterStr(), cmdInputs.getRanges(), cmdInputs.getMaxRows());
		int i = 0;
		int processed = 0;
		// processed is passed before its increment, so shouldIterate sees how many rows were taken
		// before this one; i advances inside the log call.
		while (shouldIterate(csv, i, processed++)) {
			log.info("Processing CSV row " + i++);
			Map<String, String> csvRow = csv.getRowIterator().next();
			convertedUsers.add(csvRowToUser(csvRow));
		}

		// Groups come after users because membership is gathered from convertedUsers; in the other
		// order every group would get no members from the file.
		csv = new CSV(cmdInputs.getGroupsFile(), cmdInputs.getFilterStr(), cmdInputs.getRanges(), cmdInputs.getMaxRows());
		i = 0;
		processed = 0;
		while (shouldIterate(csv, i, processed++)) {
			log.info("Processing CSV row " + i++);
			Map<String, String> csvRow = csv.getRowIterator().next();
			convertedGroups.add(csvRowToGroup(csvRow));
		}

		//Create roots.
		System.out.println("Processing USER and GROUP Roots: 2/2");
		// Roots first, so group and user DNs have a parent; a root that already exists gives
		// PARTIAL_FAIL and the run goes on.
		actionStatus.updateStatus(doProcessAddEntity(PROP_GROUPS));
		actionStatus.updateStatus(doProcessAddEntity("users"));

		//Process Groups
		try (ProgressBar progressBar = new ProgressBar("Processing Groups", csv.getNumRows(), ProgressBarStyle.ASCII)) {
			for (Group group : convertedGroups) {
				log.info("Processing GROUP " + group.getName());
				actionStatus.updateStatus(doProcessLdapGroup(group));
				progressBar.step();
			}
		}
		// The argument is evaluated even when debug logging is off, so convertedGroups is always
		// sorted in place here; later lookups use anyMatch, which ignores order.
		log.debug("Groups processed:\n [{}]", getGroupNameList(convertedGroups, "\n"));

		// The users file is reopened only to size the users progress bar.
		csv = new CSV(cmdInputs.getUsersFile(), cmdInputs.getFilterStr(), cmdInputs.getRanges(), cmdInputs.getMaxRows());

		//Process Users
		i = 0;
		try (ProgressBar progressBar = new ProgressBar("Processing Users", csv.getNumRows(), ProgressBarStyle.ASCII)) {
			for (User user : convertedUsers) {
				log.info("Processing USER " + user.getUid());
				actionStatus.updateStatus(doProcessLdapUser(user));
				progressBar.step();
			}
		}

		if (cmdInputs.getAction().equals("generateLdif")) {
			writeLdif();
		}

		return actionStatus;
	}

	public ActionStatus deleteLDAP() throws IOException, NamingException {
		log.info("Deleting All LDAP Objects.");

		// All candidates are collected before any delete, and their order decides which entries go
		// first.
		List<SearchResult> ldapDeletionCandidates = getLdapDeletionCandidates();

		//Delete Any LDAP Root
		try (ProgressBar progressBar = new ProgressBar("Processing LDAP Delete.", ldapDeletionCandidates.size(), ProgressBarStyle.ASCII)) {
			for (SearchResult result : ldapDeletionCandidates) {
				log.info("Deleting LDAP Object: " + result.getNameInNamespace());
				actionStatus.updateStatus(doProcessDeleteLdapEntry(result));
				progressBar.step();
			}
		}

		return actionStatus;
	}

	/**
	 * Opens its own bound context per entry; any exception, such as a missing entry or one that
	 * still has children, yields FAILED. close in the finally block can throw NamingException,
	 * hence the throws clause.
	 */
	private ActionStatusEnum doProcessDeleteLdapEntry(SearchResult result) throws NamingException {

		DirContext ctx = null;
		try {
			ctx = new InitialDirContext(ldapConnectionContextEnv());

			ctx.destroySubcontext(result.getNameInNamespace());
		} catch (Exception e) {
			log.info("Failed to delete ldap entry: {}", result.getNameInNamespace());
			log.info(e.toString());
			return ActionStatusEnum.FAILED;
		}
		finally {
			if (ctx != null) {
				ctx.close();
			}
		}
		return ActionStatusEnum.SUCCEEDED;
	}


	private ActionStatusEnum doProcessLdapUser(User user) {
		// In LDIF mode the user text is appended with no group check; in directory mode the entry
		// is created first and its groups checked afterwards.
		if (cmdInputs.getAction().equals("generateLdif") == false) {
			try {
				ldapAddUser(user);

				//A user referencing an unknown group is logged as an error and marked as a partial fail.
				for (String grp : user.getGroups()) {
					// User groups are already stripped of GROUP_ while group names are taken
					// verbatim, so a user cell GROUP_sales matches groupId sales. Only the first
					// unknown group is logged, and the entry already exists by then.
					if (convertedGroups.stream().anyMatch(o -> o.getName().equals(grp)) == false) {
						log.error("{} contains invalid group ({}).  The user was created, however, this has been marked as a partial fail. Users Groups: ({})", user.getUid(), grp, user.getGroups());
						return ActionStatusEnum.PARTIAL_FAIL;
					}
				}
			} catch (NameAlreadyBoundException nabe) {
				log.info("User already exists:" + user.getUid());
				log.info(nabe.toString());
				return ActionStatusEnum.PARTIAL_FAIL;
			} catch (Exception e) {
				log.info("Failed to load user:" + user.getUid());
				log.info(e.toString());
				return ActionStatusEnum.FAILED;
			}
		} else {
			ldifLines.append(ldifGenerateUserEntry(user));
		}
		return ActionStatusEnum.SUCCEEDED;
	}

	private String getGroupNameList(List<Group> groups, String delim) {
		StringBuilder sb = new StringBuilder();
		// g2 is compared to g1, giving case-insensitive descending order on the caller's own list;
		// for example b, A, c becomes c, b, A.
		groups.sort((g1, g2) -> g2.getName().toUpperCase().compareTo(g1.getName().toUpperCase()));
		for (Group grp : groups) {
			sb.append(grp.getName()).append(delim);
		}
		// Drops the trailing delimiter; an empty list leaves an empty string.
		if (sb.length() >= delim.length()) {
			sb.setLength(sb.length() - delim.length());
		}
		return sb.toString();
	}

	private ActionStatusEnum doProcessLdapGroup(Group group) {
		if (cmdInputs.getAction().equals("generateLdif")) {
			ldifLines.append(ldifGenerateGroupEntry(group));
		} else {
			try {
				ldapGroupAdd(group);
			} catch (NameAlreadyBoundException nabe) {
				log.info("Group already exists:" + group.getName());
				log.info(nabe.toString());
				return ActionStatusEnum.PARTIAL_FAIL;
			} catch (SchemaViolationException sve) {
				log.info("Schema Violation Error while trying to add group:" + group.getName());
				log.info(sve.toString());
				return ActionStatusEnum.PARTIAL_FAIL;
			} catch (Exception e) {
				log.info("Failed to load group:" + group.getName());
				log.info(e.toString());
				return ActionStatusEnum.FAILED;
			}
		}
		return ActionStatusEnum.SUCCEEDED;
	}

	/**
	 * ou is the root name, here groups or users.
	 */
	private ActionStatusEnum doProcessAddEntity(String ou) {
		if (cmdInputs.getAction().equals("generateLdif")) {
			ldifLines.append(ldifGenerateEntityEntry(ou));
		} else {
			try {
				ldapAddEntity(ou);
			} catch (NameAlreadyBoundException nabe) {
				log.info("Entity already exists: ou=" + ou);
				log.info(nabe.toString());
				return ActionStatusEnum.PARTIAL_FAIL;
			} catch (Exception e) {
				log.info("Failed to load entity:" + ou);
				log.info(e.toString());
				return ActionStatusEnum.FAILED;
			}
		}
		return ActionStatusEnum.SUCCEEDED;
	}

	private Group csvRowToGroup(Map<String, String> csvRow) throws ClientProtocolException, IOException {
		Group newGroup = new Group();
		// The groupId is used verbatim; no GROUP_ prefix is removed here.
		newGroup.setName(csvRow.get(PROP_GROUP_ID));

		//For each user check to see if this is a member
		for (User user : convertedUsers) {
			for (String group: user.getGroups()) {
				if (group.equals(newGroup.getName())) {
					newGroup.getMembers().add(user.getUid());
				}
			}
		}
		return newGroup;
	}

	private User csvRowToUser(Map<String, String> csvRow) throws ClientProtocolException, IOException {

		User newUser = new User();

		newUser.setFirstName(csvRow.get(PROP_FIRST_NAME));
		newUser.setLastName(csvRow.get(PROP_LAST_NAME));
		newUser.setUid(csvRow.get(PROP_USER_NAME));
		newUser.setPassword(csvRow.get(PROP_PASSWORD));

		//Allow the command line to override the e-mail address.
		if (cmdInputs.getOverrideEmail() != null) {
			newUser.setEmail(cmdInputs.getOverrideEmail());
		} else {
			newUser.setEmail(csvRow.get(PROP_EMAIL));
		}

		newUser.setCompany(csvRow.get(PROP_COMPANY));

		// Example: FALSE or false gives false; TRUE, yes, an empty cell or a missing column gives
		// true.
		if("FALSE".equalsIgnoreCase(csvRow.get(PROP_FORCE_RESET)))
			newUser.setForceReset(false);
		else
			newUser.setForceReset(true);

		//Comma-separated group column to list
		if (csvRow.get(PROP_GROUPS).isBlank() == false) {
			// The pattern also eats spaces around commas: "GROUP_a , b" becomes GROUP_a and b,
			// then a and b after normalizing.
			List<String> userGroupMembership = Arrays.asList(csvRow.get(PROP_GROUPS).split("\\s*,\\s*"));
			
			List<String> normalizedGroupMembership = new ArrayList<>();
			for (String membership: userGroupMembership) {
				normalizedGroupMembership.add(normalizeGroupName(membership));
			}
			
			newUser.setGroups(normalizedGroupMembership);
		}
		return newUser;
	}

	private String ldifGenerateUserEntry(User user) {
		// The LDIF user carries no pwdReset line, unlike the attributes built by getUserEntries
		// for direct creation.
		return String.format("dn: uid=%s,ou=users,dc=directory,dc=example\n" +
				"objectClass: organizationalPerson\n" +
				"objectClass: person\n" +
				"objectClass: inetOrgPerson\n" +
				"objectClass: top\n" +
				"cn: %s\n" +
				"sn: %s\n" +
				"o: %s\n" +
				"mail: %s\n" +
				"userPassword: %s\n\n",
				fixEmpty(user.getUid()),
				fixEmpty(user.getFirstName()),
				fixEmpty(user.getLastName()),
				fixEmpty(user.getCompany()),
				fixEmpty(user.getEmail()),
				fixEmpty(user.getPassword()));
	}

	/**
	 * Every generated group lists admin as its first uniqueMember, unless admin is a member,
	 * followed by one line per member.
	 */
	private String ldifGenerateGroupEntry(Group group) {
		// This local builder hides the field, so the text reaches the shared buffer only through
		// the caller's append.
		StringBuilder ldifLines = new StringBuilder();

		ldifLines.append(String.format("dn: cn=%s,ou=groups,dc=directory,dc=example\n" +
				"objectClass: groupOfUniqueNames\n" +
				"objectClass: top\n" +
				"cn: %s\n",
				group.getName(), group.getName()));

		if (group.getMembers().contains("admin") == false) {
			ldifLines.append("uniqueMember: uid=admin, ou=users,dc=directory,dc=example\n");
		}

		for (String member : group.getMembers()) {
			ldifLines.append(String.format("uniqueMember: uid=%s, ou=users,dc=directory,dc=example\n", member));
		}

		return ldifLines.append("\n").toString();
	}

	private String ldifGenerateEntityEntry(String ou) {

		// The first line is an LDIF comment naming the root.
		return String.format("#%s ROOT\n" +
				"dn: ou=%s,dc=directory,dc=example\n" +
				"objectClass: extensibleObject\n" +
				"objectClass: organizationalUnit\n" +
				"objectClass: top\n" +
				"ou: %s\n\n",
				ou, ou, ou);
	}

	/**
	 * A fresh environment per call means each operation binds again with the command-line host,
	 * user and password.
	 */
	private Hashtable<String, String> ldapConnectionContextEnv() {
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, cmdInputs.getHost());
		env.put(Context.SECURITY_AUTHENTICATION, "simple");

		env.put(Context.SECURITY_PRINCIPAL, cmdInputs.getUser());
		env.put(Context.SECURITY_CREDENTIALS, cmdInputs.getPassword());

		return env;
	}

	private void ldapAddUser(User user) throws NamingException {
		DirContext ctx = new InitialDirContext(ldapConnectionContextEnv());

		// A failed delete is only logged, for example when the entry does not exist yet, and
		// creation goes ahead. A failed create throws to the caller, after the context is closed.
		try {
			if (cmdInputs.isLdapDeleteBeforeCreate()) {

				try {
					log.info("Deleting user: " + generateUserDN(user.getUid()));
					ctx.destroySubcontext(generateUserDN(user.getUid()));
				} catch (NamingException ne) {
					log.warn("Unable to delete user: " + generateUserDN(user.getUid()));
					log.warn(ne.toString());
				}
			}

			log.info("Creating user: " + generateUserDN(user.getUid()));
			ctx.createSubcontext(generateUserDN(user.getUid()), getUserEntries(user));
			log.info("AddUser: added user to " + generateUserDN(user.getUid()));
		} finally {
			ctx.close();
		}
	}


	/**
	 * With delete-before-create the group is rebuilt, so its member list is replaced by the
	 * current one rather than merged.
	 */
	private void ldapGroupAdd(Group group) throws NamingException {
		log.info("Creating Group: " + generateGroupDN(group.getName()));
		DirContext ctx = new InitialDirContext(ldapConnectionContextEnv());

		try {
			if (cmdInputs.isLdapDeleteBeforeCreate()) {

				try {
					log.info("Deleting Group: " + generateGroupDN(group.getName()));
					ctx.destroySubcontext(generateGroupDN(group.getName()));
				} catch (NamingException ne) {
					log.warn("Unable to delete Group: " + generateGroupDN(group.getName()));
					log.warn(ne.toString());
				}
			}
			log.info("Creating Group: " + generateGroupDN(group.getName()));
			ctx.createSubcontext(generateGroupDN(group.getName()), getGroupEntries(group));
			log.info("AddGroup: added group to " + generateGroupDN(group.getName()));
		} finally {
			ctx.close();
		}
	}

	/**
	 * No delete option here; an existing root raises NameAlreadyBoundException to
	 * doProcessAddEntity.
	 */
	private void ldapAddEntity(String ou) throws NamingException {
		DirContext ctx = new InitialDirContext(ldapConnectionContextEnv());

		try {
			ctx.createSubcontext(generateTopDN(ou), getRootEntries(ou));
			log.info("Add Entity: added entry to " + generateTopDN(ou));
		} finally {
			ctx.close();
		}
	}

	private void writeLdif() throws IOException {
		writeString(ldifLines.toString(), cmdInputs.getFileOut());
	}

	/**
	 * Example: sales gives cn=sales,ou=groups,dc=directory,dc=example; generateUserDN builds
	 * uid=... under ou=users the same way.
	 */
	private String generateGroupDN(String groupName) {
		return "cn=" + groupName + "," + generateTopDN("groups");
	}

	private String generateUserDN(String uid) {
		return "uid=" + uid + "," + generateTopDN("users");
	}

	private String generateTopDN(String ou) {
		return new StringBuilder().append("ou=").append(ou).append(",").append(LdapServices.GNMA_ROOT_DN).toString();
	}

	private Attributes getUserEntries(User user) {
		BasicAttributes entry = new BasicAttributes();
		entry.put(new BasicAttribute("cn", fixEmpty(user.getFirstName())));
		entry.put(new BasicAttribute("sn", fixEmpty(user.getLastName())));
		entry.put(new BasicAttribute("mail", fixEmpty(user.getEmail())));
		entry.put(new BasicAttribute("o", fixEmpty(user.getCompany())));
		entry.put(new BasicAttribute("userPassword", fixEmpty(user.getPassword())));
		// Written as the strings TRUE and FALSE.
		entry.put(new BasicAttribute("pwdReset", user.isForceReset() ? "TRUE" : "FALSE"));
		entry.put(PERSON_CLASS_ENTRIES);

		return entry;
	}

	private Attributes getGroupEntries(Group group) {
		BasicAttributes entry = new BasicAttributes();
		entry.put(new BasicAttribute("cn", group.getName()));

		// The standard groupOfUniqueNames class requires uniqueMember, and admin supplies a value
		// even for a group with no members.
		if (group.getMembers().contains("admin") == false) {
			entry.put(new BasicAttribute("uniqueMember", generateUserDN("admin")));
		}

		for (String memberName : group.getMembers()) {
			// Trace: members [bob] gives values admin then bob; members [admin, bob] puts a new
			// attribute for admin, then bob is added to it.
			if (entry.get("uniqueMember") != null && entry.get("uniqueMember").size() > 0) {
				entry.get("uniqueMember").add(generateUserDN(memberName));
			} else {
				entry.put(new BasicAttribute("uniqueMember", generateUserDN(memberName)));
			}
		}

		entry.put(GROUP_CLASS_ENTRIES);

		return entry;
	}

	private Attributes getRootEntries(String ou) {
		BasicAttributes entry = new BasicAttributes();
		entry.put(new BasicAttribute("ou", ou));
		entry.put(ROOT_CLASS_ENTRIES);

		return entry;
	}

	//Returns a single space where the string is blank, so no attribute value is empty.
	private String fixEmpty(String str) {
		// Example: "" or "  " becomes " ", while "x" stays "x".
		if (str.isBlank()) {
			return " ";
		} else {
			return str;
		}
	}

	private List<SearchResult> searchResults2List(NamingEnumeration<SearchResult> retEnum) {
		List<SearchResult> searchResultList = new ArrayList<>();

		try {
			// The first NamingException ends the read and the results gathered so far are returned
			// instead of an error.
			while (retEnum.hasMore()) {
				SearchResult sr = retEnum.next();
				searchResultList.add(sr);
			}
		} catch (NamingException e) {
			e.printStackTrace();
		}

		return searchResultList;
	}

	private List<SearchResult> search(String filter, Object... params) throws NamingException {
		SearchControls ctl = new SearchControls();
		NamingEnumeration<SearchResult> answer = null;
		// Subtree scope from the base reaches the roots and everything below them.
		ctl.setSearchScope(SearchControls.SUBTREE_SCOPE);

		DirContext ctx = new InitialDirContext(ldapConnectionContextEnv());

		answer = ctx.search(LdapServices.GNMA_ROOT_DN, filter, params, ctl);
		ctx.close();
		return searchResults2List(answer);
	}

	private List<SearchResult> getLdapDeletionCandidates() throws NamingException {
		List<SearchResult> ldapCandidates = new ArrayList<>();

		// Person and group entries are listed before the two ou roots because LDAP will not delete
		// an entry that still has children.
		ldapCandidates.addAll(this.search("(&((objectClass=organizationalPerson)))"));
		ldapCandidates.addAll(this.search("(&((objectClass=groupOfUniqueNames)))"));

		// These filters match any entry whose ou value is users or groups; an entry found by
		// several searches appears more than once, and its second delete counts as FAILED.
		ldapCandidates.addAll(this.search("ou=users"));
		ldapCandidates.addAll(this.search("ou=groups"));

		return ldapCandidates;
	}

	private String normalizeGroupName(String groupName) {
		// Case-sensitive and applied once at the start: GROUP_sales gives sales, while group_sales
		// and sales stay unchanged.
		return StringUtils.removeStart(groupName, "GROUP_");
	}
}
