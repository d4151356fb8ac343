/*
 * Command-line entry point that picocli fills from the arguments and then runs through call().
 * call() loads app.properties and answers getVersion at once. Otherwise it points log4j2 at a
 * per-run log file and level, checks which options the chosen action needs or accepts, loads the
 * props-file configuration with its transformation and replacement maps and the row ranges, and
 * may set trust-store system properties. It then builds every service with this App, whose getters
 * expose the parsed options and processed configuration, checks that the host answers, and hands
 * the work to one service method chosen by action name, printing the returned ActionStatus. The
 * steps must run in this order: initJks needs the loaded configuration, and the services are built
 * only after it.
 */
package org.fenlalor.dams.content_importer;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.configuration2.Configuration;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.fenlalor.dams.content_importer.constants.Constants;
import org.fenlalor.dams.content_importer.dto.ActionStatus;
import org.fenlalor.dams.content_importer.services.ConfigGeneratorService;
import org.fenlalor.dams.content_importer.services.ContentServices;
import org.fenlalor.dams.content_importer.services.GroupServices;
import org.fenlalor.dams.content_importer.services.HttpServices;
import org.fenlalor.dams.content_importer.services.LdapServices;
import org.fenlalor.dams.content_importer.services.SitesServices;
import org.fenlalor.dams.content_importer.services.TaxonomyServices;
import org.fenlalor.dams.content_importer.services.UserServices;
import org.fenlalor.dams.content_importer.utils.AES;
import org.fenlalor.dams.content_importer.utils.CliUtils;
import org.fenlalor.dams.content_importer.utils.Config;
import org.fenlalor.dams.content_importer.utils.Ranges;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParameterException;
import picocli.CommandLine.Spec;

/**
 *  Main application.
 *
 */
@Command(name = "content-importer-<version>.jar", mixinStandardHelpOptions = true, version = Constants.VERSION,
        description = "Loads content into Alfresco Enterprise 7.x.x")
public class App implements Callable<Integer> {

    /**
     * This logger lives under the class's package, so the level set from -v in initalizeLog4j2
     * governs it.
     */
    private static final Logger log = LoggerFactory.getLogger(App.class);

    /**
     * Action names are matched exactly and case-sensitively in both switches, so -a must spell
     * them as here.
     */
    private static final String ACTION_CATEGORIES_UPLOAD = "categoriesUpload";
    private static final String ACTION_FOLDER_PERMISSIONS_UPDATE = "folderPermissionsUpdate";
    private static final String ACTION_DELETE_LDAP = "deleteLdap";
    private static final String ACTION_PROCESS_LDAP_GROUPS_USERS = "processLdapGroupsUsers";
    private static final String ACTION_GENERATE_LDIF = "generateLdif";
    private static final String ACTION_GROUPS_UPLOAD = "groupsUpload";
    private static final String ACTION_JSON_POST = "jsonPost";
    private static final String ACTION_LIST_ACTIONS = "listActions";
    private static final String ACTION_UPLOAD_OUTLOOK_SEARCH_SETTINGS = "uploadOutlookSearchSettings";
    private static final String ACTION_UPDATE_CLIENT_LICENSE = "updateClientLicense";
    private static final String ACTION_UPDATE_SERVER_LICENSE = "updateServerLicense";
    private static final String ACTION_DELETE_ALL_SITES = "deleteAllSites";
    private static final String ACTION_FOLDERS_DELETE = "foldersDelete";
    private static final String ACTION_FOLDERS_UPLOAD = "foldersUpload";
    private static final String ACTION_SITES_UPLOAD = "sitesUpload";
    private static final String ACTION_USER_UPLOAD = "userUpload";
    private static final String ACTION_CONTENT_UPLOAD = "contentUpload";
    private static final String ACTION_DELETE_CUP_CONFIG = "deleteContentUploaderConfig";
    private static final String ACTION_UPDATE_CUP_CONFIG = "updateContentUploaderConfig";
    private static final String ACTION_UPLOAD_OUTLOOK_PROMPT = "uploadOutlookPromptConfig";
    private static final String ACTION_GET_VERSION = "getVersion";

    /**
     * call() itself returns SUCCESS_CODE or SOFTWARE_ERROR, and main passes whatever
     * CommandLine.execute returns straight to System.exit.
     */
    static final int INVALID_USAGE_CODE = 2;
    static final int SOFTWARE_ERROR = 1;
    static final int SUCCESS_CODE = 0;

    /**
     * Each template takes one label through %s and is filled by the two helpers near the end of
     * the class, so "uri" becomes "\"uri\" must have some value."
     */
    private static String ERROR_MSG_MISSING_ARGUMENT = "\"%s\" must have some value.";
    private static String ERROR_MSG_MUSTNT_HAVE_VAL = "\"%s\" must not have a value.";

