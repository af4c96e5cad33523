/*
 * Lets the user pick a date and then a time through a date dialog followed by a 24-hour time
 * dialog, and writes the result as text into either an EditText or a PlanOption's label. In
 * EditText mode a tap opens the pickers; in PlanOption mode the caller must call showDatePicker.
 * The year, month, day, hour and minute live in fields that all the listeners share, and
 * showDatePicker seeds them from the existing text or the current time. A confirmed time is
 * checked in timeSetListener, then applyTime writes the text and runs onDoneCallback; a rejected
 * or cancelled time reopens the date picker.
 */
package app.dialog;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import app.util.CalendarDate;
import app.util.DateTimeUtil;
import app.util.EventDateTime;

import com.belrodex.anotifier.R;

import java.util.GregorianCalendar;

/**
 * Date and time picker - EditText input + Plan option
 */
public class DateTimePicker {

	private Context context;
	private EditText input;
	/**
	 * Set only by the time picker's dismiss listener when it reopens the date picker;
	 * showDatePicker clears it on each open.
	 */
	private boolean cancelled = false;
	/**
	 * True once a time passes the checks; the time picker's dismiss listener reads it to tell an
	 * accepted time from one that must be picked again.
	 */
	private boolean timeSet = false;
	/**
	 * While true, cancelling the date picker does not run onCancelCallback. In EditText mode a
	 * tap sets it before the picker opens; each cancel clears it, so a picker opened by code
	 * (the checkbox) always reports its cancel.
	 */
	private boolean skipCancelCallback = false;
	/**
	 * True while a time picker opened from onDateSet is active; onDateSet ignores calls during
	 * that time, so one pick opens one time picker.
	 */
	private boolean dateChanging = false;

	private int year = 0;
	private int month = 0;
	private int day = 0;
	private int hour = 0;
	private int minute = 0;
	/**
	 * Latest time picker, kept so that cancelling the date picker can dismiss it if it is still
	 * showing.
	 */
	private TimePickerDialog tp;

	/**
	 * Upper bound in epoch milliseconds; zero or less means no upper limit, both for the date
	 * picker range and for the PlanOption time check.
	 */
	private long maxMillis;
	private DelayedReminderDialog.PlanOption pickerTarget;

	Runnable onCancelCallback;// called when the date picker dialog is cancelled
	Runnable onDoneCallback;// called when user selects the time and clicks "Ok" button

