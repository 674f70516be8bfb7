/*
 * Turns the JSON user reply into a UserInfo. user_id and display_name fill the identity, and each
 * element of the keys array becomes an AccessKey pair, kept in array order.
 */
package com.pingan.radosgw.sdk.admin.response;

import com.pingan.radosgw.sdk.admin.dto.AccessKey;
import com.pingan.radosgw.sdk.admin.dto.UserInfo;
import com.pingan.radosgw.sdk.common.request.RGWRequest;
import com.pingan.radosgw.sdk.common.response.ResponseHandler;
import com.pingan.radosgw.sdk.common.util.json.JSONArray;
import com.pingan.radosgw.sdk.common.util.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.org.apache.http.HttpResponse;

public class UserInfoResponseHandler extends ResponseHandler<UserInfo> {

	@Override
	public UserInfo handleSuccess(RGWRequest request, HttpResponse response) throws AmazonClientException {
		UserInfo user = new UserInfo();
		String backendJsonString = readResponseAsString(response);
		JSONObject jsonObj = new JSONObject(backendJsonString);
		user.setUserID(jsonObj.getString("user_id"));
		user.setUserName(jsonObj.getString("display_name"));
		JSONArray keyArray = jsonObj.getJSONArray("keys");
		// When there is no keys array, setKeys is not called.
		if (keyArray != null) {
			user.setKeys(counstructAllKeys(keyArray));
		}
		return user;
	}

	private List<AccessKey> counstructAllKeys(JSONArray keyArray) {
		List<AccessKey> keys = new ArrayList<AccessKey>();
		// Order is kept, so index 0 here is the key that CreateUserRequest uses when it is built
		// from this UserInfo.
		for (int  i=0; i<keyArray.length(); i++) {
			JSONObject keyObj = keyArray.getJSONObject(i);
			AccessKey onePairkey = new AccessKey(keyObj.getString("access_key"), keyObj.getString("secret_key"));
			keys.add(onePairkey);
		}
		return keys;
	}

}