    /**
     * listActions prints these names in this order, and logArguments joins them with "/". Being in
     * this list does not make an action runnable, because both switches in this class test the
     * constants directly.
     */
    private ArrayList<String> validActions = new ArrayList<>(
            Arrays.asList(ACTION_CONTENT_UPLOAD,
                    ACTION_CATEGORIES_UPLOAD,
                    ACTION_USER_UPLOAD,
                    ACTION_SITES_UPLOAD,
                    ACTION_FOLDERS_UPLOAD,
                    ACTION_FOLDERS_DELETE,
                    ACTION_DELETE_ALL_SITES,
                    ACTION_UPDATE_SERVER_LICENSE,
                    ACTION_UPDATE_CLIENT_LICENSE,
                    ACTION_UPLOAD_OUTLOOK_SEARCH_SETTINGS,
                    ACTION_LIST_ACTIONS,
                    ACTION_JSON_POST,
                    ACTION_GROUPS_UPLOAD,
                    ACTION_GENERATE_LDIF,
                    ACTION_PROCESS_LDAP_GROUPS_USERS,
                    ACTION_DELETE_LDAP,
                    ACTION_FOLDER_PERMISSIONS_UPDATE,
                    ACTION_DELETE_CUP_CONFIG,
                    ACTION_UPDATE_CUP_CONFIG,
                    ACTION_UPLOAD_OUTLOOK_PROMPT,
                    ACTION_GET_VERSION));

    /**
     * Injected by picocli. Every ParameterException here is built from spec.commandLine(), so the
     * error is reported against this command.
     */
    @Spec CommandSpec spec;
    /**
     * Whether this is required or rejected depends on the action, as decided in validateOptions.
     */
    @Option(names = {"-f", "--file"}, description = "CSV File that contains the import data")
    private File file;
    /**
     * initJks looks for "https" in this value to decide whether to set any trust-store properties.
     */
    @Option(names = {"-H", "--host"}, defaultValue = "http://localhost:8080", description = "Host of running alfresco. Default: ${DEFAULT-VALUE}")
    private String host;
    @Option(names = {"-U", "--user"}, defaultValue = "admin", description = "Username of user with upload capabilities accross all the sites. Default: ${DEFAULT-VALUE}")
    private String user;
    @Option(names = {"-p", "--pw"}, defaultValue = "admin", description = "Pw of account. Default: ${DEFAULT-VALUE}")
    private String password;
    /**
     * With required=true, picocli rejects a run without -a before call() starts, so action is
     * never null inside call().
     */
    @Option(names = {"-a", "--action"}, required = true, description = "Action (use listActions to see list of available actions)")
    private String action;
    /**
     * Upper-cased and passed to Level.toLevel, which falls back to DEBUG for a name it does not
     * know, so a typo such as "inf" logs at DEBUG instead of failing.
     */
    @Option(names = {"-v", "--verbosity"}, defaultValue = "INFO", description = "Logging level (ALL/DEBUG/ERROR/FATAL/INFO/OFF/TRACE/WARN) Default: ${DEFAULT-VALUE}")
    private String verbosity;
    @Option(names = {"-o", "--output"}, description = "Output File.")
    private File fileOut;
    /**
     * picocli converts the text default "15" to this int. This class only logs it, and getTimeout
     * exposes it.
     */
    @Option(names = "--timeout", defaultValue = "15", description = "Allowable time before each request should timeout.  Its wise to increase this value for environments with higher latency.")
    private int timeout;
    /**
     * Both placeholders are replaced in initalizeLog4j2. With -a contentUpload, the default
     * becomes content-importer-contentUpload- followed by the run time in the MMddyyyy-HHmm-ss
     * pattern. An override without placeholders is used unchanged.
     */
    @Option(names = "--logFilename", defaultValue = "content-importer-<action>-<datetime>", description = "Overrides logfile name")
    private String logFilename;

    /**
     * Checked in validateOptions, where it is accepted only with contentUpload, which reads it.
     */
    @Option(names = { "-D", "--deleteSiteIfExist" }, description = "Delete the site if it already exists. Default: false *Note* Deleting the site will delete all its content! Only used for uploadContent action only.")
    private boolean deleteSiteIfExists = false;

    /**
     * Only contentUpload requires this, and it must also exist on disk. Any other action rejects
     * it.
     */
    @Option(names = {"-d", "--directory"}, description = "Base directory where data is located. Default: ${DEFAULT-VALUE}")
    private File dataLocation;

