/*
 * Drives bulk setup of an Alfresco repository from CSV rows: it creates and deletes folders, sets
 * folder and documentLibrary permissions, creates categories, and sets or clears the
 * dup:allowedTypes upload configuration. Each public process method reads the CSV row by row and
 * hands each row to a do-method. The do-method trims the columns and turns any exception into
 * FAILED, and each result is folded into the shared actionStatus. Folder paths are resolved one
 * segment at a time, starting from the site's documentLibrary container. Each resolved node id is
 * cached in folderIdList under a site/path key, so later rows reuse earlier lookups and creations.
 * Categories use a similar name-to-id map, so a parent category must appear before its children.
 */
package org.fenlalor.dams.content_importer.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.tongfei.progressbar.ProgressBar;
import me.tongfei.progressbar.ProgressBarStyle;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.fenlalor.dams.content_importer.App;
import org.fenlalor.dams.content_importer.constants.Constants;
import org.fenlalor.dams.content_importer.dto.ActionStatus;
import org.fenlalor.dams.content_importer.enums.ActionStatusEnum;
import org.fenlalor.dams.content_importer.exceptions.ContentImporterRuntimeException;
import org.fenlalor.dams.content_importer.models.responses.entry.Entry;
import org.fenlalor.dams.content_importer.models.responses.entry.RootEntry;
import org.fenlalor.dams.content_importer.models.responses.list.RootList;
import org.fenlalor.dams.content_importer.utils.CSV;
import org.fenlalor.dams.content_importer.utils.HttpUtils;
import org.fenlalor.dams.content_importer.utils.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains services specifically needed for performing uploads into Document
 * Manager.This requires adding folder structure and categories prior to
 * uploading actual documents.
 * 
 */
public class TaxonomyServices extends AlfrescoServiceBase {
	private static final Logger log = LoggerFactory.getLogger(TaxonomyServices.class);
	
	/**
	 * Compared case-insensitively with the readonly column; any other value, including null or one
	 * with surrounding spaces, gives the full four-role permission set.
	 */
	private static final String TRUE = "TRUE";
	/**
	 * CSV column headers read by the do-methods.
	 */
	private static final String PROP_SITEID = "siteid";
	private static final String PROP_PARENTFOLDER = "parentfolder";
	private static final String PROP_FOLDERNAME = "foldername";
	private static final String PROP_GROUP_ID = "groupid";
	private static final String PROP_READONLY = "readonly";
	
	/**
	 * Role names used both as permission names and as suffixes of the site group authority ids
	 * built in generateDocumentLibraryJson.
	 */
	private static final String PROP_NAME_SITEMANAGER = "SiteManager";
	private static final String PROP_NAME_SITECONTRIBUTOR = "SiteContributor";
	private static final String PROP_NAME_SITECONSUMER = "SiteConsumer";
	private static final String PROP_NAME_SITECOLLABORATOR = "SiteCollaborator";
	/**
	 * Name of the site container that getFolderId fetches through the sites container endpoint
	 * instead of a child lookup when it is the first segment of a path.
	 */
	private static final String DOCUMENT_LIBRARY = "documentLibrary";
	
	/**
	 * Maps category name to category id and is filled only by successful createCategory calls on
	 * this instance. A name created twice maps to the latest id, and a parent not created earlier
	 * in the run is absent.
	 */
	private HashMap<String, String> categoryIdList = new HashMap<String, String>();
	/**
	 * Cache of node ids keyed by generateUniquePath output, such as hr/documentLibrary/A. The bare
	 * site id key holds the documentLibrary container id written by getContainerId. Entries can
	 * hold null when a lookup found nothing, which reads as a miss.
	 */
	private HashMap<String, String> folderIdList = new HashMap<String, String>();
	/**
	 * Distinct site ids gathered by processFolderPermissionsUpdate; because it is a field, sites
	 * from earlier calls on the same instance stay in it.
	 */
	private List<String> siteList = new ArrayList<String>();
	
	public TaxonomyServices(App app) {
        super(app);
    }	

	/**
	 * Creates one folder per CSV row. Each row is taken from the iterator before skipRow is asked,
	 * so skipped rows still consume input; i counts every row read while processed counts only
	 * handled rows, and both feed shouldIterate. A folder's parent path is resolved when its row
	 * runs, so parents must be listed before their children.
	 */
	public ActionStatus processFolders() throws IOException {
		log.info("Processing a Folder Upload...");
		CSV csv = new CSV(cmdInputs.getFile(), cmdInputs.getFilterStr(), cmdInputs.getRanges(), cmdInputs.getMaxRows());
		try (ProgressBar progressBar = new ProgressBar("Uploading Folders", csv.getNumRows(), ProgressBarStyle.ASCII)) {
			Map<String, String> csvRow = null;
			int i = 0;
			int processed = 0;
			while (shouldIterate(csv, i, processed)) {
				csvRow = csv.getRowIterator().next();
				if (skipRow(i++)) 
					continue;
				actionStatus.updateStatus(doFoldersUpload(csvRow));
				processed++;
				progressBar.step();
			}
		}	
		return actionStatus;
	}	
	
	/**
	 * Deletes one folder per CSV row with the same row loop as processFolders; each row names the
	 * folder by site, parent path and folder name.
	 */
	public ActionStatus processDeleteFolders() throws IOException {
		log.info("Processing a Folder Delete...");
		CSV csv = new CSV(cmdInputs.getFile(), cmdInputs.getFilterStr(), cmdInputs.getRanges(), cmdInputs.getMaxRows());
		try (ProgressBar progressBar = new ProgressBar("Deleting Folders", csv.getNumRows(), ProgressBarStyle.ASCII)) {
			Map<String, String> csvRow = null;
			int i = 0;
			int processed = 0;
			while (shouldIterate(csv, i, processed)) {
				csvRow = csv.getRowIterator().next();
				if (skipRow(i++)) 
					continue;				
				actionStatus.updateStatus(doFoldersDelete(csvRow));
				processed++;
				progressBar.step();
			}
		}	
		return actionStatus;
	}	

	/**
	 * Method to process the Upload.
	 * 
	 * @throws IOException
	 */
	public ActionStatus processCategories() throws IOException {
		// Rows go to createCategory in file order, so a parent category's row must come before its
		// children's rows for its id to be in categoryIdList.
		log.info("Processing a Categories Upload...");
		CSV csv = new CSV(cmdInputs.getFile(), cmdInputs.getFilterStr(), cmdInputs.getRanges(), cmdInputs.getMaxRows());
		try (ProgressBar progressBar = new ProgressBar("Uploading Categories", csv.getNumRows(), ProgressBarStyle.ASCII)) {
			Map<String, String> csvRow = null;
			int i = 0;
			int processed = 0;
			while (shouldIterate(csv, i, processed)) {
				csvRow = csv.getRowIterator().next();
				if (skipRow(i++)) 
					continue;
				actionStatus.updateStatus(doCategoryUpload(csvRow));
				processed++;
				progressBar.step();
			}
		}	
		return actionStatus;
	}
	
