/*
 * Signs the user in to Sina Weibo with an account name and password, then passes the picture being
 * shared on to WeiboSendActivity. onCreate keeps the image URI, image bytes and author from the
 * launching intent, and wires three listeners. Login runs the token request and account storage in
 * a UserTask, and on success forwards those extras. Register confirms in a dialog, checks the
 * network and SIM, fetches a receiving number in the background and sends a registration SMS to
 * it. The login task writes accessToken and uid on the activity, and saves the rememberFlag that
 * the toggle sets along with the account.
 */
package com.meltalia.cartoon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import weibo.WeiboClient;
import weibo.WeiboException;
import weibo.auth.AccessToken;

import com.analytics.agent.StatsAgent;
import com.meltalia.application.UserTask;
import com.meltalia.db.AccountStore;
import com.meltalia.download.ApiUrls;
import com.meltalia.download.HttpClientFactory;
import com.meltalia.download.NetworkUtils;
import com.meltalia.download.ProgressDialogs;
import com.meltalia.download.SmsSender;
import com.meltalia.download.StreamUtils;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * @description:新浪微博登陆
 */
public class LoginWeiboActivity extends Activity {

	/**
	 * The account and password fields are read only when login is tapped, and both must be
	 * non-empty before any request is made.
	 */
	EditText accountInput, secretInput;
	ImageView rememberCheckbox;
	Button loginButton, registerButton;

