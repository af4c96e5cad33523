package app.rows;

/**
 * A header row with a title. EventsActivity also uses it as the "more" row by setting its type to
 * MoreButton.
 */
public class GroupRow extends ListRow {
    public String title = "";

    public GroupRow() {
        type = RowType.Group;
    }
}
