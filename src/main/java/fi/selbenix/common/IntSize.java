/*
 * Holds a fixed pixel width and height, compares and hashes them by value, and passes them through
 * an Android Parcel as two ints, width first.
 */
package fi.selbenix.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A width and height in whole pixels.
 */
public class IntSize implements Parcelable {
    public final int width;
    public final int height;

    public IntSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IntSize)) return false;
        IntSize other = (IntSize) o;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        // Mixes both sides, e.g. 1920x1080 gives 31*1920+1080 = 60600, while 1080x1920 gives
        // 35400, so swapped sizes hash apart.
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Width goes before height, and createFromParcel must read them back in this same order.
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static final Creator<IntSize> CREATOR = new Creator<IntSize>() {
        @Override
        public IntSize createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readInt becomes the width,
            // matching writeToParcel.
            return new IntSize(in.readInt(), in.readInt());
        }

        @Override
        public IntSize[] newArray(int size) {
            return new IntSize[size];
        }
    };
}