	public DateTimePicker(Context context, long maxMillis, EditText input, Runnable onCancelCallback, Runnable onDoneCallback) {
		this.context = context;
		this.input = input;
		this.onCancelCallback = onCancelCallback;
		this.onDoneCallback = onDoneCallback;
		this.maxMillis = maxMillis;

		GregorianCalendar calNow = CalendarDate.create();

		year = calNow.get(GregorianCalendar.YEAR);
		month = calNow.get(GregorianCalendar.MONTH);
		day = calNow.get(GregorianCalendar.DAY_OF_MONTH);
		hour = calNow.get(GregorianCalendar.HOUR_OF_DAY);
		minute = calNow.get(GregorianCalendar.MINUTE);

		this.input.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Acting only on ACTION_UP opens one picker per tap; returning false lets the
				// EditText still handle the touch itself.
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					skipCancelCallback = true;
					showDatePicker();
				}
				return false;
			}
		});
	}

	/**
	 * No touch listener is attached in this mode.
	 */
	public DateTimePicker(Context context, long maxMillis, DelayedReminderDialog.PlanOption pickerTarget, Runnable onCancelCallback, Runnable onDoneCallback) {
		this.context = context;
		this.pickerTarget = pickerTarget;
		this.onCancelCallback = onCancelCallback;
		this.onDoneCallback = onDoneCallback;
		this.maxMillis = maxMillis;

		GregorianCalendar calNow = CalendarDate.create();

		year = calNow.get(GregorianCalendar.YEAR);
		month = calNow.get(GregorianCalendar.MONTH);
		day = calNow.get(GregorianCalendar.DAY_OF_MONTH);
		hour = calNow.get(GregorianCalendar.HOUR_OF_DAY);
		minute = calNow.get(GregorianCalendar.MINUTE);
	}

	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int selectedYear, int monthOfYear, int dayOfMonth) {
			if (!dateChanging) {
				showTimePicker(selectedYear, monthOfYear, dayOfMonth);
			}
		}
	};

	// Time was selected and confirmed using Ok
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
			boolean rejected = false;
			CalendarDate calMax = new CalendarDate();
			calMax.setTimeInMillis(maxMillis);

			CalendarDate calNow = new CalendarDate();
			calNow.setTimeInMillis(System.currentTimeMillis());
			calNow.formatDateTime();

			calMax.formatDateTime();
			// EditText mode rejects only a time on today's date at or before the current minute:
			// at 14:30, picking 14:30 today is rejected and 14:31 is accepted.
			if (input != null) {
				if (calNow.getYear() == year && calNow.getMonth() == month && calNow.getDay() == day  &&
						(selectedHour < calNow.getHour() ||
								selectedHour == calNow.getHour() && selectedMinute <= calNow.getMinute())) {
					rejected = true;
				}
			} else if (pickerTarget != null) {
				// When a maximum is set, a time on the maximum's day at or after its hour and
				// minute is also rejected: with a maximum at 18:00, 17:59 passes and 18:00 is
				// rejected.
				if (maxMillis > 0 && calMax.getYear() == year && calMax.getMonth() == month && calMax.getDay() == day  &&
						(selectedHour > calMax.getHour() ||
								selectedHour == calMax.getHour() && selectedMinute >= calMax.getMinute())) {
					rejected = true;
				}

				if (calNow.getYear() == year && calNow.getMonth() == month && calNow.getDay() == day  &&
						(selectedHour < calNow.getHour() ||
								selectedHour == calNow.getHour() && selectedMinute <= calNow.getMinute())) {
					rejected = true;
				}
			}


			// A rejected time leaves timeSet false, so the time picker's dismiss listener reopens
			// the date picker for another try.
			if (rejected) {
				Toast.makeText(context, R.string.incorrect_time, Toast.LENGTH_LONG).show();
			} else {
				timeSet = true;
				applyTime(selectedHour, selectedMinute);
			}
		}
	};

	/**
	 * Writes the picked moment as the long date, three spaces and hour:minute. showDatePicker
	 * later parses this same text back with parseDateTimeWithPrefix, so the two formats must stay
	 * in step.
	 */
	private void applyTime(int selectedHour, int selectedMinute) {
		this.hour = selectedHour;
		this.minute = selectedMinute;
		CalendarDate calSelected = CalendarDate.create();
		calSelected.set(year, month, day, hour, minute);
		if (input != null) {
			input.setText(calSelected.formatLongDate(context) + "   " + DateTimeUtil.toHourMinute(calSelected.formatTime()));
		} else if (pickerTarget != null) {
			pickerTarget.label = calSelected.formatLongDate(context) + "   " + DateTimeUtil.toHourMinute(calSelected.formatTime());
		}
		if (onDoneCallback != null) {
			onDoneCallback.run();
		}
	}


	/**
	 * Stores the chosen date, then opens the time picker preset to the stored hour and minute,
	 * which come from the earlier text or the current time.
	 */
	private void showTimePicker(int y, int m, int d) {
		dateChanging = true;
		year = y;
		month = m;
		day = d;
		CalendarDate curCalendar = CalendarDate.create();
		curCalendar.set(year, month, day, hour, minute);

		tp = new TimePickerDialog(this.context, this.timeSetListener, this.hour, this.minute, true);

		tp.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancel is always followed by dismiss, and the dismiss listener reopens the date
				// picker, so it is reopened once.
				dateChanging = false;
			}

		});

		tp.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// After an accepted time nothing is reopened; after a rejected time or a cancel,
				// the date picker opens again and starts from the stored text.
				if (timeSet || cancelled) {
					dateChanging = false;
				} else {
					dateChanging = false;
					cancelled = true;
					showDatePicker();
				}
			}
		});

		tp.show();
	}

	public void showDatePicker() {
		// Both flags are reset so that the next time picker's dismiss listener sees only what
		// happens in this round.
		cancelled = false;
		timeSet = false;

		// Seeds the pickers from the current text when there is any, so a reopened picker
		// continues from the last accepted value; otherwise it starts from now.
		if (input != null && !input.getText().toString().trim().isEmpty()) {
			EventDateTime parsed = new EventDateTime();
			parsed.parseDateTimeWithPrefix(input.getText().toString());
			this.year = parsed.year;
			this.month = parsed.month;
			this.day = parsed.day;
			this.hour = parsed.hour;
			this.minute = parsed.minute;
		} else if (pickerTarget != null && !pickerTarget.label.trim().isEmpty()) {
			EventDateTime parsed = new EventDateTime();
			parsed.parseDateTimeWithPrefix(pickerTarget.label);
			this.year = parsed.year;
			this.month = parsed.month;
			this.day = parsed.day;
			this.hour = parsed.hour;
			this.minute = parsed.minute;
		} else {
			GregorianCalendar calNow = CalendarDate.create();
			this.year = calNow.get(GregorianCalendar.YEAR);
			this.month = calNow.get(GregorianCalendar.MONTH);
			this.day = calNow.get(GregorianCalendar.DAY_OF_MONTH);
			this.hour = calNow.get(GregorianCalendar.HOUR_OF_DAY);
			this.minute = calNow.get(GregorianCalendar.MINUTE);
		}

		DatePickerDialog datePickerDialog = new DatePickerDialog(this.context, dateSetListener, year, month, day);

		try {
			// The minimum is one second past now, so today stays selectable but earlier days do
			// not. Any exception from setting the range is swallowed, and the dialog still opens.
			datePickerDialog.getDatePicker().setMinDate(new CalendarDate().getTimeInMillis() + 1000/*sec*/);
			if (maxMillis > 0) {
				// One second before maxMillis, so a maximum that falls exactly at midnight
				// excludes that day from the picker.
				datePickerDialog.getDatePicker().setMaxDate(maxMillis - 1000/*sec*/);
			}
		} catch (Exception e) {
		}

		datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				if (!skipCancelCallback) {
					onCancelCallback.run();// cancel editing
				}
				skipCancelCallback = false;

				if (tp != null && tp.isShowing()) {
					tp.dismiss();
				}
			}
		});

		datePickerDialog.show();
	}
}
