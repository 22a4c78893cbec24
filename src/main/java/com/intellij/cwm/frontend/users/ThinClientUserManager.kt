/*
 * Keeps this client's user list, follow state and follow requests in step with a shared reactive
 * UserModel. bindWithModel subscribes to the model's users, followers, follow, request and
 * retarget signals for serviceLifetime: users are registered, followers are collected, the
 * followed id drives leadProperty, and requests from others raise notifications. The overrides
 * write back to the same model through its follow property and its jumpTo and request signals.
 * Since model is lateinit, bindWithModel must run before any override that reads it. Log and error
 * texts come from decryptString, which decodes entries of a companion table built once at class
 * initialization.
 */
package com.intellij.cwm.frontend.users

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.cwm.plugin.common.users.UserRequestFollowingCookie
import com.intellij.cwm.plugin.common.users.isHost
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.platform.RdConstants
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost

internal class ThinClientUserManager(project: Project) : UserManager(project) {
  /**
   * Set only by bindWithModel; reading it earlier throws UninitializedPropertyAccessException.
   */
  private lateinit var model: UserModel

  internal fun bindWithModel(userModel: UserModel) {
    model = userModel

    // While a connectable user stays in the collection, its connected flag follows the model's
    // per-user connected property; a user with no userProperties entry at that moment is skipped
    // and never linked.
    connectableUsers.view(serviceLifetime) { connectableUserLt, _, connectableUser ->
      val properties = model.userProperties[connectableUser.user.userId] ?: return@view

      properties.connected.flowInto(connectableUserLt, connectableUser.connected)
    }

    // Every user is registered with a sanitized copy of its model, bound to that entry's lifetime
    // lt.
    model.users.view(serviceLifetime) { lt, _, rdUserModel ->
      registerUser(lt, sanitizeUser(rdUserModel))
    }

    // A follower id must already be present in model.users, otherwise IllegalStateException is
    // thrown; the follower is added to followersList with its lifetime lt.
    model.followers.view(serviceLifetime) { lt, _, userId ->
      val rdUserModel = model.users[userId]
                        ?: throw IllegalStateException(decryptString(126151963, 126150879, 76875493486367L.toInt()) + userId +
                                                       decryptString(126151940, -126147033, 76875493486367L.toInt()))
      logger.debug {
        decryptString(126151941, 126133551, 76875493486367L.toInt()) + rdUserModel.userId.clientIdValue +
        decryptString(126151942, -126148505, 76875493486367L.toInt()) + rdUserModel.name
      }

      followersList.addUnique(lt, rdUserModel)
    }
    // A null id means nobody is followed, so leadProperty becomes null; an id missing from
    // model.users also yields null.
    model.follow.advise(serviceLifetime) { userId ->
      if (userId == null) {
        logger.debug { decryptString(310003281, -310011049, 140578264548425L.toInt()) }
      }
      else {
        logger.debug { decryptString(310003286, -309996527, 140578264548425L.toInt()) + userId }
      }

      leadProperty.value = if (userId != null) model.users[userId] else null
    }
    // Requests this client fires inside UserRequestFollowingCookie.using are skipped through
    // isLocalChange, so only requests from others reach the prompt; startFollowing runs only from
    // the notification's accept callback.
    model.followingRequest.advise(serviceLifetime) { request ->
      if (UserRequestFollowingCookie.isLocalChange) {
        return@advise
      }

      val userToFollow = model.users[request.userId]
                         ?: throw IllegalStateException(decryptString(-1638482946, 1638477309, 100568297732579L.toInt()) + request.userId +
                                                        decryptString(-1638482945, 1638487470, 100568297732579L.toInt()))
      logger.debug {
        decryptString(-1638482960, -1638493240, 100568297732579L.toInt()) + userToFollow.userId.clientIdValue +
        decryptString(-1638482959, -1638489589, 100568297732579L.toInt()) + userToFollow.name
      }

      UserNotifications.askForFollowOtherUser(project, userToFollow, request.force) {
        startFollowing(userToFollow)
      }
    }
    model.stopFollowingRequest.advise(serviceLifetime) { requestUserId ->
      if (UserRequestFollowingCookie.isLocalChange) {
        return@advise
      }

      val myUserId = me.value?.userId
      // Throws IllegalStateException when the request names an id other than this user's,
      // including when me has no value yet.
      check(myUserId == requestUserId) { decryptString(655660321, -655680473, 12639433086769L.toInt()) }

      // Only an active follow is stopped and announced; with no lead the request does nothing.
      if (lead.value != null) {
        logger.debug { decryptString(655660326, -655670278, 12639433086769L.toInt()) }
        stopFollowing()
        GuestNotifications.showFollowingStoppedNotification(project)
      }
    }
    model.followingRetarget.advise(serviceLifetime) { retarget ->
      UserNotifications.showFollowingRetargetNotification(project, retarget.fromUser, retarget.toUser)
    }

    // Enabling the session is deferred to the application's event queue, so it happens after
    // bindWithModel returns.
    application.invokeLater {
      sessionEnabledProperty.set(true)
    }
  }