	/**
	 * Runs in two passes. The first pass updates each row's folder. If the documentLibrary option
	 * is set, the file is read again into a fresh CSV and the distinct trimmed site ids are
	 * collected. Each of those sites' documentLibrary containers then gets the four site role
	 * permissions once.
	 */
	public ActionStatus processFolderPermissionsUpdate() throws IOException {
		log.info("Processing a Folder Permissions Update...");
		CSV csv = new CSV(cmdInputs.getFile(), cmdInputs.getFilterStr(), cmdInputs.getRanges(), cmdInputs.getMaxRows());
		try (ProgressBar progressBar = new ProgressBar("Updating Folder Permissions", csv.getNumRows(), ProgressBarStyle.ASCII)) {
			Map<String, String> csvRow = null;
			int i = 0;
			int processed = 0;
			while (shouldIterate(csv, i, processed)) {
				csvRow = csv.getRowIterator().next();
				if (skipRow(i++)) 
					continue;
				actionStatus.updateStatus(doFolderPermissionsUpdate(csvRow));
				processed++;
				progressBar.step();
			}
		}
		if (cmdInputs.isUpdateDocumentLibraryPermissions()) {
			// The second pass builds its CSV from the same file, filter, ranges and maximum, and
			// uses the same skip logic as the first pass.
			CSV csv2 = new CSV(cmdInputs.getFile(), cmdInputs.getFilterStr(), cmdInputs.getRanges(), cmdInputs.getMaxRows());
			Map<String, String> csvRow = null;
			int i = 0;
			int processed = 0;
			while (shouldIterate(csv2, i, processed)) {
				csvRow = csv2.getRowIterator().next();
				if (skipRow(i++)) 
					continue;
				String siteId = org.apache.commons.lang3.StringUtils.trim(csvRow.get(PROP_SITEID));
				// Keeps first-seen order and drops duplicates, so a site named on many rows is
				// updated only once.
				if (!siteList.contains(siteId))
					siteList.add(siteId);
				processed++;
			}
			try (ProgressBar progressBar = new ProgressBar("Updating documentLibrary permissions on each site.", siteList.size(), ProgressBarStyle.ASCII)) {
				i = 0;
				processed = 0;
				for (String siteId : siteList) {
					actionStatus.updateStatus(doDocumentLibraryPermissionsUpdate(siteId));
					progressBar.step();
				}
			}			
		}
		return actionStatus;
	}		
	
	/**
	 * Searches for nodes carrying the dup:UploadFolder aspect, records each node's aspect list,
	 * then strips the configuration from each node; no CSV is read.
	 */
	public ActionStatus processDeleteCUPConfig() throws IOException {
		log.info("Processing a Content Uploader Plus delete...");
		// The map is keyed by node id, so each node is cleared once and the progress total is the
		// number of distinct nodes found.
		HashMap<String, List<String>> cupConfigs = getCurrentCUPConfig();
		try (ProgressBar progressBar = new ProgressBar("Deleting Configurations", cupConfigs.size(), ProgressBarStyle.ASCII)) {			
			for (Map.Entry<String, List<String>> entry : cupConfigs.entrySet()) {
				actionStatus.updateStatus(doCUPDelete(entry.getKey(), entry.getValue()));
				progressBar.step();
			}
		}	
		return actionStatus;
	}		

	/**
	 * Updates the configuration for content uploader plus.
	 * 
	 * @throws IOException
	 */
	public ActionStatus processCUPUpdate() throws IOException {
		log.info("Processing a Content Uploader Plus config update...");
		// The extra filter string is passed to CSV alongside the user's filter and restricts the
		// rows by the cupContentTypes column.
		CSV csv = new CSV(cmdInputs.getFile(), cmdInputs.getFilterStr(), cmdInputs.getRanges(), cmdInputs.getMaxRows(), "cupContentTypes!=<null>");
		try (ProgressBar progressBar = new ProgressBar("Updating Content Uploader Configs", csv.getNumRows(), ProgressBarStyle.ASCII)) {
			Map<String, String> csvRow = null;
			int i = 0;
			int processed = 0;
			while (shouldIterate(csv, i, processed)) {
				csvRow = csv.getRowIterator().next();
				if (skipRow(i++)) 
					continue;
				actionStatus.updateStatus(doCUPUpdate(csvRow));
				processed++;
				progressBar.step();
			}
		}	
		return actionStatus;
	}			

	/**
	 * Resolves a site-relative path to a node id by walking it one segment at a time, so each
	 * parent is resolved and cached before its child is looked up. Example: site hr and path
	 * documentLibrary/A give hr/documentLibrary/A, split into hr, documentLibrary and A. The loop
	 * calls getFolderId(hr, null, documentLibrary), then getFolderId(hr, documentLibrary, A), and
	 * returns A's id. An empty path leaves only the site segment, so the loop never runs and null
	 * is returned.
	 */
	public String getFolderNodeId(String siteId, String folderPath) throws ClientProtocolException, IOException {
		String fullPath = generateUniquePath(siteId, folderPath, null);
		String folderId = null;
		List<String> directories = Arrays.asList(fullPath.split("/"));
		String path = null;
		for (int i = 1; i < directories.size(); i++) { // First item is always the site name.
			String folder = directories.get(i);
			folderId = getFolderId(siteId, path, folder);
			// path grows only after the lookup, so each call receives its parent's path, which is
			// the cache key getFolderId uses to find the parent id.
			if (path != null)
				path = path + "/" + folder;
			else 
				path = folder;
		}
		return folderId;
	}	

