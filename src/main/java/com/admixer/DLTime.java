/*
 * Wraps an android.text.format.Time to parse, compare, shift and format local date-times. It can
 * be built from the current clock, a digit string, another Time, a Date or epoch milliseconds.
 * Arithmetic goes through toMillis(false) and back with set. toString writes the same 14-digit
 * yyyyMMddHHmmss form that the string constructor reads, and getDiffDay relies on that to cut both
 * values down to the date.
 */
package com.admixer;

import android.text.format.Time;

import java.util.Date;

class DLTime {
	public static long ONEDAY = 24 * 60 * 60 * 1000; 
		
	public DLTime() {
		time = new Time();
		time.setToNow();
	}
	
	public DLTime(String dateStr) {
		time = new Time();
		
		// A string of at least 8 digits sets the date, and one of at least 14 digits also sets the
		// time. Shorter strings leave those fields at Time defaults, and non-digit text throws
		// NumberFormatException.
		int length = dateStr.length();
		if(length >= 8) {
			time.year = Integer.parseInt(dateStr.substring(0, 4));
			// Time months are zero-based, so the digits "12" are stored as 11.
			time.month = Integer.parseInt(dateStr.substring(4, 6)) - 1;
			time.monthDay = Integer.parseInt(dateStr.substring(6, 8));
		}
		
		if(length >= 14) {
			time.hour = Integer.parseInt(dateStr.substring(8, 10));
			time.minute = Integer.parseInt(dateStr.substring(10, 12));
			time.second = Integer.parseInt(dateStr.substring(12, 14));
		}
	}
	
	public DLTime(Time time) {
		this.time = new Time(time);
	}
	
	public DLTime(Date date) {
		time = new Time();
		time.set(date.getTime());
	}
	
	public DLTime(long millisecond) {
		time = new Time();
		time.set(millisecond);
	}
	
	public Time toTime() {
		return time;	
	}
	
	public long getMilliTime() {
		return time.toMillis(false);
	}
	
	/**
	 * 
	 * @param dlTime
	 * @return 동일시 0
	 */
	public long getDiffTime(DLTime dlTime) {
		long milli = time.toMillis(false);
		long target = dlTime.toTime().toMillis(false);
		
		// The result is positive when this time is later than the argument, and zero when the two
		// are equal.
		return milli - target;
	}
	
	/**
	 * 
	 * @param dlTime
	 * @return 동일시 0
	 */
	public long getDiffDay(DLTime dlTime) {
		// Keeping only the first 8 characters, yyyyMMdd, drops the clock time, so the difference
		// counts calendar days.
		DLTime src = new DLTime(this.toString().substring(0, 8));
		DLTime target = new DLTime(dlTime.toString().substring(0, 8));
		
		long diffTime = src.getDiffTime(target);
		// Rounding absorbs days that are not exactly 24 hours long. For example, a 23-hour gap
		// gives 23 / 24 ≈ 0.96, which rounds to 1.
		return Math.round((double)diffTime / ONEDAY);
	}
	
	public void addTime(long millisecond) {
		long newTime = time.toMillis(false) + millisecond;
		time.set(newTime);
	}
	
	public String toString() {
		return time.format("%Y%m%d%H%M%S");
	}
	
	public String format(String formatStr) {
		return time.format(formatStr);
	}
	
	public String getDateStr(String separator) {
		// Each "%%" becomes a literal '%'. A separator of "-" yields "%Y-%m-%d", so the output
		// looks like yyyy-mm-dd.
		return time.format(String.format("%%Y%s%%m%s%%d", separator, separator));
	}
	
	public String getTimeStr(String separator) {
		return time.format(String.format("%%H%s%%M%s%%S", separator, separator));
	}
	
	public String getFullTimeStr(String daySeparator, String timeSeparator) {
		return time.format(String.format("%%Y%s%%m%s%%d %%H%s%%M%s%%S", daySeparator, daySeparator, timeSeparator, timeSeparator));
	}
	
	public int getYear() {
		return time.year;
	}
	
	public int getMonth() {
		// Converts the zero-based Time month to 1-12.
		return time.month + 1;
	}

	public int getDay() {
		return time.monthDay;
	}

	public int getHour() {
		return time.hour;
	}
	
	public int getWeekDay() {
		return time.weekDay;
	}
	
	public int getMinute() {
		return time.minute;
	}
	
	public int getSecond() {
		return time.second;
	}
	
	public DLTime toGmTime()
	{
		// gmtoff is in seconds east of UTC, so an offset of 32400 moves the value 9 hours earlier.
		long tm = getMilliTime() - time.gmtoff * 1000;
		return new DLTime(tm);
	}

	
	public DLTime toLocalTime()
	{
		long tm = getMilliTime() + time.gmtoff * 1000;
		return new DLTime(tm);
	}
	
	/**
	 * Every constructor assigns this field. toTime hands back this same object, so changes made
	 * through it change this DLTime.
	 */
	Time time = null;
}
