package com.mz.jix;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.mz.jix.report.JavaReporter;

public final class  FcmInstanceIDListenerService extends FirebaseInstanceIdService {
	/**
	 * Service name passed with every token registration.
	 */
	public static final String kPushServiceName = "gcm";

	@Override
	public void onTokenRefresh() {
		
		// Get Firebase registration token, then post to server
		try {
			// Get updated InstanceID token.
			String refreshedToken = FirebaseInstanceId.getInstance().getToken();

			// Post to server
			PushManager.postRegistration(refreshedToken, kPushServiceName);
		} catch (Exception e) {
			// Any failure, from fetching the token or from posting it, is reported instead of
			// being thrown from the callback.
			JavaReporter r = JavaReporter.instance();
			r.setCrashedInfo(e);
			r.send(false);
		}
	}
}
