/*
 * Shows the logged-in driver's comments in a list and lets the driver appeal individual comments.
 * onCreate binds the views, then fillData posts the driver id to the comment-list endpoint and,
 * when the parsed response is ok, fills the list through a CommentAdapter. A row's appeal button
 * opens a dialog whose submit posts the comment id and typed reason to the appeal endpoint. On
 * success the dialog closes and fillData reloads the list. Both requests share one RequestParams
 * field and one lazily created ProgressDialog.
 */
package com.brinedor.activity.driver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.YueDriverApplication;
import com.brinedor.bean.Bean;
import com.brinedor.bean.CommentBean;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.DialogUtil;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.brinedor.view.MyListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

/**
 * 司机评论（我的评论）
 */
public class DriverCommentsActivity extends Activity implements
		OnClickListener {
	private static final String TAG = "DriverCommentActivity";
	private Button btnLeft;
	private Button btnRight;
	private TextView tvTitle;
	/**
	 * Created only on the first appeal submit; both response handlers dismiss it only if it
	 * exists, so a plain list load never shows a spinner.
	 */
	private ProgressDialog pd;
	/**
	 * Shared by both requests and never cleared, so each request carries every key earlier calls
	 * put into it, e.g. the list reload after an appeal also sends comment_id and content.
	 */
	RequestParams params = new RequestParams();
	private LinearLayout llIncome;
	private LinearLayout llComment;
	private MyListView lvComment;
	private String driver_id;
	/**
	 * Null until showAppealDialog runs; the iv_cancel case in onClick depends on it being set,
	 * which holds because only the dialog's close image gets this activity as listener.
	 */
	private Dialog appeal_dialog;
	private CommentAdapter commentAdapter;

	// 评论界面
	private TextView tvRank;
	private RatingBar ratingBar;
	private String grade;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment);
		// 找控件
		findView();
		// 填数据
		fillData();
		((YueDriverApplication) getApplicationContext()).addActivity(this);
	}

	/** 找控件 **/
	public void findView() {
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("我的评论");
		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setOnClickListener(this);

		// 评论界面
		llComment = (LinearLayout) findViewById(R.id.llComment);
		llComment.setVisibility(View.VISIBLE);
		lvComment = (MyListView) findViewById(R.id.lvComment);

	}

	/** 填数据 **/
	public void fillData() {
		// 加载司机评论接口
		LoadData(SharedPrefUtil.getLoginBean().user_id);
	}

	/** 点击事件监听 **/
	@Override
	public void onClick(View v) {
		// btnRight is registered in findView but has no case here, so clicking it does nothing.
		switch (v.getId()) {
		case R.id.iv_cancel:
			appeal_dialog.dismiss();
			break;
		case R.id.btnLeft:
			finish();
			break;
		}
	}

	/**
	 * Builds a fresh dialog on every call and overwrites appeal_dialog, so dismiss calls always
	 * target the most recently opened dialog; comment_id is captured by the submit listener.
	 */
	private void showAppealDialog(final String comment_id) {
		appeal_dialog = DialogUtil.commentAppeal(this);
		final EditText etContent = (EditText) appeal_dialog
				.findViewById(R.id.etContent);
		Button btnSubmit = (Button) appeal_dialog.findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 申诉内容
				String content = etContent.getText().toString().trim();
				if (pd == null) {
					pd = new ProgressDialog(DriverCommentsActivity.this);
					pd.setMessage("正在提交...");
				}

				// A blank or whitespace-only reason only shows a toast; the spinner is shown and
				// the request sent only for non-blank text.
				if (!StringUtil.isBlank(content)) {
					pd.show();
					submitAppeal(comment_id, content);
				} else {
					Tools.toast(getApplicationContext(), "请输入申诉理由!");
				}

			}
		});
		ImageView iv_cancel = (ImageView) appeal_dialog
				.findViewById(R.id.iv_cancel);
		iv_cancel.setOnClickListener(this);

	}

	/** 提交评论申诉接口 **/
	private void submitAppeal(String comment_id, String content) {
		params.put("driver_id", SharedPrefUtil.getLoginBean().user_id);
		params.put("comment_id", comment_id);
		params.put("content", content);

		Log.i(TAG, params.toString());
		YueDriverHelper.post("Driver/Api/comment_appeal", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String result) {
						if (pd != null) {
							pd.dismiss();
						}
						// The same msg is toasted whether ok() passes or fails; only success
						// closes the dialog and reloads.
						Bean.Common common = JSON.parseObject(result, Bean.Common.class);
						if (common.ok()) {
							Tools.toast(getApplicationContext(), common.msg);
							appeal_dialog.dismiss();

							// Reloading rebuilds the adapter so the appealed row picks up the
							// server's new is_appeal value and hides its button.
							fillData();
						} else {
							Tools.toast(getApplicationContext(), common.msg);
						}
						super.onSuccess(result);
					}

					@Override
					public void onFailure(Throwable throwable, String errorMsg) {
						if (pd != null) {
							pd.dismiss();
						}
						Tools.toastFailure(getApplicationContext());
					}
				});
	}

	/** 司机评论列表接口 **/
	private void LoadData(String id) {
		params.put("driver_id", id);
		YueDriverHelper.post("Driver/Api/driver_comment_list", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String result) {

						if (pd != null) {
							pd.dismiss();
						}
						System.out.println("司机评论列表：" + result);
						CommentBean commentBean = JSON.parseObject(result,
								CommentBean.class);
						// When ok() fails nothing changes, so any previously shown list stays on
						// screen.
						if (commentBean.ok()) {

							// Each successful load replaces the adapter instead of updating the
							// old one's data.
							commentAdapter = new CommentAdapter(
									DriverCommentsActivity.this,
									commentBean.data);
							lvComment.setAdapter(commentAdapter);
						}
						super.onSuccess(result);
					}

					@Override
					public void onFailure(Throwable throwable, String errorMsg) {
						if (pd != null) {
							pd.dismiss();
						}
						Tools.toastFailure(getApplicationContext());
					}
				});
	}

	class CommentAdapter extends BaseAdapter {

		private Context mContext;
		private List<CommentBean.Data> commentBeans;
		private String tel;

		public CommentAdapter(Context mContext,
				List<CommentBean.Data> commentBeans) {

			this.mContext = mContext;
			this.commentBeans = commentBeans;
		}

		@Override
		public int getCount() {

			return commentBeans.size();
		}

		@Override
		public Object getItem(int position) {

			return commentBeans.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@SuppressLint("ResourceAsColor")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final CommentBean.Data commentBean = commentBeans.get(position);
			ViewHolder viewHolder;
			// Inflates and caches child views only for new rows; recycled rows reuse the holder
			// stored in the tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.comment_item, null);
				viewHolder.tvTime = (TextView) convertView
						.findViewById(R.id.tvTime);
				viewHolder.tvContent = (TextView) convertView
						.findViewById(R.id.tvContent);
				viewHolder.tvMobile = (TextView) convertView
						.findViewById(R.id.tvMobile);
				viewHolder.ratingBar = (RatingBar) convertView
						.findViewById(R.id.ratingbar);
				viewHolder.btnAppeal = (Button) convertView
						.findViewById(R.id.btnAppeal);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// 申诉按钮
			if (commentBean.is_appeal.equals("1")) {
				viewHolder.btnAppeal.setVisibility(View.INVISIBLE);
			} else {
				// 复用的视图可能已被隐藏
				viewHolder.btnAppeal.setVisibility(View.VISIBLE);
				// Set on every bind so a recycled row appeals the comment it currently shows, not
				// the one it was created for.
				viewHolder.btnAppeal.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// 申诉弹框
						showAppealDialog(commentBean.comment_id);

					}
				});
			}
			// 评分
			String ranks = commentBean.star;
			// A blank star value shows zero stars; otherwise the text is parsed, e.g. "4.5" gives
			// a rating of 4.5. Non-numeric text makes Float.parseFloat throw
			// NumberFormatException.
			if (StringUtil.isBlank(ranks)) {
				// 0
				float rank = Float.parseFloat("0");
				viewHolder.ratingBar.setRating(rank);
			} else {
				// 非0
				float rank = Float.parseFloat(ranks);
				viewHolder.ratingBar.setRating(rank);
			}
			// Display only: the bar can't take focus from the row or be changed by touch.
			viewHolder.ratingBar.setFocusable(false);
			viewHolder.ratingBar.setIsIndicator(true);

			// 手机号
			if (StringUtil.isMobile(commentBean.tel)) {
				// Masks the middle digits, e.g. "13812345678" becomes "138****5678"; substring(7,
				// 11) relies on isMobile accepting only strings of at least 11 characters. Numbers
				// that fail isMobile are shown unmasked.
				tel = commentBean.tel.substring(0, 3) + "****"
						+ commentBean.tel.substring(7, 11);
				viewHolder.tvMobile.setText(tel);
			} else {
				viewHolder.tvMobile.setText(commentBean.tel);
			}
			// 时间
			viewHolder.tvTime.setText(commentBean.create_time);
			// 内容
			viewHolder.tvContent.setText(commentBean.content);

			return convertView;
		}

		class ViewHolder {
			private TextView tvTime;
			private TextView tvMobile;
			private TextView tvContent;
			private RatingBar ratingBar;
			private Button btnAppeal;
		}
	}
}