    /**
     * Loaded into config in call(). initJks returns early if that load leaves config null.
     */
    @Option(names = "--props", description = "Properties file. Default: ${DEFAULT-VALUE}")
    private File propsFile;

    /**
     * Parsed into ranges in call(). It is allowed only for actions that set useRanges in
     * validateOptions, and it is never required.
     */
    @Option(names = "--range", description = "Specify which rows to import.  eg: \"1-6,10-100\"")
    private String rangeStr;

    @Option(names = "--filter", description = "Allows uploading content based on filter on single column values before any transformations have been applied.   eg: \"uploaddirectory=Procurement\"")
    private String filterStr;

    /**
     * Starts at Ranges.DEFAULT_MAX_VALUE so that validateOptions can tell whether --maxRows was
     * given. Passing exactly that value counts as not given.
     */
    @Option(names = "--maxRows", description = "Max number of rows to load.")
    private Integer maxRows = Ranges.DEFAULT_MAX_VALUE;

    /**
     * Required for generateLdif and processLdapGroupsUsers, and rejected for every other action.
     */
    @Option(names = {"-g","--groupsFile"}, description = "CSV File that contains the groups for LDAP.")
    private File groupsFile;

    /**
     * Same rule as groupsFile: those two actions require it and all others reject it.
     */
    @Option(names = "--usersFile", description = "CSV File that contains the groups for LDAP.")
    private File usersFile;

    /**
     * validateOptions does not check this against the action, so it is accepted with any action.
     */
    @Option(names = "--ldapDeleteBeforeCreate", description = "Whether to delete users/groups from Ldap.")
    private boolean ldapDeleteBeforeCreate;

    /**
     * Allowed but not required for generateLdif and processLdapGroupsUsers. Any other action
     * rejects it.
     */
    @Option(names = {"-e","--emailOverride"}, description = "Provides ability to override the email for all users during LDAP importing.  Useful for non-uat non-prod environments.")
    private String overrideEmail;

    /**
     * Required for jsonPost and rejected for any other action.
     */
    @Option(names = {"-u","--uri"}, description = "uri.  Used with actions: jsonPost")
    private String uri;

    /**
     * Accepted with any action. Its value is not checked in this class.
     */
    @Option(names = "--jsonFormat", defaultValue = "json", description = "data format (jsonFormData/json).  Used with actions: jsonPost. Default: ${DEFAULT-VALUE}")
    private String jsonFormat;

    /**
     * When this is set and the host is https, initJks uses this file and --jkspw instead of a
     * store named in the props file.
     */
    @Option(names = "--jks", description = "JKS File")
    private File jks;

    /**
     * initJks reads this only when --jks is also given, so on its own it sets nothing there.
     * logArguments logs it masked.
     */
    @Option(names = "--jkspw", description = "JKS Pwort")
    private String jksPassword;

    /**
     * Accepted with any action, because validateOptions does not check it.
     */
    @Option(names = "--updateDocumentLibraryPermissions",  description = "If this flag is set and folderPermissionsUpdate action is used, the permissions will be updated on <siteid>/documentLibrary ")
    private boolean updateDocumentLibraryPermissions;

    /**
     * Required for uploadOutlookPromptConfig and rejected for any other action.
     */
    @Option(names = {"-t","--template-file-location"}, description = "Location of template files.  These will be referenced in the config file if applicable.")
    private File templateFileLocation;

    // Processed properties
    private Configuration config;
    /**
     * Loaded from app.properties, resolved against the working directory, before any option is
     * validated.
     */
    private Configuration appProperties;
    /**
     * The transformation and replacement maps are derived from config in call(). Like config and
     * ranges, they stay null until call() reaches that point.
     */
    private Map<String,Map<String,String>> transformationProperties;
    private Map<String,String> replacementProperties;
    private Ranges ranges;

    // Methods

