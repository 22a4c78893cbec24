// Stand-in for the host IDE's actions.
package com.intellij.openapi.actionSystem

abstract class AnAction(val text: String? = null) {
  abstract fun actionPerformed(e: AnActionEvent)
}

class AnActionEvent

class Separator : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {}
}
