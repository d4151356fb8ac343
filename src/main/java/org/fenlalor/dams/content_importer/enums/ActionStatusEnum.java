package org.fenlalor.dams.content_importer.enums;

/**
 * Outcome of one processed item, which ActionStatus.updateStatus counts.
 */
public enum ActionStatusEnum {
    FAILED,
    SUCCEEDED,
    PARTIAL_FAIL;
}
