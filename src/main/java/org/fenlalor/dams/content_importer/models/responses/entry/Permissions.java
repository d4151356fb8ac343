/*
 * Maps an entry's permissions: an inheritance flag, inherited and locally set entries, and a list
 * of settable strings. Lists the JSON lacks stay null rather than empty.
 */
package org.fenlalor.dams.content_importer.models.responses.entry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Permissions {
    /**
     * Named explicitly so the key isInheritanceEnabled binds; the getter alone would yield
     * inheritanceEnabled.
     */
    @JsonProperty("isInheritanceEnabled")
    private boolean isInheritanceEnabled;
    private ArrayList<Inherited> inherited;
    private ArrayList<LocallySet> locallySet;
    private ArrayList<String> settable;

    public boolean isInheritanceEnabled() {
        return isInheritanceEnabled;
    }

    public ArrayList<Inherited> getInherited() {
        return inherited;
    }

    public ArrayList<LocallySet> getLocallySet() {
        return locallySet;
    }

    public ArrayList<String> getSettable() {
        return settable;
    }


}
