package com.heytap.nearx.cloudconfig

import com.heytap.nearx.cloudconfig.annotation.CountryCode
import com.heytap.nearx.cloudconfig.bean.ConfigManifest
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.convert.ConfigObservable
import com.heytap.nearx.cloudconfig.convert.ResultAdapter
import com.heytap.nearx.cloudconfig.observable.Observable
import com.heytap.nearx.net.HttpClient
import com.heytap.nearx.net.HttpRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * byCountry's annotation name "country" must match a Row field, because the query key is rewritten
 * to that field's data column.
 */
interface Rows {
    fun all(): List<Row>
    fun first(): Row?
    fun byCountry(@CountryCode("country") c: String?): List<Row>?
}

interface Text { fun file(): File }

interface Pack { fun manifest(): ConfigManifest }

/**
 * Observable return type: subscribers get the current rows and then each update.
 */
internal interface Watch { fun rows(): Observable<List<Row>> }

interface Hosts { fun hosts(@CountryCode("countryCode") c: String): List<AreaHost> }

/**
 * A type parameter on the interface makes create reject it.
 */
interface Generic<T> { fun all(): List<Row> }

/**
 * A Unit-returning method is only rejected when it is called.
 */
interface Void { fun nothing() }

@RunWith(RobolectricTestRunner::class)
class CloudConfigJobsTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own temp folder, server and
     * controller.
     */
    private val f = Fixture()

    @After
    fun close() = f.close()

    @Test
    fun updatesStoresAndServesEachConfigType() {
        f.db("rows", 1, "a", "CN", "1", "b", "IN", "2")
        f.text("text", 3, "hello")
        f.zip("pack", 2, "TapManifest" to """{"configId":"pack","resources":[{"name":"skin"}]}""", "skin.png" to "x")
        val seen = f.update("rows", "text", "pack")
        assertEquals(listOf("checking rows", "new rows 1", "updated rows 1"), seen.filter { it.endsWith("rows") || it.endsWith("rows 1") })
        val store = f.ctrl.store
        assertEquals(3, store.getConfigVersion("text"))
        // The product version is set after the last item, so this polls for up to about 5 s.
        for (i in 0..50) if (store.getProductVersion() == 0) Thread.sleep(100) // set after the last item
        assertEquals(3, store.getProductVersion())
        assertEquals(101, f.ctrl.configTrace("rows").state())
        // Type 3 configs are unzipped into a folder at buildConfigPath(id, version, 3).
        assertTrue(File(store.buildConfigPath("pack", 2, 3), "TapManifest").isFile)

        f.ctrl.registerService(Rows::class.java, "rows", 1)
        val rows = f.ctrl.create(Rows::class.java)
        assertEquals("[a/CN/1, b/IN/2]", rows.all().toString())
        assertEquals("a/CN/1", rows.first().toString())
        // Calling toString and hashCode on the proxy must not throw.
        assertTrue(rows.toString().isNotEmpty() && rows.hashCode() == rows.hashCode()) // Object methods reach the handler
        // Lower-case "in" still matches the stored "IN".
        assertEquals("[b/IN/2]", rows.byCountry("in").toString())
        // No match returns null, not an empty list.
        assertNull(rows.byCountry("FR")) // nothing matches
        f.ctrl.registerService(Text::class.java, "text", 2)
        f.ctrl.registerService(Pack::class.java, "other", 3)
        assertEquals("hello", f.ctrl.create(Text::class.java).file().readText())
        val manifest = f.ctrl.create(Pack::class.java, "pack").manifest() // the config id given overrides the registered one
        assertTrue(manifest.isSuccess)
        assertEquals("skin.png", File(manifest.resources[0].file!!).name)
    }

    @Test
    fun serverErrorsAndUnknownConfigsEndInLoadFailed() {
        f.text("text", 1, "x")
        // An unknown id fails at step -2. With the server closed, a known id fails at -101 and its
        // trace reaches state 200.
        assertEquals(listOf("failed nope -2"), f.update("nope").filter { it.startsWith("failed") })
        f.close()
        assertEquals(listOf("checking text", "failed text -101"), f.update("text"))
        assertEquals(200, f.ctrl.configTrace("text").state())
    }

    @Test
    fun aCheckThatThrowsDoesNotBlockLaterChecks() {
        f.text("text", 1, "x")
        var calls = 0
        val c = f.controller(http = object : HttpClient() {
            // Only the first request throws; later ones go to the real client.
            override fun execute(request: HttpRequest) = if (calls++ == 0) throw IllegalStateException("down") else super.execute(request)
        })
        c.checkUpdate(listOf("text"))
        // Waits up to about 5 s for the first check's failure to be logged before checking again.
        for (i in 0..100) if (f.logs.none { it.contains("checkUpdateRequest failed") }) Thread.sleep(50)
        assertEquals("updated text 1", f.update("text", c = c).last())
    }

    @Test
    fun eachQueryOfOneObservableGetsItsRows() {
        f.db("rows", 1, "a", "CN", "1", "b", "IN", "2")
        f.update("rows")
        val observable = ConfigObservable<Row>(f.ctrl, "rows")
        fun byCountry(c: String) = observable.query<List<Row>>(QueryParams("rows", listOf(List::class.java, List::class.java, Row::class.java))
            .apply { queryMap()["country"] = c }, ResultAdapter.DEFAULT).toString()
        assertEquals("[a/CN/1]", byCountry("CN"))
        assertEquals("[b/IN/2]", byCountry("IN")) // the second query's conditions are rewritten too
    }

    @Test
    fun folderConfigsWithMissingFilesAndOldVersions() {
        f.zip("pack", 1, "TapManifest" to """{"resources":[{"name":"skin"},{"name":"gone"}]}""", "skin.png" to "x")
        // A zip without TapManifest gives a manifest whose isSuccess is false.
        f.zip("bare", 1, "skin.png" to "x") // no manifest
        f.update("pack", "bare")
        f.ctrl.registerService(Pack::class.java, "pack", 3)
        // A manifest resource with no matching file gets a null file.
        assertEquals(listOf("skin.png", null), f.ctrl.create(Pack::class.java).manifest().resources.map { it.file?.let { File(it).name } })
        assertFalse(f.ctrl.create(Pack::class.java, "bare").manifest().isSuccess)
        f.zip("pack", 2, "TapManifest" to "{}")
        f.update("pack")
        val old = File(f.ctrl.store.buildConfigPath("pack", 1, 3))
        // The new controller is discarded; only its startup scan of the store matters here.
        f.controller() // its scan drops the older version
        assertFalse(old.exists())
        val current = File(f.ctrl.store.buildConfigPath("pack", 2, 3))
        f.ctrl.store.clearConfig("pack", 3, current)
        assertFalse(current.exists())
    }

    @Test
    fun aSecondControllerServesTheNewestStoredVersionOffline() {
        f.db("rows", 1, "old", "CN", "1")
        f.update("rows")
        f.db("rows", 2, "new", "CN", "2")
        f.update("rows")
        f.close()
        val again = f.controller()
        again.registerService(Rows::class.java, "rows", 1)
        // Only the newest stored version of "rows" is listed.
        assertEquals(listOf("rows"), again.store.getLocalConfigs().map { it.configId })
        assertEquals(2, again.store.getLocalConfigs()[0].configVersion)
        assertEquals(1, again.configTrace("rows").state())
        assertEquals("[new/CN/2]", again.create(Rows::class.java).all().toString())
    }

    @Test
    fun observersGetTheValueAndEachUpdateUntilUnsubscribed() {
        f.db("rows", 1, "a", "CN", "1")
        f.update("rows")
        f.ctrl.registerService(Watch::class.java, "rows", 1)
        val got = LinkedBlockingQueue<List<Row>>()
        val subscription = f.ctrl.create(Watch::class.java).rows().subscribe { got.add(it) }
        assertEquals("[a/CN/1]", got.poll(5, TimeUnit.SECONDS).toString())
        f.db("rows", 2, "a", "CN", "1", "b", "CN", "2")
        f.update("rows")
        var second = got.poll(5, TimeUnit.SECONDS)
        // Earlier one-row emissions may arrive before the update, so they are skipped until two
        // rows show up.
        while (second != null && second.size < 2) second = got.poll(5, TimeUnit.SECONDS)
        assertEquals("[a/CN/1, b/CN/2]", second.toString())
        subscription.unsubscribe()
        got.clear()
        f.db("rows", 3, "c", "CN", "3")
        f.update("rows")
        // After unsubscribing, nothing arrives within 1 s even though the config changed.
        assertNull(got.poll(1, TimeUnit.SECONDS))
    }

    @Test
    fun fileObserversGetTheFileAndEachNewVersion() {
        f.text("text", 1, "one")
        f.update("text")
        val files = LinkedBlockingQueue<File>()
        f.ctrl.fileService().observeFile("text") { files.add(it) }
        assertEquals("one", files.poll(5, TimeUnit.SECONDS)?.readText())
        f.text("text", 2, "two")
        f.update("text")
        assertEquals("two", files.poll(5, TimeUnit.SECONDS)?.readText())
    }

    @Test
    fun areaHostRowsComeThroughTheDynamicAreaHostAdapter() {
        f.db("hosts", 1, "IN", "https://in.example.test", "India")
        f.update("hosts")
        f.ctrl.registerService(Hosts::class.java, "hosts", 1)
        val hosts = f.ctrl.create(Hosts::class.java).hosts("in")
        assertEquals(listOf(AreaHost("IN", "https://in.example.test", "India", 1)), hosts)
    }

    @Test
    fun invalidServiceInterfacesAreRejected() {
        f.ctrl.registerService(Void::class.java, "rows", 1)
        // Each case must throw IllegalArgumentException. Rows fails because this test registers no
        // config for it.
        assertThrows { f.ctrl.create(Generic::class.java) }
        assertThrows { f.ctrl.create(Void::class.java).nothing() }
        assertThrows { f.ctrl.create(Rows::class.java).all() } // no config registered for it
    }

    /**
     * Only IllegalArgumentException counts; any other exception propagates and fails the test.
     */
    private fun assertThrows(block: () -> Unit) {
        try {
            block()
        } catch (e: IllegalArgumentException) {
            return
        }
        throw AssertionError("no IllegalArgumentException")
    }
}
