/*
 * Maps paging counters from JSON through public fields, which Jackson can set directly. Any
 * counter the JSON omits reads as 0, or false for hasMoreItems, so absence and zero look the same.
 */
package org.fenlalor.dams.content_importer.models.responses.list;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Pagination {
   public int count;
   public boolean hasMoreItems;
   public int totalItems;
   public int skipCount;
   public int maxItems;
   
public int getCount() {
    return count;
}
public boolean isHasMoreItems() {
    return hasMoreItems;
}
public int getTotalItems() {
    return totalItems;
}
public int getSkipCount() {
    return skipCount;
}
public int getMaxItems() {
    return maxItems;
}

}
