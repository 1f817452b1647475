/*
 * Describes one automotive media tree entry; playable and browsable default to false, and the
 * optional text and URIs default to null.
 */
package com.raltefen.automotive

data class MfahAutomotiveMediaNode(
    val id: String,
    val title: String,
    val subtitle: String? = null,
    val kind: MfahAutomotiveMediaKind,
    val playable: Boolean = false,
    val browsable: Boolean = false,
    val artworkUri: String? = null,
    val mediaUri: String? = null
)
