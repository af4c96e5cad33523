/*
 * Plain holder for a person's display name, numeric id and icon; an unset id is -1.
 */
package app.model;

import android.graphics.drawable.Drawable;

public class Contact {
    public String name = "";
    public long id = -1;
    public Drawable icon;

    public Contact() {
    }

    public Contact(String name, long id, Drawable icon) {
        this.name = name;
        this.id = id;
        this.icon = icon;
    }
}
