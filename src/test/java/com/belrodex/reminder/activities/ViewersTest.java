/*
 * Robolectric tests for the document list, the "open as" chooser, the audio player, the text
 * viewer and the photo viewer screens. Each test builds a screen from an Intent carrying the
 * extras that screen reads. It then drives the screen with clicks or main-looper time and checks
 * the Intents it starts, its views, toasts or finishing state. doc creates real files through the
 * app's document storage, so the list screen receives stored names as it would in use.
 */
package com.belrodex.reminder.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrodex.anotifier.R;
import com.belrodex.reminder.TestState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import app.util.AppFileUtil;

@RunWith(RobolectricTestRunner.class)
public class ViewersTest {

    /**
     * The Robolectric application, used to build Intents, read string resources and inspect
     * started activities.
     */
    private Application context;

    @Before
    public void setUp() {
        // Shared test state is reset before the application is fetched, so each test starts from
        // the same stored data.
        TestState.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Writes the original name as the file's content so the file is not empty. Returns the stored
     * file's name, which is what the list screen receives in docPaths; doc("report.pdf") later
     * shows as the label "report.pdf".
     */
    private String doc(String originalName) throws IOException {
        File stored = AppFileUtil.newDocFile(context, originalName);
        try (FileOutputStream out = new FileOutputStream(stored)) {
            out.write(originalName.getBytes());
        }
        return stored.getName();
    }

    /**
     * Runs every task already queued on the main looper, so posted work such as list binding
     * completes before the asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Job 6: the documents list shows each document by name; a tap opens it in a viewer, an unknown type in the chooser.
    @Test
    public void documentListOpensTappedDocument() throws Exception {
        Intent intent = new Intent(context, ViewDocumentsActivity.class)
                .putExtra("docPaths", new ArrayList<>(Arrays.asList(doc("report.pdf"), doc("data.qqq"))));
        ViewDocumentsActivity screen = Robolectric.buildActivity(ViewDocumentsActivity.class, intent).setup().get();
        // Lets the RecyclerView bind and lay out its rows before child 0 is read.
        idle();
        RecyclerView list = screen.findViewById(R.id.table);
        // Rows follow the docPaths order, so row 0 is the pdf and row 1 the .qqq file.
        View pdfRow = list.getChildAt(0);
        assertEquals("report.pdf", ((TextView) pdfRow.findViewById(R.id.doc_label)).getText().toString());
        // The second document is checked by its text anywhere on screen rather than by row index.
        assertTrue(TestNotes.shows(screen.getWindow().getDecorView(), "data.qqq"));

        // A known type is expected to start a VIEW Intent with its MIME type and a content URI
        // under the app's file provider authority, and to show the row's progress view.
        pdfRow.findViewById(R.id.doc_element).performClick();
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("com.belrodex.anotifier.fileProvider", viewer.getData().getAuthority());
        assertEquals(View.VISIBLE, pdfRow.findViewById(R.id.doc_progress).getVisibility());

        // The unknown extension is expected to go to OpenDocumentAsActivity with a docPath ending
        // in the file name.
        list.getChildAt(1).findViewById(R.id.doc_element).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(OpenDocumentAsActivity.class.getName(), chooser.getComponent().getClassName());
        assertTrue(chooser.getStringExtra("docPath").endsWith("data.qqq"));

        // With no app to view it, the tap says so.
        shadowOf(context).checkActivities(true);
        // After checkActivities(true), Robolectric throws when starting an Intent that no
        // installed activity resolves. The same pdf tap therefore takes its failure branch, which
        // shows the cannot_open_file toast.
        pdfRow.findViewById(R.id.doc_element).performClick();
        assertEquals(context.getString(R.string.cannot_open_file), ShadowToast.getTextOfLatestToast());
    }

    // Given a message, the screen shows only it with OK, which closes it.
    @Test
    public void messageShowsWithOk() {
        // The message extra is a string resource id passed as an int, not the text itself.
        Intent intent = new Intent(context, ViewDocumentsActivity.class).putExtra("message", R.string.unknown_doc_type);
        ViewDocumentsActivity screen = Robolectric.buildActivity(ViewDocumentsActivity.class, intent).setup().get();

        assertTrue(TestNotes.shows(screen.getWindow().getDecorView(), context.getString(R.string.unknown_doc_type)));
        // In message mode the list is hidden entirely, not just left empty.
        assertEquals(View.GONE, screen.findViewById(R.id.table).getVisibility());
        screen.findViewById(R.id.btn_ok).performClick();
        assertTrue(screen.isFinishing());
    }

    // "Open as" hands the file on with the chosen type; when no app takes it, the message screen says so.
    @Test
    public void openAsUsesChosenTypeOrSaysNoAppCan() throws Exception {
        // The .qqq extension maps to no known type, and createNewFile leaves the file empty under
        // the external cache's docs folder.
        File copy = new File(context.getExternalCacheDir(), "docs/notes.qqq");
        copy.getParentFile().mkdirs();
        copy.createNewFile();
        Intent intent = new Intent(context, OpenDocumentAsActivity.class).putExtra("docPath", copy.getPath());
        OpenDocumentAsActivity screen = Robolectric.buildActivity(OpenDocumentAsActivity.class, intent).setup().get();

        // The text choice is expected to use text/plain whatever the file's extension.
        screen.findViewById(R.id.btn_text).performClick();
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals("text/plain", viewer.getType());
        assertEquals("com.belrodex.anotifier.fileProvider", viewer.getData().getAuthority());

        // From here unresolvable Intents fail, so the video choice cannot open. The screen then
        // starts ViewDocumentsActivity in the message mode tested in messageShowsWithOk.
        shadowOf(context).checkActivities(true);
        screen.findViewById(R.id.btn_video).performClick();
        Intent message = shadowOf(screen).getNextStartedActivity();
        assertEquals(ViewDocumentsActivity.class.getName(), message.getComponent().getClassName());
        // The -1 default makes a missing extra fail the assert instead of matching.
        assertEquals(R.string.unknown_doc_type, message.getIntExtra("message", -1));
    }

    // The player plays at once, shows its progress and length, and closes at the end.
    @Test
    public void playerPlaysAndClosesAtTheEnd() throws Exception {
        File audio = new File(AppFileUtil.getAudioDir(context), "a.aac");
        audio.createNewFile();
        // Registers a 3000 ms length for this path, so the shadow player can prepare the file and
        // report that duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        Intent intent = new Intent(context, PlayAudioActivity.class)
                .putExtra("audioPath", audio.getPath()).putExtra("message", "Song");
        PlayAudioActivity screen = Robolectric.buildActivity(PlayAudioActivity.class, intent).setup().get();

        assertEquals("Song", ((TextView) screen.findViewById(R.id.text)).getText().toString());
        // The seek bar's maximum equals the duration in milliseconds.
        assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seek_bar)).getMax());
        // After 1600 ms of playback the progress label is expected to read 1 sec, and the 3000 ms
        // length to read 3 sec.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals("1 " + context.getString(R.string.sec), ((TextView) screen.findViewById(R.id.audio_progress)).getText().toString());
        assertEquals("3 " + context.getString(R.string.sec), ((TextView) screen.findViewById(R.id.audio_duration)).getText().toString());
        assertFalse(screen.isFinishing());
        // Another 2000 ms brings playback to 3600 ms, past the 3000 ms end, so completion must
        // have finished the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(screen.isFinishing());
    }

    // The text viewer shows the text; an empty one closes it.
    @Test
    public void textViewerShowsText() {
        Activity screen = Robolectric.buildActivity(ViewTextActivity.class,
                new Intent(context, ViewTextActivity.class).putExtra("message", "Long text")).setup().get();
        assertEquals("Long text", ((TextView) screen.findViewById(R.id.target_text)).getText().toString());

        // An empty message is expected to finish the screen during setup.
        Activity empty = Robolectric.buildActivity(ViewTextActivity.class,
                new Intent(context, ViewTextActivity.class).putExtra("message", "")).setup().get();
        assertTrue(empty.isFinishing());
    }

    // The photo viewer shows the image at the given path; without a path it closes.
    @Test
    public void photoViewerShowsImage() throws Exception {
        File photo = new File(AppFileUtil.getImageDir(context), "p.png");
        // A real 40 by 20 PNG is written, so decoding it yields a BitmapDrawable.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", photo);
        Activity screen = Robolectric.buildActivity(ViewPhotoActivity.class,
                new Intent(context, ViewPhotoActivity.class).putExtra("imagePath", photo.getPath())).setup().get();
        assertTrue(((ImageView) screen.findViewById(R.id.imageview)).getDrawable() instanceof BitmapDrawable);

        // An empty imagePath is expected to finish the screen during setup.
        Activity empty = Robolectric.buildActivity(ViewPhotoActivity.class,
                new Intent(context, ViewPhotoActivity.class).putExtra("imagePath", "")).setup().get();
        assertTrue(empty.isFinishing());
    }
}
