/*
 * Signs CDN URLs for a provider bean, picking the scheme from authType. For type "A", it joins
 * authUrl and the path, splits the result into scheme, host, path and query, and adds an auth_key
 * token. The token is built from an expiry timestamp and an MD5 digest of the path, the timestamp
 * and the key.
 */
package com.dc.angry.inner.cdn.signer

import com.dc.angry.inner.cdn.UrlSigner
import com.dc.angry.inner.cdn.bean.ProviderBean
import com.dc.angry.utils.common.EncryptUtils
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * 功能：基于auth_key参数的URL签名
 */
class AuthUrlSigner(mBean: ProviderBean) : UrlSigner {

    var bean: ProviderBean = mBean

    companion object {

        /**
         * Group 1 is the optional scheme and group 2 the host up to the first slash or question
         * mark. Group 3 is the path, and group 4 is the query including its leading question mark.
         */
        const val URL_PATTERN = "^(http://|https://)?([^/?]+)(/[^?]*)?(\\?.*)?$"
    }


    override fun sign(originPath: String): String {

        return when (bean.authType) {
            "A" -> {
                signWithAuthKey(originPath)
            }
            "B" -> {
                signTypeB(originPath)
            }
            "C" -> {
                signTypeC(originPath)
            }
            else -> {
                ""
            }
        }


    }


    private fun signWithAuthKey(originPath: String): String {
        var scheme = ""
        var host = ""
        var path = ""
        var query: String? = null

        var matcher: Matcher = Pattern.compile(URL_PATTERN).matcher(bean.authUrl + originPath)
        if (matcher.find()) {
            scheme = matcher.group(1) ?: ""
            host = matcher.group(2)
            path = matcher.group(3) ?: ""
            query = matcher.group(4)

        }

        // Expiry in epoch seconds, so authTime must be non-null; for example, 1000 seconds now
        // plus an authTime of 1800 gives 2800.
        val timestamp = System.currentTimeMillis() / 1000 + bean.authTime!!

        val token = timestamp.toString() + "-0-0-" + EncryptUtils.encryptMD5ToString("$path-$timestamp-0-0-${bean.authKey}")

        // Group 4 already contains the question mark, so an existing query gets the token with an
        // ampersand.
        return if (query != null) {
            "$scheme$host$path$query&auth_key=$token"
        } else {
            "$scheme$host$path?auth_key=$token"
        }

    }

    private fun signTypeB(originPath: String): String {
        return ""
    }

    private fun signTypeC(originPath: String): String {
        return ""
    }


}
