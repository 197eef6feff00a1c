package edu.mit.smart.fmsurvey.android.surveys.tqs;

import edu.mit.smart.fmsurvey.android.surveys.Answer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TQSUtilityMethods {

    /**
     * Shuffle the survey answers, excluding the last two items.
     * After shuffling, group the 'pair' class items together.
     *
     * @param answerList - List of answers
     * @return - List of shuffled answers
     */
    public static List<Answer> shuffleSurveyAnswerList(List<Answer> answerList) {
        // Needs at least two answers, or subList throws. Copying both slices leaves the caller's
        // list untouched. Example: 6 answers gives 4 shuffled items, then the last 2 in their
        // original order.
        List<Answer> shuffleArray = new ArrayList<>(answerList.subList(0, answerList.size() - 2));
        List<Answer> lastTwoArray = new ArrayList<>(answerList.subList(shuffleArray.size(), answerList.size()));
        Collections.shuffle(shuffleArray);
        shuffleArray = groupPairs(shuffleArray);

        List<Answer> finalList = new ArrayList<>();
        finalList.addAll(shuffleArray);
        finalList.addAll(lastTwoArray);
        return finalList;
    }

    /**
     * Each item whose custom class contains "pair" gets later items with an equal class swapped
     * into the slot right after it. The list is reordered in place and returned.
     */
    private static List<Answer> groupPairs(List<Answer> shuffleArray) {
        for (int i = 0; i < shuffleArray.size(); i++) {
            Answer answer = shuffleArray.get(i);
            // The bounds check skips a "pair" item that is already last, since it has no slot
            // after it.
            if (answer.getCustomClass() != null && answer.getCustomClass().contains("pair") &&
                    i + 1 < shuffleArray.size()) {
                for (int j = i + 1; j < shuffleArray.size(); j++) {
                    Answer secondAnswer = shuffleArray.get(j);
                    if (secondAnswer.getCustomClass() != null && answer.getCustomClass().equals(secondAnswer.getCustomClass())) {
                        // They are pairs, we take the second item and insert to the one after the first item
                        Collections.swap(shuffleArray, i + 1, j);
                    }
                }
            }
        }
        return shuffleArray;
    }

}
