/*
 * Registers a contacts provider and starts the drive server before the launcher activity is built,
 * so the app finds both when it starts, with the drive root URL stored under DRIVE_ROOT_URL. After
 * the looper idles, the decor view is drawn into a bitmap and written as a PNG. printTexts then
 * walks the visible view tree depth first, and the drive server is stopped at the end.
 */
package com.belrodex.reminder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrodex.stubs.ContactsProviderStandIn;
import com.belrodex.stubs.DriveServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import app.util.ReminderStorage;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app's LAUNCHER activity under Robolectric, with the stand-ins of stubs/ in place,
 * saves a picture of the screen to target/screen.png and prints the texts it shows.
 * Run it with: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Registered under ContactsContract.AUTHORITY, so the app's contact queries reach this
        // provider.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        DriveServerStandIn drive = DriveServerStandIn.start(0);
        // Stored before the activity is built so the app reads this URL when it starts.
        ReminderStorage.putString(context, "DRIVE_ROOT_URL", drive.rootUrl());
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the manifest's launch intent, so whichever activity is marked
        // LAUNCHER is started.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // Lets posted layout and loading work finish before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // With the w360dp-h640dp-xhdpi qualifiers (2 px per dp), a full-screen decor view gives a
        // 720x1280 px bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
        printTexts(root);
        drive.stop();
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped along with its whole subtree; empty texts are not
        // printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                printTexts(group.getChildAt(i));
        }
    }
}
