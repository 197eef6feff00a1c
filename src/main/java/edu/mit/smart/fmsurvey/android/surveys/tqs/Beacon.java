/*
 * Holds one beacon region entry that cannot change after construction: the region's UUID, its
 * major and minor numbers, a name, and the entry time in milliseconds, all set by the constructor
 * and returned as stored by the getters.
 */
package edu.mit.smart.fmsurvey.android.surveys.tqs;

import java.util.UUID;

/**
 * A beacon region that was entered: its identifiers, its label and when it was entered.
 */
public class Beacon {
    private final UUID mId;
    private final int mMajor;
    private final int mMinor;
    private final String mName;
    private final long mEntryEventTimeInMilliSeconds;

    /**
     * Stores every argument exactly as given and checks nothing, so a null id or name is handed
     * back as null by the getters.
     */
    public Beacon(UUID id, int major, int minor, String name, long entryEventTimeInMilliSeconds) {
        mId = id;
        mMajor = major;
        mMinor = minor;
        mName = name;
        mEntryEventTimeInMilliSeconds = entryEventTimeInMilliSeconds;
    }

    public UUID getId() {
        return mId;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }

    public String getName() {
        return mName;
    }

    public long getEntryEventTimeInMilliSeconds() {
        return mEntryEventTimeInMilliSeconds;
    }
}
