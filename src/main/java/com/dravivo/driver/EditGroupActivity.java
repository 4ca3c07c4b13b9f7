/*
 * Shows a chat group's details and lets the current user change the group, remove members or leave
 * it. The group's details come from PrefStore, and the member list comes from the server. Each
 * server call goes out through ApiRequest or MultipartUploader with a numeric code, and the reply
 * comes back to onComplete, which branches on that code. A new group picture goes through a fixed
 * chain: showPictureChooser, then the gallery (112) or the camera (113), then onActivityResult,
 * startCrop, the crop result, handleCropResult and saveRotatedImage. That chain leaves a file path
 * in croppedPath, which updateGroup sends later. The preview ImageView and croppedPath are shared
 * fields, so the edit dialog must be open before a crop result arrives.
 */
package com.dravivo.driver;

import android.annotation.SuppressLint;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendevan.drivrrpartner.activity.BaseActivity;
import com.zendevan.drivrrpartner.model.ChatData;
import com.zendevan.drivrrpartner.network.ApiRequest;
import com.zendevan.drivrrpartner.network.MultipartUploader;
import com.zendevan.drivrrpartner.network.ResponseParser;
import com.zendevan.drivrrpartner.network.UploadCallback;
import com.zendevan.drivrrpartner.prefs.AppUtils;
import com.zendevan.drivrrpartner.prefs.CircleTransform;
import com.zendevan.drivrrpartner.prefs.Logger;
import com.zendevan.drivrrpartner.prefs.PrefStore;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;
import com.taxiecaudor.driver.R;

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
 * Passes itself as the callback to both ApiRequest and MultipartUploader, so every server reply
 * for this screen arrives in onComplete.
 */
public class EditGroupActivity extends BaseActivity implements UploadCallback {
    /**
     * Source of the group id, name, image, creator id and type, and the current user's id used
     * across the screen.
     */
    PrefStore groupInfo;
    private ArrayList<ChatData.GroupMember> pendingMembers = new ArrayList<>();
    /**
     * Kept as a field so the dialog's cancel listener can dismiss it.
     */
    Dialog editDialog;
    /**
     * Assigned only inside showEditGroupDialog, and handleCropResult loads the cropped preview
     * into it.
     */
    ImageView groupImageView;
    private ImageView groupPicView, editDetailButton, addMemberButton;
    private TextView adminNameView, adminTypeView, detailNameView;
    private Button leaveButton;
    private ListView memberListView;
    /**
     * Replaced wholesale by each successful member-list reply (code 42).
     */
    private List<ChatData.GroupMember> members;

    /**
     * This method is used to rotate the taken /selected image according to its
     * own angule
     */
    public static Bitmap rotateBitmap(Bitmap b, float angle) {
        // For 90 or 270 degrees, createBitmap with this matrix swaps the dimensions, so a 200x100
        // bitmap comes back as 100x200. The true flag turns on filtering while resampling.
        Matrix m = new Matrix();
        m.postRotate(angle);
        Bitmap bt = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        return bt;
    }

