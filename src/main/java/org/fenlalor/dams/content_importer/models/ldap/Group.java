package org.fenlalor.dams.content_importer.models.ldap;

import java.util.ArrayList;
import java.util.List;

/**
 * A directory group read from one row of the groups file. members holds user ids and starts
 * empty.
 */
public class Group {
    private String name;
    private List<String> members = new ArrayList<>();

    public String getName() {
        return name;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setName(String name) {
        this.name = name;
    }
}
