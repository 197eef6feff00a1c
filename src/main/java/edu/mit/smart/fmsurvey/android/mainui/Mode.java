/*
 * Plain data holder for one travel mode. Gson maps it to JSON using the keys in the SerializedName
 * annotations, and ModeManagerStore saves lists of it.
 */
package edu.mit.smart.fmsurvey.android.mainui;

import com.google.gson.annotations.SerializedName;

public class Mode {

	@SerializedName("mode_title")
	private String mModeTitle;

	@SerializedName("mode_discard")
	private boolean mDiscard;

	@SerializedName("mode_enabled")
	private boolean mIsEnabled;

	/**
	 * resetAllModes in ModeManagerStore writes 0 to both the start and end times.
	 */
	@SerializedName("mode_start_time")
	private long mStartTime;

	@SerializedName("mode_end_time")
	private long mEndTime;

	/**
	 * Only the title is set here; the flags start false and both times start at 0.
	 */
	public Mode(String modeTitle) {
		mModeTitle = modeTitle;
	}

	public String getModeTitle() {
		return mModeTitle;
	}

	public void setModeTitle(String modeTitle) {
		mModeTitle = modeTitle;
	}

	public boolean isDiscard() {
		return mDiscard;
	}

	public void setDiscard(boolean discard) {
		mDiscard = discard;
	}

	public boolean isEnabled() {
		return mIsEnabled;
	}

	public void setIsEnabled(boolean isEnabled) {
		mIsEnabled = isEnabled;
	}

	public long getStartTime() {
		return mStartTime;
	}

	public void setStartTime(long startTime) {
		mStartTime = startTime;
	}

	public long getEndTime() {
		return mEndTime;
	}

	public void setEndTime(long endTime) {
		mEndTime = endTime;
	}
}
