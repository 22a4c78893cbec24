/*
 * Shows a fixed "Following stopped" notification in the project, with no actions.
 */
package com.intellij.cwm.frontend.notifications

import com.intellij.notification.Notification
import com.intellij.openapi.project.Project

object GuestNotifications {
  fun showFollowingStoppedNotification(project: Project) = Notification("Following stopped").notify(project)
}
