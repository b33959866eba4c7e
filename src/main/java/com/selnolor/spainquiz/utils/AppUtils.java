/*
 * Static helpers for the app: loading an image over HTTP, rounding the corners of a bitmap,
 * sharing text through the system chooser, drawing grey text and formatting elapsed time.
 * getHttpImage reports failures through the ErrorEx it is passed rather than by throwing, and it
 * returns null when no image could be made. The two arrodonirMarc overloads work as a pair: the
 * Drawable one takes out the bitmap, rounds it with the Bitmap one and wraps the result again.
 */
package com.selnolor.spainquiz.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import cat.lib.errors.ErrorEx;
import cat.lib.tcpIP.HttpUtils;
import cat.lib.utils.NumberToString;

import java.io.InputStream;
import java.net.HttpURLConnection;

public class AppUtils {
	
	/**
	 * Static, so the one object is shared across the whole process.
	 */
	public static Object buffer = null;
	
	
	
	public static Drawable getHttpImage(String URL, String name, ErrorEx error) {
		Drawable d = null;
		
		HttpURLConnection urlConnection = HttpUtils.requestUrlConnection(URL, 0, null, null, null, 5000, error);
		
		// Each step runs only while the ErrorEx still holds no error, so the first failure stops
		// the rest and is left in error.
		if (error.getError() == null) {
			InputStream is = HttpUtils.getInputStream(urlConnection, URL, error);
			if (is != null && error.getError() == null) {
				try {
					d = Drawable.createFromStream(is, name);
				}
				catch(OutOfMemoryError e) {
					error.setError("OUT_OF_MEMORY", 
							"CODE: OUT_OF_MEMORY", 
							"DESCRIPTION: No s'ha pogut carregar la imatge", 
							"EXCEPTION: " + e.getMessage());
					
				}
				catch(Exception e) {
					error.setError("UNKNOW_ERROR", 
						"DESCRIPTION: No s'ha pogut carregar la imatge", 
						"EXCEPTION: " + e.getMessage());
				}
			}
		}
		// Runs on success and on failure alike, so the connection is closed whatever the outcome.
		urlConnection.disconnect();
		return d;
    }
	
	
	public static Bitmap arrodonirMarc(Bitmap bitmap) {
		Bitmap output = null;
		
		if (bitmap != null) {
			
			output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			
			if (output != null) {
				Canvas canvas = new Canvas(output);
		 
	      		final int color = 0xff424242;
	      		final Paint paint = new Paint();
	      		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	      		final RectF rectF = new RectF(rect);
	      		final float roundPx = 12;
	 
	      		paint.setAntiAlias(true);
	      		// Clears the new bitmap to fully transparent so that only the rounded shape drawn
	      		// next is opaque.
	      		canvas.drawARGB(0, 0, 0, 0);
	      		paint.setColor(color);
	      		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
	 
	      		// SRC_IN keeps source pixels only where the destination is already opaque, so the
	      		// bitmap shows through the rounded rectangle with a 12 px corner radius, and the
	      		// corners stay transparent.
	      		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	      		canvas.drawBitmap(bitmap, rect, rect, paint);
			}
		}
 
  		return output;
	}
	
	
	
	public static Drawable arrodonirMarc(Context mContext, Drawable d) {
		
		if (d != null) {
			// The cast assumes a BitmapDrawable; any other kind of Drawable throws
			// ClassCastException.
			Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
		 
			if (bitmap != null) {
				bitmap = arrodonirMarc(bitmap);
				
				// If rounding fails, the original drawable is returned unchanged.
				if (bitmap != null) d = new BitmapDrawable(mContext.getResources(), bitmap);
			}
		}
		
  		return d;
	}
	
	public static void shareToSocialApps(Context mContext, String subject, String text) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		// The chooser lets the user pick the target app; "Compartir" is the title it shows.
		mContext.startActivity(Intent.createChooser(shareIntent, "Compartir"));
	}
	
	
	public static void drawText(String text, float x, float y, int fontSize, Canvas canvas, Paint.Align align) {
		// A new Paint is made on each call, and the text is light grey at full opacity.
		Paint mPaint = new Paint();
		
		mPaint.setARGB(255, 200, 200, 200);
		mPaint.setTextAlign(align);
		mPaint.setTextSize(fontSize);
		
		canvas.drawText(text, x, y, mPaint);
		
    }
	
	public static String tempsAsString(int totalDecimes, boolean showDecimes) {
		
		int decimes;
		int segons;
		int minuts = 0;
		int hores = 0;
		int dies = 0;
		String text;
		
		// The input is split by 100, so it counts hundredths of a second: 372512 gives 3725 s and
		// 12 left over, then 62 m 5 s, then 1 h 2 m, which prints as "1h 2m 5s".
		segons = totalDecimes/100;
		decimes = totalDecimes - segons*100;
		
		if (segons >= 60) {
			minuts = segons/60;
			segons -= minuts*60;
		}
		
		if (minuts >= 60) {
			hores = minuts/60;
			minuts -= hores*60;
		}
		
		if (hores >= 24) {
			dies = hores/24;
			hores -= dies*24;
		}
		
		String sDies = NumberToString.toString(dies);
		String sHores = NumberToString.toString(hores);
		String sMinuts = NumberToString.toString(minuts);
		String sSegons = NumberToString.toString(segons);
		String sDecimes = NumberToString.toString(decimes, 2);
		
		// Only the largest non-zero unit and the units below it are shown, so zero gives "0s".
		if (dies > 0) { 
			text = sDies + "d " + sHores + "h " + sMinuts + "m " + sSegons + "s";
		}
		else if (hores > 0) { 
			text = sHores + "h " + sMinuts + "m " + sSegons + "s";
		}
		else if (minuts > 0) {
			text = sMinuts + "m " + sSegons + "s";
		}
		else { 
			text = sSegons + "s";
		}
		
		// The fractional part follows the text and ends with a double quote, e.g. 12 is appended
		// as it comes from NumberToString with width 2.
		if (showDecimes) text += " " + sDecimes + "\"";
		
		return text;
	}
}