	/**
	 * Creates folder based on parent Folder and Folder name.
	 * 
	 * @param siteId          Site id
	 * @param parentFolder    Folder path from site to parent folder
	 * @param folderName      Name of folder to create
	 * @param groupId         Group id used to add permissions to folder.
	 * @param readOnly        Uses to determine if the folder is read only or not.
	 * @return A status on whether or not the operation is successful.
	 * @throws IOException 
	 * @throws ClientProtocolException 
	 */
	public ActionStatusEnum createFolder(String siteId, String parentFolder, String folderName, String groupId, String readOnly, String cupContentTypes)
			throws ClientProtocolException, IOException {
		// The parent is resolved first because the new folder is posted to the parent's children
		// endpoint.
		log.info("... Creating folder ({}, \"{}\", \"{}\" [Readonly:{}]).", siteId, parentFolder, folderName, readOnly);
		
		// Find parent folder to add our child folder
		String parentId = getFolderNodeId(siteId, parentFolder);
		log.info("... Getting parentId ID: " + parentId);
		
		// Build the Rest request
		HttpEntity entity = new StringEntity(generateCreateFolderJson(folderName, normalizeGroupId(groupId), readOnly, cupContentTypes), ContentType.APPLICATION_JSON);
		HttpPost httpPost = new HttpPost(host + Constants.UPDATE_NODE_URL
				+ "/" + parentId + "/children");
		httpPost.addHeader("accept", "application/json");
		httpPost.addHeader("Content-Type", "application/json");
		httpPost.setEntity(entity);
		httpPost.addHeader("authorization", HttpUtils.getAuthString(cmdInputs.getUser(), cmdInputs.getPassword()));
		
		// Execute the request.
		log.debug("... Preparing to execute request.");
		HttpResponse response = execute(httpPost);
		log.debug("... Done executing request.");
		
		// Process the response.  
		int statusCode = response.getStatusLine().getStatusCode();
		
		// Both 201 and 409 cache the folder's id, so later rows that use it as a parent can find
		// it in folderIdList even when it already existed. 409 returns PARTIAL_FAIL to keep an
		// existing folder apart from a fresh creation.
		if (statusCode == 201) { // Success
			log.debug("Create Folder Response:");
			log.debug(getReponseBody(response));
			// addFolderIdToMap makes one more children request, because the creation response body
			// is only logged and never parsed for the new id.
			addFolderIdToMap(siteId, parentId, folderName, parentFolder);
			return ActionStatusEnum.SUCCEEDED;
		} else if (statusCode == 409) { // special case: Folder already exists.
			log.info("...... Partial Failure: Cannot create folder as it already exists.");
			log.debug("Create Folder Failure Response Body:");
			log.debug(getReponseBody(response));
			addFolderIdToMap(siteId, parentId, folderName, parentFolder);
			return ActionStatusEnum.PARTIAL_FAIL;
		} else if (statusCode == 404) { // Invalid request.
			log.debug("...... Failure: Cannot create folder \"{}\".  parentFolder path \"{}\" does not exist.", folderName, parentFolder);
			return ActionStatusEnum.FAILED;
		} else { 
			log.info("...... Failure: Cannot create folder due to general reason. Status Code= " + statusCode);
			log.error("Reason:");
			log.error(getReponseBody(response));
			return ActionStatusEnum.FAILED;			
		}
	}
	
	/**
	 * Trims the site id and parent path and cleans the folder name. Any exception, including the
	 * one from trimming a missing column's null, is logged and becomes FAILED so the row loop
	 * carries on.
	 */
	private ActionStatusEnum doCUPUpdate(Map<String, String> csvRow) throws ClientProtocolException, IOException {
		log.debug("......... doing CUP config update from csv row.");
		try {
			return updateCUPConfig(csvRow.get(PROP_SITEID).trim(), csvRow.get(PROP_PARENTFOLDER).trim(), cleanFolderName(csvRow.get(PROP_FOLDERNAME)), csvRow.get(PROP_CUP_CONTENT_TYPE));
		} catch (Exception e) {
			log.error("Failed to {}  due to: {}", cmdInputs.getAction(), e);
			return ActionStatusEnum.FAILED;
		}
	}	
	
	/**
	 * Removes dup:UploadFolder from a copy of the aspect list, so the list held in the
	 * getCurrentCUPConfig map stays unchanged; remove drops only the first match.
	 */
	private ActionStatusEnum doCUPDelete(String nodeId, List<String> aspects) throws ClientProtocolException, IOException {
		List<String> newAspects = new ArrayList<String>();
		newAspects.addAll(aspects);
		newAspects.remove("dup:UploadFolder");
		
		log.trace(String.format("Deleting cup config from node ID %s with aspects %s.  New list: %s", nodeId, aspects.toString(), newAspects.toString()));
		// The body carries the whole remaining aspect list rather than a removal, with the names
		// rendered by StringUtils.listToJsonList.
		String deleteAspectJson = "{\r\n"
				+ " \"aspectNames\": [\r\n"
				+ StringUtils.listToJsonList(newAspects)
				+ "    ]\r\n"
				+ "}";
		
		// An empty dup:allowedTypes array clears the types configured on the node.
		String deleteProperties = "{\r\n"
				+ "  \"properties\":\r\n"
				+ "  {\r\n"
				+ "     \"dup:allowedTypes\": []\r\n"
				+ "  }\r\n"
				+ "}";
				
		// The allowed types are cleared first, while the aspect is still on the node. The aspect
		// list without dup:UploadFolder is sent afterwards. Both outcomes count.
		ActionStatusEnum updateStatus = updateNode(nodeId, deleteProperties);
		ActionStatusEnum aspectStatus = updateNode(nodeId, deleteAspectJson);
		// Both statuses are combined by determineActionStatus, so the row's result reflects both
		// requests.
		return determineActionStatus(Arrays.asList(updateStatus, aspectStatus));
	}		
	
	/**
	 * readonly is passed untrimmed, and generateCreateFolderJson compares it exactly, ignoring
	 * case, with TRUE; a value like " true" therefore counts as not read-only.
	 */
	private ActionStatusEnum doFolderPermissionsUpdate(Map<String, String> csvRow) throws ClientProtocolException, IOException {
		log.debug("......... doing folder permission update from csv row.");
		try {
			return updateFolderPermissions(csvRow.get(PROP_SITEID).trim(), csvRow.get(PROP_PARENTFOLDER).trim(), cleanFolderName(csvRow.get(PROP_FOLDERNAME)), csvRow.get(PROP_GROUP_ID).trim(), csvRow.get(PROP_READONLY));
		} catch (Exception e) {
			log.error("Failed to {}  due to: {}", cmdInputs.getAction(), e);
			return ActionStatusEnum.FAILED;
		}
	}	
	
	/**
	 * Catches everything, so one site's failure does not stop the loop over siteList. That
	 * includes the runtime exception getContainerId throws when the container cannot be read.
	 */
	private ActionStatusEnum doDocumentLibraryPermissionsUpdate(String siteId) throws ClientProtocolException, IOException {
		log.debug("......... doing folder permission update from csv row.");
		try {
			return updateDocumentLibraryPermissions(siteId);
		} catch (Exception e) {
			log.error("Failed to {}  due to: {}", cmdInputs.getAction(), e);
			return ActionStatusEnum.FAILED;
		}
	}	
	
