/*
 * Plain mutable holder for one row of the users file, filled through its setters and read back
 * through its getters; it has no logic. forceReset starts false and the other reference fields
 * start null until set.
 */
package org.fenlalor.dams.content_importer.models.ldap;

import java.util.ArrayList;
import java.util.List;

/**
 * A directory user read from one row of the users file. groups starts empty, so a user whose
 * groups cell is blank belongs to no group.
 */
public class User {
    private String firstName;
    private String lastName;
    private String uid;
    private String password;
    private String email;
    private String company;
    private boolean forceReset;
    /**
     * getGroups hands back this same list, so callers can add to it. setGroups swaps in the
     * caller's list without copying it.
     */
    private List<String> groups = new ArrayList<>();

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getUid() {
        return uid;
    }

    public String getPassword() {
        return password;
    }

    public String getEmail() {
        return email;
    }

    public String getCompany() {
        return company;
    }

    public boolean isForceReset() {
        return forceReset;
    }

    public List<String> getGroups() {
        return groups;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setForceReset(boolean forceReset) {
        this.forceReset = forceReset;
    }

    /**
     * Passing null here makes getGroups return null instead of the default empty list.
     */
    public void setGroups(List<String> groups) {
        this.groups = groups;
    }
}
