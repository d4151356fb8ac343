/*
 * Maps the last modifier of an entry as a display name and id from JSON, ignoring any other keys.
 */
package org.fenlalor.dams.content_importer.models.responses.entry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ModifiedByUser {
    private String displayName;
    private String id;

    public String getDisplayName() {
        return displayName;
    }
    
    public String getId() {
        return id;
    }
}
