/*
 * Holds the outcome of a repository call: a status code, a payload and a message.
 */
package tokens.versionx.tokens.Model

data class Response(
        var status: Int? = -1,
        var response: Any? = null,
        var msg: String? = null
)
