/*
 * Turns a signed token received through an intent into a stored preference, then checks it later
 * to switch the alpha build setting and certificate pinning. didReceiveJwt saves the raw token
 * under DebugMode.jwt without checking it. Verification happens only when setDebugModeIfNeeded
 * decodes the token with the embedded EC public key. A token counts only if its signature
 * verifies, it carries debug_mode and application_id claims, and application_id equals the app's
 * package name. Parse or claim failures are logged and yield null, which turns debug mode off.
 */
package fi.selbenix.maggio.library

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Base64
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.Log
import io.jsonwebtoken.Claims
import io.jsonwebtoken.Jws
import io.jsonwebtoken.Jwts
import org.spongycastle.jce.provider.BouncyCastleProvider
import java.security.KeyFactory
import java.security.Security
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Date

@SuppressLint("ApplySharedPref")
object DebugMode {
    /**
     * Registers the SpongyCastle provider once, when the object is first used, so the SC provider
     * named in ecPubKeyFromString exists.
     */
    init {
        Security.addProvider(BouncyCastleProvider())
    }

    @JvmStatic
    fun didReceiveJwt(preferences: SharedPreferences, intent: Intent): Boolean {
        return saveDebugModeSettingsFromIntent(intent, preferences)
    }

    fun setDebugModeIfNeeded(context: Context, preferences: SharedPreferences) {
        val debugModeSettings = decodeDebugModeSettings(context, preferences.getString("DebugMode.jwt", null))
        val debugModeEnabled = debugModeSettings?.debugModeEnabled == true
        // Missing settings give 0, so the expiry check below fails and debug mode stays inactive.
        val expirationTime = debugModeSettings?.expirationDate?.time ?: 0L
        // Debug mode is active only while the signed settings enable it and have not expired
        val isDebugModeActive = debugModeEnabled && expirationTime > Date().time
        // Both settings are written on every call, so an expired, foreign or invalid token
        // actively switches them back off.
        AlphaBuildSettings.setIsAlphaBuild(isDebugModeActive)
        UrlDownloadQueueSettingsPrivateApi.setCertificatePinningDisabled(isDebugModeActive)
    }

    internal fun decodeDebugModeSettings(context : Context, jwt : String?) : DebugModeSettings? {
        val decodedJwt = jwt?.let { decodeJwt("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAETcbJ+RhP4jfCTYbjifETJ0LrozMy\nMT7DjbiuNP/2CqAPQQCVtd7DW5louXdVFwOVf8pLqNFFxFvgG0DpXusyfA==", jwt) }
        val debugModeSettings = decodedJwt?.let { DebugModeSettings.from(it) }
        // Settings issued for another package are dropped; for example, a token whose
        // application_id names a different app returns null here.
        return if (debugModeSettings?.applicationId == context.packageName) debugModeSettings else null
    }

    private fun saveDebugModeSettingsFromIntent(intent: Intent, preferences: SharedPreferences): Boolean {
        val intentData = intent.data ?: return false
        // Only URIs whose host is set are accepted, and missing data, another host or a missing
        // token query parameter returns false and stores nothing.
        if (intentData.host != "set") {
            return false
        }
        val jwt = intentData.getQueryParameter("token") ?: return false
        // commit writes synchronously, so the token is stored before true is returned, and it is
        // stored without verification.
        preferences.edit().putString("DebugMode.jwt", jwt).commit()
        return true
    }

    private fun decodeJwt(publicKey: String, jwt: String): Jws<Claims>? {
        return try {
            val key = ecPubKeyFromString(publicKey)
            val parser = Jwts.parser()
            parser.setSigningKey(key)
            // parseClaimsJws checks the signature and the expiry, so a bad signature, an expired
            // token or a malformed string throws and ends as null below.
            parser.parseClaimsJws(jwt)
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

    private fun ecPubKeyFromString(encodedKey: String): ECPublicKey {
        // Needs the SC provider registered in init, because without it getInstance throws.
        val kf = KeyFactory.getInstance("ECDSA", "SC")
        val decodedKey = Base64.decode(encodedKey, Base64.DEFAULT)
        val specs = X509EncodedKeySpec(decodedKey)
        return kf.generatePublic(specs) as ECPublicKey
    }

    /**
     * Claims read from a token that has already been verified, and all three must be present.
     */
    data class DebugModeSettings(val expirationDate: Date, val debugModeEnabled: Boolean, val applicationId: String) {
        companion object {
            /**
             * A missing exp, debug_mode or application_id claim, or a claim of the wrong type,
             * throws inside the try and yields null.
             */
            fun from(jwt: Jws<Claims>): DebugModeSettings? {
                return try{
                    val expirationDate = jwt.body.expiration
                    val debugModeEnabled = jwt.body["debug_mode"] as Boolean
                    val applicationId = jwt.body["application_id"] as String
                    DebugModeSettings(expirationDate, debugModeEnabled, applicationId)
                } catch (e: Exception) {
                    Log.error(e)
                    null
                }

            }
        }
    }
}
