@file:JvmName("SelfFragmentKt")

package tokens.versionx.tokens.Fragment

/**
 * Bundle keys written by newInstance and read back in onCreate; both must stay identical.
 */
internal const val ARG_PARAM1 = "param1"
internal const val ARG_PARAM2 = "param2"