    @Override
    public Integer call() throws Exception  {
        //  Load application properties.
        this.appProperties = Config.load(new File("app.properties"));

        // getVersion returns here, before logging is set up, options are validated or the host is
        // contacted, so it prints just the version string.
        if (action.equals(ACTION_GET_VERSION) ) {
            System.out.println(appProperties.getString("content.importer.version"));
            return SUCCESS_CODE;
        }

        // This must come before the first displayAndLog, so that the banner and everything after
        // it go to the log named after this action.
        initalizeLog4j2();


        displayAndLog("========================== Processing " + action + " ============================");

        // Validate options
        validateOptions();

        // Runs after validateOptions, so only an accepted combination of options is logged.
        logArguments();

        // Process configs etc
        this.config = Config.load(this.propsFile);

        // Process transformation properties
        transformationProperties = Config.getTransformationMap(this.config);
        replacementProperties = Config.getReplacementMap(this.config);

        // Process ranges
        this.ranges = new Ranges(rangeStr);


        // Load JKS if defined
        initJks();

        // Initialize services
        ContentServices content = new ContentServices(this);
        // The services are created after config, ranges and trust-store properties are set, so
        // anything they read while being built is already in place. All of them are built whatever
        // the action, though only one is used.
        SitesServices sites = new SitesServices(this);
        TaxonomyServices taxonomy = new TaxonomyServices(this);
        UserServices users = new UserServices(this);
        HttpServices httpService = new HttpServices(this);
        GroupServices groupService = new GroupServices(this);
        LdapServices ldapService = new LdapServices(this);
        ConfigGeneratorService configGeneratorService = new ConfigGeneratorService(this);

        // Validate host first
        if(!action.equals(ACTION_GENERATE_LDIF)&& !action.equals(ACTION_LIST_ACTIONS) && !httpService.isServerReachable()) {
            // Every action except generateLdif and listActions needs isServerReachable to succeed.
            // Otherwise the run stops here with SOFTWARE_ERROR and no action work is done.
            displayAndLog("Failed to execute action.  Failed to connect to " + host);
            return SOFTWARE_ERROR;
        }

        // A default instance keeps actionStatus non-null. Every case that breaks out of the switch
        // replaces it.
        ActionStatus actionStatus = new ActionStatus();

        switch (action) {
            // listActions returns directly and prints neither a status nor the closing line.
            case ACTION_LIST_ACTIONS:
                CliUtils.displayListActions(this.validActions);
                return SUCCESS_CODE;
            case ACTION_CONTENT_UPLOAD:
                actionStatus = content.processContentUpload();
                break;
            case ACTION_SITES_UPLOAD:
                actionStatus = sites.processSites();
                break;
            case ACTION_USER_UPLOAD:
                actionStatus = users.processUsers();
                break;
            case ACTION_FOLDERS_DELETE:
                actionStatus = taxonomy.processDeleteFolders();
                break;
            case ACTION_FOLDERS_UPLOAD:
                actionStatus = taxonomy.processFolders();
                break;
            case ACTION_FOLDER_PERMISSIONS_UPDATE:
                actionStatus = taxonomy.processFolderPermissionsUpdate();
                break;
            case ACTION_DELETE_ALL_SITES:
                actionStatus = sites.deleteAllSites();
                break;
            case ACTION_JSON_POST:
                actionStatus = httpService.processJsonPost();
                break;
            case ACTION_CATEGORIES_UPLOAD:
                actionStatus = taxonomy.processCategories();
                break;
            case ACTION_GROUPS_UPLOAD:
                actionStatus = groupService.processGroups();
                break;
            case ACTION_GENERATE_LDIF:
                actionStatus = ldapService.processLDAP();
                break;
            // Calls the same processLDAP as generateLdif. Only validateOptions tells the two
            // apart: it requires --output for generateLdif and rejects it for this action.
            case ACTION_PROCESS_LDAP_GROUPS_USERS:
                actionStatus = ldapService.processLDAP();
                break;
            case ACTION_DELETE_LDAP:
                actionStatus = ldapService.deleteLDAP();
                break;
            case ACTION_DELETE_CUP_CONFIG:
                actionStatus = taxonomy.processDeleteCUPConfig();
                break;
            case ACTION_UPDATE_CUP_CONFIG:
                actionStatus = taxonomy.processCUPUpdate();
                break;
            case ACTION_UPLOAD_OUTLOOK_PROMPT:
                actionStatus = configGeneratorService.processOutlookConfig();
                break;
            // validateOptions has already rejected any action it has no rule for. This branch
            // therefore catches only a name that has a validation rule but no case here.
            default:
                // Action not found.
                throw new ParameterException(spec.commandLine(),
                        String.format("Invalid %s: %s. %s", "Action", action, " Use " + ACTION_LIST_ACTIONS + " action to see available values."));
        }

        // Printed to stdout as well as logged at INFO, so the summary reaches the console at any
        // -v level.
        displayAndLog(actionStatus.display());
        displayAndLog("------------------------- Done processing action ---------------------------");
        return SUCCESS_CODE;
    }

