package lct.vdispatch.models;

/**
 * The auto-dispatch session (session, driver, job, position) and the lines it sends.
 */
public class Autodispatch {

	/**
	 * Fields start empty, so a line built before the setters run holds empty fields rather than
	 * "null".
	 */
	private String _sessID = "";
	private String _jobNo = "";
	private String _drvNo = "";
	private String _lat = "";
	private String _lon = "";

	public void setSessID(String sessID) {
		this._sessID = sessID;
	}

	public void setJobNo(String jobNo) {
		// No active job is sent as an empty field.
		this._jobNo = jobNo == null ? "" : jobNo;
	}

	public void setDrvNo(String drvNo) {
		this._drvNo = drvNo;
	}

	public void setLat(String lat) {
		this._lat = lat;
	}

	public void setLon(String lon) {
		this._lon = lon;
	}

	public String LightOrAvailable(String lat, String lon) {
		return "LA|" + _sessID + "|" + _drvNo + "|" + lat + "|" + lon;
	}

	public String HeavyOrBusy(String lat, String lon) {
		return "HB|" + _sessID + "|" + _drvNo + "|" + lat + "|" + lon;
	}

	/**
	 * Unlike the LA and HB lines, KA takes its position from the stored _lat and _lon. setLat and
	 * setLon must run first.
	 */
	public String Keyup(String mode, String cmpy) {
		return "KA|" + _sessID + "|" + _drvNo + "|" + _jobNo + "|" + mode + "|" + cmpy + "|" + _lat + "|" + _lon;
	}

	public String PNRegisterCMD(String id) {
		return "PN|" + _sessID + "|" + _drvNo + "|" + id;
	}

	/**
	 * Keeps the job of a WA (new job warning) message: WA|job.
	 */
	public void getWarning(String[] params) {
		// A WA message without a job field keeps the previous job.
		if (params.length > 1) setJobNo(params[1]);
	}
}
