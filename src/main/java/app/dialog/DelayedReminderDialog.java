/*
 * Runs a dialog where the user turns on a delayed main date for a reminder and adds rows of extra
 * reminder times, each either a fixed offset before the main date or a custom date. The
 * constructor builds the dialog and restores saved rows. A checkbox, a main-date picker and one
 * spinner per row all feed the shared fields targetTime, rows, availableKeys and errorViews.
 * Whenever the main date or a selection changes, updateAvailableOptions recomputes which offsets
 * still fit, and refreshRows or refreshOtherSpinners rebuild the spinner lists so that no preset
 * is chosen twice. On OK, validate turns this state into strings passed to ResultListener.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.belrodex.anotifier.R;
import com.belrodex.reminder.views.MySpinner;

import app.model.Reminder;
import app.util.CalendarDate;
import app.util.DateTimeUtil;
import app.util.EventDateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;

public class DelayedReminderDialog
{
		private CheckBox enableCheck;
		private EditText dateInput;
		private Context c;
		private MaterialDialog dialog;
		private View.OnClickListener okClickListener;
		private DelayedReminderDialog.ResultListener listener;
		private Reminder reminder;
		/**
		 * Main date in epoch millis, or -1 while the checkbox is off; updateAvailableOptions
		 * measures each offset against it.
		 */
		private long targetTime;
		private TextView errorLabel;
		/**
		 * One spinner per extra row, in display order; validate emits results in this order and
		 * buildOptions reads their selections.
		 */
		private ArrayList<MySpinner> rows;
		private LinearLayout listLayout;
		private LayoutInflater inflater;
		/**
		 * Static, so it is shared by every instance of the dialog; it is set while a date picker
		 * is open and cleared by the picker's callbacks, so a second picker is not opened over the
		 * first.
		 */
		private static boolean busy = false;
		private ItemOrderComparator orderComparator;
		private boolean newEntry;
		// A set, as one view can fail two checks and is cleared by one remove.
		private Set<Object> errorViews;
		
		/**
		 * Filled by validate: first the main date, or an empty string when disabled, then one
		 * encoded entry per row.
		 */
		private ArrayList<String> results;
		/**
		 * Preset keys whose offset still lands more than a minute in the future, plus the custom
		 * key, as rebuilt by updateAvailableOptions.
		 */
		private ArrayList<String> availableKeys;
		DateTimePicker picker;

		/**
		 * Turning the box on with parsable text sets targetTime at once; with no parsable text it
		 * opens the picker instead, whose callbacks finish the work. Turning it off sets
		 * targetTime to -1, so refreshRows drops every preset row.
		 */
		private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener()
		{
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b)
				{
						if (b)
						{
								EventDateTime eventDate = new EventDateTime();
								if(eventDate.parseDateTimeWithPrefix(dateInput.getText().toString()))
								{
										targetTime = eventDate.toMillis();
										refreshRows();
								} else
										{
												// no valid date yet - ask for one
												if(!busy)
												{
														busy = true;
														picker.showDatePicker();
												}
										}

						} else
								{
										targetTime = -1;
										refreshRows();
								}
						// Runs in both branches, so the text field is editable and fully opaque
						// only while the box is checked.
						dateInput.setEnabled(b);
						dateInput.setAlpha(b ? 1.0f : 0.5f);
				}
		};

		/**
		 * Builds and shows the dialog at once. Order matters here: the checkbox state is set
		 * before its listener is attached, so restoring a delayed reminder does not run
		 * checkListener; availability is computed before any row is added; and saved rows are
		 * restored only for an existing entry.
		 */
		@SuppressLint( "SetTextI18n" )
		public DelayedReminderDialog(Context context, Reminder reminder, boolean newEntry, ResultListener listener)
		{
				orderComparator = new ItemOrderComparator();
				rows = new ArrayList<MySpinner>();
				results = new ArrayList<String>();
				errorViews = new LinkedHashSet<Object>();
				availableKeys = new ArrayList<String>();
				this.reminder = reminder;
				this.c = context;
				this.listener = listener;
				this.newEntry = newEntry;
				//build dialog
				MaterialDialog.Builder builder = new MaterialDialog.Builder(c);
				dialog = builder
						.title(R.string.dialog_delayed)
						.customView(R.layout.dialog_date_time, false)
						.build();

				//set scrollable
				ScrollView sv = dialog.findViewById(R.id.scrollView);
				sv.setFillViewport(true);

				// OK keeps the dialog open and shows the error label when validate fails; on
				// success it hands the reminder, the newEntry flag and results to the listener and
				// dismisses.
				okClickListener = new View.OnClickListener()
				{
						@Override
						public void onClick(View view)
						{
								errorLabel.setVisibility(View.GONE);

								//validate
								if(validate())
								{
										//settings are valid
										//save settings
										listener.onResult(DelayedReminderDialog.this.reminder, newEntry, results);

										dialog.dismiss();
								} else
										{
												errorLabel.setVisibility(View.VISIBLE);
										}

						}
				};
				Button okBtn = dialog.findViewById(R.id.btn_ok);
				okBtn.setOnClickListener(okClickListener);

				enableCheck = dialog.findViewById(R.id.checkbox);
				enableCheck.setChecked(reminder.isDelayed());
				enableCheck.setOnCheckedChangeListener(checkListener);

				errorLabel = dialog.findViewById(R.id.label_err_msg);
				errorLabel.setVisibility(View.GONE);

				dateInput = dialog.findViewById(R.id.edit_date);

				//init
				CalendarDate date = new CalendarDate(DateTimeUtil.currentDate(), DateTimeUtil.currentTime());
				// A delayed reminder fills the field with its stored plan date and time and uses
				// that as targetTime; otherwise the field starts empty and disabled.
				if (reminder.isDelayed())
				{
						date.parseDate(reminder.planDate);
						date.parseTime(reminder.planTime);
						dateInput.setText(date.formatLongDate(context) + "   " + DateTimeUtil.toHourMinute(date.formatShortTime()));
						targetTime = date.getTimeInMillis();
						dateInput.setEnabled(true);
						dateInput.setAlpha(1.0f);
				} else
						{
								targetTime = -1;
								dateInput.setText("");
								dateInput.setEnabled(false);
								dateInput.setAlpha(0.5f);
						}

				// Must run after enableCheck and targetTime are set, since it reads both, and
				// before rows are restored, since buildOptions filters by availableKeys.
				updateAvailableOptions();
				//picker for the main date
				picker = new DateTimePicker(context, -1, dateInput, new Runnable()
				{
						@Override
						//cancel
						public void run()
						{
								// Cancelling with no date in the field unchecks the box, which
								// runs checkListener with false and resets targetTime to -1.
								if (dateInput.getText().toString().trim().isEmpty())
										enableCheck.setChecked(false);

								busy = false;
						}
				}, new Runnable()
				{
						@Override
						//select
						public void run()
						{
						// reset colors
								dateInput.setTextColor(c.getResources().getColor(R.color.textDarkPrimary));
								// A new date clears the field's error mark; the label stays
								// visible if other views still fail.
								errorViews.remove(dateInput);
								errorLabel.setVisibility(errorViews.isEmpty() ? View.GONE : View.VISIBLE);
								EventDateTime eventDate = new EventDateTime();
								// Only a parsable date moves targetTime; refreshRows then drops
								// rows that no longer fit before it.
								if(eventDate.parseDateTimeWithPrefix(dateInput.getText().toString()))
								{
										targetTime = eventDate.toMillis();
										refreshRows();

								}

								busy = false;
						}
				});

				ImageView addButton = dialog.findViewById(R.id.img_add);
				addButton.setOnClickListener(new View.OnClickListener()
				{
						@Override
						public void onClick(View v)
						{
								// Availability is recomputed first because the clock may have
								// moved since the last computation, which changes the offsets the
								// new row can offer.
								updateAvailableOptions();
								addRow("");
						}
				});

				//list
				listLayout = dialog.findViewById(R.id.date_list_inner_layout);
				inflater = LayoutInflater.from(context);
				// Each stored entry becomes one row through addRow, which decodes its prefixes.
				if(!newEntry)
						for(String item : reminder.additionalPlanDateTimes)
						{
								addRow(item);
						}
				dialog.show();
		}

		/**
		 * Keeps preset choices exclusive across rows. In every spinner except skippedSpinner, it
		 * removes the option whose key matches takenItem's key. It then adds back a clone of
		 * freedItem, sorted by order, if that key is still available. The custom option is never
		 * removed or added, so every row can hold its own custom date. For example, switching one
		 * row from 1h to 15m removes 15m from the other rows and returns 1h to them.
		 */
		private void refreshOtherSpinners(MySpinner skippedSpinner, PlanOption freedItem, PlanOption takenItem)
		{
				Log.i("SPINNER", "==========");
				Log.i("SPINNER", "\n\nON SELECT old=" + (freedItem == null ? "null" : freedItem.key) + " selected=" + (takenItem == null ? "null" : takenItem.key));

				// Computed once before the loop, so updateAvailableOptions must already have run
				// for the current targetTime.
				boolean offerFreedItem = freedItem != null && availableKeys.contains(freedItem.key);
				for (MySpinner spinner : rows)
				{
						if(spinner.equals(skippedSpinner))
								continue;
						ArrayList<PlanOption> spRepeat = spinner.getItems();
						PlanOption prevSelItem = (PlanOption)spinner.getSelectedItem();
						// Saved here and put back at the end of the loop, so a red error colour
						// set by validate survives the rebuild.
						int origColor = ((TextView)spinner.getChildAt(0)).getCurrentTextColor();

						Log.i("SPINNER", "====START spinner " + prevSelItem.key);
						if(takenItem == null || takenItem.key.equals("_custom_"))
						{
								Log.i("SPINNER", "           no del");
						} else
								{
										int index = -1;
										for (int i = 0; i < spRepeat.size(); i++)
												if (spRepeat.get(i).key.equals(takenItem.key))
												{
														index = i;
														break;
												}
										if(index >= 0)
										{
												Log.i("SPINNER", "           remove "+spRepeat.get(index).key);
												spRepeat.remove(index);
										} else
												Log.i("SPINNER", "           no del index ");
								}

						if(freedItem == null || freedItem.key.equals("_custom_") || !offerFreedItem)
						{
									Log.i("SPINNER", "           no add");
						}else
								{
										Log.i("SPINNER", "           add " + freedItem.key);
										spRepeat.add(freedItem.clone());
										Collections.sort(spRepeat, orderComparator);
								}

						// The listener is detached while the list changes and the selection is
						// restored, so these programmatic changes do not run selectListener and
						// recurse into this method.
						spinner.setOnItemSelectedListener(null);
						((ArrayAdapter)spinner.getAdapter()).notifyDataSetChanged();
						// indexOf matches a PlanOption by identity, so the spinner keeps the very
						// instance it had selected, wherever sorting moved it.
						int indexSel = spRepeat.indexOf(prevSelItem);
						if(indexSel >= 0)
							spinner.setSelection(indexSel, false);
						Log.i("SPINNER", "    END spinner" );
						spinner.setOnItemSelectedListener(selectListener);
						((TextView)spinner.getChildAt(0)).setTextColor(origColor);
				}


		}

		/**
		 * Handles a row's new selection: it clears that row's error and, when the user picked the
		 * custom option by touch, opens a picker for it. Then, if the key differs from the
		 * previous selection, the old option is offered back to the other rows and the new one is
		 * taken from them.
		 */
		private AdapterView.OnItemSelectedListener selectListener = new AdapterView.OnItemSelectedListener()
		{
				@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
						try
						{
						//refresh lists of spinner to remove selected item
						// reset colors
								((TextView)parent.getChildAt(0)).setTextColor(c.getResources().getColor(R.color.textDarkPrimary));

								errorViews.remove(parent);
								errorLabel.setVisibility(errorViews.isEmpty() ? View.GONE : View.VISIBLE);
								MySpinner sp = (MySpinner)parent;
								// The touch flag is read and cleared here, so only a selection
								// that follows a real touch opens the picker; programmatic
								// setSelection calls leave it false.
								boolean touch = sp.touched;
								sp.touched = false;
								ArrayList<PlanOption> items = sp.getItems();
								ArrayAdapter adapter = (ArrayAdapter)sp.getAdapter();
								PlanOption item = items.get(position);
								if(item.key.equals("_custom_"))
									{
										if(!busy)
										{
												if(touch)
												{
														DateTimePicker picker = new DateTimePicker(c, targetTime, item, new Runnable()
														{
																@Override
																//cancel
																public void run()
																{
																		PlanOption prev = sp.getPrevSelectedItem();
																		if (!prev.key.equals(item.key))
																		{
																				updateAvailableOptions();
																				refreshOtherSpinners(sp, prev, item);
																		}

																		busy = false;
																}
														}, new Runnable()
														{
																@Override
																//select
																public void run()
																{
																		// Clearing the tag drops a restored tmp: marker, so
																		// validate writes a plain date: entry for the edited
																		// row.
																		sp.setTag("");
																		adapter.notifyDataSetChanged();
																		busy = false;
																}
														});

														busy = true;
														picker.showDatePicker();
												}
										}
									} else
											{
													// Any selection of a preset also drops a tmp: marker
													// carried over from the saved entry.
													sp.setTag("");
											}


								PlanOption old = sp.getPrevSelectedItem();
								if(!old.key.equals(item.key))
								{
										updateAvailableOptions();
										refreshOtherSpinners(sp, old, item);
								}
								// Recorded so the next selection knows which option to free.
								sp.setPrevSelectedItem(item);
						} catch(Exception ex) {ex.printStackTrace();}
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView)
				{
				}
		};

		/**
		 * Linear search by key.
		 */
		private boolean hasOption(ArrayList<PlanOption> list, String key)
		{
				for(PlanOption item : list)
						if(item.key.equals(key))
								return true;
				return false;
		}

		/**
		 * Sorts by the order field, from 1 for 5m up to 8 for 2w and 9 for custom, so custom stays
		 * last.
		 */
		public class ItemOrderComparator implements Comparator<PlanOption>
		{
				@Override public int compare(PlanOption l, PlanOption r)
				{
						return l.order.compareTo(r.order);
				}
		}

		/**
		 * Inflates one row, attaches it and fills its spinner from buildOptions, then selects the
		 * value decoded from initValue. That value is empty for a new row, or a stored entry such
		 * as tmp:sub:900000 or date:<millis>.
		 */
		private void addRow(String initValue)
		{
				RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.date_time_list_item, listLayout, false);

				listLayout.addView(layout);


				// Built before the spinner joins rows, so the options already exclude the presets
				// the other rows hold.
				ArrayList<PlanOption> repeat = buildOptions();
				MySpinner spinner = layout.findViewById(R.id.spinner);
				// Returns false so the spinner still handles the touch; the flag only tells
				// selectListener that the next selection came from the user.
				spinner.setOnTouchListener(new View.OnTouchListener()
				{
						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
								spinner.touched = true;
								return false;
						}
				});
				ArrayAdapter<PlanOption> spAdapter = new ArrayAdapter<PlanOption>(c, android.R.layout.simple_spinner_item, repeat);
				spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(spAdapter);
				// The tag carries a tmp: prefix that validate writes back in front of this row's
				// result; an empty tag means none.
				spinner.setTag("");
				spinner.setItems(repeat);

				String s = initValue;
				// An exp: prefix is dropped, so it is not carried into the result.
				if(s.startsWith("exp:"))
					s = s.replace("exp:", "");
				if(s.startsWith("tmp:"))
				{
						s = s.replace("tmp:", "");
						spinner.setTag("tmp:");
				}

				String dbValue = "";
				if(s.startsWith("sub:"))
				{
						// A stored offset is mapped back to a preset key by exact millis, for
						// example sub:900000 equals 15*60*1000 and gives 15m; any other value
						// leaves dbValue empty.
						long millis = Long.parseLong(s.replace("sub:", ""));
						if (millis == 5 * 60 * 1000)
								dbValue = "5m";
						else if (millis == 15 * 60 * 1000)
								dbValue = "15m";
						else if (millis == 30 * 60 * 1000)
								dbValue = "30m";
						else if (millis == 60 * 60 * 1000)
								dbValue = "1h";
						else if (millis == 2 * 60 * 60 * 1000)
								dbValue = "2h";
						else if (millis == 24 * 60 * 60 * 1000)
								dbValue = "1d";
						else if (millis == 7 * 24 * 60 * 60 * 1000)
								dbValue = "1w";
						else if (millis == 14 * 24 * 60 * 60 * 1000)
								dbValue = "2w";

						// A saved preset may be missing from the fresh list because it is no
						// longer available for the main date, so it is added back with its usual
						// order and the list is resorted, letting the row show what was stored.
						if(!hasOption(repeat, dbValue))
						{
								if(dbValue.equals("5m"))
										repeat.add(new PlanOption(("5m"), c.getResources().getString(R.string.planned_5min), 1));
								else if(dbValue.equals("15m"))
										repeat.add(new PlanOption(("15m"), c.getResources().getString(R.string.planned_15min), 2));
								else if(dbValue.equals("30m"))
										repeat.add(new PlanOption(("30m"), c.getResources().getString(R.string.planned_30min), 3));
								else if(dbValue.equals("1h"))
										repeat.add(new PlanOption(("1h"), c.getResources().getString(R.string.planned_1hour), 4));
								else if(dbValue.equals("2h"))
										repeat.add(new PlanOption(("2h"), c.getResources().getString(R.string.planned_2hours), 5));
								else if(dbValue.equals("1d"))
										repeat.add(new PlanOption(("1d"), c.getResources().getString(R.string.planned_1day), 6));
								else if(dbValue.equals("1w"))
										repeat.add(new PlanOption(("1w"), c.getResources().getString(R.string.planned_1week), 7));
								else if(dbValue.equals("2w"))
										repeat.add(new PlanOption(("2w"), c.getResources().getString(R.string.planned_2week), 8));
								Collections.sort(repeat, orderComparator);
								spAdapter.notifyDataSetChanged();
						}

						// Selections here happen before the listener is attached, so restoring a
						// row does not count as a user change.
						int index = -1;
						for(PlanOption option : repeat)
							if(option.key.equals(dbValue))
								{
										index = repeat.indexOf(option);
										break;
								}
						if(index >= 0)
							spinner.setSelection(index, false);
						//select by number of millis
				} else if(s.startsWith("date:"))
						{
								long millis = Long.parseLong(s.replace("date:", ""));

								EventDateTime date = new EventDateTime();
								if(!date.fromMillis(millis))
										return;

								// A custom date is shown by relabelling the last option, which
								// buildOptions always makes the custom one.
								repeat.get(repeat.size()-1).setLabel(date.formatWithPrefix());
								spinner.setSelection(repeat.size()-1, false);
						} else
								{
									spinner.setSelection(0, false);
								}




				rows.add(spinner);

				// The listener is attached only after the initial selection, and prevSelectedItem
				// is seeded with it, so the first user change frees the right option.
				spinner.setOnItemSelectedListener(selectListener);
				spinner.setPrevSelectedItem((PlanOption)spinner.getSelectedItem());



				// A new row whose only offer is the custom option opens the picker for it right
				// away; otherwise the row's initial selection is removed from the other rows'
				// lists.
				if(repeat.size()==1 && repeat.get(0).key.equals("_custom_") && initValue.isEmpty())
				{
						if(!busy)
						{
								DateTimePicker picker = new DateTimePicker(c, targetTime, repeat.get(0), new Runnable()
								{
										@Override
										//cancel
										public void run()
										{
												busy = false;
										}
								}, new Runnable()
								{
										@Override
										//select
										public void run()
										{
												spinner.setTag("");
												((ArrayAdapter)spinner.getAdapter()).notifyDataSetChanged();
												busy = false;
										}
								});

								busy = true;
								picker.showDatePicker();
						}
				} else
						refreshOtherSpinners(spinner, null, spinner.getPrevSelectedItem());


				ImageView img = layout.findViewById(R.id.img_delete);
				img.setOnClickListener(new View.OnClickListener()
				{
						@Override
						public void onClick(View v)
						{
								// The spinner leaves rows before the refresh, so its freed option
								// is offered back to each remaining row.
								rows.remove(spinner);
								updateAvailableOptions();
								refreshOtherSpinners(spinner, (PlanOption)spinner.getSelectedItem(), null);
								listLayout.removeView(layout);
								errorViews.remove(spinner);
								errorLabel.setVisibility(errorViews.isEmpty() ? View.GONE : View.VISIBLE);
						}
				});
		}

		/**
		 * One spinner entry: key identifies a preset or the custom option, label is what the
		 * adapter displays through toString, and order drives sorting.
		 */
		public class PlanOption
		{
				String key;
				String label;
				Integer order;

				PlanOption(String key, String label, int order)
				{
						this.key = key;
						this.label = label;
						this.order = order;
				}

				/**
				 * Returns a fresh instance, so a freed option added to another spinner is not
				 * shared with the spinner it came from.
				 */
				@Override
				public PlanOption clone()
				{
					return new PlanOption(key, label, order);
				}

				public void setLabel(String label)
				{
						this.label = label;
				}

				/**
				 * A String argument is compared with the key; anything else falls back to
				 * identity, which the indexOf calls on selected items rely on.
				 */
				@Override
				public boolean equals(Object obj)
				{
					if(obj instanceof String)
						return this.key.equals(obj);
					return super.equals(obj);
				}

				@Override
				public String toString()
				{
						return label;
				}
		}

		/**
		 * A preset is available only if the main date minus its offset still lies more than a
		 * minute after now. For example, with the main date 20 minutes ahead, now plus a minute is
		 * 19 minutes before it, so 5m and 15m qualify and 30m does not. With the box unchecked,
		 * only the custom key remains.
		 */
		private void updateAvailableOptions()
		{
				availableKeys.clear();
				if(enableCheck.isChecked())
				{
						long now = System.currentTimeMillis() + 60 * 1000;


						if (now < targetTime - 5 * 60 * 1000)//5min
								availableKeys.add("5m");
						if (now < targetTime - 15 * 60 * 1000)//15min
								availableKeys.add("15m");
						if (now < targetTime - 30 * 60 * 1000)//30min
								availableKeys.add("30m");
						if (now < targetTime - 60 * 60 * 1000)//1h
								availableKeys.add("1h");
						if (now < targetTime - 2 * 60 * 60 * 1000)//2h
								availableKeys.add("2h");
						if (now < targetTime - 24 * 60 * 60 * 1000)//1d
								availableKeys.add("1d");
						if (now < targetTime - 7 * 24 * 60 * 60 * 1000)//1w
								availableKeys.add("1w");
						if (now < targetTime - 14 * 24 * 60 * 60 * 1000)//2w
								availableKeys.add("2w");
				}
        // Custom is always available and is added last.
        availableKeys.add("_custom_");
		}

		/**
		 * Checks the main date and every row against the current time rounded down to the minute,
		 * marks failing views red in errorViews, and rebuilds results. The main date must parse
		 * and lie at least a minute after that time. Each row's time must also lie at least a
		 * minute after it, and a minute before the main date when one is set. For example, with
		 * the main date at 10:00 and 15m chosen, the row time is 9:45, which fails from 9:45 on.
		 */
		private boolean validate()
		{
				long now = System.currentTimeMillis();

				CalendarDate calendar = new CalendarDate();
				calendar.setTimeInMillis(now);
				calendar.set(Calendar.MILLISECOND, 0);
				calendar.set(Calendar.SECOND, 0);
				long curMillis = calendar.getTimeInMillis();

				// Cleared here, so only the views failing this pass count; the colours of views
				// that now pass are not reset here.
				errorViews.clear();

				results.clear();

				long maxTime = -1;
				if (enableCheck.isChecked())
				{
						EventDateTime eventDate = new EventDateTime();
						String text = dateInput.getText().toString();
						if (!eventDate.parseDateTimeWithPrefix(text))
						{
								dateInput.setTextColor(c.getResources().getColor(R.color.md_red_400));
								errorViews.add(dateInput);
						}

						// Taken even when parsing failed; the field is already marked in that
						// case, so validate returns false either way.
						maxTime = eventDate.toMillis();

						if (curMillis > maxTime - 60 * 1000)
						{
								dateInput.setTextColor(c.getResources().getColor(R.color.md_red_400));
								errorViews.add(dateInput);
						}

						results.add(eventDate.formatDateTime());

				} else
						results.add("");

				//validate rows if present
				for (int i = 0; i < rows.size(); i++)
				{
						MySpinner spinner = rows.get(i);

						// A non-String tag is treated as empty.
						String tag = (spinner.getTag() instanceof String) ? (String)spinner.getTag() : "";
						//this row selection
						PlanOption item = (PlanOption)spinner.getSelectedItem();
						long offset = -1;
						if (item.key.equals("_custom_"))
						{
								EventDateTime eventDate = new EventDateTime();

								if (!eventDate.parseDateTimeWithPrefix(item.label))
								{
										//error
										((TextView)spinner.getChildAt(0)).setTextColor(c.getResources().getColor(R.color.md_red_400));
										errorViews.add(spinner);
								}
								long myTime = eventDate.toMillis();
								if (curMillis > myTime - 60 * 1000 ||
										(maxTime > 0 && myTime > maxTime - 60 * 1000))
								{
										//error
										((TextView)spinner.getChildAt(0)).setTextColor(c.getResources().getColor(R.color.md_red_400));
										errorViews.add(spinner);
								}
								// Custom rows are stored as an absolute time, date:<millis>,
								// optionally prefixed by tmp:.
								results.add(tag + "date:" + eventDate.toMillis());
								//specific datetime
						} else
								{
										switch (item.key)
										{
												case "5m":	offset = 5 * 60 * 1000;
														break;
												case "15m":	offset = 15 * 60 * 1000;
														break;
												case "30m":	offset = 30 * 60 * 1000;
														break;
												case "1h":	offset = 60 * 60 * 1000;
														break;
												case "2h":	offset = 2 * 60 * 60 * 1000;
														break;
												case "1d":	offset = 24 * 60 * 60 * 1000;
														break;
												case "1w":	offset = 7 * 24 * 60 * 60 * 1000;
														break;
												case "2w":	offset = 14 * 24 * 60 * 60 * 1000;
														break;
										}
										// With the box off, maxTime is -1, so myTime is negative
										// and every preset row fails the first check.
										if(offset > 0)
										{
												//must be at least a minute in the future and a minute before the main date
												long myTime = maxTime - offset;
												if (curMillis > myTime - 60 * 1000 || (maxTime > 0 && myTime > maxTime - 60 * 1000))
												{
														((TextView)spinner.getChildAt(0)).setTextColor(c.getResources().getColor(R.color.md_red_400));
														errorViews.add(spinner);
												}
												// Presets are stored as their offset, for example
												// tmp:sub:900000 for a temporary 15m row.
												results.add(tag + "sub:" + offset);

										} else
												{
													//error should not happen
														((TextView)spinner.getChildAt(0)).setTextColor(c.getResources().getColor(R.color.md_red_400));
														errorViews.add(spinner);
												}
								}

				}
				return errorViews.isEmpty();
		}

		/**
		 * Lists, in order, every preset that is available and not held by a row in rows, then
		 * always the custom option with order 9. Custom selections are not collected, so any
		 * number of rows may hold custom dates.
		 */
		private ArrayList<PlanOption> buildOptions()
		{
				ArrayList<PlanOption> list = new ArrayList<PlanOption>();

				ArrayList<String> selected = new ArrayList<String>();
				for (MySpinner spinner : rows)
				{
						if (spinner.getSelectedItem() != null)
						{
								String key = ((PlanOption)spinner.getSelectedItem()).key;
								if (!key.equals("_custom_"))
										selected.add(key);
						}
				}
				//only if not selected in rows and present in availableKeys
				if(!selected.contains("5m") && availableKeys.contains("5m"))
						list.add(new PlanOption(("5m"), c.getResources().getString(R.string.planned_5min), 1));
				if(!selected.contains("15m") && availableKeys.contains("15m"))
						list.add(new PlanOption(("15m"), c.getResources().getString(R.string.planned_15min), 2));
				if(!selected.contains("30m") && availableKeys.contains("30m"))
						list.add(new PlanOption(("30m"), c.getResources().getString(R.string.planned_30min), 3));
				if(!selected.contains("1h") && availableKeys.contains("1h"))
						list.add(new PlanOption(("1h"), c.getResources().getString(R.string.planned_1hour), 4));
				if(!selected.contains("2h") && availableKeys.contains("2h"))
						list.add(new PlanOption(("2h"), c.getResources().getString(R.string.planned_2hours), 5));
				if(!selected.contains("1d") && availableKeys.contains("1d"))
						list.add(new PlanOption(("1d"), c.getResources().getString(R.string.planned_1day), 6));
				if(!selected.contains("1w") && availableKeys.contains("1w"))
						list.add(new PlanOption(("1w"), c.getResources().getString(R.string.planned_1week), 7));
				if(!selected.contains("2w") && availableKeys.contains("2w"))
						list.add(new PlanOption(("2w"), c.getResources().getString(R.string.planned_2week), 8));
				list.add(new PlanOption("_custom_", c.getResources().getString(R.string.planned_custom), 9));
				return list;
		}

		/**
		 * Called after targetTime changes. First it removes each row whose preset key is no longer
		 * available, or whose custom date no longer lies between a minute from now and a minute
		 * before the main date; a custom label that does not parse is kept. Then it rebuilds the
		 * items of every remaining spinner.
		 */
		private void refreshRows()
			{
					updateAvailableOptions();

					//delete rows that are out of bounds
					//then update spinners

					ArrayList<MySpinner> toDelete = new ArrayList<>();

					for(MySpinner spinner : rows)
					{
							PlanOption selected = (PlanOption)spinner.getSelectedItem();

								if(availableKeys.contains(selected.key))
								{
										if(selected.key.equals("_custom_"))
										{
												EventDateTime eventDate = new EventDateTime();
												if(!eventDate.parseDateTimeWithPrefix(selected.label))
														continue;

												long value = eventDate.toMillis();

												// With no main date, meaning targetTime is at most
												// 0, only the lower bound applies.
												if((targetTime <= 0 || value <= targetTime-60000) && value >= System.currentTimeMillis()+60000)
												{
														continue;
												}

										} else
											continue;
								}
							toDelete.add(spinner);
					}

					for(MySpinner spinner : toDelete)
					{
							rows.remove(spinner);
							// The spinner's parent is what gets removed from listLayout, taking
							// the whole row with it.
							listLayout.removeView((View)spinner.getParent());
							errorViews.remove(spinner);
					}


				errorLabel.setVisibility(errorViews.isEmpty() ? View.GONE : View.VISIBLE);

				//refresh all spinners with new items and selected
				for(MySpinner spinner : rows)
				{
						PlanOption selected = (PlanOption)spinner.getSelectedItem();

						// buildOptions also excludes this spinner's own preset, since the spinner
						// is still in rows, so the selected item is added back; for a custom
						// selection, the fresh custom entry is dropped first so the existing one
						// keeps its date label.
						ArrayList<PlanOption> spRepeat = buildOptions();

						//resolve selected option
						if(selected.key.equals("_custom_"))
								spRepeat.remove(spRepeat.size()-1);
						spRepeat.add(selected);

						Collections.sort(spRepeat, orderComparator);
						ArrayList<PlanOption> items = spinner.getItems();

						items.clear();
						items.addAll(spRepeat);
						spinner.setOnItemSelectedListener(null);
						((ArrayAdapter)spinner.getAdapter()).notifyDataSetChanged();

						//select index correspondent to items
						int indexSel = items.indexOf(selected);
						if(indexSel >= 0)
							spinner.setSelection(indexSel, false);

						spinner.setOnItemSelectedListener(selectListener);
				}
		}

	/**
	 * Receives the reminder as passed to the constructor, the newEntry flag and the results list
	 * built by validate; that list is the dialog's own field, cleared and refilled by each
	 * validate call.
	 */
	public interface ResultListener
	{
		void onResult(Reminder reminder, boolean newEntry, ArrayList<String> results);
	}
}
