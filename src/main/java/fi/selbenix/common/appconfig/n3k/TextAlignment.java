/*
 * Lists four text alignments that Gson reads from the JSON strings left, center, right and
 * justified. Each one maps to an Android justification mode number and to a TextSide. Justified
 * text keeps a centred side, and its justification depends on the Android API level the app runs
 * on.
 */
package fi.selbenix.common.appconfig.n3k;

import android.os.Build;

import com.google.gson.annotations.SerializedName;

import kotlin.NoWhenBranchMatchedException;

public enum TextAlignment {
    @SerializedName("left")
    LEFT,
    @SerializedName("center")
    CENTER,
    @SerializedName("right")
    RIGHT,
    @SerializedName("justified")
    JUSTIFIED;

    /**
     * Returns 1 only for JUSTIFIED on API 26 or later, and 0 in every other case. These match
     * TextView's JUSTIFICATION_MODE_INTER_WORD and JUSTIFICATION_MODE_NONE, which exist only from
     * API 26.
     */
    public final int getJustificationMode() {
        if (Build.VERSION.SDK_INT >= 26) {
            switch (this) {
                case LEFT:
                case CENTER:
                case RIGHT:
                    return 0;
                case JUSTIFIED:
                    return 1;
                default: {
                    // Cannot fire for the four current constants; it fires only if a constant is
                    // added without a case here.
                    throw new NoWhenBranchMatchedException();
                }
            }
        }
        else {
            return 0;
        }
    }

    public final TextSide getSide() {
        switch (this) {
            case LEFT:
                return TextSide.LEFT;
            case CENTER:
            case JUSTIFIED:
                // A justified text is placed on the same side as centred text.
                return TextSide.CENTER;
            case RIGHT:
                return TextSide.RIGHT;
            default: {
                throw new NoWhenBranchMatchedException();
            }
        }
    }
}