	/**
	 * cupContentTypes is passed raw; null or blank means no dup:allowedTypes property is sent.
	 */
	private ActionStatusEnum doFoldersUpload(Map<String, String> csvRow) throws ClientProtocolException, IOException {
		log.debug("......... doing folder upload from csv row.");
		try {
			return createFolder(csvRow.get(PROP_SITEID).trim(), csvRow.get(PROP_PARENTFOLDER).trim(), cleanFolderName(csvRow.get(PROP_FOLDERNAME)), csvRow.get(PROP_GROUP_ID).trim(), csvRow.get(PROP_READONLY), csvRow.get(PROP_CUP_CONTENT_TYPE));
		} catch (Exception e) {
			log.error("Failed to {}  due to: {}", cmdInputs.getAction(), e);
			return ActionStatusEnum.FAILED;
		}
	}	
	
	/**
	 * The category and parent columns are not trimmed, so parent names must match exactly the
	 * names stored as keys in categoryIdList.
	 */
	private ActionStatusEnum doCategoryUpload(Map<String, String> csvRow) throws ClientProtocolException, IOException {
		log.debug("......... doing category upload from csv row.");
		try {
			return createCategory(csvRow.get("category"), csvRow.get("parent"));
		} catch (Exception e) {
			log.error("Failed to {}  due to: {}", cmdInputs.getAction(), e);
			return ActionStatusEnum.FAILED;
		}
	}	
	
	/**
	 * Applies the same trimming and name cleaning as the create path, so a row from a creation
	 * file resolves to the folder that row created.
	 */
	private ActionStatusEnum doFoldersDelete(Map<String, String> csvRow) throws ClientProtocolException, IOException {
		log.debug("......... doing folder delete from csv row.");
		try {
			return deleteFolder(csvRow.get(PROP_SITEID).trim(), csvRow.get(PROP_PARENTFOLDER).trim(), cleanFolderName(csvRow.get(PROP_FOLDERNAME)));
		} catch (Exception e) {
			log.error("Failed to {}  due to: {}", cmdInputs.getAction(), e);
			return ActionStatusEnum.FAILED;
		}
	}	
	
	/**
	 * Updates folder permissions based on parent Folder and Folder name.
	 * 
	 * @param siteId          Site id
	 * @param parentFolder    Folder path from site to parent folder
	 * @param folderName      Name of folder to update
	 * @param groupId         Group id used to add permissions to folder.
	 * @param readOnly        Uses to determine if the folder is read only or not.
	 * @return A status on whether or not the operation is successful.
 * @throws IOException 
 * @throws ClientProtocolException 
	 */
	private ActionStatusEnum updateFolderPermissions(String siteId, String parentFolder, String folderName, String groupId, String readOnly)
			throws ClientProtocolException, IOException {
		// Resolves the parent, finds the target among its folder children, then PUTs the creation
		// body without content types. That body restates the name, turns inheritance off and sends
		// the locally set permissions.
		log.info("... Updating permissions on folder ({}, \"{}\", \"{}\" [Readonly:{}]).", siteId, parentFolder, folderName, readOnly);
		
		// Find parent folder, then the folder inside it
		String parentId = getFolderNodeId(siteId, parentFolder);
		String folderId = findFolderIdUsingParentId(parentId, folderName);
		log.info("... Getting parentId ID: " + parentId);
		log.info("... Updating permissioins for folderId : " + folderId);
		
		// Build the Rest request
		HttpEntity entity = new StringEntity(generateCreateFolderJson(folderName, normalizeGroupId(groupId), readOnly, null), ContentType.APPLICATION_JSON);
		HttpPut httpPut = new HttpPut(host + Constants.UPDATE_NODE_URL
				+ "/" + folderId);
		httpPut.addHeader("accept", "application/json");
		httpPut.addHeader("Content-Type", "application/json");
		httpPut.setEntity(entity);
		httpPut.addHeader("authorization", HttpUtils.getAuthString(cmdInputs.getUser(), cmdInputs.getPassword()));
		
		// Execute the request.
		log.debug("... Preparing to execute request.");
		HttpResponse response = execute(httpPut);
		log.debug("... Done executing request.");
		
		// Process the response.  
		int statusCode = response.getStatusLine().getStatusCode();
		
		// The folder is cached whatever the status, as long as the parent resolved;
		// addFolderIdToMap repeats the child lookup.
		if (parentId != null) 
			addFolderIdToMap(siteId, parentId, folderName, parentFolder);
		if (statusCode == 200) { // Success
			log.debug("Update Folder Permissions Response:");
			log.debug(getReponseBody(response));
			return ActionStatusEnum.SUCCEEDED;
		} else if (statusCode == 404) { // Invalid request.
			log.debug("...... Cannot Update Folder permissions \"{}\".  parentFolder path \"{}\" does not exist.", folderName, parentFolder);
			return ActionStatusEnum.FAILED;
		} else { 
			log.info("...... Cannot update folder permissions due to general reason. Status Code= " + statusCode);
			log.error("Reason:");
			log.error(getReponseBody(response));
			return ActionStatusEnum.FAILED;			
		}
	}	
	
	/**
	 * Generic PUT of a JSON body to one node, shared by the CUP update and CUP delete paths; only
	 * 200 counts as success.
	 */
	private ActionStatusEnum updateNode(String nodeId, String json)
			throws ClientProtocolException, IOException {
		log.info("... Updating Node {}:", nodeId);
		log.info( "With JSON: {}", json);
		
		// Build the Rest request
		HttpEntity entity = new StringEntity(json, ContentType.APPLICATION_JSON);
		HttpPut httpPut = new HttpPut(host + Constants.UPDATE_NODE_URL
				+ "/" + nodeId);
		httpPut.addHeader("accept", "application/json");
		httpPut.addHeader("Content-Type", "application/json");
		httpPut.setEntity(entity);
		httpPut.addHeader("authorization", HttpUtils.getAuthString(cmdInputs.getUser(), cmdInputs.getPassword()));
		
		// Execute the request.
		log.debug("... Preparing to execute request.");
		HttpResponse response = execute(httpPut);
		log.debug("... Done executing request.");
		
		// Process the response.  
		int statusCode = response.getStatusLine().getStatusCode();

		if (statusCode == 200) { // Success
			log.debug("Update Node Response:");
			log.debug(getReponseBody(response));
			return ActionStatusEnum.SUCCEEDED;
		} else if (statusCode == 404) { // Invalid request.
			log.debug("...... Cannot Update node.  node id \"{}\" does not exist.", nodeId);
			return ActionStatusEnum.FAILED;
		} else { 
			log.info("...... Cannot update node due to general reason. Status Code= " + statusCode);
			log.error("Reason:");
			log.error(getReponseBody(response));
			return ActionStatusEnum.FAILED;			
		}
	}			

