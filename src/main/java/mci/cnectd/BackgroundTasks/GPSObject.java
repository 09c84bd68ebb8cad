/*
 * A mutable holder for a latitude and a longitude, both kept as strings, exactly as passed in,
 * without parsing or checking.
 */
package mci.cnectd.BackgroundTasks;

public class GPSObject {
	
	private String GPS_lat;
	private String GPS_long;

	public GPSObject(String GPS_lat, String GPS_long) {
		this.GPS_lat = GPS_lat;
		this.GPS_long = GPS_long;
	}

	public String getGPS_lat() {
		return GPS_lat;
	}

	public void setGPS_lat(String GPS_lat) {
		this.GPS_lat = GPS_lat;
	}

	public String getGPS_long() {
		return GPS_long;
	}

	public void setGPS_long(String GPS_long) {
		this.GPS_long = GPS_long;
	}
	
	
}
