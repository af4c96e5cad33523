/*
 * Shows the "message" extra as scrollable text, and closes the screen at once when that text is
 * empty.
 */
package com.belrodex.reminder.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.belrodex.anotifier.R;

public class ViewTextActivity extends Activity {

    private TextView textView;
    private String message = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_text);

        textView = findViewById(R.id.target_text);
        // Lets the TextView scroll long text by itself, without a ScrollView around it.
        textView.setMovementMethod(new ScrollingMovementMethod());

        // Intent
        message = getIntent().getStringExtra("message");
        if (!message.isEmpty()) {
            textView.setText(message);
        } else {
            finish();
        }
    }

}
