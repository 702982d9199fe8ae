/*
 * Requests the "profile" record with the token and copies its fields into ProfileCardMemory,
 * PersonalTagMemory, a reflectively built PrefsRepository and the synonix_membership preferences,
 * then uploads or downloads the profile board. After the blank-token check, everything runs inside
 * runCatching, so any failure silently stops the remaining steps and keeps earlier writes.
 * profileSuspendCall lets the sync call a suspend method without a compile-time type.
 */
package com.synonix.app.ui

import android.content.Context
import java.lang.reflect.InvocationTargetException
import java.util.Locale
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

internal suspend fun syncProfileFromCloud(context: Context, token: String){
    if(token.isBlank()) return
    runCatching{
        val data=liveApiRequest("profile",token)
        // Accepts both a wrapped {"profile": {...}} response and a bare profile object.
        val profile=data.optJSONObject("profile")?:data
        // display_name is used only when nickname is missing; an empty nickname stays empty and is
        // skipped below.
        val nickname=profile.optString("nickname", profile.optString("display_name")).trim()
        val userTag=profile.optString("userTag").trim()
        val accountType=profile.optString("accountType","standard").lowercase(Locale.ROOT)
        val displayAccountType=profile.optString("displayAccountType",accountType)
        ProfileCardMemory.displayAccountType.value=displayAccountType
        val bio=profile.optString("bio").trim()
        val prefs=Class.forName("com.synonix.app.data.PrefsRepository").getConstructor(Context::class.java).newInstance(context.applicationContext)
        // A blank nickname keeps the stored and in-memory nickname, but the bio is overwritten
        // even when empty.
        if(nickname.isNotBlank())profileSuspendCall(prefs,"saveProfile", arrayOf(nickname,bio))
        if(nickname.isNotBlank()) ProfileCardMemory.nickname = nickname
        ProfileCardMemory.bio = bio
        val account=profile.optString("account").trim()
        if(account.isNotBlank()){
            ProfileCardMemory.account = account
            PersonalTagMemory.accept(account,profile)
        }
        if(account.isNotBlank())ProfileCardMemory.saveIdentity(context.applicationContext,account,nickname,userTag)
        // Unknown account types are stored as "standard", while display_account_type keeps the
        // server's text.
        context.getSharedPreferences("synonix_membership", Context.MODE_PRIVATE).edit()
            .putString("display_account_type",displayAccountType)
            .putString("account_type",accountType.takeIf{it in setOf("standard","premium","admin")}?:"standard")
            .apply()
        // No board version on the server: push the local board, otherwise fetch the server's one
        val boardVersion=profile.optString("boardVersion")
        if(boardVersion.isBlank()) uploadSavedProfileBoard(context.applicationContext,token) else downloadProfileBoard(context.applicationContext,account,token,boardVersion)
    }
}

// Invokes a suspend method of target by reflection, passing the caller's continuation as the last argument
private suspend fun profileSuspendCall(target:Any,name:String,args:Array<Any?>):Any?=suspendCoroutineUninterceptedOrReturn{cont->
    val method=target.javaClass.methods.firstOrNull{it.name==name&&it.parameterTypes.size==args.size+1&&Continuation::class.java.isAssignableFrom(it.parameterTypes.last())}?:throw NoSuchMethodException("${target.javaClass.name}.$name")
    // Unwraps InvocationTargetException so callers see the method's own exception; a suspending
    // call returns COROUTINE_SUSPENDED, which suspendCoroutineUninterceptedOrReturn passes on.
    try{method.invoke(target,*args,cont)}catch(e:InvocationTargetException){throw e.targetException?:e}
}
