/*
 * Turns the JSON bucket-stats reply into a BucketInfo. Name and owner come from top-level fields,
 * and the entries of the usage object are summed to give a total size and an object count.
 */
package com.pingan.radosgw.sdk.admin.response;

import com.pingan.radosgw.sdk.admin.dto.BucketInfo;
import com.pingan.radosgw.sdk.common.request.RGWRequest;
import com.pingan.radosgw.sdk.common.response.ResponseHandler;
import com.pingan.radosgw.sdk.common.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.org.apache.http.HttpResponse;

public class BucketInfoResponseHandler extends ResponseHandler<BucketInfo> {
	@Override
	public BucketInfo handleSuccess(RGWRequest request, HttpResponse response) throws AmazonClientException {
		BucketInfo bucket = new BucketInfo();
		String responseJson = readResponseAsString(response);
		JSONObject bucketJson = new JSONObject(responseJson);
		bucket.setName(bucketJson.getString("bucket"));
		bucket.setOwnerUser(bucketJson.getString("owner"));
		// Each value under "usage" is one usage category, and all categories are added together.
		List<JSONObject> usageList = getUsageList(bucketJson);
		// Sizes arrive in kilobytes; e.g. entries of 3 and 5 size_kb give 8 * 1024 = 8192 bytes.
		bucket.setUsedBytes(sumary(usageList,"size_kb")*1024);
		bucket.setObjectCount(sumary(usageList,"num_objects"));
		return bucket;
	}

	private List<JSONObject> getUsageList(JSONObject bucketJson) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		JSONObject usageObject = bucketJson.getJSONObject("usage");
		// A null usage object, or one with no keys, leaves both totals at zero.
		if(usageObject==null){
			return result;
		}
		Set<String> usageKeys = usageObject.keySet();
		if(usageKeys==null || usageKeys.isEmpty()){
			return result;
		}
		Iterator<String> usageKeyIterator = usageKeys.iterator();
		while (usageKeyIterator.hasNext()) {
			String key = usageKeyIterator.next();
			result.add(usageObject.getJSONObject(key));
		}
		return result;
	}
	
	private long sumary(List<JSONObject> usageList,String key){
		long result = 0;
		for(JSONObject usage:usageList){
			// Every usage entry must carry the key. The running sum is a long, so totals beyond
			// the int range still fit.
			result = result + usage.getLong(key);
		}
		return result;
	}
}
