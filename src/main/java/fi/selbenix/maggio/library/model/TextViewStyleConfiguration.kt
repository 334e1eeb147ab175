package fi.selbenix.maggio.library.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Font, size, line height, colour and case of one text style read from the config. Parcelable, as
 * the news list display configuration that holds it is parcelled.
 */
data class TextViewStyleConfiguration(
    val fontName: String,
    val fontSize: Float,
    val lineHeightMode: LineHeightMode,
    val color: Int,
    val uppercase: Boolean = false
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(fontName)
        dest.writeFloat(fontSize)
        dest.writeParcelable(lineHeightMode, flags)
        dest.writeInt(color)
        dest.writeInt(if (uppercase) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TextViewStyleConfiguration> {
            override fun createFromParcel(source: Parcel) = TextViewStyleConfiguration(
                source.readString() ?: "",
                source.readFloat(),
                source.readParcelable(LineHeightMode::class.java.classLoader) ?: LineHeightMode.DEFAULT,
                source.readInt(),
                source.readInt() == 1
            )

            override fun newArray(size: Int) = arrayOfNulls<TextViewStyleConfiguration>(size)
        }
    }
}
