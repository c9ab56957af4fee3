package com.dc.angry.inner.cdn.bean;

/**
 * One CDN provider's entry under "providers" in the cdn_configs section: how its URLs are signed.
 */
public class ProviderBean {
    /**
     * Signing variant within the provider, e.g. "A".
     */
    private String authType;
    /**
     * Base of the signed URL: the CDN host (with scheme for the auth-key and MD5 signers, a bare
     * domain for CloudFront).
     */
    private String authUrl;
    /**
     * Signing secret; for CloudFront the key pair id.
     */
    private String authKey;
    /**
     * How long a signed URL stays valid, in seconds; null means the signer's default.
     */
    private Long authTime;

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public String getAuthKey() {
        return authKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public Long getAuthTime() {
        return authTime;
    }

    public void setAuthTime(Long authTime) {
        this.authTime = authTime;
    }
}
