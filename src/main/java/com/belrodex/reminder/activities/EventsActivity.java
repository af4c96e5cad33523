/*
 * Shows contact events in a list grouped under month-and-year headers, lets the user set the daily
 * reminder time and turn reminders on or off, and lets them select and delete events. loadEvents
 * is the central refresh: it checks the contacts permissions, pulls events from ContactsRepository
 * into eventList, sorts them, flattens them into rows and installs a new adapter while keeping the
 * scroll position. Selection state is split between adapter.selectionMode and the shared
 * AppFileUtil.entries list, and clearSelection resets both. Adding and editing go through
 * AddEventActivity, with AppFileUtil.selectedEntry and addingNewEvent carrying the event there and
 * onActivityResult reloading on success.
 */
package com.belrodex.reminder.activities;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrodex.anotifier.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import app.adapter.EventListAdapter;
import app.data.AlarmScheduler;
import app.data.ContactsRepository;
import app.data.ContactsWriter;
import app.model.Event;
import app.model.EventList;
import app.util.AppFileUtil;
import app.util.ReminderStorage;
import app.util2.UiUtils;
import app.util2.VibrationHelper;
import app.rows.EventRow;
import app.rows.GroupRow;
import app.rows.ListRow;
import app.listener.EventActionListener;

public class EventsActivity extends AppCompatActivity {
    private FloatingActionButton fab;
    private TextView emptyLabel;
    private List<Event> contacts;
    private RecyclerView recyclerView;
    private EventListAdapter adapter;
    private List<ListRow> rows;
    private LinearLayoutManager layoutManager;
    private boolean birthdaysOnly = false;
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult to recognise
     * the contacts request.
     */
    private int permissionRequestCode = 101;
    /**
     * loadEvents runs on every onResume, so this flag limits the permission dialog to one request
     * per activity instance; later loads without permission just show an empty list.
     */
    private boolean permissionRequested = false;

    /**
     * Private and never assigned, so it keeps its default of 0; both editor launches and the
     * result check use this same value.
     */
    private static int addEventRequestCode;
    private EventList eventList;
    private SwitchCompat enableSwitch;
    private LinearLayout timeLayout;
    private TextView timeLabel;
    private TextView selectedLabel;
    /**
     * Reminder time in 24-hour form, read from ReminderStorage in onCreate and used as the
     * picker's starting value.
     */
    private int hour = 0;
    private int minute = 0;
    /**
     * Pixels scrolled since the fab last toggled, counted only in the direction that would toggle
     * it next; see the scroll listener in onCreate.
     */
    private int scrollOffset = 0;
    private boolean fabVisible = true;

