package app.rows;

import app.model.Event;

/**
 * A row showing one event, or one contact with no event.
 */
public class EventRow extends ListRow {
    public Event event;

    public EventRow() {
        type = RowType.Item;
    }
}
