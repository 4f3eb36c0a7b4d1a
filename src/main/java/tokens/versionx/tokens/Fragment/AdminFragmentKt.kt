@file:JvmName("AdminFragmentKt")

package tokens.versionx.tokens.Fragment

/**
 * This holds the same key that newInstance and onCreate write as a literal.
 */
private const val ARG_PARAM1 = "counters"
private const val ARG_PARAM2 = "param2"
