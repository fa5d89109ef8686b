/*
 * Keeps the on-device state of cloud configs for one product, process, environment and condition
 * set. The constructor derives a store key, a condition hash, a file prefix and a
 * SharedPreferences name, and the lazy directories and prefs are built from them on first use.
 * Config data lives as files or directories under a per-condition "files" folder, or as app
 * databases whose names carry the file prefix. SharedPreferences record each config's version,
 * per-version done flags and the product version. Scans collapse duplicates to the newest version
 * and delete stale data, and other condition sets of the same store key can be wiped.
 */
package com.heytap.nearx.cloudconfig.storage

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.CloudEnv
import com.heytap.nearx.cloudconfig.api.PathProvider
import com.heytap.nearx.cloudconfig.bean.ConfigDetail
import com.heytap.nearx.cloudconfig.util.ProcessUtils
import com.heytap.nearx.cloudconfig.util.hash
import java.io.File
import java.io.FileFilter
import java.io.FilenameFilter
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 *
 * LocalConfigStore 处理云控配置相关的本地文件、数据库和 SharedPreferences
 *
 * 数据源类型: 1 数据库, 2 文件, 3 目录
 *
 */
class LocalConfigStore : PathProvider {

    /**
     * Set only in the constructor; all lazy members below read it, so none may be touched before
     * construction finishes.
     */
    private lateinit var context: Context

    // logger
    private val logger: Logger?

    val isDebug: Boolean

    // 条件的hash码
    private lateinit var conditionHashCode: String

    private lateinit var storeKey: String

    // 文件前缀
    private val filePrefix: String

