/*
 * Driver-side group chat screen with two tabs: one lists the groups this driver belongs to,
 * fetched with the driver's id and the type "driver", and the other lists users to pick as members
 * of a new group. Ticking rows in the user list fills selectedMembers, which the create dialog
 * turns into comma-joined id and type strings for a multipart upload with request code 40;
 * onComplete then reloads the groups and switches back to the chats tab. A group picture comes
 * from the gallery (code 112) or the camera (code 113) and goes through a square crop. It is then
 * downscaled, turned upright from its EXIF orientation and saved as a new JPEG whose path is
 * uploaded. Tapping a group stores its fields in PrefStore and opens ChattingActivity.
 */
package com.dravivo.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;
import com.taxiecaudor.driver.R;
import com.zendevan.drivrrpartner.activity.BaseActivity;
import com.zendevan.drivrrpartner.model.ChatData;
import com.zendevan.drivrrpartner.network.MultipartUploader;
import com.zendevan.drivrrpartner.network.ResponseParser;
import com.zendevan.drivrrpartner.network.UploadCallback;
import com.zendevan.drivrrpartner.prefs.AppUtils;
import com.zendevan.drivrrpartner.prefs.CircleTransform;
import com.zendevan.drivrrpartner.prefs.Logger;
import com.zendevan.drivrrpartner.prefs.PrefStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Receives the group-creation reply through UploadCallback.onComplete; the two tab rows use this
 * activity as their click listener.
 */
public class ChatActivity extends BaseActivity implements UploadCallback{

	private LinearLayout chatsLayout;
	private LinearLayout newGroupLayout;
	private LinearLayout chatsTabSelector;
	private LinearLayout newGroupTabSelector;
	private LinearLayout chatMainLayout;
	private LinearLayout newGroupMainLayout;
	private ListView userListView;
	private ListView chatsListView;
	
	private TextView chatsTabText;
	private TextView newGroupTabText;
	private Button createGroupButton;
	Dialog createGroupDialog;
	
	/**
	 * Filled by loadUsers and indexed by list position in UserSelectAdapter; each load replaces
	 * the whole list.
	 */
	private List<ChatData.ChatUser> users;
	/**
	 * Filled by loadGroups; the item click handler reads it by row position, which matches the
	 * adapter order because the adapter wraps this same list.
	 */
	private List<ChatData.ChatGroup> chatGroups;
	/**
	 * Path of the saved, rotated group picture sent as "image"; it stays null until a crop
	 * succeeds and is "" if saving the copy failed.
	 */
	private String groupImagePath;
	private String cameraImagePath;
	private String defaultText = "";
	PrefStore session;
    /**
     * Members ticked in the user list, in the order they were ticked; shared by the checkbox
     * handler, the new-group tab, getMemberIds, getMemberTypes and onComplete, which clears it
     * after a group is created.
     */
    private ArrayList<ChatData.GroupMember> selectedMembers = new ArrayList<ChatData.GroupMember>();
	ImageView groupImageView;
	
	/**
	 * File the camera writes to; set by captureImageWithCamera and read back when request 113
	 * returns.
	 */
	private Uri cameraUri = null;
	String logTag = "riderchat";
	 
	/**
	 * Returns a new bitmap drawn through a rotation matrix with filtering on; for 90 or 270
	 * degrees width and height swap, e.g. 200x100 becomes 100x200. The source bitmap is left as it
	 * is.
	 */
	public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
	 