    /**
     * Decodes in two passes: first it reads only the image bounds, then it decodes with a sampling
     * factor, so only a small bitmap is held in memory.
     */
    private Bitmap decodeSampledBitmap(File imgFile) {
        try {
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // With this flag, decodeStream allocates no pixels and only fills outWidth and
            // outHeight. That is why a second stream is opened below for the real decode.
            o.inJustDecodeBounds = true;
            FileInputStream boundsStream = new FileInputStream(imgFile);
            BitmapFactory.decodeStream(boundsStream, null, o);
            boundsStream.close();

            // The new size we want to scale to
            final int REQUIRED_SIZE = 70;

            // Find the correct scale value.
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            // Halves both sides while each half stays at least 70 and adds one to scale per
            // halving. For a 1000x800 image: 500x400 gives scale 2, 250x200 gives 3, 125x100 gives
            // 4, then 62 is under 70 and the loop stops, so scale is 4.
            while (true) {
                if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale++;
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            FileInputStream bitmapStream = new FileInputStream(imgFile);
            Bitmap bitmap = BitmapFactory.decodeStream(bitmapStream, null, o2);
            bitmapStream.close();
            return bitmap;
        } catch (IOException e) {
        }
        // Reached when either stream fails with an IOException. decodeStream itself can also
        // return null for data it cannot decode.
        return null;
    }
    // ----------------ImagePicker Functionality-------------------------//

    /**
     * This method is used to manage the result of picture crop action
     */

    private void handleCropResult(int resultCode, Intent result) {
        // Crop.getOutput gives back the destination Uri that startCrop passed to the crop screen.
        if (resultCode == RESULT_OK) {
            Logger.logInfo("RideHub-Driver:-", "Handle crop");
            final Uri resultUri = Crop.getOutput(result);
            // Turns that Uri into a filesystem path so EXIF data can be read and the image
            // re-saved from it.
            String cropPath = getPathFromUri(resultUri);
            // Shows the crop immediately as a circle in the edit dialog, before the rotated copy
            // is written.
            Picasso.with(this).load(resultUri).transform(new CircleTransform()).placeholder(R.drawable.group_icon_circle)
                    .error(R.drawable.group_icon_circle).into(groupImageView);
            // The re-saved, rotation-corrected file path is what the update button later uploads.
            // It is an empty string if writing the file failed.
            croppedPath = saveRotatedImage(cropPath);
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(EditGroupActivity.this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This method is used to crop the taken/ selected image
     */
    private void startCrop(Uri source) {
        // The output file is named after the current time in milliseconds at the root of external
        // storage. asSquare forces a 1:1 crop. The result returns to onActivityResult under
        // Crop.REQUEST_CROP.
        Uri dest = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                Calendar.getInstance().getTimeInMillis() + ".jpg"));
        new Crop(source).output(dest).asSquare().start(EditGroupActivity.this);
    }

    /**
     * uri is a local file path, normally croppedPath. It stays null if no picture was cropped
     * since this activity was created.
     */
    private void updateGroup(String uri, String groupName) {
        if (!AppUtils.isNetworkConnected(EditGroupActivity.this)) {
            AppUtils.showToast(getResources().getString(R.string.dialog_no_inter_message), EditGroupActivity.this);
        } else {
            AppUtils.showProgressDialog(EditGroupActivity.this, "", "", false);
            HashMap<String, String> params = new HashMap<>();
            params.put("url", "https://dispatch-api.example/chat/editgroup");
            params.put("id", groupInfo.getGroupId());
            params.put("title", groupName);
            params.put("image", uri);
            Log.d("Editgroup-->", params.toString());
            // Sent as a multipart request with code 46. onComplete dismisses the progress dialog
            // shown above.
            new MultipartUploader(this, params, 46, EditGroupActivity.this);
        }
    }

    // -------------------------Delte
    // MEmber------------------------------------//
    @SuppressLint("LongLogTag")
    private void leaveGroupMember(String connectionId, String userId, String userType) {

        if (AppUtils.isNetworkConnected(EditGroupActivity.this)) {
            AppUtils.showProgressDialog(EditGroupActivity.this, "", "", false);
            HashMap<String, String> map = new HashMap<String, String>();
            // The group id, member id and member type go straight into the query string of the
            // leave endpoint, the same endpoint leaveGroup uses.
            map.put("url", "https://dispatch-api.example/chat/leavegroup" + "?" + "id=" + connectionId + "&" + "member_id="
                    + userId + "&" + "member_type=" + userType);
            Log.d("Delete groupMember url--> ", "" + map);
            // Code 48: on success, onComplete reloads the list instead of removing the row
            // locally.
            new ApiRequest(this, map, 48, true, EditGroupActivity.this);
        } else {
            AppUtils.showToast(getResources().getString(R.string.dialog_no_inter_message), EditGroupActivity.this);
        }
    }

    // -----------------------------------------------------------------------//
    private String getPathFromUri(Uri uri) {
        String cropPath;

        // For a content Uri, the path comes from the MediaStore DATA column. When the resolver
        // returns no cursor, the Uri's own path is used instead, as for a file Uri.
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            cropPath = uri.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            cropPath = cursor.getString(idx);
            cursor.close();
        }
        return cropPath;
    }

    // ---------------------------------Load
    // Memeber------------------------------------//

    private void loadGroupMembers() {
        if (!AppUtils.isNetworkConnected(EditGroupActivity.this)) {
            AppUtils.showToast(getResources().getString(R.string.dialog_no_inter_message), EditGroupActivity.this);
        } else {
            AppUtils.showProgressDialog(EditGroupActivity.this, "", "", false);
            HashMap<String, String> map = new HashMap<String, String>();
            // Code 42: the reply fills the ListView in onComplete.
            map.put("url", "https://dispatch-api.example/chat/viewgroupmembers" + "?" + "id=" + groupInfo.getGroupId());
            new ApiRequest(this, map, 42, true, EditGroupActivity.this);
        }
    }

    private void leaveGroup() {
        if (!AppUtils.isNetworkConnected(EditGroupActivity.this)) {
            AppUtils.showToast(getResources().getString(R.string.dialog_no_inter_message), EditGroupActivity.this);
        } else {
            AppUtils.showProgressDialog(EditGroupActivity.this, "", "", false);
            HashMap<String, String> map = new HashMap<String, String>();
            // Leaves as the current user, with the member type fixed to "driver".
            map.put("url", "https://dispatch-api.example/chat/leavegroup" + "?" + "id=" + groupInfo.getGroupId() + "&" + "member_id="
                    + groupInfo.getUserId() + "&" + "member_type=" + "driver");
            Log.d("leave group url--> ", "" + map);
            // Code 45: on success, onComplete sends the user to ChatActivity.
            new ApiRequest(this, map, 45, true, EditGroupActivity.this);
        }
    }

    private void showPictureChooser() {
        final CharSequence[] items = new CharSequence[]{getResources().getString(R.string.text_gallary),
                getResources().getString(R.string.text_camera)};
        AlertDialog.Builder builder = new AlertDialog.Builder(EditGroupActivity.this);
        builder.setTitle(getResources().getString(R.string.text_choosepicture));
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The index follows the order of items above: 0 is the gallery, 1 is the camera.
                switch (item) {
                    case 0:
                        pickFromGallery();
                        break;

                    case 1:
                        captureFromCamera();
                        break;
                }

            }
        });
        builder.show();
    }

    /**
     * This method is used to pick picture from gallery
     */
    private void pickFromGallery() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // 112 is the gallery request code checked in onActivityResult.
        startActivityForResult(galleryIntent, 112);
    }

    /**
     * This method is used to take picture from Camera
     */
    private void captureFromCamera() {
        Calendar c = Calendar.getInstance();
        File file = new File(Environment.getExternalStorageDirectory(), c.getTimeInMillis() + ".jpg");

        // Starts the camera with an empty file at a fresh timestamped path, deleting and
        // recreating it if it already exists. The camera then writes into it through EXTRA_OUTPUT.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            file.delete();

            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Stored in a field because onActivityResult takes the captured image from this Uri, not
        // from the result intent.
        cameraImageUri = Uri.fromFile(file);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        startActivityForResult(cameraIntent, 113);
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onComplete(String response, int callbackCode) {

        // Member list: the adapter is rebuilt only on a successful parse, but the progress dialog
        // is dismissed either way.
        if (callbackCode == 42) {
            Log.d("GET_ALL_GROUPMEMBER_LIST-->", response.toString());
            ResponseParser parser = new ResponseParser(this);
            if (parser.parseSuccessResponse(response)) {
                members = parser.parseMemberList(response);
                GroupMemberAdapter groupDetailAdapter = new GroupMemberAdapter(EditGroupActivity.this,
                        R.layout.member_list_item, members);
                memberListView.setAdapter(groupDetailAdapter);
            }
            AppUtils.dismissDialog();
        }
        // Leaving succeeded: this screen is replaced by ChatActivity, since the group is no longer
        // the user's.
        if (callbackCode == 45) {
            if (response != null) {
                Log.d("GET_LEAVE_GROUP-->", response.toString());
            }
            ResponseParser parser = new ResponseParser(this);
            if (parser.parseSuccessResponse(response)) {
                startActivity(new Intent(EditGroupActivity.this, ChatActivity.class));
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
            AppUtils.dismissDialog();

        }

        // Member removed: on success, no dismiss happens here because loadGroupMembers shows a new
        // progress dialog and the code-42 branch closes it.
        if (callbackCode == 48) {
            if (response != null) {
                Log.d("GET_DELETE_GROUPMEMBER-->", response.toString());
            }
            ResponseParser parsers = new ResponseParser(this);
            if (parsers.parseSuccessResponse(response)) {
                loadGroupMembers();
            } else {
                AppUtils.dismissDialog();
            }
        }

        // Group edited: on success, the user goes back to ChatActivity. The dialog is dismissed in
        // both outcomes.
        if (callbackCode == 46) {
            if (response != null) {
                Log.d("GET_EDIT_GROUP-->", response.toString());
            }
            ResponseParser parsers = new ResponseParser(this);
            if (parsers.parseSuccessResponse(response)) {
                startActivity(new Intent(EditGroupActivity.this, ChatActivity.class));
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
            AppUtils.dismissDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editgroup_detail_screen);
        groupInfo = new PrefStore(getApplicationContext());
        // groupTitleLayout, titleLayout, menuButton and titleView are not declared here and are
        // used as inherited.
        groupTitleLayout.setVisibility(View.GONE);
        titleLayout.setVisibility(View.VISIBLE);
        menuButton.setVisibility(View.GONE);
        groupPicView = (ImageView) findViewById(R.id.groupPic_IMGV);
        editDetailButton = (ImageView) findViewById(R.id.editgroup_detail_IMGV);
        addMemberButton = (ImageView) findViewById(R.id.addNewMember_IMGV);
        adminNameView = (TextView) findViewById(R.id.groupAdmin_Name_TV);
        adminTypeView = (TextView) findViewById(R.id.groupAdmin_Type_TV);
        detailNameView = (TextView) findViewById(R.id.groupName_TV);
        leaveButton = (Button) findViewById(R.id.leave_group_BTN);
        memberListView = (ListView) findViewById(R.id.groupmember_List_LV);
        // All three clicks go to this activity's onClick, which branches on the view id.
        leaveButton.setOnClickListener(this);
        editDetailButton.setOnClickListener(this);
        addMemberButton.setOnClickListener(this);
        titleView.setText(getResources().getString(R.string.text_chat_editGroup));
        // Runs asynchronously, so the ListView is filled later by onComplete with code 42.
        loadGroupMembers();
        if (!groupInfo.getGroupImage().equals("") && groupInfo.getGroupImage() != null) {
            Picasso.with(this).load(groupInfo.getGroupImage()).placeholder(R.drawable.group_icon_square)
                    .error(R.drawable.group_icon_square).into(groupPicView);
        } else {
            groupPicView.setImageResource(R.drawable.group_icon_square);
        }

        detailNameView.setText(groupInfo.getGroupName());
        adminTypeView.setText("Admin Type :" + groupInfo.getGroupCreatedByType());
        // Editing is offered only when the current user created the group and the creator type is
        // "driver". The adapter uses the same test to show delete icons.
        if (groupInfo.getGroupCreatedBy().equals(groupInfo.getUserId())
                && groupInfo.getGroupCreatedByType().equals("driver")) {
            editDetailButton.setVisibility(View.VISIBLE);
        } else {
            editDetailButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reads EXIF orientation from the cropped file and decodes a downsampled bitmap. It rotates
     * that bitmap to upright and writes it as a new JPEG at quality 100. It returns the new file's
     * absolute path, or an empty string if writing fails.
     */
    public String saveRotatedImage(String imagePath) {

        String path = "";
        File imgFile = null;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(imagePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        imgFile = new File(imagePath);
        Bitmap myBitmap = decodeSampledBitmap(imgFile);

        // If the EXIF data could not be read, the image is treated as normal orientation and is
        // not rotated.
        int Orientation = exif == null ? ExifInterface.ORIENTATION_NORMAL
                : exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);


        // Only the 90, 180 and 270 tags rotate. Every other value, including the mirrored ones,
        // keeps the bitmap as decoded.
        if (Orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            myBitmap = rotateBitmap(myBitmap, 90);
        } else if (Orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            myBitmap = rotateBitmap(myBitmap, 180);
        } else if (Orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            myBitmap = rotateBitmap(myBitmap, 270);

        }

        // The folder name is a plain concatenation, so the directory ends in "Pick DriverGroup".
        File folder = new File(Environment.getExternalStorageDirectory()
                .getAbsoluteFile() + "/Pick Driver" + "Group");

        File file = new File(folder, "Group"
                + System.currentTimeMillis() + ".jpg");

        // The directory must exist before the FileOutputStream below opens the file inside it.
        if (!folder.exists()) {
            folder.mkdirs();

        }
        try {
            FileOutputStream fos = new FileOutputStream(file);
            myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            // Set only after the stream closes without an exception, so a failed write returns an
            // empty string.
            path = file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;

    }

    /**
     * Reuses the create-group layout with the button relabelled as update, prefilled with the
     * stored name and picture.
     */
    public void showEditGroupDialog() {
        editDialog = new Dialog(this);
        editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        editDialog.setContentView(R.layout.create_group_dialogscreen);
        final EditText groupNameInput = (EditText) editDialog.findViewById(R.id.groupname_ET);
        // Kept in a field so handleCropResult can put the cropped picture into this dialog's
        // preview.
        groupImageView = (ImageView) editDialog.findViewById(R.id.groupImage_IMGV);
        Button createGroupButton = (Button) editDialog.findViewById(R.id.createGroup_BTN);
        Button cancelButton = (Button) editDialog.findViewById(R.id.cancel_diloag_BTN);
        groupNameInput.setText(groupInfo.getGroupName());
        if (!groupInfo.getGroupImage().equals("") && groupInfo.getGroupImage() != null) {
            Picasso.with(EditGroupActivity.this).load(groupInfo.getGroupImage()).transform(new CircleTransform())
                    .placeholder(R.drawable.group_icon_circle).error(R.drawable.group_icon_circle).into(groupImageView);
        }
        createGroupButton.setText(getResources().getString(R.string.text_chat_updateGroup));
        groupImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPictureChooser();

            }
        });

        createGroupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Only an exactly empty name is refused. A name of spaces passes.
                if (!groupNameInput.getText().toString().equals("")) {
                    // croppedPath is null when no new picture was cropped, so the update then
                    // carries no image path.
                    updateGroup(croppedPath, groupNameInput.getText().toString());
                } else {
                    Toast.makeText(EditGroupActivity.this, "please enter group name", Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                editDialog.dismiss();
            }
        });
        editDialog.show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri input = null;

        // The gallery returns no data when the user backs out, so nothing is cropped.
        if (requestCode == 112) {
            if (data == null) {
                return;
            }
            input = data.getData();
            Logger.logInfo(logTag, "Choose photo on activity result");

        } else if (requestCode == 113) {
            // A cancelled capture leaves the placeholder file empty, and nothing is cropped.
            if (resultCode != RESULT_OK) {
                return;
            }
            if (cameraImageUri == null) {
                Toast.makeText(this, getResources().getString(R.string.toast_unable_to_selct_image), Toast.LENGTH_LONG)
                        .show();
                return;
            } else {
                // The camera path is remembered, and the same Uri goes on to the crop step.
                capturedImagePath = cameraImageUri.getPath();
                Logger.logInfo(logTag, "Take photo on activity result");
                input = cameraImageUri;
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            Logger.logInfo(logTag, "Crop photo on activity result");
            handleCropResult(resultCode, data);
            return;
        } else {
            return;
        }
        // Gallery and camera results both go into the square crop, which calls back here with
        // Crop.REQUEST_CROP.
        startCrop(input);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, opens ChattingActivity and finishes this screen with
        // the slide animation.
        startActivity(new Intent(EditGroupActivity.this, ChattingActivity.class));
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    String placeholderText = "";
    String placeholderLabel = "";
    /**
     * Tag used for the image-picker log lines in onActivityResult.
     */
    String logTag ="riderchat";
    private String capturedImagePath;
    /**
     * Set by handleCropResult and read when the update button sends the group edit.
     */
    private String croppedPath;
    /**
     * Set just before the camera starts. A null value in the 113 result shows a toast and nothing
     * is cropped.
     */
    private Uri cameraImageUri = null;


    /**
     * Builds one row per group member, with a delete icon, an admin badge, a type label and an
     * avatar.
     */
    public class GroupMemberAdapter extends ArrayAdapter<ChatData.GroupMember> {
        int layoutRes;
        LayoutInflater inflater;
        /**
         * The same list object that the onComplete code-42 branch assigns to members.
         */
        public List<ChatData.GroupMember> items;

        public GroupMemberAdapter(Context ctx, int resource, List<ChatData.GroupMember> objects) {
            super(ctx, resource, objects);
            layoutRes = resource;
            items = objects;
            // Uses the enclosing activity's getSystemService, since this is an inner class.
            inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused, and only a new one is inflated, so every view state below
            // must be set on every bind.
            if (v == null) {
                // inflate the layout
                v = inflater.inflate(layoutRes, null);
            }
            TextView groupmemberName = (TextView) v.findViewById(R.id.member_name_TV);
            TextView groupMemberType = (TextView) v.findViewById(R.id.member_type_TV);
            ImageView deleteGroupmember = (ImageView) v.findViewById(R.id.delete_Groupmember_IMGV);
            ImageView groupmemberImage = (ImageView) v.findViewById(R.id.member_image_IMGV);
            LinearLayout adminmember = (LinearLayout) v.findViewById(R.id.admin_LL);

            // Re-attached on each bind so that the captured position matches the row currently
            // shown.
            deleteGroupmember.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    leaveGroupMember(groupInfo.getGroupId(), items.get(position).getId(),
                            items.get(position).getType());

                }
            });
            // A delete icon appears only for the creator driver, on every row except the creator's
            // own. A row counts as the creator's only if both id and type match. For a creator
            // with id 7 and type "driver", a row with id 7 and type "user" still gets the icon.
            if (groupInfo.getGroupCreatedBy().equals(groupInfo.getUserId())
                    && groupInfo.getGroupCreatedByType().equals("driver")) {
                if (!items.get(position).getId().equals(groupInfo.getGroupCreatedBy())
                        || !items.get(position).getType().equals(groupInfo.getGroupCreatedByType())) {
                    deleteGroupmember.setVisibility(View.VISIBLE);
                } else {
                    deleteGroupmember.setVisibility(View.GONE);
                }
            } else {
                deleteGroupmember.setVisibility(View.GONE);
            }
            // The admin badge marks the row whose id and type both equal the group creator's.
            if (items.get(position).getId().equals(groupInfo.getGroupCreatedBy())
                    && items.get(position).getType().equals(groupInfo.getGroupCreatedByType())) {
                adminmember.setVisibility(View.VISIBLE);
            } else {
                adminmember.setVisibility(View.GONE);
            }
            // Type "user" is shown as a rider in green, and any other type as a driver in red.
            if (items.get(position).getType().equals("user")) {
                groupMemberType.setText(getResources().getString(R.string.text_chat_rider));
                groupMemberType.setTextColor(Color.GREEN);
            } else {
                groupMemberType.setText(getResources().getString(R.string.text_chat_driver));
                groupMemberType.setTextColor(Color.RED);
            }
            groupmemberName.setText(items.get(position).getName());

            // A member with no image URL gets a default icon chosen by type. Otherwise Picasso
            // loads the URL as a circle, with the driver icon as placeholder and error image.
            if (!items.get(position).getImage().equals("") && items.get(position).getImage() != null) {
                Picasso.with(EditGroupActivity.this).load(items.get(position).getImage()).transform(new CircleTransform())
                        .placeholder(R.drawable.driver_user_icon).error(R.drawable.driver_user_icon).into(groupmemberImage);
            } else {
                if (items.get(position).getType().equals("user")) {
                    groupmemberImage.setImageResource(R.drawable.rider_user_icon);
                } else {
                    groupmemberImage.setImageResource(R.drawable.driver_user_icon);
                }
            }
            return v;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // Opens ChattingActivity and finishes this screen, as the back button does.
            case R.id.btnActionNotification:
                Intent s = new Intent(EditGroupActivity.this, ChattingActivity.class);
                startActivity(s);
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;

            case R.id.editgroup_detail_IMGV:
                showEditGroupDialog();
                break;

            case R.id.leave_group_BTN:
                // Asks for confirmation first. leaveGroup runs only on the positive button.
                new AlertDialog.Builder(EditGroupActivity.this).setTitle(getString(R.string.dialog_ExitGroup))
                        .setMessage(getString(R.string.dialog_exitgroup_text))

                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                leaveGroup();
                            }

                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }

                }).setIcon(android.R.drawable.ic_dialog_alert).show();
                break;
            case R.id.addNewMember_IMGV:
                // Opens AddMemberActivity and finishes this screen.
                startActivity(new Intent(EditGroupActivity.this, AddMemberActivity.class));
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;

            default:
                break;
        }

    }
}
