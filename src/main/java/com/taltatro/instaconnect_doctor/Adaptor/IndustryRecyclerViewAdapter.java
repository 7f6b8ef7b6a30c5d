/*
 * Binds a list of industry names to tappable cells and keeps the chosen ones in a selection list.
 * The adapter stores the selection list it is given by reference and adds or removes names in it
 * on each tap, so the caller's list holds the current selection. The same list object is then
 * handed to the listener. Cell colours are worked out again from that list on every bind.
 */
package com.taltatro.instaconnect_doctor.Adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.taltatro.instaconnect_doctor.R;

import java.util.List;

/**
 * Industry names in cell_industry cells. Tapping a cell selects or unselects its industry, and the
 * listener gets the whole selection after each tap. Selected cells are blue.
 */
public class IndustryRecyclerViewAdapter extends RecyclerView.Adapter<IndustryRecyclerViewAdapter.ViewHolder> {

    private Context mContext;
    private List<String> industryList;
    private final OnImageClickListener listener;
    /**
     * Names are compared by equals, so two equal names in industryList are selected or unselected
     * together.
     */
    private List<String> selectedIndustryList;

    public IndustryRecyclerViewAdapter(Context context, List<String> industryList, OnImageClickListener listener, List<String> selectedIndustryList) {
        mContext = context;
        this.industryList = industryList;
        this.listener = listener;
        this.selectedIndustryList = selectedIndustryList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_industry, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String industry = industryList.get(position);
        boolean selected = selectedIndustryList.contains(industry);
        holder.industryName.setText(industry);
        holder.industryName.setBackgroundColor(ContextCompat.getColor(mContext, selected ? R.color.colorBlue : R.color.colorWhite));
        holder.industryName.setTextColor(ContextCompat.getColor(mContext, selected ? R.color.colorWhite : R.color.colorBlack));
        // The listener is replaced on every bind. It reads the holder's current adapter position
        // rather than the bound position, which can be stale after items move.
        holder.itemView.setOnClickListener(v -> {
            if (selectedIndustryList.contains(industry)) {
                selectedIndustryList.remove(industry);
            } else {
                selectedIndustryList.add(industry);
            }
            // Rebinding just this cell swaps its colours to match the new state, for example white
            // text on blue once it is selected.
            notifyItemChanged(holder.getAdapterPosition());
            listener.onImageClick(selectedIndustryList);
        });
    }

    @Override
    public int getItemCount() {
        return industryList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView industryName;

        public ViewHolder(View itemView) {
            super(itemView);
            industryName = itemView.findViewById(R.id.industryName);
        }
    }

    public interface OnImageClickListener {
        void onImageClick(List<String> industryList);
    }
}