	/**
	 * Decodes the file at reduced size in two passes: the first reads only the dimensions, the
	 * second decodes pixels with the sample size worked out in between. Any IOException, including
	 * a missing file, gives null.
	 */
	private Bitmap decodeScaledBitmap(File dataTemp) {
        try {
            //Decode image size
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeStream allocates no pixels and only fills
            // outWidth and outHeight; a fresh stream is opened for the second pass because this
            // one has already been read.
            opts.inJustDecodeBounds = true;
            FileInputStream boundsStream = new FileInputStream(dataTemp);
            BitmapFactory.decodeStream(boundsStream, null, opts);
            boundsStream.close();
         
            //Find the correct scale
            int tempHeight = opts.outHeight;
            int tempWidth = opts.outWidth;
            int scale = 1;
            // Halves the size while both halves stay at least 70 pixels, adding one per halving.
            // E.g. 1000x800 goes to 500x400 (2), 250x200 (3), 125x100 (4), then 62 is below 70, so
            // scale is 4. A 100x100 image stops at once with scale 1.
            while (true) {
                if (tempWidth / 2 < 70 || tempHeight / 2 < 70)
                    break;
                tempWidth = tempWidth / 2;
                tempHeight = tempHeight / 2;
                scale++;
            }
            //Decode bitmap
            BitmapFactory.Options opts2 = new BitmapFactory.Options();
            // scale is halvings plus one, not a power of two; BitmapFactory rounds inSampleSize
            // down to a power of two, so a scale of 3 samples by 2.
            opts2.inSampleSize = scale;
            FileInputStream bitmapStream = new FileInputStream(dataTemp);
            Bitmap bitmap = BitmapFactory.decodeStream(bitmapStream, null, opts2);
            bitmapStream.close();
            return bitmap;
        } catch (IOException e) {
        return null;
        }
    }

