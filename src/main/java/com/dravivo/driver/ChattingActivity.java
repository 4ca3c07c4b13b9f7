/*
 * Shows one group's chat for the driver and keeps it up to date. On resume a background loop calls
 * loadMessages once a second. Each call posts an HTTP fetch to the main thread, and the reply
 * replaces the messages list. showMessages binds that list to a new MessageAdapter only when its
 * size differs from lastMessageCount. Sending goes through sendMessage and ApiRequest with request
 * code 44, and onComplete swaps in the message list returned in that reply. onPause and onDestroy
 * clear the polling flag, so the loop stops after its current sleep.
 */
package com.dravivo.driver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.zendevan.drivrrpartner.activity.BaseActivity;
import com.zendevan.drivrrpartner.model.ChatData;
import com.zendevan.drivrrpartner.network.ApiRequest;
import com.zendevan.drivrrpartner.network.ResponseParser;
import com.zendevan.drivrrpartner.network.UploadCallback;
import com.zendevan.drivrrpartner.prefs.AppUtils;
import com.zendevan.drivrrpartner.prefs.CircleTransform;
import com.zendevan.drivrrpartner.prefs.PrefStore;
import com.taxiecaudor.driver.R;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ChattingActivity extends BaseActivity implements  UploadCallback {

    PrefStore session;
    private ListView listView;
    private EditText messageInput;
    private Button sendButton;
    private Uri pendingImage = null;
    /**
     * Size of the list last drawn by showMessages. loadMessages compares a fresh result against it
     * and skips the redraw when a poll brings the same number of messages.
     */
    int lastMessageCount=0;
    /**
     * Replaced whole by each successful fetch or send reply rather than updated in place. The
     * adapter keeps whichever list it was built with until showMessages builds a new one.
     */
    private ArrayList<ChatData.ChatMessage> messages = new ArrayList<>();
    String chatRoom = "riderchat";
    MessageAdapter adapter;
    /**
     * Cleared in onPause and onDestroy and set again in onResume. It is volatile so the polling
     * thread sees each change without locking.
     */
    volatile boolean polling = true;
    /**
     * Holds the newest polling thread. An older loop sees it no longer matches and exits, so after
     * repeated resumes only the latest loop keeps polling.
     */
    private volatile Thread pollingThread;

    /**
     * Offline, this only shows a toast. Otherwise the request is posted to the main looper because
     * the polling thread calls this method. The client and its response handler are therefore
     * created on the main thread, where the callbacks touch the list and the ListView.
     */
    private void loadMessages() {
        if (!AppUtils.isNetworkConnected(ChattingActivity.this)) {
            AppUtils.showToast(getResources().getString(
                    R.string.dialog_no_inter_message), this);
        } else {
            final ResponseParser parser = new ResponseParser(ChattingActivity.this);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AsyncHttpClient client = new AsyncHttpClient();
                    RequestParams params = new RequestParams();

                    // The group id stored in preferences selects which chat's messages come back.
                    params.put("id", session.getGroupId());
                    client.get("https://taxi-dispatch.example/chat/viewchat?", params,
                            new TextHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode,
                                              Header[] headers, String response) {
                                    try {
                                        if (parser.parseSuccessResponse(response)) {
                                            messages = parser
                                                    .parseMessageList(response);
                                            // Only a change in count redraws. With 5 messages
                                            // drawn, a poll that returns 5 leaves the screen as it
                                            // is, even though the field now holds the new list; a
                                            // poll that returns 6 rebuilds the adapter.
                                            if(lastMessageCount!=messages.size())
                                            {
                                                showMessages();
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Parse errors are only logged; the next poll, one second
                                        // later, tries again.
                                        e.printStackTrace();
                                    }
                                };

                                @Override
                                public void onFailure(int statusCode,
                                              Header[] headers, String response,
                                              Throwable e) {

                                    // A failed poll shows nothing to the user; it only closes any
                                    // progress dialog left open.
                                    AppUtils.dismissDialog();
                                }
                            });
                }
            });

        }
    }
    /**
     * Sends the typed text as a query parameter in a url handed to ApiRequest, and the reply
     * arrives in onComplete under code 44. Empty text only shows a toast.
     */
    private void sendMessage() {
        if (!AppUtils.isNetworkConnected(ChattingActivity.this)) {
            AppUtils.showToast(getResources().getString(R.string.dialog_no_inter_message), this);
        } else {
            if(messageInput.getText()!=null && !messageInput.getText().toString().equals(""))
            {
                HashMap<String, String> map = new HashMap<String, String>();
                try {
                    // Only the message text is URL-encoded, as UTF-8, so spaces or an ampersand in
                    // it cannot break the query. The ids are taken from preferences as they are.
                    map.put("url",
                            "https://taxi-dispatch.example/chat/sendmessage?id="+session.getGroupId()
                            + "&member_id="+session.getUserId()
                            + "&member_type="+"driver"
                            + "&message="+ URLEncoder.encode(messageInput.getText().toString(), "UTF-8"));
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                // The box is cleared as soon as the request is built, before any reply arrives, so
                // the driver can type the next message.
                messageInput.setText("");
                Log.d("resp", "" + map);
                new ApiRequest(ChattingActivity.this, map,
                        44, true, this);
            }else
            {
                Toast.makeText(this, "please type message and try again", Toast.LENGTH_SHORT).show();
            }

        }
    }
    /**
     * Converts a date string between two SimpleDateFormat patterns by parsing it into a Date and
     * formatting its milliseconds. With the patterns used in getView, a time part of 15:05:00
     * becomes 03:05 PM and the month turns into its short name.
     */
    public String formatDate(String currentFormat, String myFormat, String dateString) {
        SimpleDateFormat sdfSource = new SimpleDateFormat(currentFormat);
        SimpleDateFormat sdfDestination = new SimpleDateFormat(myFormat);
        Date date = null;
        try {
            date = sdfSource.parse(dateString);
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        long millisec = date.getTime();
        String strDate = sdfDestination.format(millisec);
        return strDate;
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onComplete(String response, final int requestCode) {
        // Only the reply to the send request from sendMessage is handled here, and that reply
        // carries the updated message list.
        if (requestCode == 44) {
            ResponseParser parser = new ResponseParser(ChattingActivity.this);
            try {
                if (parser.parseSuccessResponse(response)) {
                    Log.d("POST_MESSAGE_LIST-->", response.toString());
                    messageInput.setText("");
                    // Clearing first also empties the list the current adapter still holds. The
                    // parsed list then takes its place and showMessages rebuilds the view.
                    messages.clear();
                    messages = parser.parseMessageList(response);
                    showMessages();
                }
                // The dialog is closed whether or not the reply reported success, and again if
                // parsing throws.
                AppUtils.dismissDialog();
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.dismissDialog();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chatting_screen);
        // Switches the base screen's header to the group title bar: the menu button and the normal
        // title are hidden and the group title is shown.
        menuButton.setVisibility(View.GONE);
        groupTitleLayout.setVisibility(View.VISIBLE);
        titleLayout.setVisibility(View.GONE);
        session = new PrefStore(getApplicationContext());

        listView = (ListView) findViewById(R.id.chatting_List_LV);
        sendButton = (Button) findViewById(R.id.send_msg_BTN);
        messageInput = (EditText) findViewById(R.id.send_msg_ET);

        // The activity itself is the click listener, and onClick routes the send button id to
        // sendMessage.
        sendButton.setOnClickListener(this);
        groupNameView.setText(session.getGroupName());
        // Loads the stored group picture as a circle and falls back to the default group icon
        // while loading or on error. With no stored picture, the default icon goes through the
        // same circle transform.
        if (!session.getGroupImage().equals("") && session.getGroupImage() != null) {
            // setting the logo image
            Picasso.with(this).load(session.getGroupImage())
                    .placeholder(R.drawable.group_icon_circle)
                    .transform(new CircleTransform())
                    .error(R.drawable.group_icon_circle).into(groupImage);
        } else {
            // default logo image
            Picasso.with(this).load(R.drawable.group_icon_circle)
                    .placeholder(R.drawable.group_icon_circle)
                    .transform(new CircleTransform())
                    .error(R.drawable.group_icon_circle).into(groupImage);
        }
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, the chat list screen is started explicitly and this one
        // is finished, with a slide animation for the switch.
        super.onBackPressed();
        Intent i = new Intent(ChattingActivity.this, ChatActivity.class);
        startActivity(i);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Besides the send button, two header views lead to the chat list and to the group edit
        // screen, and both finish this activity.
        switch (v.getId()) {
            case R.id.send_msg_BTN:
                sendMessage();
                break;
            case R.id.btnActionNotification:
                intent = new Intent(ChattingActivity.this, ChatActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.slide_in_left,
                        R.anim.slide_out_right);
                break;
            case R.id.actionbarGroup_Title_LL:
                intent = new Intent(ChattingActivity.this, EditGroupActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.slide_in_left,
                        R.anim.slide_out_right);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the polling loop at its next check, which comes after the current fetch and sleep.
        polling = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling pauses while the screen is hidden, and onResume starts a fresh loop.
        polling = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag must be set before the new thread starts, or the loop would exit on its first
        // check.
        polling = true;
        startPolling();
    }

    // reloads the chat every second while the screen is active; a newer loop ends the older one
    void startPolling() {

        // Each call creates a new thread and stores it before starting it. The old loop's identity
        // check then fails on its next pass, even if polling is already true again.
        pollingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Both conditions are checked again on every pass. The flag stops polling on
                // pause, and the identity check retires a loop replaced by a newer startPolling.
                while (polling && Thread.currentThread() == pollingThread) {
                    try {

                        loadMessages();

                        // The one-second sleep sets the poll rate. An interrupt lands in the catch
                        // below, and the loop carries on.
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        });
        pollingThread.start();
    }

    /**
     * Row adapter in which every row layout holds both a sent bubble and a received bubble.
     * getView shows one and hides the other, depending on who wrote the message.
     */
    public class MessageAdapter extends ArrayAdapter<ChatData.ChatMessage> {

        public List<ChatData.ChatMessage> messages;
        int layoutRes;
        String formattedDate="";
        LayoutInflater inflater;

        public MessageAdapter(Context context, int layoutResource,
                              List<ChatData.ChatMessage> messages) {
            super(context, layoutResource, messages);
            this.layoutRes = layoutResource;
            this.messages = messages;
            // Uses the activity's inflater service, because the adapter is an inner class of the
            // activity.
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled, so every view below is set on each call, including the visibility
            // of both layouts and the image, to overwrite what a previous message left.
            if (convertView == null)
                convertView = inflater.inflate(layoutRes, null);

            // receiver's views
            RelativeLayout receivedMessageLayout = (RelativeLayout) convertView
                    .findViewById(R.id.received_msg_RL);
            ImageView receivedMessageImage = (ImageView) convertView
                    .findViewById(R.id.received_msgImg_IMGV);
            TextView receivedMessageText = (TextView) convertView
                    .findViewById(R.id.received_msgTxt_TV);
            TextView receiverMemberType = (TextView) convertView
                    .findViewById(R.id.member_type_TV);

            // my's views
            RelativeLayout myMessageLayout = (RelativeLayout) convertView
                    .findViewById(R.id.my_msg_RL);
            ImageView myMessageImage = (ImageView) convertView
                    .findViewById(R.id.my_msgImg_IMGV);
            TextView myMessageText = (TextView) convertView
                    .findViewById(R.id.my_msgTxt_TV);
            TextView myMemberType = (TextView) convertView
                    .findViewById(R.id.mymember_type);

            String id = session.getUserId();
            String messageszId = messages.get(position).getMemberId();

            // Reset for each row so that a message without a date does not show the date text left
            // from the previous row.
            formattedDate = "";
            // Server timestamps in the first pattern are shown in the second, 12-hour form below
            // the message text.
            if(!messages.get(position).getCreatedDate().equals("") && messages.get(position).getCreatedDate()!=null)
                formattedDate = formatDate("yyyy-MM-dd HH:mm:ss","MMM dd, yyyy hh:mm a", messages.get(position).getCreatedDate());

            // A message counts as the driver's own only when the member id matches the logged-in
            // user and the member type is driver. A rider with the same id lands in the received
            // branch.
            if (messageszId.equals(id) && messages.get(position).getMemberType().equals("driver")) {
                myMessageLayout.setVisibility(View.VISIBLE);
                receivedMessageLayout.setVisibility(View.GONE);

                // Without an image URL the default icon is set directly, so a recycled row does
                // not keep another sender's picture.
                if (!messages.get(position).getImageUrl().equals("")
                        && messages.get(position).getImageUrl() != null) {
                    // setting the logo image
                    Picasso.with(ChattingActivity.this)
                            .load(messages.get(position).getImageUrl())
                            .transform(new CircleTransform())
                            .placeholder(R.drawable.rider_user_icon)
                            .error(R.drawable.rider_user_icon)
                            .into(myMessageImage);
                } else {
                    // default logo image
                    myMessageImage.setImageResource(R.drawable.rider_user_icon);
                }
                // The message and its formatted time share one text view, separated by a blank
                // line.
                myMessageText.setText((messages.get(position).getMessage()+"\n\n"+formattedDate));
                myMemberType.setText((messages.get(position).getMemberType()));
            } else {
                receivedMessageLayout.setVisibility(View.VISIBLE);
                myMessageLayout.setVisibility(View.GONE);

                if (!messages.get(position).getImageUrl().equals("")
                        && messages.get(position).getImageUrl() != null) {
                    // setting the logo image
                    Picasso.with(ChattingActivity.this)
                            .load(messages.get(position).getImageUrl())
                            .transform(new CircleTransform())
                            .placeholder(R.drawable.rider_user_icon)
                            .error(R.drawable.rider_user_icon)
                            .into(receivedMessageImage);
                } else {
                    // default logo image
                    receivedMessageImage.setImageResource(R.drawable.rider_user_icon);
                }
                receivedMessageText.setText((messages.get(position).getMessage()+"\n\n"+formattedDate));
                receiverMemberType.setText((messages.get(position).getMemberType()));
            }
            return convertView;
        }
    }
    /**
     * Builds a fresh adapter over the current list each time instead of notifying the old one. It
     * then scrolls to the end and records the count that loadMessages compares against.
     */
    public  void showMessages()
    {
        adapter = new MessageAdapter(ChattingActivity.this,
                R.layout.message_list_items, messages);
        listView.setAdapter(adapter);

        // The selection aims past the last index so the list lands on the newest message at the
        // bottom.
        listView.setSelection(messages.size());

        lastMessageCount=messages.size();
    }
}
