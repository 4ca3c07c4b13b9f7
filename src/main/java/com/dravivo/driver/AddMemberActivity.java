/*
 * Lets the user add people to a chat group: it loads the group's current members, then every chat
 * user, and lists them with checkboxes. The member list must arrive first, because the list
 * adapter checks each user against it to tick and lock existing members. Rows the user ticks
 * collect in selectedMembers, and the update button sends their ids and types to the server. All
 * three requests report back through onComplete, keyed by request code. The group id for each
 * request is read from PrefStore.
 */
package com.dravivo.driver;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.zendevan.drivrrpartner.activity.BaseActivity;
import com.zendevan.drivrrpartner.model.ChatData;
import com.zendevan.drivrrpartner.model.ChatData.ChatUser;
import com.zendevan.drivrrpartner.model.ChatData.GroupMember;
import com.zendevan.drivrrpartner.network.ApiRequest;
import com.zendevan.drivrrpartner.network.MultipartUploader;
import com.zendevan.drivrrpartner.network.ResponseParser;
import com.zendevan.drivrrpartner.network.UploadCallback;
import com.zendevan.drivrrpartner.prefs.AppUtils;
import com.zendevan.drivrrpartner.prefs.CircleTransform;
import com.zendevan.drivrrpartner.prefs.PrefStore;
import com.taxiecaudor.driver.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Both ApiRequest and MultipartUploader are given this activity as their callback, so every server
 * reply arrives in onComplete.
 */
public class AddMemberActivity extends BaseActivity implements UploadCallback {

    private ListView memberListView;
    private Button updateButton;
    private List<ChatUser> allUsers;
    /**
     * Filled from the member-list reply and read by the adapter's getView. This is why the user
     * list is requested only after this list is parsed.
     */
    private ArrayList<GroupMember> groupMembers;
    /**
     * Users ticked on this screen, in the order they were ticked. getMemberIds and getMemberTypes
     * both walk this one list, so the n-th id lines up with the n-th type.
     */
    private ArrayList<GroupMember> selectedMembers = new ArrayList<ChatData.GroupMember>();
    String chatType = "riderchat";

