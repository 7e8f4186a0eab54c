package com.dallavio.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dates GMT : format SQL "yyyy-MM-dd HH:mm:ss" et format des documents de preuve "yyyy-MM-dd'T'HH:mm:ss'Z'".
 */
public class UtilsDate {

	private static final String SQL = "yyyy-MM-dd HH:mm:ss";
	private static final String GMT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	/**
	 * A new formatter on each call because SimpleDateFormat is not thread-safe. The GMT zone lets
	 * both patterns read and write the same instant.
	 */
	private static SimpleDateFormat format(String pattern) {
		SimpleDateFormat df = new SimpleDateFormat(pattern);
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		return df;
	}

	/** Date et heure GMT courantes au format SQL */
	public static String GTMToSQL() {
		return format(SQL).format(new Date());
	}

	/** Date GMT d'un document de preuve vers le format SQL (inchangée si elle n'est pas au format GMT) */
	public static String GMTtoSQL(String gmtDate) {
		try {
			return format(SQL).format(format(GMT).parse(gmtDate));
		} catch (ParseException | NullPointerException e) {
			// Null or unparsable input comes back unchanged instead of raising, so callers can
			// pass either format.
			return gmtDate;
		}
	}

	/** Date SQL (GMT) vers le format des documents de preuve */
	public static String SQLtoGMT(String sqlDate) {
		try {
			return format(GMT).format(format(SQL).parse(sqlDate));
		} catch (ParseException | NullPointerException e) {
			return sqlDate;
		}
	}
}
