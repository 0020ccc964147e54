package app.core

/** Holds either a value or the error that took its place. */
data class ValueOrError<V, E>(val value: V?, val error: E?)
