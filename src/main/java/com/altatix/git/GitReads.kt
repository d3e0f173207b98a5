package com.altatix.git

/** What Git says about the open folder. */
interface GitReads {
    suspend fun info(): GitInfo
}

/**
 * Whether the folder is in a Git [repository], and the review range the app suggests:
 * [suggestedBase]..[suggestedHead], both null when there is nothing to compare.
 */
data class GitInfo(
    val repository: Boolean,
    val suggestedBase: String? = null,
    val suggestedHead: String? = null,
)
