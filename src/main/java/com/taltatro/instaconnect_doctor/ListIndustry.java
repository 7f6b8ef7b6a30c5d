/*
 * Lets the user pick industries from a fixed list of 22 names shown in a three-column grid, then
 * returns the choice to the caller. Earlier choices arrive as a bracketed, comma-separated string.
 * That string is parsed into selectedIndustryList before the adapter is built with it. The adapter
 * reports changes through onImageClick, which replaces that list. applyFilter turns the list back
 * into a string and puts it in the result intent under data.
 */
package com.taltatro.instaconnect_doctor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltatro.instaconnect_doctor.Adaptor.IndustryRecyclerViewAdapter;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListIndustry extends AppCompatActivity implements IndustryRecyclerViewAdapter.OnImageClickListener {

    RecyclerView industryRecyclerView;
    List<String> industryList = new ArrayList<>();
    IndustryRecyclerViewAdapter industryRecyclerViewAdapter;
    List<String> selectedIndustryList = new ArrayList<>();

    Context mContext;
    HUD hud;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_industry);

        industryRecyclerView = findViewById(R.id.industryRecyclerView);
        mContext = this;
        String input = "";
        hud = new HUD(mContext);

        // Fills industryList before the adapter is created below, since the adapter receives that
        // list.
        updateIndustryList();

        if (getIntent().hasExtra("industries")) {
            // Example: "[Legal, Retail]" loses its brackets and splits into "Legal" and " Retail",
            // which trimming turns into "Legal" and "Retail". An empty string after the brackets
            // are removed keeps the empty starting list.
            input = new String(getIntent().getStringExtra("industries"));
            if (input.contains("[")) {
                input = input.replace("[", "");
            }
            if (input.contains("]")) {
                input = input.replace("]", "");
            }
            if (input.length() > 0) {
                selectedIndustryList = Arrays.asList(input.split(","));
                List<String> temp = new ArrayList<>();
                for (String str : selectedIndustryList) {
                    temp.add(str.trim());
                }
                // Copying into a new ArrayList replaces the fixed-size list that Arrays.asList
                // returns.
                selectedIndustryList = temp;
            }
            Log.d("", "");

        }

        industryRecyclerView.setLayoutManager(new GridLayoutManager(mContext, 3));
        industryRecyclerView.hasFixedSize();

        industryRecyclerViewAdapter = new IndustryRecyclerViewAdapter(mContext,
                industryList, this, selectedIndustryList);
        industryRecyclerView.setAdapter(industryRecyclerViewAdapter);
    }

    public void updateIndustryList(){
        String[] tagsDisplay = {
                "IT and Software", "Banking and Insurance","Accounts and Finance", "Beauty and Fitness", "BPO and Telecaller", "Delivery and Driver",
                "Design and Creativity", "Education", "Engineering and Construction", "Healthcare and Hospital", "Hospitality and Restaurant",
                "IT and Hardware", "Legal", "Logistics and Warehouse", "Marketing and Media", "Office Admin and HR",
                "Retail", "Safety and Security", "Travel and Tourism", "Utility and Services", "Sales and Operations", "Shipping and Transport"
        };

        industryList = new ArrayList<>(Arrays.asList(tagsDisplay));
    }

    public void applyFilter(View view) {
        Log.d("", "");
        // With nothing selected, an alert shows and the screen stays open. Otherwise the result is
        // returned, even when the converted string is empty.
        if (selectedIndustryList.size() > 0) {
            String data = HelperMethod.convertArrayToString(selectedIndustryList);
            if (data.length() > 0) {
                returnSelectedIndustries(data);
            }else{
                returnSelectedIndustries("");
            }
        } else {
            HelperMethod.showGeneralAlert(mContext.getString(R.string.header_attention), "Please Select Atleast 1 Industry", mContext);
        }

    }

    @Override
    public void onImageClick(List<String> industryList) {
        // The adapter's list replaces the selection outright, so the selection is whatever full
        // set the adapter last passed.
        selectedIndustryList = industryList;
    }

    void returnSelectedIndustries(String data) {
        Intent intent = new Intent();
        intent.putExtra("data", data);
        // The caller gets the selection in the data extra together with RESULT_OK.
        setResult(RESULT_OK, intent);
        finish();
    }
}
