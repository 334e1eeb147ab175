package fi.selbenix.common.urldownload

import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * SHA-256 fingerprints (hex, of the DER encoding) of the CA certificates the appdata hosts are
 * pinned to. Empty means "no pin configured": then the platform's trusted CAs are used.
 */
internal val pinnedCertificateFingerprints: Set<String> = emptySet()

/**
 * The platform CA certificates whose fingerprints are pinned for the appdata hosts.
 */
fun certificatesMatchingFingerprints(): Iterable<X509Certificate> {
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    factory.init(null as KeyStore?)
    val platform = factory.trustManagers.filterIsInstance<X509TrustManager>().flatMap { it.acceptedIssuers.asIterable() }
    if (pinnedCertificateFingerprints.isEmpty()) return platform
    return platform.filter { sha256Hex(it.encoded) in pinnedCertificateFingerprints }
}

private fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
