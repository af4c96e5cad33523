/*
 * Provides the screen for adding a dated contact event or for editing the shared selectedEntry,
 * and writes the result to the contacts store. onCreate wires the views, fills them from
 * selectedEntry in edit mode, and attaches the listeners; touching the date field opens a date
 * picker built by onCreateDialog, whose callback writes the chosen date back as text. The date is
 * kept in the text field as "dd MMMM yyyy", or as "dd MMMM" when the unknown-year box is ticked,
 * and every reader parses it back with the pattern that matches the box. On OK the fields are
 * validated, copied into selectedEntry and sent through ContactsWriter, then the activity finishes
 * with RESULT_OK.
 */
package com.belrodex.reminder.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.belrodex.anotifier.R;
import com.google.android.material.textfield.TextInputLayout;

import app.adapter.FilterableStringAdapter;
import app.data.ContactsRepository;
import app.data.ContactsWriter;
import app.model.Event;
import app.util.AppFileUtil;
import app.util.CalendarDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static app.util.AppFileUtil.addingNewEvent;
import static app.util.AppFileUtil.selectedEntry;

public class AddEventActivity extends AppCompatActivity {
    private AutoCompleteTextView nameInput;
    private TextInputLayout nameLayout;
    private EditText dateInput;
    private TextInputLayout dateLayout;
    private CheckBox unknownYearSwitch;
    private ImageView clearNameButton;
    private ImageView clearDateButton;
    private ImageView clearTypeLabelButton;

    /**
     * Id passed to removeDialog and showDialog and matched in onCreateDialog; any other id falls
     * through to the superclass.
     */
    private int dateDialogId = 1;
    /**
     * Replaced in onCreate by the names ContactsRepository returns, which feed the name suggestion
     * adapter.
     */
    private List<String> names = new ArrayList<>();
    /**
     * Type captions in drop-down order; index 0, the birthday type, is what a new event starts
     * with.
     */
    private List<String> options = new ArrayList<>();

