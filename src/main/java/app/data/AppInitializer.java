package app.data;

import android.content.Context;

import app.model.TagList;
import app.util.AppFileUtil;

public class AppInitializer {

    /**
     * Makes the process-wide state ready when the process was started without the main screen
     * (e.g. for a notification action): the tag list is loaded from the database if not loaded.
     */
    public static void initialize(Context context) {
        if (AppFileUtil.tagList == null) {
            TagList tags = new TagList();
            tags.setAll(new RemindDatabase(context).getAllTags());
            AppFileUtil.tagList = tags;
        }
    }
}
