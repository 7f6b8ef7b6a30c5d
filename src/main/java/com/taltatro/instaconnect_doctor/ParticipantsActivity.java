/*
 * Lets the user build and edit the participant list for a live session identified by the "liveId"
 * extra, loading the current list from the server when that id is non-zero. The `participants`
 * JSON array is the shared state: server loads replace it, entries picked in AddParticipants are
 * appended to it, and each row's switch and delete button change it in place. `adapter` draws
 * every entry of that array, so each change is followed by `notifyDataSetChanged`. Apply first
 * requires at least one participant with calling enabled. It then either hands a compact list back
 * to GoOnlineActivity or posts it to the server. Server-registered rows can also be transferred to
 * another participant, after which the list is reloaded.
 */
package com.taltatro.instaconnect_doctor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.androidnetworking.error.ANError;
import com.bumptech.glide.Glide;
import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.API.OnResult;
import com.taltatro.instaconnect_doctor.MyApplication.MyApplication;
import com.taltatro.instaconnect_doctor.Utility.Constants;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.User;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParticipantsActivity extends AppCompatActivity {
    ListView listView;
    /**
     * Every entry gets an "is_calling_enabled" flag when it is loaded or added, so the switch,
     * `validateCallers` and `getStringParticipants` can read it.
     */
    JSONArray participants = new JSONArray();
    /**
     * Holds the candidates for the transfer dialog open at the moment, rebuilt by
     * `prepareTransferList` on each transfer tap; dialog indexes map one-to-one onto it.
     */
    JSONArray transferParticipantsList = new JSONArray();
    HUD hud;
    TextView applyParticipant, addParticipant;
    MyApplication myApp;
    Context mContext;
    int liveId;
    String callingActivityName = "";
    boolean isCalledFromGoOnline = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_participants);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        myApp = (MyApplication) getApplicationContext();
        mContext = this;
        // A value of 0 means no session id was passed, and then nothing is fetched from the
        // server.
        liveId = getIntent().getIntExtra("liveId", 0);
    
        if (getIntent().hasExtra("classFrom")) {
            callingActivityName = getIntent().getStringExtra("classFrom");
        
            // Only this exact caller name switches Apply to returning a result instead of calling
            // the server.
            if (callingActivityName.equals("GoOnlineActivity")) {
                isCalledFromGoOnline = true;
            }
        }
    
        initUI();
    
        if (liveId != 0) {
            getParticipants();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
    
    void initUI() {
        hud = new HUD(this);
        listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        applyParticipant = findViewById(R.id.applyParticipant);
        addParticipant = findViewById(R.id.addParticipant);
        // The current list goes out as a JSON string so the picker can leave existing users out;
        // its result comes back through `onActivityResult` under `RequestCode_AddParticipant`.
        addParticipant.setOnClickListener((view) -> {
            // Pass the current participants so they can be excluded from selection
            Intent intent = (new Intent(mContext, AddParticipants.class));
            intent.putExtra("existingUser", participants.toString());
            startActivityForResult(intent, RequestCode_AddParticipant);
        });
        
        applyParticipant.setOnClickListener((view)-> {
            // Return participants to the caller, or register them on the server
            if (validateCallers()) {
            
                // For GoOnlineActivity the reduced {is_calling_enabled, user_id} array is returned
                // as a string under the "is_calling_enabled" extra, and nothing is sent to the
                // server here.
                if (isCalledFromGoOnline) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("is_calling_enabled", getStringParticipants().toString());
                    setResult(RESULT_OK, returnIntent);
                    finish();
                } else {
                    registerParticipants();
                }
            
            } else {
                HelperMethod.showGeneralAlert("Attention!", "Atleast 1 Caller Required.", mContext);
            }
        });
    }
    
    /**
     * Loads the session's participants and replaces the local list with them. Entries that lack
     * "is_calling_enabled" default to true, so the calling switch starts on for them.
     */
    void getParticipants() {
        hud.show("Please wait...");
        User user = (new User()).sharedUser(getApplicationContext());
        API.getParticipants(liveId, user.userId, user.sessionId, mContext, new OnResult() {
            @Override
            public void onResult(Object response, ANError error) {
                hud.dismiss();
            
                // On a network error the HUD is dismissed and the list is left unchanged.
                if (error == null) {
                    JSONObject result = (JSONObject) response;
                
                    try {
                        if (result.getString("response").equalsIgnoreCase("Success")) {
                            // On success the old list is dropped first, so a reply without a
                            // "participant" key leaves an empty list rather than stale rows.
                            participants = new JSONArray();
                        
                            if (result.has("participant")) {
                                participants = result.getJSONArray("participant");
                            }
                        
                            finalList = new ArrayList<>();
                        
                            for (int i=0; i<participants.length(); i++) {
                                JSONObject each = participants.getJSONObject(i);
                            
                                if(each.has("is_calling_enabled") == false) {
                                    each.put("is_calling_enabled", true);
                                }

                                finalList.add(each);
                            }
                        
                            // When there are no entries the empty array from above is kept as it
                            // is.
                            if (finalList.size() > 0) participants = new JSONArray(finalList);
                            adapter.notifyDataSetChanged();
                        } else {
                            HelperMethod.showGeneralAlert("Attention!", result.getString("response"), mContext);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    
    /**
     * Request code that ties the AddParticipants result to `onActivityResult`.
     */
    int RequestCode_AddParticipant = 888;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (resultCode == RESULT_OK) {
            if (requestCode == RequestCode_AddParticipant) {
                // Results without "returnList", and any cancelled result, are ignored.
                if (data.hasExtra("returnList")) {
                    updateList(data.getExtras().getString("returnList"));
                }
            }
        }
    }
    
    /**
     * Builds the transfer targets for `exclude`: only server-registered entries (those with
     * "p_id") whose user_id differs from the excluded one. For example, with A(p_id, id 1),
     * B(p_id, id 2) and C(no p_id, id 3), excluding A gives [B]. With one participant or fewer it
     * shows an alert and returns an empty array, which stops the caller from opening the dialog.
     */
    JSONArray prepareTransferList(JSONObject exclude) {
        JSONArray array = new JSONArray();
        
        try {
            Long excludeID = exclude.getLong("user_id");
            
            if (participants.length() > 1) {
                for (int i=0; i<participants.length(); i++) {
                    JSONObject each = participants.getJSONObject(i);
                    
                    if (each.has("p_id")) {
                        // The `Long` is unboxed against the primitive `long` returned by
                        // `getLong`, so this compares id values, not object references.
                        if (excludeID != each.getLong("user_id")) {
                            array.put(each);
                        }
                    }
                }
            } else {
                HelperMethod.showGeneralAlert("Attention!", "Add Participants to proceed.", mContext);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return array;
    }
    
    /**
     * Appends the picked users from the JSON string to the current list with calling enabled. The
     * new entries have no "p_id", so their rows show a delete button instead of transfer.
     */
    void updateList(String jsonArray) {
        JSONArray list = new JSONArray();
        
        try {
            // `list` is the same array object as `participants`, so entries are appended in place;
            // if parsing fails partway, the entries added before the failure stay.
            list = participants;
            JSONArray updatedList = new JSONArray(jsonArray);
            
            for (int i=0; i<updatedList.length(); i++) {
                JSONObject each = updatedList.getJSONObject(i);
                each.put("is_calling_enabled", true);
                list.put(each);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        participants = list;
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Returns true as soon as one entry has calling enabled. An entry without the flag throws, and
     * the loop then stops with whatever result it had reached.
     */
    boolean validateCallers() {
        boolean canPublish = false;
        
        try {
            for (int i=0; i<participants.length(); i++) {
                JSONObject each = participants.getJSONObject(i);
                boolean hasCallingAccess = each.getBoolean("is_calling_enabled");
    
                if (hasCallingAccess) {
                    canPublish = true;
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return canPublish;
    }
    
    /**
     * Reduces each participant to just its calling flag and user_id. This is the shape both
     * returned to GoOnlineActivity and sent to the server as "participant_list".
     */
    JSONArray getStringParticipants() {
        JSONArray array = new JSONArray();
        
        try {
            for (int i=0; i<participants.length(); i++) {
                JSONObject each = new JSONObject();
                each.put("is_calling_enabled", participants.getJSONObject(i).getBoolean("is_calling_enabled"));
                each.put("user_id", participants.getJSONObject(i).getLong("user_id"));
                array.put(each);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return array;
    }
    
    /**
     * Posts the whole reduced list for this live session, along with the user's id, session id,
     * device id and app id, then closes the screen once the server answers "Success".
     */
    void registerParticipants() {
        JSONObject object = new JSONObject();
        User user = (new User()).sharedUser(getApplicationContext());
        
        try {
            object.put("user", user.userId);
            object.put("session_id", user.sessionId);
            object.put("device_id", HelperMethod.getAndroidId(getApplicationContext()));
            object.put("app_id", Constants.APP_ID);
            object.put("live_id", liveId);
            object.put("participant_list", getStringParticipants());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        API.registerParticipants(this, object, new OnResult() {
            @Override
            public void onResult(Object response, ANError error) {
                hud.dismiss();
                
                // The callback only acts on a non-null response; with no response it just
                // dismisses the HUD.
                if (response != null) {
                    JSONObject result = (JSONObject) response;
                    
                    try {
                        if (result.getString("response").equalsIgnoreCase("Success")) {
                            HelperMethod.showGeneralAlert("Attention!", result.getString("response"), mContext);
                            finish();
                        } else {
                            HelperMethod.showGeneralAlert("Attention!", result.getString("response"), mContext);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    
    /**
     * Scratch list that `getParticipants` fills before wrapping it back into a `JSONArray`.
     */
    List<JSONObject> finalList;
    
    /**
     * Builds the dialog labels as "name (Role)", one per entry of `transferParticipantsList` and
     * in the same order. An unmapped role gives "name ()", and an entry that fails to parse leaves
     * a null slot.
     */
    String[] toStringArray() {
        if (transferParticipantsList == null) {
            return null;
        }
        
        String[] participantArray = new String[transferParticipantsList.length()];
        
        for (int i=0; i<transferParticipantsList.length(); i++) {
            try {
                JSONObject each = transferParticipantsList.getJSONObject(i);
                participantArray[i] = each.getString("name") + " " + "(" + getRoleName(each) + ")";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        return participantArray;
    }
    
    /**
     * Shows a single-choice dialog of transfer targets for the given participant and calls
     * `transferParticipant` when OK is pressed. It needs a non-empty `transferParticipantsList`,
     * which the row's transfer button checks before calling.
     */
    void showTransferUserList(JSONObject object) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            String nameToTransfer = object.getString("name");
            Long userIdToTransfer = object.getLong("user_id");
            // One-element array so the anonymous listeners can change the chosen id; it starts at
            // the first target to match the preselected index 0.
            Long[] transferTo = {null};
            // The moved participant's current calling flag is carried over to the transfer
            // request.
            boolean hasCallingAccess = object.getBoolean("is_calling_enabled");
            builder.setTitle("Transfer " + nameToTransfer + " to..");
            String[] transferObjects = toStringArray();
            transferTo[0] = transferParticipantsList.getJSONObject(0).getLong("user_id");
            
            builder.setSingleChoiceItems(transferObjects, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        JSONObject selected = transferParticipantsList.getJSONObject(which);
                        transferTo[0] = selected.getLong("user_id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (transferTo[0] != null) transferParticipant(userIdToTransfer, transferTo[0], hasCallingAccess);
                }
            });
            
            builder.setNegativeButton("Cancel", null);
            // Not cancelable, so the dialog closes only through OK or Cancel.
            builder.setCancelable(false);
            AlertDialog alert = builder.create();
            alert.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Asks the server to move `fromUserID` to `toUSerId` within this live session, passing along
     * the calling flag. On success the list is reloaded from the server so the rows show fresh
     * transfer state and stats.
     */
    void transferParticipant(Long fromUserID, Long toUSerId, boolean hasCallingAccess) {
        JSONObject object = new JSONObject();
        User user = (new User()).sharedUser(getApplicationContext());
        
        try {
            object.put("user", user.userId);
            object.put("session_id", user.sessionId);
            object.put("device_id", HelperMethod.getAndroidId(getApplicationContext()));
            object.put("app_id", Constants.APP_ID);
            object.put("live_id", liveId);
            object.put("from_user_id", fromUserID);
            object.put("to_user_id", toUSerId);
            object.put("is_calling_enabled", hasCallingAccess);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        API.transferParticipant(this, object, new OnResult() {
            @Override
            public void onResult(Object response, ANError error) {
                hud.dismiss();
                
                if (response != null) {
                    JSONObject result = (JSONObject) response;
                    
                    try {
                        if (result.getString("response").equalsIgnoreCase("Success")) {
                            HelperMethod.showGeneralAlert("Attention!", result.getString("response"), mContext);
                            
                            if (liveId != 0) {
                                getParticipants();
                            }
                        } else {
                            HelperMethod.showGeneralAlert("Attention!", result.getString("response"), mContext);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    
    /**
     * Renders one row per entry of `participants`. `getItem` and `getItemId` are not used, so rows
     * read the array directly by position.
     */
    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return participants.length();
        }
        
        @Override
        public Object getItem(int position) {
            return null;
        }
        
        @Override
        public long getItemId(int position) {
            return 0;
        }
        
        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are recycled, so every view state and listener below is set again on each
                // bind to avoid keeping another position's values.
                convertView = getLayoutInflater().inflate(R.layout.cell_participants, null);
            }
        
            RoundedImageView profileImage = convertView.findViewById(R.id.profileImage);
            TextView username = convertView.findViewById(R.id.username);
            TextView roleName = convertView.findViewById(R.id.roleName);
            TextView transferredTo = convertView.findViewById(R.id.transferredTo);
            TextView statsText = convertView.findViewById(R.id.statsText);
            LinearLayout btnTransfer = convertView.findViewById(R.id.btnTransfer);
            LinearLayout deleteUser = convertView.findViewById(R.id.deleteUser);
            Switch assignQueue = convertView.findViewById(R.id.assignQueue);
        
            try {
                JSONObject object = participants.getJSONObject(i);
            
                if (object.has("name")) {
                    username.setText(object.getString("name"));
                }
            
                if (object.has("role_name")) {
                    roleName.setText(getRoleName(object));
                    roleName.setVisibility(View.VISIBLE);
                } else {
                    roleName.setVisibility(View.INVISIBLE);
                }
            
                // When the key is missing, the image view is left as it is, which may be a
                // recycled row's picture.
                if (object.has("user_profile_pic_name")) {
                    // The picture URL is the app's `cloudFront` prefix followed by the stored file
                    // name, loaded with a half-size thumbnail first. Otherwise the default profile
                    // drawable is shown.
                    if (HelperMethod.isNull(object, "user_profile_pic_name") && object.getString("user_profile_pic_name").length() > 0) {
                        Glide
                                .with(getApplicationContext())
                                .load(myApp.cloudFront + object.getString("user_profile_pic_name"))
                                .thumbnail(0.5f)
                                .into(profileImage);
                    } else {
                        profileImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_200));
                    }
                }
            
                btnTransfer.setVisibility(View.INVISIBLE);
            
                // The delete button only affects the local list; the server is not updated until
                // Apply.
                deleteUser.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        participants.remove(i);
                        adapter.notifyDataSetChanged();
                    }
                });
            
                // The listener is attached before `setChecked` below, so binding also fires it.
                // That writes the row's own stored value back, which leaves the data unchanged.
                assignQueue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            // The flag is only updated when the entry already has it; entries from
                            // the load and add paths always do.
                            if (participants.getJSONObject(i).has("is_calling_enabled")) {
                                participants.getJSONObject(i).remove("is_calling_enabled");
                                participants.getJSONObject(i).put("is_calling_enabled", isChecked);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            
                if (object.has("is_calling_enabled")) {
                    assignQueue.setChecked(object.getBoolean("is_calling_enabled"));
                }
            
                // Locally added entries (without "p_id") can be deleted; server-registered ones
                // can only be transferred.
                if (!object.has("p_id")) {
                    deleteUser.setVisibility(View.VISIBLE);
                } else {
                    deleteUser.setVisibility(View.GONE);
                    btnTransfer.setVisibility(View.VISIBLE);
                }
            
                // The literal text "null" is treated as no transfer, so the label is hidden.
                if (object.has("transferred_to_name")
                        && object.getString("transferred_to_name") != null
                        && !object.getString("transferred_to_name").equalsIgnoreCase("null")) {
                
                    transferredTo.setText("Transferred To " + object.getString("transferred_to_name"));
                    transferredTo.setVisibility(View.VISIBLE);
                } else {
                    transferredTo.setVisibility(View.GONE);
                }
                
                // total_queue_joined, total_queue_completed, current_queue_size, total_parked
                int joined = 0;
                int completed = 0;
                int remaining = 0;
                int parked = 0;
                
                if (object.has("total_queue_joined")) {
                    joined = object.getInt("total_queue_joined");
                }
                
                if (object.has("current_queue_size")) {
                    remaining = object.getInt("current_queue_size");
                }
                
                if (object.has("total_queue_completed")) {
                    completed = object.getInt("total_queue_completed");
                }
                
                if (object.has("total_parked")) {
                    parked = object.getInt("total_parked");
                }
                
                // For example, joined 5, completed 3, remaining 2 and parked 0 give "Joined (5)
                // Completed (3)" on one line and "Remaining (2)  Parked (0)" on the next.
                String statsSummary = "Joined (" + joined+ ") " + " Completed (" + completed + ") \n" +
                                      "Remaining (" + remaining + ") " + " Parked (" + parked + ")";
                
                statsText.setText(statsSummary);
                
                btnTransfer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The target list is rebuilt from the current `participants` on each tap,
                        // so deletions and additions are reflected.
                        transferParticipantsList = prepareTransferList(object);
                        
                        if (transferParticipantsList.length() > 0) {
                            showTransferUserList(object);
                        }
                    }
                });
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
        
            return convertView;
        }
    };
    
    /**
     * Maps the three known role codes to display labels. Any other code, or a missing key, gives
     * an empty string.
     */
    String getRoleName(JSONObject object) {
        String roleLabel = "";
        
        if (object.has("role_name")) {
            try {
                String role_name = object.getString("role_name");
    
                switch (role_name) {
                    case "team_lead":
                        roleLabel = "Team Lead";
                        break;
                    
                    case "admin":
                        roleLabel = "Admin";
                        break;
                    
                    case "user":
                        roleLabel = "User";
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        return roleLabel;
    }
}
