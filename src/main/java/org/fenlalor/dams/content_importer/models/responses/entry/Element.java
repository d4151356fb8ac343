package org.fenlalor.dams.content_importer.models.responses.entry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One element of a node's path. Nothing reads its fields, so all of them are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Element {
}
