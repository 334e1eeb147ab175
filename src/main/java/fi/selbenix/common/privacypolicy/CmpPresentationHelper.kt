package fi.selbenix.common.privacypolicy

/**
 * Implemented by whatever can show the consent (CMP) views of the app; registered in
 * [CmpPresentationHelperHolder].
 */
interface CmpPresentationHelper
