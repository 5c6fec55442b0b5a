/*
 * Checks a signed license key and returns Licensed, or Unlicensed with a reason. The key has three
 * dot-separated parts: a fixed tag, a Base64url JSON payload and a Base64url ECDSA signature over
 * the payload bytes. The payload is parsed only after the signature verifies. It is then checked
 * in order for an allowed package name, an unexpired exp date and, when listed, a matching
 * signing-certificate hash. The first failing check supplies the returned reason.
 */
package com.miteno.core.internal.playback

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

internal object LicenseVerifier {
    fun verifyLicense(context: Context, key: String?): PlaybackMarker {
        if (key.isNullOrBlank()) return Unlicensed("no license key set")
        val parts = key.split(".")
        if (parts.size != 3 || parts[0] != "OGP1") return Unlicensed("malformed license key")
        val payload = decodeBase64(parts[1]) ?: return Unlicensed("malformed payload")
        val sig = decodeBase64(parts[2]) ?: return Unlicensed("malformed signature")
        // Any exception from key parsing or verification, including a malformed signature
        // encoding, counts as not verified.
        val verified = kotlin.runCatching {
            val spki = Base64.decode("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEV4yKAojBJAh5bd1bJWOc75e4psyXk2HXRlis9YZMcG0fYB5RfkQISQ5hlNVHZisVGAAGV9Dg9tYRY8BbnJTzhg==", Base64.DEFAULT)
            val publicKey = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(spki))
            val signature = Signature.getInstance("SHA256withECDSA").apply {
                initVerify(publicKey)
                update(payload)
            }
            signature.verify(sig)
        }.getOrDefault(false)
        if (!verified) return Unlicensed("invalid signature")
        val body = kotlin.runCatching { JSONObject(String(payload, Charsets.UTF_8)) }.getOrNull()
            ?: return Unlicensed("unreadable payload")
        val apps = body.optJSONArray("apps")
        val packageName = context.packageName
        val appAllowed = buildList {
            if (apps != null) {
                for (i in 0 until apps.length()) add(apps.getString(i))
            }
        }.any { entry -> if (entry.endsWith("*")) packageName.startsWith(entry.dropLast(1)) else packageName == entry }
        if (!appAllowed) return Unlicensed("license not valid for $packageName")
        val exp = body.optString("exp")
        // ISO yyyy-MM-dd sorts lexicographically; a missing/blank exp must NOT bypass expiry.
        if (exp.isBlank() || SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) > exp) {
            return Unlicensed("license expired $exp")
        }
        val certs = body.optJSONArray("certs")
        // A missing or empty certs array skips this check; entries are uppercased with colons
        // removed to match the hex form built by getSigningCertHashes.
        if (certs != null && certs.length() > 0) {
            val installed = getSigningCertHashes(context)
            val allowed = buildList {
                for (i in 0 until certs.length()) add(
                    certs.getString(i).uppercase(Locale.ROOT).replace(":", "")
                )
            }
            if (allowed.none { it in installed }) return Unlicensed("license signing-cert mismatch")
        }
        return Licensed(
            licensee = body.optString("to", "unknown"),
            edition = body.optString("ed", "standard"),
            exp = exp
        )
    }

    // URL-safe, unpadded Base64; runCatching maps a malformed part to null so the caller
    // reports Unlicensed instead of throwing.
    fun decodeBase64(value: String): ByteArray? =
        kotlin.runCatching { Base64.decode(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }.getOrNull()

    /**
     * Returns the uppercase SHA-256 hex of each signing certificate, using signingInfo on API 28
     * and later and the deprecated signatures field before that; any failure yields an empty set,
     * which makes a cert-restricted license fail.
     */
    fun getSigningCertHashes(context: Context): Set<String> = kotlin.runCatching {
        val packageManager = context.packageManager
        val signatures = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
                packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo?.apkContentsSigners
            else ->
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
        }
        val digest = MessageDigest.getInstance("SHA-256")
        // MessageDigest.digest resets the instance after each call, so one digest can be reused
        // across certificates.
        signatures?.map { s -> digest.digest(s.toByteArray()).joinToString("") { "%02X".format(it) } }?.toSet()
            ?: emptySet()
    }.getOrDefault(emptySet())
}
