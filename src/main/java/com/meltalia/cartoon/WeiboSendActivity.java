/*
 * Composes a post with an optional image and sends it to weibo or renren, chosen by the enterFlag
 * extra. onCreate reads the extras (imageUri, image bytes, author, enterFlag), prefills the text
 * with the author, and sets the title from the stored weibo screen name or from a fetched renren
 * name. It keeps a counter of 140 minus the text length. On send, enterFlag 1 uploads the image
 * bytes and text with renren publishPhoto on a UserTask, and success is read from shareListener.
 * Any other value checks network and length, then sends through RequestHelper.dispatch on a
 * UserTask. When imageUri is set, the bytes are first written to a temporary file through
 * FileStorage and deleted after dispatch.
 */
package com.meltalia.cartoon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meltalia.application.UserTask;
import com.meltalia.db.AccountStore;
import com.meltalia.download.FileStorage;
import com.meltalia.download.NetworkUtils;
import com.meltalia.download.ProgressDialogs;
import com.meltalia.download.RequestHelper;
import weibo.WeiboClient;

import java.io.File;

/**
 * Weibo Send Window
 *
 */
public class WeiboSendActivity extends Activity {
    EditText contentEdit;
    Button sendButton;
    TextView countText;
    TextView titleText;
    ImageView titleIcon;
    LinearLayout deleteLayout;
    ImageView showImage;
    /**
     * Created and shown on the UI thread when sending, then cancelled in onPostExecute.
     */
    public ProgressDialog progressDialog;
    /**
     * Written by sendWeibo on the background thread and read in onPostExecute after it finishes.
     */
    private boolean sendSuccess;
    private String accessToken;
    private String accessSecret;
    private String imageUri;
    private byte[] imageBytes;
    private int sendState = 0;
    private String author;
    /**
     * onCreate treats 0 (the default) as weibo and any other value as renren, while
     * SendClickListener takes the renren path only for 1.
     */
    private int enterFlag;
    private String weiboUserName;
    
    private String renrenUserName;
	com.renren.api.connect.android.Renren renrenApi;
	com.renren.api.connect.android.AsyncRenren renrenAsync;	
	/**
	 * Feeds fetchRenrenUserName with the users.getInfo response.
	 */
	ProgressRequestListener userInfoCallback;
	/**
	 * Gets the publishPhoto result; a non-null userName on it is read as success.
	 */
	WeiboSendRequestListener shareListener;
	
