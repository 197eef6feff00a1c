package edu.mit.smart.fmsurvey.android.mainui;

import android.support.v4.app.Fragment;

/**
 * Adds no view of its own; the default onCreateView returns null.
 */
public class FMSSettingsDataCollectionFragment extends Fragment {
}
