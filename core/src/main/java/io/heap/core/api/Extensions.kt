/*
 * Builds a NodeInfo from a View with its class name, any given text and label, and its resource
 * name when one resolves.
 */
package io.heap.core.api

import android.content.res.Resources
import android.view.View
import io.heap.core.api.model.NodeInfo

fun View.toNodeInfo(text: String? = null, accessibilityLabel: String? = null): NodeInfo {
    val view = this
    val nodeBuilder = NodeInfo.Builder().apply {
        setNodeName(view.javaClass.name)
        text?.let { setNodeText(it) }
        accessibilityLabel?.let { setAccessibilityLabel(it) }

        getViewId(view)?.let { setId(it) }
    }

    return nodeBuilder.build()
}

@Suppress("SwallowedException")
private fun getViewId(view: View): String? {
    return try {
        view.resources?.getResourceName(view.id)
    } catch (ex: Resources.NotFoundException) {
        // getResourceName throws NotFoundException for ids with no resource entry; returning null
        // leaves the node's id unset.
        null
    }
}
