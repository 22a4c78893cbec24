// Stand-in for the host IDE's notification: printed and kept in the project's notification list.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project

class Notification(val content: String, val actions: List<AnAction> = emptyList()) {
  fun notify(project: Project) {
    println("[${project.name}] $content")
    project.notifications += this
  }
}