    PrefStore session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_newmember_layout);

        // menuButton is inherited from BaseActivity and is hidden on this screen.
        menuButton.setVisibility(View.GONE);

        session = new PrefStore(getApplicationContext());

        memberListView = (ListView) findViewById(R.id.group_member_LV);
        updateButton = (Button) findViewById(R.id.update_memberList_BTN);
        // The activity itself is the listener, and onClick tells the buttons apart by view id.
        updateButton.setOnClickListener(this);

        setTitle(getResources().getString(R.string.text_chat_addmember));

        // Only the member list is requested here. onComplete requests the user list once it
        // succeeds.
        loadGroupMembers();
    }

    private void addMembersToGroup(String memberId, String membersType) {

        // When offline it shows a toast and returns before any progress dialog opens, so there is
        // nothing to dismiss.
        if (!AppUtils.isNetworkConnected(this)) {
            AppUtils.showToast(getResources().getString(R.string.dialog_no_inter_message), this);
            return;
        }

        AppUtils.showProgressDialog(this, "", "", false);

        HashMap<String, String> jsonMap = new HashMap<>();
        jsonMap.put("url", "https://backend.example/chat/addmembers");
        jsonMap.put("id", session.getGroupId());
        jsonMap.put("members", memberId);
        // With nothing selected, members and members_type are both empty strings and the request
        // is still sent.
        jsonMap.put("members_type", membersType);
        Log.d("addgroup-->", jsonMap.toString());

        // Request code 47 routes the upload's reply to the matching branch of onComplete.
        new MultipartUploader(this, jsonMap, 47, this);
    }

    private void loadAllUsers() {

        if (!AppUtils.isNetworkConnected(this)) {
            AppUtils.showToast(getResources().getString(R.string.dialog_no_inter_message), this);
            return;
        }

        AppUtils.showProgressDialog(this, "", "", false);

        HashMap<String, String> jsonMap = new HashMap<String, String>();
        jsonMap.put("url", "https://backend.example/chat/listusers");

        new ApiRequest(this, jsonMap, 39, true, this);
    }

    private void loadGroupMembers() {

        if (!AppUtils.isNetworkConnected(this)) {
            AppUtils.showToast(getResources().getString(R.string.dialog_no_inter_message), this);
            return;
        }

        AppUtils.showProgressDialog(this, "", "", false);

        HashMap<String, String> jsonMap = new HashMap<String, String>();
        // The group id is appended to the query string as it is, without encoding.
        jsonMap.put("url", "https://backend.example/chat/viewgroupmembers?id=" + session.getGroupId());

        new ApiRequest(this, jsonMap, 42, true, this);
    }

    @Override
    public void onComplete(String result, int reqCode) {

        // 39: all users, 42: current group members, 47: members added
        if (reqCode == 39) {

            ResponseParser mResponseParser = new ResponseParser(this);

            if (mResponseParser.parseSuccessResponse(result)) {
                Log.d("GET_ALL_USER_LIST-->", result.toString());

                // Replaces the list for each reply. A new adapter is built on it, with fresh
                // per-row state arrays of the same size.
                allUsers = mResponseParser.parseUserList(result);

                UserListAdapter adapter = new UserListAdapter(this, R.layout.new_groupchat_item, allUsers);
                memberListView.setAdapter(adapter);
            }
            // Dismissed whether or not the reply parsed as a success.
            AppUtils.dismissDialog();
        }

        if (reqCode == 42) {

            ResponseParser mResponseParser = new ResponseParser(this);
            // The dialog is dismissed on failure as well as on success, before loadAllUsers shows
            // its own. If the member list fails, the user list is never requested and the list
            // stays empty.
            AppUtils.dismissDialog();

            if (mResponseParser.parseSuccessResponse(result)) {
                Log.d("GET_ALL_USER_LIST-->", result.toString());

                groupMembers = mResponseParser.parseMemberList(result);

                // Chaining the user-list request here ensures groupMembers is set before any row
                // is drawn.
                loadAllUsers();
            }
        }

        if (reqCode == 47) {
            ResponseParser mResponseParser = new ResponseParser(this);

            if (mResponseParser.parseSuccessResponse(result)) {
                Log.d("POST_ADDNEW_MEMBER-->", result.toString());

                // On success it moves to ChatActivity and closes this screen. On failure it stays
                // here with the selection kept.
                startActivity(new Intent(AddMemberActivity.this, ChatActivity.class));
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
            AppUtils.dismissDialog();
        }

    }

    /**
     * Scans every member without stopping early and matches on both id and type. For example, id
     * "5" with type "user" is not a member if the group only holds id "5" with type "driver".
     */
    public boolean isAlreadyMember(String memberId, String memberType) {

        boolean retValue = false;

        for (int i = 0; i < groupMembers.size(); i++) {

            if (groupMembers.get(i).getId().equals(memberId) && groupMembers.get(i).getType().equals(memberType)) {
                retValue = true;
            }
        }

        Log.d("isAlready-->", memberId + " " + retValue);

        return retValue;
    }

    /**
     * Prepends a comma before each id, then drops the first character. For example, ids 3 then 8
     * give ",3,8", which becomes "3,8". No selection returns "".
     */
    public String getMemberIds() {

        String strIds = "";

        for (GroupMember member : selectedMembers) {
            System.out.println("membersId = " + member.getId());
            strIds = strIds + "," + member.getId();
        }

        if (strIds.length() != 0)
            strIds = strIds.substring(1, strIds.length());
        return strIds;
    }

    /**
     * Built the same way as getMemberIds and from the same list, so the types stay in step with
     * the ids.
     */
    public String getMemberTypes() {

        String strTypes = "";

        for (GroupMember member : selectedMembers) {
            System.out.println("membersType = " + member.getType());
            strTypes = strTypes + "," + member.getType();
        }

        if (strTypes.length() != 0)
            strTypes = strTypes.substring(1, strTypes.length());
        return strTypes;
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, it opens ChattingActivity and closes this screen.
        super.onBackPressed();

        startActivity(new Intent(AddMemberActivity.this, ChattingActivity.class));

        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.btnActionNotification:
                // Opens EditGroupActivity and closes this screen.
                startActivity(new Intent(AddMemberActivity.this, EditGroupActivity.class));
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;

            case R.id.update_memberList_BTN:
                addMembersToGroup(getMemberIds(), getMemberTypes());
                break;
        }
    }

    /**
     * Custom Adapter For ListView
     */
    public class UserListAdapter extends ArrayAdapter<ChatUser> {

        /**
         * A row's position indexes both users and the two state arrays below.
         */
        public List<ChatUser> users;
        int layoutResId;
        LayoutInflater inflater;
        /**
         * Checked and enabled flags per position, kept outside the views because recycled rows
         * would otherwise show another user's state. Java initialises them to false.
         */
        boolean[] checkedState;
        boolean[] enabledState;

        public UserListAdapter(Context context, int resource, List<ChatUser> usersList) {
            super(context, resource, usersList);

            layoutResId = resource;
            users = usersList;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            checkedState = new boolean[users.size()];
            enabledState = new boolean[users.size()];
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // 2. Get rowView from inflater

            if (convertView == null) {
                // Inflates a new row only when there is no recycled view to reuse.
                convertView = inflater.inflate(layoutResId, null);
            }

            // 3. Get customers icon and name views from the rowView

            final TextView name = (TextView) convertView.findViewById(R.id.all_userName_TV);
            final TextView chatType = (TextView) convertView.findViewById(R.id.all_userType_TV);
            final ImageView image = (ImageView) convertView.findViewById(R.id.all_userImage_IMGV);
            final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.select_user_CB);


            // Restores the saved state for this position. For rows that are already members, the
            // code below then locks and ticks the box.
            checkBox.setChecked(checkedState[position]);
            checkBox.setEnabled(enabledState[position]);
            checkBox.setVisibility(View.VISIBLE);
            chatType.setVisibility(View.VISIBLE);

            // A new listener is attached on each bind, so position and checkBox refer to the row
            // being shown now.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (checkBox.isChecked()) {
                        checkedState[position] = true;
                        // Ticking records the state and adds a new GroupMember with this user's id
                        // and type to the selection.
                        Toast.makeText(AddMemberActivity.this, "is checked = " + users.get(position).getId(), Toast.LENGTH_SHORT).show();

                        GroupMember member = new GroupMember();
                        member.setId(users.get(position).getId());
                        member.setType(users.get(position).getType());

                        selectedMembers.add(member);


                    } else {
                        checkedState[position] = false;
                        Toast.makeText(AddMemberActivity.this, "is unchecked = " + users.get(position).getId(), Toast.LENGTH_SHORT).show();

                        // Unticking removes only the first selected entry whose id and type match
                        // this user.
                        String memberId = users.get(position).getId();
                        if (selectedMembers.size() != 0) {
                            for (int i = 0; i < selectedMembers.size(); i++) {

                                // The entry whose id and type both match is removed.
                                if (selectedMembers.get(i).getId().equals(memberId)
                                        && selectedMembers.get(i).getType().equals(users.get(position).getType())) {

                                    selectedMembers.remove(i);
                                    break;
                                }
                            }
                        }
                    }
                }
            });

            // When the group has no members, every row can be ticked.
            if (groupMembers.size() != 0) {

                // Existing members are shown ticked and disabled, and that state is saved for
                // recycling. They are never added to selectedMembers, so they are not sent again.
                if (isAlreadyMember(users.get(position).getId(), users.get(position).getType())) {

                    checkBox.setEnabled(false);
                    checkBox.setChecked(true);
                    checkedState[position] = true;
                    enabledState[position] = false;
                } else {

                    enabledState[position] = true;
                    checkBox.setEnabled(true);
                }

                name.setText(users.get(position).getFirstName() + " " + users.get(position).getLastName());

                // A null or empty image URL shows the default icon without starting a network
                // load.
                if (users.get(position).getImage() == null || users.get(position).getImage().equals("")) {
                    image.setImageResource(R.drawable.rider_user_icon);

                } else {
                    // Picasso crops the image to a circle and shows the default icon while loading
                    // and if the load fails.
                    Picasso.with(AddMemberActivity.this)
                            .load(users.get(position).getImage())
                            .transform(new CircleTransform())
                            .placeholder(R.drawable.rider_user_icon)
                            .error(R.drawable.rider_user_icon)
                            .into(image);
                }
            } else {

                // With no members to check against, every row stays selectable.
                enabledState[position] = true;
                checkBox.setEnabled(true);
                name.setText(users.get(position).getFirstName() + " " + users.get(position).getLastName());
                if (users.get(position).getImage() == null || users.get(position).getImage().equals("")) {
                    image.setImageResource(R.drawable.rider_user_icon);

                } else {
                    Picasso.with(AddMemberActivity.this)
                            .load(users.get(position).getImage())
                            .transform(new CircleTransform())
                            .placeholder(R.drawable.rider_user_icon)
                            .error(R.drawable.rider_user_icon)
                            .into(image);
                }
            }

            // Only the type "user" is labelled as a rider, in green. Any other type is labelled as
            // a driver, in red.
            if (users.get(position).getType().equals("user")) {
                chatType.setText(getResources().getString(R.string.text_chat_rider));
                chatType.setTextColor(Color.GREEN);

            } else {
                chatType.setText(getResources().getString(R.string.text_chat_driver));
                chatType.setTextColor(Color.RED);
            }

            // 4. Return rowView
            return convertView;
        }


    }

}
