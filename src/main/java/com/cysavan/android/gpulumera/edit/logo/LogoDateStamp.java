/*
 * Builds a set of date-stamp drawables for a photo from the capture time stored in its EXIF data,
 * one per entry in a fixed list of eleven date formats, and keeps one shared instance for the
 * whole app. Callers first call readExifDate to load the capture time, then applyShotDate or
 * applyDefault to fill the stamp list, then read it with getStampItems. The chosen stamp index
 * lives in CameraAppState.lastResultCode, which the constructor loads from shared preferences and
 * savePrefs writes back. checkUserComment reads the image's EXIF user comment into the shared
 * LogoSaveInfo, which isTagged then reports.
 */
package com.cysavan.android.gpulumera.edit.logo;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.ExifInterface;
import android.os.Build;
import android.text.format.DateFormat;

import com.elvaren.base.ui.StampBuilder;
import com.elvaren.base.util.Log2.Logger;
import com.cysavan.android.gpulumera.common.CameraAppState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogoDateStamp {

	private static LogoDateStamp instance;
	/**
	 * Guards the lazy creation in getInstance so two threads cannot each build an instance.
	 */
	private static final Object lock = new Object();

	private StampBuilder stampFactory;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private LogoSaveInfo saveInfo;
	
	private ArrayList<StampBuilder.StampDrawable> stampItems;
	private ArrayList<HistoryItem> history;
	private ArrayList<SimpleDateFormat> dateFormats;
	
	private String shotDateTime;
	private final String signDataKey = "sign_data";

	
	private String pendingTag = null;
	
	
	/**
	 * Keeps the application context, not the caller's, so the singleton does not hold on to an
	 * Activity. Only the first call's context is used; later calls ignore theirs.
	 */
	public static LogoDateStamp getInstance(final Context mContext) {

		synchronized (lock) {
			if (instance == null) {
				instance = new LogoDateStamp(mContext.getApplicationContext());
			}

			return instance;
		}
	}
	
	/**
	 * A stored index of -1 or no stored value means no stamp was picked. Any index of 0 or more
	 * also turns on auto-save.
	 */
	private LogoDateStamp(Context mContext) {
		
		prefs = mContext.getSharedPreferences(CameraAppState.prefsName, Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		
		stampFactory = new StampBuilder(mContext);
		
		CameraAppState.lastResultCode = prefs.getInt("isTimestampIndex", -1);
		if(CameraAppState.lastResultCode > -1) CameraAppState.isAutoSave = true;
		
		stampItems = new ArrayList<StampBuilder.StampDrawable>();
		
		initFormats(mContext);

		saveInfo = new LogoSaveInfo();
	}

	
	/**
	 * Puts one null per format into the list so that fillStamps can call set(i) on each slot. On
	 * an empty list set would throw IndexOutOfBoundsException.
	 */
	private void resetStamps() {
		
		if(dateFormats == null || stampItems == null) return;
		
		stampItems.clear();
		for (int i=0;i<dateFormats.size();i++) { //dateFormats 리스트 개수만큼 stampItems에 null 생성
			stampItems.add(null);
		}
	}
	
	public void saveHistory() {
		writeHistory();
	}
	
	
	/**
	 * The order of add calls fixes each format's index, which is the position passed to
	 * applyShotDate and the value saved as isTimestampIndex. Reordering them changes which stamp a
	 * saved index means. On API 18 and above the skeleton only picks the fields, and the device
	 * locale picks their order and separators. Locale.US is still used for formatting, so month
	 * and day names come out in English.
	 */
	private void initFormats(Context mContext) { //SimpleDateFormat 설정
		
		if(dateFormats == null) dateFormats = new ArrayList<SimpleDateFormat>();
		
		dateFormats.clear();
		
		Locale mLocale = Locale.US;
		Locale dLocale = null;
		if (mContext != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				dLocale = mContext.getResources().getConfiguration().getLocales().get(0);
			} else {
				dLocale = mContext.getResources().getConfiguration().locale;
			}
		}

		if (dLocale != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			dateFormats.add(new SimpleDateFormat(getBestPattern(dLocale, "yyyy MM dd"), mLocale)); //2018 01 17 yyyy 월 일
		else
			dateFormats.add(new SimpleDateFormat("yyyy MM dd", mLocale));
		
		if (dLocale != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			dateFormats.add(new SimpleDateFormat(getBestPattern(dLocale, "yy/MM/dd"), mLocale)); //yy 연도
		else
			dateFormats.add(new SimpleDateFormat("yy/MM/dd", mLocale));
		
		dateFormats.add(new SimpleDateFormat("MMM d \u2018yy", mLocale)); //연도(yy)
		dateFormats.add(new SimpleDateFormat("EEE, MMM d", mLocale)); //요일(EEE)
		dateFormats.add(new SimpleDateFormat("EEE, d\nMMM yyyy", mLocale));
		
		if (dLocale != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			dateFormats.add(new SimpleDateFormat(getBestPattern(dLocale, "hh:mm aaa"), mLocale));
		else
			dateFormats.add(new SimpleDateFormat("hh:mm aaa", mLocale));
		
		// Only the date part is localized here. The appended line with hh:mm stays in the same
		// place in every locale.
		if (dLocale != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			dateFormats.add(new SimpleDateFormat(getBestPattern(dLocale, "yy-MM-dd")+"\nhh:mm", mLocale)); //hh:mm 시분
		else
			dateFormats.add(new SimpleDateFormat("yy-MM-dd\nhh:mm", mLocale));

		dateFormats.add(new SimpleDateFormat("MMM d \u2018yy\nhh:mm aaa", mLocale));		
		if (dLocale != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			dateFormats.add(new SimpleDateFormat(getBestPattern(dLocale, "yyyy.MM.dd")+"\nHH:mm z", mLocale));
		else
			dateFormats.add(new SimpleDateFormat("yyyy.MM.dd\nHH:mm z", mLocale));
		// In SimpleDateFormat a doubled quote inside quoted text is a literal quote. At 15:00 this
		// line prints "3 o'clock PM" under the weekday line.
		dateFormats.add(new SimpleDateFormat("EEE, MMM d\nh 'o''clock' a", mLocale)); //요일(EEE)
		dateFormats.add(new SimpleDateFormat("h 'o''clock' a,\nzzzz", mLocale));
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private String getBestPattern(Locale dLocale, String skeleton) {

		return DateFormat.getBestDateTimePattern(dLocale, skeleton);
	}

	/**
	 * A missing DateTime tag sets shotDateTime to null. If ExifInterface throws, the value from
	 * the previous image is kept.
	 */
	public void readExifDate(String imagePath)  // 사진의 Exif 정보에서 DataTime 값을 읽어옴
	{
		if(imagePath == null) return;

		try {
			ExifInterface exif = new ExifInterface(imagePath);

			shotDateTime  = exif.getAttribute(ExifInterface.TAG_DATETIME); //데이터 저장 시간 (TAG_DATETIME)을 사진의 Exif로 부터 읽어옴
		} catch (Exception e) {
			e.printStackTrace();	
		}	
	}

	public void applyShotDate (int position, boolean isTagged)
	{

		if(stampItems == null) return;

		// Clears every slot first, so stamps from an earlier call never remain next to the new
		// ones.
		resetStamps();

		Date date = null;
		if(shotDateTime != null)
		{
			try
			{
				// ExifInterface.TAG_DATETIME normally uses colons, so this dash pattern often
				// throws and the colon pattern below is the usual path.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //yyyy 몇년, MM 몇월, dd 며칠을 삽입하겠다는 의미
				date = sdf.parse(shotDateTime);
				fillStamps(date, position, isTagged);
			}
			catch(Exception e)
			{
				Logger.e("Failed parse method1 " + e.getLocalizedMessage());
				try
				{
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
					date = sdf.parse(shotDateTime);
					fillStamps(date, position, isTagged);
				}
				catch(Exception e1)
				{
					Logger.e("Failed parse method2. Use default " + e1.getLocalizedMessage());
					// When neither pattern parses, the current time is used, so a stamp is still
					// drawn.
					fillStamps(new Date(), position, isTagged);
				}
			}
		}
		else
		{
			Logger.e("ShotDate is null. Use default");
			date = new Date();
			fillStamps(date, position, isTagged);
		}
	}
	
	/**
	 * Passing true fills every format slot. Position 0 is then ignored by fillStamps.
	 */
	public void applyDefault() {
		applyShotDate(0, true); //=>applyShotDate() 실행하여 stampFactory.createStamp 함수에 인자들 넘겨줌
	}
	
	/**
	 * When isTagged is false, only the typeIndex slot is filled and the rest stay null. A
	 * typeIndex of -1 leaves all slots null, and a typeIndex at or past the format count throws.
	 */
	private void fillStamps(Date date, int typeIndex, boolean isTagged) { //typeIndex는 position
		if(isTagged) {
			for (int i=0;i<dateFormats.size();i++) { //stampFactory.createStamp함수 사용되는 부분, date는 simpledate format으로 바뀐형태, stampItems는 stamp 형태로 어떻게 그려줄것인지에 대한 함수
				
				stampItems.set(i, stampFactory.createStamp(dateFormats.get(i).format(date), StampBuilder.StampStyle.DATE, 0.3f));
			}
		} else if(typeIndex > -1) {
			stampItems.set(typeIndex, stampFactory.createStamp(dateFormats.get(typeIndex).format(date), StampBuilder.StampStyle.DATE, 0.3f));
		}
	}
	
	
	/**
	 * Returns the live list, not a copy. Callers must expect null entries when only one slot was
	 * filled.
	 */
	public ArrayList<StampBuilder.StampDrawable> getStampItems() {
		return stampItems;
	}
	
	public void clearSaveInfo() {
		saveInfo.reset();
	}
	
	/**
	 * isTimestamp is derived from the index: an index of -1 stores false, and 2 stores true with
	 * isTimestampIndex 2. apply writes to disk asynchronously.
	 */
	public void savePrefs()
	{
		if(prefsEditor != null)
		{
			if(CameraAppState.lastResultCode > -1)
			{			
				prefsEditor.putBoolean("isTimestamp", true); //stampItem 선택여부 저장
			}
			else
			{
				prefsEditor.putBoolean("isTimestamp", false); //stampItem 선택여부 저장
			}
			prefsEditor.putInt("isTimestampIndex", CameraAppState.lastResultCode); //stampItem 몇번째 것이 선택되었는지 저장
			prefsEditor.putBoolean("isWaterMarkChange", true);
			prefsEditor.apply();
		}
	}

	/**
	 * Stores the names as a JSON array such as [{"name":"a"}] under sign_data. It does nothing
	 * while history is null.
	 */
	private void writeHistory() {

		if (history == null) return;
		
		try {
			JSONArray array = new JSONArray();
			int size = history.size();
			for(int i = 0; i < size; i++) {
				JSONObject obj = new JSONObject();
				obj.put("name", history.get(i).name);
				
				array.put(obj);
			}
	
			if(prefsEditor != null)
			{
				String json = array.toString();
				prefsEditor.putString(signDataKey, json);
				prefsEditor.apply();
			}
		
		} catch (Exception e) {
			Logger.d("HJ", "History Save Failed : " + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the last saved image when there is one, otherwise the original output file. The image
	 * counts as tagged when its user comment contains "L". If opening the file throws, the
	 * callback is not called.
	 */
	public void checkUserComment(final LogoCallback callback) {
		
		try {
			
			ExifInterface exif = null;
			if(CameraAppState.lastImagePath != null) exif = new ExifInterface(CameraAppState.lastImagePath); //저장된 이미지 경로
			else exif = new ExifInterface(CameraAppState.outputUri.getPath()); //origin 이미지
			
			if(saveInfo != null) {
				clearSaveInfo();
				
				String userComment = exif.getAttribute(ExifInterface.TAG_USER_COMMENT);
				
				if(userComment!=null) {
					saveInfo.setTagged(userComment.contains("L"));
				} else {
					saveInfo.setTagged(false);
				}
				
			}
			
			if(callback!=null) callback.onFinished();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean isTagged() {
		// Reads the field once into a local, so the null check and the call use the same object.
		LogoSaveInfo saveInfo = this.saveInfo;
		if(saveInfo != null) {
			return saveInfo.isTagged();
		}
		return false;
	}
	
	public LogoSaveInfo getSaveInfo() {
		return saveInfo;
	}
	
	
	/**
	 * Holds the per-image stamp state that checkUserComment and the save path read and write.
	 */
	public static class LogoSaveInfo {
		private StampBuilder.StampDrawable date;
		private boolean tagged;
		/** Set when the preview changed and the stamp is to be drawn again at save time. */
		private boolean updated;
		
		public void setUpdated(boolean updated) {
			this.updated = updated;
		}

		public void setDate(StampBuilder.StampDrawable date) {
			this.date = date;
		}
		
		public void setTagged(boolean tagged) {
			this.tagged = tagged;
		}
		
		public StampBuilder.StampDrawable getDate() {
			return date;
		}

		public boolean isTagged() {
			return this.tagged;
		}

		/**
		 * Leaves updated as it was. Only date and tagged are cleared.
		 */
		public void reset() {
			this.date = null;
			this.tagged = false;
		}

		@Override
		public String toString() {
			return "LogoSaveInfo date : "+date+", isTag : "+tagged;
		}
	}
	
	
	/**
	 * Two items are equal when their names are equal.
	 */
	private class HistoryItem {
		private String name;
		
		@Override
		public boolean equals(Object o) {
			boolean result = o instanceof HistoryItem && ((HistoryItem)o).name.equals(HistoryItem.this.name);
			return result;
		}
	}
	
	
	public interface LogoCallback {
		public void onFinished();
	}
}
