/*
 * Asks the user which kind of file a document should be opened as, then hands it to another app.
 * onCreate turns the "docPath" extra into a FileProvider content URI, and each button sends
 * ACTION_VIEW with that URI and a fixed MIME type. If starting that intent throws,
 * ViewDocumentsActivity is opened instead with the path and an unknown-type message. The activity
 * finishes as soon as it stops, so it does not stay in the back stack after the handoff.
 */
package com.belrodex.reminder.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.content.FileProvider;

import com.belrodex.anotifier.R;

import java.io.File;

public class OpenDocumentAsActivity extends Activity {
    /**
     * Kept in a field so the fallback in openWithType can pass the path on.
     */
    String docPath;

    private void openWithType(Uri uri, String type) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, type);
            // The grant flags let the receiving app read and write through the content URI, and
            // EXCLUDE_FROM_RECENTS keeps this launch out of the recent-apps list.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(OpenDocumentAsActivity.this, ViewDocumentsActivity.class);
            // The path goes under the key "docPaths" and the message as a string resource id, not
            // as text.
            intent.putExtra("docPaths", docPath);
            intent.putExtra("message", R.string.unknown_doc_type);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_document_as);

        Button text = findViewById(R.id.btn_text);
        Button image = findViewById(R.id.btn_image);
        Button audio = findViewById(R.id.btn_audio);
        Button video = findViewById(R.id.btn_video);
        Button other = findViewById(R.id.btn_other);

        Intent intent = getIntent();
        docPath = intent.getStringExtra("docPath");

        // The "docPath" extra must be present: new File throws on a null path. The authority must
        // match the one declared for the app's FileProvider, and getUriForFile throws for a file
        // outside that provider's configured paths.
        File file = new File(docPath);
        Uri uri = FileProvider.getUriForFile(OpenDocumentAsActivity.this,
                "com.belrodex.anotifier.fileProvider", file);

        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWithType(uri, "text/plain");
            }
        });

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWithType(uri, "image/jpeg");
            }
        });

        audio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWithType(uri, "audio/aac");
            }
        });

        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWithType(uri, "video/mp4");
            }
        });

        other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWithType(uri, "application/octet-stream");
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }
}
