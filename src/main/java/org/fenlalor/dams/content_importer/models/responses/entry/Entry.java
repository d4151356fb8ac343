/*
 * Maps one node entry read from JSON into read-only fields, reached through RootEntry or the
 * entries of List. Keys the class lacks are ignored, and keys the JSON lacks leave objects null
 * and booleans false, so callers must check nested parts such as content, path or permissions
 * before use. extractNodeId reads id from here and keeps only its base name.
 */
package org.fenlalor.dams.content_importer.models.responses.entry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Entry {
    private String id;
    private String name;
    private String nodeType;
    /**
     * The annotation binds the JSON key isFolder to this field; without it Jackson takes the name
     * folder from the isFolder() getter, the key would be skipped as unknown and the flag would
     * stay false. The same holds for every is-prefixed boolean here.
     */
    @JsonProperty("isFolder")
    private boolean isFolder;
    @JsonProperty("isFile")
    private boolean isFile;
    @JsonProperty("isLocked")
    private boolean isLocked;
    /**
     * Filled by Jackson's default date handling from the JSON value; a value it cannot parse makes
     * the whole read fail.
     */
    private Date modifiedAt;
    private ModifiedByUser modifiedByUser;
    private Date createdAt;
    private CreatedByUser createdByUser;
    private String parentId;
    @JsonProperty("isLink")
    private boolean isLink;
    @JsonProperty("isFavorite")
    private boolean isFavorite;
    @JsonProperty("isDirectLinkEnabled")
    private boolean isDirectLinkEnabled;
    private Content content;
    private ArrayList<String> aspectNames;
    /**
     * Free-form node properties keyed by name; values are whatever Jackson builds from the JSON,
     * such as strings, numbers, lists or maps, so callers must cast.
     */
    private HashMap<String, Object> properties;
    private ArrayList<String> allowableOperations;
    private Path path;
    private Permissions permissions;
    private Definition definition;
    private String guid;
    private String title;
    private String description;
    private String visibility;
    private String preset;
    private String role;
    private String folderId;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNodeType() {
        return nodeType;
    }

    public boolean isFolder() {
        return isFolder;
    }

    public boolean isFile() {
        return isFile;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public Date getModifiedAt() {
        return modifiedAt;
    }

    public ModifiedByUser getModifiedByUser() {
        return modifiedByUser;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public CreatedByUser getCreatedByUser() {
        return createdByUser;
    }

    public String getParentId() {
        return parentId;
    }

    public boolean isLink() {
        return isLink;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public boolean isDirectLinkEnabled() {
        return isDirectLinkEnabled;
    }

    public Content getContent() {
        return content;
    }

    public ArrayList<String> getAspectNames() {
        return aspectNames;
    }

    public HashMap<String, Object> getProperties() {
        return properties;
    }

    public ArrayList<String> getAllowableOperations() {
        return allowableOperations;
    }

    public Path getPath() {
        return path;
    }

    public Permissions getPermissions() {
        return permissions;
    }

    public Definition getDefinition() {
        return definition;
    }

    public String getGuid() {
        return guid;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getVisibility() {
        return visibility;
    }

    public String getPreset() {
        return preset;
    }

    public String getRole() {
        return role;
    }

    public String getFolderId() {
        return folderId;
    }
}
