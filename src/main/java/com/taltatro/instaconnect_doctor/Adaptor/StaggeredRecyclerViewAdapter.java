/*
 * Binds a list of session JSON objects to cell_session rows. Each row shows title, description,
 * organisation, scheduled time, status, image and a counts line, using whichever keys each object
 * has. The list is held by reference, set through the constructor or setContentList, and read by
 * getItemCount and onBindViewHolder. No notify call is made after a swap. A tap reports the row
 * index to OnItemClickListener, and binding the last row asks LoadmoreListener for the next page.
 */
package com.taltatro.instaconnect_doctor.Adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.taltatro.instaconnect_doctor.MyApplication.MyApplication;
import com.taltatro.instaconnect_doctor.R;
import com.taltatro.instaconnect_doctor.Utility.AVIDate;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StaggeredRecyclerViewAdapter extends RecyclerView.Adapter<StaggeredRecyclerViewAdapter.ViewHolder> {

    /**
     * This empty list is replaced by feedModel in the constructor, so it only matters if a null is
     * never passed.
     */
    private List<JSONObject> contentList=new ArrayList<>();

    //vars
    private Context mContext;

    private final OnItemClickListener listener;
    private final LoadmoreListener loadmoreListener;

    /**
     * Provides the cloudFront prefix that onBindViewHolder puts in front of image_name to build
     * the image URL.
     */
    MyApplication myApp;

    public StaggeredRecyclerViewAdapter(Context context, List<JSONObject> feedModel, OnItemClickListener listener, LoadmoreListener loadmoreListener) {
        mContext = context;
        myApp=(MyApplication)mContext.getApplicationContext();
        // The caller's list is kept as is, so items the caller appends show up once the caller
        // notifies the adapter.
        contentList = feedModel;
        this.listener=listener;
        this.loadmoreListener = loadmoreListener;
    }

    /**
     * Swaps the reference without notifying, so the RecyclerView keeps showing old rows until the
     * caller calls a notify method.
     */
    public void setContentList(List<JSONObject> contentList){
        this.contentList = contentList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_session,parent,false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // Holders are recycled, so every text view is blanked first. Otherwise a key missing from
        // this object would leave the previous row's text showing.
        holder.title.setText("");
        holder.description.setText("");
        holder.orgname.setText("");
        holder.dateTime.setText("");
        holder.status.setText("");
        holder.queueSize.setText("");

        try{
            final JSONObject cJsonObject = contentList.get(position);
            String name;

            // Builds a suffix for the title: title "Checkup" with name "Desk" shows "Checkup by
            // Desk", and without a name just "Checkup".
            if(cJsonObject.has("name")){
                name=" by "+ cJsonObject.getString("name");
            } else {
                name = "";
            }

            if(cJsonObject.has("title"))
                holder.title.setText(cJsonObject.getString("title")+name);

            if(cJsonObject.has("description"))
                holder.description.setText(cJsonObject.getString("description"));

            if(cJsonObject.has("org_name"))
                holder.orgname.setText(cJsonObject.getString("org_name"));

            if(cJsonObject.has("scheduled_datetime")) {
                String dateTime = "";
                // The value is reformatted from UTC to day, short month, year and 12-hour time
                // with AM/PM only when HelperMethod.isNull returns true. Otherwise the field stays
                // blank.
                if (HelperMethod.isNull(cJsonObject,"scheduled_datetime")) {
                    dateTime = AVIDate.formatDateFromUTC(cJsonObject.getString("scheduled_datetime"), "dd MMM yyyy hh:mm a");
                    holder.dateTime.setText(dateTime + "");
                } else {
                    holder.dateTime.setText("");
                }
            }
            String status = "";
            if (cJsonObject.has("status")) {
                 status = cJsonObject.getString("status");
                // Upper-cases the first letter, so "scheduled" becomes "Scheduled". The branch at
                // the broadcast check compares this value.
                status = status.substring(0, 1).toUpperCase() + status.substring(1);
                holder.status.setText(status);
            }

            if(HelperMethod.isNull(cJsonObject,"image_name") && cJsonObject.getString("image_name").length() > 0){
                RequestOptions options = new RequestOptions()
                        .placeholder(R.drawable.ic_launcher_background);
                Glide.with(mContext).load(myApp.cloudFront+cJsonObject.getString("image_name"))
                        .thumbnail(0.5f)
                        .apply(options)
                        .into(holder.image);
            } else {
                // Cancels any Glide load still pending on this recycled view, so it cannot later
                // overwrite the default profile drawable set next.
                Glide.with(mContext).clear(holder.image);
                holder.image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_profile_200));
            }

            if(cJsonObject.has("current_queue_size")){
                int total_queue_joined=0;
                if(cJsonObject.has("total_queue_joined")){
                    total_queue_joined = cJsonObject.getInt("total_queue_joined");
                }

                int current_queue_size = 0;
                if (cJsonObject.has("current_queue_size")) {
                    current_queue_size = cJsonObject.getInt("current_queue_size");
                }

                int total_queue_completed=0;
                if(cJsonObject.has("total_queue_completed")){
                    total_queue_completed = cJsonObject.getInt("total_queue_completed");
                }

                int total_interest=0;
                if(cJsonObject.has("total_interest")){
                    total_interest = cJsonObject.getInt("total_interest");
                }

                // Only current_queue_size reaches the view, for example "Queue Size: 3".
                holder.queueSize.setText("Queue Size: "+current_queue_size);
            }

            // Broadcast rows overwrite any queue text set just above, because both blocks write to
            // queueSize.
            if(cJsonObject.has("broadcast_id")){
                int total_like=0;
                if(cJsonObject.has("total_like")){
                    total_like = cJsonObject.getInt("total_like");
                }

                int total_dislike = 0;
                if (cJsonObject.has("total_dislike")) {
                    total_dislike = cJsonObject.getInt("total_dislike");
                }

                int total_comment=0;
                if(cJsonObject.has("total_comment")){
                    total_comment = cJsonObject.getInt("total_comment");
                }

                int total_interest=0;
                if(cJsonObject.has("total_interest")){
                    total_interest = cJsonObject.getInt("total_interest");
                }

                int total_watch=0;
                if(cJsonObject.has("total_queue_joined")){
                    // Views are counted from total_queue_joined, not a separate watch key.
                    total_watch = cJsonObject.getInt("total_queue_joined");
                }

                int current_queue_size=0;
                if(cJsonObject.has("current_queue_size")){
                    current_queue_size = cJsonObject.getInt("current_queue_size");
                }



                // Scheduled rows show only the interest count. Other rows show, for example,
                // "Views: 10, Likes: 2, Dislikes: 0, Comments: 1", with absent keys counted as 0.
                if(status.equalsIgnoreCase("Scheduled")){
                    holder.queueSize.setText("Interested: "+total_interest);
                } else {
                    String str = "Views: " + total_watch;
                    str = str + ", Likes: " + total_like;
                    str = str + ", Dislikes: " + total_dislike;
                    str = str + ", Comments: " + total_comment;
                    holder.queueSize.setText(str);
                }
            }
        }catch (JSONException e){
            // A JSONException stops binding at the failing field. Fields set before it keep their
            // text and later ones stay blank, but the click and load-more steps below still run.
            e.printStackTrace();
        }

        // The listener is rebound on every bind so the captured position matches the row's current
        // index, not the one it had when first created.
        holder.onClickListener(position, listener);

        // With 20 items, binding position 19 calls loadMore(20). This fires again whenever the
        // last row is rebound, so the listener sees repeated calls.
        if (position==contentList.size()-1){
            loadmoreListener.loadMore(position+1);
        }
    }



    @Override
    public int getItemCount() {
        return contentList.size();
    }

    /**
     * Looks up the row's views once per inflated cell, so binding only sets their contents.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        ImageView image;
        TextView title;
        TextView description;
        TextView dateTime;
        TextView orgname;
        TextView queueSize;
        TextView status;

        public ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.imageview);
            title = itemView.findViewById(R.id.title);
            status = itemView.findViewById(R.id.status);
            description = itemView.findViewById(R.id.description);
            orgname = itemView.findViewById(R.id.orgName);
            dateTime = itemView.findViewById(R.id.dateTime);
            queueSize = itemView.findViewById(R.id.queueSize);
        }

        /**
         * Replaces any earlier click listener on the row; the index reported is the one passed at
         * the latest bind.
         */
        public void onClickListener(final int position, final OnItemClickListener listener){
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(position);
                }
            });
        }
    }

    public interface OnItemClickListener{
        void onItemClick(int position);
    }

    /**
     * lastPosition receives the last bound index plus one, which equals the list size at that
     * moment.
     */
    public interface LoadmoreListener{
        void loadMore(int lastPosition);
    }
}
