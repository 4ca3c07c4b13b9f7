/*
 * Runs the signed-in driver's main screen. It builds the drawer list from the parser's entries
 * plus three fixed ones, and turns each tapped entry's id into a screen to open or into a logout.
 * The menu button opens and closes the drawer, and permission answers are passed on to whichever
 * fragment fills content_frame. The request fragment is added only on a fresh start, while
 * location updates are scheduled on every creation.
 */
package com.dravivo.driver;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dravivo.driver.activities.Select_farePrice_Activity;
import com.zendevan.drivrrpartner.activity.BaseActivity;
import com.zendevan.drivrrpartner.adapter.DrawerAdapter;
import com.zendevan.drivrrpartner.fragments.ClientRequestFragment;
import com.zendevan.drivrrpartner.model.DrawerItem;
import com.zendevan.drivrrpartner.network.ResponseParser;
import com.zendevan.drivrrpartner.prefs.PrefStore;
import com.taxiecaudor.driver.R;

import java.util.ArrayList;

/**
 * The signed-in driver's home: the map fragments in content_frame, starting with the requests
 * screen, and the drawer the menu button opens. Location reports are scheduled from here.
 */
public class MapActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private DrawerLayout drawerLayout;
    /**
     * Holds the drawer entries in the order they are shown, and the adapter gets this same list.
     * onItemClick reads an entry's id by its list position, so that position must match the
     * adapter's row position.
     */
    private ArrayList<DrawerItem> drawerItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        notificationButton.setVisibility(View.GONE);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ListView drawerList = (ListView) findViewById(R.id.left_drawer);

        // The parser's five entries (ids -1 to -5), then fares, chat and, last, logout.
        new ResponseParser(this).parseMenuAndInformations(drawerItems, null);
        // These fixed ids follow the parser's entries, so fares, chat and logout are the last
        // three rows. Each id must match its case in onItemClick and must differ from every other
        // id in the list.
        addDrawerItem(-6, R.string.text_fares);
        addDrawerItem(-7, R.string.text_chat);
        addDrawerItem(-8, R.string.text_logout);
        drawerList.setAdapter(new DrawerAdapter(this, drawerItems));
        drawerList.setOnItemClickListener(this);

        // A restored activity gets its fragment back from the fragment manager, so adding one
        // again here would place a second request fragment on top of it.
        if (savedInstanceState == null) {
            replaceFragment(new ClientRequestFragment(), false, "clientRequestFragment", false);
        }
        // This call is not inside the savedInstanceState check, so it runs again whenever the
        // activity is recreated, for example after a rotation.
        scheduleLocationUpdates();
    }

    private void addDrawerItem(int id, int title) {
        DrawerItem item = new DrawerItem();
        item.setId(id);
        item.setTitle(getString(title));
        item.setContent("");
        item.setIcon("");
        drawerItems.add(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The drawer is closed first so it is not left open when the user comes back from the
        // screen opened below.
        drawerLayout.closeDrawer(Gravity.START);
        Class<?> screen = null;
        // The entry is chosen by its stored id, not by its position, so a different number of
        // parser entries does not change which screen opens. Any id without a case leaves screen
        // null, and the tap then only closes the drawer.
        switch (drawerItems.get(position).getId()) {
            case -1:
                screen = ProfileActivity.class;
                break;
            case -2:
                screen = HistoryActivity.class;
                break;
            case -3:
                screen = SettingActivity.class;
                break;
            case -4:
                screen = ChooseLanguageActivity.class;
                break;
            case -5:
                screen = Driver_Earning_Activity.class;
                break;
            case -6:
                screen = Select_farePrice_Activity.class;
                break;
            case -7:
                screen = ChatActivity.class;
                break;
            // Logout clears the stored session, then opens the main activity and returns at once,
            // so the startActivity call below never runs for this entry.
            case -8:
                new PrefStore(this).logout();
                openMainActivity();
                return;
        }
        if (screen != null) {
            startActivity(new Intent(this, screen));
        }
    }

    @Override
    public void onClick(View v) {
        // Only the menu button is handled here, and clicks from any other view are ignored.
        if (v.getId() == R.id.btnActionMenu) {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            } else {
                drawerLayout.openDrawer(Gravity.START);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The answer goes to whatever fragment currently fills content_frame. If that frame is
        // empty, the answer is dropped.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
