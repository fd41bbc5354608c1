package tv.vhx.api.models.subscription

/** The API's password rule for new accounts. */
object Password {
    const val MIN_LENGTH = 8

    /**
     * Length only, in UTF-16 chars; no other rule is checked here.
     */
    fun isValidPassword(password: String) = password.length >= MIN_LENGTH
}
