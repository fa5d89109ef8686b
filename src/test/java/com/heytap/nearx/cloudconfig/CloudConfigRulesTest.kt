package com.heytap.nearx.cloudconfig

import android.content.Context
import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.api.LocalConfig
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigItem
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.condition.MatchConditions
import com.heytap.nearx.cloudconfig.convert.ConfigFileProvider
import com.heytap.nearx.cloudconfig.convert.ConfigManifestProvider
import com.heytap.nearx.cloudconfig.convert.CountryCodeParamHandler
import com.heytap.nearx.cloudconfig.convert.EntityConverter
import com.heytap.nearx.cloudconfig.convert.EntityDbProvider
import com.heytap.nearx.cloudconfig.manager.CloudConfigManager
import com.heytap.nearx.cloudconfig.retry.DefaultRetryPolicy
import com.heytap.nearx.cloudconfig.storage.CheckUpdateClient
import com.heytap.nearx.cloudconfig.storage.ConfigDataSource
import com.heytap.nearx.cloudconfig.storage.DirConfig
import com.heytap.nearx.cloudconfig.util.CloudLogger
import com.heytap.nearx.cloudconfig.util.ProcessUtils
import com.heytap.nearx.crash.CrashCatcher
import com.heytap.nearx.net.HttpClient
import configserver.ConfigServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CloudConfigRulesTest {
    /**
     * The TEST environment puts "test" into store paths, as checked below.
     */
    private val f = Fixture(CloudEnv.TEST)
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @After
    fun close() = f.close()

    @Test
    fun storePathsAndProviderTypes() {
        val store = f.ctrl.store
        // Type 1 is a database, so its path lies in the context's database folder.
        assertEquals(ctx.getDatabasePath(File(store.buildConfigPath("a", 2, 1)).name).path, store.buildConfigPath("a", 2, 1))
        // Type 2 is a plain file named Nearx_<id>@<version> under files.
        assertTrue(store.buildConfigPath("a", 2, 2).endsWith("/files/Nearx_a@2"))
        assertTrue(store.buildConfigPath("a", 2, 1).contains("Nearx_test_${ctx.packageName}_test_Nearx"))
        // A path built with a suffix differs on every call, so each temporary path is fresh.
        assertFalse(store.buildConfigPath("a", 2, 0, "tmp") == store.buildConfigPath("a", 2, 0, "tmp"))
        assertTrue(f.ctrl.newEntityProvider("d", 1) is EntityDbProvider)
        assertTrue(f.ctrl.newEntityProvider("f", 2) is ConfigFileProvider)
        assertTrue(f.ctrl.newEntityProvider("m", 3) is ConfigManifestProvider)
        f.ctrl.configTrace("t").version = 2
        assertTrue(f.ctrl.newEntityProvider("t", 0) is ConfigFileProvider) // the traced type
    }

    @Test
    fun entityConversionAndQueryRewrite() {
        val converter = EntityConverter<Row>(Row::class.java, emptyArray(), f.ctrl)
        // FieldIndex n reads data column n, so CoreEntity(0, "a", "CN", "7") fills name, country
        // and coins.
        assertEquals("a/CN/7", converter.convert(CoreEntity(0, "a", "CN", "7")).toString())
        assertEquals("a/CN/0", converter.convert(CoreEntity(0, "a", "CN", "x")).toString()) // unparsable keeps the default
        // Keys naming no Row field are dropped. "country" becomes "data2" through FieldIndex(2).
        assertEquals(mapOf("data2" to "IN"), converter.convertQuery(mapOf("country" to "IN", "nofield" to "1")))
        // A non-entity target type is parsed from the first data column.
        assertEquals(42, EntityConverter<Int>(Int::class.java, emptyArray(), f.ctrl).convert(CoreEntity(0, "42")))
    }

    @Test
    fun checkUpdateClientAnswersMinusOneWhenTheServerIsGone() {
        val items = listOf(CheckUpdateConfigItem("a", 0))
        f.close()
        val client = CheckUpdateClient(HttpClient(), f.logger, "p", MatchConditions())
        // Losing the server yields code -1 instead of an exception.
        assertEquals(-1, client.checkUpdate(f.url, items, 0).code)
    }

    @Test
    fun secondFrontEndChecksLoadsBundledConfigsAndFailsPending() {
        f.text("text", 2, "two")
        val source = ConfigDataSource.create(f.ctrl, "test", 0, DirConfig(f.ctrl), MatchConditions())
        assertTrue(source.checkForNewConfigs(ctx, listOf("text")))
        // Each event is awaited for up to 10 s. The first terminal event must be the update of
        // text to version 2; on failure the message lists the queued events.
        assertTrue(f.events.toList().toString(), generateSequence { f.events.poll(10, java.util.concurrent.TimeUnit.SECONDS) }
            .first { it.startsWith("updated") || it.startsWith("failed") } == "updated text 2")

        val good = object : LocalConfig { override fun bytes() = ConfigServer.pack("bundled", 2, 1, "b".toByteArray()) }
        val forged = object : LocalConfig {
            // Changing one byte of the pack makes it fail to load, so "forged" stays at state 0.
            override fun bytes() = ConfigServer.pack("forged", 2, 1, "f".toByteArray()).also { it[10] = 'x'.code.toByte() }
        }
        var checked: List<String>? = null
        // The callback sees both the server-checked and the bundled ids and must call commit
        // itself.
        source.load(ctx, listOf(good, forged), listOf("waiting")) { list, commit -> checked = list.map { it.configId() }; commit() }
        assertEquals(1, f.ctrl.configTrace("bundled").state())
        assertEquals("b", File(f.ctrl.configTrace("bundled").configPath).readText())
        assertEquals(0, f.ctrl.configTrace("forged").state())
        assertTrue(checked!!.containsAll(listOf("text", "bundled")))
        f.events.clear()
        source.failPendingConfigs()
        // Configs still pending fail at step -4.
        assertEquals(listOf("failed waiting -4"), f.events.toList())
    }

    @Test
    fun retryPolicyProcessPropertiesLoggerAndCountry() {
        val policy = DefaultRetryPolicy()
        // Before init this must not throw; any log it writes is cleared next.
        policy.onRequestFailed("x") // before init: nothing
        f.logs.clear()
        policy.init(f.ctrl, ctx, emptyMap())
        policy.onRequestFailed("x")
        assertEquals(listOf("W/DefaultRetryPolicyTAG: request failed.....default policy catch"), f.logs.toList())

        assertEquals(ctx.packageName, ProcessUtils.getProcessName(ctx))

        val lines = mutableListOf<String>()
        CloudLogger.setLogger(Logger { _, tag, msg -> lines.add("$tag $msg") })
        // The format arguments follow the null argument, giving "got a and 2".
        CloudLogger.error("T", "got %s and %d", null, "a", 2)
        assertEquals(listOf("T got a and 2"), lines)

        // A null country argument falls back to the locale's country.
        assertEquals(ctx.resources.configuration.locale.country, CountryCodeParamHandler.getCountryCode(ctx, null))
    }

    @Test
    fun crashCatcherRecordsOnlyCloudConfigCrashes() {
        // Starts from a no-op default handler; init installs its own, which is read back below.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        CloudConfigManager.instance = null // a launcher started earlier in this JVM made one
        CloudConfigManager.init(ctx, "2.3.3")
        val first = CloudConfigManager.instance
        // A second init is ignored: the same instance stays, and crashes still carry version
        // 2.3.3.
        CloudConfigManager.init(ctx, "other")
        assertTrue(first === CloudConfigManager.instance)
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        CrashCatcher.recorded.clear()
        handler.uncaughtException(Thread.currentThread(), crash("com.heytap.nearx.cloudconfig.Foo"))
        handler.uncaughtException(Thread.currentThread(), crash("com.example.Game"))
        // Only the crash whose top frame is in the cloudconfig package is recorded.
        assertEquals(1, CrashCatcher.recorded.size)
        assertTrue(CrashCatcher.recorded[0].contains("moduleVersion=2.3.3"))
        assertNull(CrashCatcher.recorded.firstOrNull { it.contains("com.example.Game") })
    }

    /**
     * A single-frame stack trace fixes which class the crash appears to come from.
     */
    private fun crash(className: String) = IllegalStateException("boom").apply {
        stackTrace = arrayOf(StackTraceElement(className, "run", "F.kt", 1))
    }
}
