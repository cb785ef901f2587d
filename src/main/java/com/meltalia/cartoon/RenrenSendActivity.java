/*
 * Uploads the image bytes from the launching intent to Renren as a photo when the upload button is
 * tapped. onCreate either alerts and finishes when apiKey is null, or builds a Renren session, an
 * AsyncRenren uploader on it and a ProgressRequestListener, which the click listener then uses.
 */
package com.meltalia.cartoon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.renren.api.connect.android.AsyncRenren;
import com.renren.api.connect.android.Renren;

public class RenrenSendActivity extends Activity {

	private String apiKey = "YOUR_RENREN_API_KEY";

	Button uploadButton;
	AsyncRenren photoUploader;
	Renren renrenSession;
	ProgressRequestListener progressListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.renren_send);
		// In this branch the button gets no listener and the session objects stay null.
		if (apiKey == null) {
			AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setTitle("缺少参数");
			alert.setMessage("人人应用的apiKey必须提供！");
			alert.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.w("Example", "Example finish!");
					RenrenSendActivity.this.finish();
				}
			});
			alert.show();
		} else {
			uploadButton = (Button) findViewById(R.id.uploadPhoto);
			uploadButton.setOnClickListener(uploadClickListener);
			renrenSession = new Renren(apiKey, this);
			photoUploader = new AsyncRenren(renrenSession);
			progressListener = new ProgressRequestListener(this);
		}
	}

	View.OnClickListener uploadClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				// The image extra is read on each tap; the file name, description and media type
				// sent with it are fixed.
				byte[] data = getIntent().getByteArrayExtra("image");
				// 该数据的文件名
				String fileName = "图片名称.png";
				// 上传描述
				String description = "他娘的，终于测试成功了，哈哈";
				String mediaType = "json";
				// Progress is shown before publishPhoto is called, and that same listener is
				// handed to the upload.
				progressListener.showProgress("上传照片");
				photoUploader.publishPhoto(data, fileName, description, mediaType, progressListener);
			} catch (Exception e) {
				e.printStackTrace();
				// The failure is printed, then rethrown unchecked with the original as its cause.
				throw new RuntimeException(e.getMessage(), e);
			}
		}
	};
}
