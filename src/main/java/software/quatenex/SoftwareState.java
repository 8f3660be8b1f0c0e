/*
 * Holds the result of checking one software version against a SOAP version service, and turns it
 * into a readable message. Same-package code fills the fields through protected setters, and
 * public getters and getDescription read them back. The two stored instants are printed as
 * Paris-time day or day-time strings. The date formatters are static and are built by the first
 * constructor call, so every instance shares them.
 */
package software.quatenex;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SoftwareState {

	/**
	 * SOAP_ERROR has no case of its own in getDescription; it is handled by the default branch.
	 */
	public enum STATE {LAST_VERSION, OLD_VERSION, UNKNOWN_VERSION, UNKNOWN_SOFTWARE, SOAP_ERROR};

	private STATE state = null;

	private String software = null;
	private String version = null;
	private Date date = null;

	private String lastVersion = null;
	private Date lastVersionInstant = null;

	private String download = null;
	private String soapError = null;

	private static TimeZone timeZoneFrance = null;
	private static SimpleDateFormat sdfDay = null;
	private static SimpleDateFormat sdfDayTime = null;

	/**
	 * The null check on the time zone means the formatters are set up only once, and later
	 * instances reuse them.
	 */
	protected SoftwareState() {
		if (timeZoneFrance == null) {
			timeZoneFrance = TimeZone.getTimeZone("Europe/Paris");
			sdfDay = new SimpleDateFormat("yyyy-MM-dd");
			sdfDayTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			// Both formats print in Paris time, whatever the JVM's default zone is.
			sdfDay.setTimeZone(timeZoneFrance);
			sdfDayTime.setTimeZone(timeZoneFrance);
		}
	}

	/**
	 * The state must be set first, because a switch on a null enum throws NullPointerException.
	 * Every branch except LAST_VERSION formats date, so date must also be set or the formatter
	 * fails.
	 */
	public String getDescription() {
		switch (this.state) {

		case OLD_VERSION:
			return "You use an old version of " + getSoftware() + " " + getVersion() + " (" + getDay() + ")\n"
					+ "The last version " + getLastVersion() + " (" + getLastVersionDay() + ") is available at \n" + getDownload();

		case LAST_VERSION:
			return getSoftware() + " " + getVersion() + " is up-to-date";

		case UNKNOWN_SOFTWARE:
			return getSoftware() + " is unversioned in soap web service (SoftwareVersionWebService)"
					+ " at " + sdfDayTime.format(this.date) + " (FRANCE)";

		case UNKNOWN_VERSION:
			return getSoftware() + " version " + getVersion() + " is unknown for soap web service (SoftwareVersionWebService) at " + sdfDayTime.format(this.date) + " (FRANCE)";

		default:
			return "An error occured to retreive informations from soap web service (SoftwareVersionWebService)\n" + getSoapError()
					+ " at "  + sdfDayTime.format(this.date) + " (FRANCE)";
		}
	}

	public STATE getState() {
		return state;
	}

	public String getSoftware() {
		return software;
	}

	public String getVersion() {
		return version;
	}

	public String getLastVersion() {
		return lastVersion;
	}

	/**
	 * Needs setSqlEpochMilli to have been called; the result has the yyyy-MM-dd form in Paris
	 * time.
	 */
	public String getDay() {
		return sdfDay.format(this.date);
	}

	public String getLastVersionDay() {
		return sdfDay.format(this.lastVersionInstant);
	}

	public String getDownload() {
		return download;
	}

	public String getSoapError() {
		return soapError;
	}

	protected void setState(STATE state) {
		this.state = state;
	}

	protected void setSoftware(String software) {
		this.software = software;
	}

	protected void setVersion(String version) {
		this.version = version;
	}

	protected void setLastVersion(String lastVersion) {
		this.lastVersion = lastVersion;
	}

	/**
	 * Takes milliseconds since the epoch. The stored value feeds getDay and the time shown in the
	 * error and unknown messages.
	 */
	protected void setSqlEpochMilli(long sqlEpochMilli) {
		this.date = new Date(sqlEpochMilli);
	}

	protected void setLastVersionSqlEpochMilli(long sqlEpochMilli) {
		this.lastVersionInstant = new Date(sqlEpochMilli);
	}

	protected void setDownload(String download) {
		this.download = download;
	}

	public void setSoapError(String soapError) {
		this.soapError = soapError;
	}
}
