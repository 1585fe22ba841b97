/*
 * Turns a schedule policy and named string parameters, both read through the two abstract hooks,
 * into a schedule string. getCronExpression picks a branch by policy and pulls each value it needs
 * through the typed readers. Every reader goes through getStringParameter, so a blank value is
 * rejected. The values are joined into a six- or seven-field cron string, seconds first, or into a
 * marker such as NOW, IN_n, startup or policy.n. Missing or malformed values surface as
 * IllegalArgumentException, and a policy that matches no branch yields null.
 */
package com.cyderex.rtx.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Builds cron expressions from a schedule policy and the parameter values
 * supplied by subclasses.
 */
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

	/**
	 * These are returned, or used as a prefix, in place of a cron string by the now, inXMinutes
	 * and startup policies.
	 */
	public static final String NOW = "NOW";

	public static final String IN_PREFIX = "IN_";
	
	public static final String TIMESTAMP_PREFIX = "TS_";

	public static final String STARTUP = "startup";

	/**
	 * Parameter names passed to getParameterValue; a subclass must answer to these exact keys.
	 */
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
	 * The order is relied on: getMonthIndex adds one to a name's position, so JAN maps to 1 and
	 * DEC to 12.
	 */
	public static final List DAYS_OF_WEEK = new ArrayList();

	public static final List MONTHS = new ArrayList();

	static {
		DAYS_OF_WEEK.addAll(Arrays.asList(new String[] { "MON", "TUE", "WED",
				"THU", "FRI", "SAT", "SUN" }));
		MONTHS.addAll(Arrays.asList(new String[] { "JAN", "FEB", "MAR", "APR",
				"MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" }));
	}
	
	public String getCronExpression() {
		String schedulePolicy = getSchedulePolicy();
		String cronExpression = null;
		// Policy names are compared case-sensitively; a null policy throws NullPointerException
		// here.
		if (schedulePolicy.equals(NOW_SCHEDULE_POLICY)) {
			cronExpression = NOW;
		} else if (schedulePolicy.equals(IN_X_MINUTES_SCHEDULE_POLICY)) {
			int minutes = getIntParameter(MINUTES);
			// For example minutes=15 gives IN_15.
			cronExpression = new StringBuffer(IN_PREFIX).append(minutes)
					.toString();
		} else if (schedulePolicy.equals(EVERY_DAY_SCHEDULE_POLICY)) {
			int hours = getIntParameter(HOURS);
			int minutes = getIntParameter(MINUTES);
			int seconds = getIntParameter(SECONDS);
			// Fields are seconds, minutes, hours, day of month, month and day of week; hours=8,
			// minutes=30, seconds=0 gives 0 30 8 * * ?.
			cronExpression = new StringBuffer().append(seconds).append(' ')
					.append(minutes).append(' ').append(hours).append(
							" * * ?").toString();
		} else if (schedulePolicy.equals(ONCE_A_WEEK_SCHEDULE_POLICY)) {
			int hours = getIntParameter(HOURS);
			int minutes = getIntParameter(MINUTES);
			int seconds = getIntParameter(SECONDS);
			String dayOfWeek = getDayOfWeekParameter();
			// Day of month is ? and the weekday name fills the last field, e.g. 0 30 8 ? * MON.
			cronExpression = new StringBuffer().append(seconds).append(' ')
					.append(minutes).append(' ').append(hours).append(" ? * ")
					.append(dayOfWeek).toString();
		} else if (schedulePolicy.equals(ONCE_A_MONTH_SCHEDULE_POLICY)) {
			int hours = getIntParameter(HOURS);
			int minutes = getIntParameter(MINUTES);
			int seconds = getIntParameter(SECONDS);
			int day = getIntParameter(DAY);
			// day=15 at 8:30:00 gives 0 30 8 15 * ?; the day is not range-checked.
			cronExpression = new StringBuffer().append(seconds).append(' ')
					.append(minutes).append(' ').append(hours).append(' ')
					.append(day).append(" * ?").toString();
		} else if (schedulePolicy.equals(ONCE_A_YEAR_SCHEDULE_POLICY)) {
			int hours = getIntParameter(HOURS);
			int minutes = getIntParameter(MINUTES);
			int seconds = getIntParameter(SECONDS);
			int day = getIntParameter(DAY);
			// Month may be given as a number or a name; either way a 1-based number is written.
			int month = getMonthIndex(MONTH);
			cronExpression = new StringBuffer().append(seconds).append(' ')
					.append(minutes).append(' ').append(hours).append(' ')
					.append(day).append(' ').append(month).append(" ?")
					.toString();
		} else if (schedulePolicy.equals(SPECIFIC_DATE_SCHEDULE_POLICY)) {
			String timeStamp = getParameterValue(TIMESTAMP);
			// A non-blank timestamp takes precedence over the separate date and time parameters
			// read in the else branch.
			if (!StringUtils.isBlank(timeStamp)) {
				Calendar calendar = Calendar.getInstance();
				// Parsed in the default time zone and leniently by default, so an out-of-range
				// field such as minute 75 rolls over instead of failing.
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					calendar.setTime(fmt.parse(timeStamp));
				} catch (ParseException e) {
					throw new IllegalArgumentException(
							new StringBuffer("Invalid input parameter value '").append(TIMESTAMP)
									.append("'=").append(timeStamp).append(
											". Expected yyyy-MM-dd HH:mm:ss")
									.toString());
				}
				int year = calendar.get(Calendar.YEAR);
				// Calendar.MONTH is zero-based, so March arrives as 2 and is written as 3.
				int month = calendar.get(Calendar.MONTH ) + 1;
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				int hours = calendar.get(Calendar.HOUR_OF_DAY);
				int minutes = calendar.get(Calendar.MINUTE);
				int seconds = calendar.get(Calendar.SECOND);
				// The trailing year field limits the expression to a single year.
				cronExpression = new StringBuffer().append(seconds).append(' ')
				.append(minutes).append(' ').append(hours).append(' ')
				.append(day).append(' ').append(month).append(" ? ")
				.append(year).toString();	
			} else {
				int hours = getIntParameter(HOURS);
				int minutes = getIntParameter(MINUTES);
				int seconds = getIntParameter(SECONDS);
				int day = getIntParameter(DAY);
				int month = getMonthIndex(MONTH);
				int year = getIntParameter(YEAR);
				cronExpression = new StringBuffer().append(seconds).append(' ')
						.append(minutes).append(' ').append(hours).append(' ')
						.append(day).append(' ').append(month).append(" ? ")
						.append(year).toString();
			}
		} else if (schedulePolicy.equals(EVERY_X_SECONDS_SCHEDULE_POLICY)) {
			// The interval policies return early with the policy name, a dot and the count, e.g.
			// everyXSeconds.10, which is not a cron expression.
			int seconds = getIntParameter(SECONDS);
			return new StringBuffer(EVERY_X_SECONDS_SCHEDULE_POLICY)
				.append(".").append(seconds)
				.toString();
		} else if (schedulePolicy.equals(EVERY_X_MINUTES_SCHEDULE_POLICY)) {
			int minutes = getIntParameter(MINUTES);
			return new StringBuffer(EVERY_X_MINUTES_SCHEDULE_POLICY)
				.append(".").append(minutes)
				.toString();
		} else if (schedulePolicy.equals(EVERY_X_HOURS_SCHEDULE_POLICY)) {
			int hours = getIntParameter(HOURS);
			return new StringBuffer(EVERY_X_HOURS_SCHEDULE_POLICY)
				.append(".").append(hours)
				.toString();
		} else if (schedulePolicy.equals(CUSTOM_SCHEDULE_POLICY)) {
			// A custom expression is passed through with only the blank check.
			cronExpression = getStringParameter(CRON_EXPRESSION);
		} else if (schedulePolicy.equals(STARTUP_SCHEDULE_POLICY)) {
			cronExpression = STARTUP;
		}
		return cronExpression;
	}

	/**
	 * Returns the raw value for a parameter name; a null or blank value counts as absent and makes
	 * the typed readers throw.
	 */
	protected abstract String getParameterValue( String parameter );

	/**
	 * Must return one of the schedule policy names for getCronExpression to return a non-null
	 * result.
	 */
	protected abstract String getSchedulePolicy();

	protected int getIntParameter(String parameter)
			throws IllegalArgumentException {
		String value = getStringParameter(parameter);
		try {
			// No range check is made, so any int, negative values included, is accepted.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(
					new StringBuffer("Invalid input parameter value ").append(
							parameter).append('=').append(value).toString());
		}
	}

	protected String getDayOfWeekParameter() throws IllegalArgumentException {
		String value = getStringParameter(DAY_OF_WEEK);
		// Only the first three letters are checked, ignoring case: friday and FRIDAY both become
		// FRI, and a two-letter value is rejected.
		if (value.length() < 3
				|| !DAYS_OF_WEEK.contains(value.substring(0, 3).toUpperCase())) {
			throw new IllegalArgumentException(new StringBuffer(
					"Invalid parameter value ").append(DAY_OF_WEEK).append('=')
					.append(value).append(". Expected one of the following: ")
					.append(DAYS_OF_WEEK).toString());
		}
		return value.substring(0, 3).toUpperCase();
	}

	protected int getMonthIndex(String monthParameter)
			throws IllegalArgumentException {
		String value = getStringParameter(monthParameter);
		// A numeric value is returned unchanged, with no 1-12 check; -1 marks a non-number, so a
		// literal -1 goes on to the name lookup and is rejected there.
		int index = NumberUtils.toInt(value, -1);
		if (index == -1) {
			// StringUtils.substring copes with values shorter than three characters; march becomes
			// MAR at position 2 and is returned as 3.
			index = MONTHS
					.indexOf(StringUtils.substring(value.toUpperCase(), 0, 3));
			if (index == -1) {
				throw new IllegalArgumentException(new StringBuffer(
						"Invalid parameter value ").append(monthParameter)
						.append('=').append(value).append(
								". Expected one of the following: ").append(
								MONTHS).toString());
			} else {
				++index;
			}
		}
		if (index == -1) {
			throw new IllegalArgumentException(new StringBuffer(
					"Invalid parameter value: ")
					.append(monthParameter)
					.append(" = '").append(value).append("'")
					.toString());
		}
		return index;
	}

	private String getStringParameter(String parameter)
			throws IllegalArgumentException {
		String value = getParameterValue(parameter);
		// isBlank treats null, empty and whitespace-only values alike as missing.
		if (StringUtils.isBlank(value)) {
			throw new IllegalArgumentException(new StringBuffer(
					"Required parameter value ").append(parameter).append(
					" not specified").toString());
		}
		return value;
	}
}