  /**
   * True only when this frontend process is not the controller.
   */
  override val cwmActionsAllowed: Boolean
    get() = !FrontendProcessInfo.isController()

  /**
   * Builds a new model that keeps id and color bucket and deletes every name character matched by
   * notAllowedNameCharactersRegex.
   */
  private fun sanitizeUser(user: RdUserModel) =
    RdUserModel(user.userId, user.name.replace(RdConstants.notAllowedNameCharactersRegex, ""), user.colorBucket)

  override fun jumpTo(user: RdUserModel) {
    logger.debug { decryptString(756779934, 756805684, 133658625460624L.toInt()) + user.userId }

    model.jumpTo.fire(user.userId)
  }

  override fun startFollowing(user: RdUserModel) {
    // The id is found by value equality; if no entry or more than one entry equals user,
    // singleOrNull gives null and follow is cleared instead.
    model.follow.value = model.users.entries.singleOrNull { it.value == user }?.key

    // recentLead is a fresh Property holding whatever lead has right after the write.
    recentLead = Property(lead.value)
  }

  override fun stopFollowing() {
    // Read before clearing follow, so recentLead keeps the user who was just being followed.
    val followee = lead.value
    model.follow.value = null

    recentLead = Property(followee)
  }

  override fun requestFollowing(user: RdUserModel, force: Boolean) {
    // The cookie marks the fire as local, so this client's own followingRequest handler ignores
    // it.
    UserRequestFollowingCookie.using {
      model.followingRequest.fire(RdUserFollowingRequest(user.userId, force))
    }
  }

  override fun requestStopFollowing(user: RdUserModel) {
    UserRequestFollowingCookie.using {
      model.stopFollowingRequest.fire(user.userId)
    }
  }

  /**
   * Returns null for an id not in model.users.
   */
  override fun getUserById(id: RdUserId) = model.users[id]

  override fun getUserProperties(user: RdUserModel) = model.userProperties[user.userId]

  override fun createUserActions(user: RdUserModel): List<AnAction> {
    // A non-null session means an unattended host control session is active.
    val session = ThinClientUnattendedHostControlHost.getInstance().session.value?.model?.session?.value
    return if (session == null) {
      super.createUserActions(user)
    }
    else {
      if (user.isHost) {
        super.createUserActions(user)
      }
      else {
        // Users other than the host get a separator and a kick action after the inherited actions.
        super.createUserActions(user) + listOf(Separator(), createKickAction(session, user))
      }
    }
  }

