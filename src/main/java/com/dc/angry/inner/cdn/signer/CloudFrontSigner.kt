/*
 * Produces CloudFront canned-policy signed URLs with the AWS SDK. It copies the private key from
 * the app assets into a temporary file in the cache directory, because the signer reads the key
 * from a File. It then computes an expiry date and passes the host, key file, resource path, key
 * pair id and date to the signer. The temporary file is deleted in a finally block once signing
 * returns or throws.
 */
package com.dc.angry.inner.cdn.signer

import com.amazonaws.services.cloudfront.CloudFrontUrlSigner
import com.amazonaws.services.cloudfront.util.SignerUtils
import com.dc.angry.api.service.ServiceFinderProxy
import com.dc.angry.api.service.internal.IAndroidService
import com.dc.angry.inner.cdn.UrlSigner
import com.dc.angry.inner.cdn.bean.ProviderBean
import com.dc.angry.utils.common.DateUtil
import com.dc.angry.utils.common.FileIOUtils
import com.dc.angry.utils.log.Agl
import java.io.File
import java.io.IOException
import java.security.spec.InvalidKeySpecException
import java.text.ParseException

/**
 * 功能：CloudFront URL签名
 */
class CloudFrontSigner(mProviderBean: ProviderBean) : UrlSigner {

    var bean: ProviderBean = mProviderBean

    companion object {
        const val PRIVATE_KEY_FILE = "aws-pk.der"
    }

    @Throws(IOException::class, InvalidKeySpecException::class, ParseException::class)
    override fun sign(originPath: String): String {

        val host = bean.authUrl
        val keyPairId = bean.authKey
        // The Android application is obtained through the service finder, so it supplies both the
        // assets and the cache directory.
        val service = ServiceFinderProxy.findService(IAndroidService::class.java) as IAndroidService
        val applicationContext = service.getApplication()
        val inputStream = applicationContext.assets.open(PRIVATE_KEY_FILE)


        val filePath = File.createTempFile("temp", ".der", applicationContext.cacheDir).absolutePath


        val inputStreamToBytes = FileIOUtils.readInputStreamToBytes(inputStream)
        FileIOUtils.writeFileFromBytesByStream(filePath, inputStreamToBytes)

        val current = System.currentTimeMillis()
        val authTime = bean.authTime
        // authTime is in seconds and current is in milliseconds; for example, an authTime of 600
        // gives current plus 600000.
        val expTime = if (authTime != null)
            authTime * 1000L + current
        else
            current + 60 * 60 * 1000L//如果没有设置过期，则默认60分钟过期

        // The expiry is formatted to a second-precision string and parsed back into a Date, which
        // drops the milliseconds.
        val expTimeStr = DateUtil.date(expTime, "yyyy-MM-dd'T'HH:mm:ssZ")// 过期时间 String

        Agl.lm("expTimeStr = $expTimeStr, current = $current, expTime = $expTime")
        val date = DateUtil.parseIso3339Date(expTimeStr)

        val file = File(filePath)
        Agl.d("processUrl exist = " + file.exists())
        try {
            // The signed URL always uses the http protocol, whatever the host is.
            return CloudFrontUrlSigner.getSignedURLWithCannedPolicy(
                    SignerUtils.Protocol.http //协议
                    , host //cf dns节点/服务器
                    , file //密钥
                    , originPath //资源的文件名
                    , keyPairId //密钥id
                    , date) //过期时间
        } finally {
            file.delete()
        }
    }


}
