/*
 * Shows the installed version name and asks the Umeng update agent whether a newer build exists.
 * The handler shows the loading dialog (message 1) and dismisses it (message 2). The listener
 * sends message 2 for every status. Status 0 reveals a button that opens Umeng's update dialog for
 * the returned response. Status 1 keeps the up-to-date text. Title bar and button backgrounds
 * depend on whether the stored type is "0". submitFeedBack posts text as feedback with the same
 * show and dismiss messages, and it closes the screen on success.
 */
package com.brinedor.activity.leftmenu;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.bean.Bean;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.AndroidUtil;
import com.brinedor.util.ProDialog;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.Tools;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

/**
 * 检测版本
 */
public class CheckVersionActivity extends Activity implements View.OnClickListener{
	private TextView tvVersion;	
	private String versionName;
	private Button btnUpdate;
    /**
     * Loading dialog built before the layout. It is shown and dismissed only through handler
     * messages.
     */
    private Dialog proDialog;
    RequestParams params = new RequestParams();
	private EditText etFeedBack;
	private String text;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        proDialog = ProDialog.getLoadingDialog(this);
        setContentView(R.layout.check_version);
        findView();
    }
   
	private void findView() {
		Button btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
        ((TextView) findViewById(R.id.tvTitle)).setText("检测更新");
        RelativeLayout llTitle = (RelativeLayout) findViewById(R.id.llTitle);
		tvVersion = (TextView) findViewById(R.id.tvVersion);

		// Until the update check answers, the screen says it is current and hides the update
		// button.
		versionName = AndroidUtil.getAppVersionName(getApplicationContext());
        btnUpdate = (Button) findViewById(R.id.btnUpdate);
		tvVersion.setText("您当前使用是最新版" + versionName + "无需更新");
        btnUpdate.setVisibility(View.GONE);

        versionUpdate();

        // A stored type of "0" picks the custom-user title bar and button styles. Any other value
        // picks the driver styles.
        if (SharedPrefUtil.getType().equals("0")) {
            llTitle.setBackgroundResource(R.drawable.custom_titlebar);
            btnUpdate.setBackgroundResource(R.drawable.custom_sel_x);
        } else {
            llTitle.setBackgroundResource(R.drawable.title_driver);
            btnUpdate.setBackgroundResource(R.drawable.charge_pay_ok_x);
        }
	}

    private void versionUpdate() {
        // Shows the loading dialog before the check starts. The listener's message 2 dismisses it
        // whatever status comes back, including statuses the switch ignores.
        handler.sendMessage(handler.obtainMessage(1));
        UmengUpdateAgent.update(getApplicationContext());
        UmengUpdateAgent.setUpdateOnlyWifi(false); // 非Wi-Fi网络下也检查更新
        // Automatic prompting is turned off, so an available update is offered only through this
        // screen's button.
        UmengUpdateAgent.setUpdateAutoPopup(false);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int statusCode, final UpdateResponse updateResponse) {
                handler.sendMessage(handler.obtainMessage(2));
                switch (statusCode) {
                    case 0: // has update
                        tvVersion.setText("您当前使用的旧版本" + versionName + "请点击更新");
                        btnUpdate.setVisibility(View.VISIBLE);
                        // The click listener keeps the response from this check and passes it to
                        // Umeng's dialog.
                        btnUpdate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                UmengUpdateAgent.showUpdateDialog(CheckVersionActivity.this, updateResponse);
                            }
                        });
                        break;
                    case 1: // has no update
                        tvVersion.setText("您当前使用是最新版" + versionName
                                + "无需更新");
                        btnUpdate.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        });
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		default:
			break;
		}
	}

	private void submitFeedBack() {
		// Sends the current text as content through the shared params. An ok() reply shows the
		// server message and closes the screen.
		params.put("content", text);
		handler.sendMessage(handler.obtainMessage(1));
		YueDriverHelper.post("User/Api/feedback", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {
						handler.sendMessage(handler.obtainMessage(2));
						Log.i("driverList:", response);
						Bean.Common r = JSON.parseObject(response, Bean.Common.class);
						if (r.ok()) {
							Tools.toast(getApplicationContext(), r.msg);
							finish();
						} else {
							Tools.toast(getApplicationContext(), r.msg);
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						handler.sendMessage(handler.obtainMessage(2));
						Tools.toastFailure(getApplicationContext());
					}
				});
	}

	/**
	 * Message 1 shows and message 2 dismisses the loading dialog. Exceptions from show or dismiss
	 * are swallowed, so a failed dialog call does not escape handleMessage.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				try {
					proDialog.show();
				} catch (Exception e) {

				}
			}else if (msg.what==2){
				try {
					proDialog.dismiss();
				} catch (Exception e) {
					
				}
			}
		}
	};
	
}
