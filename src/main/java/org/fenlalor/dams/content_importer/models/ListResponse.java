/*
 * Holds a list reply as pagination and context maps plus a list of Entry objects, with plain
 * getters and setters and no Jackson annotations. Each field starts as an empty, non-null
 * collection, so a getter returns null only after its setter is given null. Setters keep the
 * passed object itself.
 */
package org.fenlalor.dams.content_importer.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ListResponse {
    
    private HashMap<String, Object> pagination = new HashMap<String, Object>();
    private HashMap<String, Object> context = new HashMap<String, Object>();
    private List<org.fenlalor.dams.content_importer.models.responses.entry.Entry> entries = new ArrayList<org.fenlalor.dams.content_importer.models.responses.entry.Entry>();

    public void setPagination(HashMap<String, Object> pagination) {
        this.pagination = pagination;
    }

    public void setContext(HashMap<String, Object> context) {
        this.context = context;
    }

    public void setEntries(List<org.fenlalor.dams.content_importer.models.responses.entry.Entry> entries) {
        this.entries = entries;
    }

    public HashMap<String, Object> getPagination() {
        return pagination;
    }

    public HashMap<String, Object> getContext() {
        return context;
    }

    public List<org.fenlalor.dams.content_importer.models.responses.entry.Entry> getEntries() {
        return entries;
    }


}
