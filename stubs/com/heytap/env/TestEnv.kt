// Stand-in for the env SDK's test environment (com.heytap.env.TestEnv): a test EC key pair made at
// first use; cloudConfigSignatureKey() is its public half (hex DER), sign() signs with the private half.
package com.heytap.env

import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec

object TestEnv {

    private val keyPair by lazy {
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    }

    fun cloudConfigSignatureKey(): String = keyPair.public.encoded.joinToString("") { "%02x".format(it) }

    /** SHA256withECDSA signature of [content] with the test key. */
    @JvmStatic
    fun sign(content: ByteArray): ByteArray = Signature.getInstance("SHA256withECDSA").run {
        initSign(keyPair.private)
        update(content)
        sign()
    }
}
