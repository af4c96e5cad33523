/*
 * Builds a themed dialog whose title joins the about menu label and the app name, then fills its
 * version field with the installed package's version name and shows it at once; no reference to
 * the dialog is kept.
 */
package app.dialog;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.belrodex.anotifier.R;

import com.afollestad.materialdialogs.MaterialDialog;

public class AboutDialog {

    public AboutDialog(Context context) {

        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title(context.getString(R.string.menu_about) + " " + context.getString(R.string.app_name))
                .customView(R.layout.dialog_about, true)
                .positiveText(R.string.ok)
                .titleColorRes(R.color.textDarkPrimary)
                .contentColorRes(R.color.textDarkPrimary)
                .backgroundColorRes(R.color.background)
                .positiveColorRes(R.color.colorAccent)
                .negativeColorRes(R.color.colorAccent)
                .build();

        // The custom view is inflated by build(), so the version field can only be looked up after
        // it.
        TextView textView = dialog.findViewById(R.id.app_version);
        // If the package lookup fails, the field shows only the leading space added below.
        String versionName = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        textView.setText(" " + versionName);
        dialog.show();
    }
}
