package app.dialog;

import android.content.Context;

import java.util.List;

import l0.f_2;

public class ListDialog {

    private static Context context;

    public static void showList(Context context, String title, List<String> choices, f_2.i_2 listener) {

        // Each call replaces the stored context with the latest caller's.
        ListDialog.context = context;

        new f_2.e_2(context)
                .I(title)
                .n(choices)
                .p(listener)
                .c()
                .show();
    }
}
