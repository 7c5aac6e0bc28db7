/*
 * One device's records for one day, serialized by Gson as the post body.
 */
package co.belretor.m2m.data;

import java.util.ArrayList;

public class OneDateData {
	public String device_id;
	public String date;
	public ArrayList<PostData> data;

	/**
	 * transient, so Gson leaves it out of the JSON.
	 */
	public transient int numTryPost = 3;
}
