/*
 * Main screen that shows content fragments in content_frame beside a navigation drawer, whose
 * header shows the user saved by AtyLogin. onCreate builds the drawer once, and onResume then
 * makes sure a fragment is present, adding FgtMainCourse when the frame is empty. Drawer items
 * swap fragments, open another activity, or, after a confirmation dialog, remove stored session
 * entries and return to AtyLogin. On the course fragment, Back must be pressed twice within 1.5
 * seconds to leave; on any other fragment it returns to the course fragment.
 */
package com.melsatec.online.ui.aty;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatec.online.R;
import com.melsatec.online.net.Update;
import com.melsatec.online.ui.main.FgtMainAbout;
import com.melsatec.online.ui.fgt.FgtMainCourse;
import com.melsatec.online.util.ImageFactory;
import com.melsatec.online.util.TextUtil;
import com.melsatec.online.widget.RoundImage;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

public class AtyMain extends Activity {

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Set by the first Back press on the course fragment and cleared by a delayed task 1500 ms
     * later. While it is true, the next Back press exits.
     */
    private boolean confirmExit = false;

    @Override
    public void onPause() {
        super.onPause();
        // The matching MobclickAgent.onResume call is in onResume below.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_main);
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.hide();
        }
        // Same "Start" extra check as in AtyLogin, so the version check runs only when the
        // launching intent asks for it.
        boolean start = getIntent().getBooleanExtra("Start", false);
        if (start) {
            Update.checkVersionUpdate(new WeakReference<>(this));
        }
        // Must follow setContentView, since setDrawer looks up views inflated from aty_main.
        setDrawer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // An existing fragment is detached and reattached, which rebuilds its view each time the
        // screen resumes. Only an empty frame gets a new FgtMainCourse.
        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.content_frame);
        FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
        if (currentFragment != null) {
            fragTransaction.detach(currentFragment);
            fragTransaction.attach(currentFragment);
        } else {
            currentFragment = FgtMainCourse.newInstance();
            fragTransaction.replace(R.id.content_frame, currentFragment);
        }
        fragTransaction.commit();
    }

    private void setDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        DrawerClickListener drawerClickListener = new DrawerClickListener();
        // The two string ids are the open and close descriptions. Both drawer callbacks invalidate
        // the options menu so it is rebuilt for the new drawer state.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.feed_back, R.string.exit) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // The action bar is hidden in onCreate, so this layout button opens and closes the drawer
        // through toggle.
        findViewById(R.id.main_drawer_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        // One listener instance serves all four entries and picks its action by view id.
        mDrawerLayout.findViewById(R.id.question_ask_question).setOnClickListener(drawerClickListener);
        mDrawerLayout.findViewById(R.id.main_menu_logout).setOnClickListener(drawerClickListener);
        mDrawerLayout.findViewById(R.id.main_menu_classroom).setOnClickListener(drawerClickListener);
        mDrawerLayout.findViewById(R.id.main_menu_about).setOnClickListener(drawerClickListener);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.drawer_linear_layout);
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) linearLayout.getLayoutParams();
        // The drawer is the screen width minus 56 dp as converted by TextUtil.dip2px. For example,
        // at 1080 px wide, if 56 dp converts to 168 px, the panel is 912 px.
        params.width = getResources().getDisplayMetrics().widthPixels - TextUtil.dip2px(this, 56);
        linearLayout.setLayoutParams(params);
        // Reads the profile written by AtyLogin.storageUserInfoAndLogin. Each value defaults to an
        // empty string when no login has been saved.
        SharedPreferences sp = getSharedPreferences("com.melsatec.online.user.status", Context.MODE_PRIVATE);
        RoundImage avatar = (RoundImage) findViewById(R.id.avatar);
        String url = sp.getString("com.melsatec.onlineuser.avater", "");
        ImageFactory.showImage(avatar, url, true);
        TextView user_name = (TextView) findViewById(R.id.user_name);
        TextView come_from = (TextView) findViewById(R.id.come_from);
        user_name.setText(sp.getString("com.melsatec.onlineuser.name", ""));
        come_from.setText(getString(R.string.come_form_school) + sp.getString("com.melsatec.onlineuser.school", ""));
    }

    private void toggle() {
        // isDrawerVisible is also true while the drawer is only partly open, so a tap mid-slide
        // closes it.
        if (mDrawerLayout.isDrawerVisible(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the first chance to handle the item, and only unhandled items go to the
        // default handling.
        return mDrawerToggle.onOptionsItemSelected(item)
                || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.content_frame);
        // On the course fragment, Back uses the double-press rule. Elsewhere it swaps in a new
        // course fragment without touching the back stack.
        if (currentFragment instanceof FgtMainCourse) {
            if (confirmExit) {
                super.onBackPressed();
                return;
            }
            confirmExit = true;
            Toast.makeText(this, getString(R.string.exercise_ok), Toast.LENGTH_SHORT).show();
            // Example: a press at 0 s shows the toast, and a second press at 1.0 s exits. A second
            // press at 2.0 s only starts the window again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    confirmExit = false;
                }
            }, 1500);
        } else {
            FgtMainCourse fgtMainCourse = new FgtMainCourse();
            FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
            fragTransaction.replace(R.id.content_frame, fgtMainCourse).commit();
        }
    }

    /**
     * A transaction is begun for every click but committed only in the two branches that replace
     * the fragment.
     */
    class DrawerClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
            switch (v.getId()) {
                case R.id.main_menu_classroom:
                    FgtMainCourse fgtMainCourse = new FgtMainCourse();
                    fragTransaction.replace(R.id.content_frame, fgtMainCourse).commit();
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                    break;
                case R.id.main_menu_about:
                    // This branch starts an activity and does not close the drawer.
                    startActivity(new Intent(AtyMain.this, com.melsatec.online.ui.intro.AtyForgetPassword.class));
                    break;
               case R.id.main_menu_logout:
                    FgtMainAbout fgtMainAbout = new FgtMainAbout();
                    fragTransaction.replace(R.id.content_frame, fgtMainAbout).commit();
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                    break;
                case R.id.question_ask_question:
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                    // The drawer closes first, then the dialog asks for confirmation before any
                    // stored data is removed.
                    new AlertDialog.Builder(AtyMain.this)
                            .setMessage(getString(R.string.alert_logout))
                            .setPositiveButton(R.string.lesson, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferences sp = getSharedPreferences("com.melsatec.online.user.status", Context.MODE_PRIVATE);
                                    // Only these two cookie entries are removed. The id, name,
                                    // school and avatar keys stay in preferences.
                                    sp.edit().remove("com.melsatec.onlineuser.cookie.userInfo").remove("com.melsatec.onlineuser.cookie.kejuId").apply();
                                    startActivity(new Intent(AtyMain.this, AtyLogin.class));
                                    // Finishing removes this screen, so Back from AtyLogin does
                                    // not return here.
                                    AtyMain.this.finish();
                                }
                            })
                            .setNegativeButton(R.string.check_netstate, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                    break;
            }
        }
    }
}
