/*
 * Shows either a list of the document paths passed in "docPaths" or, when a "message" string
 * resource id is given, only that message with an OK button that closes the screen. The adapter
 * reports each progress bar it shows through progressListener. The activity keeps those bars and
 * hides them when it pauses or stops, and it finishes itself once it is no longer visible.
 */
package com.belrodex.reminder.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.DocumentAdapter;

import com.belrodex.anotifier.R;

import java.util.ArrayList;

public class ViewDocumentsActivity extends Activity {

    private RecyclerView documentsList;
    private TextView titleText;
    private TextView messageText;
    private Button okButton;

    private DocumentAdapter documentsAdapter;
    /**
     * Holds every bar shown through showProgressBar until hideProgressBars hides them all and
     * empties the list.
     */
    private ArrayList<ProgressBar> progressBars = new ArrayList<>();

    private MainActivity.ProgressListener progressListener = new MainActivity.ProgressListener() {

        @Override
        public void hideProgressBars() {
            for (ProgressBar progressBar : progressBars) {
                progressBar.setVisibility(android.view.View.INVISIBLE);
            }
            progressBars.clear();
        }

        @Override
        public void showProgressBar(ProgressBar progressBar) {
            progressBar.setVisibility(android.view.View.VISIBLE);
            progressBars.add(progressBar);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Intent
        ArrayList<String> intentDocPaths = getIntent().getStringArrayListExtra("docPaths");
        // A missing extra gives an empty list, so the adapter always gets a list.
        ArrayList<String> docPaths = (intentDocPaths == null) ? new ArrayList<String>() : intentDocPaths;

        setContentView(R.layout.activity_view_documents);

        documentsList = findViewById(R.id.table);
        titleText = findViewById(R.id.title);
        messageText = findViewById(R.id.message);
        okButton = findViewById(R.id.btn_ok);

        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);
        documentsList.setLayoutManager(mLinearLayoutManager);

        documentsAdapter = new DocumentAdapter(this, docPaths, progressListener);
        documentsList.setAdapter(documentsAdapter);

        // -1 means that no message was passed. A message id switches to message mode, which hides
        // the title and the list.
        Integer messageId = getIntent().getIntExtra("message", -1);
        if (messageId != -1) {
            titleText.setVisibility(android.view.View.GONE);
            documentsList.setVisibility(android.view.View.GONE);
            messageText.setVisibility(android.view.View.VISIBLE);
            messageText.setText(messageId);

            okButton.setVisibility(android.view.View.VISIBLE);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            // List mode shows the title and leaves the document list as the layout sets it.
            titleText.setVisibility(android.view.View.VISIBLE);
            messageText.setVisibility(android.view.View.GONE);

            okButton.setVisibility(android.view.View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Hides any bars still showing when the screen loses focus.
        progressListener.hideProgressBars();
    }

    @Override
    protected void onStop() {
        super.onStop();

        progressListener.hideProgressBars();

        // The screen closes as soon as it is hidden, so coming back to the app does not return
        // here.
        finish();
    }
}
