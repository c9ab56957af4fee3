package com.dc.angry.inner.cdn

import java.io.IOException
import java.security.spec.InvalidKeySpecException
import java.text.ParseException

/**
 * 功能：url签名的接口，在拿到签名密钥的情况下，对url进行签名。
 */
interface UrlSigner{

    /**
     * 签名，填充带签名了的Url
     *
     * @param originPath 原始路径
     * @return 签名后的路径
     */
    @Throws(IOException::class, InvalidKeySpecException::class, ParseException::class)
    fun sign(originPath: String): String
}
