/*
 * One record in the posted JSON; PostManager turns every value into a decimal string.
 */
package co.belretor.m2m.data;

public class PostData {
	public String time_start;
	public String time_stop;
	public String port_type;
	public String batt_start;
	public String batt_stop;
	public String cycle_count;
	public String pv_voltage;
	public String temperature;
	public String prev_full_cap;
	public String cur_full_cap;
}