    /**
     * Sets the logFilename system property before Configurator.reconfigure(), so a log4j2
     * configuration that reads this property opens its file under the new name. The level is set
     * afterwards so the reload does not replace it, and it applies only to loggers under this
     * class's package.
     */
    private void initalizeLog4j2(){
        // Initialize log4j2 properties
        DateFormat dateFormat = new SimpleDateFormat("MMddyyyy-HHmm-ss");
        // replace swaps every occurrence of the placeholder, not just the first.
        String debugLogFileName = logFilename.replace("<action>",action);
        debugLogFileName = debugLogFileName.replace("<datetime>", dateFormat.format(new Date()));
        System.setProperty("logFilename", debugLogFileName);
        Configurator.reconfigure();
        Configurator.setLevel(this.getClass().getPackageName(), Level.toLevel(verbosity.toUpperCase()));
    }

    /**
     * Trust-store precedence: --jks with --jkspw comes first. Next is a store named in the props
     * file, with its password from there or, failing that, a decrypted default password. Nothing
     * happens unless host contains "https" and config has been loaded.
     */
    private void initJks(){
        // Load JKS if defined
        // check https.
        if(!host.contains("https") || this.config == null) {
            return;
        }

        // AES.dec uses this key from the props file to recover both property names and the default
        // password.
        String secretKey = (String)config.getProperty(Constants.PROPERTY_SECRET_KEY);
        String jksVal = null;
        String jksPwVal = null;
        // The decrypted names serve twice: as keys looked up in config and as the names of the
        // system properties set below.
        String tsProp = AES.dec(Constants.PROPERTY_TS,secretKey);
        String tsPasswordProp = AES.dec(Constants.PROPERTY_TS_P,secretKey);
        // With --jks, the given password is used as is. If --jkspw was omitted it stays null, and
        // only the store property is set.
        if(jks != null ){
            jksVal = jks.getAbsolutePath();
            jksPwVal = jksPassword;
        }else if(config.getProperty(tsProp) != null) {
            jksVal = (String)config.getProperty(tsProp);
            jksPwVal = (String)config.getProperty(tsPasswordProp);

            // The default password applies only in the props-file branch, never to a store given
            // by --jks.
            if(jksPwVal == null) {
                // Load default
                jksPwVal = AES.dec(Constants.DEFAULT_PASSWORD, secretKey);
            }
        }

        // These are JVM-wide system properties. call() runs this before any service is built or
        // the host is contacted, so the first request already sees them. Without a store nothing
        // is set, and without a password only the store is.
        if(jksVal == null) {
            return;
        }
        System.setProperty(tsProp, jksVal);
        log.debug("Setting {} to {}",tsProp,jksVal);
        if(jksPwVal == null) {
            return;
        }
        System.setProperty(tsPasswordProp, jksPwVal);
        // Only the password's length reaches the log: an eight-character password shows as eight
        // asterisks.
        log.debug("Setting {} to {}",tsPasswordProp, "*".repeat(jksPwVal.length()));
    }

    /**
     * The console copy always appears, while the log copy is dropped when -v is above INFO, for
     * example ERROR.
     */
    private void displayAndLog(String message){
        System.out.println(message);
        log.info(message);
    }

    /**
     * The verbosity, host and user lines are logged at INFO, and every other option at DEBUG, so
     * -v DEBUG or lower is needed to see them.
     */
    private void logArguments(){

        log.info("Setting {} package verbosity to {}.", this.getClass().getPackageName(),this.verbosity);
        log.info("Initializing update to alfresco intance ({}) as {}.", this.host, this.user );
        log.debug("{}={}", "file", this.file);
        log.debug("{}={}", "host", this.host);
        log.debug("{}={}", "user", this.user);
        // Masked by length: "secret" logs as "******", and a null password logs as null.
        log.debug("{}={}", "pwort", this.password == null ? null : "*".repeat(this.password.length()));
        log.debug("{}={}", "dataLocation", this.dataLocation);
        log.debug("{}={}", "deleteSiteIfExists", this.deleteSiteIfExists);
        log.debug("{}={}", "action", this.action);
        log.debug("{}={}", "verbosity", this.verbosity);
        log.debug("{}={}", "uri", this.uri);
        log.debug("{}={}", "jsonFormat", this.jsonFormat);
        log.debug("{}={}", "validActions", String.join("/",this.validActions));
        log.debug("{}={}", "rangeStr", this.rangeStr);
        log.debug("{}={}", "propsFile", this.propsFile);
        log.debug("{}={}", "filterStr", this.filterStr);
        log.debug("{}={}", "maxRows", this.maxRows);
        log.debug("{}={}", "jks", this.jks);
        log.debug("{}={}", "jksPwort", this.jksPassword == null ? null : "*".repeat(this.jksPassword.length()));
        log.debug("{}={}", "ldapDeleteBeforeCreate", this.ldapDeleteBeforeCreate);
        log.debug("{}={}", "groupsFile", this.groupsFile);
        log.debug("{}={}", "usersFile", this.usersFile);
        log.debug("{}={}", "timeout", this.timeout);
        log.debug("{}={}", "ldapDeleteBeforeCreate", this.ldapDeleteBeforeCreate);
    }

