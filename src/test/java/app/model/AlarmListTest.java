package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AlarmListTest {

    private static Alarm tag(String name) {
        Alarm alarm = new Alarm();
        alarm.name = name;
        return alarm;
    }

    @Test
    public void namesMatchIgnoringCaseAndSpacesAndRemovalRenumbers() {
        AlarmList tags = new AlarmList();
        tags.add(tag("Work"));
        tags.add(tag("Home"));
        tags.add(tag("Shop"));
        assertTrue(tags.containsName("  work "));
        assertFalse(tags.containsName("Garden"));

        tags.removeAt(0);
        tags.removeAt(5);
        assertEquals(2, tags.getAll().size());
        assertEquals("Home", tags.getAll().get(0).name);
        assertEquals(0, tags.getAll().get(0).position);
        assertEquals(1, tags.getAll().get(1).position);
    }
}
