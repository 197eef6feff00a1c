package edu.mit.smart.fmsurvey.android.gpsperiodic;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import edu.mit.smart.fmsurvey.android.gpsperiodic.datacollection.GSMCellStateListener;
import edu.mit.smart.fmsurvey.android.gpsperiodic.model.FMSGSMData;

import java.util.List;

/**
 * This class provides methods for logging GSM cell data.
 */
public class GSMCellLogger
{
    private TelephonyManager mGSMManager;
    private GSMCellStateListener mGSMCellStateListener;
    /**
     * Lazily created singleton with no synchronization; only the first caller's context is used.
     */
    private static GSMCellLogger sGSMCellLogger;
    private Context mContext;

    /**
     * @return an instance of class {@link GSMCellLogger}.
     */
    public static GSMCellLogger get(Context context)
    {
        if (sGSMCellLogger == null)
        {
            sGSMCellLogger = new GSMCellLogger(context);
        }
        return sGSMCellLogger;
    }

    /**
     * @return a list of {@link FMSGSMData} objects.
     */
    public List<FMSGSMData> getGSMData()
    {
        return mGSMCellStateListener.getGSMData();
    }

    /**
     * Clears the list of {@link FMSGSMData} objects.
     */
    public void clearGSMData()
    {
        getGSMData().clear();
    }

    /**
     * @return the current GSM cell on which the device is camped.
     */
    public CellLocation getCurrentCellLocation() 
    {
    	return mGSMManager.getCellLocation();
    }
    
    /**
     * @return the type of the phone - CDMA or GSM or NONE.
     */
    public int getPhoneType()
    {
        return mGSMManager.getPhoneType();
    }
    
    /**
     * @return the mobile country code of the phone, -1 if unavailable.
     */
    public int getMCC()
    {
        int mcc = -1;
        try
        {
            String networkOperator = getNetworkOperator();
            // The first three digits are the MCC. For example, "310260" gives 310. An operator
            // string shorter than three characters, such as an empty one, throws and leaves -1.
            String mccString = networkOperator.substring(0, 3);
            mcc = Integer.parseInt(mccString);
        }
        catch (NumberFormatException | StringIndexOutOfBoundsException e)
        {
            // no problem.
        }
        return mcc;
    }
    
    /**
     * @return the mobile network code of the phone, -1 if unavailable.
     */
    public int getMNC()
    {
        int mnc = -1;
        try
        {
            String networkOperator = getNetworkOperator();
            // Everything after the MCC is the MNC. For example, "310260" gives 260, and "45201"
            // gives 1 because parsing drops the leading zero.
            String mncString = networkOperator.substring(3);
            mnc = Integer.parseInt(mncString);
        }
        catch (NumberFormatException | StringIndexOutOfBoundsException e)
        {
            // no problem.
        }
        return mnc;
    }
    
    /**
     * @return the mcc+mnc (mobile country code + mobile network code) of the provider of the 
     * SIM. 5 or 6 decimal digits.
     */
    public String getNetworkOperator() 
    {
    	return mGSMManager.getNetworkOperator();
    }
    
    /**
     * Starts GSM cell logging.
     */
    public void startGSMCellLogging()
    {
        // The same listener instance must be passed to stopGSMCellLogging, because LISTEN_NONE on
        // that instance is what unregisters it.
        mGSMManager.listen(mGSMCellStateListener,
                       PhoneStateListener.LISTEN_CELL_LOCATION
                       | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    /**
     * Stops GSM cell logging.
     */
    public void stopGSMCellLogging()
    {
        mGSMManager.listen(mGSMCellStateListener, PhoneStateListener.LISTEN_NONE);
    }

    private GSMCellLogger(Context context)
    {
        // The static singleton keeps only the application context, so no activity stays
        // referenced.
        mContext = context.getApplicationContext();
        mGSMManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        mGSMCellStateListener = new GSMCellStateListener(mContext);
    }
}
