package factory

import provider.Provider

/** A factory is a provider of what it makes. */
interface Factory<T> : Provider<T>
