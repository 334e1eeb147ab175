/*
 * Maps integer response codes to named results, with FAILED for any unknown code.
 */
package fi.selbenix.maggio.library.billing.operations

enum class PurchasePreCheckResult(val value: Int) {
  OK(0),
  CANCELED(1),
  SERVICE_UNAVAILABLE(2),
  BILLING_UNAVAILABLE(3),
  ITEM_UNAVAILABLE(4),
  DEVELOPER_ERROR(5),
  ERROR(6),
  ITEM_ALREADY_OWNED(7),
  ITEM_NOT_OWNED(8),
  FAILED(-100);

  companion object {
    private val map = PurchasePreCheckResult.values().associateBy(PurchasePreCheckResult::value)

    /**
     * For example 7 gives ITEM_ALREADY_OWNED, while 9 gives FAILED.
     */
    fun fromInt(type: Int) = map.getOrElse(type) { FAILED }
  }
}
