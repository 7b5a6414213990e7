/*
 * Holds the values of a drag together with the source name and the cell it started from. The array
 * is kept as passed in, without a copy, so later changes by the caller show through getValues.
 */
package app.ui;

// the dragged cell values and where they came from
class RowPayload {

    private final Object[] values;
    private final String sourceName;
    private final int row;
    private final int column;

    RowPayload(Object[] values, String sourceName, int row, int column) {
        this.values = values;
        this.sourceName = sourceName;
        this.row = row;
        this.column = column;
    }

    Object[] getValues() {
        return values;
    }

    String getSourceName() {
        return sourceName;
    }

    int getRow() {
        return row;
    }

    int getColumn() {
        return column;
    }
}
