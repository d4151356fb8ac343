/*
 * Imports users and their site and group memberships into the repository over HTTP. processUsers
 * first posts the whole CSV file as one multipart upload, then reads the same file row by row. For
 * each row it adds a site membership when the siteid and role columns are filled, and it adds the
 * user to each listed group when the groups column is filled. The per-row results are combined
 * with determineActionStatus and folded into the inherited actionStatus, which is returned. Every
 * request carries an authorization header built from the command-line user and password.
 */
package org.fenlalor.dams.content_importer.services;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.tongfei.progressbar.ProgressBar;
import me.tongfei.progressbar.ProgressBarStyle;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.fenlalor.dams.content_importer.App;
import org.fenlalor.dams.content_importer.constants.Constants;
import org.fenlalor.dams.content_importer.dto.ActionStatus;
import org.fenlalor.dams.content_importer.enums.ActionStatusEnum;
import org.fenlalor.dams.content_importer.utils.CSV;
import org.fenlalor.dams.content_importer.utils.HttpUtils;
import org.fenlalor.dams.content_importer.utils.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserServices extends AlfrescoServiceBase {
	
	private static final Logger log = LoggerFactory.getLogger(UserServices.class);

    /**
     * These are CSV column names read from each row. The user's id is read from the "User Name"
     * column, which is written out directly.
     */
    private static final String PROP_GROUPS = "groups";
    private static final String PROP_SITEID = "siteid";
    private static final String PROP_ROLE = "role";
    private static final String PROP_LDAP_ONLY = "ldapOnly";

	public UserServices(App app) {
        super(app);
    }

    public ActionStatus processUsers() throws IOException {
        log.info("Processing a User Upload...");
        // The bulk upload runs before the row loop, so users in the file are posted before any
        // membership that names them. Its outcome is logged and does not reach actionStatus.
        doUserUpload(cmdInputs.getFile());
        
        log.info("Processing user memberships to sites...");
        CSV csv = new CSV(cmdInputs.getFile(), cmdInputs.getFilterStr(), cmdInputs.getRanges(), cmdInputs.getMaxRows().intValue());
        int i = 0;
        int processed = 0;
        try (ProgressBar progressBar = new ProgressBar("Updating user memberships", csv.getNumRows(), ProgressBarStyle.ASCII)) {
            // processed++ hands shouldIterate the count before this row, so the first check sees
            // 0. There is no skipRow test here, so every row read is counted.
            while (shouldIterate(csv, i, processed++)) {
                Map<String, String> csvRow = csv.getRowIterator().next();
                log.info("Processing CSV row " + (i++));
                // The list is fresh for each row. A row with neither memberships nor groups passes
                // an empty list to determineActionStatus.
                List<ActionStatusEnum> actionStatusList = new ArrayList<>();
                // Both siteid and role must be non-null and non-blank. isBlank also treats a value
                // made only of whitespace as missing.
                if (csvRow.get(PROP_SITEID) != null && !csvRow.get(PROP_SITEID).isBlank() && csvRow.get(PROP_ROLE) != null && !csvRow.get(PROP_ROLE).isBlank()) {
                    actionStatusList.add(doUserMembership(csvRow));
                }
                if (csvRow.get(PROP_GROUPS) != null && !csvRow.get(PROP_GROUPS).isBlank()) {
                    actionStatusList.add(doUserGroups(csvRow));
                }
                actionStatus.updateStatus(determineActionStatus(actionStatusList));
                progressBar.step();
            }
        }
        return actionStatus;
    }

    /**
     * Sends the file in a multipart part named "csv" with the fixed file name "filename". Only 200
     * is logged as success, and nothing is returned.
     */
    public void doUserUpload(File csvFile) throws ClientProtocolException, IOException {
        log.info("... Uploading user csv file.");
        HttpEntity entity = MultipartEntityBuilder.create()
                .addBinaryBody("csv", csvFile, ContentType.create("application/octet-stream"), "filename").build();

        HttpPost httpPost = new HttpPost(host + Constants.BASE_USER_UPLOAD);
        httpPost.setEntity(entity);
        httpPost.addHeader("authorization", HttpUtils.getAuthString(cmdInputs.getUser(), cmdInputs.getPassword()));
        HttpResponse response = execute(httpPost);
        if (response.getStatusLine().getStatusCode() == 200) {
            log.info("...... User document uploaded successfully."); 
            log.debug("User Upload Response:");
            log.debug(getReponseBody(response));
        } else {
            log.info("...... User document failed to upload due to error {} ", response.getStatusLine().getStatusCode());
        }
    }

    /**
     * The site id is put into SITES_MEMBERSHIP_URL as given. Returns SUCCEEDED on 201,
     * PARTIAL_FAIL on 409 (already a member) and FAILED on any other status.
     */
    private ActionStatusEnum doUserMembership(Map<String,String> csvRow) throws ClientProtocolException, IOException {
        log.info("Updating membership of {} for Site {}.", csvRow.get("User Name"), csvRow.get(PROP_SITEID));
        HttpPost httpPost = new HttpPost(host + String.format(Constants.SITES_MEMBERSHIP_URL,
                csvRow.get(PROP_SITEID)));
        HttpEntity entity = new StringEntity(buildMembershipJson(csvRow),
                ContentType.APPLICATION_JSON);

        httpPost.setEntity(entity);
        httpPost.addHeader("authorization", HttpUtils.getAuthString(cmdInputs.getUser(), cmdInputs.getPassword()));
        HttpResponse response = execute(httpPost);
        if (response.getStatusLine().getStatusCode() == 201) {
            log.info("......... User membership updated successfully.");
            log.debug("User Upload Response:");
            log.debug(getReponseBody(response));
            return ActionStatusEnum.SUCCEEDED;
        } else if (response.getStatusLine().getStatusCode() == 409) {
            log.info("......... User is already a member of {}", csvRow.get(PROP_SITEID));
            log.debug("User Upload Response:");
            log.debug(getReponseBody(response));
            return ActionStatusEnum.PARTIAL_FAIL;
        } else {
            log.info("......... User membership update failed with status {}. ", response.getStatusLine().getStatusCode());
            return ActionStatusEnum.FAILED;
        }
    }

    /**
     * Splits the groups value on commas, trims each piece and normalizes it, then sends one
     * request per group. For example, "a, b" gives two requests, for "a" and "b". The results are
     * merged with determineActionStatus.
     */
    private ActionStatusEnum doUserGroups(Map<String, String> csvRow) throws ParseException, IOException {
        log.info("Adding user {} to group(s) {}.", csvRow.get("User Name"), csvRow.get(PROP_GROUPS));
        List<ActionStatusEnum> actionStatusList = new ArrayList<>();
        if (csvRow.get(PROP_GROUPS) != null && !csvRow.get(PROP_GROUPS).isBlank()) {
            // An empty piece, as in "a,,b", is passed on as an empty string.
            String[] groupPieces = csvRow.get(PROP_GROUPS).split(",");
            for (String groupPiece: groupPieces ) {
                actionStatusList.add(createUserGroup(csvRow.get("User Name"), normalizeGroupId(groupPiece.trim())));
            } 
        }
        return determineActionStatus(actionStatusList);

    }
    /**
     * Uses the same status mapping as doUserMembership: 201 gives SUCCEEDED, 409 (already in the
     * group) gives PARTIAL_FAIL and anything else gives FAILED.
     */
    private ActionStatusEnum createUserGroup(String userName, String groupId) throws ParseException, IOException {

        HttpPost httpPost = new HttpPost(host + String.format(Constants.GROUPS_MEMBERSHIP_URL,
                groupId));
        HttpEntity entity = new StringEntity(buildGroupJson(userName),
                ContentType.APPLICATION_JSON);

        httpPost.setEntity(entity);
        httpPost.addHeader("authorization", HttpUtils.getAuthString(cmdInputs.getUser(), cmdInputs.getPassword()));
        HttpResponse response = execute(httpPost);
        if (response.getStatusLine().getStatusCode() == 201) {
            log.info("......... User {} added to group successfully.", userName);
            log.debug("User Upload Response:");
            log.debug(getReponseBody(response));
           return ActionStatusEnum.SUCCEEDED;
        } else if (response.getStatusLine().getStatusCode() == 409) {
            log.info("......... User is already a member of group {}", groupId);
            log.debug("User Upload Response:");
            log.debug(getReponseBody(response));
            return ActionStatusEnum.PARTIAL_FAIL;
        } else {
            log.info("......... User membership update failed with status {}. ", response.getStatusLine().getStatusCode());
            return ActionStatusEnum.FAILED;
        }

    }

    /**
     * memberType PERSON marks the member as a user rather than a group. userName is escaped.
     */
    private String buildGroupJson(String userName) {
        StringBuilder groupJson = new StringBuilder();
        // For example, the user name "jdoe" yields an id of "jdoe" with memberType "PERSON", with
        // CRLF between the lines.
        groupJson.append(String.format(
           "{\r\n" + 
          "  \"id\": \"%s\",\r\n" + 
          "  \"memberType\": \"PERSON\"\r\n" +    
         "}",
         StringUtils.escapeJson(userName)
        ));
   return groupJson.toString();
    }

    private String buildMembershipJson(Map<String, String> csvRow) {
        // Both values are escaped. For example, role "SiteManager" and user "jdoe" give {
        // "role":"SiteManager", "id":"jdoe" }.
        return String.format("{ \"role\":\"%s\", \"id\":\"%s\" }", StringUtils.escapeJson(csvRow.get(PROP_ROLE)), StringUtils.escapeJson(csvRow.get("User Name")));
    }


    
}
