/*
 * Maps survey answer reference strings to drawable resource ids for the activity and TQS icons,
 * returning the plain icon when unselected and its green variant when selected. Both methods are
 * stateless static lookups built on String switches, so they can be called on every selection
 * change. Unknown references fall back to a default icon instead of failing, while a null
 * reference throws, because switching on a null String does.
 */
package edu.mit.smart.fmsurvey.android.surveys.helper;

import edu.mit.smart.fmsurvey.android.R;

public class SurveyHelper {

    /**
     * Returns the activity icon for a reference such as "activity-work": true yields
     * happymobility_act_work_green, and false yields the plain happymobility_act_work. Several ids
     * do not echo their key, such as "activity-dropoff" giving the pickup icon and
     * "activity-dining" giving the meal icon.
     */
    public static int getActivityBackground(String reference, boolean isSelected) {
    	switch (reference) {
        case "activity-home":
        	return !isSelected ? R.drawable.happymobility_act_home : R.drawable.happymobility_act_home_green;

        case "activity-shopping":
            return !isSelected ? R.drawable.happymobility_act_shopping : R.drawable.happymobility_act_shopping_green;

        case "activity-dropoff":
            return !isSelected ? R.drawable.happymobility_act_pickup : R.drawable.happymobility_act_pickup_green;

        case "activity-work":
            return !isSelected ? R.drawable.happymobility_act_work : R.drawable.happymobility_act_work_green;

        case "activity-socializing":
            return !isSelected ? R.drawable.happymobility_act_social : R.drawable.happymobility_act_social_green;

        case "activity-change_mode":
            return !isSelected ? R.drawable.happymobility_act_changemode : R.drawable.happymobility_act_changemode_green;

        case "activity-work_related":
            return !isSelected ? R.drawable.happymobility_act_workrelated : R.drawable.happymobility_act_workrelated_green;

        case "activity-school":
            return !isSelected ? R.drawable.happymobility_act_education : R.drawable.happymobility_act_education_green;

        case "activity-recreation":
            return !isSelected ? R.drawable.happymobility_act_recreation : R.drawable.happymobility_act_recreation_green;

        case "activity-medical":
            return !isSelected ? R.drawable.happymobility_act_medical : R.drawable.happymobility_act_medical_green;
        case "activity-dining":
            return !isSelected ? R.drawable.happymobility_act_meal : R.drawable.happymobility_act_meal_green;

        // Both spellings share one case, so either reference resolves to the entertainment icon.
        // The ternary is written the other way round but still gives green only when selected.
        case "activity-entertainment":
        case "activity-entertainement":
            return isSelected ? R.drawable.happymobility_act_entertainment_green : R.drawable.happymobility_act_entertainment;

        case "activity-sport":
            return !isSelected ? R.drawable.happymobility_act_sports : R.drawable.happymobility_act_sports_green;

        case "activity-personal":
            return !isSelected ? R.drawable.happymobility_act_personaltask : R.drawable.happymobility_act_personaltask_green;

        case "activity-toaccompany":
            return !isSelected ? R.drawable.happymobility_act_accompany : R.drawable.happymobility_act_accompany_green;

        case "activity-other":
            return !isSelected ? R.drawable.happymobility_act_other : R.drawable.happymobility_act_other_green;

        case "activity-otherhome":
            return !isSelected ? R.drawable.happymobility_act_othershome : R.drawable.happymobility_act_othershome_green;

        // Any reference not listed above gets the travel icon, so an unrecognised key still shows
        // an icon.
        default:
            return !isSelected ? R.drawable.happymobility_act_travel : R.drawable.happymobility_act_travel_green;
	    }
	}    

    /**
     * Returns the TQS icon for an answer reference. One switch covers trip purposes, yes/no,
     * gender and in-trip activity answers, so a reference maps to the same icon whichever question
     * it comes from. For example, "male" with false gives tqs_gender_male_light, and with true
     * gives tqs_gender_male_green.
     */
    public static int getTQSBackground(String reference, boolean isSelected) {
        switch (reference) {
            case "home":
            	return !isSelected ? R.drawable.tqs_home : R.drawable.tqs_home_green;

            case "work":
            	return !isSelected ? R.drawable.tqs_work : R.drawable.tqs_work_green;

            case "school":
                return !isSelected ? R.drawable.tqs_school : R.drawable.tqs_school_green;

            case "shopping_eating":
                return !isSelected ? R.drawable.tqs_shopping_eating : R.drawable.tqs_shopping_eating_green;

            case "other_leisure":
                return !isSelected ? R.drawable.tqs_other_leisure : R.drawable.tqs_other_leisure_green;

            case "errands":
                return !isSelected ? R.drawable.tqs_errands : R.drawable.tqs_errands_green;

            // The ternary is reversed relative to its neighbours, yet it is still plain when
            // unselected and green when selected, matching the default branch.
            case "other":
                return isSelected ? R.drawable.tqs_other_green : R.drawable.tqs_other;

            case "yes":
                return !isSelected ? R.drawable.tqs_yes : R.drawable.tqs_yes_green;

            case "no":
                return !isSelected ? R.drawable.tqs_no : R.drawable.tqs_no_green;

            // Gender
            case "male":
                // Gender icons use a _light drawable rather than the plain name for the unselected
                // state.
                return !isSelected ? R.drawable.tqs_gender_male_light : R.drawable.tqs_gender_male_green;

            case "female":
                return !isSelected ? R.drawable.tqs_gender_female_light : R.drawable.tqs_gender_female_green;

            case "no_comment":
                return !isSelected ? R.drawable.tqs_gender_noanswer_light : R.drawable.tqs_gender_noanswer_green;

            case "idle":
                return !isSelected ? R.drawable.tqs_idle : R.drawable.tqs_idle_green;

            case "reading":
                return !isSelected ? R.drawable.tqs_reading : R.drawable.tqs_reading_green;

            case "email":
                return !isSelected ? R.drawable.tqs_email : R.drawable.tqs_email_green;

            case "games":
                return !isSelected ? R.drawable.tqs_games : R.drawable.tqs_games_green;

            case "phone":
                return !isSelected ? R.drawable.tqs_phone : R.drawable.tqs_phone_green;

            case "person":
                return !isSelected ? R.drawable.tqs_person : R.drawable.tqs_person_green;

            case "music":
                return !isSelected ? R.drawable.tqs_music : R.drawable.tqs_music_green;

            case "sleeping":
                return !isSelected ? R.drawable.tqs_sleeping : R.drawable.tqs_sleeping_green;

            case "civic_volunteer":
                return !isSelected ? R.drawable.tqs_civic_volunteer : R.drawable.tqs_civic_volunteer_green;

            case "medical":
                return !isSelected ? R.drawable.tqs_medical : R.drawable.tqs_medical_green;

            case "personal_errand":
                return !isSelected ? R.drawable.tqs_personal_errand : R.drawable.tqs_personal_errand_green;

            case "social":
                return !isSelected ? R.drawable.tqs_social : R.drawable.tqs_social_green;

            case "travel":
                return !isSelected ? R.drawable.tqs_travel : R.drawable.tqs_travel_green;

            // Unknown references fall back to the same pair of icons as "other".
            default:
                return !isSelected ? R.drawable.tqs_other : R.drawable.tqs_other_green;

    	}

    }

}
