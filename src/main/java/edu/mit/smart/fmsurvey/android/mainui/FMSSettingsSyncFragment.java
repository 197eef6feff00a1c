/*
 * Lets the user choose which network sync may use: Wi-Fi only, mobile data only, or both. Each of
 * the three rows has a click listener that writes its choice through
 * ApplicationController.setSyncType and then shows that row's checkmark image while hiding the
 * other two. When the view is built, the stored type is read back and the same marks are set, so
 * the screen shows the saved choice before any tap.
 */
package edu.mit.smart.fmsurvey.android.mainui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.main.ApplicationController;

public class FMSSettingsSyncFragment extends Fragment {

    /**
     * Application context set in onCreateView; the click listeners use it for every read and write
     * of the stored sync type.
     */
    Context          context;
    ViewGroup        fragment_container;

	/**
	 * Tappable rows; each row's listener stores its own sync type and moves the checkmark to that
	 * row.
	 */
	RelativeLayout layout_wifi,
			layout_mobile_data,
			layout_wifi_and_mobile_data;

	static final int SELECTED_WIFI = 0;
	static final int SELECTED_MOBILE_DATA = 1;
	static final int SELECTED_WIFI_AND_MOBILE_DATA = 2;

	public static String selectedOption;

	TextView textViewWiFi,
			 textViewMobileData,
			 textViewWiFiAndMobileData,
			 textViewSyncInfo;

	/**
	 * Checkmark images, one per row. The listeners and the initial setup hide the other two with
	 * INVISIBLE rather than GONE, so they keep their space and the rows do not shift.
	 */
	ImageView imageView_wifi, imageView_mobile_data, imageView_wifi_and_mobile_data;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        fragment_container = container;

        View view = inflater.inflate(R.layout.settings_sync_fragment, container, false);

        // The application context outlives this fragment's activity, so the listeners can hold it
        // without keeping the activity alive.
        context = getActivity().getApplicationContext();

		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/VanCondensedRegular.otf");

		textViewWiFi = (TextView) view.findViewById(R.id.textViewWiFi);
		textViewWiFi.setTypeface(font);

		textViewMobileData = (TextView) view.findViewById(R.id.textViewMobileData);
		textViewMobileData.setTypeface(font);

		textViewWiFiAndMobileData = (TextView) view.findViewById(R.id.textViewWiFIAndMobileData);
		textViewWiFiAndMobileData.setTypeface(font);

		textViewSyncInfo = (TextView) view.findViewById(R.id.textViewSyncInfo);
		textViewSyncInfo.setTypeface(font);

		imageView_wifi = (ImageView) view.findViewById(R.id.imageViewWiFi);
		imageView_mobile_data = (ImageView) view.findViewById(R.id.imageViewDataMobileData);
		imageView_wifi_and_mobile_data = (ImageView) view.findViewById(R.id.imageViewWifiAndMobileData);


		layout_wifi = (RelativeLayout) view.findViewById(R.id.layout_wifi);
		layout_wifi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checking if the option is set to WiFi, then do not call the setSyncType method
				if(! ApplicationController.isSyncType(context, ApplicationController.SYNC_WIFI)){
					// This runs only when the stored type differs, so tapping the row that is
					// already selected writes nothing and leaves the marks unchanged.
					ApplicationController.setSyncType(context, ApplicationController.SYNC_WIFI);
					imageView_wifi.setVisibility(View.VISIBLE);
					imageView_mobile_data.setVisibility(View.INVISIBLE);
					imageView_wifi_and_mobile_data.setVisibility(View.INVISIBLE);
				}
			}
		});

		layout_mobile_data = (RelativeLayout) view.findViewById(R.id.layout_mobile_data);
		layout_mobile_data.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checking if the option is set to Mobile Data, then do not call the setSyncType method
				if(! ApplicationController.isSyncType(context, ApplicationController.SYNC_MOBILE_DATA)){
					ApplicationController.setSyncType(context, ApplicationController.SYNC_MOBILE_DATA);
					imageView_wifi.setVisibility(View.INVISIBLE);
					imageView_mobile_data.setVisibility(View.VISIBLE);
					imageView_wifi_and_mobile_data.setVisibility(View.INVISIBLE);
				}
			}
		});

		layout_wifi_and_mobile_data = (RelativeLayout) view.findViewById(R.id.layout_wifi_and_mobile_data);
		layout_wifi_and_mobile_data.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checking if the option is set to WiFi and Mobile Data, then do not call the setSyncType method
				if(! ApplicationController.isSyncType(context, ApplicationController.SYNC_WIFI_AND_MOBILE_DATA)){
					ApplicationController.setSyncType(context, ApplicationController.SYNC_WIFI_AND_MOBILE_DATA);
					imageView_wifi.setVisibility(View.INVISIBLE);
					imageView_mobile_data.setVisibility(View.INVISIBLE);
					imageView_wifi_and_mobile_data.setVisibility(View.VISIBLE);
				}
			}
		});

		// The initial marks follow the stored type. If the stored type matches none of the three,
		// every image keeps the visibility set in the layout file.
		if(ApplicationController.isSyncType(context, ApplicationController.SYNC_WIFI_AND_MOBILE_DATA)){
			imageView_wifi.setVisibility(View.INVISIBLE);
			imageView_mobile_data.setVisibility(View.INVISIBLE);
			imageView_wifi_and_mobile_data.setVisibility(View.VISIBLE);
		} else if(ApplicationController.isSyncType(context, ApplicationController.SYNC_WIFI)) {
			imageView_wifi.setVisibility(View.VISIBLE);
			imageView_mobile_data.setVisibility(View.INVISIBLE);
			imageView_wifi_and_mobile_data.setVisibility(View.INVISIBLE);
		} else if(ApplicationController.isSyncType(context, ApplicationController.SYNC_MOBILE_DATA)) {
			imageView_wifi.setVisibility(View.INVISIBLE);
			imageView_mobile_data.setVisibility(View.VISIBLE);
			imageView_wifi_and_mobile_data.setVisibility(View.INVISIBLE);
		}

        return view;
    }

}