    private AutoCompleteTextView typeInput;
    private EditText typeLabelInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_birthday);
        // The addingNewEvent flag selects the mode. When true, a new contact and event are added; when
        // false, the shared selectedEntry is edited.
        setTitle(addingNewEvent ? getString(R.string.title_add_event) : getString(R.string.title_edit_event));

        //get objects
        nameInput = findViewById(R.id.name);
        typeInput = findViewById(R.id.type);
        typeLabelInput = findViewById(R.id.type_label);
        dateInput = findViewById(R.id.date);
        unknownYearSwitch = findViewById(R.id.switch_unknown);
        clearNameButton = findViewById(R.id.clearButton1);
        clearDateButton = findViewById(R.id.clearButton2);
        clearTypeLabelButton = findViewById(R.id.clearButton_type_label);
        nameLayout = findViewById(R.id.name_til);
        dateLayout = findViewById(R.id.date_til);
        final Button okButton = findViewById(R.id.ok_button);

        // Edit mode pre-fills the name and date; an entry without a date shows an empty date
        // field, so pressing OK flags it until a date is picked.
        if (!addingNewEvent) {
            nameInput.setText(selectedEntry.person.name);
            if(selectedEntry.hasDate) {
                // The display pattern follows the entry's unknownYear flag, the same flag the box
                // below is set from, so later parsing uses the matching pattern.
                dateInput.setText(selectedEntry.unknownYear ? selectedEntry.date.formatWithPattern("dd MMMM") : selectedEntry.date.formatWithPattern("dd MMMM yyyy"));
            } else {
                dateInput.setText("");
            }
        } else {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 300);
        }

        // Set before the listener is attached, so this initial state does not trigger a rewrite of
        // the date text.
        unknownYearSwitch.setChecked(selectedEntry.unknownYear);

        unknownYearSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Converts the date text between the two display formats when the box is toggled.
                int year;
                CalendarDate date = new CalendarDate();
                if (!dateInput.getText().toString().isEmpty()) {
                    if (isChecked) {
                        // Ticking: the text still carries a year, so it is parsed with the full
                        // pattern and reformatted without the year, e.g. "05 March 1990" becomes
                        // "05 March".
                        date.parseWithPattern(dateInput.getText().toString(), "dd MMMM yyyy");
                    } else {
                        // Unticking: the short text has no year, so the year a fresh CalendarDate
                        // holds is saved, the day and month are parsed, and that year is put back
                        // with set(Calendar.YEAR).
                        year = date.getYear();
                        date.parseWithPattern(dateInput.getText().toString(), "dd MMMM");
                        date.set(Calendar.YEAR, year);
                    }
                }
                // With empty text nothing is parsed, so the fresh CalendarDate itself is formatted
                // and the field gets filled in.
                dateInput.setText(isChecked ? date.formatWithPattern("dd MMMM") : date.formatWithPattern("dd MMMM yyyy"));
            }
        });

        //set touch lister to date
        dateInput.setOnTouchListener(dateTouchListener);

        //create listener for button
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are checked before returning so that both errors can show at once.
                boolean isValid = true;

                if (nameInput.getText().toString().trim().isEmpty()) {
                    isValid = false;
                    nameLayout.setError(getString(R.string.incorrect_name));
                    nameLayout.setErrorEnabled(true);
                } else {
                    nameLayout.setError("");
                    nameLayout.setErrorEnabled(false);
                }

                if (dateInput.getText().toString().trim().isEmpty()) {
                    isValid = false;
                    dateLayout.setError(getString(R.string.incorrect_date));
                    dateLayout.setErrorEnabled(true);
                } else {
                    dateLayout.setError("");
                    dateLayout.setErrorEnabled(false);
                }

                // Nothing in selectedEntry is touched until both fields pass.
                if (!isValid) return;

                // Kept before the name is overwritten so edit mode can tell whether a rename must
                // be written.
                String lastName = selectedEntry.person.name;

                selectedEntry.person.name = nameInput.getText().toString().trim();
                // The pattern must follow the box, because the text was written in that same
                // format.
                if (unknownYearSwitch.isChecked()) {
                    selectedEntry.date.parseWithPattern(dateInput.getText().toString(), "dd MMMM");
                } else {
                    selectedEntry.date.parseWithPattern(dateInput.getText().toString(), "dd MMMM yyyy");
                }
                selectedEntry.unknownYear = unknownYearSwitch.isChecked();
                // Storage form of the date: 5 March 1990 becomes "1990-03-05", or "--03-05" when
                // the year is unknown.
                String date = selectedEntry.unknownYear ? selectedEntry.date.formatWithPattern("--MM-dd") : selectedEntry.date.formatWithPattern("yyyy-MM-dd");
                selectedEntry.type = Event.EventType.fromName(typeInput.getText().toString());
                // Only the custom type keeps a label; every other type stores an empty string.
                selectedEntry.label = selectedEntry.type == Event.EventType.CUSTOM ? typeLabelInput.getText().toString() : "";

                if (addingNewEvent) {
                    // Add mode reuses a contact with the same name; -1 means none was found and a
                    // new contact is inserted.
                    long contactId = ContactsWriter.findContactId(getContentResolver(), selectedEntry.person.name);
                    if (contactId == -1) {
                        //no contact with this name yet, create one
                        contactId = ContactsWriter.insertContact(getContentResolver(), selectedEntry.person.name);
                    }
                    // The event is only inserted under a positive contact id; a non-positive id
                    // returned by insertEvent leaves eventId at 0.
                    if (contactId > 0 && !date.isEmpty()) {
                        //insert the event for the contact
                        long id = ContactsWriter.insertEvent(getContentResolver(), contactId, date,
                                String.valueOf(selectedEntry.type.ordinal()), selectedEntry.label, false);
                        if (id > 0) {
                            selectedEntry.eventId = id;
                        } else {
                            selectedEntry.eventId = 0;
                        }
                    }
                    // hasDate and person.id are set even when the insert above was skipped.
                    selectedEntry.hasDate = true;
                    selectedEntry.person.id = contactId;
                } else {
                    //check if contact name modified and update it
                    if (!lastName.equals(selectedEntry.person.name)) {
                        ContactsWriter.updateContactName(getContentResolver(), selectedEntry.person.id, selectedEntry.person.name);
                    }

                    // An entry that already had a date has its event row updated by eventId; one
                    // without a date gets a new row under person.id and is then marked as dated.
                    if (selectedEntry.hasDate) {
                        ContactsWriter.updateEvent(getContentResolver(), selectedEntry.eventId, date, String.valueOf(selectedEntry.type.ordinal()), selectedEntry.label);
                    } else {
                        //if it was unselected, need to add an entry
                        long id = ContactsWriter.insertEvent(getContentResolver(), selectedEntry.person.id, date,
                                String.valueOf(selectedEntry.type.ordinal()), selectedEntry.label, true);
                        if (id > 0) {
                            selectedEntry.eventId = id;
                        } else {
                            selectedEntry.eventId = 0;
                        }
                        selectedEntry.hasDate = true;
                    }
                }

                //return result_ok
                Intent returnIntent = new Intent();
                // The edited selectedEntry stays in the shared field after finish.
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });

        // Each clear icon is bound to its field through AppFileUtil.bindClearButton; the date
        // field alone is passed false.
        AppFileUtil.bindClearButton(this, nameInput, clearNameButton, true);
        AppFileUtil.bindClearButton(this, dateInput, clearDateButton, false);
        AppFileUtil.bindClearButton(this, typeLabelInput, clearTypeLabelButton, true);

        // Contacts are loaded first, so getContactNames reads the freshly loaded list for the
        // suggestions.
        ContactsRepository.getInstance().loadContacts(this);
        names = ContactsRepository.getInstance().getContactNames();
        FilterableStringAdapter adapter = new FilterableStringAdapter(this, names);
        nameInput.setAdapter(adapter);

        nameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closes the suggestion list once a name has been picked.
                nameInput.dismissDropDown();
            }
        });

        // Captions come from toString, the same form compared against in the type listener and
        // read back by fromName on OK.
        options.add(Event.EventType.BIRTHDAY.toString());
        options.add(Event.EventType.ANNIVERSARY.toString());
        options.add(Event.EventType.CUSTOM.toString());

        ArrayAdapter<String> optionsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, options);
        typeInput.setAdapter(optionsAdapter);

        // Opens the type list on each tap release; returning false lets the field go on handling
        // the touch as usual.
        typeInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                    ((AutoCompleteTextView)v).showDropDown();
                }
                return false;
            }
        });
        typeInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                typeInput.dismissDropDown();
                int visibility = View.GONE;
                // Selecting the custom type shows the label field; any other type hides both the
                // label field and its clear icon.
                if (typeInput.getText().toString().equals(Event.EventType.CUSTOM.toString())) {
                    visibility = View.VISIBLE;
                    typeLabelInput.setVisibility(visibility);
                    // With an empty label, the early return leaves the clear icon's visibility as
                    // it was.
                    if (typeLabelInput.getText().toString().isEmpty()) {
                        return;
                    }
                } else {
                    typeLabelInput.setVisibility(visibility);
                }
                clearTypeLabelButton.setVisibility(visibility);
            }
        });
        if (addingNewEvent) {
            // Passing false sets the caption without filtering, so the list does not pop open.
            typeInput.setText(options.get(0), false);
            typeLabelInput.setVisibility(View.GONE);
            clearTypeLabelButton.setVisibility(View.GONE);
            // Posted 300 ms later, so focus and the keyboard request run after onCreate has
            // returned.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nameInput.requestFocus();
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 300);
        } else {
            // Edit mode restores the stored type, and for the custom type its label; the clear
            // icon only shows when the label has text.
            typeInput.setText(selectedEntry.type.toString(), false);
            if (typeInput.getText().toString().equals(Event.EventType.CUSTOM.toString())) {
                typeLabelInput.setText(selectedEntry.label);
                typeLabelInput.setVisibility(View.VISIBLE);
                if (!typeLabelInput.getText().toString().isEmpty()) {
                    clearTypeLabelButton.setVisibility(View.VISIBLE);
                }
            } else {
                typeLabelInput.setVisibility(View.GONE);
                clearTypeLabelButton.setVisibility(View.GONE);
            }
        }
    }


    private View.OnTouchListener dateTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                // Only reacts to the date field on a tap release; returning false leaves the touch
                // to the field's own handling.
                if (v.getId() == R.id.date) {
                    if (!dateInput.getText().toString().isEmpty()) {
                        CalendarDate date = new CalendarDate();
                        if(unknownYearSwitch.isChecked()) {
                            date.parseWithPattern(dateInput.getText().toString(), "dd MMMM");
                        } else {
                            date.parseWithPattern(dateInput.getText().toString(), "dd MMMM yyyy");
                        }
                    }
                    // Removing the cached dialog makes showDialog call onCreateDialog again, so
                    // the picker opens on the current text rather than on an earlier value.
                    removeDialog(dateDialogId);
                    showDialog(dateDialogId);
                }
            }
            return false;
        }
    };

    DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    // Builds the date from the picker's year, month and day and writes it back in
                    // the format the box calls for, dropping the year when it is unknown.
                    CalendarDate date = new CalendarDate();
                    date.set(year, monthOfYear, dayOfMonth);
                    dateInput.setText(unknownYearSwitch.isChecked() ? date.formatWithPattern("dd MMMM") : date.formatWithPattern("dd MMMM yyyy"));
                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard that touching the date field may have brought up.
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            };

    @Override
    protected Dialog onCreateDialog(int id) {
        // Starts the picker from the date in the text field, or from a fresh CalendarDate when the
        // field is empty.
        if (id == dateDialogId) {
            int year;
            int monthOfYear;
            int dayOfMonth;
            CalendarDate calendar = new CalendarDate();
            if (!dateInput.getText().toString().isEmpty()) {
                if (unknownYearSwitch.isChecked()) {
                    // The short text has no year, so the fresh CalendarDate's year is saved and
                    // restored after parsing, as in the box listener.
                    year = calendar.getYear();
                    calendar.parseWithPattern(dateInput.getText().toString(), "dd MMMM");
                    calendar.set(Calendar.YEAR, year);
                } else {
                    calendar.parseWithPattern(dateInput.getText().toString(), "dd MMMM yyyy");
                }
            }
            year = calendar.getYear();
            monthOfYear = calendar.getMonth();
            dayOfMonth = calendar.getDay();

            // The month value is passed from CalendarDate to the picker as is, and onDateSet hands
            // the picker's month back to CalendarDate.set the same way.
            return new DatePickerDialog(this, dateSetListener, year, monthOfYear, dayOfMonth);
        }
        return super.onCreateDialog(id);
    }
}
