package org.fenlalor.dams.content_importer.services;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import me.tongfei.progressbar.ProgressBar;
import me.tongfei.progressbar.ProgressBarStyle;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.fenlalor.dams.content_importer.App;
import org.fenlalor.dams.content_importer.constants.Constants;
import org.fenlalor.dams.content_importer.dto.ActionStatus;
import org.fenlalor.dams.content_importer.enums.ActionStatusEnum;
import org.fenlalor.dams.content_importer.utils.CSV;
import org.fenlalor.dams.content_importer.utils.HttpUtils;
import org.fenlalor.dams.content_importer.utils.ISO9075;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service class used to generate the Outlook Integration configuration.
 *
 */
public class ConfigGeneratorService extends AlfrescoServiceBase {
  
  /**
   * Logger shared by all instances of this service.
   */
  private static final Logger log = LoggerFactory.getLogger(ConfigGeneratorService.class);

  private static final String OUTLOOK_INTEGRATION_TEMPLATE_FILE = "outlookIntegrationConfig.xml";
  
  /**
   * Template bodies keyed by normalized path string; getTemplateBody checks this map before
   * reading from disk.
   */
  private Map<String, String> templateMap = new HashMap<String, String>();
  
  /**
   * Ordered XML fragments: the header from initializeOutput, then one entry per processed row,
   * then the closing block from getMetadataConfig. They are joined with newlines, so this order is
   * the document order.
   */
  private List<String> configArray = new ArrayList<String>();
  
  /**
   * CTOR
   * @param app Application instance
   */
  public ConfigGeneratorService(App app) {
    super(app);
  }

  /**
   * Parse the delimited data and process each line. Also tracks statistics of success/failure processed.
   * @return Status of operation as ActionStatusEnum
   * @throws IOException Thrown if unable to read data file
   * @throws ConfigurationException Error occurred processing configuration
   */
  public ActionStatus processOutlookConfig() throws IOException, ConfigurationException { 

    log.info("Processing Outlook Config...");
    
    int i = 0;
    int processed = 0;
    
    // The extra filter argument is on cupContentTypes, the column doOutlookConfig uses to pick
    // each row's template file.
    CSV csv = new CSV(cmdInputs.getFile(), cmdInputs.getFilterStr(), cmdInputs.getRanges(), cmdInputs.getMaxRows(), "cupContentTypes!=<null>");
    // This must run before the loop so the XML declaration and opening <metadata> tag come first
    // in configArray.
    initializeOutput();
    
    try (ProgressBar progressBar = new ProgressBar("Processing Outlook Configuration", csv.getNumRows(), ProgressBarStyle.ASCII)) {
      // skipRow receives the value before the increment, so rows are counted from 0 as in the
      // other actions.
      while (shouldIterate(csv, i, processed)) {
        Map<String,String> csvRow = csv.getRowIterator().next();
        
        if (skipRow(i++)) continue;
        
        // A failed row adds nothing to configArray but still counts as processed.
        actionStatus.updateStatus(doOutlookConfig(csvRow));
        processed++;
        progressBar.step();
      }
    }
    
    // The whole document is sent once, after every row has been added.
    try (ProgressBar progressBar = new ProgressBar("Sending config to dams", 1, ProgressBarStyle.ASCII)) {
      actionStatus.updateStatus(sendConfigToAlfresco());
      progressBar.step();
    }

    return actionStatus;
  }
  
  /**
   * Send the Outlook Integration Configuration to Alfresco. 
   * @return Status of operation as ActionStatusEnum
   */
  private ActionStatusEnum sendConfigToAlfresco() {
    try {
      HttpPost httpPost = new HttpPost(host + Constants.OUTLOOK_INTEGRATION_CONFIG);
      String outlookConfig = getOutlookConfig();
          
      HttpEntity entity = new StringEntity(outlookConfig , ContentType.APPLICATION_JSON);
    
      httpPost.addHeader("accept", "application/json");
      httpPost.addHeader("Content-Type", "application/json");
      
      httpPost.setEntity(entity);
      httpPost.addHeader("authorization", HttpUtils.getAuthString(cmdInputs.getUser(), cmdInputs.getPassword()));
            
      // A new client is built for each call. Only status 200 counts as success; any other code,
      // including other 2xx codes, returns FAILED.
      HttpResponse response = execute(httpPost);
      
      if (response.getStatusLine().getStatusCode() == 200) {
        log.info("Outlook Integration setting push succeeded.");
        log.debug("Response:");
        log.debug(getReponseBody(response));
        return ActionStatusEnum.SUCCEEDED;
      }
      else {
        log.info("Outlook Integration setting push failed.");
        log.debug("Response:");
        log.debug(getReponseBody(response));
        return ActionStatusEnum.FAILED;
      }
    }
    catch (IOException e) {
      // This also catches a missing or unreadable outlookIntegrationConfig.xml, because
      // getOutlookConfig reads it inside this try.
      log.error("Failed to send config to Alfresco: {}", e.getMessage());
      return ActionStatusEnum.FAILED; 
    }
    
  }
  
