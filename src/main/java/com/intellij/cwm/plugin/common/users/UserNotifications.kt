/*
 * Posts follow-related notifications and keeps a global flag that marks changes made locally. When
 * forced, askForFollowOtherUser runs onAccept at once; otherwise the notification's single Follow
 * action runs it.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.notification.Notification
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel

object UserNotifications {
  fun askForFollowOtherUser(project: Project, user: RdUserModel, force: Boolean, onAccept: () -> Unit) {
    if (force) return onAccept()
    Notification("${user.name} asks you to follow them", listOf(action("Follow", onAccept))).notify(project)
  }

  fun showFollowingRetargetNotification(project: Project, fromUser: RdUserModel, toUser: RdUserModel) =
    Notification("Following moved from ${fromUser.name} to ${toUser.name}").notify(project)
}

object UserRequestFollowingCookie {
  var isLocalChange = false
    private set

  /**
   * The flag is true only while change runs, and finally clears it even if change throws. In a
   * nested call the inner return clears it for the rest of the outer call.
   */
  fun using(change: () -> Unit) {
    isLocalChange = true
    try {
      change()
    }
    finally {
      isLocalChange = false
    }
  }
}
