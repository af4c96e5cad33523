package app.dialog;

import android.content.Context;

import java.util.List;

import com.afollestad.materialdialogs.MaterialDialog;

public class ListDialog {

    private static Context context;

    public static void showList(Context context, String title, List<String> choices, MaterialDialog.ListCallback listener) {

        // Each call replaces the stored context with the latest caller's application context, so
        // no closed activity is kept.
        ListDialog.context = context.getApplicationContext();

        new MaterialDialog.Builder(context)
                .title(title)
                .items(choices)
                .itemsCallback(listener)
                .build()
                .show();
    }
}
