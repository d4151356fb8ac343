/*
 * Creates, lists and deletes repository sites over HTTP for the importer. processSites reads site
 * rows from the CSV and passes each kept row through doSitesUpload into createSite. deleteAllSites
 * takes the id map from getSites and calls deleteSite for each id. createSiteTruncateExisting uses
 * a map in the same shape to rebuild one site. Every request carries an authorization header built
 * from the command-line user and password, and each per-site outcome is folded into the inherited
 * actionStatus, which both batch methods return.
 */
package org.fenlalor.dams.content_importer.services;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import me.tongfei.progressbar.ProgressBar;
import me.tongfei.progressbar.ProgressBarStyle;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.fenlalor.dams.content_importer.App;
import org.fenlalor.dams.content_importer.constants.Constants;
import org.fenlalor.dams.content_importer.dto.ActionStatus;
import org.fenlalor.dams.content_importer.enums.ActionStatusEnum;
import org.fenlalor.dams.content_importer.models.responses.entry.Entry;
import org.fenlalor.dams.content_importer.models.responses.entry.RootEntry;
import org.fenlalor.dams.content_importer.models.responses.list.RootList;
import org.fenlalor.dams.content_importer.utils.CSV;
import org.fenlalor.dams.content_importer.utils.HttpUtils;
import org.fenlalor.dams.content_importer.utils.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SitesServices extends AlfrescoServiceBase {
    
    private static final Logger log = LoggerFactory.getLogger(SitesServices.class);

    public SitesServices(App app) {
        super(app);
    }

    /**
     * Reads the CSV columns siteid, title, description and visibility by exact name. A row without
     * a visibility value cannot go through createSite, because createSite upper-cases it.
     */
    private ActionStatusEnum doSitesUpload(Map<String, String> csvRow) throws ClientProtocolException, IOException {
        log.debug("......... doing site upload from csv row.");
        
        return createSite(csvRow.get("siteid"), csvRow.get("title"), csvRow.get("description"),
                csvRow.get("visibility"));
    }
    

    public ActionStatus processSites() throws IOException {
        log.info("Processing a Site Upload...");
        
        // The CSV is opened from the file, filter, ranges and row limit given on the command line.
        // intValue unboxes maxRows, so that input must be non-null.
        CSV csv = new CSV(cmdInputs.getFile(), cmdInputs.getFilterStr(), cmdInputs.getRanges(), cmdInputs.getMaxRows().intValue());
        // i counts every row read, skipped or not, and processed counts only uploaded rows;
        // shouldIterate is given both.
        int i = 0;
        int processed = 0;
        // The bar's total is the CSV row count. try-with-resources closes the bar even when an
        // upload throws.
        try (ProgressBar progressBar = new ProgressBar("Uploading Sites", csv.getNumRows(), ProgressBarStyle.ASCII)) {
            while (shouldIterate(csv, i, processed)) {
                // The row is taken before the skip test, so a skipped row still moves the iterator
                // forward.
                Map<String, String> csvRow = csv.getRowIterator().next();
                // The post-increment hands skipRow the index before it advances, so the first row
                // is tested as 0.
                if (!skipRow(i++)) {
                    actionStatus.updateStatus(doSitesUpload(csvRow));
                    processed++;
                    progressBar.step();
                }
            }
        }
        return actionStatus;
    }

    /**
     * Returns the sites keyed by site id. Each value holds the keys id, title, description and
     * visibility. A repeated id keeps the last entry.
     */
    public HashMap<String, HashMap<String, String>> getSites() throws IOException {
        HttpGet httpGet = new HttpGet(host + Constants.LIST_SITES_URL);
        httpGet.addHeader("authorization", HttpUtils.getAuthString(cmdInputs.getUser(), cmdInputs.getPassword()));

        // The response body is parsed below whatever the status code is.
        HttpResponse response = execute(httpGet);
        
        String responseBody = getReponseBody(response);
        log.debug("Getting Sites Response String:");
        log.debug(responseBody);
        ObjectMapper mapper = new ObjectMapper();
        // A body that does not fit RootList makes Jackson throw, and that exception is an
        // IOException, so it reaches the caller.
        RootList jsonObj = mapper.readValue(responseBody, RootList.class);
        HashMap<String, HashMap<String, String>> siteIdList = new HashMap<>();
        for (RootEntry rootEntry : jsonObj.getList().getEntries()) {
            Entry entry = rootEntry.getEntry();
            String siteId = entry.getId();
            HashMap<String, String>fields = new HashMap<>();
            fields.put("id", siteId);
            fields.put("title", entry.getTitle());
            fields.put("description", entry.getDescription());
            fields.put("visibility", entry.getVisibility());
            siteIdList.put(siteId, fields);
        }
        return siteIdList;
    }

    /**
     * sitesMap should have the shape getSites returns. A listed site is deleted and then created
     * again with its recorded title, description and visibility, so its metadata carries over into
     * the new site.
     */
    public void createSiteTruncateExisting(String siteId, HashMap<String, HashMap<String, String>> sitesMap)
            throws ClientProtocolException, IOException {
        // if the site exists delete it and create it again
        if (sitesMap.containsKey(siteId)) {
            // The delete has to come first; otherwise the create would meet the existing id, get
            // 409 and end as PARTIAL_FAIL.
            deleteSite(siteId);
            createSite(siteId, sitesMap.get(siteId).get("title"), sitesMap.get(siteId).get("description"),
                    sitesMap.get(siteId).get("visibility"));
        } else {
            // An unlisted id gets default metadata. For example, "abc" gets the title "abc", the
            // description "Site created for abc" and VISIBILITY_MODERATED.
            createSite(siteId, siteId, "Site created for " + siteId, VISIBILITY_MODERATED);
        }

    }


    /**
     * Values are escaped into the JSON body. visibility must be non-null because it is
     * upper-cased, so "public" is sent as "PUBLIC". Returns SUCCEEDED on 201, PARTIAL_FAIL on 409
     * (site exists) and FAILED on any other status.
     */
    public ActionStatusEnum createSite(String siteId, String title, String description, String visibility)
            throws ClientProtocolException, IOException {
        
        log.info("... Creating site ({}, {}, {}).", siteId, title, description);
        // The body is a four-field JSON object with CRLF between fields. For example, id "mysite"
        // with visibility "private" yields "id": "mysite" and "visibility": "PRIVATE".
        HttpEntity entity = new StringEntity(String.format("{  \"id\": \"%s\",\r\n" + 
        		"  \"title\": \"%s\",\r\n" + 
        		"  \"description\": \"%s\",\r\n" + 
        		"  \"visibility\": \"%s\" }", StringUtils.escapeJson(siteId), StringUtils.escapeJson(title),
        		StringUtils.escapeJson(description), StringUtils.escapeJson(visibility.toUpperCase())),
                ContentType.APPLICATION_JSON
                );

        HttpPost httpPost = new HttpPost(host + Constants.CREATE_SITE_URL);

        httpPost.addHeader("accept", "application/json");
        // The entity already declares application/json; this header states the same type on the
        // request itself.
        httpPost.addHeader("Content-Type", "application/json");
        httpPost.setEntity(entity);
        httpPost.addHeader("authorization", HttpUtils.getAuthString(cmdInputs.getUser(), cmdInputs.getPassword()));

        log.debug("... Preparing to execute request.");
        HttpResponse response = execute(httpPost);
        log.debug("... Done executing request.");
        

        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == 201) {
            log.debug("Create Site Response:");
            // The body is read only on success, and only for the debug log.
            log.debug(getReponseBody(response));
            return ActionStatusEnum.SUCCEEDED;
        } else if (statusCode == 409) {
            log.info("...... Cannot create site as it already exists.");
            return ActionStatusEnum.PARTIAL_FAIL;
        } else {
            log.info("...... Cannot create site due to general reason.");
            return ActionStatusEnum.FAILED;
        }
    }
    
    /**
     * Lists the sites once, then deletes each id permanently, with the bar's total set to the
     * number listed. A site that returns FAILED does not stop the loop.
     */
    public ActionStatus deleteAllSites() throws IOException {
        log.info("Deleting all sites!");
        HashMap<String, HashMap<String, String>> allSites = getSites();
        try (ProgressBar progressBar = new ProgressBar("Deleting All Sites", allSites.size(), ProgressBarStyle.ASCII)) {
            for (String key : allSites.keySet()) {
                actionStatus.updateStatus(deleteSite(key));
                progressBar.step();
            }
        }
        return actionStatus;
    }

    /**
     * Returns SUCCEEDED only on 204. Every other status, including 404 and 403, which have their
     * own log line, returns FAILED.
     */
    private ActionStatusEnum deleteSite(String siteId) throws ClientProtocolException, IOException {
        log.info("... Deleting site {}.", siteId);
        // The id is appended as a path segment with permanent=true. For example, "mysite" gives
        // DELETE_SITE_URL + "/mysite?permanent=true".
        HttpDelete httpDelete = new HttpDelete(
                this.host + Constants.DELETE_SITE_URL + "/" + siteId
                        + "?permanent=true");

        httpDelete.addHeader("authorization", HttpUtils.getAuthString(cmdInputs.getUser(), cmdInputs.getPassword()));
        HttpResponse response = execute(httpDelete);

        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == 204 ) {
            log.debug("Delete Site Response:");
            log.debug(getReponseBody(response));
            return ActionStatusEnum.SUCCEEDED;
        } else if (statusCode == 404 || statusCode == 403) {
            log.info("...... Cannot delete site as it does not exists or is not accessible by user ({}).", cmdInputs.getUser());
            return ActionStatusEnum.FAILED;
        } else {
            log.info("...... Cannot delete site due to unknown error ({})", statusCode);
            return ActionStatusEnum.FAILED;
        }
    }


    
    
}
