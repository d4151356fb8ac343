/*
 * Maps an entry's definition, keeping only its properties list, which stays null when the JSON has
 * none.
 */
package org.fenlalor.dams.content_importer.models.responses.entry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Definition {
    private ArrayList<Properties> properties;

    public ArrayList<Properties> getProperties() {
        return properties;
    }
}
