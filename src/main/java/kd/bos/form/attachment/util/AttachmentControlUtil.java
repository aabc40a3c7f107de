/*
 * Turns an attachment url into a download link that can be used a limited number of times.
 * Temporary-file urls are kept whole as the path and returned as generated. Other urls are reduced
 * to their parsed "path" value, and the generated link is then encrypted.
 */
package kd.bos.form.attachment.util;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class AttachmentControlUtil {

	/**
	 * Builds a download url that may be used three times within three minutes.
	 */
	public static String generateDisposableUrl(String url, String entityNumber, Object billPkId) {
		// A blank url short-circuits to an empty string before any service call.
		if (StringUtils.isBlank(url)) {
			return "";
		}
		DisposableUrlParam disposableUrlParam = new DisposableUrlParam();
		boolean isTemp = false;
		// Only urls that contain the temp-file download marker skip parsing and encryption.
		if (url.contains("tempfile/download.do?configKey")) {
			isTemp = true;
		} else {
			Map<String, String> params = AttachmentServiceHelper.parseUrl(url);
			url = params.get("path");
		}
		disposableUrlParam.setPath(url);
		disposableUrlParam.setEntityNum(entityNumber);
		disposableUrlParam.setPkId(billPkId);
		disposableUrlParam.setPermItem("2NJ5XVVCMBCL");
		disposableUrlParam.setCount(3);
		// The expiry is now plus 180,000 ms. Together with a count of 3, the link stops working
		// after three uses or three minutes, whichever comes first.
		disposableUrlParam.setDisableTime(new Date().getTime() + TimeUnit.MINUTES.toMillis(3L));
		String customAttachUrl = AttachmentServiceHelper.genCustomAttachUrl(disposableUrlParam);
		return isTemp ? customAttachUrl
				: AttachmentServiceHelper.getEncreptURL(customAttachUrl);
	}
	
}
