/*
 * Key names for the happiness-survey preferences. The notification store writes the alarm's last
 * trigger time, its scheduled fire date, and the latest prompt location and UTC time under these
 * keys.
 */
package edu.mit.smart.fmsurvey.android.surveys.happy;

public class HappySurveyConstants {

    public static final String HAPPY_SURVEY_QUESTIONS = "HAPPY_SURVEY_QUESTIONS";

    public static final String RECENT_QUESTION_LOCATION = "RECENT_QUESTION_LOCATION";
    public static final String RECENT_QUESTION_TIME_IN_UTC = "RECENT_QUESTION_TIME_IN_UTC";
    public static final String NOTIFICATION_LAST_TRIGGER_TIME = "NOTIFICATION_LAST_TRIGGER_TIME";
    public static final String NOTIFICATION_FIRE_DATE = "NOTIFICATION_FIRE_DATE";

}
