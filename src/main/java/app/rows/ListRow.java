package app.rows;

/**
 * One row of the events list. The adapter picks the row layout from type.
 */
public abstract class ListRow {
    public enum RowType { Item, Group, MoreButton }

    public RowType type;
}
