/*
 * Preference keys used by the survey code for the prompted beacon, the location and UTC time of
 * the last question, and the entrance-answered flag.
 */
package edu.mit.smart.fmsurvey.android.surveys.tqs;

public class TQSSurveyConstants
{

    public static final String TQS_BEACON_ID = "TQS_BEACON_ID";
    public static final String TQS_RECENT_QUESTION_LOCATION = "TQS_RECENT_QUESTION_LOCATION";
    public static final String TQS_RECENT_QUESTION_TIME_IN_UTC = "TQS_RECENT_QUESTION_TIME_IN_UTC";
    public static final String IS_ENTRANCE_ANSWERED = "ENTRANCE_ANSWERED";
    public static final String SHARED_PREFERENCES_TQS = "SHARED_PREFERENCES_TQS";
}
