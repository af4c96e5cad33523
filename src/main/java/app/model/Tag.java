/*
 * Holds one tag's id, name, colour, enabled flag and list position, with -1 for an unset id or
 * position; copy duplicates every field.
 */
package app.model;

public class Tag {
    public long id = -1;
    public String name = "";
    public String color = "";
    public boolean enabled = true;
    public int position = -1;

    public Tag() {
    }

    public Tag copy() {
        Tag tag = new Tag();
        tag.id = id;
        tag.name = name;
        tag.color = color;
        tag.enabled = enabled;
        tag.position = position;
        return tag;
    }
}
