/*
 * Maps one inherited permission as authority id, name and access status strings read from JSON;
 * other keys are ignored and absent ones stay null.
 */
package org.fenlalor.dams.content_importer.models.responses.entry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Inherited {
    private String authorityId;
    private String name;
    private String accessStatus;
    public String getAuthorityId() {
        return authorityId;
    }
    public String getName() {
        return name;
    }
    public String getAccessStatus() {
        return accessStatus;
    }
}
