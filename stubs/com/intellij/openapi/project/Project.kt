// Stand-in for the host IDE's project; it also holds the notifications shown in it.
package com.intellij.openapi.project

import com.intellij.notification.Notification

class Project(val name: String) {
  val notifications = mutableListOf<Notification>()
}
