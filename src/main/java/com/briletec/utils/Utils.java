package com.briletec.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Dates here are midnights in the device's time zone, so a day reads back unchanged through
 * Calendar.getInstance() or the Date getters.
 */
public final class Utils {
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

	/**
	 * The year counts from 1900 and the month from 0, as in the Date getters.
	 */
	public static Date localDate(int year, int month, int day) {
		return new GregorianCalendar(year + 1900, month, day).getTime();
	}

	public static Date parseDate(String text, Date defaultValue) {
		try {
			return DATE_FORMAT.parse(text);
		} catch (ParseException e) {
			return defaultValue;
		}
	}

	/**
	 * Full years from date until now.
	 */
	public static int getAge(Date date) {
		Calendar now = nowDate();
		Calendar birthday = Calendar.getInstance();
		birthday.setTime(date);
		int age = now.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);
		birthday.add(Calendar.YEAR, age);
		return birthday.after(now) ? age - 1 : age;
	}

	public static Calendar nowDate() {
		return nowDate(false);
	}

	/**
	 * With dateOnly the time of day is cleared, which gives today's midnight.
	 */
	public static Calendar nowDate(boolean dateOnly) {
		Calendar now = Calendar.getInstance();
		return dateOnly ? new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)) : now;
	}

	public static int parseInt(String text, int defaultValue) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static void openUrl(Context context, String url) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			// No browser: nothing to open it with.
		}
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	public static void writeFile(File file, byte[] data) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
