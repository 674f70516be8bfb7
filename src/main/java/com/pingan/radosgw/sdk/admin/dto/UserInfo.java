/*
 * User record with an id, a name and its AccessKey pairs. The list starts empty, and getKeys
 * returns that same list, so adding to it changes the record.
 */
package com.pingan.radosgw.sdk.admin.dto;

import java.util.ArrayList;
import java.util.List;

public class UserInfo {
	private String userID;
	private String userName;
	private List<AccessKey> keys = new ArrayList<AccessKey>();

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public List<AccessKey> getKeys() {
		return keys;
	}

	public void setKeys(List<AccessKey> keys) {
		this.keys = keys;
	}
}
