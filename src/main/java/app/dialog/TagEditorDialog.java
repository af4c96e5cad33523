/*
 * Adds a new tag or edits an existing one in a dialog with a name field and a color swatch. The
 * constructor builds the dialog, captures its OK button, wires name validation and the color
 * picker, fills the fields, shows the dialog and raises the keyboard after 300 ms. On OK a new tag
 * is added to AppFileUtil.tagList, inserted into RemindDatabase and passed to onTagCreated; an
 * edited tag is updated in the database and passed to onTagUpdated.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import app.data.RemindDatabase;
import app.editor.ColorCircleDrawable;
import app.model.Tag;
import app.util.AppFileUtil;

import com.belrodex.anotifier.R;
import com.belrodex.reminder.App;

import java.util.Random;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Dialog for adding / editing the tag
 */

public class TagEditorDialog {

	/**
	 * Receives the saved tag after OK: onTagCreated for a new one, onTagUpdated for the same
	 * instance that was passed in for editing.
	 */
	public interface TagListener {
		void onTagUpdated(Tag tag);
		void onTagCreated(Tag tag);
	}

	private EditText input;
	private Tag tag;
	/**
	 * ARGB color int; it is saved as #RRGGBB, so alpha is dropped.
	 */
	private int selectedColor = 0;
	/**
	 * Stays empty for a new tag, so the duplicate check then applies to any non-empty name.
	 */
	private String originalName = "";
	private ImageView colorView;
	private View okButton;

	public TagEditorDialog(final Context context, Tag tag, final TagListener listener) {
		MaterialDialog dialog = new MaterialDialog.Builder(context)
				.title(tag == null ? R.string.add_tag : R.string.edit_tag)
				.customView(R.layout.dialog_add_tag, true)
				.positiveText(R.string.ok)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog mDialog, DialogAction which) {
						if (TagEditorDialog.this.tag == null) {
							Tag tag = new Tag();
							tag.name = input.getText().toString().trim();
							// Masking keeps the low 24 bits, so 0xFF12AB34 is saved as "#12AB34".
							tag.color = String.format("#%06X", (0xFFFFFF & selectedColor));
							tag.enabled = true;
							// Only a new tag is registered with tagList; an edit is written to
							// the database alone.
							AppFileUtil.tagList.add(tag);
							new RemindDatabase(App.getContext()).insertTag(tag);
							listener.onTagCreated(tag);
						} else {
							TagEditorDialog.this.tag.name = input.getText().toString().trim();
							TagEditorDialog.this.tag.color =  String.format("#%06X", (0xFFFFFF & selectedColor));
							new RemindDatabase(App.getContext()).updateTag(TagEditorDialog.this.tag);
							listener.onTagUpdated(TagEditorDialog.this.tag);
						}
					}
				}).build();

		// Captured before populateFields and the text watcher run, because setOkEnabled uses it.
		okButton = dialog.getActionButton(DialogAction.POSITIVE);


		// Assigned after build; the OK callback reads this field only when clicked, and it is set
		// by then.
		this.tag = tag;
		input = dialog.findViewById(R.id.editText);
		input.setHint(R.string.tag);

		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String newName =  input.getText().toString();
				// OK is disabled for empty text. It is also disabled for a name that differs from
				// the original (trimmed, ignoring case) and that tagList already has. Changing
				// only the case of the original name stays allowed.
				if (newName.trim().equals("") ||
						(!originalName.toLowerCase().trim().equals(newName.toLowerCase().trim()) &&
								AppFileUtil.tagList.containsName(newName))
				) {
					setOkEnabled(false);
				} else {
					setOkEnabled(true);
				}
			}

			public void afterTextChanged(Editable s) {
			}
		});

		// Set before populateFields fills the text, so the watcher sees the original name as
		// unchanged and does not mark it as a duplicate.
		if (tag != null) {
			originalName = tag.name;
		}

		colorView = dialog.findViewById(R.id.color0);
		colorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen color comes back through colorListener.
				new ColorPickerDialog(context, selectedColor, colorListener);
			}
		});

		populateFields();
		dialog.show();

		// new Handler() binds to the calling thread's Looper; focus and the soft keyboard are
		// requested 300 ms after show.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			public void run() {
				input.requestFocus();
				InputMethodManager inputMethodManager = (InputMethodManager)
						context.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 300);
	}

	private void populateFields() {
		if (tag == null) {
			input.setText("");
			Random rnd = new Random();
			// A new tag starts with a random opaque color.
			selectedColor = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
			setOkEnabled(false);
		} else {
			input.setText(tag.name);
			// Reads back the #RRGGBB string that OK saves.
			selectedColor = Color.parseColor(tag.color);
			setOkEnabled(!tag.name.trim().isEmpty());
		}

		colorView.setImageDrawable(new ColorCircleDrawable(selectedColor));
	}

	private void setOkEnabled(boolean enabled) {
		okButton.setEnabled(enabled);
	}


	/**
	 * Picking a color never changes whether OK is enabled; only the name does.
	 */
	private ColorPickerDialog.ColorSelectedListener colorListener = new ColorPickerDialog.ColorSelectedListener() {
		@Override
		public void onColorPicked(int color) {
			selectedColor = color;
			colorView.setImageDrawable(new ColorCircleDrawable(selectedColor));
		}
	};
}
