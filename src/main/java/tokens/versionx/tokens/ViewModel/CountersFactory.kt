/*
 * Declares CountersFactory, a class with no members or behaviour.
 */
package tokens.versionx.tokens.ViewModel

class CountersFactory {

}
