package org.fenlalor.dams.content_importer.models.responses.entry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One property of a type definition. Nothing reads its fields, so all of them are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Properties {
}