  companion object {
    // Byte permutation used to derive the per-string keys in decryptString
    private val substitution = intArrayOf(
      65, 5, 24, 130, 184, 125, 124, 227, 250, 200, 224, 108, 85, 84, 171, 207,
      162, 14, 22, 216, 210, 158, 150, 254, 170, 147, 30, 201, 146, 166, 71, 211,
      137, 17, 204, 183, 32, 11, 15, 165, 191, 89, 52, 248, 121, 29, 56, 78,
      154, 202, 187, 213, 48, 83, 133, 97, 67, 229, 117, 180, 100, 123, 88, 95,
      0, 251, 136, 195, 114, 196, 120, 160, 69, 20, 8, 57, 98, 243, 42, 33,
      206, 119, 164, 255, 144, 72, 237, 74, 252, 197, 116, 23, 194, 39, 55, 228,
      159, 134, 110, 209, 226, 148, 139, 36, 128, 31, 35, 215, 81, 91, 225, 217,
      21, 182, 177, 18, 244, 152, 59, 249, 190, 27, 28, 61, 111, 189, 44, 47,
      82, 198, 245, 234, 145, 231, 175, 223, 19, 193, 86, 232, 240, 101, 63, 253,
      143, 181, 46, 109, 43, 153, 247, 58, 62, 104, 9, 236, 105, 205, 34, 68,
      192, 186, 168, 185, 129, 218, 142, 203, 141, 131, 238, 93, 76, 235, 212, 45,
      50, 161, 99, 221, 140, 172, 112, 77, 208, 60, 40, 94, 3, 37, 106, 222,
      220, 127, 126, 246, 96, 75, 102, 10, 135, 4, 103, 80, 49, 87, 138, 51,
      38, 12, 199, 242, 174, 169, 64, 173, 233, 155, 239, 53, 241, 41, 115, 13,
      26, 178, 7, 157, 25, 188, 90, 151, 163, 107, 79, 73, 214, 179, 92, 66,
      54, 2, 122, 176, 113, 167, 1, 70, 149, 16, 132, 156, 230, 6, 118, 219
    )

    private val stringTable: Array<String?> = unpackStrings()
    /**
     * Same size as the table, so each decoded index has its own cache slot.
     */
    private val stringCache = arrayOfNulls<String>(31)

    private val logger = logger<ThinClientUserManager>()

    // Fills the encrypted string table from the two packed blobs
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(31)
      var count = 0
      // Each call returns the next free index, so the second blob's entries follow the first's;
      // both together must fit the 31 slots.
      count = unpackInto(strings, count, "\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0001\u0000\u0001\u0000\u0001\u0000\u0001\u0000\u0001\u0000\u0001\u0000\u0001\u0000\u0001\u0000\u0001\u0000\u0001\u0000\u0001\u0000\u0001\u0000\u0001\u0000\u0001\u0000\u0001\u0000", 7, 100)
      unpackInto(strings, count, "\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0001\u0000\u0001\u0000\u0001\u0000\u0001\u0000\u0001\u0000\u0001\u0000\u0001\u0000\u0001\u0000\u0001\u0000\u0001\u0000\u0001\u0000\u0001\u0000\u0001\u0000\u0001\u0000", 8, 94)
      return strings
    }

    // Each packed entry is preceded by its length (the first length is given); entries are XOR-masked by position
    private fun unpackInto(target: Array<String?>, start: Int, packed: String, firstLength: Int, seed: Int): Int {
      // Character k of an entry is XORed with seed xor masks[k % 7], so the mask repeats every
      // seven characters.
      val masks = intArrayOf(70, 100, 111, 39, 69, 31, 21)
      var count = start
      // Starting at -1 lets the increment below land on 0 for the first entry; later it steps past
      // each length character.
      var pos = -1
      var length = firstLength
      while (true) {
        pos++
        val chars = packed.substring(pos, pos + length).toCharArray()
        var k = 0
        // The do-while reads chars[0] before testing, so every length must be at least 1.
        do {
          chars[k] = (chars[k].code xor (seed xor masks[k % 7])).toChar()
          k++
        }
        while (k < chars.size)
        target[count++] = String(chars).intern()
        pos += length
        if (pos >= packed.length) {
          return count
        }
        length = packed[pos].code
      }
    }

    // Decrypts a table entry selected by slot and mix, caching the result
    private fun decryptString(slot: Int, seed: Int, mix: Int): String {
      // Only the low 16 bits are kept; the result must fall below 31 or the table access throws.
      val index = (slot xor mix xor 0xffffc20b.toInt()) and 0xffff
      if (stringCache[index] == null) {
        val chars = stringTable[index]!!.toCharArray()
        // shift is looked up in substitution by the low byte of the entry's first character.
        val shift = substitution[chars[0].code and 0xff]
        val combined = seed xor mix
        // The even key comes from the low byte of seed xor mix, the odd key from the next byte;
        // each minus shift and wrapped into 0 to 255, e.g. 10 minus 20 gives 246.
        var evenKey = (combined and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((combined and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (k in chars.indices) {
          if (k % 2 == 0) {
            chars[k] = (chars[k].code xor evenKey).toChar()
            // The key rotates right by three within eight bits and is XORed with the decoded
            // character, so each decoded character depends on those before it at the same parity;
            // key 1 rotates to 32.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[k].code) and 0xff
          }
          else {
            chars[k] = (chars[k].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[k].code) and 0xff
          }
        }
        // Later calls with the same index return the cached string without decoding again.
        stringCache[index] = String(chars).intern()
      }
      return stringCache[index]!!
    }
  }
}
