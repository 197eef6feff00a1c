package edu.mit.smart.fmsurvey.android.mainui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import edu.mit.smart.fmsurvey.android.R;
import edu.mit.smart.fmsurvey.android.db.LocationHelper;
import edu.mit.smart.fmsurvey.android.utilities.UTCTime;
import edu.mit.smart.fmsurvey.android.utilities.icongenerator.IconGenerator;

import java.util.Date;
import java.util.List;

/**
 * Shows today's location trace on a map as a start marker, a red line and an end marker. All of it
 * is read from the local location store.
 */
public class FMSTodayViewFragment extends Fragment implements OnMapReadyCallback {

	private GoogleMap mMap;

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		mMap.getUiSettings().setZoomControlsEnabled(false);
		mMap.setMyLocationEnabled(true);
		// The map may become ready before or after onStart. populateMap draws nothing while mMap
		// is null, so calling it from both places lets whichever comes last draw the trace.
		populateMap();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		//the view uses the fmsdayview_fragment_onlymap layout resource file
		View view = inflater.inflate(R.layout.fmsdayview_fragment_onlymap, container, false);
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/VanCondensedRegular.otf");
		TextView textViewTodaysTraceTitle = (TextView) view.findViewById(R.id.textViewTTraceTitle);
		textViewTodaysTraceTitle.setTypeface(font);
		/**
		 * Getting the support map fragment from the layout resource file and set the onMapReady
		 * listener. The OnMapReadyCallback will be notified when the map is loaded
		 * and has registered the callback
		 */
		SupportMapFragment mapFrag =
				(SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapToday);
		mapFrag.getMapAsync(this);

