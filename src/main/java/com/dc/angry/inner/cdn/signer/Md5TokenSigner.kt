/*
 * Signs URLs for type "A" by appending an MD5-derived sign value and an expiry timestamp as query
 * parameters; any other authType produces an empty string.
 */
package com.dc.angry.inner.cdn.signer

import com.dc.angry.inner.cdn.UrlSigner
import com.dc.angry.inner.cdn.bean.ProviderBean
import com.dc.angry.utils.common.EncryptUtils

/**
 * 功能：基于MD5摘要和时间戳的URL签名
 */
class Md5TokenSigner(mProviderBean: ProviderBean) : UrlSigner {

    var bean: ProviderBean = mProviderBean


    override fun sign(originPath: String): String {

        return when (bean.authType) {
            "A" -> {
                //Type A：基于128-bit MD5摘要算法实现的URL签名认证。
                signWithTimestampMd5(originPath)
            }
            else -> {
                ""
            }
        }

    }

    //取密钥、路径和过期时间戳的MD5摘要中间16位作为签名。
    private fun signWithTimestampMd5(originPath: String): String {
        // Expiry in epoch seconds, so authTime must be non-null.
        val timestamp = System.currentTimeMillis() / 1000 + bean.authTime!!
        // The key, the path and the timestamp are concatenated with no separator. Characters 8 to
        // 23 of the 32-character hex digest form the 16-character token.
        val token = EncryptUtils.encryptMD5ToString("${bean.authKey}$originPath$timestamp").substring(8, 24)

        val authUrl = bean.authUrl
        return "$authUrl$originPath?sign=$token&t=$timestamp"
    }


}