    /**
     * Works in two phases. The switch turns on a flag for each option the action uses, then each
     * option is checked against its flag: missing where required, present where not allowed. Flags
     * start false, so an action rejects any checked option it does not mention; deleteLdap,
     * deleteAllSites and the other empty cases accept none of them. An action with no case fails
     * here, before config is loaded or any service is built.
     */
    private void validateOptions(){
        boolean useFile = false;
        boolean useDirectory = false;
        boolean useTruncateSite = false;
        boolean useUri = false;
        boolean verifyDirectoryValid = false;
        boolean useRanges = false;
        boolean useFilter = false;
        boolean useMaxRows = false;
        boolean useUserFile = false;
        boolean useGroupFile = false;
        boolean useFileOut = false;
        boolean useOverrideEmail = false;
        boolean useTemplateLocation = false;

        // Worked example: -a jsonPost sets only useFile and useUri, so it needs -f and -u. Adding
        // --range "1-6" then fails with "\"range\" must not have a value."
        switch(action) {
            case ACTION_CONTENT_UPLOAD:
                useFile = true;
                useTruncateSite = true;
                useDirectory = true;
                verifyDirectoryValid = true;
                useRanges = true;
                useFilter = true;
                useMaxRows = true;
                break;
            case ACTION_SITES_UPLOAD:
                useFile = true;
                useRanges = true;
                useFilter = true;
                useMaxRows = true;
                break;
            case ACTION_GROUPS_UPLOAD:
                useFile = true;
                useRanges = true;
                useFilter = true;
                useMaxRows = true;
                break;
            case ACTION_USER_UPLOAD:
                useFile = true;
                break;
            case ACTION_FOLDERS_UPLOAD:
                useRanges = true;
                useFile = true;
                useFilter = true;
                useMaxRows = true;
                break;
            case ACTION_FOLDERS_DELETE:
                useRanges = true;
                useFile = true;
                useFilter = true;
                useMaxRows = true;
                break;
            case ACTION_FOLDER_PERMISSIONS_UPDATE:
                useRanges = true;
                useFile = true;
                useFilter = true;
                useMaxRows = true;
                break;
            case ACTION_LIST_ACTIONS:
            case ACTION_GET_VERSION:
            case ACTION_DELETE_LDAP:
            case ACTION_DELETE_CUP_CONFIG:
                break;
            case ACTION_DELETE_ALL_SITES:
                break;
            case ACTION_JSON_POST:
                useFile = true;
                useUri = true;
                break;
            case ACTION_CATEGORIES_UPLOAD:
                useFile = true;
                useRanges = true;
                useFilter = true;
                useMaxRows = true;
                break;
            case ACTION_GENERATE_LDIF:
                useUserFile = true;
                useGroupFile =true;
                useFilter = true;
                useMaxRows = true;
                useFileOut = true;
                useOverrideEmail = true;
                break;
            case ACTION_PROCESS_LDAP_GROUPS_USERS:
                useUserFile = true;
                useGroupFile =true;
                useFilter = true;
                useMaxRows = true;
                useOverrideEmail = true;
                break;
            case ACTION_UPDATE_CUP_CONFIG:
                useRanges = true;
                useFile = true;
                useFilter = true;
                useMaxRows = true;
                break;
            case ACTION_UPLOAD_OUTLOOK_PROMPT:
                useFile = true;
                useTemplateLocation = true;
                break;
            default:
                throw new ParameterException(spec.commandLine(),
                        String.format("Unable to find validation rules for action %s.", action));
        }

        // required
        if (useFile && file == null) {
            // Required checks: each one fires when the action sets the flag but the option was not
            // supplied.
            throw new ParameterException(spec.commandLine(), missingArgumentError("file"));
        }

        if (useUserFile && usersFile == null) {
            throw new ParameterException(spec.commandLine(), missingArgumentError("usersFile"));
        }

        if (useGroupFile && groupsFile == null) {
            throw new ParameterException(spec.commandLine(), missingArgumentError("groupsFile"));
        }

        if (useDirectory && dataLocation == null) {
            throw new ParameterException(spec.commandLine(), missingArgumentError("dataLocation"));
        }

        if (useUri && uri == null) {
            throw new ParameterException(spec.commandLine(), missingArgumentError("uri"));
        }

        if(useFileOut && fileOut == null) {
            throw new ParameterException(spec.commandLine(), missingArgumentError("output"));
        }

        // Range, filter and maxRows are optional even where allowed; these checks only reject them
        // where the action does not allow them. rangeStr and filterStr are null when not given.
        if(!useRanges && rangeStr != null) {
            throw new ParameterException(spec.commandLine(), mustNotHaveArgumentError("range"));
        }

        if(!useFilter && filterStr != null) {
            throw new ParameterException(spec.commandLine(), mustNotHaveArgumentError("filter"));
        }

        // maxRows is compared with its initial value. If setMaxRows(null) were called beforehand,
        // intValue() would throw here.
        if(!useMaxRows && maxRows.intValue() != Ranges.DEFAULT_MAX_VALUE) {
            throw new ParameterException(spec.commandLine(), mustNotHaveArgumentError("maxRows"));
        }

        if(useTemplateLocation && templateFileLocation == null) {
            throw new ParameterException(spec.commandLine(), missingArgumentError("template-file-location"));
        }

        if(useFileOut && fileOut == null) {
            throw new ParameterException(spec.commandLine(), missingArgumentError("output"));
        }

        // From here on, the checks reject options supplied to an action that does not use them.
        if (!useFile && file != null) {
            throw new ParameterException(spec.commandLine(), mustNotHaveArgumentError("file"));
        }

        if (!useUserFile && usersFile != null) {
            throw new ParameterException(spec.commandLine(), mustNotHaveArgumentError("usersFile"));
        }

        if (!useGroupFile && groupsFile != null) {
            throw new ParameterException(spec.commandLine(), mustNotHaveArgumentError("groupsFile"));
        }

        if (!useOverrideEmail && overrideEmail != null) {
            throw new ParameterException(spec.commandLine(), mustNotHaveArgumentError("overrideEmail"));
        }

        if (!useDirectory && dataLocation != null) {
            throw new ParameterException(spec.commandLine(), mustNotHaveArgumentError("dataLocation"));
        }

        if (!useUri && uri != null) {
            throw new ParameterException(spec.commandLine(), mustNotHaveArgumentError("uri"));
        }

        if (!useTemplateLocation && templateFileLocation != null) {
            throw new ParameterException(spec.commandLine(), mustNotHaveArgumentError("template-file-location"));
        }

        if (!useFileOut && fileOut != null) {
            throw new ParameterException(spec.commandLine(), mustNotHaveArgumentError("output"));
        }


        // Only contentUpload sets useTruncateSite, so -D is accepted with that action alone.
        if(!useTruncateSite && this.deleteSiteIfExists == true) {
            throw new ParameterException(spec.commandLine(),
                    String.format("deleteSiteIfExists can only be used with the uploadContent action.",dataLocation)
            );
        }

        // Verify that data location exists
        if(verifyDirectoryValid && !dataLocation.exists()) {
            // Only contentUpload sets verifyDirectoryValid, and it also sets useDirectory. The
            // null check above has therefore passed already, so exists() is called on a non-null
            // File.
            throw new ParameterException(spec.commandLine(),
                    String.format("Data Location \"%s\" does not exist.",dataLocation)
            );
        }
    }

