/*
 * Languages the speech services take, each with the code sent to them; AUTO lets the service
 * detect the language.
 */
package com.pellanex.sdk.req

enum class LanguageType(val language: String) {
    AUTO("auto"),
    ZH_CN("zh-CN"),
    JA_JP("ja-JP"),
    AR_SA("ar-SA"),
}
