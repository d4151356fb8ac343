/*
 * Checks, with no server, the rules that choose rows and rewrite values: Filter expressions judged
 * against one cell, Ranges of row numbers, and the transformation and replacement maps that Config
 * reads from a properties file.
 */
package org.fenlalor.dams.content_importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.configuration2.Configuration;
import org.fenlalor.dams.content_importer.models.Filter;
import org.fenlalor.dams.content_importer.utils.Config;
import org.fenlalor.dams.content_importer.utils.Ranges;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules that pick rows and rewrite their values: filters and the --props maps.
 */
class RowRulesTest {

    @Test
    void filtersKeepEqualNotEqualAndNotBlankValues() {
        Filter equals = new Filter("siteid=hr");
        assertTrue(equals.eval("hr"));
        assertFalse(equals.eval("finance"));

        Filter notEquals = new Filter("siteid!=hr");
        assertFalse(notEquals.eval("hr"));
        assertTrue(notEquals.eval("finance"));
        // With !=, every value except the given one passes, an empty one included.
        assertTrue(notEquals.eval(""));

        // Nothing after = matches only the empty value, not every value.
        Filter empty = new Filter("siteid=");
        assertTrue(empty.eval(""));
        assertFalse(empty.eval("hr"));

        // <null> after != keeps only values with non-blank text, so a lone space fails just as
        // null does; getColumn gives the name left of the operator.
        Filter notNull = new Filter("cupContentTypes!=<null>");
        assertEquals("cupContentTypes", notNull.getColumn());
        assertTrue(notNull.eval("cm:content"));
        assertFalse(notNull.eval(" "));
        assertFalse(notNull.eval(null));
    }

    @Test
    void rangesReadValuesWithLeadingZerosAsDecimal() {
        // 08 and 09 hold no octal digits, and octal 010 would be 8, so expecting 10 and rejecting
        // 7 shows the numbers are read as decimal.
        Ranges ranges = new Ranges("08-09,010");
        assertTrue(ranges.contains(8));
        assertTrue(ranges.contains(10));
        assertFalse(ranges.contains(7));
    }

    @Test
    void propsFileGivesTransformationAndReplacementMaps(@TempDir Path dir) throws Exception {
        File props = dir.resolve("content.properties").toFile();
        // Column 0 has keys 0, 1 and 3, but the expected map ends at final, so reading stops at
        // the missing index 2.
        Files.writeString(props.toPath(), "transform.column.0=hr:status\n"
                + "transform.column.0.key.0=draft\ntransform.column.0.value.0=DRAFT\n"
                + "transform.column.0.key.1=final\ntransform.column.0.value.1=FINAL\n"
                + "transform.column.0.key.3=lost\ntransform.column.0.value.3=LOST\n"
                + "transform.column.1=cm:title\ntransform.column.1.key.0=x\ntransform.column.1.value.0=y\n"
                + "replacement.column.0.key=hr:effective\nreplacement.column.0.value=hr:effectiveDate\n");
        Configuration config = Config.load(props);

        assertEquals(Map.of("hr:status", Map.of("draft", "DRAFT", "final", "FINAL"), "cm:title", Map.of("x", "y")),
                Config.getTransformationMap(config));
        assertEquals(Map.of("hr:effective", "hr:effectiveDate"), Config.getReplacementMap(config));
        // With no file, load still gives a Configuration whose transformation map is empty.
        assertEquals(Map.of(), Config.getTransformationMap(Config.load(null)));
    }
}
