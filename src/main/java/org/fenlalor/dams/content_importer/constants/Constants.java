/*
 * Holds the shared string constants for the importer: a version label, several property and value
 * strings, and the relative endpoint paths used to call Alfresco REST, web script and Share pages.
 * The endpoint paths begin with a slash and carry no host. Several are built by appending to
 * BASE_ALFRESCO_API or BASE_WEBSCRIPT_API. Entries containing %s are format templates that callers
 * fill in with String.format.
 */
package org.fenlalor.dams.content_importer.constants;

public class Constants {
    public static final String VERSION = "Alfresco Content-Importer v1.0";

    public static final String PROPERTY_SECRET_KEY = "aes.encryption.secretkey";

    public static final String PROPERTY_TS = "ATS5CTnhqgYdRigMpezxhgIt7V0bJxj1F5FyaJMrNEc=";

    public static final String PROPERTY_TS_P = "ATS5CTnhqgYdRigMpezxhm3Fvqu2b7z0QS5Lrn2yCzwzseQjUnXItbGG3gQRpdah";

    public static final String DEFAULT_PASSWORD = "pZnvdEYXqdrv+DmLM6w88o==";

    public static final String BASE_ALFRESCO_SERVICE = "/alfresco/s";
    /**
     * Base of the public REST v1 paths, so changing it moves every constant built from it below.
     */
    public static final String BASE_ALFRESCO_API = "/alfresco/api/-default-/public/alfresco/versions/1";
    /**
     * One %s placeholder; for example String.format(BASE_CONTENT_UPLOAD, "abc") gives the v1 base
     * followed by "/nodes/abc/children".
     */
    public static final String BASE_CONTENT_UPLOAD = BASE_ALFRESCO_API + "/nodes/%s/children";
    public static final String BASE_OUTLOOK_INTEGRATION = "/alfresco/s/wps/mail/integration";
    public static final String BASE_WEBSCRIPT_API = "/alfresco/s/api";
    public static final String BASE_USER_UPLOAD = BASE_WEBSCRIPT_API + "/people/upload";
    public static final String UPDATE_NODE_URL = BASE_ALFRESCO_API + "/nodes";
    /**
     * The query string is already part of the template, so any further parameter must be joined
     * with '&', not '?'.
     */
    public static final String DELETE_NODE_URL = BASE_ALFRESCO_API + "/nodes/%s?permanent=true";
    /**
     * These three hold the same path string but are separate constants, so editing one does not
     * change the others.
     */
    public static final String LIST_SITES_URL = BASE_ALFRESCO_API + "/sites";
    public static final String CREATE_SITE_URL = BASE_ALFRESCO_API + "/sites";
    public static final String DELETE_SITE_URL = BASE_ALFRESCO_API + "/sites";
    public static final String SITES_MEMBERSHIP_URL = BASE_ALFRESCO_API + "/sites/%s/members";
    /**
     * Two placeholders, filled in order: the site first, then the container.
     */
    public static final String SITES_CONTAINER_URL = BASE_ALFRESCO_API + "/sites/%s/containers/%s";
    public static final String QUERIES_FIND_NODES = BASE_ALFRESCO_API + "/queries/nodes";
    public static final String CREATE_GROUP_URL = BASE_ALFRESCO_API + "/groups";
    public static final String GROUPS_MEMBERSHIP_URL = BASE_ALFRESCO_API + "/groups/%s/members";
    /**
     * Uses its own search base instead of BASE_ALFRESCO_API, so changes to that base do not reach
     * it.
     */
    public static final String SEARCH_URL = "/alfresco/api/-default-/public/search/versions/1/search";
    public static final String OUTLOOK_INTEGRATION_CONFIG = BASE_OUTLOOK_INTEGRATION + "/config";
    public static final String CREATE_CATEGORY_URL = BASE_WEBSCRIPT_API + "/category";
    /**
     * A single %s is appended after the workspace/SpacesStore segment.
     */
    public static final String CREATE_SUBCATEGORY_URL = BASE_WEBSCRIPT_API + "/category/workspace/SpacesStore/%s";
    public static final String UPDATE_OUTLOOK_SERVER_LICENSE_URL = BASE_WEBSCRIPT_API + "/wps/mail/license/server/allLicenses";
    public static final String UPDATE_OUTLOOK_CLIENT_LICENSE_URL = BASE_WEBSCRIPT_API + "/wps/mail/license/client/Outlook";
    
    /**
     * The Share paths sit outside the /alfresco prefix that every other path here uses.
     */
    public static final String SHARE_UI_LOGIN = "/share/page";
    public static final String SHARE_UI_DOLOGIN = "/share/page/dologin";
}