	/**
	 * Creates category based on previously created category name.
	 * 
	 * @param category        Name of category to create
	 * @param parent          Name of parent category
	 * @return A status on whether or not the operation is successful.
 * @throws IOException 
 * @throws ClientProtocolException 
	 */
	private ActionStatusEnum createCategory(String category, String parent) throws ClientProtocolException, IOException {
		// The parent's id comes only from categories created earlier by this instance; a null or
		// empty parent selects the root category endpoint instead.
		String parentId = categoryIdList.get(parent);
		String url = null;
		
		log.info("... Creating Category ({}, {}, {}).", category, parent, parentId);
		
		// Determine if this request is for the root category or a sub category.
		if ((parent != null) && (!parent.isEmpty()))
			url = String.format(Constants.CREATE_SUBCATEGORY_URL, parentId);
		else 
			url = Constants.CREATE_CATEGORY_URL;
		
		// Build the Rest request
		String json = String.format("{ \"name\": \"%s\"\r\n }", category); 
		HttpPost httpPost = new HttpPost(host + url);
		HttpEntity entity = new StringEntity(json, ContentType.APPLICATION_JSON);
		httpPost.addHeader("accept", "application/json");
		httpPost.addHeader("Content-Type", "application/json");
		httpPost.setEntity(entity);
		httpPost.addHeader("authorization", HttpUtils.getAuthString(cmdInputs.getUser(), cmdInputs.getPassword()));
		
		// Execute the request.
		log.debug("... Preparing to execute request ({}, {}).", url, json);
		HttpResponse response = execute(httpPost);
		log.debug("... Done executing request.");
		
		// Process the response.  
		int statusCode = response.getStatusLine().getStatusCode();
		String responseStr;
		// Only 200 counts as success here, while folder creation expects 201.
		if (statusCode == 200) { // Success
			log.debug("Create Category Response:");
			responseStr = getReponseBody(response);
			log.debug(responseStr);
			// The new id is stored under the category's name, so later rows can name it as their
			// parent.
			categoryIdList.put(category, extractCategoryId(responseStr));
			return ActionStatusEnum.SUCCEEDED;
		} else if (statusCode == 400) { // special case: Category already exists.
			log.info("...... Unable to create category, because category node was found or is not a category");
			return ActionStatusEnum.FAILED;
		} else { 
			log.info("...... Cannot create category due to general reason. Status Code= " + statusCode);
			responseStr = getReponseBody(response);
			log.debug(responseStr);
			return ActionStatusEnum.FAILED;
		}
	}
	
	/**
	 * Deletes folder based on parent Folder and Folder name.
	 * 
	 * @param siteId          Site id
	 * @param parentFolder    Folder path from site to parent folder
	 * @param folderName      Name of folder to delete
	 * @return A status on whether or not the operation is successful.
 * @throws IOException 
 * @throws ClientProtocolException 
	 */
	private ActionStatusEnum deleteFolder(String siteId, String parentFolder, String folderName)
			throws ClientProtocolException, IOException {
		// The folder is found by walking its full path, including its own name. A lookup exception
		// or a null id returns FAILED without sending a delete.
		log.info("... Deleting folder ({}, \"{}\", \"{}\").", siteId, parentFolder, folderName);
		String nodeId = null;
		try {
			nodeId = getFolderNodeId(siteId, parentFolder+"/"+folderName);
			log.info("... Getting node ID: " + nodeId);	
		} catch (Exception e) {
			log.info("... Unable to find {}", folderName);
			return ActionStatusEnum.FAILED;
		}
		
		if (nodeId == null) {
			log.error("NodeID not found so will not attempt a delete.");
			return ActionStatusEnum.FAILED;
		}
		
		// Build the Rest request
		HttpDelete httpDelete = new HttpDelete(host + String.format(Constants.DELETE_NODE_URL, nodeId));
		httpDelete.addHeader("authorization", HttpUtils.getAuthString(cmdInputs.getUser(), cmdInputs.getPassword()));
		
		// Execute the request.
		log.debug("... Preparing to execute request.");
		HttpResponse response = execute(httpDelete);
		log.debug("... Done executing request.");
		
		// Process the response.  
		int statusCode = response.getStatusLine().getStatusCode();
		
		if (statusCode == 204) { // Success
			log.debug("Folder Deleted Successfully Response:");
			log.debug(getReponseBody(response));
			return ActionStatusEnum.SUCCEEDED;
		} else if (statusCode == 409) { // special case: Node is locked.
			log.info("...... Cannot delete folder as the node is locked and cannot be deleted.");
			log.debug("Delete Folder Failure Response Body:");
			log.debug(getReponseBody(response));
			return ActionStatusEnum.PARTIAL_FAIL;
		} else { 
			log.info("...... Cannot delete folder due to general reason. Status Code= " + statusCode);
			log.error("Reason:");
			log.error(getReponseBody(response));
			return ActionStatusEnum.FAILED;			
		}
	}
	
	/**
	 * Replaces slashes so a name cannot split into extra path segments, trims, then drops one
	 * trailing } and one leading {. Example: " {Q1/Q2} " becomes "{Q1_Q2}" and then "Q1_Q2". "{ A
	 * }" ends as " A " because the trim ran before the braces were removed. A null name throws,
	 * and the calling do-method turns that into FAILED.
	 */
	private String cleanFolderName(String inStr) {
		String newName =  inStr.replace("/", "_").trim();
		newName = org.apache.commons.lang3.StringUtils.removeEnd(newName, "}");
		newName = org.apache.commons.lang3.StringUtils.removeStart(newName, "{");
		return newName;
	}
	
