package app.dialog;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.belrodex.anotifier.R;

import l0.f_2;

public class AboutDialog {

    public AboutDialog(Context context) {

        f_2 dialog = new f_2.e_2(context)
                .I(context.getString(R.string.menu_about) + " " + context.getString(R.string.app_name))
                .k(R.layout.dialog_about, true)
                .B(R.string.ok)
                .K(R.color.textDarkPrimary)
                .j(R.color.textDarkPrimary)
                .b(R.color.background)
                .A(R.color.colorAccent)
                .r(R.color.colorAccent)
                .c();

        TextView textView = (TextView) dialog.findViewById(R.id.app_version);
        // Stays empty if the package lookup fails, so the label then shows only the leading space.
        String versionName = "";
        try {
            // Flags 0 are enough because only versionName is read.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        textView.setText(" " + versionName);
        dialog.show();
    }
}
