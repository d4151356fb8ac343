package org.fenlalor.dams.content_importer.services;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import me.tongfei.progressbar.ProgressBar;
import me.tongfei.progressbar.ProgressBarStyle;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.fenlalor.dams.content_importer.App;
import org.fenlalor.dams.content_importer.constants.Constants;
import org.fenlalor.dams.content_importer.dto.ActionStatus;
import org.fenlalor.dams.content_importer.enums.ActionStatusEnum;
import org.fenlalor.dams.content_importer.exceptions.ContentImporterRuntimeException;
import org.fenlalor.dams.content_importer.utils.CSV;
import org.fenlalor.dams.content_importer.utils.DateUtils;
import org.fenlalor.dams.content_importer.utils.HttpUtils;
import org.fenlalor.dams.content_importer.utils.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service class used to upload content.
 *
 */
public class ContentServices extends AlfrescoServiceBase {
  
  private static final Logger log = LoggerFactory.getLogger(ContentServices.class);

  /**
   * Field initializers run after super(app) returns, so these see cmdInputs as the base
   * constructor left it.
   */
  SitesServices sitesService = new SitesServices(cmdInputs);
  
  TaxonomyServices taxonomyServices = new TaxonomyServices(cmdInputs);
  
  /**
   * Sites already deleted and re-created in this run by -D, so that later rows of the same site
   * keep the documents uploaded before them.
   */
  private Set<String> truncatedSites = new HashSet<>();
  
  public ContentServices(App app){
    super(app);
  }

  /**
   * Parse the delimited data and process each line. Also tracks statistics of success/failure processed.
   * @return Status of operation as ActionStatusEnum
   * @throws IOException Thrown if unable to read data file
   * @throws ConfigurationException Error occurred processing configuration
   */
  public ActionStatus processContentUpload() throws IOException, ConfigurationException { 
    log.info("Processing a Content Upload...");

    int i = 0;
    int processed = 0;
    
    CSV csv = new CSV(cmdInputs.getFile(), cmdInputs.getFilterStr(), cmdInputs.getRanges(), cmdInputs.getMaxRows().intValue());
    
    try (ProgressBar progressBar = new ProgressBar("Uploading Content", csv.getNumRows(), ProgressBarStyle.ASCII)) {
      // Here i advances inside skipRow(i++), so skipRow sees a 0-based index.
      while (shouldIterate(csv, i, processed)) {
        Map<String,String> csvRow = csv.getRowIterator().next();

        if (skipRow(i++)) continue;

        // Transformations run before the upload, so the mapped values are what reach the metadata
        // JSON.
        csvRow = applyTransformations(csvRow);
        
        try {
          // Sites are fetched again for every row. Any exception marks only this row FAILED, and
          // the loop continues.
          actionStatus.updateStatus(doContentUpload(csvRow, sitesService.getSites()));
        }
        catch(Exception e) {
          log.error("doContentUpload failed with:", e);
          actionStatus.updateStatus(ActionStatusEnum.FAILED);
        }
        
        // Failed rows count toward processed as well.
        processed++;
        progressBar.step();
      }
    }
    
    return actionStatus;
  }
  
  /**
   * Applies transformations to metadata field values. Key/Value mapping gets set in the application properties.
   * For example, if we want to transform one of the CSV fields, rule.status, such that 'released' gets mapped to
   * 'live', then we would set the following in application.properties:
   * transform.rule.status=released:live
   *
   */
  private Map<String, String> applyTransformations(Map<String, String> csvRow) {
    Map<String, Map<String, String>> transformMap = cmdInputs.getTransformationProperties();
    
    if (transformMap != null) { // If there are transforms loaded...
      log.debug("Applying Transformations:");
      log.debug("  Performing actual transformatation against CSV data.");

      // The row map is changed in place through entry.setValue. Matching is exact and
      // case-sensitive on the whole value. The first matching pair wins, so a value is transformed
      // once even where one pair's target is another pair's source.
      for (Map.Entry<String, String> entry : csvRow.entrySet()) {
        log.trace("    Looking at {} ", entry);
        if (transformMap.containsKey(entry.getKey())) {
          log.trace("          {} is contained within map.", entry.getKey());
          for (Map.Entry<String, String> keyValPair : transformMap.get(entry.getKey()).entrySet()) {
            if (entry.getValue().equals(keyValPair.getKey())) {
              log.debug("   Identified transformation candidate");
              log.debug("       Transforming \"{}\" to \"{}\" for {}", entry.getValue(), keyValPair.getValue(), entry.getKey());
              entry.setValue(keyValPair.getValue());
              break;
            }
          }
        }
      }
      log.debug("Done applying transformations.");
    }
    return csvRow;
  }

