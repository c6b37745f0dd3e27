/*
 * Groups many small value types whose fields are set only by their constructors and read through
 * getters. No nested class has a setter or any other logic, so each value stays fixed once built.
 * Objects they point to, such as lists, bitmaps and messages, can still change. The empty classes
 * carry no fields, so only their type tells them apart. Types with package-private constructors,
 * and the package-private classes, can only be created from code in the camera package.
 */
package com.cysavan.android.gpulumera.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;

import com.elvaren.android.engine.filter.AdjustShader;
import com.cysavan.android.gpulumera.e.DetectResult;
import com.cysavan.android.gpulumera.filter.FilterItem;

import java.util.ArrayList;

public class CameraData {
	/**
	 * Pairs a capture mode with an active flag; the package-private constructor keeps creation
	 * inside the camera package.
	 */
	public static class SessionState {
		private final CaptureMode session;
		private final boolean active;

		SessionState(CaptureMode session, boolean active) {
			this.session = session;
			this.active = active;
		}

		public CaptureMode getSession() {
			return session;
		}

		public boolean getActive() {
			return active;
		}
	}

	public static class CodeHolder {
		private final int code;

		public CodeHolder(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	public static class BitmapHolder {
		private final Bitmap bitmap;

		public BitmapHolder(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
	}

	/**
	 * Keeps the Message reference exactly as given, so anything that later reuses or recycles that
	 * Message changes what getMessage returns.
	 */
	public static class MessageHolder {
		private Message message;

		public MessageHolder(Message message) {
			this.message = message;
		}

		public Message getMessage() {
			return message;
		}
	}

	public static class PayloadHolder {
		private final int value;

		public PayloadHolder(int value) {
			this.value = value;
		}
	}

	public static class HdrHolder {
		private final boolean hdr;

		public HdrHolder(boolean hdr) {
			this.hdr = hdr;
		}

		public boolean getHdr() {
			return hdr;
		}
	}

	public static class TimeHolder {
		private final int time;

		public TimeHolder(int time) {
			this.time = time;
		}

		public int getTime() {
			return time;
		}
	}

	public static class ConfigHolder {
		private final CameraConfig config;

		public ConfigHolder(CameraConfig config) {
			this.config = config;
		}

		public CameraConfig getConfig() {
			return config;
		}
	}

	public static class ActiveHolder {
		private final boolean active;

		public ActiveHolder(boolean active) {
			this.active = active;
		}

		public boolean getActive() {
			return active;
		}
	}

	public static class LevelHolder {
		private int level;

		public LevelHolder(int level) {
			this.level = level;
		}

		public int getLevel() {
			return level;
		}
	}

	/**
	 * The empty types from here on carry no data; a receiver can tell them apart only by their
	 * class.
	 */
	public static class ChangeEvent {
	}

	public static class FocusEvent {
	}

	public static class StartEvent {
	}

	public static class StopEvent {
	}

	public static class ImportEvent {
	}

	public static class ExportEvent {
	}

	public static class ResumeEvent {
	}

	public static class ErrorEvent {
	}

	public static class ScanEvent {
	}

	public static class DismissEvent {
	}

	public static class PreviewEvent {
	}

	/**
	 * Package-private, unlike its neighbours, so only camera-package code can refer to it.
	 */
	static class RecordEvent {
	}

	public static class SaveEvent {
	}

	public static class CancelEvent {
	}

	/**
	 * The constructor is package-private, so only camera-package code can build one, while
	 * getLocked is public.
	 */
	public static class LockHolder {
		private final boolean locked;

		LockHolder(boolean locked) {
			this.locked = locked;
		}

		public boolean getLocked() {
			return locked;
		}
	}

	public static class ReadyHolder {
		private final boolean ready;

		ReadyHolder(boolean ready) {
			this.ready = ready;
		}
	}

	/**
	 * Package-private like RecordEvent.
	 */
	static class ShutterEvent {
	}

	public static class EnabledHolder {
		private final boolean enabled;

		public EnabledHolder(boolean enabled) {
			this.enabled = enabled;
		}

		public boolean getEnabled() {
			return enabled;
		}
	}

	public static class VisibleHolder {
		private final boolean visible;

		public VisibleHolder(boolean visible) {
			this.visible = visible;
		}

		public boolean getVisible() {
			return visible;
		}
	}

	public static class CountFlag {
		private final int count;
		private final boolean enabled;

		public CountFlag(int count, boolean enabled) {
			this.count = count;
			this.enabled = enabled;
		}

		public boolean getCount() {
			return enabled;
		}
	}

	public static class FlagHolder {
		private boolean flag;

		public boolean getFlag() {
			return flag;
		}
	}

	public static class RatioHolder {
		private PictureRatio ratio;

		public RatioHolder(PictureRatio ratio) {
			this.ratio = ratio;
		}

		public PictureRatio getRatio() {
			return ratio;
		}
	}

	public static class SizeHolder {
		private final int size;

		public SizeHolder(int size) {
			this.size = size;
		}

		public int getSize() {
			return size;
		}

	}

	/**
	 * The constructor takes resultCode before requestCode, the reverse of the order
	 * Activity.onActivityResult passes them, so map arguments by name.
	 */
	public static class ActivityResult {
		private int resultCode;
		private int requestCode;
		private Intent data;

		public ActivityResult(int resultCode, int requestCode, Intent data) {
			this.resultCode = resultCode;
			this.requestCode = requestCode;
			this.data = data;
		}

		public int getResultCode() {
			return resultCode;
		}

		public int getRequestCode() {
			return requestCode;
		}

		public Intent getData() {
			return data;
		}
	}

	public static class PositionHolder {
		private int position;

		public PositionHolder(int position) {
			this.position = position;
		}

		public int getPosition() {
			return position;
		}
	}

	public static class IntHolder {
		/**
		 * Package-private rather than private, so camera-package code can read value without the
		 * getter.
		 */
		final int value;

		public IntHolder(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Stores the orientation exactly as given; nothing here limits it to particular degree values.
	 */
	public static class OrientationHolder {
		private final int orientation;

		public OrientationHolder(int orientation) {
			this.orientation = orientation;
		}

		public int getOrientation() {
			return orientation;
		}
	}

	public static class ToggleHolder {
		private final boolean toggled;

		public ToggleHolder(boolean toggled) {
			this.toggled = toggled;
		}

		public boolean getToggled() {
			return toggled;
		}
	}

	public static class NamedSelection {
		private String name;
		private boolean selected;

		public NamedSelection(String name, boolean selected) {
			this.name = name;
			this.selected = selected;
		}

		public String getName() {
			return name;
		}

		public boolean getSelected() {
			return selected;
		}
	}

	/**
	 * Bundles a mode number, an enabled flag and a picture ratio; mode is stored with no range
	 * check.
	 */
	public static class ModeConfig {
		private final int mode;
		private final boolean enabled;
		private final PictureRatio ratio;

		public ModeConfig(int mode, boolean enabled, PictureRatio ratio) {
			this.mode = mode;
			this.enabled = enabled;
			this.ratio = ratio;
		}

		public PictureRatio getRatio() {
			return ratio;
		}

		public int getMode() {
			return mode;
		}

		public boolean getEnabled() {
			return enabled;
		}

	}

	/**
	 * Both lists are stored and returned by reference without copying, so a caller that edits
	 * getNames or getPaths changes them for every user of this result.
	 */
	public static class SaveResult {
		private final int position;
		private final ArrayList<String> names;
		private final ArrayList<String> paths;
		private final boolean saved;

		public SaveResult(int position, ArrayList<String> names, ArrayList<String> paths, boolean saved) {
			this.position = position;
			this.names = names;
			this.paths = paths;
			this.saved = saved;
		}

		public int getPosition() {
			return position;
		}

		public ArrayList<String> getNames() {
			return names;
		}

		public ArrayList<String> getPaths() {
			return paths;
		}

		public boolean getSaved() {
			return saved;
		}
	}

	/**
	 * Links a picture ratio with a DetectResult; its package-private constructor keeps creation
	 * inside the camera package.
	 */
	public static class EffectBinding {
		private PictureRatio ratio;
		private DetectResult effect;

		EffectBinding(PictureRatio ratio, DetectResult effect) {
			this.ratio = ratio;
			this.effect = effect;
		}

		public PictureRatio getRatio() {
			return ratio;
		}

		public DetectResult getEffect() {
			return effect;
		}

	}

	/**
	 * The tile index of a collage shot, its step and the tile count.
	 */
	public static class StepInfo {
		private final FocusStep step;
		private final int index;
		private final int count;

		public StepInfo(FocusStep step, int index, int count) {
			this.step = step;
			this.index = index;
			this.count = count;
		}

		public FocusStep getStep() {
			return step;
		}

		/**
		 * Returns the index passed as the second constructor argument, under the name position.
		 */
		public int getPosition() {
			return index;
		}

		public int getCount() {
			return count;
		}
	}

	/**
	 * Another field-less marker, public like most of the event classes.
	 */
	public static class SwitchEvent {
	}

	public static class FlashState {
		private final FlashMode flashMode;
		private final boolean enabled;

		public FlashState(FlashMode flashMode, boolean enabled) {
			this.flashMode = flashMode;
			this.enabled = enabled;
		}

		public FlashMode getFlashMode() {
			return flashMode;
		}

		public boolean getEnabled() {
			return enabled;
		}
	}

	/**
	 * Adds a locked flag to the same flash mode and enabled pair as FlashState; both take the mode
	 * as the first constructor argument.
	 */
	public static class FlashLockState {
		private final boolean enabled;
		private final FlashMode flashMode;
		private final boolean locked;

		public FlashLockState(FlashMode flashMode, boolean enabled, boolean locked) {
			this.enabled = enabled;
			this.flashMode = flashMode;
			this.locked = locked;
		}

		public boolean getEnabled() {
			return enabled;
		}

		public boolean getLocked() {
			return locked;
		}

		public FlashMode getFlashMode() {
			return flashMode;
		}
	}

	/**
	 * Holds one page's shader, its filter item, its index and an enabled flag, all set once by the
	 * constructor.
	 */
	public static class PageState {
		private AdjustShader page;
		private FilterItem filter;
		private int index;
		private boolean enabled;

		public PageState(AdjustShader page, FilterItem filter, int index, boolean enabled) {
			this.page = page;
			this.filter = filter;
			this.index = index;
			this.enabled = enabled;
		}

		public AdjustShader getPage() {
			return page;
		}

		public FilterItem getFilter() {
			return filter;
		}

		public int getIndex() {
			return index;
		}

		public boolean getEnabled() {
			return enabled;
		}
	}

	/**
	 * Each constructor leaves one field at its default: the two-Uri form keeps flag false, and the
	 * Uri-and-flag form leaves fallbackUri null.
	 */
	public static class UriPair {
		private boolean flag = false;
		private Uri uri;
		private Uri fallbackUri;

		public UriPair(Uri uri, Uri fallbackUri) {
			this.uri = uri;
			this.fallbackUri = fallbackUri;
		}

		public UriPair(Uri uri, boolean flag) {
			this.uri = uri;
			this.flag = flag;
		}

		public boolean getFlag() {
			return flag;
		}

		public Uri getUri() {
			return uri;
		}
	}

	/**
	 * No check is made that index lies below count or that either value is non-negative.
	 */
	public static class IndexCount {
		private final int index;
		private final int count;

		public IndexCount(int index, int count) {
			this.index = index;
			this.count = count;
		}

		public int getIndex() {
			return index;
		}

		public int getCount() {
			return count;
		}
	}

	/**
	 * Holds one shader reference, the same type that PageState carries as its page.
	 */
	public static class PageHolder {
		private AdjustShader page;

		public PageHolder(AdjustShader page) {
			this.page = page;
		}

		public AdjustShader getPage() {
			return page;
		}
	}

	/**
	 * Three ints set once by a package-private constructor, read through getSecond and getThird.
	 */
	public static class TripleInt {
		private int first;
		private int second;
		private int third;

		TripleInt(int first, int second, int third) {
			this.first = first;
			this.second = second;
			this.third = third;
		}

		public int getSecond() {
			return second;
		}

		public int getThird() {
			return third;
		}
	}
}
