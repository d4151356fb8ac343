/*
 * Maps a content description read from JSON: MIME type, its name, size and encoding, ignoring
 * unknown keys.
 */
package org.fenlalor.dams.content_importer.models.responses.entry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Content {
    private String mimeType;
    private String mimeTypeName;
    /**
     * Held as an int, so the size range is that of int; an absent size reads as 0.
     */
    private int sizeInBytes;
    private String encoding;
    public String getMimeType() {
        return mimeType;
    }
    public String getMimeTypeName() {
        return mimeTypeName;
    }
    public int getSizeInBytes() {
        return sizeInBytes;
    }
    public String getEncoding() {
        return encoding;
    }
    
    
}
