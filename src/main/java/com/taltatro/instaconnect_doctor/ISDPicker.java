/*
 * Lets the user pick a dialing code from a searchable list and returns it to the caller. onCreate
 * loads the codes from Constants and preselects the one passed as the "isd" extra. initUI wires
 * the list, search box and done button to the shared searchedList and selectedCode, which the
 * adapter reads to draw rows and the check mark. Done returns "isd" and "country" with RESULT_OK
 * only when a code is selected.
 */
package com.taltatro.instaconnect_doctor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.taltatro.instaconnect_doctor.Utility.Constants;
import com.taltatro.instaconnect_doctor.Utility.IsdCode;

import java.util.ArrayList;
import java.util.List;

public class ISDPicker extends AppCompatActivity {

    ListView listView;
    SearchView searchView;
    Button doneButton;

    List<IsdCode> isdCodes = new ArrayList<>();
    /**
     * The rows currently shown. List clicks index into this list, so it has to be the same list
     * the adapter counts.
     */
    List<IsdCode> searchedList = new ArrayList<>();
    IsdCode selectedCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_isdpicker);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        this.isdCodes = Constants.getIsdcodes();
        this.searchedList = Constants.getIsdcodes();

        // The first code equal to the extra, ignoring case, becomes the initial selection; a
        // missing or empty extra leaves nothing selected.
        if (getIntent().getStringExtra("isd") != null) {
            String isd = getIntent().getStringExtra("isd");
            if (isd.length() > 0) {
                for (IsdCode isdCode:isdCodes) {
                    if (isdCode.code.equalsIgnoreCase(isd)) {
                        this.selectedCode = isdCode;
                        break;
                    }
                }
            }
        }

        initUI();
    }

    // MARK: - Init UI

    void initUI() {

        listView = findViewById(R.id.listView);
        searchView = findViewById(R.id.searchView);
        doneButton = findViewById(R.id.doneButton);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            selectedCode = searchedList.get(position);
            adapter.notifyDataSetChanged();
        });

        doneButton.setOnClickListener(view -> {
            // Without a selection finish runs with no result set, so the caller receives the
            // default RESULT_CANCELED.
            if (selectedCode != null) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("isd", selectedCode.code);
                returnIntent.putExtra("country", selectedCode.country);
                setResult(RESULT_OK,returnIntent);
            }
            finish();
        });


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                searchedList.clear();
                if (query.length() > 0) {
                    for (IsdCode isdCode :isdCodes) {
                        // Only the first character is uppercased, and matching is a case-sensitive
                        // substring test on the country name, so "ind" becomes "Ind" and matches
                        // any name containing "Ind".
                        String uppercaseQuery = query.substring(0, 1).toUpperCase() + query.substring(1);
                        if (isdCode.country.indexOf(uppercaseQuery) >= 0) {
                            searchedList.add(isdCode);
                        }
                    }
                } else {
                    // Clearing the query reloads the full list from Constants.
                    searchedList = Constants.getIsdcodes();
                }

                adapter.notifyDataSetChanged();
                return true;
            }
        });
    }

    // MARK: - BaseAdapter

    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return searchedList.size();
        }

        // getItem and getItemId do not feed the click handling, which reads searchedList directly
        // by position.
        @Override
        public Object getItem(int position) {
            return 0;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.cell_isdpicker, null);
            }

            TextView textView = convertView.findViewById(R.id.textView);
            ImageView imageView = convertView.findViewById(R.id.imageView);

            IsdCode isdCode = searchedList.get(position);

            textView.setText("("+isdCode.code+") "+isdCode.country);

            // Matching is by code, not by object, so every row whose code equals the selected one,
            // ignoring case, shows the check mark.
            if (selectedCode != null && selectedCode.code.equalsIgnoreCase(isdCode.code)) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }
    };
}
