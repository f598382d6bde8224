/*
 * Holds one selectable condition as three strings: entry is the text that toString shows, value is
 * the stored value, and subKey is a secondary key. It implements Parcelable so it can be put in a
 * Bundle or Intent. writeToParcel and the private Parcel constructor must handle entry, value and
 * subKey in the same order, or the fields come back swapped.
 */
package com.ralvevo.naroureader.beans;

import android.os.Parcel;
import android.os.Parcelable;

public class ConditionItem implements Parcelable {

    public String entry;
    public String value;
    public String subKey;

    public ConditionItem() {
    }

    @Override
    public String toString() {
        return entry;
    }

    // ---------- Parcelable ----------

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(entry);
        dest.writeString(value);
        dest.writeString(subKey);
    }

    public static final Creator<ConditionItem> CREATOR = new Creator<ConditionItem>() {
        public ConditionItem createFromParcel(Parcel in) {
            return new ConditionItem(in);
        }

        public ConditionItem[] newArray(int size) {
            return new ConditionItem[size];
        }
    };

    private ConditionItem(Parcel in) {
        entry = in.readString();
        value = in.readString();
        subKey = in.readString();
    }
}