  /**
   * Uploads a document and updates its metadata as per the values in the CSV row.
   * @param csvRow Row to process
   * @param sitesMap Existing sites
   * @return Operation status as ActionStatusEnum
   */
  private ActionStatusEnum doContentUpload(Map<String,String> csvRow, HashMap<String, HashMap<String, String>> sitesMap) throws IOException {

    // Upload paths are always resolved under the site's documentLibrary.
    String uploadDirectory = "documentLibrary/" + csvRow.get("uploaddirectory");
    String contentType = csvRow.get("contenttype");
    String siteId = csvRow.get("siteid");
    String filePath = cmdInputs.getDataLocation() + "/" + csvRow.get("file");
    String fileName = csvRow.get("filename");

    // With -D, each site is deleted and re-created once, before its first row.
    if (cmdInputs.isDeleteSiteIfExists() && truncatedSites.add(siteId)) {
      sitesService.createSiteTruncateExisting(siteId, sitesMap);
    } else if (!sitesMap.containsKey(siteId)) {
      // The site ID doubles as the title. Visibility is MODERATED.
      sitesService.createSite(siteId, siteId, "Site to hold content related to the " + siteId.toUpperCase() + ".", VISIBILITY_MODERATED);
    }
    
    // The folder is looked up after the site step, so it is found in the site as it now stands.
    String parentNodeId = taxonomyServices.getFolderNodeId(siteId, uploadDirectory);
    if (parentNodeId == null)
      throw new ContentImporterRuntimeException("Unable to find Directory (" + uploadDirectory + ") in  SiteID (" + siteId + ")");

    // Validate that file actually exists before continuing
    File bin = new File(filePath);
    // This exception, like the one above, is caught in processContentUpload and recorded as
    // FAILED.
    if (!bin.exists())
      throw new ContentImporterRuntimeException("File (" + bin + ") does not exist.");
    
    MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
    // The stored name comes from the filename column, which can differ from the file column used
    // for the local path.
    entityBuilder.addBinaryBody("filedata", new File(filePath), ContentType.create("application/octet-stream"), fileName);
    entityBuilder.addTextBody("nodeType", contentType);

    HttpEntity entity = entityBuilder.build();

    HttpPost httpPost = new HttpPost(host + String.format(Constants.BASE_CONTENT_UPLOAD, parentNodeId));

    httpPost.addHeader("authorization", HttpUtils.getAuthString(cmdInputs.getUser(), cmdInputs.getPassword()));

    httpPost.setEntity(entity);
    
    log.debug("Upload request parameters:");
    log.debug("{}={}, {}={}, {}={}, {}={}, {}={}, {}={}, {}={}, {}={}",
        "siteid", siteId,
        "uploaddirectory", csvRow.get("uploaddirectory"),
        "containerid", csvRow.get("containerid"),
        "description", csvRow.get("description"),
        "contenttype", csvRow.get("contenttype"),
        "filename", csvRow.get("filename"),
        "overwrite", csvRow.get("overwrite"),
        "majorversion", csvRow.get("majorversion")
        );

    HttpResponse response = execute(httpPost);
    // The body is read once here and reused for the node ID below.
    String documentUploadResponseBody = getReponseBody(response);

    log.debug("CSV Row Object:");
    log.debug(csvRow.toString());
    log.debug("Document Upload Response:");
    log.debug(documentUploadResponseBody);

    // Process Document Metadata if Document Upload was successful
    if (response.getStatusLine().getStatusCode() == 200 ||
        response.getStatusLine().getStatusCode() == 201) {
      
      log.info("... Uploaded Document Successfully."); 
    
    } else {
      log.info("... Failed to upload document. Will not proceed with metadata update.");
      return ActionStatusEnum.FAILED;
    }
    
    // Prepare Metadata Update
    log.info("...... Updating metadata:");
    entity = new StringEntity(buildMetadataJson(csvRow), ContentType.APPLICATION_JSON);
    // The update targets the node created by the upload response read above.
    HttpPut httpPut = new HttpPut(host + Constants.UPDATE_NODE_URL + "/" + extractNodeId(documentUploadResponseBody));
    httpPut.setEntity(entity);
    httpPut.addHeader("accept", "application/json");
    httpPut.addHeader("Content-Type", "application/json");
    
    httpPut.addHeader("authorization", HttpUtils.getAuthString(cmdInputs.getUser(), cmdInputs.getPassword()));

    response = execute(httpPut);

    // Process Metadata Update
    if (response.getStatusLine().getStatusCode() == 200) {
      log.info("... Updated document metadata successfully."); 
      return ActionStatusEnum.SUCCEEDED;
    }
    else {
      log.info("......... <<< FAILED TO UPDATE METADATA >>>");
      log.debug("Metadata Update Response:");
      log.debug(getReponseBody(response));
    }

    // PARTIAL_FAIL means the document exists but its metadata update did not return 200.
    return ActionStatusEnum.PARTIAL_FAIL;
  }

