// Stand-in for the reactive library's lifetimes.
package com.jetbrains.rd.util.lifetime

open class Lifetime {
  private val actions = mutableListOf<() -> Unit>()
  private var alive = true

  fun onTermination(action: () -> Unit) {
    if (alive) actions += action else action()
  }

  fun createNested(): LifetimeDefinition {
    val nested = LifetimeDefinition()
    val terminateNested = { nested.terminate() }
    onTermination(terminateNested)
    nested.onTermination { actions -= terminateNested }
    return nested
  }

  protected fun terminateActions() {
    if (!alive) return
    alive = false
    actions.asReversed().toList().forEach { it() }
    actions.clear()
  }
}

class LifetimeDefinition : Lifetime() {
  fun terminate() = terminateActions()
}