  /**
   * Returns the Outlook metadata configuration.
   * @return String containing body of file
   * @throws IOException Thrown if template file not found
   */
  private String getOutlookConfig() throws IOException {
    // The file is resolved inside the template location.
    String outlookConfigTemplate = getTemplateBody(cmdInputs.getTemplateFileLocation().toPath().resolve(OUTLOOK_INTEGRATION_TEMPLATE_FILE));
    String metadataSettings = getMetadataConfig();
    // String.replace substitutes every occurrence of {metadataSettings} with the escaped XML.
    return outlookConfigTemplate.replace("{metadataSettings}", metadataSettings);
  }

  /**
   * Does Outlook configuration as defined in the CSV row.
   * @param csvRow Row to process
   * @return Operation status as ActionStatusEnum
   */
  private ActionStatusEnum doOutlookConfig(Map<String, String> csvRow) {
    
    // Each value is trimmed. A missing column gives null here, and the resulting
    // NullPointerException is not caught in this class.
    return createOutlookConfiguration(csvRow.get("siteid").trim(), csvRow.get("parentfolder").trim(), csvRow.get("foldername").trim(), generateFileName(csvRow.get(PROP_CUP_CONTENT_TYPE).trim()));
  }
  
  /**
   * Generate filename based on content type.
   * @param contentType Rule to be generated. (i.e.: cup:publish)
   * @return String containing filename
   */
  private String generateFileName(String contentType) {
    // Every colon is replaced, e.g. "cup:publish" becomes "cup_publish.xml".
    return contentType.replace(":", "_").concat(".xml");
  }
  
  /**
   * Generates configuration for Outlook Integration. Retreives and formats a configuration template to be submitted
   * to Alfresco.
   * @param siteId Target site ID
   * @param parentFolder Target parent folder in Alfresco repository
   * @param folderName Name of target folder in Alfresco repository
   * @param template Configuration template to use (as a file name)
   * @return Status of overall operation
   */
  private ActionStatusEnum createOutlookConfiguration(String siteId, String parentFolder, String folderName, String template) {
    log.debug("Creating Outlook configuration sitId={} parentFolder={} folderName={} template={}.", siteId, parentFolder, folderName, template);
        
    Path templatePath = cmdInputs.getTemplateFileLocation().toPath().resolve(template);
    
    try {
      String templateStr = getTemplateBody(templatePath);
      templateStr = performTemplateSubstitutions(templateStr, siteId, parentFolder, folderName, template);          
      // Only rows whose template was read successfully contribute a fragment.
      configArray.add(templateStr);
      return ActionStatusEnum.SUCCEEDED;
    }
    catch (UnsupportedEncodingException uee) {
      log.error("Error occured during encoding: {}", uee.getMessage());
      return ActionStatusEnum.FAILED;
    }
    catch (IOException e) {
      // Any IOException is reported as a missing template, whatever its actual cause.
      log.error("Template file not found: {}", templatePath.normalize().toString());
      return ActionStatusEnum.FAILED;
    }
   
  }
  