    /**
     * Pads only the minute, so 9 and 5 display as "9:05" and 14 and 30 as "14:30". The new time is
     * saved and then passed to AlarmScheduler so the reminder follows it straight away.
     */
    TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
            hour = selectedHour;
            minute = selectedMinute;
            String hourString = String.valueOf(hour);
            String minuteString = String.valueOf(minute);
            if (minuteString.length() == 1) {
                minuteString = "0" + minuteString;
            }
            timeLabel.setText(hourString + ":" + minuteString);
            ReminderStorage.setBirthdayHour(EventsActivity.this, hour);
            ReminderStorage.setBirthdayMinute(EventsActivity.this, minute);
            AlarmScheduler.getInstance().schedule(hour, minute);
        }
    };

    public void updateEmptyLabel(){
        if (eventList.events.size() > 0) {
            emptyLabel.setVisibility(View.GONE);
        } else {
            emptyLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes each selected event from the contacts provider by its eventId, then clears eventId
     * and hasDate on the in-memory object so any remaining reference to it counts as undated. The
     * selection is emptied before loadEvents rebuilds the list from the repository.
     */
    private View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            for (int i = 0; i < AppFileUtil.entries.size(); i++) {
                Event contact = AppFileUtil.entries.get(i);
                ContactsWriter.deleteEvent(getContentResolver(), contact.eventId);
                contact.eventId = 0L;
                contact.hasDate = false;
            }
            clearSelection(false);
            loadEvents();
            updateEmptyLabel();
        }
    };

    // Bubble sort: events with a date first, ordered by next occurrence; the rest by name
    private void sortEvents() {
        // Each outer pass moves the largest remaining element to the end, so the inner loop can
        // stop i places short; a pass with no swaps means the list is sorted and the loop ends.
        for (int i = 0; i < eventList.events.size() - 1; i++) {
            boolean swapped = false;
            for (int j = 0; j < eventList.events.size() - i - 1; j++) {
                Event contact1 = eventList.events.get(j);
                Event contact2 = eventList.events.get(j + 1);
                // Swaps only a pair that is strictly out of order, so equal keys keep their order.
                // Example: undated "Bob" followed by an event dated in March is swapped; a dated
                // event followed by an undated one never is.
                if ((!contact1.hasDate && contact2.hasDate)
                        || (contact1.hasDate && contact2.hasDate && contact1.getNextOccurrence().after(contact2.getNextOccurrence()))
                        || (!contact1.hasDate && !contact2.hasDate && contact1.person.name.compareToIgnoreCase(contact2.person.name) > 0)) {
                    Event temp = eventList.events.get(j);
                    eventList.events.set(j, eventList.events.get(j + 1));
                    eventList.events.set(j + 1, temp);
                    swapped = true;
                }
            }
            if (!swapped)
                break;
        }
    }

    /**
     * Pass reload=false when the caller reloads on its own afterwards, so the list is not rebuilt
     * twice.
     */
    private void clearSelection(boolean reload) {
        adapter.selectionMode = false;
        findViewById(R.id.actions_panel).setVisibility(View.GONE);
        AppFileUtil.slideButtonIn(fab);
        AppFileUtil.entries.clear();
        if (reload) {
            loadEvents();
        }
    }

    /**
     * Both READ_CONTACTS and WRITE_CONTACTS must be granted; otherwise an empty list is shown and
     * the permissions are requested, once per instance.
     */
    private void loadEvents() {
        if (ContextCompat.checkSelfPermission(EventsActivity.this, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(EventsActivity.this, android.Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            ContactsRepository.getInstance().loadContacts(EventsActivity.this);
            contacts = ContactsRepository.getInstance().getEvents(birthdaysOnly);
        } else {
            if (!permissionRequested)
                ActivityCompat.requestPermissions(EventsActivity.this, new String[]{android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS}, permissionRequestCode);
            permissionRequested = true;
            contacts = new ArrayList<>();
        }
        eventList.events.clear();
        eventList.events.addAll(contacts);
        // Sorting must come before buildRows, which places headers by comparing neighbours and
        // expects undated events last.
        sortEvents();
        buildRows();
        // A new adapter is created on every load. The layout manager's state is saved before
        // setAdapter and restored after it so the list keeps its scroll position.
        adapter = new EventListAdapter(EventsActivity.this, rows, selectionListener);
        Parcelable recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
        recyclerView.setAdapter(adapter);
        recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
        updateEmptyLabel();
    }

    /**
     * Adds a GroupRow before the first event and again wherever two neighbours differ in month or
     * year, or switch from dated to undated. Example: two events in March 2025, one in April 2025
     * and one undated give header, row, row, header, row, header, row.
     */
    public void buildRows(){
        rows.clear();
        String[] monthNames = getResources().getStringArray(R.array.months_list);
        for (int i = 0; i < eventList.events.size(); i++) {
            if (i == 0) {
                GroupRow header = new GroupRow();
                header.title = !eventList.events.get(i).hasDate ? getString(R.string.unknown_birth_header) :
                                monthNames[eventList.events.get(i).getNextOccurrence().getMonth()] +
                                " " + String.valueOf(eventList.events.get(i).getNextOccurrence().getYear());
                rows.add(header);
            }
            EventRow row = new EventRow();
            row.event = eventList.events.get(i);
            rows.add(row);

            if (i < eventList.events.size() - 1) {
                // Sorting puts every undated event after every dated one, so this switch happens
                // at most once and always opens the unknown-date group.
                if (eventList.events.get(i).hasDate != eventList.events.get(i + 1).hasDate) {
                    GroupRow header = new GroupRow();
                    header.title = getString(R.string.unknown_birth_header);
                    rows.add(header);
                } else if (eventList.events.get(i).hasDate && eventList.events.get(i + 1).hasDate) {
                    int first_year = eventList.events.get(i).getNextOccurrence().getYear();
                    int second_year = eventList.events.get(i+1).getNextOccurrence().getYear();

                    int month1 = eventList.events.get(i).getNextOccurrence().getMonth();
                    int month2 = eventList.events.get(i+1).getNextOccurrence().getMonth();
                    if (second_year != first_year || (second_year == first_year && month2 != month1)) {
                        GroupRow header = new GroupRow();
                        // The header names the month and year of the next event, because it is
                        // inserted just before it.
                        header.title = monthNames[month2] +
                                " " + String.valueOf(eventList.events.get(i + 1).getNextOccurrence().getYear());
                        rows.add(header);
                    }
                }
            }
        }
        // The "more" row appears only while the full event list is shown; once onMoreClick sets
        // birthdaysOnly it is no longer added.
        if (!birthdaysOnly && ContextCompat.checkSelfPermission(EventsActivity.this, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // A GroupRow whose type is changed to MoreButton, so the adapter draws it as a button
            // instead of a header.
            ListRow more = new GroupRow();
            more.type = ListRow.RowType.MoreButton;
            rows.add(more);
        }
    }

    private EventActionListener selectionListener = new EventActionListener() {
        @Override
        public void onMoreClick() {
            if (adapter.selectionMode) {
                clearSelection(false);
            }
            birthdaysOnly = true;
            loadEvents();
        }

        @Override
        public void disableSwipe() {

        }

        @Override
        public boolean onItemLongClick(View v) {
            if (!adapter.selectionMode) {
                adapter.selectionMode = true;
                findViewById(R.id.actions_panel).setVisibility(View.VISIBLE);
                AppFileUtil.slideButtonOut(EventsActivity.this, fab);
                Event contact = (Event) v.getTag();
                if (!AppFileUtil.entries.contains(contact)) {
                    AppFileUtil.entries.add(contact);
                    // The counter shows selected out of all loaded events, for example "1/12"
                    // followed by the localised "selected" text.
                    selectedLabel.setText(String.valueOf(AppFileUtil.entries.size()) + "/" + String.valueOf(contacts.size()) +
                            " " + getString(R.string.selected));
                    adapter.notifyDataSetChanged();
                    VibrationHelper.vibrate(EventsActivity.this, 12);
                }
                return true;
            }
            return false;
        }

        @Override
        public void enableSwipe() {

        }

        @Override
        public void onItemClick(View v) {
            Event contact = (Event) v.getTag();
            // While selecting, a tap toggles the event in or out of the shared selection;
            // otherwise it opens the editor for that event.
            if (adapter.selectionMode) {
                if (!AppFileUtil.entries.contains(contact)) {
                    AppFileUtil.entries.add(contact);
                } else {
                    AppFileUtil.entries.remove(contact);
                }
                selectedLabel.setText(String.valueOf(AppFileUtil.entries.size()) + "/" + String.valueOf(contacts.size()) +
                        " " + getString(R.string.selected));
                adapter.notifyDataSetChanged();
                VibrationHelper.vibrate(EventsActivity.this, 12);
            } else {
                AppFileUtil.selectedEntry = (Event) v.getTag();
                // addingNewEvent=false marks this as an edit of an existing event. The result handler
                // then does not add it again.
                AppFileUtil.addingNewEvent = false;
                Intent intent = new Intent(EventsActivity.this, AddEventActivity.class);
                startActivityForResult(intent, addEventRequestCode);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // addingNewEvent is true only when the editor was opened from the fab for a new event. It is
        // reset so a later edit result is not treated as new.
        if (requestCode == addEventRequestCode && resultCode == RESULT_OK) {
            if (AppFileUtil.addingNewEvent) {
                contacts.add(AppFileUtil.selectedEntry);
                AppFileUtil.addingNewEvent = false;
            }
            // Reloads after every successful return from the editor, so edits and additions both
            // rebuild the rows and headers.
            loadEvents();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_birthdays);
        Toolbar toolbar = findViewById(R.id.toolbar_events);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.events_title));
        }

        UiUtils.applyWallpaper(this);

        // The shared selection list is replaced with a new empty one on each creation; the click
        // and delete handlers all work on it.
        AppFileUtil.entries = new ArrayList<>();

        rows = new ArrayList<>();

        recyclerView = findViewById(R.id.rv);
        fab = findViewById(R.id.fab);
        emptyLabel = findViewById(R.id.empty_label);
        enableSwitch = findViewById(R.id.switch_enable);
        timeLayout = findViewById(R.id.time_layout);
        timeLabel = findViewById(R.id.time_label);
        selectedLabel = findViewById(R.id.selected_label);

        LinearLayout selectAll = findViewById(R.id.action_select_all);
        LinearLayout restore = findViewById(R.id.action_restore);
        LinearLayout delete = findViewById(R.id.action_delete);

        delete.setOnClickListener(deleteListener);

        // Only the delete action is offered on this screen.
        selectAll.setVisibility(View.GONE);
        restore.setVisibility(View.GONE);

        // The reminders switch is saved on every change, with no separate confirm step.
        enableSwitch.setChecked(ReminderStorage.isBirthdaysEnabled(this));
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ReminderStorage.setBirthdaysEnabled(EventsActivity.this, isChecked);
            }
        });

        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a 24-hour picker at the stored time; the result goes to timeSetListener.
                new TimePickerDialog(EventsActivity.this, timeSetListener, hour, minute, true).show();
            }
        });

        hour = ReminderStorage.getBirthdayHour(this);
        minute = ReminderStorage.getBirthdayMinute(this);

        String hourString = String.valueOf(hour);
        String minuteString = String.valueOf(minute);
        if (minuteString.length() == 1) {
            minuteString = "0" + minuteString;
        }
        timeLabel.setText(hourString + ":" + minuteString);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        DefaultItemAnimator animator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(animator);

        // Hides the fab after more than 25 pixels of downward scrolling while it is visible, and
        // shows it after more than 25 pixels upward. The check runs before dy is added, so with dy
        // of 10, 10 and 10 the offset reaches 30 and the fab hides on the following call. In
        // selection mode the fab stays hidden, but fabVisible still flips.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (fabVisible && scrollOffset > 25) {
                    AppFileUtil.slideButtonOut(EventsActivity.this, fab);
                    scrollOffset = 0;
                    fabVisible = false;
                } else if (!fabVisible && scrollOffset < -25) {
                    if (!adapter.selectionMode) {
                        AppFileUtil.slideButtonIn(fab);
                    }
                    scrollOffset = 0;
                    fabVisible = true;
                }

                // && binds tighter than ||, so dy is counted only when it moves toward the next
                // toggle: down while visible, up while hidden.
                if (fabVisible && dy > 0 || !fabVisible && dy < 0) {
                    scrollOffset += dy;
                }
            }
        });

        // eventList must exist before loadEvents, which is called at the end of onCreate.
        eventList = new EventList();

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the editor result as a new event and gives the editor a blank Event to
                // fill in.
                AppFileUtil.addingNewEvent = true;
                AppFileUtil.selectedEntry = new Event();
                Intent intent = new Intent(EventsActivity.this, AddEventActivity.class);
                startActivityForResult(intent, addEventRequestCode);
            }
        });

        loadEvents();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, READ_CONTACTS, is checked here; loadEvents checks both
        // permissions again and shows an empty list if either is still missing.
        if (permissions.length > 0) {
            if (requestCode == permissionRequestCode) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ContactsRepository.getInstance().loadContacts(EventsActivity.this);
                    contacts = ContactsRepository.getInstance().getEvents(birthdaysOnly);
                    loadEvents();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While selecting, back leaves selection mode and reloads instead of closing the activity.
        if (adapter.selectionMode) {
            clearSelection(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Selection is dropped before the list is queried again each time the activity comes to
        // the front.
        if (adapter.selectionMode) clearSelection(false);
        loadEvents();
    }

    public void onClickSpace(View view) {}
}
