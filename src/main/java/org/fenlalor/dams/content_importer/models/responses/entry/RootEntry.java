/*
 * Wraps one entry object; extractNodeId reads responses into it.
 */
package org.fenlalor.dams.content_importer.models.responses.entry;

public class RootEntry {
    private Entry entry;

    public Entry getEntry() {
        return entry;
    }
}
