/*
 * Wraps the server's driver endpoints in two styles. The instance methods call the blocking
 * HttpClient with an array of PostParameter, return the reply as a JSONObject and pass on
 * SystemException. The static get, post and orderResetting go through the shared asyncHttpClient,
 * whose handlers receive the reply later, and prefix relative paths with BASE_URL through
 * getAbsoluteUrl. The static client and params are shared by every caller of those static methods.
 */
package com.brinedor.help;

import com.brinedor.SystemException;
import com.brinedor.internet.HttpClient;
import com.brinedor.internet.PostParameter;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class YueDriverHelper {

	/**
	 * One blocking client per helper instance, used by all the instance methods.
	 */
	HttpClient httpClient = new HttpClient();

	// 基础请求地址
	public static final String BASE_URL = "http://www.service.example/Api.php/";

	// 基础图片地址
	public static String IMAGE_URL = "http://www.service.example/";

	public static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
	/**
	 * Shared by every static caller; orderResetting puts order_id into it before posting.
	 */
	public static RequestParams params = new RequestParams();

	// 检查司机是否在其他手机上登陆
	public JSONObject getCheckLogout(String driver_id, String type)
			throws SystemException {

		// Sent through get, using the same PostParameter array form that the post methods use.
		return httpClient
				.get(BASE_URL + "Driver/checkLogout",
						new PostParameter[] {
								new PostParameter("driver_id", driver_id),
								new PostParameter("type", type) })
				.asJSONObject();

	}

	// 获取订单详情
	public JSONObject getOrderDetail(String driverId, String order_id)
			throws SystemException {
		return httpClient
				.get(BASE_URL + "Driver/driverOrderDetail",
						new PostParameter[] {
								new PostParameter("driver_id", driverId),
								new PostParameter("order_id", order_id) })
				.asJSONObject();
	}

	/**
	 * 代驾端 司机状态
	 * 
	 * @throws SystemException
	 */
	public JSONObject getDriverStatus(String driver_id) throws SystemException {

		return httpClient
				.get(BASE_URL + "Driver/driverStatus",
						new PostParameter[] { new PostParameter("driver_id",
								driver_id) }).asJSONObject();

	}

	// 获取驾到返回
	public JSONObject getDriverArrive(String order_id) throws SystemException {
		return httpClient
				.post(BASE_URL + "Driver_order/Api/driver_arrive",
						new PostParameter[] { new PostParameter("order_id",
								order_id), }).asJSONObject();
	}

	/**
	 * 抢单
	 * 
	 * @throws SystemException
	 */
	public JSONObject getAcceptOrder(String id, String orderid)
			throws SystemException {
		return httpClient
				.post(BASE_URL + "Driver_order/Api/accept_order",
						new PostParameter[] {
								new PostParameter("driver_id", id),
								new PostParameter("order_id", orderid) })
				.asJSONObject();
	}

	/**
	 * 修改密码
	 * 
	 * @throws SystemException
	 */
	public JSONObject ModifyPwd(String id, String password, String newPwd)
			throws SystemException {
		// Uses its own full https address instead of BASE_URL, so changing BASE_URL does not move
		// this request.
		return httpClient
				.post("https://www.service.example/Api.php/Driver/Api/edit_password",
						new PostParameter[] {
								new PostParameter("driver_id", id),
								new PostParameter("old_password", password),
								new PostParameter("new_password", newPwd) })
				.asJSONObject();
	}

	// 订单重置
	public static void orderResetting(String order_id) {
		params.put("order_id", order_id);
		// Both callbacks are empty, so the caller gets no result and the method returns before the
		// request finishes.
		post("Driver_order/Api/order_resetting", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
					}

					@Override
					public void onFailure(Throwable e, String response) {
					}
				});
	}

	// 获取当前订单
	public JSONObject getMyOrder(String id) throws SystemException {
		return httpClient
				.post(BASE_URL + "Driver_order/Api/driver_now_order",
						new PostParameter[] { new PostParameter("driver_id", id) })
				.asJSONObject();
	}

	// 获取司机积分
	public JSONObject getIntegral(String driver_id) throws SystemException {
		return httpClient
				.post(BASE_URL + "Driver/Api/driver_score_scale",
				 new PostParameter[] { new
                 PostParameter("driver_id",driver_id)}).asJSONObject();
	}

	public static void get(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		// The relative url is resolved first; Driver_order/Api/order_resetting becomes BASE_URL
		// followed by that path.
		asyncHttpClient.get(getAbsoluteUrl(url), params, responseHandler);
	}

	public static void post(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		asyncHttpClient.post(getAbsoluteUrl(url), params, responseHandler);
	}

	private static String getAbsoluteUrl(String relativeUrl) {
		// Plain concatenation: relativeUrl must not start with a slash, since BASE_URL already
		// ends with one.
		return BASE_URL + relativeUrl;
	}

}
