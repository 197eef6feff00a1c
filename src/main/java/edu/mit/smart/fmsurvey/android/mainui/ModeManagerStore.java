/*
 * Keeps the list of travel modes in memory as a process-wide singleton and saves it as a JSON
 * array in the default shared preferences under "ModeBank". The first call to get builds the list
 * from that JSON, or seeds seven default modes and saves them when nothing is stored. Callers
 * change the Mode objects from retrieveModeBank directly, so persistModeBank must be called
 * afterwards to save the change; the two reset methods save on their own.
 */
package edu.mit.smart.fmsurvey.android.mainui;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ModeManagerStore {

	private static ModeManagerStore sModeManagerStore;

	private static final String MODE_BANK = "ModeBank";

	private Gson mGson;

	/** Singleton Design Pattern */
	public static ModeManagerStore get(Context context)
	{
		// Later calls ignore their context and return the same instance.
		if (sModeManagerStore == null) {
			sModeManagerStore = new ModeManagerStore(context);
		}
		return sModeManagerStore;
	}

	private Context mContext;

	@SerializedName("mode_bank")
	private List<Mode> mModeBank;

	private ModeManagerStore(Context appContext) {
		mContext = appContext.getApplicationContext();

		GsonBuilder builder = new GsonBuilder();
		mGson = builder.create();

		String modeBankJson = PreferenceManager.getDefaultSharedPreferences(mContext).getString(MODE_BANK, null);

		if (modeBankJson != null) {
			synchronized (this) {
				Mode[] modeArray = mGson.fromJson(modeBankJson, Mode[].class);

				// The list is copied into an ArrayList because Arrays.asList is fixed-size, so
				// modes could not otherwise be added or removed later.
				mModeBank = new ArrayList<>(Arrays.asList(modeArray));
			}

		} else {
			initialiseModeBank();
		}
	}

	private void initialiseModeBank() {
		mModeBank = new ArrayList<Mode>();

		mModeBank.add(new Mode("Car Mode"));
		mModeBank.add(new Mode("Foot Mode"));
		mModeBank.add(new Mode("Bus Mode"));
		mModeBank.add(new Mode("Train Mode"));
		mModeBank.add(new Mode("Stop Mode"));
		mModeBank.add(new Mode("Cycle Mode"));
		mModeBank.add(new Mode("MotorCycle Mode"));

		persistModeBank();
	}

	/**
	 * @return true if all modes are disabled, meaning all checkboxes are unchecked.
	 */
	public boolean enableAllCheckBoxsByDefaultIfNoModesCurrentlySelected() {
		// This only reports: it returns true when no mode is enabled, including for an empty list,
		// and changes no flags.
		boolean allModesWereDisabled = true;

		for (Mode mode : mModeBank) {
			if (mode.isEnabled()) {
				allModesWereDisabled = false;
				break;
			}
		}

		return allModesWereDisabled;
	}

	public void resetAllModes() {
		for (Mode mode : mModeBank) {
			mode.setStartTime(0L);
			mode.setEndTime(0L);
			mode.setDiscard(false);
		}
		persistModeBank();
	}

	public void resetCheckMarksForAllModes() {
		for (Mode mode : mModeBank) {
			mode.setIsEnabled(false);
		}
		persistModeBank();
	}

	public List<Mode> retrieveModeBank() {
		return mModeBank;
	}

	public void persistModeBank() {
		String modeBankJson = mGson.toJson(mModeBank);
		// commit writes synchronously on the calling thread.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(MODE_BANK, modeBankJson).commit();
	}

}
