/*
 * Maps a list reply: pagination, a context map and entries each wrapped in a RootEntry. Context
 * and entries start empty, but pagination stays null when the JSON omits it. Unknown keys are
 * ignored.
 */
package org.fenlalor.dams.content_importer.models.responses.list;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.HashMap;

import org.fenlalor.dams.content_importer.models.responses.entry.RootEntry;

@JsonIgnoreProperties(ignoreUnknown = true)
public class List {
    private Pagination pagination;

    public Pagination getPagination() {
        return pagination;
    }
    
    private HashMap<String, Object> context = new HashMap<String, Object>();

    public HashMap<String, Object> getContext() {
        return context;
    }
    
    private ArrayList<RootEntry> entries = new ArrayList<RootEntry>();

    public ArrayList<RootEntry> getEntries() {
        return entries;
    }
}
