/*
 * Makes a two-value enum Parcelable by writing the constant's name as a string and restoring it
 * with valueOf.
 */
package fi.selbenix.maggio.library.model

import android.os.Parcel
import android.os.Parcelable

enum class LineHeightMode : Parcelable {
    DEFAULT,
    FONT;

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.name)
    }

    class Creator : Parcelable.Creator<LineHeightMode> {
        override fun createFromParcel(source: Parcel): LineHeightMode {
            // valueOf throws for a name matching no constant, and the cast fails if the parcel
            // holds null.
            return LineHeightMode.valueOf(source.readString() as String)
        }

        override fun newArray(size: Int): Array<LineHeightMode?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LineHeightMode>  = Creator()
    }
}
