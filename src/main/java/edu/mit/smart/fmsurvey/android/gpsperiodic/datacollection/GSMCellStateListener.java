package edu.mit.smart.fmsurvey.android.gpsperiodic.datacollection;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.gsm.GsmCellLocation;

import edu.mit.smart.fmsurvey.android.gpsperiodic.GSMCellLogger;
import edu.mit.smart.fmsurvey.android.gpsperiodic.model.FMSGSMData;
import edu.mit.smart.fmsurvey.android.utilities.UTCTime;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Buffers a GSM cell sample whenever the serving cell or its signal strength changes: the cell's
 * id and area code, the strength in dBm and the operator's MCC and MNC, with the network operator
 * as EXTRA. Changes reported before the phone is camped on a GSM cell are skipped.
 */
public class GSMCellStateListener extends PhoneStateListener {

	private final Context mContext;
	private final List<FMSGSMData> mGSMData = new ArrayList<>();
	private int mCid = -1;
	private int mLac = -1;
	private int mStrength = 0;

	public GSMCellStateListener(Context context) {
		mContext = context.getApplicationContext();
	}

	public List<FMSGSMData> getGSMData() {
		return mGSMData;
	}

	@Override
	public void onCellLocationChanged(CellLocation location) {
		if (location instanceof GsmCellLocation) {
			mCid = ((GsmCellLocation) location).getCid();
			mLac = ((GsmCellLocation) location).getLac();
			addSample();
		}
	}

	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		if (signalStrength.isGsm()) {
			// ASU 0-31 map to -113..-51 dBm; 99 means unknown.
			int asu = signalStrength.getGsmSignalStrength();
			mStrength = asu == 99 ? 0 : 2 * asu - 113;
			addSample();
		}
	}

	private void addSample() {
		if (mCid == -1) {
			return;
		}
		GSMCellLogger logger = GSMCellLogger.get(mContext);
		mGSMData.add(new FMSGSMData(UTCTime.getUTCdatetimeAsLong(System.currentTimeMillis()),
				TimeZone.getDefault().getID(), mCid, mLac, mStrength, logger.getMCC(), logger.getMNC(),
				logger.getNetworkOperator()));
	}
}
