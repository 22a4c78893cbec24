/*
 * Holds the user state that a concrete manager keeps: a reactive map of connectable users, a
 * follower list, lead, me and recent-lead properties, and a session flag. The follow, jump and
 * lookup operations are left abstract. registerUser ties each map entry to a lifetime, so the
 * entry goes away when that lifetime ends. The default user actions call the subclass's
 * startFollowing and jumpTo, and the list is empty when cwmActionsAllowed is false.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap

class ConnectableUser(val user: RdUserModel) {
  val connected = Property(false)
}

/**
 * A user counts as host only by raw client id, so a user named "Host" with another id does not.
 */
val RdUserModel.isHost get() = userId.clientIdValue == "Host"

/**
 * Wraps a lambda as an action, and the event passed to it is ignored.
 */
internal fun action(text: String, perform: () -> Unit): AnAction = object : AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) = perform()
}

abstract class UserManager(val project: Project) {
  protected val serviceLifetime = LifetimeDefinition()
  val connectableUsers = ViewableMap<RdUserId, ConnectableUser>()
  val followersList = mutableListOf<RdUserModel>()
  protected val leadProperty = Property<RdUserModel?>(null)
  val lead: Property<RdUserModel?> get() = leadProperty
  val me = Property<RdUserModel?>(null)
  var recentLead = Property<RdUserModel?>(null)
  val sessionEnabledProperty = Property(false)

  open val cwmActionsAllowed = true

  fun registerUser(lifetime: Lifetime, user: RdUserModel) {
    // A new ConnectableUser is made on each call, so its connected flag starts false whatever the
    // user's real state is.
    connectableUsers[user.userId] = ConnectableUser(user)
    lifetime.onTermination { connectableUsers.remove(user.userId) }
  }

  abstract fun jumpTo(user: RdUserModel)
  abstract fun startFollowing(user: RdUserModel)
  abstract fun stopFollowing()
  abstract fun requestFollowing(user: RdUserModel, force: Boolean)
  abstract fun requestStopFollowing(user: RdUserModel)
  abstract fun getUserById(id: RdUserId): RdUserModel?
  abstract fun getUserProperties(user: RdUserModel): RdUserProperties?

  open fun createUserActions(user: RdUserModel): List<AnAction> =
    if (cwmActionsAllowed) listOf(action("Follow") { startFollowing(user) }, action("Jump to") { jumpTo(user) })
    else emptyList()
}
