package org.fenlalor.dams.content_importer.services;

import java.io.IOException;
import java.util.Map;

import me.tongfei.progressbar.ProgressBar;
import me.tongfei.progressbar.ProgressBarStyle;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.fenlalor.dams.content_importer.App;
import org.fenlalor.dams.content_importer.constants.Constants;
import org.fenlalor.dams.content_importer.dto.ActionStatus;
import org.fenlalor.dams.content_importer.enums.ActionStatusEnum;
import org.fenlalor.dams.content_importer.utils.CSV;
import org.fenlalor.dams.content_importer.utils.HttpUtils;
import org.fenlalor.dams.content_importer.utils.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupServices extends AlfrescoServiceBase {
  
  private static final Logger log = LoggerFactory.getLogger(GroupServices.class);

  /**
   * CSV column names read from each row.
   */
  private static String PROP_LDAP_ONLY = "ldapOnly";
  private static String PROP_PARENT_IDS = "parentIds";
  private static String PROP_GROUP_ID = "groupId";
  private static String PROP_DISPLAY = "display";
  
  public GroupServices(App app) {
    super(app);
  }
  
  /**
   * Parse the delimited data and process each line. Also tracks statistics of success/failure processed.
   * @return Status of operation as ActionStatusEnum
   * @throws IOException Thrown if unable to read data file
   */
  public ActionStatus processGroups() throws IOException { 

    log.info("Processing group creation...");

    CSV csv = new CSV(cmdInputs.getFile(), cmdInputs.getFilterStr(), cmdInputs.getRanges(), cmdInputs.getMaxRows().intValue());
    
    int i = 0;
    int processed = 0;
    
    try (ProgressBar progressBar = new ProgressBar("Updating user memberships", csv.getNumRows(), ProgressBarStyle.ASCII)) {
      // Iterate through the CSV
      while (shouldIterate(csv, i, processed)) {
        Map<String,String> csvRow = csv.getRowIterator().next();
        
        // Rows outside --range are read and skipped, as in processSites.
        if (skipRow(i++)) continue;
        
        actionStatus.updateStatus(createGroup(csvRow));
        processed++;
        progressBar.step();
      }
    }
    
    return actionStatus;
  }
  
  /**
   * Creates a group within Alfresco.
   * @param csvRow Row to process
   * @return Operation status as ActionStatusEnum
   * @throws ClientProtocolException
   * @throws IOException
   */
  private ActionStatusEnum createGroup(Map<String,String> csvRow) throws ClientProtocolException, IOException {
    log.info("Creating group {} with parent group {}.", csvRow.get(PROP_GROUP_ID), csvRow.get(PROP_PARENT_IDS));
    
    HttpPost httpPost = new HttpPost(host + Constants.CREATE_GROUP_URL);
    HttpEntity entity = new StringEntity(buildGroupJson(csvRow), ContentType.APPLICATION_JSON);
    httpPost.setEntity(entity);
    httpPost.addHeader("authorization", HttpUtils.getAuthString(cmdInputs.getUser(), cmdInputs.getPassword()));
    
    HttpResponse response = execute(httpPost);

    // Only 201 counts as created. A 409 is reported as PARTIAL_FAIL, so rerunning over existing
    // groups does not mark rows FAILED.
    if (response.getStatusLine().getStatusCode() == 201) {
      log.info("......... Group created successfully.");
      log.debug("User Upload Response:");
      log.debug(getReponseBody(response));
      return ActionStatusEnum.SUCCEEDED;
    } else if (response.getStatusLine().getStatusCode() == 409) {
      log.info("...... Cannot create group as it already exists.");
      return ActionStatusEnum.PARTIAL_FAIL;
    } else {
      log.info("......... Group creation failed with status {}. ", response.getStatusLine().getStatusCode());
      return ActionStatusEnum.FAILED;
    }
  }

  /**
   * Build the JSON HTTP body for creating a group.
   * @param csvRow Content for each field
   * @return String containing group fields and values
   */
  private String buildGroupJson(Map<String, String> csvRow) {
    
    StringBuilder rtn = new StringBuilder();
    
    // Values are escaped. A missing column prints as the text null.
    rtn.append(String.format("{ \"id\":\"%s\", \"displayName\":\"%s\" ", StringUtils.escapeJson(csvRow.get(PROP_GROUP_ID)), StringUtils.escapeJson(csvRow.get(PROP_DISPLAY))));
    
    // A missing parentIds column, like a blank one, sends no parentIds.
    if (csvRow.get(PROP_PARENT_IDS) != null && !csvRow.get(PROP_PARENT_IDS).isBlank()) {
      rtn.append(", \"parentIds\": [");
      
      // IDs are trimmed: "a, b" yields "a" and "b".
      for (String id : csvRow.get(PROP_PARENT_IDS).split(",")) {
        rtn.append("\"").append(StringUtils.escapeJson(id.trim())).append("\"").append(",");
      }
      // Drops the comma after the last id.
      rtn.setLength(rtn.length() - 1);
      
      rtn.append("]");
    }
    
    rtn.append(" }");
    
    log.info("Generated JSON for creating group: {} ", rtn.toString());
    
    return rtn.toString();
  }
}