    private lateinit var prefsName: String

    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    }

    /**
     * Held in memory only, starts at -1 and is not written to the prefs.
     */
    private var currentVersion = -1

    /**
     * 得到当前版本号
     */
    fun getCurrentVersion(): Int {
        return currentVersion
    }

    /**
     * 设置当前版本号
     */
    fun setCurrentVersion(version: Int) {
        currentVersion = version
    }

    /**
     * From API 24 the folder is taken from dataDir; below that it is the "shared_prefs" sibling of
     * filesDir, and first() throws when none exists, which the catch turns into null so the prefs
     * cleanup is skipped.
     */
    private val sharedPrefsDir by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File(context.dataDir, "shared_prefs")
        } else {
            try {
                context.filesDir.parentFile?.listFiles(SharedPrefsDirFilter)?.first()
            } catch (ignore: Exception) {
                null
            }
        }
    }

    private lateinit var rootDirPath: String

    /**
     * Falls back to the app's private getDir(storeKey) when no root path was given or the custom
     * folder can neither be found nor created.
     */
    private val configRootDir by lazy {
        if (rootDirPath.isNotEmpty()) {
            val file = File("$rootDirPath${File.separator}$storeKey")
            // 已存在或创建成功就使用该目录, 否则退回默认目录
            if (file.exists() || file.mkdirs()) {
                file
            } else {
                log("create Dir[$file] failed.., use Default Dir")
                context.getDir(storeKey, Context.MODE_PRIVATE)
            }
        } else {
            context.getDir(storeKey, Context.MODE_PRIVATE)
        }
    }

    /**
     * One folder per condition hash, so data from different condition sets never mixes and
     * clearOtherConditions can drop the others by name.
     */
    private val conditionsDir by lazy {
        File("$configRootDir${File.separator}$conditionHashCode").also {
            if (!it.exists()) {
                it.mkdir()
            }
        }
    }

    private val filesDir by lazy {
        File("$conditionsDir${File.separator}files").also {
            if (!it.exists()) {
                it.mkdir()
            }
        }
    }

    private val tempDir by lazy {
        File("$conditionsDir${File.separator}temp").also {
            if (!it.exists()) {
                it.mkdirs()
            }
        }
    }

    /**
     * 构造方法
     */
    constructor(
        context: Context,
        env: CloudEnv,
        productId: String,
        configRootDir: String,
        conditions: String,
        logger: Logger?,
        isDebug: Boolean
    ) {
        this.context = context
        this.logger = logger
        this.isDebug = isDebug

        // 调出条件HashCode
        this.conditionHashCode = "Nearx" + conditions.hash()

        // 产品id_进程名, 测试环境再加 _test
        this.storeKey = "${productId}_${ProcessUtils.getProcessName(context) ?: "app"}" + "${if (env.isTest()) "_test" else ""}"

        // Every store key shares the "CloudConfig@Nearx_<storeKey hash>_" prefix, which
        // clearOtherConditions uses to find sibling prefs files of other conditions.
        this.prefsName = "CloudConfig@Nearx_${storeKey.hash()}_$conditionHashCode"

        // 文件前缀
        this.filePrefix = "Nearx_${storeKey}_${conditionHashCode}_"

        // 配置根目录
        this.rootDirPath = configRootDir

    }

    /**
     * 获得临时文件夹, 不存在时创建
     */
    private fun getTempDirectory(): File {
        // Checks and creates the folder on every call, so a temp folder removed at runtime is made
        // again before a temp path is handed out.
        return File("$conditionsDir${File.separator}temp").also {
            if (!it.exists()) {
                it.mkdirs()
            }
        }
    }

    /**
     * 构建配置的绝对路径
     */
    override fun buildConfigPath(
        configId: String,
        version: Int,
        dataType: Int,
        endfix: String
    ): String {

        // For configId "c" and version 5: type 1 gives the database path named filePrefix + "c@5",
        // type 2 gives "<filesDir>/Nearx_c@5", and any other type gives a temp path with a random
        // UUID, so each call yields a new name.
        val idAndVersion = "${configId}@$version"

        return if (dataType == 1) {
            context.getDatabasePath("$filePrefix$idAndVersion").absolutePath
        } else if (dataType == 2) {
            "$filesDir${File.separator}Nearx_$idAndVersion"
        } else if (dataType == 3) {
            "$filesDir${File.separator}${File.separator}Nearx_$idAndVersion"
        } else {
            "${getTempDirectory()}${File.separator}Nearx_${idAndVersion}_${UUID.randomUUID()}_$endfix"
        }
    }

    /**
     * 从文件名解析出配置id和版本
     * id@2
     */
    private fun parseConfigFileName(dataSource: Int, file: File): Pair<String, Int> {

        // 得到文件名称
        val fileName = file.name

        // Files and directories carry only "Nearx_", while database names carry the full
        // filePrefix, so the prefix length to strip depends on the source.
        val prefix = if (dataSource == 2 || dataSource == 3) {
            "Nearx_"
        } else {
            filePrefix
        }

        // 去掉前缀后的文件名称
        val nameAndVersion = fileName.substring(prefix.length)

        //  把他分成两个字符串, 名字和版
        val (name, version) = nameAndVersion.split("@").let {
            // "Nearx_abc@2" becomes ("abc", 2); a version part that is not a number turns into 0.
            it.first() to it.last().toIntOrNull()
        }

        return name to (version ?: 0)
    }

    /**
     * 添加本地的ConfigDetail
     */
    private fun addLocalConfig(dataSource: Int, configs: MutableList<ConfigDetail>, file: File) {

        // configs may hold several entries per id; firstOrNull sees the newest, because newer
        // versions are inserted at index 0.
        val (configName, version) = parseConfigFileName(dataSource, file)

        val lc = configs.firstOrNull { cd ->
            cd.configId == configName
        }

        // Example: a@1 is found, then a@3. The first adds (a,1); the second deletes the version-1
        // data at the path built for the current source and inserts (a,3) at the front. A later
        // a@2 or a second a@3 is deleted itself.
        if (lc == null) {
            configs.add(ConfigDetail(configName, dataSource, version))
        } else if (lc.configVersion < version) {
            val oldConfig = File(buildConfigPath(configName, lc.configVersion, dataSource))
            deleteConfigFile(dataSource, oldConfig)
            configs.add(0, ConfigDetail(configName, dataSource, version))
            log("delete old data source($dataSource): $oldConfig")
        } else {
            deleteConfigFile(dataSource, file)
            log("delete old data source($dataSource): $lc")
        }
    }

    /**
     * 删除配置文件
     *
     * 数据库类型通过 deleteDatabase 删除
     */
    private fun deleteConfigFile(dataSource: Int, file: File) {
        if (dataSource == 1) {
            // Databases are removed by name through the Context, not as a file, so the database's
            // own companion files go with it.
            context.deleteDatabase(file.name)
        } else {
            deleteRecursive(file)
        }
    }

    /**
     * 递归删除使用
     */
    private fun deleteRecursive(fileOrDirectory: File) {
        // Children go first because File.delete fails on a directory that is not empty.
        if (fileOrDirectory.isDirectory) {
            fileOrDirectory.listFiles()?.forEach { child ->
                deleteRecursive(child)
            }
        }
        fileOrDirectory.delete()
    }

    /**
     * 清理掉指定的文件存储的SP
     */
    private fun clearPrefs(name: String) {
        val editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
        editor.clear()
        // commit writes synchronously, so the prefs are empty before clearOtherConditions deletes
        // their file.
        editor.commit()
    }

    /**
     * 清理指定配置的本地数据源
     */
    fun clearConfig(configId: String, dataSource: Int, configFile: File) {

        // 是否是 db类型
        if (dataSource == 1) {

            // 上下文数据库列表
            val databases = context.databaseList()

            // 正则匹配出该配置的数据库
            val collections = databases.asIterable().filter { name ->
                name.matches(("^$filePrefix${configId}@\\d+$").toRegex())
            }

            // 删除对应数据库
            collections.forEach {
                // Every stored version of this id is dropped, not just the one passed in.
                context.deleteDatabase(it)
                log("delete old data source($dataSource): $it")
            }

        } else {

            // 选择文件过滤器
            val filter = ConfigIdFilter(configId)

            // 得到文件父亲下面的集合
            val files = configFile.parentFile?.listFiles(filter)

            // 遍历文件
            files?.forEach {

                // 删除集合下面的文件
                deleteRecursive(it)

                // Only entries named "Nearx_<configId>@<digits>" beside the given file are
                // removed, whatever their version.
                log("delete old data source($dataSource): $it")
            }
        }

        // Only the version entry is removed; the per-version done flags stay in the prefs.
        prefs.edit().remove(configId).apply()
    }

    /**
     * 配置指定版本的标记是否已设置
     */
    fun isConfigDone(configId: String, version: Int): Boolean {
        // Keyed as "<configId>_<version>", so each version has its own flag and a missing flag
        // reads as false.
        return prefs.getBoolean("${configId}_$version", false)
    }

    fun setConfigDone(configId: String, version: Int) {
        prefs.edit().putBoolean("${configId}_$version", true).apply()
    }

    //========================product interface================================

    fun getProductVersion(): Int {
        return prefs.getInt("ProductVersion", 0)
    }


    fun setProductVersion(version: Int) {
        prefs.edit().putInt("ProductVersion", version).apply()
        log("update product version. {ProductVersion -> $version}", "DataSource")
    }

    //========================product interface================================

    fun setConfigVersion(configId: String, version: Int) {
        // The config id itself is the prefs key for its current version.
        prefs.edit().putInt(configId, version).apply()
    }

    fun getConditionsDimen(): Int {
        return prefs.getInt("ConditionsDimen", 0)
    }

    fun getConfigVersion(configId: String, defaultVersion: Int = 0): Int {
        return prefs.getInt(configId, defaultVersion)
    }

    fun getLocalConfigs(): List<ConfigDetail> {
        // A copy-on-write list is used because addLocalConfig inserts into the list while
        // duplicates are resolved.
        val configs = CopyOnWriteArrayList<ConfigDetail>()

        // Both files and directories match the name pattern; isFile picks source type 2 or 3.
        filesDir.listFiles(ConfigFileFilter)?.forEach { file ->
            log(">> local cached fileConfig is $file")
            addLocalConfig(
                    if (file.isFile) 2 else 3,
                    configs,
                    file
            )
        }

        val databases = context.databaseList()
        // Only databases with this store's filePrefix, that is this product, process, environment
        // and condition set, are counted.
        databases.asIterable().filter { name ->
            name.matches("^$filePrefix\\S+@\\d+$".toRegex())
        }.forEach {
            log(">> find local config database is [$it]")
            addLocalConfig(1, configs, File(it))
        }

        val hashSet = HashSet<String>()
        // HashSet.add is false for an id already seen, so only the first and newest entry per
        // config id is kept.
        return configs.filterTo(ArrayList()) { hashSet.add(it.configId) }
    }

    fun clearOtherConditions() {

        // Condition folder names begin with "Nearx", so every folder of another condition set
        // matches, while the current one is kept.
        configRootDir.listFiles().filter {
            it.name.startsWith("Nearx") && it.name != conditionHashCode
        }.forEach {
            log("delete other conditions file source: $it")
            deleteRecursive(it)
        }

        val databases = context.databaseList()
        // Databases of this store key under any condition are taken first, then those with the
        // current filePrefix are spared.
        databases.asIterable().filter { name ->
            name.matches("Nearx_${storeKey}_\\S+@\\d+$".toRegex())
        }.filter {
            !it.matches("^$filePrefix\\S+@\\d+$".toRegex())
        }.forEach {
            log("delete other conditions data source: $it")
            context.deleteDatabase(it)
        }

        sharedPrefsDir?.listFiles { _, name ->
            name.startsWith("CloudConfig@Nearx_${storeKey.hash()}_") && name != "${prefsName}.xml"
        }?.forEach {
            log("delete other conditions sharedPreference: $it")
            clearPrefs(it.nameWithoutExtension)
            // The prefs are cleared through the framework before the file is removed.
            it.delete()
        }

    }

    /**
     * Does nothing when no logger was given.
     */
    private fun log(msg: String, tag: String = "DirData") {
        logger?.logD(tag, msg)
    }

    companion object {
        /**
         * Matches "Nearx_" plus letters, digits, "_" or "-", then "@" and a number, such as
         * "Nearx_my-config@12".
         */
        private val namePattern = """^Nearx_[A-Za-z0-9_-]+@\d+$""".toRegex()
    }

    private object ConfigFileFilter : FileFilter {
        override fun accept(pathname: File): Boolean {
            // Matched against the bare name, so it holds for files and directories alike.
            return pathname.name.matches(namePattern)
        }
    }

    private object SharedPrefsDirFilter : FileFilter {
        override fun accept(pathname: File): Boolean {
            return pathname.isDirectory && pathname.name == "shared_prefs"
        }
    }
}


/**
 * The config id is placed in the regex unescaped, so the match covers "Nearx_<configId>@<digits>"
 * exactly only when the id has no regex characters.
 */
private class ConfigIdFilter(
        private val configId: String
) : FilenameFilter {
    override fun accept(file: File, name: String): Boolean {
        return name.matches(("^Nearx_$configId@\\d+$").toRegex())
    }
}
