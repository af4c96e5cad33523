/*
 * Checks TagList: containsName matches a name after trimming and ignoring case, removeAt with an
 * index past the end changes nothing, and removal renumbers position from 0 in list order.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TagListTest {

    private static Tag tag(String name) {
        Tag tag = new Tag();
        tag.name = name;
        return tag;
    }

    @Test
    public void namesMatchIgnoringCaseAndSpacesAndRemovalRenumbers() {
        TagList tags = new TagList();
        tags.add(tag("Work"));
        tags.add(tag("Home"));
        tags.add(tag("Shop"));
        assertTrue(tags.containsName("  work "));
        assertFalse(tags.containsName("Garden"));

        // Removing index 0 drops Work; index 5 is past the two remaining tags and is ignored
        // without throwing.
        tags.removeAt(0);
        tags.removeAt(5);
        assertEquals(2, tags.getAll().size());
        assertEquals("Home", tags.getAll().get(0).name);
        assertEquals(0, tags.getAll().get(0).position);
        assertEquals(1, tags.getAll().get(1).position);
    }
}
