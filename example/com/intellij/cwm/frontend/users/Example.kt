/*
 * Drives a ThinClientUserManager bound to a fresh UserModel through a scripted session: three
 * users arrive with connection states, the third becomes the local user, the second becomes a
 * follower, and the first sends an unforced following request. Accepting that request's
 * notification should make the first user the lead, and then the mirrored users, followers, lead
 * and session flag are printed.
 */
package com.intellij.cwm.frontend.users

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.UserModel
import javax.swing.SwingUtilities

// Plays the host IDE, the remote side and the person.
fun main() {
  val project = Project("example")
  val manager = ThinClientUserManager(project)
  val model = UserModel()
  manager.bindWithModel(model)

  val users = listOf("Host", "Ann <ann@example.org>", "Bob").mapIndexed { i, name -> RdUserModel(RdUserId(name.substringBefore(" ")), name, i) }
  // Bob is the only user marked not connected.
  users.forEach { model.userProperties[it.userId] = RdUserProperties().apply { connected.value = it.name != "Bob" } }
  users.forEach { model.users[it.userId] = it }
  manager.me.value = users[2]
  model.followers[users[1].userId] = users[1].userId
  model.followingRequest.fire(RdUserFollowingRequest(users[0].userId, false))

  project.notifications.last().actions.first().actionPerformed(AnActionEvent())
  println("Actions: " + manager.createUserActions(users[1]).map { it.text })
  // An empty invokeAndWait returns only after UI-thread tasks queued before it have run.
  SwingUtilities.invokeAndWait {}
  manager.connectableUsers.entries.forEach { println("User ${it.value.user.name}, connected: ${it.value.connected.value}") }
  println("Followers: ${manager.followersList.map { it.name }}, lead: ${manager.lead.value?.name}")
  println("Session enabled: ${manager.sessionEnabledProperty.value}")
}