  /**
   * Perform token substitutions in configuration template.
   * @param templateStr Configuration template body
   * @param siteId Target site ID
   * @param parentFolder Target parent folder in Alfresco repository
   * @param folderName Name of target folder in Alfresco repository
   * @param template Configuration template to use (as a file name)
   * @return String body populated with replaced tokens
   * @throws UnsupportedEncodingException 
   */
  private String performTemplateSubstitutions(String templateStr, String siteId, String parentFolder, String folderName, String template) throws UnsupportedEncodingException {
    String generatedTemplateBody = templateStr;
    String generatedMatchPattern = generateMatchPattern(siteId, parentFolder, folderName);
    
    // The header comment is prepended before the replacements, so its tokens are filled too, e.g.
    // "<!--  Config for hr/docs/reports. Using cup_publish.xml template. -->".
    generatedTemplateBody = "<!--  Config for {siteId}/{parentFolder}/{folderName}. Using {template} template. -->\t\n".concat(generatedTemplateBody);
    // {matchPattern} is replaced first. The {attachmentType}, {emlType}, {msgType} and {false}
    // tokens all become "cm:content".
    return generatedTemplateBody.replace("{matchPattern}", generatedMatchPattern).replace("{siteId}", siteId).replace("{folderName}", folderName).replace("{parentFolder}", parentFolder).replace("{attachmentType}", "cm:content").replace("{emlType}", "cm:content").replace("{msgType}", "cm:content").replace("{false}", "cm:content").replace("{template}", template);
  }
  
  /**
   * Assemble body of a generated configuration file.
   * @return String containing configuration settings
   * @throws IOException Error occurred while reading resources
   */
  private String getMetadataConfig() throws IOException {
    // This appends the closing block to configArray, so it must run once per run, after all rows.
    configArray.add("   <extended>\r\n"
        + "\t  <autofill>\r\n"
        + "\t  </autofill>\r\n"
        + "\t</extended>\r\n"
        + "</metadata>");
    // The assembled XML is escaped so it can sit inside a JSON string, because the request body is
    // sent as application/json.
    return escapeXML(getConfigArray(configArray));
  }
  
  /**
   * Replace XML tokens to escaped equivilants for config file.
   * @param str String to scrub
   * @return escaped string
   */
  private String escapeXML(String str) {
    if(str == null) {
      return null;
    }
    int len = str.length();
    if (len == 0) {
      return str;
    }
    else {
      // "\r\n" is handled first so a CRLF becomes a single \n escape rather than two. For example,
      // "a\r\nb" becomes a, backslash, n, b.
      return str.replace("\r\n", "\\n")
          .replace("\n", "\\n")
          .replace("\r", "\\n")
          .replace("\t", "\\t")
          .replace("/", "\\/")
          .replace("\"", "\\\"");
    }
  }
  
  /**
   * Converts list to string, joining the elements with newlines.
   * @param arr List to convert
   * @return String of joined array elements
   */
  private String getConfigArray(List<String> arr) {
    // No prefix or suffix is added, and an empty list yields "".
    StringJoiner joiner = new StringJoiner("\n","","");
    arr.forEach(joiner::add);
    return joiner.toString();
  }
  
  /**
   * Begins generating Outlook Integration configuration file. 
   */
  private void initializeOutput() {
    // The timestamp uses Date.toString, so its format depends on the default locale and time zone.
    configArray.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
        + "<!-- Generated " + new Date() + " -->\r\n"
        + "<metadata>");
  }

  /**
   * Generates the match pattern to be used in the configuration.
   * @param siteId Site ID
   * @param parentFolder Folder path
   * @param folderName Folder name
   * @return String containing match pattern to be used in the config file.
   * @throws UnsupportedEncodingException
   */
  private String generateMatchPattern(String siteId, String parentFolder, String folderName) throws UnsupportedEncodingException {
    
    StringBuilder matchPattern = new StringBuilder();
    // Example: parentFolder "docs/legal" and folderName "reports" give ["docs", "legal",
    // "reports"]. An empty parentFolder leaves a leading empty element.
    String[] paths = (parentFolder+"/"+folderName).split("/");
    
    // With names that encoding leaves unchanged, siteId "hr" gives
    // "/app:company_home/st:sites/cm:hr/cm:docs/cm:legal/cm:reports".
    matchPattern.append("/app:company_home/st:sites/cm:").append(ISO9075.encode(siteId));
    
    for(String folder : paths) {
      matchPattern.append("/cm:").append(ISO9075.encode(folder));
    }
    
    return matchPattern.toString();
  }
  
  /**
   * Returns template contents as String. May retrieve from cache or from file system.
   * @param templatePath Name of template file
   * @return Template body
   * @throws IOException Thrown if text template file is not found
   */
  private String getTemplateBody(Path templatePath) throws IOException {
    // The cache key is the normalized path. A miss reads the file with Files.readString, which
    // decodes UTF-8.
    String key = templatePath.normalize().toString();
    if (templateMap.containsKey(key)) {
      return templateMap.get(key);
    }
    else
    {
      return Files.readString(templatePath);
    }
  }

}
