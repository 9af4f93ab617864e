/*
 * Relative path constants with no leading slash; the captcha path is a function, while the others
 * are compile-time constants.
 */
package unnamed

/**
 * Backend paths that the screens name in one place: home data, the captcha image (on the captcha
 * host), goods detail and the shop index.
 */
object PathConfig {
    const val homePath = "index/home"
    const val goodsDetailPath = "goods/detail"
    const val shopIndexPath = "goods/index"

    fun getCaptchaPath() = "captcha/image"
}
