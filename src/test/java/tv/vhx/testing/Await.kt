package tv.vhx.testing

/** Idles the main looper until block gives something other than null or false (10 s at most). */
fun <T : Any> await(block: () -> T?): T {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        StandInServer.idleMainLooper()
        // true is returned as itself; false and null both mean not yet.
        block()?.takeIf { it != false }?.let { return it }
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
    }
}