		return view;
	}

	/**
	 * When the fragment starts the population of the map is called
	 */
	@Override
	public void onStart() {
		super.onStart();

		populateMap();
	}

	/**
	 * Calls the AsyncTask class to asynchronously load the location points from the db
	 * For the start and end time, it takes the start of the current day and the end of the
	 * current hour and passes them to the AsyncTask
	 */
	private void populateMap() {

		//check if the map has already been initialized
		if (mMap != null) {
			//clear the map
			clearMap();

			/**
			 * Gets the current datetime
			 */
			Long currentTime = System.currentTimeMillis();

			Date cDate = new Date(currentTime);
			int currentDateYear = cDate.getYear();
			int currentDateMonth = cDate.getMonth();
			int currentDateDate = cDate.getDate();
			int currentDateHour = cDate.getHours();

			// The window runs from local midnight to the last second of the current hour. For
			// example, at 14:20 it covers 00:00:00 to 14:59:59 today.
			Date startTime = new Date(currentDateYear, currentDateMonth, currentDateDate, 0, 0, 0);
			Date endTime = new Date(currentDateYear, currentDateMonth, currentDateDate, currentDateHour, 59, 59);

			Long[] timeParams = {startTime.getTime(), endTime.getTime()};

			//call the AsyncTask to get the locations from the Db asynchronously to be added to the map
			new GetLocationsTask(getActivity()).execute(timeParams);
		}

	}

	/**
	 *
	 * @param iconFactory - used to generate a map icon with the text content as a bubble icon
	 * @param text - text setting as the content of the bubble icon
	 * @param position - position of the location in the map using latitude and longitude
	 */
	private void addIcon(IconGenerator iconFactory, String text, LatLng position) {
		//create a marker and using the icon generated from the iconfactory
		MarkerOptions markerOptions = new MarkerOptions().
				icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(text))).
				position(position).
				anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());

		//add the marker to the map
		mMap.addMarker(markerOptions);
	}

	protected void clearMap() {
		if(mMap != null) {
			mMap.clear();
		}
	}

	public class GetLocationsTask extends AsyncTask<Long, Void, List<Location>>
	{
		private Context mContext;

		public GetLocationsTask(Context context)
		{
			// The application context is held so that the task does not keep a reference to the
			// activity while the query runs.
			mContext = context.getApplicationContext();
		}

		@Override
		protected void onPostExecute(List<Location> chainStops) {

			// A null list comes from a failed query in doInBackground. In both cases the map stays
			// cleared and no markers are drawn.
			if(chainStops == null || chainStops.size() < 1) {
				return;
			}

			//place an icon on the map to indicate the start of the trace, with the time appended below it
			Date dateStart = new Date(chainStops.get(0).getTime());
			try {
				IconGenerator iconFactory = new IconGenerator(mContext);
				iconFactory.setStyle(IconGenerator.STYLE_BLUE);
				addIcon(iconFactory,
						getActivity().getResources().getString(R.string.fms_trace_fragment_tag_start)
								+ "\n" + DateFormat.format("hh:mm a", dateStart).toString(),
						new LatLng(chainStops.get(0).getLatitude(),
								chainStops.get(0).getLongitude()));
			} catch(Exception e) {
				e.printStackTrace();
			}

			//Draw path
			PolylineOptions route = new PolylineOptions().width(5).color(Color.RED);

			if(mMap != null) {
				Polyline tracePolyline = mMap.addPolyline(route);
				Location startLocation = chainStops.get(0);
				LatLng latLngStartLocation = new LatLng(startLocation.getLatitude(),
						startLocation.getLongitude());
				List<LatLng> points = tracePolyline.getPoints();
				points.add(latLngStartLocation);
				tracePolyline.setPoints(points);
				// The distance is measured from the last point added to the line, not from the
				// previous fix. A slow drift of small steps is therefore drawn once it is more
				// than 50 m from that point.
				for (int idx = 1; idx < chainStops.size(); idx++) {
					// only add points more than 50 metres away from the last added point
					float distanceToLastStopArrivalLocation = startLocation
							.distanceTo(chainStops.get(idx));
					if ( distanceToLastStopArrivalLocation > 50) {
						Location nextStopLocation = chainStops.get(idx);
						LatLng latLngNextStopLocation = new LatLng(
								nextStopLocation.getLatitude(),
								nextStopLocation.getLongitude());
						points.add(latLngNextStopLocation);
						startLocation = chainStops.get(idx);
					}

				}
				// The added points only show on the line once the list is set back on the
				// polyline.
				tracePolyline.setPoints(points);

				//place an icon on the map to indicate the end of the trace, with the time appended below it
				long time = chainStops.get(chainStops.size() - 1).getTime();
				Date dateEnd = new Date(time);
				try {
					IconGenerator iconFactory = new IconGenerator(mContext);
					iconFactory.setStyle(IconGenerator.STYLE_GREEN);

					addIcon(iconFactory, getActivity().getResources().getString(R.string.fms_trace_fragment_tag_end)
									+ "\n" + DateFormat.format("hh:mm a", dateEnd).toString(),
							new LatLng(chainStops.get(chainStops.size() - 1).getLatitude(),
									chainStops.get(chainStops.size() - 1).getLongitude()));
				} catch(Exception e) {
					e.printStackTrace();
				}

				//calculate a center location
				double centerLatitude, centerLongitude;
				// The camera centres on the midpoint of the first and last fixes, so a round trip
				// centres near its start whatever the trace looks like in between. The zoom is
				// fixed at 14.
				centerLatitude = (chainStops.get(chainStops.size() - 1).getLatitude() + chainStops.get(0).getLatitude())/2;
				centerLongitude = (chainStops.get(chainStops.size() - 1).getLongitude() + chainStops.get(0).getLongitude())/2;

				LatLng centerLatLng = new LatLng(centerLatitude, centerLongitude);

				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centerLatLng, 14));
			}


		}


		@Override
		protected List<Location> doInBackground(
				Long... dateTimeStartAndEndParams) {

			List<Location> locationHistory = null;

			try
			{
				LocationHelper locationHelper = LocationHelper.getLocationHelper(mContext);
				// remove stored locations older than today before reading the history
				locationHelper.deleteLocationsExceptToday(UTCTime.getUTCdatetimeAsLong(System.currentTimeMillis()));
				locationHistory = locationHelper.getLocationHistory(dateTimeStartAndEndParams[0].longValue(), dateTimeStartAndEndParams[1].longValue(),
						50);

			}
			catch(Exception x){}


			return locationHistory;
		}
	}

}
