/*
 * Prepares and uploads a profile avatar by reaching data-layer singletons through reflection and
 * calling their suspend functions. prepareAvatar pairs a locally decoded preview bitmap with a
 * payload from ImageSizing.avatar, and uploadPreparedAvatar sends that payload through
 * LiveApi.request and then calls ClientState.refresh.
 */
package com.synonix.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import org.json.JSONObject
import java.lang.reflect.InvocationTargetException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * 头像预处理：本地先解码一份 Bitmap 用于预览，上传用的数据通过反射调用
 * ImageSizing.avatar 生成。
 */
suspend fun Context.prepareAvatar(uri: Uri): PreparedAvatar {
  // A failed or unreadable decode leaves the preview null instead of aborting, and the upload
  // payload is still produced.
  val localBitmap = runCatching {
    contentResolver.openInputStream(uri)?.use { stream -> BitmapFactory.decodeStream(stream) }
  }.getOrNull()
  val imageSizingClass = Class.forName("com.synonix.app.data.ImageSizing")
  // Reads the static INSTANCE field, where a Kotlin object keeps its singleton.
  val imageSizing = imageSizingClass.getField("INSTANCE").get(null)!!
  val raw = avatarCallSuspend(imageSizing, "avatar", arrayOf(this, uri))
  val payload = raw as? String ?: error("无法读取所选头像")
  return PreparedAvatar(payload, localBitmap)
}

suspend fun uploadPreparedAvatar(token: String, payload: String) {
  // A blank payload skips both the upload and the refresh.
  if (payload.isBlank()) return
  val liveApiClass = Class.forName("com.synonix.app.data.LiveApi")
  val liveApi = liveApiClass.getField("INSTANCE").get(null)!!
  avatarCallSuspend(liveApi, "request", arrayOf("profile", token, JSONObject().put("avatar", payload)))
  val clientStateClass = Class.forName("com.synonix.app.data.ClientState")
  val clientState = clientStateClass.getField("INSTANCE").get(null)!!
  avatarCallSuspend(clientState, "refresh", arrayOf(token))
}

/** 通过反射调用目标对象上的挂起函数，把当前协程的 Continuation 作为最后一个参数传入。 */
private suspend fun avatarCallSuspend(target: Any, name: String, args: Array<Any?>): Any? {
  // Matches on the name plus one extra trailing Continuation parameter, and the first such public
  // method wins.
  val method = target.javaClass.methods.firstOrNull { m ->
    m.name == name && m.parameterTypes.size == args.size + 1 && Continuation::class.java.isAssignableFrom(m.parameterTypes.last())
  } ?: throw NoSuchMethodException("${target.javaClass.name}.$name")
  return suspendCoroutineUninterceptedOrReturn { continuation ->
    try {
      method.invoke(target, *args, continuation)
    } catch (error: InvocationTargetException) {
      // Unwraps the reflection wrapper so callers see the target's own exception.
      throw (error.targetException ?: error)
    }
  }
}