	 /**
	  * Called for Crop.REQUEST_CROP, the code onActivityResult treats as the crop request. On
	  * success the cropped image is shown as a circle at once, and groupImagePath is then set to a
	  * rotated, downscaled copy. That copy is what createGroup uploads, not the crop output
	  * itself.
	  */
	 private void handleCropResult(int resultCode, Intent result) {
		 if (resultCode == Activity.RESULT_OK) {
			 Logger.logInfo("FLEET APP:-", "Handle crop");
			 // Turns the crop output Uri into a filesystem path, needed because saveRotatedImage
			 // reads EXIF tags and pixels from a path.
			 String fullPath = getImagePathFromUri(Crop.getOutput(result));
			 
			 // Shows the crop straight from its Uri, clipped to a circle, without waiting for the
			 // rotated copy; the group icon covers loading and failure.
			 Picasso.with(ChatActivity.this).load(Crop.getOutput(result)).placeholder(R.drawable.group_icon_circle).transform(new CircleTransform()).error(R.drawable.group_icon_circle).into(groupImageView);
			 
			 groupImagePath=saveRotatedImage(fullPath);
		 } else if (resultCode == Crop.RESULT_ERROR) {
			 // crop error result
			 Toast.makeText(ChatActivity.this, Crop.getError(result).getMessage(), 
					 Toast.LENGTH_SHORT).show();
		 }
	 }

	 
	 /**
	  * Do the image cropping
	  * @param sUri
	  */
	 private void startCrop(Uri sUri) {

		 // Crop output goes to a new file in the external storage root named by the current time
		 // in milliseconds.
		 Uri destination = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), Calendar.getInstance().getTimeInMillis()+".jpg"));
	    
		 	// asSquare fixes a 1:1 aspect; the result comes back to onActivityResult under
		 	// Crop.REQUEST_CROP.
		 	new Crop(sUri).output(destination).asSquare().start(ChatActivity.this);
	 }


	 /**
	  * Method to create group
	  * @param groupImage
	  * @param groupName
	  */
	private void createGroup(String groupImage, String groupName, String createdBy, String created_by_type, String membersId, String membersType) {
		// With no connection only a toast is shown; nothing is sent and the create dialog stays
		// open.
		if (AppUtils.isNetworkConnected(ChatActivity.this)) {

			// This progress dialog is dismissed in onComplete for request code 40, on success or
			// failure.
			AppUtils.showProgressDialog(ChatActivity.this, "", "", false);
		    
			HashMap<String, String> data = new HashMap<String, String>();
			// The endpoint travels in the same map as the form fields under "url"; "image" holds a
			// local file path, or null if no picture was cropped yet.
			data.put("url", "https://api.example/chat/addgroup");
			data.put("title", groupName);
			data.put("image", groupImage);
			data.put("created_by", createdBy);
			data.put("created_by_type", created_by_type);
			// members and members_type are comma-joined lists in matching order, e.g. "7,12" with
			// "user,driver"; both are empty strings when nobody is selected.
			data.put("members", membersId);
			data.put("members_type", membersType);
			Log.d("addgroup-->", data.toString());

			// Request code 40 is what onComplete checks to recognise the reply to this upload.
			new MultipartUploader(ChatActivity.this, data, 40, ChatActivity.this);
		}
		else
		{
			AppUtils.showToast(getResources().getString(R.string.dialog_no_inter_message), ChatActivity.this);
		}
	}
	
	/**
	 * Get image path from image URI
	 * @param uri
	 * @return ImagePath
	 */
    private String getImagePathFromUri(Uri uri){
        String path;
        final String[] filePathColumn = { MediaStore.Images.Media.DATA };
        // Queries all columns and then looks up DATA by name; the first row is taken as the match.
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        // A null cursor falls back to the Uri's own path component.
        if(cursor == null){
            path = uri.getPath();
        }else{
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            path = cursor.getString(columnIndex);
            cursor.close();
        }
        return path;
    }
	
    /**
	 * Get user list
	 */
	private void loadUsers()
	{
		// Fetches the full user list; the request carries no parameters.
		if (AppUtils.isNetworkConnected(ChatActivity.this)) {

			AppUtils.showProgressDialog(ChatActivity.this, "", "", false);

			RequestParams rp = new RequestParams();
        	AsyncHttpClient httpclient = new AsyncHttpClient();
		    
        	final ResponseParser parser = new ResponseParser(ChatActivity.this);
			httpclient.get("https://api.example/chat/listusers", rp, new TextHttpResponseHandler() {
				@Override
				public void onSuccess(int arg0, Header[] arg1, String arg2) {

					// On a success response the list and its adapter are replaced, which also
					// unticks every box because the new adapter starts with a fresh all-false
					// state array.
					if(parser.parseSuccessResponse(arg2))
					{
						Log.d("GET_ALL_USER_LIST-->",arg2.toString());
						
						users=parser.parseUserList(arg2);
						UserSelectAdapter adapter=new UserSelectAdapter(ChatActivity.this,R.layout.new_groupchat_item,users);
						userListView.setAdapter(adapter);
					}

					// The progress dialog is closed whether parsing succeeded or not; a failed
					// request shows nothing more.
					AppUtils.dismissDialog();
				}

				@Override
				public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {

					AppUtils.dismissDialog();
				}
			});
		}
		else
		{
			AppUtils.showToast(getResources().getString(R.string.dialog_no_inter_message), ChatActivity.this);
		}
	}
	
	/**
	 * Get group list
	 */
	private void loadGroups()
	{
		if (AppUtils.isNetworkConnected(ChatActivity.this)) {

			AppUtils.showProgressDialog(ChatActivity.this, "", "", false);

			AsyncHttpClient httpclient = new AsyncHttpClient();
			RequestParams rp = new RequestParams();
			// Groups are filtered by the current driver: the id from PrefStore and the fixed type
			// "driver", the same pair createGroup sends as creator.
			rp.put("member_id", session.getUserId());
			rp.put("member_type","driver");

			final ResponseParser parser = new ResponseParser(ChatActivity.this);
			httpclient.get("https://api.example/chat/viewgroups?", rp, new TextHttpResponseHandler() {
				@Override
				public void onSuccess(int arg0, Header[] arg1, String arg2) {

					if (parser.parseSuccessResponse(arg2)) {
						Log.d("GET_ALL_GROUP_LIST-->", arg2.toString());

						// chatGroups and the adapter are set together, since the item click
						// handler indexes chatGroups by row position.
						chatGroups = parser.parseGroupList(arg2);
						GroupListAdapter adapter = new GroupListAdapter(ChatActivity.this, R.layout.new_groupchat_item, chatGroups);
						chatsListView.setAdapter(adapter);
					}

					AppUtils.dismissDialog();
				}

				@Override
				public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {

					AppUtils.dismissDialog();
				}
			});
		}
		else
		{
			AppUtils.showToast(getResources().getString(R.string.dialog_no_inter_message), ChatActivity.this);
		}
	}


	/**
	 * User select list adapter
	 */
	public class UserSelectAdapter extends ArrayAdapter<ChatData.ChatUser> {

		int itemLayout;
		public List<ChatData.ChatUser> users;		
		LayoutInflater inflater;
		/**
		 * One flag per user position, sized once in the constructor; it carries each row's tick
		 * across view recycling, since a reused row view would otherwise show the previous row's
		 * box state.
		 */
		boolean[] checkedStates;

		public UserSelectAdapter(Context context, int resource,
				List<ChatData.ChatUser> users) {
			super(context, resource, users);
			this.itemLayout = resource;
			this.users = users;
			// Uses the activity's getSystemService, as this adapter is an inner class of
			// ChatActivity.
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			checkedStates = new boolean[this.users.size()];
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Reuses the recycled row when there is one; every view below is rebound so nothing
			// from the earlier row shows through.
			View view = convertView;
			
			if(view==null)
			{
				view=inflater.inflate(itemLayout, null);
			}

			final TextView nameTv = (TextView) view.findViewById(R.id.all_userName_TV);
			final TextView userTypeTv = (TextView) view.findViewById(R.id.all_userType_TV);
			ImageView image=(ImageView)view.findViewById(R.id.all_userImage_IMGV);
			final CheckBox checkBox=(CheckBox)view.findViewById(R.id.select_user_CB);
			
			checkBox.setVisibility(View.VISIBLE);
			userTypeTv.setVisibility(View.VISIBLE);
			 
			
			// setChecked does not fire the click listener, so restoring a row's state here never
			// adds or removes members.
			checkBox.setChecked(checkedStates[position]);
			checkBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 // isChecked already reflects the new state when onClick runs, so a tap that
					 // ticks the box adds a member carrying the user's id and type.
					 if (checkBox.isChecked()){
					        checkedStates[position] = true;
					        Toast.makeText(ChatActivity.this, "is checked = "+users.get(position).getId(), Toast.LENGTH_SHORT).show();
					        
					        ChatData.GroupMember member = new ChatData.GroupMember();
					        member.setId(users.get(position).getId());
					        member.setType(users.get(position).getType());

							// Ticking and unticking alternate per row, so each user appears at
							// most once in selectedMembers.
							selectedMembers.add(member);

					 }else{
						 	checkedStates[position] = false;
						 	//Remove it from the selected members
						 	Toast.makeText(ChatActivity.this, "is unchecked = "+users.get(position).getId(), Toast.LENGTH_SHORT).show();
					        String id=users.get(position).getId();		
					        
					        // Removes only the first entry with the same id, then stops; an id
					        // that is not found leaves the list unchanged.
					        for(int i =0;i<selectedMembers.size();i++)
							{
								if(selectedMembers.size()!=0)
								{
									if(selectedMembers.get(i).getId().equals(id))
									{
										selectedMembers.remove(i);
										break;
									}
								}
							}
					        	        
					 }
				}
			});

			
			nameTv.setText(users.get(position).getFirstName()+" "+users.get(position).getLastName());
			// A null or empty image URL loads the default icon through Picasso too, so a recycled
			// row replaces any earlier picture.
			if(users.get(position).getImage()!=null&&!users.get(position).getImage().equals(""))
			{
				Picasso.with(ChatActivity.this).load(users.get(position).getImage()).transform(new CircleTransform()).placeholder(R.drawable.rider_user_icon).error(R.drawable.rider_user_icon).into(image);
			}
			else
			{
				Picasso.with(ChatActivity.this).load(R.drawable.rider_user_icon).transform(new CircleTransform()).placeholder(R.drawable.rider_user_icon).error(R.drawable.rider_user_icon).into(image);
			}
			
			// Type "user" is labelled as a rider in green; any other type is labelled as a driver
			// in red.
			if(users.get(position).getType().equals("user"))
			{
				userTypeTv.setText(getResources().getString(R.string.text_chat_rider));
				userTypeTv.setTextColor(Color.GREEN);
			}
			else
			{
				userTypeTv.setText(getResources().getString(R.string.text_chat_driver));
				userTypeTv.setTextColor(Color.RED);
			}
			
			return view;
		}

	}
	
	/**
	 * Group list adapter
	 *
	 */
	public class GroupListAdapter extends ArrayAdapter<ChatData.ChatGroup> {

		int itemLayout;
		public List<ChatData.ChatGroup> groups;		
		LayoutInflater inflater;

		public GroupListAdapter(Context context, int resource,
				List<ChatData.ChatGroup> groups) {
			super(context, resource, groups);
			this.itemLayout = resource;
			this.groups = groups;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			if (view == null) {
				view = inflater.inflate(itemLayout, null);
			}

			TextView nameTv = (TextView) view.findViewById(R.id.all_userName_TV);
			ImageView image=(ImageView)view.findViewById(R.id.all_userImage_IMGV);


			// An empty image string shows the group icon; loading it through Picasso keeps a
			// recycled row from showing another group's picture.
			if(!groups.get(position).getImage().equals("")){
				Picasso.with(ChatActivity.this).load(groups.get(position).getImage()).placeholder(R.drawable.group_icon_circle).transform(new CircleTransform()).error(R.drawable.group_icon_circle).into(image);
			}
			else{
				Picasso.with(ChatActivity.this).load(R.drawable.group_icon_circle).placeholder(R.drawable.group_icon_circle).transform(new CircleTransform()).error(R.drawable.group_icon_circle).into(image);
			}
			nameTv.setText(groups.get(position).getName());
			
			
			return view;
		}

	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);
		Uri uri=null;


		// 112 is the gallery pick started in pickImageFromGallery; a null Intent ends here without
		// cropping.
		if (requestCode==112) {

			if(intent==null)
			{
				return;
			}


			// The picked image's Uri goes straight to cropping; a file path is looked up only
			// after the crop.
			uri=intent.getData();

			Logger.logInfo(logTag, "Choose photo on activity result");
			startCrop(uri);
		}
		else if(requestCode==113)
		{

			// A cancelled capture leaves the placeholder file empty, and nothing is cropped.
			if(resultCode!=RESULT_OK)
				return;
			// 113 is the camera capture; without cameraUri there is no file to crop, so the user
			// is told and nothing else happens.
			if(cameraUri==null)
			{
				Toast.makeText(this,getResources().getString(R.string.toast_unable_to_selct_image),Toast.LENGTH_LONG).show();
				return;
			}	
			cameraImagePath=cameraUri.getPath();		
			Logger.logInfo(logTag, "Take photo on activity result");
			startCrop(cameraUri);
		}
		 else if (requestCode == Crop.REQUEST_CROP) {
			 // crop request
			 Logger.logInfo(logTag, "Crop photo on activity result");
			 // handleCropResult acts on success or error only; any other resultCode, such as a
			 // cancel, does nothing.
			 handleCropResult(resultCode, intent);
		 }
	}

	@Override
	public void onClick(View v) {

		// Switches tabs by swapping selector and text colours and which main layout is visible;
		// each switch also reloads that tab's list from the server.
		switch (v.getId()) {
		case R.id.chats_LL:
			loadGroups();
			chatsTabSelector.setBackgroundColor(getResources().getColor(R.color.white));
			newGroupTabSelector.setBackgroundColor(getResources().getColor(R.color.theme_color));
			chatsTabText.setTextColor(getResources().getColor(R.color.white));
			newGroupTabText.setTextColor(getResources().getColor(R.color.grey_color));
			
			chatMainLayout.setVisibility(View.VISIBLE);
			newGroupMainLayout.setVisibility(View.GONE);
		break;
		case R.id.new_group_LL:
			loadUsers();
			chatsTabSelector.setBackgroundColor(getResources().getColor(R.color.theme_color));
			newGroupTabSelector.setBackgroundColor(getResources().getColor(R.color.white));
			chatsTabText.setTextColor(getResources().getColor(R.color.grey_color));
			newGroupTabText.setTextColor(getResources().getColor(R.color.white));
			
			chatMainLayout.setVisibility(View.GONE);
			newGroupMainLayout.setVisibility(View.VISIBLE);
			// Selections are cleared because loadUsers rebuilds the adapter with every box
			// unticked; keeping old members would send users the screen no longer shows as ticked.
			selectedMembers.clear();
			break;
			case R.id.btnActionNotification:		
				
				onBackPressed();
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				break;
		default:
			break;
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_screen);

		menuButton.setVisibility(View.GONE);
		
		// session must exist before loadGroups below, which reads the user id from it.
		session = new PrefStore(getApplicationContext());
		
		chatsLayout=(LinearLayout)findViewById(R.id.chats_LL);
		newGroupLayout=(LinearLayout)findViewById(R.id.new_group_LL);
		chatsTabSelector=(LinearLayout)findViewById(R.id.chaat_selector_LL);
		newGroupTabSelector=(LinearLayout)findViewById(R.id.newGroup_selector_LL);
		
		chatMainLayout=(LinearLayout)findViewById(R.id.chat_main_LL);
		newGroupMainLayout=(LinearLayout)findViewById(R.id.new_group_main_LL);
		
		userListView=(ListView)findViewById(R.id.userList_LV);
		chatsListView=(ListView)findViewById(R.id.chats_LV);
		
		chatsTabText=(TextView)findViewById(R.id.chats_TV);
		newGroupTabText=(TextView)findViewById(R.id.new_group_TV);
		
		createGroupButton=(Button)findViewById(R.id.create_group_BTN);
		// Each tap builds a fresh create-group dialog.
		createGroupButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				showCreateGroupDialog();
			}
		});
		
		chatsLayout.setOnClickListener(this);
		newGroupLayout.setOnClickListener(this);
		
		
		setTitle("Chat");
		setTitleColor(getResources().getColor(R.color.black));

		// Both lists load up front, so each tab's list is filled before that tab is first shown.
		loadGroups();
		loadUsers();
		chatsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position indexes chatGroups directly, which matches the adapter because both
				// wrap the same list.
				String groupname = chatGroups.get(position).getName();
				String groupImage = chatGroups.get(position).getImage();
				String groupId = chatGroups.get(position).getGroupId();
				String createdby = chatGroups.get(position).getCreatedBy();
				String createdbytype = chatGroups.get(position).getCreatedByType();

				// The chosen group reaches ChattingActivity only through PrefStore; the Intent
				// below carries no extras.
				session.setGroupId(groupId);
				session.setGroupName(groupname);
				session.setGroupImage(groupImage);
				session.setGroupCreatedBy(createdby);
				session.setGroupCreatedByType(createdbytype);

				Intent intent = new Intent(ChatActivity.this, ChattingActivity.class);
				startActivity(intent);
				// finish closes this screen once the chat screen is started.
				finish();
			}
		});
	}

	/**
	 * Create new group dialog
	 */
	public void showCreateGroupDialog() {
		// Builds a new dialog on every call; groupImagePath is not reset, so a picture saved for
		// an earlier dialog is sent again unless a new one is cropped.
		createGroupDialog = new Dialog(ChatActivity.this);
		
		// without title
		createGroupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		//set layout
		createGroupDialog.setContentView(R.layout.create_group_dialogscreen);

		final EditText groupname=(EditText)createGroupDialog.findViewById(R.id.groupname_ET);
		// groupImageView is a field so handleCropResult can show the crop in whichever dialog is
		// open now.
		groupImageView=(ImageView)createGroupDialog.findViewById(R.id.groupImage_IMGV);
		Button createButton=(Button)createGroupDialog.findViewById(R.id.createGroup_BTN);
		Button cancelButton = (Button)createGroupDialog.findViewById(R.id.cancel_diloag_BTN);
		
		groupImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//Using Image picker
			 showImageSourceDialog();
			}
		});
		
		createButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Only the name is checked; an empty member selection or no picture still submits.
				// The dialog stays open until onComplete sees a success.
				if(!groupname.getText().toString().equals("")){
					createGroup(groupImagePath, groupname.getText().toString(), session.getUserId(), "driver", getMemberIds(), getMemberTypes());
				}
				else{
					Toast.makeText(ChatActivity.this, "please enter group name", Toast.LENGTH_SHORT).show();
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createGroupDialog.dismiss();
			}
		});
		createGroupDialog.show();

	}
	
	
	
	
	/**
	 * Dialog using select user image picking option
	 */
	private void showImageSourceDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
		builder.setTitle(getResources().getString(R.string.text_choosepicture));

		String[] sources = new String[] { getResources().getString(R.string.text_gallary), getResources().getString(R.string.text_camera) };

		builder.setItems(sources, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Positions 0 and 1 match the order of sources: gallery first, then camera.
				switch (which) {
				case 0:
					pickImageFromGallery();
					break;
				case 1:
					captureImageWithCamera();
					break;
				default:
					break;
				}
			}
		});

		builder.show();
	}
	
	/**
	 * Select user image from gallery
	 */
	private void pickImageFromGallery() {

		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// Request code 112 routes the result to the gallery branch of onActivityResult.
		startActivityForResult(photoPickerIntent, 112);
	}

	/**
	 * Take user image from camera
	 */
	private void captureImageWithCamera() {
		
		Calendar c = Calendar.getInstance();
		// The target file sits in the external storage root, named by the current time in
		// milliseconds.
		File imagesFolder = new File(Environment.getExternalStorageDirectory(), c.getTimeInMillis()+".jpg");
		// An existing file of that name is deleted and recreated, so the camera starts from an
		// empty file; a failed createNewFile is only logged.
		if (!imagesFolder.exists()) {
			try {
				imagesFolder.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else
		{
			imagesFolder.delete();
			try {
				imagesFolder.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Kept in a field because the camera writes to EXTRA_OUTPUT and the result is handled
		// later in onActivityResult under code 113.
		cameraUri = Uri.fromFile(imagesFolder);
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
		startActivityForResult(captureIntent, 113);
	}


	@Override
	public void onComplete(String response, int reqCode) {

		// Only request code 40, the group upload from createGroup, is handled; other codes are
		// ignored.
		if (reqCode == 40) {
			ResponseParser parser = new ResponseParser(ChatActivity.this);
			// On success the group list is reloaded and the screen moves to the chats tab with the
			// same colours and visibility as tapping that tab, without calling onClick.
			if (parser.parseSuccessResponse(response)) {
				Log.d("POST_ADD_GROUP-->", response.toString());

				loadGroups();
				
				Toast.makeText(ChatActivity.this,"Group created ", Toast.LENGTH_SHORT).show();

				chatsTabSelector.setBackgroundColor(getResources().getColor(R.color.white));
				newGroupTabSelector.setBackgroundColor(getResources().getColor(R.color.theme_color));
				chatsTabText.setTextColor(getResources().getColor(R.color.white));
				newGroupTabText.setTextColor(getResources().getColor(R.color.grey_color));

				chatMainLayout.setVisibility(View.VISIBLE);
				newGroupMainLayout.setVisibility(View.GONE);

                // Selections are cleared and the dialog closed only on success, so after a failed
                // response the user can retry with the same name and members.
                selectedMembers.clear();

                createGroupDialog.dismiss();
			}
			
			// The progress dialog from createGroup closes whether or not the response was a
			// success.
			AppUtils.dismissDialog();
		}
	}
	
	/**
	 * Makes an upright, downscaled JPEG copy of the image at fpath and returns its absolute path,
	 * or "" when writing fails. EXIF orientation is read from the original file, because the
	 * decoded bitmap carries no tags.
	 */
	public String saveRotatedImage(String fpath){
		 
		 ExifInterface exif = null;
		 try {
			exif = new ExifInterface(fpath);
		 } catch (IOException e) {
			e.printStackTrace();
		 }
		 
		 Bitmap bitmap = null;
	        File imgFile = new  File(fpath);
	 
	            // decodeScaledBitmap returns a sampled-down bitmap, so the rotation below works on
	            // a small image.
	            bitmap = decodeScaledBitmap(imgFile);
	            // exif stays null if reading the tags failed; the image is then kept as it is.
	            // Mirrored orientations fall through to default, so they are left as they are.
	            int orientation = exif == null ? ExifInterface.ORIENTATION_NORMAL
	                    : exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	 
	            // Rotating clockwise by the tag's angle makes the picture upright, e.g. ROTATE_90
	            // turns it by 90 degrees.
	            switch (orientation) {
	 
	            case ExifInterface.ORIENTATION_ROTATE_90:
	                bitmap = rotateBitmap(bitmap, 90);
	                break;
	 
	            case ExifInterface.ORIENTATION_ROTATE_180:
	                bitmap = rotateBitmap(bitmap, 180);
	                break;
	 
	            case ExifInterface.ORIENTATION_ROTATE_270:
	                bitmap = rotateBitmap(bitmap, 270);
	                break;
	 
	            case ExifInterface.ORIENTATION_NORMAL:
	            default:
	                break;
	            }
		
		
		 String aPath = "";
	   	  // Copies go under a "Pick DriverGroup" folder in external storage, created on first use,
	   	  // each named by the current time in milliseconds.
	   	  File storePath = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/Pick DriverGroup");
	        File file = new File(storePath, "Group"+System.currentTimeMillis()+".jpg");
	        if(!storePath.exists()){
	              storePath.mkdirs();
	        }
	        try {
	              FileOutputStream out = new FileOutputStream(file);
	              // Quality 100 keeps full JPEG quality; the size reduction comes only from the
	              // sampled decode.
	              bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
	              out.flush();
	              out.close();
	              // aPath is set only after the file is written and closed, so any failure above
	              // returns "".
	              aPath = file.getAbsolutePath();
	        } catch (Exception e) {
	              e.printStackTrace();
	        }
	        
	        return aPath;
	}

	
	/**
	 * Joins selected ids by prefixing each with a comma and dropping the first character, e.g. ids
	 * 7 and 12 give ",7,12" and then "7,12"; no selection gives "".
	 */
	public String getMemberIds()
    {
        String memberId = "";
        for (ChatData.GroupMember item : selectedMembers)
        {
            System.out.println("membersId = " + item.getId());
            memberId += "," + item.getId();
        }
        return (memberId.length() == 0) ? "" : memberId.substring(1, memberId.length());
    }

    /**
     * Walks selectedMembers in the same order as getMemberIds, so the n-th type belongs to the
     * n-th id, e.g. "user,driver".
     */
    public String getMemberTypes()
    {
        String memberType = "";
        for (ChatData.GroupMember item : selectedMembers)
        {
            System.out.println("membersType = " + item.getType());
            memberType += "," + item.getType();
        }
        return (memberType.length() == 0) ? "" : memberType.substring(1, memberType.length());
    }

}
