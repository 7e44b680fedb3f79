package reactive;

/**
 * Stand-in for the Kotlin standard library's non-public part class that its lazy-value facade
 * extends. Own code: ReactiveAdapter only extends it, so it holds nothing.
 */
abstract class AdapterBase {
}
