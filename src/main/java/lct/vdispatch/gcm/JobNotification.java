package lct.vdispatch.gcm;

import java.util.Date;

/**
 * A job pushed through GCM: the TCP line, the driver it is for and when it was sent (UTC).
 */
public class JobNotification {

	private String _data;
	private String _driverNo;
	private Date _sendDateUtc;

	/**
	 * data and driverNo come straight from the push extras and may be null. sendDateUtc is
	 * non-null when built by GcmManager.
	 */
	public JobNotification(String data, String driverNo, Date sendDateUtc) {
		this._data = data;
		this._driverNo = driverNo;
		this._sendDateUtc = sendDateUtc;
	}

	public String getData() {
		return _data;
	}

	public String getDriverNo() {
		return _driverNo;
	}

	public Date getSendDateUtc() {
		return _sendDateUtc;
	}
}
