/*
 * Binds a mixed list of event rows, group headers and a "more" button into a RecyclerView, with
 * one layout for each row kind. Each row's type field picks view type 1, 2 or 3 in
 * getItemViewType; onCreateViewHolder inflates the matching layout and onBindViewHolder fills it
 * in. Event rows show the name, label, date and age, a contact photo or a drawn fallback icon, and
 * a selection overlay. The public selectionMode flag and the shared AppFileUtil.entries list drive
 * that overlay. Clicks on dated events and on the more button go to the EventActionListener, while
 * undated events open AddEventActivity directly.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.belrodex.anotifier.R;
import com.belrodex.reminder.activities.AddEventActivity;

import app.listener.EventActionListener;
import app.data.ContactsRepository;
import app.model.Event;
import app.rows.EventRow;
import app.rows.GroupRow;
import app.rows.ListRow;
import app.util.AppFileUtil;
import app.util.CalendarDate;

import java.util.ArrayList;
import java.util.List;

public class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.EventViewHolder> {

    private Context context;
    /**
     * Rows being shown; the positions RecyclerView passes in index this list.
     */
    private List<ListRow> items;
    /**
     * The list handed to the constructor, kept as given; items starts as a separate copy of it.
     */
    private List<ListRow> allItems;
    /**
     * When true, rows found in AppFileUtil.entries get the overlay and undated-event clicks do
     * nothing; it is read during binding, so a row reflects a change only after it is rebound.
     */
    public boolean selectionMode;
    private EventActionListener actionListener;

    /**
     * Shared listener for events whose hasDate flag is false. It hands the event to
     * AddEventActivity through the static AppFileUtil.selectedEntry. The view's tag must therefore
     * be an Event, which onBindViewHolder sets. Clicks are ignored in selection mode.
     */
    private View.OnClickListener eventClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!selectionMode) {
                AppFileUtil.addingNewEvent = false;
                Intent intent = new Intent(context, AddEventActivity.class);
                AppFileUtil.selectedEntry = (Event)view.getTag();
                context.startActivity(intent);
            }
        }
    };

    public EventListAdapter(Context context, List<ListRow> data, EventActionListener actionListener) {
        this.context = context;
        this.allItems = data;
        // Because of the copy, later additions to or removals from the caller's list do not change
        // what is shown.
        this.items = new ArrayList<ListRow>(allItems);
        this.actionListener = actionListener;
    }

    @Override
    public EventListAdapter.EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        // The numbers match getItemViewType: 1 for an event, 2 for a group header, 3 for the more
        // button.
        if (viewType == 1) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.event_item, parent, false);
        } else if (viewType == 2) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.event_header, parent, false);
        } else if (viewType == 3) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.event_more_button, parent, false);
        }
        return new EventViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final EventViewHolder holder, int position) {

        // Recycled holders keep the previous row's text, icons and listeners, so every event-row
        // branch below sets each view it uses.
        if (items.get(position).type == ListRow.RowType.Item) {
            Event item = ((EventRow)items.get(position)).event;
            holder.contentText.setText(item.person.name);
            String subcontent = " (" + item.label + ")";

            // Stays empty when there is no date or the year is unknown, which clears any age left
            // by a previous row.
            String yearsOldStr = "";
            if (item.hasDate) {
                if (!item.unknownYear) {
                    holder.nextBirthdayText.setText(item.date.formatWithPattern("dd MMMM yyyy"));
                } else {
                    holder.nextBirthdayText.setText(item.date.formatWithPattern("dd MMMM"));
                }

                // The next occurrence supplies both the shown date and the year used for the age.
                CalendarDate nextDate = item.getNextOccurrence();
                holder.subcontentText.setText(nextDate.formatWithPattern("dd MMMM yyyy") + subcontent);

                if (!item.unknownYear) {
                    // Age reached at the next occurrence; for example, a date in 1990 with the
                    // next occurrence in 2024 gives 34.
                    int age = nextDate.getYear() - item.date.getYear();
                    int lastDigit = age % 10;
                    int lastTwoDigits = age % 100;
                    // Plural form of the word for years, chosen by the last digits of the age.
                    String keyword = context.getString(R.string.years);
                    // Worked cases: 21 ends in 1 with last two digits 21, so years2; 34 ends in 4
                    // and is not 12 to 14, so years3; 11 and 13 keep the default years.
                    if (lastDigit == 1 && lastTwoDigits != 11) {
                        keyword = context.getString(R.string.years2);
                    } else if ((lastDigit == 2 || lastDigit == 3 || lastDigit == 4)
                            && lastTwoDigits != 12 && lastTwoDigits != 13 && lastTwoDigits != 14) {
                        keyword = context.getString(R.string.years3);
                    }

                    // "turns" goes before the number, other words after it.
                    if (keyword.equals("turns")) {
                        yearsOldStr = keyword + " " + String.valueOf(age);
                    } else {
                        yearsOldStr = String.valueOf(age) + " " + keyword;
                    }
                }
            } else {
                // Undated events show placeholder text and no date.
                holder.subcontentText.setText(R.string.no_date_of_event);
                holder.nextBirthdayText.setText("");
            }

            holder.yearsOldText.setText(yearsOldStr);

            // Only ids above -1 have a contact photo to look up.
            if (item.person.id > -1) {
                holder.backIcon.setVisibility(View.GONE);
                holder.frontIcon.setVisibility(View.GONE);
                holder.contactIcon.setVisibility(View.VISIBLE);

                if (item.person.icon == null) {
                    // The photo is fetched once and stored on the person, so later binds reuse it;
                    // if it is still null, the fallback below runs.
                    item.person.icon = ContactsRepository.getInstance().getContactPhoto(item.person.id);
                }

                if (item.person.icon != null) {
                    holder.contactIcon.setImageDrawable(item.person.icon);
                }
            }

            // Fallback for no contact or no photo: a circle background with the event icon, or
            // with initials when hasDate is false. This also hides the contact icon that was
            // shown above.
            if (item.person.id == -1 || item.person.icon == null) {
                holder.backIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.notify_circle));
                holder.backIcon.setVisibility(View.VISIBLE);

                // Dated events get the event glyph even when a contact exists but has no photo.
                if (item.hasDate) {
                    holder.frontIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.event));
                    holder.frontIcon.setVisibility(View.VISIBLE);
                } else if (item.person.icon == null) {
                    Drawable d = ContactsRepository.getInstance().getInitialsDrawable(item.person.name);
                    holder.frontIcon.setImageDrawable(d);
                    holder.frontIcon.setVisibility(View.VISIBLE);
                }

                holder.contactIcon.setVisibility(View.GONE);
            }

            // Both branches tag the layout with the event, since eventClickListener reads it back
            // from the clicked view.
            if (item.hasDate) {
                holder.itemLayout.setTag(item);
                holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        return actionListener.onItemLongClick(view);
                    }
                });
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actionListener.onItemClick(v);
                    }
                });
                holder.card.setCardBackgroundColor(context.getResources().getColor(R.color.card_background));
            } else {
                holder.itemLayout.setTag(item);
                // Cleared so a recycled holder does not keep the long-click handler from a dated
                // row.
                holder.itemLayout.setOnLongClickListener(null);
                holder.itemLayout.setOnClickListener(eventClickListener);
                holder.card.setCardBackgroundColor(context.getResources().getColor(R.color.card_background_second));
            }

            // The overlay shows only in selection mode and only for events in the shared entries
            // list; INVISIBLE hides it but keeps its layout space.
            if (selectionMode && AppFileUtil.entries.contains(item)) {
                holder.foreground.setVisibility(View.VISIBLE);
            } else {
                holder.foreground.setVisibility(View.INVISIBLE);
            }
        } else if (items.get(position).type == ListRow.RowType.Group) {
            GroupRow item = ((GroupRow)items.get(position));
            // Header rows only set their title.
            holder.titleText.setText(item.title);
        } else if (items.get(position).type == ListRow.RowType.MoreButton) {
            // A new listener is attached on each bind; the more button only notifies the action
            // listener.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionListener.onMoreClick();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any row type other than Item or Group falls through to 3, the more-button layout.
        if (items.get(position).type == ListRow.RowType.Item) {
            return 1;
        } else if (items.get(position).type == ListRow.RowType.Group) {
            return 2;
        }
        return 3;
    }

    /**
     * Looks up every possible child once per view; each bind branch touches only the fields used
     * by its own row kind.
     */
    class EventViewHolder extends RecyclerView.ViewHolder {
        private ImageView backIcon;
        private ImageView frontIcon;
        private ImageView contactIcon;
        private TextView contentText;
        private TextView subcontentText;
        private TextView nextBirthdayText;
        private TextView yearsOldText;
        private RelativeLayout itemLayout;
        private TextView titleText;
        private RelativeLayout foreground;
        private CardView card;

        public EventViewHolder(View v) {
            super(v);
            backIcon = v.findViewById(R.id.icon_back);
            frontIcon = v.findViewById(R.id.icon_front);
            contactIcon = v.findViewById(R.id.icon_contact);
            contentText = v.findViewById(R.id.content);
            subcontentText = v.findViewById(R.id.subcontent);
            nextBirthdayText = v.findViewById(R.id.nextbirthday);
            yearsOldText = v.findViewById(R.id.yearsold);
            itemLayout = v.findViewById(R.id.item_layout);
            titleText = v.findViewById(R.id.text);
            foreground = v.findViewById(R.id.foreground);
            card = v.findViewById(R.id.card);
        }
    }
}
