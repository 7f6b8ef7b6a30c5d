/*
 * Supplies place-name suggestions for an auto-complete field. The Filter sends the typed text to
 * PlaceApi.autoComplete on Android's background filtering thread. publishResults then swaps the
 * returned list into results, which getCount and getItem read for the dropdown.
 */
package com.taltatro.instaconnect_doctor.Adaptor;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class PlaceAutoSuggestAdapter extends ArrayAdapter implements Filterable {
    PlaceApi placeApi;
    ArrayList<String> results;
    Context context;
    int resource;
    public PlaceAutoSuggestAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        placeApi = new PlaceApi(context);
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public String getItem(int pos) {
        return results.get(pos);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                // Null input skips the lookup and returns FilterResults with count 0 and null
                // values. publishResults then keeps the old list but invalidates the dataset.
                if(charSequence!=null){
                    // A list of its own: getCount and getItem read the results field, which only
                    // publishResults replaces, on the UI thread.
                    ArrayList<String> places = placeApi.autoComplete(charSequence.toString());
                    filterResults.values=places;
                    filterResults.count = places.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The list is only replaced when values is non-null, so an empty lookup still
                // swaps in an empty list.
                if(filterResults!=null && filterResults.values!=null){
                    results = (ArrayList<String>) filterResults.values;
                }
                // A positive count refreshes the dropdown. Zero results invalidate it, which lets
                // the field hide its suggestions.
                if(filterResults!=null && filterResults.count>0){
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
