/*
 * Holds one moment as shown on the moments screen: author, caption, image and avatar versions with
 * size, blur and audience flags, like state, comments and the viewer's own relation to it.
 */
package com.synonix.app.moments

data class MomentItem(
    val id: String,
    val account: String,
    val handle: String,
    val caption: String,
    val createdAt: Long,
    val hasImage: Boolean,
    val imageVersion: String,
    val imageWidth: Int,
    val imageHeight: Int,
    val avatarVersion: String,
    val blurred: Boolean,            // 内容模糊
    val audience: String,
    val liked: Boolean,              // 我是否点赞
    val likeCount: Int,
    val comments: List<MomentComment>,
    val mine: Boolean,
    val allowDownload: Boolean = false, // 作者是否允许下载
    val subscribed: Boolean = false,    // 我是否订阅了作者
)
