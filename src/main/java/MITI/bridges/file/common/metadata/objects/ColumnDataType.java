package MITI.bridges.file.common.metadata.objects;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The data type of a column, found from its values.
 */
public class ColumnDataType {

    /** The types a column can have. */
    public enum FieldType {
        UNDEFINED, STRING, BOOLEAN, INTEGER, DECIMAL, DATE
    }

    private static final Pattern INTEGER = Pattern.compile("[-+]?\\d+");
    /**
     * Also accepts "1.", ".5" and "1e3"; every INTEGER match matches this too.
     */
    private static final Pattern DECIMAL = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

    private final String name;
    private final String fieldName;
    private FieldType fieldType;

    public ColumnDataType(String name, String fieldName, FieldType fieldType) {
        this.name = name;
        this.fieldName = fieldName;
        this.fieldType = fieldType;
    }

    /**
     * Sets the type that all non-empty values share: boolean, integer, decimal, date (ISO, as
     * 2024-01-31), else string; undefined when no value is left. A header is typed as a value.
     */
    public void setColumnDataType(List<String> values, boolean isHeader) {
        boolean any = false;
        boolean isBoolean = true;
        boolean isInteger = true;
        boolean isDecimal = true;
        boolean isDate = true;
        for (String value : values) {
            // Surrounding blanks are ignored, so " 7 " counts as an integer and a blank value is
            // skipped.
            value = value.trim();
            if (value.isEmpty()) {
                continue;
            }
            any = true;
            isBoolean &= value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false");
            isInteger &= INTEGER.matcher(value).matches();
            isDecimal &= DECIMAL.matcher(value).matches();
            // The && skips the parse once any value has failed as a date.
            isDate = isDate && isDate(value);
        }
        // Checks run from narrowest to widest: every integer is also a decimal, so INTEGER must
        // come first. Values 1 and 2.5 give DECIMAL.
        if (!any) {
            fieldType = FieldType.UNDEFINED;
        } else if (isBoolean) {
            fieldType = FieldType.BOOLEAN;
        } else if (isInteger) {
            fieldType = FieldType.INTEGER;
        } else if (isDecimal) {
            fieldType = FieldType.DECIMAL;
        } else if (isDate) {
            fieldType = FieldType.DATE;
        } else {
            fieldType = FieldType.STRING;
        }
    }

    private static boolean isDate(String value) {
        try {
            // Accepts ISO dates only, and rejects impossible days such as 2024-02-30.
            LocalDate.parse(value);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    public FieldType getFieldType() {
        return fieldType;
    }
}
