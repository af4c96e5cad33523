/*
 * Robolectric tests of the wallpaper picker reached from the main screen's menu. openWallpapers
 * launches MainActivity, clicks the Wallpapers item, captures the Intent it starts for a result
 * and builds WallpaperActivity from it. set presses Set and feeds the picker's result back to the
 * main screen. Because the fields main and started carry state between the two helpers, set must
 * follow openWallpapers. Tests seed the stored "Wallpaper" key first, then check the pager page,
 * arrow moves, stored key and window backgrounds.
 */
package com.belrodex.reminder.activities;

import static com.belrodex.reminder.activities.TestNotes.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.belrodex.anotifier.R;
import com.belrodex.reminder.TestState;
import com.belrodex.stubs.ContactsProviderStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.util.ReminderStorage;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

    private Application app;
    /**
     * Assigned by openWallpapers and used by set to receive the picker's result, and by tests to
     * read its background.
     */
    private MainActivity main;
    /**
     * The Intent main started for its result; receiveResult needs it to match the pending request.
     */
    private Intent started;

    @Before
    public void setUp() {
        TestState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** The main screen from the launcher, then its menu's Wallpapers item. */
    private WallpaperActivity openWallpapers() {
        // The package's launch Intent, so the main screen starts as the launcher would start it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        shadowOf(main).clickMenuItem(R.id.action_walls);
        // The Wallpapers item is expected to start the picker for a result with request code 1.
        ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, forResult.requestCode);
        started = forResult.intent;
        WallpaperActivity walls = Robolectric.buildActivity(WallpaperActivity.class, started).setup().get();
        idle();
        return walls;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int page(WallpaperActivity walls) {
        return ((ViewPager) walls.findViewById(R.id.pager)).getCurrentItem();
    }

    /**
     * Idles after each click, so each pager move completes before the next tap.
     */
    private static void tap(WallpaperActivity walls, int id, int times) {
        for (int i = 0; i < times; i++) {
            walls.findViewById(id).performClick();
            idle();
        }
    }

    /** Set on the Wallpapers screen, and its result handed to the main screen. */
    private void set(WallpaperActivity walls) {
        // Set is expected to finish the picker with RESULT_OK. receiveResult then delivers its
        // result Intent to main for the request started.
        walls.findViewById(R.id.set_button).performClick();
        assertTrue(walls.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(walls).getResultCode());
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(walls).getResultIntent());
        idle();
    }

    /**
     * Unwraps an InsetDrawable, so tests compare the inner drawable's resource or colour.
     */
    private static Drawable background(Activity activity) {
        Drawable d = activity.getWindow().getDecorView().getBackground();
        return d instanceof InsetDrawable ? ((InsetDrawable) d).getDrawable() : d;
    }

    /**
     * The resource id Robolectric recorded when the drawable was loaded.
     */
    private static int resourceOf(Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    @Test
    public void pagerOpensOnSavedWallpaperBehindSampleNotes() {
        ReminderStorage.putString(app, "Wallpaper", "wall_03");
        WallpaperActivity walls = openWallpapers();

        // The tests together fix the page layout: page 0 is the default, pages 1 to 10 are wall_01
        // to wall_10, and pages 11 to 16 are color_01 to color_06. That gives 1 + 10 + 6 = 17
        // pages, with wall_03 on page 3.
        assertEquals(17, ((ViewPager) walls.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(3, page(walls));
        // FragmentPagerAdapter tags each page's fragment "android:switcher:<pager id>:<position>",
        // which finds page 3's view.
        ImageView shown = walls.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":3").getView().findViewById(R.id.wallpaper);
        assertEquals(R.drawable.wall_03, resourceOf(shown.getDrawable()));
        // Three sample notes labelled new_text_note followed by 1, 2 and 3 are expected over the
        // wallpaper.
        for (int i = 1; i <= 3; i++)
            assertTrue(shows(walls.getWindow().getDecorView(), app.getString(R.string.new_text_note) + " " + i));
        tap(walls, R.id.toright_button, 1);
        assertEquals(4, page(walls));
        // From page 4, two left taps land on page 2.
        tap(walls, R.id.toleft_button, 2);
        assertEquals(2, page(walls));
    }

    @Test
    public void arrowsStopAtTheEnds() {
        // color_05 is page 15, so of three right taps only the first moves, ending on the last
        // page, 16 (color_06).
        ReminderStorage.putString(app, "Wallpaper", "color_05");
        WallpaperActivity walls = openWallpapers();
        assertEquals(15, page(walls));
        tap(walls, R.id.toright_button, 3);
        assertEquals(16, page(walls));
        ImageView shown = walls.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":16").getView().findViewById(R.id.wallpaper);
        assertEquals(app.getColor(R.color.color_06), ((ColorDrawable) shown.getDrawable()).getColor());

        // An empty key opens page 0, and the left arrow cannot go below it.
        ReminderStorage.putString(app, "Wallpaper", "");
        walls = openWallpapers();
        assertEquals(0, page(walls));
        tap(walls, R.id.toleft_button, 1);
        assertEquals(0, page(walls));
    }

    @Test
    public void setStoresChoiceAndMainAndEventsShowIt() {
        // Contacts permissions are granted, and ContactsProviderStandIn is registered under the
        // contacts authority, before any screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        WallpaperActivity walls = openWallpapers();
        // With no stored key, the main screen's background is main_background.
        assertEquals(R.drawable.main_background, resourceOf(background(main)));
        // One right tap from page 0 reaches page 1, wall_01.
        tap(walls, R.id.toright_button, 1);
        set(walls);

        assertEquals("wall_01", ReminderStorage.getString(app, "Wallpaper"));
        assertEquals(R.drawable.wall_01, resourceOf(background(main)));
        // The events screen, opened from main's menu, is expected to show the same stored
        // wallpaper.
        shadowOf(main).clickMenuItem(R.id.action_events);
        Intent events = shadowOf(main).getNextStartedActivity();
        assertEquals(EventsActivity.class.getName(), events.getComponent().getClassName());
        Activity eventsScreen = Robolectric.buildActivity(EventsActivity.class, events).setup().get();
        idle();
        assertEquals(R.drawable.wall_01, resourceOf(background(eventsScreen)));
    }

    @Test
    public void colourAndDefaultPagesStoreTheirKeys() {
        ReminderStorage.putString(app, "Wallpaper", "wall_10");
        WallpaperActivity walls = openWallpapers();
        // wall_10 is page 10; one right tap reaches page 11, the first colour page. The stored key
        // becomes color_01, and main's background becomes a ColorDrawable.
        tap(walls, R.id.toright_button, 1);
        set(walls);
        assertEquals("color_01", ReminderStorage.getString(app, "Wallpaper"));
        assertEquals(app.getColor(R.color.color_01), ((ColorDrawable) background(main)).getColor());

        ReminderStorage.putString(app, "Wallpaper", "wall_01");
        walls = openWallpapers();
        // From wall_01 on page 1, one left tap reaches page 0. Setting it stores an empty key and
        // brings back main_background.
        tap(walls, R.id.toleft_button, 1);
        set(walls);
        assertEquals("", ReminderStorage.getString(app, "Wallpaper"));
        assertEquals(R.drawable.main_background, resourceOf(background(main)));
    }
}
