/*
 * Shows whether the user is signed in to renren and to weibo, each as a checkbox whose artwork and
 * name label reflect that state, and lets a tap sign in or out. Renren state comes from the Renren
 * session: onCreate and the login callback start an async users.getInfo request, wait until
 * UserManageRequestListener's userName field is filled, and cut the name out of the raw text.
 * Weibo state lives in AccountStore, where a login flag of 0 means signed out. A tap flips that
 * flag when an access token is stored; with no token, it offers to open LoginWeiboActivity.
 * onResume and onPause report to StatsAgent.
 */
package com.meltalia.cartoon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.meltalia.db.AccountStore;

/**
 * 用户管理页面
 * 
 */
public class UserManageActivity extends Activity {

	CheckBox weiboCheckBox;
	TextView weiboUserText;//新浪
	CheckBox renrenCheckBox;
	TextView renrenUserText;//人人
	/**
	 * The renren user text: first the raw users.getInfo response,
	 * then the name cut out of it.
	 */
	private String renrenUserName;
	/**
	 * Receives the users.getInfo result; fetchRenrenUserName polls its userName field, and
	 * onComplete clears that field before a new fetch.
	 */
	private UserManageRequestListener userInfoCallback;

	private com.renren.api.connect.android.Renren renren;
	private com.renren.api.connect.android.AsyncRenren renrenAsync;
	/**
	 * Handler that RenrenLoginListener hands the cancel and error callbacks to.
	 */
	private com.renren.api.connect.android.view.RenrenSessionListener loginListener = new com.renren.api.connect.android.view.DefaultRenrenSessionListener();
	
