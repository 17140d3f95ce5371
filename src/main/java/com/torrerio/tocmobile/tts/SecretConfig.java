/*
 * Holds the offline engine's licence, signature and public key as public fields, each of them
 * empty here.
 */
package com.torrerio.tocmobile.tts;

/**
 * 本地鉴权用的 lic、签名和公钥。本项目没有这些授权值。
 */
public class SecretConfig {
    public String offline_lic = "";
    public String offline_lic_sign = "";
    public String offline_lic_pk = "";
}
