package com.lorvirix.mtu_abookn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class twopass_main extends Activity {
	/**
	 * id holds the user id from the "id" extra and is used both in the token request and in the
	 * local log insert. Because it is static, a later instance of this screen that arrives without
	 * extras still sees the value set earlier in the same process.
	 */
	static String id, pass, did, site, time, sid, chk, date,role;
	static TextView maintext,msgtext;
	static ImageView fingerimage;
	static Button backbutton,okbutton,homebutton,motpbutton;
	static EditText motptext;
	static long systime;
	static String waitingKey;
	/**
	 * A single shared Toast, so that a new message replaces the visible one instead of queuing
	 * behind it.
	 */
	static Toast t;
	
	
	/**
	 * Creates the toast on first use and afterwards only changes its text, so quick successive
	 * calls show just the latest string.
	 */
	public void toastshow(String str){
		if(t==null){
			t=Toast.makeText(this, str, Toast.LENGTH_SHORT);
		}else{
			t.setText(str);
		}
		t.show();
	}


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twopass_main);
		maintext = this.findViewById(R.id.maintext);
		msgtext = this.findViewById(R.id.msgtext);
		fingerimage = this.findViewById(R.id.fingerimage);
		backbutton = this.findViewById(R.id.backbutton);
		okbutton = this.findViewById(R.id.okbutton);
		homebutton = this.findViewById(R.id.homebutton);
		motptext = this.findViewById(R.id.motptext);
		motpbutton = this.findViewById(R.id.motpbutton);

		backbutton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		okbutton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// OK and MOTP start hidden; OK becomes visible only after a confirmed result, and
		// onBackPressed uses that visibility to tell whether authentication finished.
		okbutton.setVisibility(View.GONE);
		motpbutton.setVisibility(View.GONE);
		
		motpbutton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Hides the soft keyboard before sending, so the result toast and image are not
				// covered.
				InputMethodManager imm = (InputMethodManager) twopass_main.this.getSystemService(Context.INPUT_METHOD_SERVICE);     
				imm.hideSoftInputFromWindow(motptext.getWindowToken(), 0);   
				Sendotp(motptext.getText().toString());
			}
		});
		
		
		
		Bundle extras = getIntent().getExtras();

		// The first entry path: a launch that carries extras starts a new token request at once.
		if (extras != null) {
			id = extras.getString("id");
			gettoken();
		}

		Intent o_intent = getIntent();

		// Callback from the authenticator app carries the access token
		if (Intent.ACTION_VIEW.equals(o_intent.getAction())) {
			Uri uri = o_intent.getData();
			Log.e("uri",uri.toString());
			if(uri!=null){
				String callbackToken = uri.getQueryParameter("ACCESS_TOKEN");
				// Only the token issued by gettoken() for this request is checked
				if (callbackToken != null && callbackToken.equals(Xidstory_main.ACCESS_TOKEN)) {
					// This runs in a fresh instance, because gettoken() closed the screen that
					// launched the authenticator; the comparison works only because the token is
					// kept in a static field outside this activity.
					getAuthCheck(Xidstory_main.ACCESS_TOKEN);
				}
			}
		}

	}

	/**
	 * Before completion (OK still hidden), Back sends the task to the background, finishes and
	 * kills the whole process; after completion it only closes this screen.
	 */
	public void onBackPressed() {
		if(okbutton.getVisibility()==View.GONE){		   
			moveTaskToBack(true); 
			finish(); 
			android.os.Process.killProcess(android.os.Process.myPid()); 
		}else{
			finish();
		}
	}


	protected void onDestroy() {
		super.onDestroy();
	}

	public void onResume() {
		super.onResume();
		// The title is set again on every resume, not only on creation.
		maintext.setText("2차 인증");
	}

	/**
	 * Posts {"OID_KEY":"MTU","SID":"mtu","USER_ID":id} as UTF-8 JSON to the req endpoint. The
	 * handler reads RESULT, which must be the string "true", not a JSON boolean, before it takes
	 * ACCESS_TOKEN.
	 */
	public void gettoken() {
		Log.e("sun", "login");
		String url = getResources().getString(R.string.twoserver)+ "svcif/easyauth/req";
		RequestParams params = new RequestParams();
		JSONObject json = new JSONObject();

		try{
			json.put("OID_KEY", "MTU");
			json.put("SID", "mtu");
			json.put("USER_ID", id);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		AsyncHttpClient client = new AsyncHttpClient();

		// A 25000 ms limit, so a silent server reaches onFailure after 25 seconds and closes the
		// screen.
		client.setTimeout(25000);
		client.addHeader("Content-Type", "application/json;charset=UTF-8");

		ByteArrayEntity entity = null;

		try {
			entity = new ByteArrayEntity(json.toString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		Log.e("login", entity.toString());

		client.post(getApplicationContext(), url, entity, "application/json",
				new AsyncHttpResponseHandler() {
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				toastshow(getText(R.string.all_message1).toString());
				finish();
			}

			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String rec = new String(responseBody);
				Log.e("login", rec);
				try {
					JSONObject json = new JSONObject(rec);
					String result = json.getString("RESULT");
					Log.e("result", result);
					if (result.equals("true")) {
						// Stored before launching the authenticator, so the callback instance has
						// a token to compare against.
						Xidstory_main.ACCESS_TOKEN = json.getString("ACCESS_TOKEN");
						String url = "easyauthapp://action?ACCESS_TOKEN="
								+ Xidstory_main.ACCESS_TOKEN
								+ "&CALLBACK=callmtusmartcheck://twopass";
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							// Finishing here means the callback always arrives at onCreate's VIEW
							// branch, not at this instance.
							finish();
						} catch (Exception e) {
							// Authenticator app missing: open its store page
							try {
								startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=kr.co.stonepass.easyauth")));
							} catch (ActivityNotFoundException anfe) {
								startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("https://play.google.com/store/apps/details?id=kr.co.stonepass.easyauth")));
							}

						}
					} else {
						// A refused request only shows the server MESSAGE and leaves the screen
						// open with nothing to retry.
						String status = json.getString("MESSAGE");
						
						toastshow(status);
					}

				} catch (JSONException e) {
					// malformed response is handled as a failure
					toastshow(getText(R.string.all_message1).toString());
					finish();
				}

			}
				});

	}

	/**
	 * Sends the returned token to the check endpoint. The reply takes one of three branches:
	 * confirmed (RESULT "true"), MOTP required (RESULT_CODE "007"), or any other refusal, which
	 * shows MESSAGE.
	 */
	public void getAuthCheck(String accss_token) {
		Log.e("sun", "login");
		String url = getResources().getString(R.string.twoserver)+ "svcif/easyauth/check";
		RequestParams params = new RequestParams();
		JSONObject json = new JSONObject();

		try{
			json.put("ACCESS_TOKEN", accss_token);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		AsyncHttpClient client = new AsyncHttpClient();

		client.setTimeout(25000);
		client.addHeader("Content-Type", "application/json;charset=UTF-8");

		ByteArrayEntity entity = null;

		try {
			entity = new ByteArrayEntity(json.toString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		Log.e("login", entity.toString());

		client.post(getApplicationContext(), url, entity, "application/json",
				new AsyncHttpResponseHandler() {
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				toastshow(getText(R.string.all_message1).toString());
				finish();
			}

			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String rec = new String(responseBody);
				Log.e("login", rec);
				try {
					JSONObject json = new JSONObject(rec);
					final String result = json.getString("RESULT");
					Log.e("result", result);
					
					if (result.equals("true")) {
						// On success the user id is added to table xid_log4 in the private
						// "xid_menu" database; the table is created on first use, and each success
						// adds another row.
						final SQLiteDatabase smartcheck = openOrCreateDatabase("xid_menu",
								MODE_PRIVATE, null);
						smartcheck.execSQL("create table if not exists xid_log4(mac_id text, mac_nm text);");

						// Both columns receive the same id; bound arguments keep the id out of the
						// SQL text.
						smartcheck.execSQL("insert into xid_log4(mac_id,mac_nm) values(?,?);",
								new Object[] { id, id });
						smartcheck.close();
						fingerimage.setVisibility(View.VISIBLE);
						msgtext.setText("인증이 완료되었습니다");
						fingerimage.setImageResource(R.drawable.fingersuc);
						Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						Ringtone r = RingtoneManager.getRingtone(twopass_main.this, notification);
						r.play();
						okbutton.setVisibility(View.VISIBLE);
					} else {
						// RESULT_CODE is read only on refusal; if the key is missing, getString
						// throws JSONException, and the catch below closes the screen.
						String status = json.getString("RESULT_CODE");
						// "007": MOTP entry is required
						if(status.equals("007")){
							motptext.setVisibility(View.VISIBLE);
							motpbutton.setVisibility(View.VISIBLE);
							toastshow("MOTP번호를 입력한후 MOTP확인 버튼을 누르세요");
						}else{
							String estatus = json.getString("MESSAGE");
							toastshow(estatus);
						}
						
					}

				} catch (JSONException e) {
					// malformed response is handled as a failure
					toastshow(getText(R.string.all_message1).toString());
					finish();
				}

			}
				});

	}
	
	
	/**
	 * Posts the stored ACCESS_TOKEN with the typed number as USERPW; an empty field is sent as ""
	 * with no local check. Success repeats getAuthCheck's success steps and also hides the MOTP
	 * controls.
	 */
	public void Sendotp(final String otp) {
		Log.e("sun", "login");
		String url = getResources().getString(R.string.twoserver)+ "svcif/motp/check";
		RequestParams params = new RequestParams();
		JSONObject json = new JSONObject();

		try{
			json.put("ACCESS_TOKEN", Xidstory_main.ACCESS_TOKEN);
			json.put("USERPW",otp);
			json.put("OTPTYPE","1");
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		AsyncHttpClient client = new AsyncHttpClient();

		client.setTimeout(25000);
		client.addHeader("Content-Type", "application/json;charset=UTF-8");

		ByteArrayEntity entity = null;

		try {
			entity = new ByteArrayEntity(json.toString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		Log.e("login", entity.toString());

		client.post(getApplicationContext(), url, entity, "application/json",
				new AsyncHttpResponseHandler() {
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				toastshow(getText(R.string.all_message1).toString());
				// A network failure or timeout closes the screen, so a retry needs a new launch
				// from the caller.
				finish();
			}

			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String rec = new String(responseBody);
				Log.e("login", rec);
				try {
					JSONObject json = new JSONObject(rec);
					final String result = json.getString("RESULT");
					Log.e("result", result);
					
					if (result.equals("true")) {
						final SQLiteDatabase smartcheck = openOrCreateDatabase("xid_menu",
								MODE_PRIVATE, null);
						smartcheck.execSQL("create table if not exists xid_log4(mac_id text, mac_nm text);");

						smartcheck.execSQL("insert into xid_log4(mac_id,mac_nm) values(?,?);",
								new Object[] { id, id });
						smartcheck.close();
						fingerimage.setVisibility(View.VISIBLE);
						msgtext.setText("인증이 완료되었습니다");
						fingerimage.setImageResource(R.drawable.fingersuc);
						Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						Ringtone r = RingtoneManager.getRingtone(twopass_main.this, notification);
						r.play();
						// Hiding the MOTP controls leaves OK as the only action; from here Back
						// simply finishes.
						motptext.setVisibility(View.GONE);
						motpbutton.setVisibility(View.GONE);
						okbutton.setVisibility(View.VISIBLE);
					} else {
						String status = json.getString("MESSAGE");
						// A wrong number keeps the field visible, so the user can correct it and
						// press the MOTP button again with the same token.
						toastshow(status);
					}

				} catch (JSONException e) {
					// malformed response is handled as a failure
					toastshow(getText(R.string.all_message1).toString());
					finish();
				}

			}
				});

	}


}
