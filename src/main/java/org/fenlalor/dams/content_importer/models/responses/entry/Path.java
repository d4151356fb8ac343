/*
 * Maps an entry's path as an ordered list of elements, a name and a completeness flag.
 */
package org.fenlalor.dams.content_importer.models.responses.entry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Path {
    private ArrayList<Element> elements;
    private String name;
    /**
     * Named explicitly so the JSON key isComplete binds here instead of the getter-derived name
     * complete.
     */
    @JsonProperty("isComplete")
    private boolean isComplete;

    public ArrayList<Element> getElements() {
        return elements;
    }

    public String getName() {
        return name;
    }

    public boolean isComplete() {
        return isComplete;
    }

}
