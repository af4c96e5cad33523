/*
 * Backs a dropdown list of strings that narrows as the user types. A string matches when the typed
 * prefix appears at its start or at the start of any word in it. The filter builds a new list from
 * the full copy in allItems, and publishResults swaps that list in as visibleItems, which getView,
 * getCount and getItem all read.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FilterableStringAdapter extends BaseAdapter implements Filterable {

    Context context;
    private ArrayList<String> visibleItems;
    private ArrayList<String> allItems;
    private StringFilter stringFilter;

    public FilterableStringAdapter(Context context, List<String> items) {
        this.context = context;
        // The cast requires the caller to pass an ArrayList; that list becomes the visible one,
        // while allItems is a separate copy that serves as the unfiltered source.
        this.visibleItems = (ArrayList) items;
        this.allItems = new ArrayList(visibleItems);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // A recycled view is reused and only its text is replaced.
            view = inflater.inflate(android.R.layout.simple_dropdown_item_1line, viewGroup, false);
        }
        String item = visibleItems.get(position);
        TextView tw = view.findViewById(android.R.id.text1);
        tw.setText(item);
        return view;
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public Object getItem(int i) {
        return visibleItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift whenever filtering changes the list.
        return i;
    }

    @Override
    public Filter getFilter() {
        // Created on first use and returned again on every later call.
        if (stringFilter == null) {
            stringFilter = new StringFilter();
        }
        return stringFilter;
    }

    private class StringFilter extends Filter {

        private Object lock = new Object();

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // Rebuilds the source from the visible list if the source is null.
            if (allItems == null) {
                synchronized (lock) {
                    allItems = new ArrayList(visibleItems);
                }
            }

            // A null or empty prefix restores every item, as a new list, so publishing it never
            // hands out allItems itself.
            if (prefix == null || prefix.length() == 0) {
                synchronized (lock) {
                    ArrayList<String> list = new ArrayList(allItems);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                // Both the prefix and each value are lowercased, so matching ignores case.
                String prefixString = prefix.toString().toLowerCase();
                final ArrayList<String> values = allItems;
                final int count = values.size();
                final ArrayList<String> newValues = new ArrayList<String>(count);

                // Example: prefix "Jo" becomes "jo" and keeps "John Smith" (match at the start)
                // and "Mary Jones" (match after a space). It drops "Bojo", where the match is
                // mid-word.
                for (int i = 0; i < count; i++) {
                    final String value = values.get(i);

                    // Match at the start of the item or at the start of any later word.
                    if (value.toLowerCase().indexOf(prefixString) == 0 || value.toLowerCase().contains(" " + prefixString)) {
                        newValues.add(values.get(i));
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence prefix, FilterResults results) {
            // Null result values leave an empty list rather than a null one.
            if (results.values != null) {
                visibleItems = (ArrayList) results.values;
            } else {
                visibleItems = new ArrayList();
            }
            // An empty result invalidates the data set instead of reporting a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

}