	private String apiKey = "YOUR_RENREN_API_KEY";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo_send);
		
		//人人
		if(apiKey == null) {
            AlertDialog dialog = new AlertDialog.Builder(WeiboSendActivity.this).create();
            dialog.setTitle("缺少参数");
            dialog.setMessage("人人应用的apiKey必须提供！");
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    Log.w("Example", "Example finish!");
                    WeiboSendActivity.this.finish();
                }

            });
            dialog.show();
        }
        else {	
	        renrenApi = new com.renren.api.connect.android.Renren(apiKey, this);
	        renrenAsync = new com.renren.api.connect.android.AsyncRenren(renrenApi);
	        userInfoCallback = new ProgressRequestListener(this);
	        shareListener = new WeiboSendRequestListener(this);
        }
        //新浪
		imageUri = getIntent().getStringExtra("imageUri");
		// The renren upload reads this extra again instead of using this field.
		imageBytes = getIntent().getByteArrayExtra("image");
		author = getIntent().getStringExtra("author");
		Log.e("author", "" + author);
		if(author == null){
			author = getString(R.string.duanqu_manmankan);
		}
		//区分新浪、人人标识
		enterFlag = getIntent().getIntExtra("enterFlag", 0);
		// 按钮控件初始化
		sendButton = (Button)findViewById(R.id.send);		
		sendButton.setOnClickListener(new SendClickListener());
		
		titleText = (TextView)findViewById(R.id.title);
		// The screen name, token and secret are read in one go and the store is closed before the
		// views are set up.
		AccountStore account = new AccountStore(WeiboSendActivity.this);
		weiboUserName = account.getScreenName();
		titleIcon = (ImageView)findViewById(R.id.title_icon);
		
		accessToken = account.getAccessToken();
		accessSecret = account.getAccessSecret();
		account.close();
		
		contentEdit = (EditText)findViewById(R.id.edit_content);
		contentEdit.requestFocus();
		contentEdit.setBackgroundDrawable(null);
		
		Editable text = contentEdit.getText();
		
		// For weibo the text starts as "@" plus author; otherwise it starts as "——" plus author.
		if (enterFlag == 0){
			contentEdit.setText("@" +author);
			titleText.setText(weiboUserName);
			titleIcon.setImageResource(R.drawable.sina_title);
		}else{
			contentEdit.setText("——" +author);
			// fetchRenrenUserName uses renrenAsync and userInfoCallback, which exist only when
			// apiKey was non-null.
			titleText.setText(fetchRenrenUserName());
			titleIcon.setImageResource(R.drawable.renren_icon);
		}	
		
		deleteLayout = (LinearLayout)findViewById(R.id.delete_content);
		deleteLayout.setOnClickListener(new DeleteClickListener());
		
		showImage = (ImageView)findViewById(R.id.show_image);
		// With no image bytes the preview is hidden; otherwise the bytes are decoded into a bitmap
		// for it.
		if(imageBytes == null){
			showImage.setVisibility(View.GONE);
		}else{
			Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
			showImage.setImageBitmap(bitmap);
		}
		
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput switches the keyboard's visibility, with HIDE_NOT_ALWAYS as the hide
		// flag.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		// 初始化微博字数
		countText = (TextView)findViewById(R.id.content_count);
		// For an author of five characters the prefilled "@" plus author is six long, so 134 is
		// shown. Past 140 characters the count goes negative.
		countText.setText(140 - contentEdit.getText().length() + getString(R.string.weibo_send_word));
		contentEdit.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				countText.setText(140 - s.length() + getString(R.string.weibo_send_word));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}});
	}
	
	private String fetchRenrenUserName() {
		Bundle bundle = new Bundle();
		bundle.putString("method", "users.getInfo");
		bundle.putString("fields", "name");
		
		userInfoCallback.showProgress("获取当前用户信息");
		renrenAsync.requestJSON(bundle, userInfoCallback);
		// renrenUserName is null on first use, so this waits until the callback fills userName.
		while(renrenUserName==null){
			renrenUserName = userInfoCallback.userName;
		}	
		int arrayNum = 0;
		Log.e("renrenUserName", "" + renrenUserName);
		char[] ch = renrenUserName.toCharArray();
		int a = 0;
		int b = 0;
		// the name sits between the fifth and sixth quote of the response
		for (int l = 0; l < ch.length; l++) {
			if (ch[l] == '"') {
				arrayNum = arrayNum+1;
				Log.e("\\\\\\\\\\", ""+arrayNum);
				if(arrayNum == 5){
					a = l+1;
				}
				if(arrayNum == 6){
					b = l;
				}
			}
		}
        // Same quote-counting cut as in UserManageActivity: text between quote five and quote six;
        // fewer than six quotes leaves b at 0.
        renrenUserName = renrenUserName.substring(a,b);
        return renrenUserName;
    }
	
    @Override
   	public boolean onKeyDown(int keyCode, KeyEvent event) {
   		 // Back finishes the activity and the key is still passed on to the superclass.
   		 if (keyCode == KeyEvent.KEYCODE_BACK) {
	 			finish();
   		 }
   		return super.onKeyDown(keyCode, event);
   	}
    
    final class DeleteClickListener implements OnClickListener{

  		@Override
  		public void onClick(View v) {
  			// Empty text only gets a toast. Otherwise a confirmation dialog clears the text when
  			// the user confirms.
  			if (contentEdit.getText().toString().equals("")){
  				Toast.makeText(WeiboSendActivity.this, WeiboSendActivity.this.getString(R.string.weibo_no_words_delete),
  						Toast.LENGTH_SHORT).show();
  			}else{
	  			 new AlertDialog.Builder(WeiboSendActivity.this).setTitle(WeiboSendActivity.this.getString(R.string.weibo_delete_weibo))
	               .setIcon(R.drawable.danqootip).setMessage(WeiboSendActivity.this.getString(R.string.weibo_sure_to_delete_weibo))
	               .setNegativeButton(WeiboSendActivity.this.getString(R.string.cancel), null)
	               .setPositiveButton(WeiboSendActivity.this.getString(R.string.sure), new DialogInterface.OnClickListener() {
	                   
	                	@Override
	                    public void onClick(DialogInterface dialog, int which) {
	                		 contentEdit.setText("");
	                		 }
	                     	}).show();
  			}
  		}    	
       }
    
    final class SendClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			// The renren path skips the network check and the 140-character limit used below.
			if(enterFlag == 1){
				progressDialog = ProgressDialogs.createProgressDialog(WeiboSendActivity.this
						.getString(R.string.renren_share), WeiboSendActivity.this);
				progressDialog.show();
				new UserTask() {
					@Override
					public Object doInBackground(Object[] args) {
						return uploadImage();
					}
					@Override
					public void onPostExecute(Object result) {
						super.onPostExecute(result);
						if (progressDialog != null) {
							progressDialog.cancel();
						}
						// The upload answers shareListener before uploadImage returns: a name
						// there means it succeeded. A failure leaves the screen open under the
						// listener's error dialog.
						if (shareListener.userName != null) {
							Toast.makeText(WeiboSendActivity.this,
									R.string.renren_share_success, Toast.LENGTH_SHORT).show();

							finish();
						}
					}
					// Runs on the background thread; any exception from publishPhoto is logged and
					// rethrown wrapped in a RuntimeException with the same message and cause.
					private Integer uploadImage() {
						String content = contentEdit.getText().toString();
						try {
							byte[] data;
							data = getIntent().getByteArrayExtra("image");
							// The image is sent under the file name picture.png with json as the
							// response format; the text becomes the photo's caption.
							renrenAsync.publishPhoto(data, 
									"picture.png", content, "json", shareListener);
						} catch (Exception e) {
							Log.e("mistake", "mistake");
							e.printStackTrace();
							throw new RuntimeException(e.getMessage(), e);
						}
						return null;
					}
				}.execute();
				// Returning here keeps the weibo send below from also running.
				return;
			}
			
			sendState = 0;
			if(!NetworkUtils.isOnline(WeiboSendActivity.this)){
				Toast.makeText(WeiboSendActivity.this, WeiboSendActivity.this.getString(R.string.weibo_check_net),
						Toast.LENGTH_SHORT).show();
				return;
			}
			// The same 140 limit the counter uses; longer text is refused before any dialog or
			// task starts.
			if(contentEdit.getText().length() > 140){
				Toast.makeText(WeiboSendActivity.this, WeiboSendActivity.this.getString(R.string.weibo_beyond_the_word_limit),
						Toast.LENGTH_LONG).show();
				return;
			}
			
			progressDialog = ProgressDialogs.createProgressDialog(
					WeiboSendActivity.this.getString(R.string.blog_sending), WeiboSendActivity.this);
			progressDialog.show();
		      new UserTask(){
				@Override
				public Object doInBackground(Object[] objects) {
					return sendWeibo();
				}

				@Override
				public void onPostExecute(Object result) {
					super.onPostExecute(result);
					if(null != progressDialog){
						progressDialog.cancel();
					}
					// The text and image are cleared and the screen is closed whatever the
					// outcome; the success toast shows only when sendSuccess is true.
					contentEdit.setText("");
					imageUri = null;
					imageBytes = null;
					showImage.setVisibility(View.GONE);
					if(sendSuccess == true){
						Toast.makeText(WeiboSendActivity.this, WeiboSendActivity.this.getString(R.string.weibo_send_success),
							Toast.LENGTH_SHORT).show();
					}
					
					finish();
				}			
				
				private Integer sendWeibo() {
					// The consumer key and secret go into system properties before the WeiboClient
					// is built.
					System.setProperty("weibo4j.oauth.consumerKey", WeiboClient.CONSUMER_KEY);
					System.setProperty("weibo4j.oauth.consumerSecret", WeiboClient.CONSUMER_SECRET);
					
					AccountStore account = new AccountStore(WeiboSendActivity.this);
					WeiboClient weibo = new WeiboClient();
					NetworkUtils.configureProxy(WeiboSendActivity.this, weibo);
					
					// Token and secret are read from storage again here rather than from the
					// fields set in onCreate.
					weibo.setToken(account.getAccessToken(), account.getAccessSecret());
					
					account.close();
					
					sendSuccess = false;
					
					// Without an imageUri only the text is dispatched, with a null path.
					if(imageUri == null){
						new RequestHelper();
						RequestHelper.dispatch(null, contentEdit.getText().toString(), weibo);
						sendSuccess = true;
					}else{
						// The file name is the text after the last slash: a/b/pic.png gives
						// pic.png, and a string with no slash is kept whole because lastIndexOf
						// returns -1.
						String uri = imageUri.substring(imageUri.lastIndexOf("/")+1);   //取得文件名
						FileStorage.saveBytes("Meltalia/weibo", uri, imageBytes);
						
						// Empty text is replaced by the weibo_default_content string so the image
						// is never sent without text.
						if(contentEdit.getText() != null && !contentEdit.getText().toString().equals("")){
							new RequestHelper();
							RequestHelper.dispatch(FileStorage.getFullPath(),
									contentEdit.getText().toString(), weibo);
						}else{
							new RequestHelper();
							RequestHelper.dispatch(FileStorage.getFullPath(),
									getString(R.string.weibo_default_content), weibo);
						}
						// The temporary image file is removed after dispatch returns.
						File file = new File(FileStorage.getFullPath());
						if(file.exists()){
							file.delete();
						}
						// Reached only if dispatch and the file steps returned without throwing.
						sendSuccess = true;
					}
					return null;
				}
		      }.execute();
		}
    }
    
	@Override
	public void onResume() {
		super.onResume();
		// StatsAgent errors are printed and swallowed so resuming goes on.
		try {
			com.analytics.agent.StatsAgent.onResume(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
   
   @Override
	public void onPause() {
		super.onPause();
		try {
			com.analytics.agent.StatsAgent.onPause(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
}
