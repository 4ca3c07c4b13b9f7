/*
 * Robolectric tests of the chat screens: the group list, a conversation, group details and adding
 * members. They run as a signed-in driver, starting from the map's drawer. Groups and messages
 * from other people are posted straight to the chat endpoints, and the tests then read the stored
 * groups in Backend.store(). setUp lines up rider and driver ids so that one rider shares the
 * signed-in driver's id. Every screen opened through next() is recorded so tearDown can close it
 * together with the map.
 */
package com.taxiecaudor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivo.driver.AddMemberActivity;
import com.dravivo.driver.ChatActivity;
import com.dravivo.driver.ChattingActivity;
import com.dravivo.driver.EditGroupActivity;
import com.dravivo.driver.MapActivity;
import com.zendevan.drivrrpartner.model.ChatData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.Backend;
import backend.Chat;

/** Chat list, conversation, group details, add members. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * The signed-in driver; rider is made to share its id.
     */
    private Map<String, String> driver;
    private Map<String, String> rider;
    private Map<String, String> otherDriver;
    private Map<String, String> otherRider;
    /**
     * The map screen built in setUp; every chat screen is reached from its drawer.
     */
    private ActivityController<MapActivity> map;
    /**
     * Controllers opened through next(), closed in tearDown together with the map.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Screens.grantSplashPermissions();
        Photos.mediaStore();
        // Riders and drivers are numbered apart, so each driver here has a rider with the same id.
        while (Backend.store().drivers.size() < Backend.store().rides.riders.size()) {
            Screens.registeredDriver();
        }
        driver = Screens.signedInDriver();
        otherDriver = Screens.registeredDriver();
        // Adds riders until one's id equals the signed-in driver's id. Tests that show a rider and
        // a driver with one id depend on this.
        do {
            rider = newRider();
        } while (!rider.get("id").equals(driver.get("id")));
        otherRider = newRider();
        // The position is set before the map is built, so the map starts at these coordinates.
        DrivingTest.position(40.4168, -3.7038);
        map = Robolectric.buildActivity(MapActivity.class).setup();
    }

    @After
    public void tearDown() {
        // The map is closed last, after the screens opened on top of it.
        screens.add(map);
        Screens.close(screens.toArray(new ActivityController<?>[0]));
    }

    /**
     * Like Screens.next, but also records the controller so tearDown closes it.
     */
    private <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
        ActivityController<T> screen = Screens.next(from, type);
        screens.add(screen);
        return screen.get();
    }

    private static Map<String, String> newRider() {
        // nanoTime in the name and phone keeps every rider distinct between runs.
        return Backend.store().rides.addRider("Olga Riera " + System.nanoTime(), "+34" + System.nanoTime(), "", "", "5");
    }

    /** A group made on the stand-in by someone, as the chat's add-group path makes it. */
    private static Chat.Group group(String title, String creator, String creatorType, String members, String types) throws Exception {
        JSONObject made = post("/chat/addgroup", "title=" + URLEncoder.encode(title, "UTF-8") + "&created_by=" + creator
                + "&created_by_type=" + creatorType + "&members=" + members + "&members_type=" + types);
        return Backend.store().chat.groups.get(made.getInt("id"));
    }

    private static JSONObject post(String path, String form) throws Exception {
        return Screens.post("https://api.example" + path, form);
    }

    /**
     * The chat list opens from drawer row 6 of the map's side menu.
     */
    private ChatActivity chatList() {
        map.get().findViewById(R.id.btnActionMenu).performClick();
        shadowOf((ListView) map.get().findViewById(R.id.left_drawer)).performItemClick(6);
        return next(map.get(), ChatActivity.class);
    }

    /**
     * Returns -1 while the list has no adapter, so callers can poll before loading ends. It checks
     * both name views, so the same helper finds users, members and group titles; rows lacking a
     * view give null and are skipped.
     */
    private static int rowOf(ListView list, String text) {
        if (list.getAdapter() == null) {
            return -1;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            for (int id : new int[]{R.id.all_userName_TV, R.id.member_name_TV}) {
                TextView name = row.findViewById(id);
                if (name != null && name.getText().toString().equals(text)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Clicks the image inside the dialog, chooses the gallery, then answers the gallery and crop
     * requests with a magenta picture.
     */
    private static void pickPicture(android.app.Activity activity, int image, Dialog dialog) throws Exception {
        dialog.findViewById(image).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Photos.answerGallery(activity, activity.getCacheDir(), Color.MAGENTA);
        Photos.answerCrop(activity, Color.MAGENTA);
    }

    private ChattingActivity openGroup(ChatActivity chats, String title) {
        ListView groups = chats.findViewById(R.id.chats_LV);
        // Groups load asynchronously, so it waits for the title before clicking it.
        Waits.until(() -> rowOf(groups, title) >= 0);
        shadowOf(groups).performItemClick(rowOf(groups, title));
        return next(chats, ChattingActivity.class);
    }

    /** Opens the group from the chat list, then its details from the conversation's title bar. */
    private EditGroupActivity groupDetails(String title) {
        ChattingActivity chat = openGroup(chatList(), title);
        chat.findViewById(R.id.actionbarGroup_Title_LL).performClick();
        return next(chat, EditGroupActivity.class);
    }

    /**
     * A group made by another driver shows in the list. A new group needs a name, then is created
     * with a ticked rider and a picture, and is stored with this driver as creator.
     */
    @Test
    public void theChatListShowsTheDriversGroupsAndANewGroupIsMadeWithAPicture() throws Exception {
        group("Night shift", otherDriver.get("id"), "driver", driver.get("id"), "driver");
        ChatActivity chats = chatList();
        Waits.until(() -> rowOf(chats.findViewById(R.id.chats_LV), "Night shift") >= 0);

        chats.findViewById(R.id.new_group_LL).performClick();
        ListView users = chats.findViewById(R.id.userList_LV);
        String riderName = rider.get("first_name") + " " + rider.get("last_name");
        Waits.until(() -> rowOf(users, riderName) >= 0);
        View riderRow = users.getAdapter().getView(rowOf(users, riderName), null, users);
        // Rows from the user list are marked as rider or driver; this one must read as a rider.
        assertEquals(chats.getString(R.string.text_chat_rider), ((TextView) riderRow.findViewById(R.id.all_userType_TV)).getText().toString());
        riderRow.findViewById(R.id.select_user_CB).performClick();

        chats.findViewById(R.id.create_group_BTN).performClick();
        Dialog create = ShadowDialog.getLatestDialog();
        create.findViewById(R.id.createGroup_BTN).performClick();
        // Pressing create with no name keeps the dialog open and shows this toast.
        assertEquals("please enter group name", ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.groupname_ET)).setText("Airport run");
        // A file that cannot be read gives no picture path, and the dialog stays up.
        assertEquals("", chats.saveRotatedImage(new File(chats.getCacheDir(), "gone.jpg").getPath()));
        pickPicture(chats, R.id.groupImage_IMGV, create);
        create.findViewById(R.id.createGroup_BTN).performClick();
        Waits.until(() -> !create.isShowing());
        Waits.until(() -> rowOf(chats.findViewById(R.id.chats_LV), "Airport run") >= 0);

        Chat.Group made = null;
        // Looks for the group by title; if several matched, the last one would win.
        for (Chat.Group group : Backend.store().chat.groups.values()) {
            if (group.title.equals("Airport run")) {
                made = group;
            }
        }
        assertEquals(driver.get("id"), made.createdBy);
        assertTrue(made.members.contains("user:" + rider.get("id")));
        assertTrue(made.image.contains("/uploads/group"));
    }

    /**
     * The rider's message shows as received, and the driver's own message shows on the "mine"
     * side. A message posted later by the rider appears with no user action, because the screen
     * polls.
     */
    @Test
    public void aConversationShowsSendsAndPollsMessages() throws Exception {
        Chat.Group group = group("Ride share", rider.get("id"), "user", driver.get("id"), "driver");
        post("/chat/sendmessage", "id=" + group.id + "&member_id=" + rider.get("id") + "&member_type=user&message=Hello");
        ChattingActivity chat = openGroup(chatList(), "Ride share");
        ListView messages = chat.findViewById(R.id.chatting_List_LV);
        Waits.until(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1);
        assertEquals("Hello", ((ChatData.ChatMessage) messages.getAdapter().getItem(0)).getMessage());
        assertEquals(View.VISIBLE, messages.getAdapter().getView(0, null, messages).findViewById(R.id.received_msg_RL).getVisibility());

        ((EditText) chat.findViewById(R.id.send_msg_ET)).setText("On my way");
        chat.findViewById(R.id.send_msg_BTN).performClick();
        Waits.until(() -> messages.getAdapter().getCount() == 2);
        ChatData.ChatMessage mine = (ChatData.ChatMessage) messages.getAdapter().getItem(1);
        assertEquals("On my way", mine.getMessage());
        View row = messages.getAdapter().getView(1, null, messages);
        assertEquals(View.VISIBLE, row.findViewById(R.id.my_msg_RL).getVisibility());
        // Both the send and the fetch of messages must go out over https.
        assertTrue(Backend.start().last("/chat/sendmessage").get("host").startsWith("https://"));
        assertTrue(Backend.start().last("/chat/viewchat").get("host").startsWith("https://"));

        post("/chat/sendmessage", "id=" + group.id + "&member_id=" + rider.get("id") + "&member_type=user&message=See+you");
        Waits.until(() -> messages.getAdapter().getCount() == 3);
        assertEquals("See you", ((ChatData.ChatMessage) messages.getAdapter().getItem(2)).getMessage());
    }

    /**
     * The creator sees the edit icon and a delete icon on each member. Three rows are the creator
     * plus the two members. Removing the rider leaves two, and renaming with a new picture closes
     * details back to the chat list.
     */
    @Test
    public void theCreatorEditsTheGroupAndRemovesAMember() throws Exception {
        Chat.Group group = group("Old name", driver.get("id"), "driver",
                rider.get("id") + "," + otherDriver.get("id"), "user,driver");
        EditGroupActivity details = groupDetails("Old name");
        assertEquals(View.VISIBLE, details.findViewById(R.id.editgroup_detail_IMGV).getVisibility());
        ListView members = details.findViewById(R.id.groupmember_List_LV);
        Waits.until(() -> members.getAdapter() != null && members.getAdapter().getCount() == 3);

        String riderName = rider.get("first_name") + " " + rider.get("last_name");
        members.getAdapter().getView(rowOf(members, riderName), null, members).findViewById(R.id.delete_Groupmember_IMGV).performClick();
        Waits.until(() -> members.getAdapter().getCount() == 2);
        assertFalse(group.members.contains("user:" + rider.get("id")));

        details.findViewById(R.id.editgroup_detail_IMGV).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        // The edit dialog opens with the current name filled in.
        assertEquals("Old name", ((EditText) edit.findViewById(R.id.groupname_ET)).getText().toString());
        ((EditText) edit.findViewById(R.id.groupname_ET)).setText("New name");
        assertEquals("", details.saveRotatedImage(new File(details.getCacheDir(), "gone.jpg").getPath()));
        pickPicture(details, R.id.groupImage_IMGV, edit);
        edit.findViewById(R.id.createGroup_BTN).performClick();
        Waits.until(details::isFinishing);
        assertEquals("New name", group.title);
        assertTrue(group.image.contains("/uploads/group"));
        next(details, ChatActivity.class);
    }

    /**
     * The signed-in driver is a member but not the creator, so edit and delete are hidden. Leaving
     * after confirming removes the driver and drops the group from their list.
     */
    @Test
    public void aMemberLeavesTheGroupAndItIsGoneFromTheirList() throws Exception {
        Chat.Group group = group("Weekend", rider.get("id"), "user", driver.get("id") + "," + otherDriver.get("id"), "driver,driver");
        EditGroupActivity details = groupDetails("Weekend");
        assertEquals(View.GONE, details.findViewById(R.id.editgroup_detail_IMGV).getVisibility());
        ListView members = details.findViewById(R.id.groupmember_List_LV);
        String other = otherDriver.get("first_name") + " " + otherDriver.get("last_name");
        Waits.until(() -> rowOf(members, other) >= 0);
        assertEquals(View.GONE, members.getAdapter().getView(rowOf(members, other), null, members)
                .findViewById(R.id.delete_Groupmember_IMGV).getVisibility());

        details.findViewById(R.id.leave_group_BTN).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until(details::isFinishing);
        // Members are stored as "type:id", so the driver is checked as "driver:" plus the id.
        assertFalse(group.members.contains("driver:" + driver.get("id")));
        ChatActivity chats = next(details, ChatActivity.class);
        ListView groups = chats.findViewById(R.id.chats_LV);
        Waits.until(() -> groups.getAdapter() != null);
        assertEquals(-1, rowOf(groups, "Weekend"));
    }

    /**
     * The driver's own row is ticked and locked. Ticking a rider and toggling a driver twice adds
     * only the rider.
     */
    @Test
    public void tickedUsersJoinTheGroup() throws Exception {
        Chat.Group group = group("Drivers", driver.get("id"), "driver", "", "");
        EditGroupActivity details = groupDetails("Drivers");
        details.findViewById(R.id.addNewMember_IMGV).performClick();
        AddMemberActivity add = next(details, AddMemberActivity.class);
        ListView users = add.findViewById(R.id.group_member_LV);
        String me = driver.get("first_name") + " " + driver.get("last_name");
        String other = otherDriver.get("first_name") + " " + otherDriver.get("last_name");
        Waits.until(() -> rowOf(users, other) >= 0);
        CheckBox mine = users.getAdapter().getView(rowOf(users, me), null, users).findViewById(R.id.select_user_CB);
        assertTrue(mine.isChecked());
        assertFalse(mine.isEnabled());

        // A rider and a driver with one id: unticking the driver keeps the rider.
        String otherRiderName = otherRider.get("first_name") + " " + otherRider.get("last_name");
        // This rider shares the other driver's id; ticking the rider must not count as ticking
        // that driver.
        users.getAdapter().getView(rowOf(users, otherRiderName), null, users).findViewById(R.id.select_user_CB).performClick();
        CheckBox otherBox = users.getAdapter().getView(rowOf(users, other), null, users).findViewById(R.id.select_user_CB);
        // Two clicks tick and then untick, so the other driver stays out.
        otherBox.performClick();
        otherBox.performClick();
        add.findViewById(R.id.update_memberList_BTN).performClick();
        Waits.until(add::isFinishing);
        assertTrue(group.members.contains("user:" + otherRider.get("id")));
        assertFalse(group.members.contains("driver:" + otherDriver.get("id")));
        next(add, ChatActivity.class);
    }

    /**
     * The stored member list is emptied after the details screen has loaded. The add screen then
     * works from a group with no members at all, and its rows can still be ticked.
     */
    @Test
    public void aGroupWithNoMembersYetCanBeGivenSome() throws Exception {
        Chat.Group group = group("Empty", driver.get("id"), "driver", "", "");
        EditGroupActivity details = groupDetails("Empty");
        // Lets the details screen finish loading before the members are cleared underneath it.
        Screens.drain();
        group.members.clear();
        details.findViewById(R.id.addNewMember_IMGV).performClick();
        AddMemberActivity add = next(details, AddMemberActivity.class);
        ListView users = add.findViewById(R.id.group_member_LV);
        String riderName = rider.get("first_name") + " " + rider.get("last_name");
        Waits.until(() -> rowOf(users, riderName) >= 0);
        CheckBox box = users.getAdapter().getView(rowOf(users, riderName), null, users).findViewById(R.id.select_user_CB);
        assertTrue(box.isEnabled());
        box.performClick();
        add.findViewById(R.id.update_memberList_BTN).performClick();
        Waits.until(add::isFinishing);
        assertTrue(group.members.contains("user:" + rider.get("id")));
        next(add, ChatActivity.class);
    }
}
