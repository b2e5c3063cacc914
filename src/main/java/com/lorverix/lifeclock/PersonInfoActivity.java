/*
 * Shows the signed-in user's profile. The user id comes from the ShareSDK platform list and is
 * used to fetch the matching User row from DataHelper. That row's picture, nickname and
 * description fill the views, and back closes the screen.
 */
package com.lorverix.lifeclock;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.umeng.analytics.MobclickAgent;
import com.lorverix.lifeclock.data.DataHelper;
import com.lorverix.lifeclock.entity.User;

public class PersonInfoActivity extends BaseActivity {
	private ImageView headIv;
	private TextView nicknameTv;
	private TextView descriptionTv;
	private Button backBtn;
	private DataHelper helper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_info);

		headIv = (ImageView) findViewById(R.id.info_iv_head);
		nicknameTv = (TextView) findViewById(R.id.info_tv_nickname);
		descriptionTv = (TextView) findViewById(R.id.info_tv_description);
		backBtn = (Button) findViewById(R.id.info_btn_back);
		helper=new DataHelper(this);
		Platform[] weibos = ShareSDK.getPlatformList(PersonInfoActivity.this);
		// The first platform's id is used when that platform is valid, otherwise the second's, so
		// in that case the list needs at least two entries.
		String userId = weibos[0].isValid() ? weibos[0].getDb().getUserId() : weibos[1].getDb().getUserId();
		User user = helper.findUser(userId);
		// imageLoader, options and animateFirstListener come from BaseActivity. findUser must
		// return a row here for the views to be filled.
		imageLoader.displayImage(user.getPic(), headIv, options,animateFirstListener);
		nicknameTv.setText(user.getNickName());
		descriptionTv.setText(user.getDescription());

		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
