package kotlin.streams.jdk8

import java.util.concurrent.CompletableFuture
import javax.net.ssl.SNIHostName

object StreamsKtExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun getCachedCtor(
        receiver0: ClassValue<*>?,
        arg0: Class<*>?,
    ): Any? {
        // A null receiver throws NullPointerException; ClassValue computes and caches one value
        // per class.
        return receiver0!!.get(arg0)
    }

    @JvmStatic
    fun newCompletableFuture() = CompletableFuture<Any?>()

    /**
     * Null or malformed host names throw here.
     */
    @JvmStatic
    fun newSniHostName(arg0: String?) = SNIHostName(arg0)

    @JvmStatic
    fun noOp() {
    }
}
