// Stand-in for the reactive library's signals, properties and maps.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

class Signal<T> {
  private val handlers = mutableListOf<(T) -> Unit>()

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) = handlers.addUnique(lifetime, handler)

  fun fire(value: T) = handlers.toList().forEach { it(value) }
}

class Property<T>(initial: T) {
  private val changes = Signal<T>()

  var value = initial
    set(v) {
      if (field == v) return
      field = v
      changes.fire(v)
    }

  fun set(v: T) {
    value = v
  }

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    changes.advise(lifetime, handler)
    handler(value)
  }
}

fun <T> Property<T>.flowInto(lifetime: Lifetime, target: Property<T>) = advise(lifetime) { target.value = it }

class ViewableMap<K : Any, V : Any> {
  private val map = LinkedHashMap<K, V>()
  private val changes = Signal<Pair<K, V?>>()

  val entries: Set<Map.Entry<K, V>> get() = map.entries

  operator fun get(key: K) = map[key]

  operator fun set(key: K, value: V) {
    if (map.put(key, value) != value) changes.fire(key to value)
  }

  fun remove(key: K) = map.remove(key)?.also { changes.fire(key to null) }

  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    val entryLifetimes = HashMap<K, LifetimeDefinition>()
    val update = { (key, value): Pair<K, V?> ->
      entryLifetimes.remove(key)?.terminate()
      if (value != null) handler(lifetime.createNested().also { entryLifetimes[key] = it }, key, value)
    }
    changes.advise(lifetime, update)
    map.toList().forEach(update)
  }
}
