/*
 * Picks the first screen at launch without a layout of its own. A non-empty stored user-info
 * cookie string opens AtyMain and an empty one opens AtyLogin, each with Start set true. finish
 * then removes this screen from the back stack.
 */
package com.melsatec.online.ui.intro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.melsatec.online.ui.BaseActivity;
import com.melsatec.online.ui.main.AtyMain;

/**
 * 欢迎界面
 *
 */
public class AtyWelcome extends BaseActivity {
	
	private static final String TAG = "AtyWelcome";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i;
		SharedPreferences sp = getSharedPreferences("com.melsatec.online.user.status", MODE_PRIVATE);
		String json = sp.getString("com.melsatec.onlineuser.cookie.userInfo", "");
		if(!json.equals("")) {
			i = new Intent(this, AtyMain.class);
		}
		else {
			i = new Intent(this, AtyLogin.class);
		}
		i.putExtra("Start", true);
		startActivity(i);
		finish();
	}

	@Override
	public String tag() {
		return TAG;
	}

}
