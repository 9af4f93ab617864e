/*
 * Checks two basics of the HTTP layer: Gson turns the server's JSON envelope into
 * HttpResponseBody, where code "1" counts as success and msg becomes errorMessage, and CookieStore
 * keeps cookies for the app context so that a new store still returns them.
 */
package com.quaronor.rancher.http.api

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.quaronor.rancher.bean.LoginBean
import okhttp3.Cookie
import okhttp3.HttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HttpBasicsTest {

    @Test
    fun envelopeParsesCodeMessageAndData() {
        // The anonymous TypeToken subclass keeps the LoginBean type argument, so Gson builds data
        // as a LoginBean.
        val type = object : TypeToken<HttpResponseBody<LoginBean>>() {}.type
        val ok: HttpResponseBody<LoginBean> = Gson().fromJson("""{"code":"1","msg":"","data":{"token":"t-1"}}""", type)
        assertTrue(ok.isSuccess())
        assertEquals("t-1", ok.response!!.token)
        val bad: HttpResponseBody<LoginBean> = Gson().fromJson("""{"code":"2","msg":"please log in"}""", type)
        assertFalse(bad.isSuccess())
        assertEquals("please log in", bad.errorMessage)
    }

    @Test
    fun sessionCookieIsSentBackAndSurvivesANewStore() {
        val context = RuntimeEnvironment.getApplication()
        val url = HttpUrl.get("http://127.0.0.1:8080/user/resetPassword")
        val cookie = Cookie.parse(url, "JSESSIONID=abc; Path=/; HttpOnly")!!
        CookieStore(context).add(url, cookie)
        // Read through a second store at another path: Path=/ covers both, and the cookie outlives
        // the store that added it.
        val restored = CookieStore(context).get(HttpUrl.get("http://127.0.0.1:8080/user/getBackPassword2"))
        assertEquals(listOf("JSESSIONID=abc"), restored.map { it.name() + "=" + it.value() })
        assertTrue(restored[0].httpOnly())
        // Another host gets no cookies from the store.
        assertTrue(CookieStore(context).get(HttpUrl.get("http://other.test/")).isEmpty())
    }
}
