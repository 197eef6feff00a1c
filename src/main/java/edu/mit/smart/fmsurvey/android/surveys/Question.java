package edu.mit.smart.fmsurvey.android.surveys;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import edu.mit.smart.fmsurvey.android.surveys.tqs.model.Dependency;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for parsing a fetched question.
 */
public class Question implements Parcelable {

    @SerializedName("id")
    private int mQuestionID; //The ID of the question.

    @SerializedName("text")
    private String mQuestion; //A string representing the question body.

    @SerializedName("display_type")
    private String mDisplayType; //representing the type of question.

    @SerializedName("custom_class")
    private String mCustomClass; //String representing independant processing needed for the question.
    /**
     *
     * One of:
     * “one”		//only one of the many answers can be picked
     * “any”		//any number of the provided answers can be picked
     * “none”		//no answer for this question
     * “example”	//example answers to be provided for this question
     * “text”		//free text, no answers needed
     * “integer”	//integer inputs for this question, no answers needed
     */
    @SerializedName("pick")
    private String mPick; //The type of answer that this question travels with.

    /**
     * Not filled by Gson from the "answers" key. QuestionBankStore parses the answers separately
     * and sets this list.
     */
    private List<Answer> mAnswerBank; //List of possible answers attached to this question. (Extract from answers in string.

    /**
     * Set only on the parent Question built from a "question_group". It holds the grouped
     * questions in their array order.
     */
    private List<Question> mQuestionOptions; //list of possible answers when the question_group is not null.

    /**
     * Set only when the JSON had a non-null "dependency". Otherwise it is left as Gson produced
     * it.
     */
    private List<Dependency> mDependencies; //TQS specific. A list of Dependencies Object to determine whether or not this question is displayed.

    /**
     * Getter and Setter methods for the class.
     */
    public int getQuestionID() {
        return mQuestionID;
    }

    public void setQuestionID(int mQuestionID) {
        this.mQuestionID = mQuestionID;
    }

    public String getQuestion() {
        return mQuestion;
    }

    public void setQuestion(String mQuestion) {
        this.mQuestion = mQuestion;
    }

    public String getDisplayType() {
        return mDisplayType;
    }

    public void setDisplayType(String mDisplayType) {
        this.mDisplayType = mDisplayType;
    }

    public String getCustomClass() {
        return mCustomClass;
    }

    public void setCustomClass(String mCustomClass) {
        this.mCustomClass = mCustomClass;
    }

    public String getPick() {
        return mPick;
    }

    public void setPick(String mPick) {
        this.mPick = mPick;
    }

    public List<Answer> getAnswerBank() {
        return mAnswerBank;
    }

    public void setAnswerBank(List<Answer> mAnswerBank) {
        this.mAnswerBank = mAnswerBank;
    }

    public List<Question> getQuestionOptions() {
        return mQuestionOptions;
    }

    public void setQuestionOptions(List<Question> mQuestionOptions) {
        this.mQuestionOptions = mQuestionOptions;
    }

    public List<Dependency> getDependencies() {
        return mDependencies;
    }

    public void setDependencies(List<Dependency> dependencies) {
        this.mDependencies = dependencies;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mQuestionID);
        dest.writeString(this.mQuestion);
        dest.writeString(this.mDisplayType);
        dest.writeString(this.mCustomClass);
        dest.writeString(this.mPick);
        // Each list is preceded by a presence byte (0 = null, 1 = list follows). This lets a null
        // list and an empty list survive the round trip as different values.
        if (mAnswerBank == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeList(mAnswerBank);
        }

        if (mQuestionOptions == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeList(mQuestionOptions);
        }

        if (mDependencies == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeList(mDependencies);
        }
    }

    /**
     * Reads in exactly the order writeToParcel wrote: the id, four strings, then three flag and
     * list pairs for answers, options and dependencies.
     */
    protected Question(Parcel in) {
        this.mQuestionID = in.readInt();
        this.mQuestion = in.readString();
        this.mDisplayType = in.readString();
        this.mCustomClass = in.readString();
        this.mPick = in.readString();
        // Only a byte of exactly 1 means a list follows. Any other value leaves the field null.
        if (in.readByte() == 1) {
            mAnswerBank = new ArrayList<>();
            // The class loader is passed so the Parcel can locate Answer's CREATOR when it
            // rebuilds the elements.
            in.readList(mAnswerBank, Answer.class.getClassLoader());
        } else {
            mAnswerBank = null;
        }

        if (in.readByte() == 1) {
            mQuestionOptions = new ArrayList<>();
            // Options are themselves Questions, so this recursively uses the same constructor for
            // each nested question.
            in.readList(mQuestionOptions, Question.class.getClassLoader());
        } else {
            mQuestionOptions = null;
        }

        if (in.readByte() == 1) {
            mDependencies = new ArrayList<>();
            in.readList(mDependencies, Dependency.class.getClassLoader());
        } else {
            mDependencies = null;
        }
    }

    public static final Parcelable.Creator<Question> CREATOR = new Parcelable.Creator<Question>() {
        @Override
        public Question createFromParcel(Parcel source) {
            return new Question(source);
        }

        @Override
        public Question[] newArray(int size) {
            return new Question[size];
        }
    };
}
