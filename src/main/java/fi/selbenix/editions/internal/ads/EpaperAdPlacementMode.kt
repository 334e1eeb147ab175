package fi.selbenix.editions.internal.ads

/**
 * Which ads the e-paper reader shows: the ads placed in the issue, slot ads between pages, or both.
 */
enum class EpaperAdPlacementMode(val value: String) {
    PREPLACED_AND_SLOT("preplaced_and_slot"),
    PREPLACED_ONLY("preplaced_only"),
    SLOT_ONLY("slot_only")
}

/**
 * A missing or unknown value gives both kinds of ads.
 */
fun getEpaperAdPlacementMode(value: String?): EpaperAdPlacementMode =
    EpaperAdPlacementMode.values().firstOrNull { it.value == value } ?: EpaperAdPlacementMode.PREPLACED_AND_SLOT
