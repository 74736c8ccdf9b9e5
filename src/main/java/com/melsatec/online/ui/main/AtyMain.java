/*
 * Main screen activity: a content frame that shows either the course list or the about page, plus
 * a start-side navigation drawer with the user's avatar, name and school read from the user.status
 * preferences. onCreate builds the drawer and runs a version check only when launched with the
 * Start extra. onResume then either rebuilds the fragment already in the frame or installs the
 * course list. Drawer items swap the fragment or log out, and Back returns to the course list
 * before a double press within 1.5 seconds leaves the activity.
 */
package com.melsatec.online.ui.main;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatec.online.R;
import com.melsatec.online.ui.BaseActivity;
import com.melsatec.online.ui.intro.AtyLogin;
import com.melsatec.online.util.DimenUtil;
import com.melsatec.online.util.PicassoUtil;
import com.melsatec.online.util.Update;
import com.melsatec.online.widget.RoundImage;

import java.lang.ref.WeakReference;

public class AtyMain extends BaseActivity {

    private static final String TAG = "AtyMain";
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Set by a Back press on the course list and cleared 1500 ms later; a second press while it is
     * true passes Back to the superclass.
     */
    private boolean confirmExit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_main);
        // The version check runs only when the launching intent carries Start=true; the activity
        // is passed inside a WeakReference so that reference alone does not keep it alive.
        boolean start = getIntent().getBooleanExtra("Start", false);
        if (start) {
            Update.checkVersionUpdate(new WeakReference<>(this));
        }
        setDrawer();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Detaching and re-attaching an existing fragment tears down and rebuilds its view, so the
        // course list reruns onCreateView and onStart on each resume, reloading the profile header
        // and the courses; with an empty frame, as on first launch, a course list is put in
        // instead.
        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.content_frame);
        FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
        if (currentFragment != null) {
            fragTransaction.detach(currentFragment);
            fragTransaction.attach(currentFragment);
        }
        else {
            currentFragment = FgtMainCourse.newInstance();
            fragTransaction.replace(R.id.content_frame, currentFragment);
        }

        fragTransaction.commit();
    }

    private void setDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        DrawerClickListener drawerClickListener = new DrawerClickListener();
        // Both overrides rebuild the options menu whenever the drawer finishes opening or closing.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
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
        // This button opens or closes the drawer through toggle(), independent of the action bar
        // toggle.
        findViewById(R.id.main_drawer_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        mDrawerLayout.findViewById(R.id.main_menu_logout).setOnClickListener(drawerClickListener);
        mDrawerLayout.findViewById(R.id.main_menu_about).setOnClickListener(drawerClickListener);
        mDrawerLayout.findViewById(R.id.main_menu_classroom).setOnClickListener(drawerClickListener);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.drawer_linear_layout);
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) linearLayout.getLayoutParams();
        // Drawer width is the value of DimenUtil.width() less 56 dp converted by dip2px; if those
        // return 1080 and 168, the drawer is 912 px wide.
        params.width = DimenUtil.width() - DimenUtil.dip2px(this, 56);
        linearLayout.setLayoutParams(params);

        // The profile fields come from the same user.status preferences file that logout edits;
        // missing keys give empty text and an empty avatar URL.
        SharedPreferences sp = getSharedPreferences("com.melsatec.online.user.status", MODE_PRIVATE);
        RoundImage avatar = (RoundImage) findViewById(R.id.avatar);
        String url = sp.getString("com.melsatec.onlineuser.avater", "");
        PicassoUtil.load(avatar, url);

        TextView user_name = (TextView) findViewById(R.id.user_name);
        TextView come_from = (TextView) findViewById(R.id.come_from);

        user_name.setText(sp.getString("com.melsatec.onlineuser.name", ""));
        come_from.setText(getString(R.string.school_coming_from) + sp.getString("com.melsatec.onlineuser.school", ""));
    }

    /**
     * One listener serves the three drawer items and switches on the clicked view's id; any other
     * id does nothing.
     */
    class DrawerClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
            switch (v.getId()) {
                case R.id.main_menu_classroom:
                    // A new fragment replaces whatever the frame holds, so the course list is
                    // rebuilt and refetched even when it was already shown.
                    FgtMainCourse fgtMainCourse = new FgtMainCourse();
                    fragTransaction.replace(R.id.content_frame, fgtMainCourse).commit();
                    mDrawerLayout.closeDrawer(Gravity.START);
                    break;
                case R.id.main_menu_about:
                    FgtMainAbout fgtMainAbout = new FgtMainAbout();
                    fragTransaction.replace(R.id.content_frame, fgtMainAbout).commit();
                    mDrawerLayout.closeDrawer(Gravity.START);
                    break;
                case R.id.main_menu_logout:
                    // The drawer closes before the confirm dialog appears; cancelling leaves the
                    // user on the current page.
                    mDrawerLayout.closeDrawer(Gravity.START);
                    new AlertDialog.Builder(AtyMain.this)
                            .setMessage(getString(R.string.alert_logout))
                            .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferences sp = getSharedPreferences("com.melsatec.online.user.status", MODE_PRIVATE);
                                    // Only the two cookie keys are removed; name, school and
                                    // avatar stay in the preferences. The login screen is started
                                    // before finish() closes this activity.
                                    sp.edit()
                                            .remove("com.melsatec.onlineuser.cookie.userInfo")
                                            .remove("com.melsatec.onlineuser.cookie.kejuId")
                                            .apply();

                                    startActivity(new Intent(AtyMain.this, AtyLogin.class));
                                    finish();
                                }
                            }).setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
                    break;
            }
        }
    }

    private void toggle() {
        // isDrawerVisible is also true while the drawer is sliding, so a press mid-animation
        // closes it.
        if (mDrawerLayout.isDrawerVisible(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        }
        else {
            mDrawerLayout.openDrawer(Gravity.START);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer toggle consumes the items it handles; all others go to the superclass.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.content_frame);
        // From any page other than the course list, Back shows a fresh course list instead of
        // leaving.
        if (!(currentFragment instanceof FgtMainCourse)) {
            FgtMainCourse fgtMainCourse = new FgtMainCourse();
            FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
            fragTransaction.replace(R.id.content_frame, fgtMainCourse).commit();
        }
        else {
            if (confirmExit) {
                super.onBackPressed();
            }
            confirmExit = true;
            Toast.makeText(this, getString(R.string.double_click_to_exit), Toast.LENGTH_SHORT).show();
            // The Handler posts to the current thread's looper and clears the flag 1500 ms after
            // this press.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    confirmExit = false;
                }
            }, 1500);
        }
    }

    @Override
    public String tag() {
        return TAG;
    }
}
