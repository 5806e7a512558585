/*
 * Turns a yyyy-MM-dd HH:mm:ss timestamp into a relative label built from string resources. Convert
 * takes the first matching range, going from minutes to hours to day gaps. A null source returns
 * null, and a parse failure returns the source unchanged. getTimeDifference splits a gap into day,
 * hour, minute, second and millisecond parts.
 */
package pl.mivelio.alegratka.utils;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import pl.renmenix.alegratka.R;

public class StringDateTimeToFriendlyString {



	public StringDateTimeToFriendlyString() {

	}

	public static String Convert(String source, Context context) {
		String dateString = source;
		if(source != null) try {
			// Create a formatter using the signature pattern
			DateTimeFormatter toFormater = DateTimeFormat
					.forPattern("yyyy-MM-dd HH:mm:ss");
			DateTimeFormatter timeFormatter = DateTimeFormat
					.forPattern("HH:mm");

			DateTime dateSet = toFormater.parseDateTime(source);

			DateTime now = new DateTime();

			// Within one year, the day gap is the difference in day of year, so late yesterday
			// counts as one day. Across a year boundary it is replaced by Joda's whole days
			// between the local dates.
			long diffInDays = now.getDayOfYear() - dateSet.getDayOfYear();
			// Counts are truncated toward zero, and a timestamp in the future gives a negative
			// count that falls into the first branch.
			long minutes = ((now.getMillis() - dateSet.getMillis()) / 1000 / 60);
			long hours = ((now.getMillis() - dateSet.getMillis()) / 1000 / 60 / 60);
			
			if(dateSet.getYear() != now.getYear()){
				diffInDays = Days.daysBetween(dateSet.toLocalDate(), now.toLocalDate()).getDays();
			}

			if (minutes < 2) {
				dateString = context.getString(R.string.string_to_datedime_friendly_string_minute_1);			
			}
			else if(minutes < 5) {
				// The suffix follows the last digit: counts ending in 2 to 4, teens excepted, use
				// minutes_4, and all others up to 60 use minutes_5. For example, 23 takes
				// minutes_4 and 27 takes minutes_5.
				dateString = minutes +" "+context.getString(R.string.string_to_datedime_friendly_string_minutes_4);			
			}
			else if(minutes < 22) {
			
				dateString =  minutes +" "+context.getString(R.string.string_to_datedime_friendly_string_minutes_5);	
			}
			
			
			else if(minutes < 25) {
				dateString =  minutes +" "+context.getString(R.string.string_to_datedime_friendly_string_minutes_4);	
			}
			else if(minutes < 32) {
				dateString = minutes +" "+context.getString(R.string.string_to_datedime_friendly_string_minutes_5);	
			}
			
			
			
			else if(minutes < 35) {
				dateString = minutes +" "+context.getString(R.string.string_to_datedime_friendly_string_minutes_4);	
			}
			
			else if(minutes < 42) {
				dateString = minutes +" "+context.getString(R.string.string_to_datedime_friendly_string_minutes_5);	
			}
			
			
			else if(minutes < 45) {
				dateString = minutes +" "+context.getString(R.string.string_to_datedime_friendly_string_minutes_4);	
			}
			
			
			else if(minutes < 52) {
				dateString = minutes +" "+context.getString(R.string.string_to_datedime_friendly_string_minutes_5);	
			}
			
			
			else if(minutes < 55) {
				dateString = minutes +" "+context.getString(R.string.string_to_datedime_friendly_string_minutes_4);	
			}
			
			
			else if(minutes < 61) {
				dateString = minutes +" "+context.getString(R.string.string_to_datedime_friendly_string_minutes_5);	
			}
			
			
				
			else if (hours == 1) {
				// Reached from 61 minutes on, where hours is at least 1. Hours 2 to 4 and 22 to 24
				// use hours_4, and 5 to 21 use hours_5.
				dateString = hours + " "+context.getString(R.string.string_to_datedime_friendly_string_hour_1);			
			}
			
				

			else if(hours < 5) {
				dateString = hours +" "+context.getString(R.string.string_to_datedime_friendly_string_hours_4);	
			}
			
			else if(hours < 22) {
				dateString =  hours +" "+context.getString(R.string.string_to_datedime_friendly_string_hours_5);	
			}
			
			
			
			else if(hours < 25) {
				dateString =  hours +" "+context.getString(R.string.string_to_datedime_friendly_string_hours_4);	
			}
			
			else if (diffInDays == 0) {
				dateString = context.getString(R.string.string_to_datedime_friendly_string_days_0) +". "+ timeFormatter.print(dateSet);			
			}			
			
			else if (diffInDays < 2) {
				// From 25 hours on, day labels apply. A gap of one day at 09:15 gives the days_1
				// text followed by ". 09:15".
				dateString = context.getString(R.string.string_to_datedime_friendly_string_days_1)+". "+ timeFormatter.print(dateSet);			
			}
			
			
			else if (diffInDays < 3) {
				dateString = context.getString(R.string.string_to_datedime_friendly_string_days_2)+". "+ timeFormatter.print(dateSet);		
			}
			
			else if (diffInDays < 7) {
				dateString = diffInDays+" "+context.getString(R.string.string_to_datedime_friendly_string_days_6);			
			}
			else if (diffInDays < 14) {
				dateString =  context.getString(R.string.string_to_datedime_friendly_string_days_7);			
			}
			else if (diffInDays < 30) {
				// Weeks are rounded and capped at 3: 14 days gives 2, 20 gives 3, and 29 gives
				// round(4.14) = 4, capped to 3.
				int weeks = (int) Math.min(Math.round(diffInDays / 7.0), 3);
				dateString =  weeks+" "+context.getString(R.string.string_to_datedime_friendly_string_week_3);			
			}
			else if (diffInDays < 60) {
				dateString = context.getString(R.string.string_to_datedime_friendly_string_month_1);			
			}
			else if (diffInDays < 150) {
				// Months count in 30-day units, rounded and capped: 100 days gives 3, and 149
				// gives 5, capped to 4. In the next range, 350 gives 12, capped to 11.
				int month = (int) Math.min(Math.round(diffInDays / 30.0), 4);
				dateString =  month+" "+context.getString(R.string.string_to_datedime_friendly_string_month_4);			
			}
			else if (diffInDays < 365) {
				int month = (int) Math.min(Math.round(diffInDays  / 30.0), 11);
				dateString =  month+" "+context.getString(R.string.string_to_datedime_friendly_string_month_11);			
			}
			else if (diffInDays < 730) {
				dateString = context.getString(R.string.string_to_datedime_friendly_string_year_1);			
			}
			else if (diffInDays < 1825) {
				// Years count in 365-day units: 1000 days gives 3, and 1800 gives 5, capped to 4.
				// Beyond 1824 days the rounded count is not capped.
				int year = (int) Math.min(Math.round(diffInDays  / 365.0), 4);
				dateString = year+" "+context.getString(R.string.string_to_datedime_friendly_string_year_4);			
			}
			else {
				int year = (int) Math.round(diffInDays  / 365.0);
				dateString = year+" "+context.getString(R.string.string_to_datedime_friendly_string_years);			
			}
			
			
		} catch (Exception ex) {
			// dateString still holds the source here, so the original text is returned.
			ex.printStackTrace();
		}
		return dateString;
	}

