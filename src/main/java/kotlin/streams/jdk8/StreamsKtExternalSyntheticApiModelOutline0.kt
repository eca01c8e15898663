package kotlin.streams.jdk8

import java.util.concurrent.CompletableFuture
import javax.net.ssl.SNIHostName

object StreamsKtExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun getCachedCtor(
        classValue: ClassValue<*>?,
        type: Class<*>?,
    ): Any? {
        // A null classValue throws NullPointerException; ClassValue computes and caches one value
        // per class.
        return classValue!!.get(type)
    }

    @JvmStatic
    fun newCompletableFuture() = CompletableFuture<Any?>()

    /**
     * Null or malformed host names throw here.
     */
    @JvmStatic
    fun newSniHostName(hostName: String?) = SNIHostName(hostName)

    @JvmStatic
    fun noOp() {
    }
}
