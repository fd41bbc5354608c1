package tv.vhx

import java.util.concurrent.atomic.AtomicInteger

/** Counts screen work in flight (help centre sections) that UI tests wait for. */
object EspressoIdlingResource {
    /**
     * Every increment needs a matching decrement, or tests never see the idle state.
     */
    private val busy = AtomicInteger()

    val isIdleNow: Boolean get() = busy.get() == 0

    fun increment() {
        busy.incrementAndGet()
    }

    fun decrement() {
        busy.decrementAndGet()
    }
}
