/*
 * Static helpers for stored attachments and a few UI tasks. Audio, image, document and thumbnail
 * files each live in their own folder under the app's private files directory. New files are named
 * by an MD5 hex hash of the current time plus a random suffix, so names rarely collide. Document
 * names also carry the original file name in URL-safe Base64 after a '-', which extractEncodedName
 * and buildDocPreview read back for display. Thumbnails share the image's file name in the Thumbs
 * folder and are rebuilt on demand by loadThumbnail. The rest covers permission requests, note
 * titles, badge counts, button animation and simple string helpers.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;

import com.belrodex.anotifier.R;
import com.belrodex.reminder.activities.MainActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import app.model.TagList;
import app.model.Event;
import app.model.Reminder;
import app.model.ReminderList;
import me.leolin.shortcutbadger.ShortcutBadger;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class AppFileUtil {
    /**
     * Public static state; the code here only declares it and never reads or writes it, so its
     * values are set and used by other classes.
     */
    public static MainActivity mainActivity;

    /**
     * Only writes an info log line when run.
     */
    private final static Runnable driveFailCallback = new Runnable() {
        @Override
        public void run() {
            Log.i("GoogleDriveTest", "driveFailCallback");
        }
    };
    public static TagList tagList;
    public static ReminderList reminderList;
    public static boolean addingNewEvent = false;
    public static List<Event> entries;
    public static Event selectedEntry;

    /**
     * Distinct request codes, so a result callback can tell which request, for example the
     * ordinary or the alternate audio one, it belongs to.
     */
    public static int requestCodeRecordAudio = 220;
    public static int requestCodeRecordAudioAlt = 221;
    public static int requestCodeWriteStorage = 222;
    public static int requestCodeCamera = 223;
    public static int requestCodeGallery = 224;
    public static int requestCodePickFiles = 225;
    public static int requestCodeCameraPermission = 226;
    public static int requestCodePickFilesPermission = 227;

    public static List<Reminder> searchResults;

    public static int maxImageSize = 512;
    public static int thumbnailSize = 128;

    /**
     * URL_SAFE and NO_WRAP must match the flags in encodeBase64 for names to round-trip.
     * Base64.decode throws IllegalArgumentException on input that is not valid Base64, and nothing
     * here catches it.
     */
    public static String decodeBase64(final String encoded) {
        final byte[] decoded = Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_WRAP);
        return new String(decoded, Charset.forName("UTF-8"));
    }

    /**
     * URL_SAFE uses '-' and '_' instead of '+' and '/', so the result contains no path separator;
     * NO_WRAP keeps it on one line for use inside a file name.
     */
    public static String encodeBase64(final String text) {
        return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Takes the text after the first '-' and before the last '.', or up to the end when no '.'
     * follows, then decodes it. Names made by newDocFile have only hex digits and "doc_" before
     * the separator, so the first '-' is the right one even if the Base64 part has its own '-'.
     */
    public static String extractEncodedName(String fileName) {
        String encodedFileName = "";
        int iStart = fileName.indexOf('-');
        int iEnd = fileName.lastIndexOf('.');
        if (iStart > -1 && iStart < fileName.length() - 1) {
            if (iEnd > iStart && iEnd < fileName.length() - 1)
                encodedFileName = fileName.substring(iStart + 1, iEnd);
            else
                encodedFileName = fileName.substring(iStart + 1);
        }
        else {
            // No '-', or a '-' as the last character, means there is no encoded part.
            return "";
        }
        return decodeBase64(encodedFileName);
    }

    /**
     * "a.b" gives "b"; a name without a dot, ending in a dot, or shorter than three characters
     * gives "".
     */
    public static String getFileExtension(String fileName) {
        int iEnd = fileName.lastIndexOf('.');
        if (iEnd != -1 && iEnd != fileName.length() - 1 && fileName.length() >= 3) {
            return fileName.substring(iEnd + 1);
        }
        return "";
    }

    // Returns true if the luma of the color is at most half brightness.
    // Does not consider alpha, so make sure the pixel we test has A=255
    public static boolean isDarkColor(int color) {
        // Luma weights 0.299, 0.587 and 0.114 are applied to each channel. Pure red gives 76.245,
        // divided by 255 that is 0.299, and 1 - 0.299 = 0.701 is not below 0.5, so it counts as
        // dark.
        return !((1.0 - ((0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255)) < 0.5);
    }

    /**
     * Matches only the bare file name, in the audio, image and document folders in that order.
     * Listing each folder also creates it if it is missing.
     */
    public static boolean fileExists(Context context, String fileName) {
        File[] audios = listAudioFiles(context);
        File[] images = listImageFiles(context);
        File[] docs = listDocFiles(context);
        for (int i = 0; i < audios.length; i++) {
            if (audios[i].getName().equals(fileName))
                return true;
        }
        for (int i = 0; i < images.length; i++) {
            if (images[i].getName().equals(fileName))
                return true;
        }
        for (int i = 0; i < docs.length; i++) {
            if (docs[i].getName().equals(fileName))
                return true;
        }
        return false;
    }

    public static void updateBadgeCount(Context context, int count) {
        ShortcutBadger.applyCount(context, count);
    }

    public static void bindClearButton(final Context context, final EditText editText, final ImageView clearButton, final boolean focusOnClear) {

        // Sets the starting visibility, because the listener only fires on later changes.
        clearButton.setVisibility(editText.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearButton.setVisibility(editText.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged, which hides the button again.
                editText.setText("");
                if (focusOnClear) {
                    editText.requestFocus();
                    // Focus is requested first, since the keyboard is shown for the focused field.
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    /**
     * Copies in 1 KB chunks. A failure closes both files and reaches the caller.
     */
    public static void copyFile(File from, File to) throws IOException {
        try (InputStream is = new FileInputStream(from);
             OutputStream os = new FileOutputStream(to)) {
            byte[] buff = new byte[1024];
            int length;
            while ((length = is.read(buff)) > 0) {
                os.write(buff, 0, length);
            }
        }
    }

    /**
     * Closes both streams after copying, or after a failure, which reaches the caller; callers
     * must not use them afterwards.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        // The resources alias the arguments, so the streams passed in are closed on exit even
        // though the loop uses them directly.
        try (InputStream in = is; OutputStream out = os) {
            byte[] buff = new byte[1024];
            int length;
            while ((length = is.read(buff)) > 0) {
                os.write(buff, 0, length);
            }
        }
    }

    /**
     * For ["a", "b", "c"] and "," the result is "a,b,c"; an empty list gives "".
     */
    public static String joinStrings(ArrayList<String> alist, String sep) {
        StringBuilder sb = new StringBuilder();
        if (alist.size() > 0) {
            for (int i = 0; i < alist.size(); i++) {
                sb.append(alist.get(i));
                if (i != alist.size() - 1)
                    sb.append(sep);
            }
        }
        return sb.toString();
    }

    public static ArrayList<String> splitToList(String csvtext, String sep) {
        // Splitting "" would give one empty element, so empty input returns an empty list instead.
        // The separator is a regular expression for String.split, and trailing empty items are
        // dropped.
        if (csvtext.isEmpty())
            return new ArrayList<String>();
        else
            return new ArrayList<String>(Arrays.asList(csvtext.split(sep)));
    }

    public static class DocPreview {
        public DocPreview() {
            icon = null;
            title = "";
        }

        public Drawable icon;
        public String title;
    }

    // Builds the viewer icon and decoded title for a stored document file.
    public static DocPreview buildDocPreview(final Context context, final String fileName) {
        // Both fields are always filled: the title with the decoded name, and the icon with either
        // the resolved viewer's icon or a grey-tinted generic document icon.
        DocPreview docPreview = new DocPreview();

        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String extension = getFileExtension(fileName).toLowerCase();
        String decodedFileName = extractEncodedName(fileName);
        // An extension with no known MIME type skips the viewer lookup and takes the generic icon.
        String type = mime.getMimeTypeFromExtension(extension);
        if (type == null) {
            docPreview.icon = context.getResources().getDrawable(R.drawable.doc_file_big);
            docPreview.icon.setColorFilter(context.getResources().getColor(R.color.md_grey_700), PorterDuff.Mode.SRC_IN);
            docPreview.title = decodedFileName;
            return docPreview;
        }
        // The content URI is built only so that resolveActivity can pick a matching viewer; the
        // intent is not started here.
        viewIntent.setDataAndType(Uri.parse("content://fileProvider.app.example/my_docs/" + fileName), type);
        viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        viewIntent.addCategory(Intent.CATEGORY_DEFAULT);

        final PackageManager pm = context.getPackageManager();
        // null when no suitable file viewer exists on the device to view the doc.
        ResolveInfo info = pm.resolveActivity(viewIntent, 0);
        if (info != null) {
            docPreview.icon = info.loadIcon(pm);
        }
        else {
            docPreview.icon = context.getResources().getDrawable(R.drawable.doc_file_big);
            docPreview.icon.setColorFilter(context.getResources().getColor(R.color.md_grey_700), PorterDuff.Mode.SRC_IN);
        }

        docPreview.title = decodedFileName;
        return docPreview;
    }

    public static String getFileName(String filePath) {
        return new File(filePath).getName();
    }

    // location of app audio files
    public static File getAudioDir(Context context) {
        File storageDir = context.getFilesDir();
        // The files directory already exists, so a single-level mkdir is enough here.
        File file = new File(storageDir.getPath() + "/Audio");
        if (!file.exists())
            file.mkdir();
        return file;
    }

    public static File[] listAudioFiles(Context context) {
        File dir = getAudioDir(context);
        dir.mkdirs();
        return dir.listFiles();
    }

    public static File newAudioFile(Context context) {
        // A long plus a String concatenates, so the hashed text is the millisecond timestamp
        // followed by the random suffix. The hex result has 32 characters, or is empty if hashing
        // fails, which leaves just ".aac".
        String filename = hashString(String.valueOf(System.currentTimeMillis() + randomSuffix()), "MD5");
        filename += ".aac";
        Log.i("ANotifier", "audio newfilename: " + filename);
        return new File(getAudioDir(context).getPath() + "/" + filename);
    }


    public static File getImageDir(Context context) {
        File storageDir = context.getFilesDir();
        File file = new File(storageDir.getPath() + "/Image");
        if (!file.exists())
            file.mkdir();
        return file;
    }

    public static File[] listImageFiles(Context context) {
        File dir = getImageDir(context);
        dir.mkdirs();
        return dir.listFiles();
    }

    public static File newImageFile(Context context) {
        // Named the same way as audio files, with a ".jpg" extension.
        String filename = hashString(String.valueOf(System.currentTimeMillis() + randomSuffix()), "MD5");
        filename += ".jpg";
        Log.i("ANotifier", "image newfilename: " + filename);
        return new File(getImageDir(context).getPath() + "/" + filename);
    }

    public static void saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);
        try (FileOutputStream os = new FileOutputStream(file)) {
            // Always writes JPEG at quality 95, whatever extension the path has.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, os);
        }
        catch (Exception e) {
            e.printStackTrace();
            // A part-written file would later be read as a whole thumbnail.
            file.delete();
        }
    }

    // scales to the given width, keeping the aspect ratio
    private static Bitmap scaleToWidth(Bitmap bitmap, int width) {
        double height = bitmap.getHeight();
        double srcWidth = bitmap.getWidth();
        // A 1024 by 768 bitmap scaled to width 128 gets height round(128 * 0.75) = 96.
        return Bitmap.createScaledBitmap(bitmap, width, (int) Math.round(width * (height / srcWidth)), true);
    }

    // cached thumbnail of the image, recreated when missing or narrower than width
    public static Bitmap loadThumbnail(Context context, String imagePath, int width) {
        // The cached copy is reused when its width is at least the requested width. Otherwise the
        // full image is decoded, scaled and saved over the cache. If the source cannot be decoded,
        // any narrower cached copy is returned, or null when there is none.
        String thumbPath = getThumbnailPath(context, imagePath);
        Bitmap thumb = null;
        if (new File(thumbPath).exists())
            thumb = BitmapFactory.decodeFile(thumbPath);
        if (thumb == null || thumb.getWidth() < width) {
            Bitmap source = BitmapFactory.decodeFile(imagePath);
            if (source != null) {
                thumb = scaleToWidth(source, width);
                saveBitmap(thumb, thumbPath);
            }
        }
        return thumb;
    }

    public static String getThumbnailPath(Context context, String imagePath) {
        String name = new File(imagePath).getName();
        // Concatenating the File gives its path. Images with the same name in different folders
        // therefore share one thumbnail.
        return getThumbsDir(context) + "/" + name;
    }

    public static File getThumbsDir(Context context) {
        File storageDir = context.getFilesDir();
        File file = new File(storageDir.getPath() + "/Thumbs");
        // Called even when the folder already exists; mkdir then just returns false.
        file.mkdir();
        return file;
    }

    public static File newDocFile(Context context, String origFileName) {
        String filename = hashString(String.valueOf(System.currentTimeMillis() + randomSuffix()), "MD5");
        // The result looks like "doc_" + 32 hex digits + "-" + encoded original name, with no
        // extension, which is the layout extractEncodedName expects.
        filename = "doc_" + filename + "-" + encodeBase64(origFileName);
        return new File(getDocsDir(context).getPath() + "/" + filename);
    }

    public static File getDocsDir(Context context) {
        File storageDir = context.getFilesDir();
        File file = new File(storageDir.getPath() + "/Docs");
        if (!file.exists())
            file.mkdir();
        return file;
    }

    public static File[] listDocFiles(Context context) {
        File dir = getDocsDir(context);
        dir.mkdirs();
        return dir.listFiles();
    }

    public static String getNoteTitle(Context context, Reminder reminder) {
        String title;
        // Checked in order audio, image, documents, so a note with both audio and an image is
        // titled as an audio note.
        if (!reminder.audioName.isEmpty())
            title = context.getString(R.string.new_audio_note);
        else if (!reminder.imageName.isEmpty())
            title = context.getString(R.string.new_photo_note);
        else if (!reminder.docNames.isEmpty())
            title = context.getString(R.string.new_doc_note);
        else
            title = context.getString(R.string.new_text_note);
        return title;
    }

    public static void slideButtonIn(FloatingActionButton button) {
        ViewPropertyAnimator animator = button.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2.f));
        animator.start();
    }

    public static void slideButtonOut(Context context, FloatingActionButton button) {
        // Moves the button down by its own height plus 60 dp, so it ends fully below its resting
        // place; slideButtonIn returns it to 0.
        ViewPropertyAnimator animator = button.animate().translationY(button.getHeight() + dpToPx(context, 60)).setInterpolator(new AccelerateInterpolator(2.f));
        animator.start();
    }

    public static int dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // The cast truncates: 60 dp at density 2.625 is 157.5, which becomes 157 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    private static String toHex(final byte[] bytes) {
        final StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Adding 0x100 forces three hex digits, and dropping the first keeps a leading zero:
            // byte 0x0A becomes "10a", then "0a".
            final String hex = Integer.toString((0xff & bytes[i]) + 0x100, 16).substring(1);
            hexString.append(hex);
        }
        return hexString.toString();
    }

    // hex hash of the string with the given algorithm, e.g. "MD5"; "" on failure
    public static String hashString(final String message, final String algorithm) {
        try {
            final MessageDigest digest = MessageDigest.getInstance(algorithm);
            final byte[] bytes = digest.digest(message.getBytes("UTF-8"));
            return toHex(bytes);
        }
        catch (Exception e) {
            return "";
        }
    }

    // Random string of 0 to 7 characters.
    public static String randomSuffix() {
        Random random = new Random();
        StringBuilder stringBuilder = new StringBuilder();
        // Length 0 is possible, and then the hash input is only the timestamp.
        int length = random.nextInt(8);
        for (int i = 0; i < length; i++) {
            // nextInt(96) + 32 covers codes 32 through 127 inclusive.
            char ch = (char) (random.nextInt(32 + 64) + 32); // chars 32 to 127
            stringBuilder.append(ch);
        }
        return stringBuilder.toString();
    }

    public static void requestAudioPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, requestCodeRecordAudio);
    }

    public static void requestAudioPermissionAlt(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, requestCodeRecordAudioAlt);
    }

    public static void requestStoragePermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCodeWriteStorage);
    }

    public static void requestStoragePermissionWithCode(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    // returns true if Audio permission was granted.
    public static boolean hasAudioPermission(Context context) {
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Performs the same RECORD_AUDIO check as hasAudioPermission.
     */
    public static boolean hasRecordAudioPermission(Context context) {
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
    }

    // returns true if data storage permission was granted.
    public static boolean hasStoragePermission(Context context) {
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }
}