    /**
     * Labels are the messages' own names and not always the option spelling: -d is reported as
     * "dataLocation".
     */
    private String missingArgumentError(String argLabel) {
        return String.format(ERROR_MSG_MISSING_ARGUMENT, argLabel);
    }

    /**
     * For example, mustNotHaveArgumentError("filter") gives "\"filter\" must not have a value."
     */
    private  String mustNotHaveArgumentError(String argLabel) {
        return String.format(ERROR_MSG_MUSTNT_HAVE_VAL, argLabel);
    }

    /**
     * picocli parses args into a new App's fields and runs call(). The resulting code ends the JVM
     * through System.exit.
     */
    public static void main( String... args ){
        int exitCode = new CommandLine(new App()).execute(args);
        System.exit(exitCode);
    }

    // Getters and setters

    public ArrayList<String> getValidActions() {
        // Returns the live list, so changes made through it show up in listActions output.
        return validActions;
    }

    public CommandSpec getSpec() {
        return spec;
    }

    public File getFile() {
        return file;
    }

    public String getHost() {
        return host;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getAction() {
        return action;
    }

    public String getVerbosity() {
        return verbosity;
    }

    public File getFileOut() {
        return fileOut;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getLogFilename() {
        return logFilename;
    }

    public boolean isDeleteSiteIfExists() {
        return deleteSiteIfExists;
    }

    public File getDataLocation() {
        return dataLocation;
    }

    public File getPropsFile() {
        return propsFile;
    }

    public String getRangeStr() {
        return rangeStr;
    }

    public String getFilterStr() {
        return filterStr;
    }

    public Integer getMaxRows() {
        return maxRows;
    }

    public File getGroupsFile() {
        return groupsFile;
    }

    public File getUsersFile() {
        return usersFile;
    }

    public boolean isLdapDeleteBeforeCreate() {
        return ldapDeleteBeforeCreate;
    }

    public String getOverrideEmail() {
        return overrideEmail;
    }

    public String getUri() {
        return uri;
    }

    public String getJsonFormat() {
        return jsonFormat;
    }

    public File getJks() {
        return jks;
    }

    public String getJksPassword() {
        return jksPassword;
    }

    public boolean isUpdateDocumentLibraryPermissions() {
        return updateDocumentLibraryPermissions;
    }

    public File getTemplateFileLocation() {
        return templateFileLocation;
    }

    /**
     * Null until call() has loaded the props file. initJks reads the field directly, not through
     * this getter.
     */
    public Configuration getConfig() {
        return config;
    }

    public Configuration getAppProperties() {
        return appProperties;
    }

    /**
     * Null until call() builds it from config.
     */
    public Map<String, Map<String, String>> getTransformationProperties() {
        return transformationProperties;
    }

    public Map<String, String> getReplacementProperties() {
        return replacementProperties;
    }

    /**
     * Null until call() parses rangeStr.
     */
    public Ranges getRanges() {
        return ranges;
    }

    /**
     * Replacing this list changes what listActions shows and logArguments logs, but not which
     * actions validateOptions and call() accept.
     */
    public void setValidActions(ArrayList<String> validActions) {
        this.validActions = validActions;
    }

    public void setSpec(CommandSpec spec) {
        this.spec = spec;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setVerbosity(String verbosity) {
        this.verbosity = verbosity;
    }

    public void setFileOut(File fileOut) {
        this.fileOut = fileOut;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Takes effect only if set before call() runs initalizeLog4j2.
     */
    public void setLogFilename(String logFilename) {
        this.logFilename = logFilename;
    }

    public void setDeleteSiteIfExists(boolean deleteSiteIfExists) {
        this.deleteSiteIfExists = deleteSiteIfExists;
    }

    public void setDataLocation(File dataLocation) {
        this.dataLocation = dataLocation;
    }

    public void setPropsFile(File propsFile) {
        this.propsFile = propsFile;
    }

    public void setRangeStr(String rangeStr) {
        this.rangeStr = rangeStr;
    }

    public void setFilterStr(String filterStr) {
        this.filterStr = filterStr;
    }

    /**
     * In validateOptions, a value equal to Ranges.DEFAULT_MAX_VALUE counts as not given.
     */
    public void setMaxRows(Integer maxRows) {
        this.maxRows = maxRows;
    }

    public void setGroupsFile(File groupsFile) {
        this.groupsFile = groupsFile;
    }

    public void setUsersFile(File usersFile) {
        this.usersFile = usersFile;
    }

    public void setLdapDeleteBeforeCreate(boolean ldapDeleteBeforeCreate) {
        this.ldapDeleteBeforeCreate = ldapDeleteBeforeCreate;
    }

    public void setOverrideEmail(String overrideEmail) {
        this.overrideEmail = overrideEmail;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setJsonFormat(String jsonFormat) {
        this.jsonFormat = jsonFormat;
    }

    public void setJks(File jks) {
        this.jks = jks;
    }

    public void setJksPassword(String jksPassword) {
        this.jksPassword = jksPassword;
    }

    public void setUpdateDocumentLibraryPermissions(boolean updateDocumentLibraryPermissions) {
        this.updateDocumentLibraryPermissions = updateDocumentLibraryPermissions;
    }

    public void setTemplateFileLocation(File templateFileLocation) {
        this.templateFileLocation = templateFileLocation;
    }

    /**
     * call() reassigns config from the props file, so a value set here before call() is replaced.
     */
    public void setConfig(Configuration config) {
        this.config = config;
    }

    /**
     * call() reloads this from app.properties on entry, replacing any value set earlier.
     */
    public void setAppProperties(Configuration appProperties) {
        this.appProperties = appProperties;
    }

    /**
     * Overwritten in call() from config, like the replacement map below.
     */
    public void setTransformationProperties(Map<String, Map<String, String>> transformationProperties) {
        this.transformationProperties = transformationProperties;
    }

    public void setReplacementProperties(Map<String, String> replacementProperties) {
        this.replacementProperties = replacementProperties;
    }

    /**
     * call() builds a new Ranges from rangeStr, so a value set here before call() does not
     * survive.
     */
    public void setRanges(Ranges ranges) {
        this.ranges = ranges;
    }
}