  /**
   * Build the JSON HTTP body for updating document metadata.
   * @param csvRow Content for each field
   * @return String containing metadata fields and values
   */
  public String buildMetadataJson(Map<String, String> csvRow) {
    log.debug("Building Metadata Update JSON Body:");
    StringBuffer json = new StringBuffer("{ ");
    
    // Process Properties
    json.append("\"properties\": { ");
    for (String key : csvRow.keySet()) {
      // Strip aspect and aspects fields
      if (key.contains(":") && !csvRow.get(key).isEmpty()) {
        json.append("\"" + fixKey(key) + "\":\"" + StringUtils.escapeJson(DateUtils.tryTransform(csvRow.get(key))) + "\"").append(",");
      }
    }
    // This drops the trailing comma. With no qualifying key it drops the space after "{ " instead,
    // giving "properties": {}.
    json.setLength(json.length() - 1);
    json.append("}");
    
    // Process Aspect Names 
    if (csvRow.get("aspects") != null && !csvRow.get("aspects").isBlank()) {
      json.append(", \"aspectNames\": [");
      
      // For example, "cm:titled, cm:author" becomes ["cm:titled", "cm:author"]. Double quotes are
      // stripped from each name.
      List<String> aspects = Stream.of(csvRow.get("aspects").split(",")).map(String::trim).collect(Collectors.toList());
      for (String aspect : aspects) {
        json.append("\"").append(aspect.replace("\"", "")).append("\",");
      }
      json = truncateTrailing(json);
      json.append("]"); 
    }
    json.append(" }");
    
    log.debug(json.toString());
    return json.toString();
  }
  
  /**
   * Maps a CSV column name to the property name configured for it; unlisted keys pass through
   * unchanged.
   */
  private String fixKey(String key) {
    if (cmdInputs.getReplacementProperties() == null)
      return key;
    
    if (cmdInputs.getReplacementProperties().containsKey(key)) {
        log.debug("Replacement key found. Using \"{}\" instead of \"{}\".", cmdInputs.getReplacementProperties().get(key), key);
        return cmdInputs.getReplacementProperties().get(key);
    } else {
      return key;
    }
  }

}
