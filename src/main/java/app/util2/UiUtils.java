/*
 * Static UI helpers for activities: setting the window background from a stored choice, hiding the
 * soft keyboard, converting dp to pixels, and rewriting a JPEG upright. Each method stands alone
 * and keeps no state between calls.
 */
package app.util2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.belrodex.anotifier.R;

import java.io.FileOutputStream;

import app.util.AppFileUtil;
import app.util.ReminderStorage;

public class UiUtils {

    /**
     * Sets the window background from the "Wallpaper" setting: "" is the default background,
     * "wall_01".."wall_10" the pictures and "color_01".."color_06" the plain colours.
     */
    public static void applyWallpaper(Activity activity) {
        // Any value not matched below, including an empty string, keeps the default background set
        // on the next line.
        String wallpaper = ReminderStorage.getString(activity, "Wallpaper");
        int res = R.drawable.main_background;
        if (wallpaper.equals("wall_01")) res = R.drawable.wall_01;
        else if (wallpaper.equals("wall_02")) res = R.drawable.wall_02;
        else if (wallpaper.equals("wall_03")) res = R.drawable.wall_03;
        else if (wallpaper.equals("wall_04")) res = R.drawable.wall_04;
        else if (wallpaper.equals("wall_05")) res = R.drawable.wall_05;
        else if (wallpaper.equals("wall_06")) res = R.drawable.wall_06;
        else if (wallpaper.equals("wall_07")) res = R.drawable.wall_07;
        else if (wallpaper.equals("wall_08")) res = R.drawable.wall_08;
        else if (wallpaper.equals("wall_09")) res = R.drawable.wall_09;
        else if (wallpaper.equals("wall_10")) res = R.drawable.wall_10;
        else if (wallpaper.equals("color_01")) res = R.color.color_01;
        else if (wallpaper.equals("color_02")) res = R.color.color_02;
        else if (wallpaper.equals("color_03")) res = R.color.color_03;
        else if (wallpaper.equals("color_04")) res = R.color.color_04;
        else if (wallpaper.equals("color_05")) res = R.color.color_05;
        else if (wallpaper.equals("color_06")) res = R.color.color_06;
        // Plain colour resources are accepted here too, because a colour resource loads as a
        // drawable.
        activity.getWindow().setBackgroundDrawableResource(res);
    }

    /**
     * The clear button shows only while the field has text; tapping it empties the field.
     */
    public static void bindClearButton(EditText editText, ImageView clearButton) {
        // Passes the field's own context along with a false flag to the shared helper.
        AppFileUtil.bindClearButton(editText.getContext(), editText, clearButton, false);
    }

    public static void hideKeyboard(Activity activity) {
        // When nothing has focus, the decor view is used instead, so there is still a window token
        // to hide the keyboard from.
        View view = activity.getCurrentFocus();
        if (view == null)
            view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * dp to pixels with the display density of the device.
     */
    public static int dpToPx(int dp) {
        // The system resources are used, so no Context is needed. The cast truncates: 16 dp at
        // density 2.0 gives 32 px, and 3 dp at density 1.5 gives 4.5, which becomes 4.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Rewrites the JPEG at path upright (its EXIF rotation applied) at the given quality.
     */
    public static void fixOrientationAndCompress(String path, int quality) {
        try {
            // A file with no orientation tag reads as normal and is only re-encoded.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degrees = 0;
            // Only the three plain rotations are handled. Mirrored orientations leave degrees at
            // 0, so the pixels are not turned.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) degrees = 90;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) degrees = 180;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) degrees = 270;
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            // An unreadable or non-image file is left untouched.
            if (bitmap == null)
                return;
            if (degrees != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                // The pixels are rotated, so width and height swap for 90 and 270. For example,
                // 4000x3000 becomes 3000x4000. The true flag smooths the result.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            // The whole image is already in memory, so the source file can be overwritten in
            // place. The JPEG written by compress carries no EXIF orientation tag, so viewers will
            // not rotate it a second time.
            FileOutputStream out = new FileOutputStream(path);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            } finally {
                // The stream is closed even if compress throws.
                out.close();
            }
        } catch (Exception e) {
            // Any failure is only logged; callers get no signal.
            e.printStackTrace();
        }
    }
}