	/**
	 * Updates DocumentLibrary permissions based on siteId
	 *  
	 * @param siteId          Site id to lookup the document library 
	 * @return A status on whether or not the operation is successful.
	 * @throws IOException 
	 * @throws ClientProtocolException 
	 */
	private ActionStatusEnum updateDocumentLibraryPermissions(String siteId)
			throws ClientProtocolException, IOException {
		// Resolves the container through getFolderNodeId with the single segment documentLibrary,
		// which takes the sites-container branch in getFolderId, then PUTs the site role
		// permission body to it.
		log.info("... Updating documentLibrary permissions on site {}", siteId);
		
		// Find the documentLibrary container of the site
		String containerId = getFolderNodeId(siteId, DOCUMENT_LIBRARY);
		log.info("... Getting container ID: " + containerId);
		
		// Build the Rest request
		HttpEntity entity = new StringEntity(generateDocumentLibraryJson(siteId), ContentType.APPLICATION_JSON);
		HttpPut httpPut = new HttpPut(host + Constants.UPDATE_NODE_URL
				+ "/" + containerId);
		httpPut.addHeader("accept", "application/json");
		httpPut.addHeader("Content-Type", "application/json");
		httpPut.setEntity(entity);
		httpPut.addHeader("authorization", HttpUtils.getAuthString(cmdInputs.getUser(), cmdInputs.getPassword()));
		
		// Execute the request.
		log.debug("... Preparing to execute request.");
		HttpResponse response = execute(httpPut);
		log.debug("... Done executing request.");
		
		// Process the response.  
		int statusCode = response.getStatusLine().getStatusCode();
		
		if (statusCode == 200) { // Success
			log.debug("Update documentLibrary Permissions Response:");
			log.debug(getReponseBody(response));
			return ActionStatusEnum.SUCCEEDED;
		} else if (statusCode == 404) { // Invalid request.
			log.debug("...... Cannot Update documentLibrary permissions.  container id \"{}\" does not exist.", containerId);
			return ActionStatusEnum.FAILED;
		} else { 
			log.info("...... Cannot update documentLibrary permissions due to general reason. Status Code= " + statusCode);
			log.error("Reason:");
			log.error(getReponseBody(response));
			return ActionStatusEnum.FAILED;			
		}
	}		

	/**
	 * Builds a body that keeps the name documentLibrary, turns inheritance off and grants each of
	 * the four site role groups its own role. Example: site hr yields authority
	 * GROUP_site_hr_SiteManager with permission SiteManager, and likewise for SiteContributor,
	 * SiteConsumer and SiteCollaborator.
	 */
	private String generateDocumentLibraryJson(String siteId) {
		StringBuilder createFolderJson = new StringBuilder();
			
		String folderPermissionTemplate = ", \"permissions\":\r\n"
				+ "    {\r\n"
				+ "      \"isInheritanceEnabled\": false,\r\n"
				+ "      \"locallySet\":\r\n"
				+ "        [\r\n"
				+ "          {\"authorityId\": \"GROUP_site_" + siteId + "_"+PROP_NAME_SITEMANAGER+"\", \"name\": \""+PROP_NAME_SITEMANAGER+"\", \"accessStatus\":\"ALLOWED\"},\r\n"
				+ "          {\"authorityId\": \"GROUP_site_" + siteId + "_"+PROP_NAME_SITECONTRIBUTOR+"\", \"name\": \""+PROP_NAME_SITECONTRIBUTOR+"\", \"accessStatus\":\"ALLOWED\"},\r\n"
				+ "          {\"authorityId\": \"GROUP_site_" + siteId + "_"+PROP_NAME_SITECONSUMER+"\", \"name\": \""+PROP_NAME_SITECONSUMER+"\", \"accessStatus\":\"ALLOWED\"},\r\n"
				+ "          {\"authorityId\": \"GROUP_site_" + siteId + "_"+PROP_NAME_SITECOLLABORATOR+"\", \"name\": \""+PROP_NAME_SITECOLLABORATOR+"\", \"accessStatus\":\"ALLOWED\"}\r\n"
				+ "        ]\r\n"
				+ "    }\r\n";

		
		// The permissions fragment starts with a comma, so it must be appended after the name and
		// nodeType members.
		createFolderJson.append("{  \"name\": \""+DOCUMENT_LIBRARY+"\", \"nodeType\": \"cm:folder\" ");
		createFolderJson.append(folderPermissionTemplate);
		createFolderJson.append("}");
		log.debug("Document Library update permissions body:");
		log.debug(createFolderJson.toString());
		return createFolderJson.toString();		
	}	
	
	/**
	 * Finds the child by name under the known parent and caches it under
	 * site/parentFolder/folderName. That is the key getFolderId builds when a later walk passes
	 * through this folder. A null result is cached as null.
	 */
	private void addFolderIdToMap(String siteId, String parentId, String folderName, String parentFolderName)
			throws ClientProtocolException, IOException {
		String folderId = findFolderIdUsingParentId(parentId, folderName);
		String generatedUniquePath = generateUniquePath(siteId, parentFolderName, folderName);
		folderIdList.put(generatedUniquePath, folderId);
		log.debug("Adding map entry to map. siteId:{}, FolderName:{}, parentFolderName:{}, Generated Path:{}, FolderID:{}", 
				siteId, folderName, parentFolderName, generatedUniquePath, folderId);
	}	

	/**
	 * Takes in folder metadata information (name, groupId and readonly) and uses a template to 
	 * generate the entire folder creation json needed.
	 * 
	 * @param folderName    Name of folder
	 * @param groupId       Group Id to add permissions
	 * @param readOnly      Whether or not the folder should be read only or contributor
	 * @return generated JSON file
	 */
	private String generateCreateFolderJson(String folderName, String groupId, String readOnly, String cupContentTypes) {
		// Fills a fixed template with the name, node type, optional properties and the locallySet
		// entries; inheritance is always turned off.
		StringBuilder createFolderJson = new StringBuilder();
		
		String createFolderTemplate = "{\r\n"
				+ "  \"name\":\"%s\",\r\n"
				+ "  \"nodeType\":\"%s\",\r\n"
				+ "  \"properties\":\r\n"
				+ "  {\r\n"
				+ "    %s"
				+ "  },\r\n"
				+ "  \"permissions\":\r\n"
				+ "    {\r\n"
				+ "      \"isInheritanceEnabled\": false,\r\n"
				+ "      \"locallySet\":\r\n"
				+ "        [\r\n"
				+ "         %s"
				+ "        ]\r\n"
				+ "    }\r\n"
				+ "}";
		
		String propertiesTemplate = "";
		
		// groupId is joined into the template before String.format runs, so only the four role
		// names are format arguments.
		String folderPermissionTemplate = "          {\"authorityId\": \""+groupId+"_MANAGER\", \"name\": \"%s\", \"accessStatus\":\"ALLOWED\"},\r\n"
				+ "          {\"authorityId\": \""+groupId+"_CONTRIBUTOR\", \"name\": \"%s\", \"accessStatus\":\"ALLOWED\"},\r\n"
				+ "          {\"authorityId\": \""+groupId+"_CONSUMER\", \"name\": \"%s\", \"accessStatus\":\"ALLOWED\"},\r\n"
				+ "          {\"authorityId\": \""+groupId+"_COLLABORATOR\", \"name\": \"%s\", \"accessStatus\":\"ALLOWED\"}\r\n";
		
		
		// For a non-blank group, TRUE in any case gives all four groups SiteConsumer. Otherwise
		// MANAGER, CONTRIBUTOR, CONSUMER and COLLABORATOR get SiteManager, SiteContributor,
		// SiteConsumer and SiteCollaborator. Example: group G with readonly false gives G_MANAGER
		// the SiteManager permission. A null groupId throws at this check.
		if (!groupId.isBlank()) {
			if (TRUE.equalsIgnoreCase(readOnly)) {
				folderPermissionTemplate = String.format(folderPermissionTemplate, PROP_NAME_SITECONSUMER, PROP_NAME_SITECONSUMER, PROP_NAME_SITECONSUMER, PROP_NAME_SITECONSUMER);
			} else {
				folderPermissionTemplate = String.format(folderPermissionTemplate, PROP_NAME_SITEMANAGER, PROP_NAME_SITECONTRIBUTOR, PROP_NAME_SITECONSUMER, PROP_NAME_SITECOLLABORATOR);
			}
		} else {
			// Without a group, locallySet is sent empty.
			folderPermissionTemplate = "";
		}
		
		// Null or blank content types leave propertiesTemplate empty, which sends an empty
		// properties object.
		if (cupContentTypes != null && !cupContentTypes.isBlank()) 
			propertiesTemplate = String.format("\"dup:allowedTypes\": [%s]", StringUtils.csvToJsonList(cupContentTypes));
			
		createFolderJson.append(String.format(createFolderTemplate, folderName, "cm:folder", propertiesTemplate, folderPermissionTemplate));
		log.debug(".... Generated Create JSON request: {}", createFolderJson.toString());
		return createFolderJson.toString();
	}
	
