package app.data;

import android.content.Context;

import app.model.AlarmList;
import app.util.AppFileUtil;

public class AppInitializer {

    /**
     * Makes the process-wide state ready when the process was started without the main screen
     * (e.g. for a notification action): the tag list is loaded from the database if not loaded.
     */
    public static void initialize(Context context) {
        if (AppFileUtil.driveHelper == null) {
            AlarmList tags = new AlarmList();
            tags.setAll(new RemindDatabase(context).getAllTags());
            AppFileUtil.driveHelper = tags;
        }
    }
}
