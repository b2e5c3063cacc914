// Stand-in for ShareSDK's one-key share screen (cn.sharesdk.onekeyshare.OnekeyShare): show() does
// not post anywhere; it records the shared text in OnekeyShare.SHARED (last one at the end, for
// tests to read) and shows a Toast.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class OnekeyShare {
	public static final List<String> SHARED = new ArrayList<String>();
	private String title;
	private String text;

	public void setNotification(int icon, String title) {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Ignored here; the real one shares this image.
	 */
	public void setImagePath(String imagePath) {
	}

	public void show(Context context) {
		SHARED.add(text);
		Toast.makeText(context, title + "：" + text, Toast.LENGTH_SHORT).show();
	}
}