	/**
	 * extracts out category Id from JSON response from alfreso.
	 * 
	 * @param json JSON String from Alfresco
	 * @return extracted category ID
	 * @throws JsonProcessingException
	 * @throws JsonMappingException
	 */
	@SuppressWarnings("unchecked")
	private String extractCategoryId(String json) throws JsonMappingException, JsonProcessingException {
		// Reads the body as a flat map and takes persistedObject. FilenameUtils.getBaseName keeps
		// the text after the last slash and drops anything from the last dot onward, so a value
		// ending in /abc gives the id abc.
		ObjectMapper mapper = new ObjectMapper();
		HashMap<String, String> jsonObj = mapper.readValue(json, HashMap.class);
		return FilenameUtils.getBaseName(jsonObj.get("persistedObject"));
	}	

	private ArrayList<RootEntry> getCUPNodeEntries() throws IOException {
		// Lucene query for nodes carrying the dup:UploadFolder aspect, asking for up to 100000
		// results in one page; only this one response is read.
		String luceneCUPSearch = "{\r\n"
				+ "  \"query\": {\r\n"
				+ "    \"query\": \"+ASPECT:\\\"dup:UploadFolder\\\"\",\r\n"
				+ "    \"language\": \"lucene\"\r\n"
				+ "  },\r\n"
				+ "\"paging\": {\r\n"
				+ "    \"maxItems\":100000\r\n"
				+ "  }}";
		
		//Build the rest endpoint request
		HttpPost httpPost = new HttpPost(host + Constants.SEARCH_URL);
		HttpEntity entity = new StringEntity(luceneCUPSearch, ContentType.APPLICATION_JSON);
		httpPost.addHeader("authorization", HttpUtils.getAuthString(cmdInputs.getUser(), cmdInputs.getPassword()));
		httpPost.setEntity(entity);
		
		// Execute current config request.
		HttpResponse response = execute(httpPost);
		String responseBody = getReponseBody(response);
		log.debug("Getting CPU Configutations Response String:");
		log.debug(responseBody);
		
		// Process response.
		ObjectMapper mapper = new ObjectMapper();
		// getCurrentCUPConfig uses only the ids of these entries; aspect names are read from each
		// node afterwards.
		RootList jsonObj = mapper.readValue(responseBody, RootList.class);
		return jsonObj.getList().getEntries();
	}
	
	/**
	 * Updates The Content Uploader Configuration on the folder the user selects.
	 * 
	 * @param siteId
	 * @param parentFolder
	 * @param folderName
	 * @param cupContentTypes
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	private ActionStatusEnum updateCUPConfig(String siteId, String parentFolder, String folderName, String cupContentTypes)
			throws ClientProtocolException, IOException {
		// Resolves the folder by its full path, then sets dup:allowedTypes to the column value as
		// rendered by StringUtils.csvToJsonList.
		String nodeId = getFolderNodeId(siteId, parentFolder+"/"+folderName);
		log.debug(String.format("Updating CUP for NodeId:%s siteId:%s ParentFolder:%s FolderName:%s cupContentType:%s ", nodeId, siteId, parentFolder, folderName, cupContentTypes));
		return updateNode(nodeId, String.format("{\"properties\": {  \"dup:allowedTypes\": [%s] } }", StringUtils.csvToJsonList(cupContentTypes)));
	}
	
	/**
	 * Fetches one node and returns its entry; getCurrentCUPConfig reads its aspect names from it.
	 */
	private Entry getNodeEntry(String nodeId) throws IOException {
		HttpGet httpGet = new HttpGet(host + Constants.UPDATE_NODE_URL
				+ "/" + nodeId);
		httpGet.addHeader("authorization", HttpUtils.getAuthString(cmdInputs.getUser(), cmdInputs.getPassword()));

		// Execute request.
		HttpResponse response = execute(httpGet);
		
		// Process response.
		String responseBody = getReponseBody(response);
		log.debug("Getting CPU Configutations Response String:");
		log.debug(responseBody);
		
		// Get Entry
		ObjectMapper mapper = new ObjectMapper();
		RootEntry jsonObj = mapper.readValue(responseBody, RootEntry.class);	

		return jsonObj.getEntry();
	}
	
	private HashMap<String, List<String>> getCurrentCUPConfig() throws IOException {
		// Makes one search request plus one GET per matching node and builds a map from node id to
		// its current aspect names.
		List<RootEntry> cupConfigList = getCUPNodeEntries();
		HashMap<String, List<String>> currentCUPConfigs = new HashMap<String, List<String>>();
		
		for (RootEntry entry : cupConfigList) {
			String nodeId = entry.getEntry().getId();
			Entry node = getNodeEntry(nodeId);
			currentCUPConfigs.put(nodeId, node.getAspectNames());
		}
		return currentCUPConfigs;
	}	

