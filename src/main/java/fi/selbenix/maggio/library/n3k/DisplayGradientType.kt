/*
 * Converts spec gradient kinds to display types; the exhaustive single-branch when means linear is
 * the only kind, and it maps to axial.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.GradientKind

enum class DisplayGradientType {
    AXIAL,
    ;

    companion object {
        fun fromGradientKind(kind: GradientKind): DisplayGradientType =
            when (kind) {
                GradientKind.LINEAR -> AXIAL
            }
    }
}
