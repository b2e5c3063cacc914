/*
 * Shows a fellow runner's profile passed in the intent under "paoyou": the nickname as both title
 * and name, the introduction, and the head icon loaded through the image loader inherited from
 * BaseActivity. The back button closes the screen, and the greeting button forwards the same
 * object to ChatActivity under the same key. onResume and onPause report the screen to the
 * analytics agent.
 */
package com.lorverix.lifeclock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.lorverix.lifeclock.entity.PaoYou;

/**
 * 跑友个人资料界面
 */
public class FriendActivity extends BaseActivity implements View.OnClickListener {
	private Button backBtn, sayhiBtn;// 返回、打招呼按钮
	private ImageView headIv;// 头像ImageView
	private TextView nicknameTv, descriptionTv, titleTv;// 昵称、简介、标题TextView
	private PaoYou paoYou;// 跑友

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend);
		headIv = (ImageView) findViewById(R.id.friend_iv_head);
		nicknameTv = (TextView) findViewById(R.id.friend_tv_nickname);
		descriptionTv = (TextView) findViewById(R.id.friend_tv_description);
		backBtn = (Button) findViewById(R.id.friend_btn_back);
		sayhiBtn = (Button) findViewById(R.id.friend_btn_sayhi);
		titleTv = (TextView) findViewById(R.id.friend_tv_title);

		// 获取传送的数据
		if (getIntent() != null) {
			// The cast requires the extra to be a PaoYou put as a Serializable; it is kept in a
			// field so the greeting button can forward it.
			paoYou = (PaoYou) getIntent().getSerializableExtra("paoyou");
			titleTv.setText(paoYou.getNickName());
			imageLoader.displayImage(paoYou.getHeadiconUrl(), headIv, options,
					animateFirstListener);
			nicknameTv.setText(paoYou.getNickName());
			descriptionTv.setText(paoYou.getIntroduction());
		}
		backBtn.setOnClickListener(this);
		sayhiBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.friend_btn_back:// 返回
			finish();
			break;
		case R.id.friend_btn_sayhi:// 向好友打招呼
			// 跳转到聊天界面
			Intent intent = new Intent(FriendActivity.this, ChatActivity.class);
			intent.putExtra("paoyou", paoYou);
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// 统计onResume
		MobclickAgent.onResume(FriendActivity.this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// 统计onPause
		MobclickAgent.onPause(FriendActivity.this);
	}
}
