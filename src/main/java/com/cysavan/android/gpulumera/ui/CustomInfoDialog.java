/*
 * Builds a dialog that lists a photo's or video's details as title/value rows. loadInfoData opens
 * the file with ExifInterface and, for videos, with MediaMetadataRetriever, then asks for a fixed
 * sequence of keys. Each key becomes a FileInfo whose loadData overload reads and formats one
 * value, and addInfo appends a row only if that load finished. The base dialog calls onInitLayout,
 * which finds the content wrapper before loading so the rows have a parent. Location values are
 * turned into an address line through Geocoder, and the file path is added as the last row.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.provider.MediaStore.Video.VideoColumns;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.util.LocationService;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.ui.CustomDialog;
import com.elvaren.base.util.FontHelper;
import com.elvaren.base.util.Log2;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomInfoDialog extends CustomDialog {
	private LinearLayout ly_dialog_content_wrapper;

	private String mPath = null;
	/**
	 * Chooses the MediaMetadataRetriever keys and the MediaStore location fallback over their EXIF
	 * counterparts.
	 */
	private boolean mIsVideo;
	private Resources mResource;

	public CustomInfoDialog(Context context, String file_path, boolean is_video) {
		super(context);

		// Both buttons only close the dialog, since it shows information and has nothing to
		// confirm.
		setOnDialogResult(new CustomDialog.OnDialogResultListener() {

			@Override
			public void onResultPositive(CustomDialog dialog) {

				if (dialog != null) {
					dialog.dismiss();
				}
			}

			@Override
			public void onResultNegative(CustomDialog dialog) {

				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});

		mPath = file_path;
		mIsVideo = is_video;

		mResource = context.getResources();
    }

    private String getString(@StringRes int res){
	    return mResource.getString(res);
    }

    /**
     * Holds one row's title and value, filled once by the constructor's matching loadData
     * overload.
     */
    private class FileInfo {

	    /**
	     * Becomes true only when loadData reaches the end of its switch. An early return for a
	     * missing value, or any exception, leaves it false, so addInfo adds no row.
	     */
	    private boolean mIsLoadData = false;

	    private String mTitle = null;
	    private String mInfo = null;

	    public FileInfo(Cursor cursor, String key) {

	    	loadData(cursor, key);
	    }

	    public FileInfo(ExifInterface exif, String key) {

		    loadData(exif, key);
	    }


	    public FileInfo(MediaMetadataRetriever metaRetriever, int key) {

		    loadData(metaRetriever, key);
	    }

	    public boolean isLoadData() {

	    	return mIsLoadData;
	    }

	    public String getTitle() {

	    	return mTitle;
	    }

	    public String getInfo() {

	    	return mInfo;
	    }

	    private void loadData(Cursor cursor, String key) {

	    	try {
	    		switch (key) {
				case "latitude":
					// Only the first matching MediaStore row is read; the query selects rows by
					// file path.
					if (cursor.moveToNext()) {
						double lat, lon;
						lat = cursor.getDouble(cursor.getColumnIndexOrThrow("LATITUDE"));
						lon = cursor.getDouble(cursor.getColumnIndexOrThrow("LONGITUDE"));
						String addr = getAddress(lat, lon);
						if (addr == null || addr.isEmpty())
							return;

						mInfo = addr;
						mTitle = getString(R.string.album_info_gps);
					}
					break;
				default :
					break;
				}

	    		mIsLoadData = true;
			} catch (Exception e) {
			}
	    }

	    private void loadData(MediaMetadataRetriever metaRetriever, int key) {

			String data = null;
			try {
				switch (key) {
					case MediaMetadataRetriever.METADATA_KEY_DURATION:
						data = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
						if (data == null || data.isEmpty()) return;

						// Example: "125400" ms gives 125.4 s, which rounds to 125, so hours 0,
						// minutes 2, seconds 5 and the text "02:05". 3725000 ms gives "01:02:05".
						long timeInmillisec = Long.parseLong(data);
						long duration = Math.round(timeInmillisec / 1000.0f);
						mTitle = getString(R.string.album_info_duration);
						if(timeInmillisec > 0) {
							long hours = duration / 3600;
							long minutes = (duration - hours * 3600) / 60;
							long seconds = duration - (hours * 3600 + minutes * 60);
							if(hours == 0) {
								mInfo = String.format("%02d:%02d", minutes, seconds);
							}
							else {
								mInfo = String.format("%02d:%02d:%02d", hours, minutes, seconds);
							}
						}
						break;
					case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
						String width_data = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
						String height_data = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
						// Both dimensions must be present; otherwise no resolution row is added.
						if (width_data == null || width_data.isEmpty() ||
								height_data == null || height_data.isEmpty() )
							return;

						mTitle = getString(R.string.album_info_resolution);
						mInfo = width_data + "X" + height_data;
						break;
					case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
						data = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
						if (data == null || data.isEmpty())
							return;

						mTitle = getString(R.string.album_info_rotate);
						mInfo = data;
						break;
					case MediaMetadataRetriever.METADATA_KEY_LOCATION:
						data = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
						Log2.d("HJ", "address : " + data);
						// The value is ISO 6709 text such as "+12.3456-065.4321/", and the two
						// groups take the signed latitude and longitude. A null value throws
						// inside the matcher and is caught, so the result is false.
						Matcher matcher = Pattern.compile("([+-]?\\d+\\.?\\d+)([+-]?\\d+\\.?\\d+)").matcher(data);
						if (!matcher.find())
							return;
						String address = getAddress(Double.parseDouble(matcher.group(1)), Double.parseDouble(matcher.group(2)));
						if (address == null)
						    return;
						mInfo = address;
						mTitle = getString(R.string.album_info_gps);
						break;
					default :
						break;
				}
				mIsLoadData = true;
			} catch (Exception e) {
			}
	    }

	    private void loadData(ExifInterface exif, String key) {

			String data = null;
			try {
				switch (key) {
					case ExifInterface.TAG_DATETIME :
						data = exif.getAttribute(key);
						if (data == null)
							return;

						mInfo = data;
						mTitle = getString(R.string.album_info_date);
						break;
					case ExifInterface.TAG_IMAGE_WIDTH :
						// A default of 0 marks a missing tag, and either one missing drops the
						// row.
						int width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
						int height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
						if (width == 0 || height == 0)
							return;

						mTitle = getString(R.string.album_info_resolution);
						mInfo = width + "X" + height;
						break;
					case ExifInterface.TAG_ORIENTATION :
						// A missing tag counts as normal. Any value other than the three
						// rotations, including the mirrored ones, is shown as 0.
						int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						int orient_degree = 0;
						if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
							orient_degree = 90;
						} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
							orient_degree = 180;
						} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
							orient_degree = 270;
						}
						mTitle = getString(R.string.album_info_rotate);
						mInfo = orient_degree + "";

						break;
					case ExifInterface.TAG_MAKE :
						data = exif.getAttribute(key);
						if (data == null)
							return;

						mInfo = data;
						mTitle = getString(R.string.album_info_creator);
						break;
					case ExifInterface.TAG_MODEL :
						data = exif.getAttribute(key);
						if (data == null)
							return;

						mInfo = data;
						mTitle = getString(R.string.album_info_model);
						break;
					case ExifInterface.TAG_FOCAL_LENGTH :
						float result;
						String temp = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);

						// Focal length is an EXIF rational. Example: "4200/1000" gives 4.2 and the
						// text "4.2mm". Without a slash no row is added.
						if (temp != null && temp.contains("/")) {

	                        String[] parts = temp.split("/");
	                        result = (float)(Integer.parseInt(parts[0]))/(float)(Integer.parseInt(parts[1]));
                    		data = "" + result;
                        } else {

	                        return;
                        }

						mInfo = data + "mm";
						mTitle = getString(R.string.album_info_focal);
						break;
					case ExifInterface.TAG_WHITE_BALANCE :
						data = exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE);
						if (data == null) {
							return;
						} else {
							// EXIF white balance "0" means auto; every other value is shown as
							// manual.
							if (data.equalsIgnoreCase("0")) {

								mInfo = getString(R.string.album_whitebalance_auto);
							} else {

								mInfo = getString(R.string.album_whitebalance_manual);
							}
						}
						mTitle = getString(R.string.album_info_wb);
						break;
					case ExifInterface.TAG_F_NUMBER :
						data = exif.getAttribute(key);
						if (data == null)
							return;

						mInfo = data;
						mTitle = getString(R.string.album_info_diaph);
						break;
					case ExifInterface.TAG_EXPOSURE_TIME :
						data = exif.getAttribute(key);
						if (data == null)
							return;

						mInfo = data;
						mTitle = getString(R.string.album_info_exposure);
						break;
					case ExifInterface.TAG_GPS_LATITUDE :
						String latitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
						String longitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
						if (latitude == null || longitude == null) {
							return;
						} else {
							// convertToDegree turns the EXIF degree/minute/second text into
							// decimal degrees; the hemisphere refs give the sign (S and W negative).
							float lat = LocationService.convertToDegree(latitude).floatValue();
							float lng = LocationService.convertToDegree(longitude).floatValue();
							if ("S".equals(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF))) lat = -lat;
							if ("W".equals(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF))) lng = -lng;
							String addr = getAddress(lat, lng);
							mInfo = addr;
							mTitle = getString(R.string.album_info_gps);
						}
						break;
					case ExifInterface.TAG_ISO :
						data = exif.getAttribute(key);
						if (data == null)
							return;

						mInfo = data;
						mTitle = getString(R.string.album_info_iso);
						break;
					default :
						break;
				}

				mIsLoadData = true;
			} catch (Exception e) {
			}
	    }

		private String getAddress(double lat, double lng) {
		    // The address text comes in the device's default locale.
		    Geocoder geoCoder = new Geocoder(getContext(), Locale.getDefault());
	        List<Address> addr;
	        String full = null;
	        String city = null;
	        String county = null;
	        String country = null;
	        String postCode = null;
	        String detail = null;

	        try {
	            // Asks for at most one match. An IOException yields null, and callers then return
	            // without a row.
	            addr = geoCoder.getFromLocation(lat, lng, 1);
	        } catch (IOException io) {
	            return null;
	        }
	        // An empty result list throws here; the calling loadData catches it, so no row is
	        // added.
	        full = addr.get(0).getAddressLine(0);
	        city = addr.get(0).getLocality();
	        county = addr.get(0).getAdminArea();
	        country = addr.get(0).getCountryName();
	        postCode = addr.get(0).getPostalCode();
	        detail = addr.get(0).getFeatureName();
	        // Only the first address line of the first match is returned.
	        return full;
	    }

		public void clear() {

	    	mTitle = null;
	    	mInfo = null;
	    }
	}

	/**
	 * Returns true only when a row was appended; loadInfoData uses this to decide whether to query
	 * MediaStore for a video's location.
	 */
	private boolean addInfo(FileInfo info) {

		if (info != null && info.isLoadData()) {

			addInfo(info.getTitle(), info.getInfo());

			info.clear();

			return true;
		}

		return false;
	}

    private void addInfo(String title, String info) {

		View ly_info_item = getLayoutInflater().inflate(R.layout.custom_dialog_info_item, null, false);

		View ly_info = ly_info_item.findViewById(R.id.ly_info);
		TextView tv_info_title = (TextView) ly_info.findViewById(R.id.tv_info_title);
		TextView tv_info = (TextView) ly_info.findViewById(R.id.tv_info);

		tv_info_title.setText(title);
		tv_info.setText(info);

		mDisHelper.applyTextStyle(FontHelper.getFont(getContext()), R.dimen.dialog_photo_info_name, new TextView[] {tv_info_title, tv_info});


		// Rows are dropped if the wrapper was not found.
		if (ly_dialog_content_wrapper != null) {

			ly_dialog_content_wrapper.addView(ly_info_item);
		}
	}

	@Override
	protected void onInitLayout() {

		btn_posi = findViewById(R.id.btn_posi);
		if (btn_posi != null) {

			btn_posi.setOnClickListener(this);
		}

		// This lookup must happen before loadInfoData runs, because every addInfo call appends
		// into this wrapper.
		ly_dialog_content_wrapper = (LinearLayout) ly_dialog.findViewById(R.id.ly_dialog_content_wrapper);

		tv_title = (TextView) ly_dialog_content_wrapper.findViewById(R.id.tv_title);

		loadInfoData();
	}

	@Override
	protected void resizeLayout() {

		if (getContext() != null) {
			// Sizes the dummy_softkey spacer to the navigation bar height.
			DisplayHelper.setHeight(mDisHelper.getNavigationBarHeight(), findViewById(R.id.dummy_softkey));
		}

		mDisHelper.applyTextStyle(FontHelper.getFont(getContext()), R.dimen.dialog_photo_info_title, new TextView[] {tv_title});

		if (btn_posi != null) {
			if (btn_posi instanceof TextView) {

				mDisHelper.applyTextStyle(FontHelper.getFont(getContext()), R.dimen.dialog_photo_info_title, new TextView[] { (TextView) btn_posi });
			}
		}

		// On custom-ratio displays, the wrapper's side and top margins and the title's bottom
		// margin use one shared dimension, and the button height is set from toPixel(80).
		if (mDisHelper.isCustomRatio()) {
			ViewGroup.MarginLayoutParams params;

			params = (ViewGroup.MarginLayoutParams) ly_dialog_content_wrapper.getLayoutParams();
			params.leftMargin = params.rightMargin = params.topMargin = (int)mDisHelper.getDimension(R.dimen.custom_dialog_user_input_wrapper_padding_lrt);
			ly_dialog_content_wrapper.setLayoutParams(params);

			params = (ViewGroup.MarginLayoutParams) tv_title.getLayoutParams();
			params.bottomMargin = (int)mDisHelper.getDimension(R.dimen.custom_dialog_user_input_wrapper_padding_lrt);
			tv_title.setLayoutParams(params);

			params = (ViewGroup.MarginLayoutParams) btn_posi.getLayoutParams();
			params.height = mDisHelper.toPixel(80);
			btn_posi.setLayoutParams(params);
		}
	}

	private void loadInfoData() {

		ExifInterface exif = null;
		MediaMetadataRetriever metaRetriever = null;
		try {

			// Any failure leaves exif null, and each later EXIF lookup then fails inside FileInfo
			// without adding a row.
			exif = new ExifInterface(mPath);
		} catch (Exception e) {

		}

		if (mPath == null || exif == null) {

			dismiss();
		}

		try {

			if (mIsVideo) {

				metaRetriever = new MediaMetadataRetriever();
				// If the retriever cannot open the file it is set to null, and the EXIF width and
				// orientation branch is used instead.
				metaRetriever.setDataSource(mPath);
			}
		} catch (Exception e) {

			metaRetriever = null;
		}

		// The call order below is the order of the rows on screen, because addInfo appends each
		// row at the end.
		addTitleAndMime();
		addFileSize();
		checkAndAddInfo(exif, ExifInterface.TAG_DATETIME);
		if (mIsVideo && metaRetriever != null) {

			checkAndAddInfo(metaRetriever, MediaMetadataRetriever.METADATA_KEY_DURATION);
			checkAndAddInfo(metaRetriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			checkAndAddInfo(metaRetriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

		} else {

			checkAndAddInfo(exif, ExifInterface.TAG_IMAGE_WIDTH); //EXIF에서 인식 오류
			checkAndAddInfo(exif, ExifInterface.TAG_ORIENTATION); //EXIF에서 인식 오류
		}
		checkAndAddInfo(exif, ExifInterface.TAG_MAKE);
		checkAndAddInfo(exif, ExifInterface.TAG_MODEL);

		checkAndAddInfo(exif, ExifInterface.TAG_FOCAL_LENGTH);
		checkAndAddInfo(exif, ExifInterface.TAG_WHITE_BALANCE);
		checkAndAddInfo(exif, ExifInterface.TAG_F_NUMBER);
		checkAndAddInfo(exif, ExifInterface.TAG_EXPOSURE_TIME);

		Cursor cursor = null;
		if (mIsVideo) {
			// The container's own location is tried first. A null retriever or missing value gives
			// false, and then MediaStore is queried by path.
			if (!checkAndAddInfo(metaRetriever, MediaMetadataRetriever.METADATA_KEY_LOCATION)) {
				String[] projection = { VideoColumns.LATITUDE, VideoColumns.LONGITUDE };
				// projection 배열에 LATITUDE, LONGITUDE 로 지정해주면 아래 결과 cursor 는 아래와 같은 데이터셋을 가지게 됩니다.
				// | LATITUDE | LONGITUDE |
				cursor = getContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, "_data=?", new String[] { mPath }, null);
				//MediaStore.Video.Media.EXTERNAL_CONTENT_URI 이부분에서 동영상의 url 을 가져옵니다.
				checkAndAddInfo(cursor, VideoColumns.LATITUDE);
				// The query may return null, so the cursor is closed only when one was obtained.
				if (cursor != null) cursor.close();
			}
		} else {

			checkAndAddInfo(exif, ExifInterface.TAG_GPS_LATITUDE);
		}
		checkAndAddInfo(exif, ExifInterface.TAG_ISO);
		// The full path is appended last, with no check.
		addInfo(getString(R.string.album_info_path), mPath);
	}

    private void addFileSize() {

        try {

	        File file = new File(mPath);
	        // get length return 0 if file not found

	        String fileSize = getFileSize(file.length());
	        // File.length gives 0 for a missing file, so getFileSize returns "0" and a "0" row
	        // still appears.
	        if (!fileSize.isEmpty()) {

		        addInfo(getString(R.string.album_info_size), fileSize);
	        }
        } catch (Exception e) {

        }
    }

    public String getFileSize(long length) {

        if (length <= 0)
            return "0";
        final String[] units = new String[]{"Byte", "kB", "MB", "GB", "TB"};
        // Picks the 1024-based unit from the logarithm. Example: 1536 gives log ratio 1.06, so the
        // group is 1, the value is 1.5 and the text is "1.5 kB".
        int digitGroups = (int) (Math.log10(length) / Math.log10(1024));
        return new DecimalFormat("#,##0.##").format(length / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

	private void addTitleAndMime() {

	    try {

		    // Example: "/dir/IMG_01.jpg" gives name "IMG_01" and type "jpeg". A name without a dot
		    // makes substring throw, which is caught, so neither row is added.
		    String file_name_with_extension = mPath.substring(mPath.lastIndexOf("/") + 1);
		    String file_name = file_name_with_extension.substring(0, file_name_with_extension.lastIndexOf("."));
		    String mime = file_name_with_extension.substring(file_name_with_extension.lastIndexOf(".") + 1);
		    // Only the lowercase "jpg" is rewritten; "JPG" is shown unchanged.
		    mime = mime.replace("jpg", "jpeg");
		    if (!file_name.isEmpty()) {

			    addInfo(getString(R.string.album_info_name), file_name);
		    }
		    if (mime != null && !mime.isEmpty()) {

			    addInfo(getString(R.string.album_info_mime), mime);
		    }
	    } catch (Exception e) {

	    }
    }

	/**
	 * Each overload wraps one key in a FileInfo and reports whether a row was added.
	 */
	private boolean checkAndAddInfo(Cursor cursor, String key) {

  		return addInfo(new FileInfo(cursor, key));
  	}

  	private boolean checkAndAddInfo(MediaMetadataRetriever metaRetriever, int key) {

  		return addInfo(new FileInfo(metaRetriever, key));
  	}

  	private boolean checkAndAddInfo(ExifInterface exif, String key) {

  		return addInfo(new FileInfo(exif, key));
  	}

	@Override
	protected int getChideLayoutRes() {

		// Supplies the child layout that the base dialog inflates into its frame.
		return R.layout.custom_dialog_info;
	}
}
