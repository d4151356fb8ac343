/*
 * Wraps a ListResponse under the list property; the field starts as an empty ListResponse, never
 * null.
 */
package org.fenlalor.dams.content_importer.models;

public class ListResponseRoot {
    private ListResponse list = new ListResponse();

    public ListResponse getList() {
        return list;
    }
    public void setList(ListResponse list) {
        this.list = list;
    }
}
