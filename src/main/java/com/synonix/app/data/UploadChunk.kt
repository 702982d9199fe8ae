/*
 * Sends one chunk of a file's bytes to the server under its id and index.
 */
package com.synonix.app.data

internal suspend fun uploadChunk(id:String,i:Int,token:String,chunk:ByteArray)=LiveApi.blob("files/chunk?id=$id&index=$i",token,chunk)
