package com.heytap.nearx.cloudconfig.bean

import com.heytap.nearx.cloudconfig.storage.LocalConfigStore
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** The load state of one config; setting [state] notifies the observers. */
class ConfigTrace(
    private val dirConfig: LocalConfigStore,
    val configId: String,
    var version: Int = 0,
    var configVersion: Int = 0,
    var hardcoded: Boolean = false,
    var preloaded: Boolean = false
) {
    var step: Int = 0

    var configPath: String = ""

    var path: String
        get() = configPath
        set(value) {
            configPath = value
        }

    private var previousState = 0

    /**
     * Copy-on-write lets observers add or remove themselves while being notified.
     */
    private val observers = CopyOnWriteArrayList<(Int) -> Unit>()

    var state: Int = 0
        set(value) {
            // Only the swap is locked; the observers run after the lock is released.
            synchronized(this) {
                previousState = field
                field = value
            }
            // Observers fire on every set, even when the value is unchanged.
            observers.forEach { it(value) }
        }

    /** The last failure code (the step of the last failed load), 0 when the last state is no failure. */
    val errorType: Int
        get() = if (ConfigStates.isFailed(state)) step else 0

    /** What a provider reports when the config's file changes under it. */
    val stateListener = object : ConfigStateListener {
        override fun onConfigStateChanged(configId: String, state: Int, file: File) {
            // Events for other config ids are ignored.
            if (configId == this@ConfigTrace.configId) {
                configPath = file.path
                this@ConfigTrace.state = state
            }
        }
    }

    fun state(): Int = state

    /**
     * Compares against the value before the last set, not the current one.
     */
    fun isStateChanged(state: Int): Boolean = state != previousState

    fun addObserver(o: (Int) -> Unit) {
        // Each lambda is added once, by equality, so adding the same instance again has no effect.
        if (!observers.contains(o)) observers.add(o)
    }

    fun removeObserver(o: (Int) -> Unit) {
        observers.remove(o)
    }

    fun describe(isFailed: Boolean = false): String =
        "ConfigTrace[$configId, type=$version, version=$configVersion, state=$state" +
                (if (isFailed) ", step=$step" else "") + ", path=$configPath]"

    override fun toString(): String = describe()

    interface ConfigStateListener {
        fun onConfigStateChanged(configId: String, state: Int, file: File)
    }
}

/** States a provider may read its config in. */
object ConfigStatus {
    /** Loaded from the store (1) or freshly updated (101). */
    fun isUsable(state: Int): Boolean = state == 1 || state == 101

    /** An update has put its result in place (101, or -8 without version). */
    fun isReady(state: Int): Boolean = state == 101 || state == -8
}

object ConfigStates {
    fun isLoaded(state: Int): Boolean = state == 1 || state == 101

    fun isUpdated(state: Int): Boolean = state == 101 || state == -8

    /**
     * Every code from 200 up counts as a failure, while 1, 101 and -8 do not.
     */
    fun isFailed(state: Int): Boolean = state >= 200
}