	private static long[] getTimeDifference(Date dateOne, Date dateTwo) {

	    long timeOne = 0;
	    long timeTwo = 0;
	   

	    Calendar dateOneCal = Calendar.getInstance();
	    dateOneCal.setTimeZone(TimeZone.getTimeZone("UTC"));
	  
	    dateOneCal.setTime(dateOne);
	    timeOne = dateOneCal.getTimeInMillis();
	    Calendar dateTwoCal = Calendar.getInstance();
	    dateOneCal.setTimeZone(TimeZone.getTimeZone("UTC"));
	   
	    dateTwoCal.setTime(dateTwo);
	    timeTwo = dateTwoCal.getTimeInMillis();
	

	    long oneDay = 1000 * 60 * 60 * 24;
	    // The absolute gap is split by successive division and remainder; for example, 90,061,001
	    // ms gives 1 day, 1 hour, 1 minute, 1 second and 1 ms.
	    long delta = Math.abs(timeTwo - timeOne);
	    
	    long days = delta / oneDay;
	    delta = delta % oneDay; 
	    long hour = delta / (1000 * 60 * 60);
	    delta = delta % (1000 * 60 * 60); 
	    
	    long min = delta / (1000 * 60);
	    delta = delta % (1000 * 60); 
	    
	    long s = delta / (1000 );
	    delta = delta % (1000 ); 
	    long ms = delta;
	    
	    long result[] = new long[5];
	    result[0] = days;
	    result[1] = hour;
	    result[2] = min;
	    result[3] = s;
	    result[4] = ms;
	    
	    return result;
	}
}
