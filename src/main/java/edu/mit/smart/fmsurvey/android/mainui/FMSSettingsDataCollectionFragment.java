package edu.mit.smart.fmsurvey.android.mainui;

/**
 * The data collection settings: the ground-truth mode list of FMSGroundTruthFragment.
 */
public class FMSSettingsDataCollectionFragment extends FMSGroundTruthFragment {
}