	private String apiKey = "YOUR_RENREN_API_KEY";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usermanage);
		
		//人人
        if(apiKey == null) {
            // Reached only when apiKey is null: the button finishes the activity, and renren,
            // renrenAsync, userInfoCallback and the renren views stay unset.
            AlertDialog dialog = new AlertDialog.Builder(UserManageActivity.this).create();
            dialog.setTitle("缺少参数");
            dialog.setMessage("人人应用的apiKey必须提供！");
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    Log.w("Example", "Example finish!");
                    UserManageActivity.this.finish();
                }

            });
            dialog.show();
        }
        else {	
	        renren = new com.renren.api.connect.android.Renren(apiKey, this);
	        renrenAsync = new com.renren.api.connect.android.AsyncRenren(renren);
	        userInfoCallback = new UserManageRequestListener(this);
	        renrenUserText = (TextView)findViewById(R.id.renrenUser);
	        renrenCheckBox = (CheckBox)findViewById(R.id.renrenCheckBox);
	    	renrenCheckBox.setClickable(true);
			renrenCheckBox.setEnabled(true);
			renrenCheckBox.setFocusable(true);	   
			renrenCheckBox.setOnCheckedChangeListener(renrenCheckedListener);
			// The button drawable, not the checked state, shows the status: checkbox_down_bg means
			// signed in and checkbox_bg means signed out.
			if(renren.isSessionKeyValid()){
				renrenCheckBox.setButtonDrawable(R.drawable.checkbox_down_bg);
				// This returns only once the callback has supplied the response text.
				renrenUserName = fetchRenrenUserName();
				renrenUserText.setText(renrenUserName);
			}else{
				renrenCheckBox.setButtonDrawable(R.drawable.checkbox_bg);
				renrenUserText.setText(null);
			}
        }

        //新浪
        weiboUserText = (TextView)findViewById(R.id.user);	
		weiboCheckBox = (CheckBox)findViewById(R.id.checkBox);
		weiboCheckBox.setClickable(true);
		weiboCheckBox.setEnabled(true);
		weiboCheckBox.setFocusable(true);	   
		weiboCheckBox.setOnCheckedChangeListener(weiboCheckedListener);
			
		//登录
		AccountStore account;
		account = new AccountStore(this);
		// A flag of 0 counts as signed out whether or not a token is stored.
		if(account.getLoginFlag() == 0){
			weiboCheckBox.setButtonDrawable(R.drawable.checkbox_bg);
			weiboUserText.setText(null);
		}else{
			weiboCheckBox.setButtonDrawable(R.drawable.checkbox_down_bg);
			weiboUserText.setText(account.getUserName());
		}	
		account.close();
	}
	
    
    private String fetchRenrenUserName() {
        Bundle bundle = new Bundle();
		bundle.putString("method", "users.getInfo");
		bundle.putString("fields", "name");
		
		userInfoCallback.showProgress("获取当前用户信息");
		renrenAsync.requestJSON(bundle, userInfoCallback);
		// If renrenUserName already holds text, no request result is awaited and that text is parsed
		// again.
		while(renrenUserName==null){
			renrenUserName = userInfoCallback.userName;
		}			
		// arrayNum counts quotes. a is set just past quote five and b at quote six. For
		// {"a":1,"b":"Li"}, quote five is at index 11 and quote six at index 14, so
		// substring(12,14) gives Li. With fewer than six quotes b stays 0, so substring throws
		// once a is above 0. Text with no quotes gives an empty string.
		int arrayNum = 0;
		Log.e("renrenUserNameContent", "" + renrenUserName);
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
        // The cut name also replaces the raw text in the field.
        renrenUserName = renrenUserName.substring(a,b);
        return renrenUserName;
    }
    
    /**
     * The result of renren.isSessionKeyValid(), not isChecked, picks the branch. True resets the label and artwork
     * after renren.logout(this); otherwise renren.authorize is given a RenrenLoginListener.
     */
    OnCheckedChangeListener renrenCheckedListener = new OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(renren.isSessionKeyValid()){							
				renren.logout(UserManageActivity.this);
				Toast.makeText(UserManageActivity.this, "退出登录", Toast.LENGTH_SHORT).show();
				renrenCheckBox.setButtonDrawable(R.drawable.checkbox_bg);
				renrenUserText.setText(null);
			}else{
				renren.authorize(UserManageActivity.this, new RenrenLoginListener());
				Log.e("out success", "out success");
			}
		}
  };
      
  /**
   * Three callbacks go straight to loginListener; only onComplete updates this screen.
   */
  private final class RenrenLoginListener implements com.renren.api.connect.android.view.RenrenAuthListener {
	
		@Override
		public void onCancelAuth(Bundle values) {
			loginListener.onCancelAuth(values);
		}
	
		@Override
		public void onRenrenAuthError(com.renren.api.connect.android.exception.RenrenAuthError e) {
			loginListener.onRenrenAuthError(e);
		}
	
		@Override
		public void onComplete(Bundle values) {
			// The signed-in user's name is fetched afresh: whatever the last fetch left is dropped.
			renrenUserName = null;
			userInfoCallback.userName = null;
			// The label is set from the fresh fetch, and the artwork then switches to signed in.
			renrenUserText.setText(fetchRenrenUserName());
			Toast.makeText(UserManageActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
			renrenCheckBox.setButtonDrawable(R.drawable.checkbox_down_bg);
		}
	
		@Override
		public void onCancelLogin() {
			loginListener.onCancelLogin();
		}
	}
  
  private OnCheckedChangeListener weiboCheckedListener = new OnCheckedChangeListener(){

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			AccountStore account;
			account = new AccountStore(UserManageActivity.this);
			// With no stored token, flipping the flag has no effect, so the user is offered the
			// login screen instead.
			if(account.getAccessToken() == null){
				new AlertDialog.Builder(UserManageActivity.this).setTitle(getString(R.string.weibo_login_weibo))
	               .setIcon(R.drawable.danqootip).setMessage(getString(R.string.weibo_enter_login_area))
	               .setNegativeButton(getString(R.string.cancel), null)
	               .setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
	                   
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(UserManageActivity.this, LoginWeiboActivity.class);
							// CLEAR_TOP removes activities above an existing LoginWeiboActivity in
							// the task rather than stacking a new one.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
	               }).show();
				
			}else{
				// The flag is toggled in storage, and the label and artwork follow it.
				if(account.getLoginFlag() == 0){
					account.setLoginFlag(1);
					weiboUserText.setText(account.getUserName());
					weiboCheckBox.setButtonDrawable(R.drawable.checkbox_down_bg);
				}else{
					account.setLoginFlag(0);
					weiboUserText.setText("");
					weiboCheckBox.setButtonDrawable(R.drawable.checkbox_bg);
				}
			}
			account.close();
		}
   };
   
  @Override
	public void onResume() {
		super.onResume();
		// Errors from StatsAgent are printed and swallowed so the lifecycle call still completes.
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
