/*
 * Keeps tags in a list whose index each tag's position field mirrors: add, insertAt and removeAt
 * renumber positions, while setAll adopts a given list ordered by the positions already stored.
 */
package app.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TagList {

    private ArrayList<Tag> tags = new ArrayList<>();

    public void add(Tag tag) {
        // The position is the index the tag takes in the list.
        tag.position = tags.size();
        tags.add(tag);
    }

    /**
     * Compares lower-cased, trimmed names, so " Work" matches "work".
     */
    public boolean containsName(String tagName) {
        for (Tag tag : tags) {
            if (tag.name.toLowerCase().trim().equals(tagName.toLowerCase().trim()))
                return true;
        }
        return false;
    }

    /**
     * Positions at or beyond the size are ignored. The remaining tags are renumbered from 0.
     */
    public void removeAt(int position) {
        if (position >= tags.size())
            return;
        tags.remove(position);
        updatePositions();
    }

    public ArrayList<Tag> getEnabled() {
        ArrayList<Tag> enabledList = new ArrayList<>();
        for (Tag tag : tags) {
            if (tag.enabled)
                enabledList.add(tag);
        }
        return enabledList;
    }

    /**
     * Returns the internal list itself, so changes made through it bypass renumbering.
     */
    public ArrayList<Tag> getAll() {
        return tags;
    }

    /**
     * The position must lie from 0 to the size, or ArrayList throws IndexOutOfBoundsException.
     */
    public void insertAt(int position, Tag tag) {
        tags.add(position, tag);
        updatePositions();
    }

    /**
     * Sorts the caller's list in place and keeps gaps: positions 0, 2, 5 stay as they are until
     * updatePositions runs.
     */
    public void setAll(ArrayList<Tag> tags) {
        this.tags = tags;
        Collections.sort(this.tags, new PositionComparator());
    }

    public void updatePositions() {
        for (int i = 0; i < tags.size(); i++)
            tags.get(i).position = i;
    }

    public class PositionComparator implements Comparator<Tag> {

        @Override
        public int compare(Tag tag1, Tag tag2) {
            return Integer.valueOf(tag1.position).compareTo(tag2.position);
        }
    }
}
