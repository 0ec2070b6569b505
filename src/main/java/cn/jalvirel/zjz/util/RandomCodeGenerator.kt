/*
 * Produces random numeric and hex strings from one shared SecureRandom, for verification codes,
 * nonces, keys, result names and tokens.
 */
package cn.jalvirel.zjz.util

import java.security.SecureRandom

object RandomCodeGenerator {
    var r = SecureRandom()
    fun smsCode(): String {
        // Values under six digits are zero-padded, e.g. 4821 becomes "004821".
        return String.format("%06d", r.nextInt(1000000))
    }

    fun payNonce(): String {
        var nonce = ""
        // Each pass adds exactly four hex digits (0..65535 padded, e.g. 255 → "00ff"), so eight
        // passes give 32 characters and the 64-character token below takes sixteen.
        while (nonce.length < 32) {
            nonce += String.format("%04x", r.nextInt(65536))
        }
        return nonce
    }

    fun clientKey(): String {
        var clientKey = ""
        while (clientKey.length < 32) {
            clientKey += String.format("%04x", r.nextInt(65536))
        }
        return clientKey
    }

    fun photoResultName(): String {
        var name = ""
        while (name.length < 32) {
            name += String.format("%04x", r.nextInt(65536))
        }
        return name
    }

    fun adminLoginToken(): String {
        var token = ""
        while (token.length < 64) {
            token += String.format("%04x", r.nextInt(65536))
        }
        return token
    }

}