	/**
	 * Filled by the login task before the account is stored; uid comes from the signed-in user
	 * after the token is obtained.
	 */
	AccessToken accessToken;
	String uid;
	/**
	 * 1 means remember and 0 means don't. It starts at 1, RememberClickListener toggles it, and it
	 * is saved with the account on each successful login.
	 */
	private int rememberFlag = 1;
	String author;
	// 微博发送图片
	private String imageUri;
	private byte[] image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.weibo_login);

		// These three extras are kept only to be passed unchanged to WeiboSendActivity after
		// login; an absent extra stays null.
		imageUri = getIntent().getStringExtra("imageUri");
		image = getIntent().getByteArrayExtra("image");
		author = getIntent().getStringExtra("author");

		accountInput = (EditText) findViewById(R.id.weibo_account);
		secretInput = (EditText) findViewById(R.id.weibo_secret);

		rememberCheckbox = (ImageView) findViewById(R.id.weibo_login_banding);
		rememberCheckbox.setOnClickListener(new RememberClickListener());

		loginButton = (Button) findViewById(R.id.weibo_login);
		loginButton.setOnClickListener(new LoginClickListener());

		registerButton = (Button) findViewById(R.id.weibo_register);
		registerButton.setOnClickListener(new RegisterClickListener());

	}

	/**
	 * 获取新浪短信的接收号码
	 */
	private String fetchPhoneNumber() {
		// Does a blocking HTTP GET for the SMS receiving number, so it is called from a UserTask's
		// background step. It returns the whole body as text on status 200, and null on any other
		// status or on any exception; the caller treats null as failure.
		String phoneNumber = null;
		HttpClientFactory clientFactory = new HttpClientFactory();
		HttpClient client = clientFactory.createClient(LoginWeiboActivity.this);
		String url = ApiUrls.getInstance().getShortMessageNumUrl();
		HttpGet get = new HttpGet(url);
		try {
			HttpResponse response = client.execute(get);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {// 请求成功
				InputStream contentStream = response.getEntity().getContent();
				StreamUtils streamUtils = new StreamUtils();
				byte[] responseBody = streamUtils.readAllBytes(contentStream);
				// The bytes are decoded with the platform default charset and not trimmed, so any
				// whitespace the server sends stays in the number.
				phoneNumber = new String(responseBody);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on success, on error and on non-200 alike, so the client's connections are shut
			// down on every path.
			client.getConnectionManager().shutdown();
		}
		return phoneNumber;
	}

	final class RegisterClickListener implements View.OnClickListener {
		public final void onClick(View v) {
			// Cancel has no listener and only closes the dialog; the whole registration runs from
			// the positive button.
			AlertDialog.Builder dialog = new AlertDialog.Builder(LoginWeiboActivity.this)
			        .setTitle(LoginWeiboActivity.this.getString(R.string.weibo_register))
			        .setIcon(R.drawable.danqootip)
			        .setMessage(LoginWeiboActivity.this.getString(R.string.register_weibo_1))
			        .setNegativeButton(LoginWeiboActivity.this.getString(R.string.cancel), null).setPositiveButton(LoginWeiboActivity.this.getString(R.string.register_2), new android.content.DialogInterface.OnClickListener() {

				        // 注册流程
				        public final void onClick(DialogInterface dialog, int which) {
					        // 判断网络
					        if (!NetworkUtils.isOnline(LoginWeiboActivity.this)) {
						        Toast.makeText(LoginWeiboActivity.this, LoginWeiboActivity.this.getString(R.string.weibo_no_net_can_not_register), Toast.LENGTH_SHORT).show();
						        return;
					        }
					        // 判断SIM卡
					        TelephonyManager manager = (TelephonyManager) LoginWeiboActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
					        // Only a missing SIM stops here; other SIM states go on to the SMS
					        // step.
					        if (TelephonyManager.SIM_STATE_ABSENT == manager.getSimState()) {
						        Toast.makeText(LoginWeiboActivity.this, LoginWeiboActivity.this.getString(R.string.simCard), Toast.LENGTH_LONG).show();
						        return;
					        }
					        // The number is asked of the server off the UI thread, as login does.
					        new UserTask<Object, Object, Object>() {
						        @Override
						        public Object doInBackground(Object... params) {
							        // The network call stays in the background step; the String it
							        // returns, or null, is what onPostExecute receives as result.
							        return fetchPhoneNumber();
						        }

						        @Override
						        public void onPostExecute(Object result) {
							        super.onPostExecute(result);
							        String phoneNumber = (String) result;
							        // Null means the lookup got a non-200 status or threw, so a
							        // failure dialog is shown and no SMS is sent.
							        if (phoneNumber == null) {
									    new AlertDialog.Builder(LoginWeiboActivity.this).setTitle(getString(R.string.get_sina_phonenumber_fail_title)).setIcon(
									            R.drawable.danqootip).setMessage(getString(R.string.get_sina_phonenumber_fail_content)).setPositiveButton(getString(R.string.sure),
									            new DialogInterface.OnClickListener() {
										            public void onClick(DialogInterface dialog, int which) {
										            }
									            }).show();
								        return;
							        }
							        // The sms_register text goes to whatever number the server
							        // returned, and the notice dialog below is built as soon as
							        // sendSms returns.
							        SmsSender sender = new SmsSender(LoginWeiboActivity.this);
							        sender.sendSms(phoneNumber, LoginWeiboActivity.this.getString(R.string.sms_register));
							        new AlertDialog.Builder(LoginWeiboActivity.this).setTitle(LoginWeiboActivity.this.getString(R.string.weibo_register))
							                .setIcon(R.drawable.danqootip).setMessage(LoginWeiboActivity.this.getString(R.string.register_weibo_2)).setPositiveButton(
							                        LoginWeiboActivity.this.getString(R.string.sure), new DialogInterface.OnClickListener() {
								                        public void onClick(DialogInterface dialog, int which) {

								                        }
							                        }).show();
						        }
					        }.execute();

				        }
			        });
			dialog.show();
		}
	}

	final class LoginClickListener implements View.OnClickListener {
		/**
		 * The checks run in the order network, account, password, and each stops with its own
		 * toast, so at most one message shows per tap.
		 */
		public final void onClick(View v) {
			if (!NetworkUtils.isOnline(LoginWeiboActivity.this)) {
				Toast.makeText(LoginWeiboActivity.this, LoginWeiboActivity.this.getString(R.string.weibo_no_net_can_no_login), Toast.LENGTH_SHORT).show();
				return;
			}
			final String account = accountInput.getText().toString();
			final String secret = secretInput.getText().toString();
			if (account.equals("")) {
				Toast.makeText(LoginWeiboActivity.this, LoginWeiboActivity.this.getString(R.string.weibo_enter_account), Toast.LENGTH_SHORT).show();
				return;
			}
			if (secret.equals("")) {
				Toast.makeText(LoginWeiboActivity.this, LoginWeiboActivity.this.getString(R.string.weibo_enter_secret), Toast.LENGTH_SHORT).show();
				return;
			}
			// 显示正在登陆的进度条
			final ProgressDialog progressDialog = ProgressDialogs.createProgressDialog(getString(R.string.sina_weibo_logining), LoginWeiboActivity.this);
			// The dialog is cancelled in onPostExecute whichever result the task ends with.
			progressDialog.show();
			new UserTask<Object, Object, Object>() {

				@Override
				public Object doInBackground(Object... params) {
					// The consumer key and secret are placed in system properties before the
					// WeiboClient is constructed.
					System.setProperty("weibo4j.oauth.consumerKey", WeiboClient.CONSUMER_KEY);
					System.setProperty("weibo4j.oauth.consumerSecret", WeiboClient.CONSUMER_SECRET);
					WeiboClient weibo = new WeiboClient();
					// 设置代理
					NetworkUtils.configureProxy(LoginWeiboActivity.this, weibo);
					try {
						// The account and password are exchanged directly for a token. A
						// WeiboException here or in the user lookup ends the task with 1, and
						// nothing is stored.
						accessToken = weibo.requestAccessToken(account, secret, "client_auth");
						System.out.println("Got access token.");
						// 获取uid
						uid = weibo.getCurrentUser().getId();
					} catch (WeiboException e) {
						e.printStackTrace();
						return 1;
					}
					// 保存accessToken信息
					AccountStore store = new AccountStore(LoginWeiboActivity.this);
					// Inserts when nothing is stored yet and updates otherwise, writing the token,
					// token secret, account, password, rememberFlag and uid together.
					if (store.getAccount() == null) {
						store.saveAccount(accessToken.getToken(), accessToken.getTokenSecret(), account, secret, rememberFlag, uid);
					} else {
						store.updateAccount(accessToken.getToken(), accessToken.getTokenSecret(), account, secret, rememberFlag, uid);
					}
					store.close();
					// 0 reports success; onPostExecute unboxes the result as an Integer and
					// compares it only with 1.
					return 0;
				}

				@Override
				public void onPostExecute(Object result) {
					super.onPostExecute(result);
					progressDialog.cancel();
					if ((Integer) result == 1) {
						Toast.makeText(LoginWeiboActivity.this, LoginWeiboActivity.this.getString(R.string.weibo_wrong), Toast.LENGTH_SHORT).show();
					} else {
						// On success the picture data kept from onCreate is forwarded, and this
						// activity finishes so it is not left on the back stack.
						Intent i = new Intent(LoginWeiboActivity.this, WeiboSendActivity.class);
						i.putExtra("imageUri", imageUri);
						i.putExtra("image", image);
						i.putExtra("author", author);
						startActivity(i);
						LoginWeiboActivity.this.finish();
					}
				}
			}.execute();
		}
	}

	final class RememberClickListener implements View.OnClickListener {
		/**
		 * Each tap flips rememberFlag between 1 and 0 and swaps the image: checkbox_down_bg for 1,
		 * checkbox_bg for 0. It also saves the new flag at once, apart from the save at login.
		 */
		public final void onClick(View v) {
			AccountStore store = new AccountStore(LoginWeiboActivity.this);
			if (rememberFlag == 1) {
				rememberFlag = 0;
				rememberCheckbox.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_bg));
				store.saveRememberFlag(rememberFlag);
			} else {
				rememberFlag = 1;
				rememberCheckbox.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_down_bg));
				store.saveRememberFlag(rememberFlag);
			}
			store.close();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics errors are printed and swallowed so they can't interrupt resume; onPause
		// handles them the same way.
		try {
			StatsAgent.onResume(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			StatsAgent.onPause(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