	private String generateUniquePath(String siteId, String path, String folder) {
		// Joins the non-empty parts with slashes and strips slashes from both ends of the result,
		// which gives the cache key format. Examples: (hr, null, null) gives hr; (hr,
		// documentLibrary/A, B) gives hr/documentLibrary/A/B; (null, A, null) builds /A and
		// returns A. Slashes inside path are kept, so a folder reaches the same key only when it
		// is named with the same path text.
		StringBuilder uniquePath = new StringBuilder();
		if ((siteId != null) && (!siteId.isEmpty())) 
			uniquePath.append(siteId);
		
		if ((path != null) && (!path.isEmpty())) 
			uniquePath.append("/").append(path);
		
		if ((folder != null) && (!folder.isEmpty())) 
			uniquePath.append("/").append(folder);
		log.debug("Generating unique path for \"{}\" \"{}\" \"{}\": {}", siteId, path, folder, uniquePath);
		return org.apache.commons.lang3.StringUtils.strip(uniquePath.toString(), "/");
	}

	/**
	 * Performs a REST request to gather the nodeId of the folder with the given name
	 * among the folder children of the given parent node.
	 * 
	 * @param parentId
	 * @param folder
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws UnrecognizedPropertyException
	 */
	private String findFolderIdUsingParentId(String parentId, String folder)
			throws ClientProtocolException, IOException, UnrecognizedPropertyException {
		// The where clause is the URL-encoded nodeType='cm:folder', so documents with the same
		// name are ignored. The match is exact and case-sensitive, the first match wins, and only
		// the entries in this one response are searched. No match returns null after logging.
		String nodeId = null;
		HttpGet httpGet = new HttpGet(host + Constants.UPDATE_NODE_URL
				+ "/" + parentId + "/children?where=(nodeType%3D'cm%3Afolder')");
		httpGet.addHeader("authorization", HttpUtils.getAuthString(cmdInputs.getUser(), cmdInputs.getPassword()));

		// Execute request.
		HttpResponse response = execute(httpGet);
		
		// Process response.
		String responseBody = getReponseBody(response);
		log.trace("... Getting ID of node named \"{}\" based on parent id: {}", folder, parentId);
		log.trace("... Using response body: {}", responseBody);
		ObjectMapper mapper = new ObjectMapper();
		RootList listResponse = mapper.readValue(responseBody, RootList.class);
		for (RootEntry rootEntry : listResponse.getList().getEntries()) {
			log.trace("Looking at entry: {}", rootEntry.toString());
			Entry e = rootEntry.getEntry();
			String entryNodeId = e.getId();
			String entryNodeName = e.getName();
			if (folder.equals(entryNodeName)) {
				log.trace("... Folder \"{}\" found with ID={}", folder, entryNodeId);
				nodeId = entryNodeId;
				break;
			}
		}
		if (nodeId == null) {
			log.error("....... unable to find node named \"{}\" inside of {}", folder, parentId);
		}
		return nodeId;
	}
	
	private String getFolderId(String siteId, String path, String folder)
			throws ClientProtocolException, IOException {
		// Resolves one segment from its parent path, checking the cache first. documentLibrary
		// directly under the site is fetched from the sites container endpoint. Any other segment
		// takes its parent's id from the cache key for path alone, which the top-down walk in
		// getFolderNodeId stored one step earlier. For a top-level segment that key is the bare
		// site id written by getContainerId.
		String parentFolderId = null;
		
		log.trace("Getting parent folder \"{}\" id for site \"{}\"", path, siteId);
		parentFolderId = checkFolderIdCache(siteId, path, folder);

		// Special Case for Document library: 
		if (DOCUMENT_LIBRARY.equals(folder) && (path == null) && (parentFolderId == null)) {
			parentFolderId = getContainerId(siteId, folder);
		} else {
			parentFolderId = checkFolderIdCache(siteId, path, folder);
			if (parentFolderId == null) {
				parentFolderId = checkFolderIdCache(siteId, path, null);
				parentFolderId = findFolderIdUsingParentId(parentFolderId, folder);
			}
		}
		
		// The result is written back even when it came from the cache or is null; a cached null
		// reads as a miss, so the lookup is tried again next time.
		cacheFolderId(siteId, parentFolderId, path, folder);
		return parentFolderId;
	}
	
	/**
	 * Returns the site's container id, either from the cache under the bare site id or from the
	 * sites container endpoint. That key is what generateUniquePath gives for the site alone, so
	 * it also serves as the parent id of top-level path segments. An IOException becomes a
	 * ContentImporterRuntimeException.
	 */
	private String getContainerId(String siteId, String container)   {
		// Used cached track folder/ container ID
		if (folderIdList.containsKey(siteId)) 
			return folderIdList.get(siteId);
		
		try {
			HttpGet httpGet = new HttpGet(host + String.format(Constants.SITES_CONTAINER_URL, siteId, container));
			httpGet.addHeader("authorization", HttpUtils.getAuthString(cmdInputs.getUser(), cmdInputs.getPassword()));
			
			HttpResponse response = execute(httpGet);
			
			String responseBody = getReponseBody(response);
			log.debug("Getting Container Response String: "+responseBody);	
			ObjectMapper mapper = new ObjectMapper();
			RootEntry root = mapper.readValue(responseBody, RootEntry.class);
			Entry entry = root.getEntry();
			String containerId = entry.getId(); 
			// folderId is only logged; the container id is the value cached and returned.
			String folderId = entry.getFolderId(); 
			folderIdList.put(siteId, containerId);
			log.debug("... Container Info: ({}, {})", folderId, containerId);
			return containerId;
		} catch (IOException e) {
			throw new ContentImporterRuntimeException("Unable to find site (" + siteId 
					+ ") in container (" + container + ").", true);
		}
		
	}
	private String checkFolderIdCache(String siteId, String path, String folder) {
		// A null result means the key was never cached or was cached as null; callers treat both
		// as a miss.
		String uniquePath = generateUniquePath(siteId, path, folder);
		String folderId = folderIdList.get(uniquePath);
		log.debug("Checking cache ID for key \"{}\"", uniquePath);
		if (folderId == null) 
			log.debug("folderId for '{}' not found in cache.", uniquePath);
		return folderId;
	}
	
	private void cacheFolderId(String siteId, String folderNodeId, String path, String folder)
			throws ClientProtocolException, IOException {
		// Overwrites any earlier entry for the key, including with null.
		String generatedUniquePath = generateUniquePath(siteId, path, folder);
		folderIdList.put(generatedUniquePath, folderNodeId);
		log.debug("Adding map entry to map. siteId:{}, path:{}, folder:{}, Generated Path:{}, folderNodeId:{}", 
				siteId, path, folder, generatedUniquePath, folderNodeId);
	}
}
