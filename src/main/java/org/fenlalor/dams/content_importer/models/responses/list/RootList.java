package org.fenlalor.dams.content_importer.models.responses.list;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The root of a list response, {"list": ...}. Stays null when the JSON has no "list" key.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RootList {
    private List list;

    public List getList() {
        return list;
    }
}
