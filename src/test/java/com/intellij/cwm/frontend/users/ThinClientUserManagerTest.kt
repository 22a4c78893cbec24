/*
 * Tests ThinClientUserManager against a live UserModel. Before each test the manager is bound,
 * three users are added with their properties set first, and Bob becomes the local user. The tests
 * change model maps or fire its signals, then check the manager's mirrored users, lead,
 * notifications and outgoing signals; the fired helper records each value a signal emits. Two
 * checks depend on process-wide state, a system property and the control-host singleton, and each
 * is restored in finally.
 */
package com.intellij.cwm.frontend.users

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.*
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.thinclient.unattendedHost.*
import javax.swing.SwingUtilities
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test

class ThinClientUserManagerTest {
  private val project = Project("test")
  private val event = AnActionEvent()
  private val manager = ThinClientUserManager(project)
  private val model = UserModel()
  /**
   * The id "Host" makes isHost true; the guests' ids differ from their names.
   */
  private val host = RdUserModel(RdUserId("Host"), "Host", 0)
  /**
   * The angle brackets in the name are expected to be stripped, so the mirror shows "Ann a".
   */
  private val ann = RdUserModel(RdUserId("guest-1"), "Ann <a>", 1)
  private val bob = RdUserModel(RdUserId("guest-2"), "Bob", 2)
  /**
   * An id never added to the model, used to check that unknown users make the manager throw.
   */
  private val nobody = RdUserId("nobody")

  @Before
  fun bind() {
    manager.bindWithModel(model)
    for (user in listOf(host, ann, bob)) {
      model.userProperties[user.userId] = RdUserProperties()
      model.users[user.userId] = user
    }
    // Bob is "me", so stop requests addressed to bob.userId are the ones that apply locally.
    manager.me.value = bob
  }

  /**
   * Subscribes on a lifetime that is never terminated, so recording lasts for the whole test and
   * keeps fire order.
   */
  private fun <T> fired(signal: Signal<T>) = mutableListOf<T>().also { signal.advise(LifetimeDefinition()) { v -> it += v } }

  @Test
  fun `users are mirrored with clean names and connected state`() {
    assertEquals("Ann a", manager.connectableUsers[ann.userId]!!.user.name)
    // A property change made after binding is expected to reach the mirrored connected flag.
    model.userProperties[host.userId]!!.connected.value = true
    assertTrue(manager.connectableUsers[host.userId]!!.connected.value)
    assertSame(ann, manager.getUserById(ann.userId))
    assertSame(model.userProperties[ann.userId], manager.getUserProperties(ann))
    // Removing the user from the model must drop the mirrored entry at once, with no UI-thread
    // wait.
    model.users.remove(ann.userId)
    assertNull(manager.connectableUsers[ann.userId])
    // The session flag is checked only after earlier UI-thread tasks have drained, since it is
    // expected to be set from one of them.
    SwingUtilities.invokeAndWait {}
    assertTrue(manager.sessionEnabledProperty.value)
  }

  @Test
  fun `followers come and go, and must be known users`() {
    model.followers[ann.userId] = ann.userId
    assertEquals(listOf(ann), manager.followersList)
    model.followers.remove(ann.userId)
    assertEquals(emptyList<RdUserModel>(), manager.followersList)
    // A follower whose id is not among the model's users must raise IllegalStateException.
    assertThrows(IllegalStateException::class.java) { model.followers[nobody] = nobody }
  }

  @Test
  fun `following sets and clears the lead and keeps the recent one`() {
    manager.startFollowing(host)
    assertEquals(host.userId, model.follow.value)
    assertSame(host, manager.lead.value)
    manager.stopFollowing()
    assertNull(model.follow.value)
    assertNull(manager.lead.value)
    // Stopping clears the lead but keeps host as the recent one.
    assertSame(host, manager.recentLead.value)
  }

  @Test
  fun `requests and jumps reach the model, and requests are not answered locally`() {
    val requests = fired(model.followingRequest)
    val stops = fired(model.stopFollowingRequest)
    val jumps = fired(model.jumpTo)
    manager.requestFollowing(host, true)
    manager.requestStopFollowing(host)
    manager.jumpTo(ann)
    assertEquals(listOf(RdUserFollowingRequest(host.userId, true)), requests)
    assertEquals(listOf(host.userId), stops)
    assertEquals(listOf(ann.userId), jumps)
    // Requests only go out through the model; they must not set the local lead.
    assertNull(manager.lead.value)
  }

  @Test
  fun `incoming following request follows at once when forced, else on accept`() {
    model.followingRequest.fire(RdUserFollowingRequest(host.userId, true))
    assertSame(host, manager.lead.value)
    // An unforced request leaves host as lead until the notification's only action, Follow, is
    // performed.
    model.followingRequest.fire(RdUserFollowingRequest(ann.userId, false))
    assertSame(host, manager.lead.value)
    project.notifications.single().actions.single().actionPerformed(event)
    assertSame(ann, manager.lead.value)
    // A forced request from an unknown id must throw instead of following.
    assertThrows(IllegalStateException::class.java) { model.followingRequest.fire(RdUserFollowingRequest(nobody, true)) }
  }

  @Test
  fun `incoming stop following request stops only for me`() {
    manager.startFollowing(host)
    model.stopFollowingRequest.fire(bob.userId)
    assertNull(manager.lead.value)
    // Exactly one notification is expected from the stop.
    assertEquals(1, project.notifications.size)
    // A stop request for an id other than "me" must throw.
    assertThrows(IllegalStateException::class.java) { model.stopFollowingRequest.fire(host.userId) }
  }

  @Test
  fun `following retarget shows a notification`() {
    model.followingRetarget.fire(RdUserFollowingRetarget(ann, host))
    assertEquals(1, project.notifications.size)
  }

  @Test
  fun `user actions follow, jump and kick during an unattended-host session`() {
    // The first action is Follow, and performing it makes Ann the lead.
    manager.createUserActions(ann).first().actionPerformed(event)
    assertSame(ann, manager.lead.value)
    // The stub reads this system property, and while it is true no user actions are expected.
    System.setProperty("frontend.controller", "true")
    try {
      assertEquals(emptyList<Any>(), manager.createUserActions(ann))
    }
    finally {
      System.clearProperty("frontend.controller")
    }
    val session = UnattendedHostSessionModel()
    val control = ThinClientUnattendedHostControlHost.getInstance().session
    // Installs a whole session chain in the singleton so that kick actions can be offered.
    control.value = UnattendedHostSession(UnattendedHostModel().apply { this.session.value = session })
    try {
      // Even during a session, the host gets no separator and no kick.
      assertEquals(listOf("Follow", "Jump to"), manager.createUserActions(host).map { it.text })
      val actions = manager.createUserActions(ann)
      // For a guest, a separator at index 2 follows Follow and Jump to, and the kick action is at
      // index 3.
      assertTrue(actions[2] is Separator)
      val kicks = fired(session.kickUser)
      actions[3].actionPerformed(event)
      assertEquals(listOf(ann.userId), kicks)
    }
    finally {
      control.value = null
    }
  }
}
