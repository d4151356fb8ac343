package org.fenlalor.dams.content_importer.models;

/**
 * Simple class that holds filter metadata.
 *
 */
public class Filter {
    private String filterStr;
    private String column;
    private String expressionType;
    private String value;
    
    public static final String INVALID = "INVALID";
    public static final String NOT_NULL = "!=<null>";
    public static final String NOT_EQUALS = "!=";
    public static final String EQUALS = "=";

    /**
     * Parsing happens once here; later calls to parseExpression replace every field.
     */
    public Filter(String exp) {
        parseExpression(exp);
    }

    /**
     * Evaluate a given string value, based on the object's filterStr field
     * @param otherValue
     * @return true if the string value satisifies the filterStr expression.
     */
    public boolean eval(String otherValue) {
        boolean evalValue = false;

        // INVALID is set when the expression passed in was null or held no operator, so evaluating
        // such a filter always throws.
        if (Filter.INVALID.equals(expressionType)) {
            throw new RuntimeException(String.format("Invalid filter expression encountered. (%s)", filterStr));
        }

        if (Filter.NOT_NULL.equals(expressionType)) {
            // Passes only when otherValue is non-null and not blank; the parsed value must also be
            // non-null.
            if (value != null && otherValue != null && !otherValue.isBlank()) {
                evalValue = true;
            }
        } else if (Filter.NOT_EQUALS.equals(expressionType)) {
            if (!value.equals(otherValue)) {
                evalValue = true;
            }
        } else if (Filter.EQUALS.equals(expressionType)) {

            if (value.equals(otherValue)) {
                evalValue = true;
            }
        }

        return evalValue;
    }

    public void parseExpression(String expStr) {
        String expressionType = Filter.INVALID;
        String operator = "";

        if (expStr == null) {
            this.expressionType = Filter.INVALID;
            return;
        }

        // This must run before the plain "!=" test, or the <null> form would be taken as an
        // ordinary inequality. Matching is case-insensitive, so "col!=<NULL>" also counts.
        if (expStr.contains("!=") && "<null>".equalsIgnoreCase(expStr.substring(expStr.indexOf("!=") + 2).trim())) {
            expressionType = Filter.NOT_NULL;
            operator = "!=";
        } else if (expStr.contains("!=")) {
            expressionType = Filter.NOT_EQUALS;
            operator = "!=";
        } else if (expStr.contains("=")) {
            expressionType = Filter.EQUALS;
            operator = "=";
        }

        if (operator.isEmpty()) {
            this.filterStr = expStr;
            this.expressionType = Filter.INVALID;
            return;
        }

        // The operators hold no regex metacharacters, so split matches them literally. The
        // negative limit keeps an empty value, so "status=" compares against "".
        String[] expPieces = expStr.split(operator, -1);

        // Both sides are trimmed; "status = active" gives column "status" and value "active".
        String col = expPieces[0].trim();
        String val = expPieces[1].trim();


        this.filterStr = expStr;
        this.expressionType = expressionType;
        this.column = col;
        this.value = val;
    }

    public String getFilterStr() {
        return filterStr;
    }

    public String getColumn() {
        return column;
    }

    public String getExpressionType() {
        return expressionType;
    }

    public String getValue() {
        return value;
    }
}
