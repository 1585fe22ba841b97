/*
 * Turns a schedule policy name and its named parameters, both supplied by a subclass through
 * getSchedulePolicy and getParameterValue, into a cron string or a marker string.
 * getCronExpression picks a branch by policy name, and each branch reads its values through
 * getIntParameter, getDayOfWeekParameter or getMonthIndex. All of these go through
 * getStringParameter, so a blank or malformed value ends in an IllegalArgumentException that names
 * the parameter. Fixed-time policies give cron text with seconds as the first field. The other
 * policies give a marker such as NOW, an IN_ prefix with minutes, startup, or a repeat policy name
 * with a count.
 */
package com.cyderex.rtx.jobs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public abstract class CronExpressionBuilder {

	public static final String NOW_SCHEDULE_POLICY = "now";
	public static final String IN_X_MINUTES_SCHEDULE_POLICY = "inXMinutes";
	public static final String ONCE_A_WEEK_SCHEDULE_POLICY = "onceAWeek";
	public static final String ONCE_A_MONTH_SCHEDULE_POLICY = "onceAMonth";
	public static final String ONCE_A_YEAR_SCHEDULE_POLICY = "onceAYear";
	public static final String SPECIFIC_DATE_SCHEDULE_POLICY = "specificDate";
	public static final String EVERY_X_SECONDS_SCHEDULE_POLICY = "everyXSeconds";
	public static final String EVERY_X_MINUTES_SCHEDULE_POLICY = "everyXMinutes";
	public static final String EVERY_X_HOURS_SCHEDULE_POLICY = "everyXHours";
	public static final String EVERY_DAY_SCHEDULE_POLICY = "everyDay";
	public static final String CUSTOM_SCHEDULE_POLICY = "custom";
	public static final String STARTUP_SCHEDULE_POLICY = "startup";
	
	// Marker to signal the scheduler to run immediately
	public static final String NOW = "NOW";
	// Marker to signal the scheduler to run after a given number of minutes
	public static final String IN_PREFIX = "IN_";
	// Marker to signal the scheduler to run at a specific point in time
	public static final String TIMESTAMP_PREFIX = "TS_";
	// Marker to signal the scheduler to run at the server start-up
	public static final String STARTUP = "startup";

	public static final String YEAR = "year";
	public static final String MONTH = "month";
	public static final String DAY = "day";
	public static final String HOURS = "hours";
	public static final String MINUTES = "minutes";
	public static final String SECONDS = "seconds";
	public static final String DAY_OF_WEEK = "dayOfWeek";
	public static final String TIMESTAMP = "timestamp";
	public static final String CRON_EXPRESSION = "cronExpression";

    /**
     * Filled once by the static block below. Positions in MONTHS give month numbers (index plus
     * one), and DAYS_OF_WEEK checks the three-letter day abbreviation.
     */
    public static final List<String> DAYS_OF_WEEK = new ArrayList<String>();
    public static final List<String> MONTHS = new ArrayList<String>();
    
    static {
    	DAYS_OF_WEEK.addAll(Arrays.asList(new String[] {"MON","TUE","WED","THU","FRI","SAT","SUN"}));
    	MONTHS.addAll(Arrays.asList(new String[]{"JAN","FEB","MAR","APR","MAY","JUN","JUL","AUG","SEP","OCT","NOV","DEC"}));
    }
	
	/**
	 * A null policy fails at the first equals call. A policy name that matches no branch returns
	 * null.
	 */
	public String getCronExpression() {
		String cronExpr = null;
		String schedulePolicy = getSchedulePolicy();
		if (schedulePolicy.equals(NOW_SCHEDULE_POLICY)) {
			cronExpr = NOW;
		}
		else if (schedulePolicy.equals(IN_X_MINUTES_SCHEDULE_POLICY)) {
			cronExpr = IN_PREFIX + getIntParameter(MINUTES);			
		}
		else if (schedulePolicy.equals(EVERY_DAY_SCHEDULE_POLICY)) {
			int hours = getIntParameter(HOURS);
			int minutes = getIntParameter(MINUTES);
			int seconds = getIntParameter(SECONDS);
			// Field order is seconds, minutes, hours, day of month, month, day of week. With
			// hours=8, minutes=30 and seconds=0 this gives "0 30 8 * * ?". Day of week is '?'
			// because day of month is '*'.
			cronExpr = "" + seconds + ' ' + minutes + ' ' + hours + " * * ?"; 
		}
		else if (schedulePolicy.equals(ONCE_A_WEEK_SCHEDULE_POLICY)) {
			int hours = getIntParameter(HOURS);
			int minutes = getIntParameter(MINUTES);
			int seconds = getIntParameter(SECONDS);
			String dayOfWeek = getDayOfWeekParameter();
			// Here the day-of-month field is '?' because the weekday is set. For example, 9:00:00
			// on MON gives "0 0 9 ? * MON".
			cronExpr = "" + seconds + ' '  + minutes + ' ' + hours + " ? * " + dayOfWeek;
		}
		else if (schedulePolicy.equals(ONCE_A_MONTH_SCHEDULE_POLICY)) {
			int hours = getIntParameter(HOURS);
			int minutes = getIntParameter(MINUTES);
			int seconds = getIntParameter(SECONDS);
			int day = getIntParameter(DAY);
			cronExpr = "" + seconds + ' ' +  minutes + ' ' + hours + ' ' + day + " * ?";
		}
		else if (schedulePolicy.equals(ONCE_A_YEAR_SCHEDULE_POLICY)) {
			int hours = getIntParameter(HOURS);
			int minutes = getIntParameter(MINUTES);
			int seconds = getIntParameter(SECONDS);
			int day = getIntParameter(DAY);
			// The month may be a number or a name. "MARCH" resolves to 3.
			int month = getMonthIndex(MONTH);
			cronExpr = "" + seconds + ' ' +  minutes + ' ' + hours + ' ' + day + ' ' + month + " ?";
		}
		else if (schedulePolicy.equals(SPECIFIC_DATE_SCHEDULE_POLICY)) {
			String timestamp = getParameterValue(TIMESTAMP);
			if (!StringUtils.isBlank(timestamp)) {
				Calendar calendar = Calendar.getInstance();
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					calendar.setTime(format.parse(timestamp));
				}
				catch (ParseException e) {
					throw new IllegalArgumentException("Invalid input parameter value '" + 
														TIMESTAMP + "'=" + timestamp + 
														". Expected yyyy-MM-dd HH:mm:ss");
				}
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH) + 1;
				int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
				int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
				int minute = calendar.get(Calendar.MINUTE);
				int second = calendar.get(Calendar.SECOND);
				cronExpr = "" + second + ' ' +  minute + ' ' + hourOfDay + ' ' + dayOfMonth + ' ' + month + " ? " + year;
			}	else {
				int hours = getIntParameter(HOURS);
				int minutes = getIntParameter(MINUTES);
				int seconds = getIntParameter(SECONDS);
				int day = getIntParameter(DAY);
				int month = getMonthIndex(MONTH);
				int year = getIntParameter(YEAR);
				cronExpr = "" + seconds + ' ' +  minutes + ' ' + hours + ' ' + day + ' ' + month + " ? " + year;
			}
		}
		else if (schedulePolicy.equals(EVERY_X_SECONDS_SCHEDULE_POLICY)) {
			int seconds = getIntParameter(SECONDS);
			// These branches return at once with policy, '.', and count. For example, seconds=15
			// gives "everyXSeconds.15". The count is not range-checked.
			return EVERY_X_SECONDS_SCHEDULE_POLICY + '.' + seconds; 
		}
		else if (schedulePolicy.equals(EVERY_X_MINUTES_SCHEDULE_POLICY)) {
			int minutes = getIntParameter(MINUTES);
			return EVERY_X_MINUTES_SCHEDULE_POLICY + '.' + minutes;
		}
		else if (schedulePolicy.equals(EVERY_X_HOURS_SCHEDULE_POLICY)) {
			int hours = getIntParameter(HOURS);
			return EVERY_X_HOURS_SCHEDULE_POLICY + '.' + hours;
		}
		else if (schedulePolicy.equals(CUSTOM_SCHEDULE_POLICY)) {
			cronExpr = getStringParameter(CRON_EXPRESSION);
		}
		else if (schedulePolicy.equals(STARTUP_SCHEDULE_POLICY)) {
			cronExpr = STARTUP;
		}
		return cronExpr;
	}
	
	/**
	 * Integer.parseInt does not trim, so " 5" fails just like "abc". Either way the parameter name
	 * and raw value appear in the message.
	 */
	protected int getIntParameter(String parameterName) throws IllegalArgumentException {
		String val = getStringParameter(parameterName);
		int outVal;
		try {
			outVal = Integer.parseInt(val);
		}
		catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid input parameter value " + parameterName + '=' + val);
		}
		return outVal;
	}
	
	/**
	 * Only the first three letters are checked, ignoring case. "monday" returns "MON", while "mo"
	 * is rejected for being shorter than three characters.
	 */
	protected String getDayOfWeekParameter() throws IllegalArgumentException {
		String dayOfWeek = getStringParameter(DAY_OF_WEEK);
		if (dayOfWeek.length() >= 3 && DAYS_OF_WEEK.contains(dayOfWeek.substring(0, 3).toUpperCase())) {
			return dayOfWeek.substring(0, 3).toUpperCase();
		} else {
			throw new IllegalArgumentException("Invalid parameter value "+ DAY_OF_WEEK +"=" + dayOfWeek + ". Expected one of the following: " + DAYS_OF_WEEK);
		}
	}

	/**
	 * A numeric value is returned as parsed, with no 1–12 check. Anything else is matched on its
	 * first three letters against MONTHS, so "Dec" gives index 11, returned as 12.
	 */
	protected int getMonthIndex(String monthParameter) throws IllegalArgumentException {
		String month = getStringParameter(monthParameter);
		int monthIndex = NumberUtils.toInt(month, -1);
		if (monthIndex == -1) {
			monthIndex = MONTHS.indexOf(StringUtils.substring(month.toUpperCase(), 0, 3));
			if (monthIndex != -1)
				monthIndex++;
			else
				throw new IllegalArgumentException("Invalid parameter value " + monthParameter + '=' + month 
						+ ". Expected one of the following: " + MONTHS);
		}
		if (monthIndex == -1)
			throw new IllegalArgumentException("Invalid parameter value: " + monthParameter + " = '" + month + "'");
		return monthIndex;
	}
	
	/**
	 * Null, empty and whitespace-only values are all rejected, so every parameter read through
	 * this method is required.
	 */
	private String getStringParameter(String name) throws IllegalArgumentException {
		String value = getParameterValue(name);
		if (StringUtils.isBlank(value)) {
			throw new IllegalArgumentException("Required parameter value " + name + " not specified");
		}
		return value;
	}
	
	/**
	 * Supplied by the subclass. The result is compared against the *_SCHEDULE_POLICY constants.
	 */
	protected abstract String getSchedulePolicy();
	
	protected abstract String getParameterValue(String name);
	
}
