/*
 * Describes one UI element as plain values and turns it into an ElementNode protobuf message. The
 * constructor is private, so instances come only from Builder, whose setters trim some inputs and
 * drop blank ones before build() copies them in. toNode() then copies each non-null field into the
 * message and leaves the rest unset.
 */
package io.heap.core.api.model

import io.heap.core.common.proto.TrackProtos.ElementNode
import io.heap.core.common.util.toValueMap

data class NodeInfo private constructor(
  val nodeName: String,
  val nodeText: String?,
  val nodeHtmlClass: String?,
  val id: String?,
  var href: String?,
  val accessibilityLabel: String?,
  val referencingPropertyName: String?,
  val attributes: Map<String, String>,
) {
  @Deprecated("Unused") val nodeTraits: List<String> = emptyList()
  @Deprecated("Unused") val accessibilityIdentifier: String? = null
  @Deprecated("Unused") val sourceProperties: Map<String, String> = emptyMap()
  @Deprecated("Unused") val boundingBox: BoundingBoxInfo? = null

  internal fun toNode(): ElementNode {
    val elementNodeBuilder = ElementNode.newBuilder().apply {
      nodeName = this@NodeInfo.nodeName
      // Only non-null values are copied, because protobuf-java setters reject null; skipped fields
      // keep the message default.
      this@NodeInfo.nodeText?.let { nodeText = it }
      this@NodeInfo.nodeHtmlClass?.let { nodeHtmlClass = it }
      this@NodeInfo.id?.let { nodeId = it }
      this@NodeInfo.href?.let { href = it }
      this@NodeInfo.accessibilityLabel?.let { accessibilityLabel = it }
      this@NodeInfo.referencingPropertyName?.let { referencingPropertyName = it }
      putAllAttributes(this@NodeInfo.attributes.toValueMap())
    }
    return elementNodeBuilder.build()
  }

  class Builder {
    /**
     * lateinit, so build() throws UninitializedPropertyAccessException if setNodeName was never
     * called.
     */
    private lateinit var nodeName: String

    private var nodeText: String? = null
    private var nodeHtmlClass: String? = null
    private var id: String? = null
    private var href: String? = null
    private var accessibilityLabel: String? = null
    private var referencingPropertyName: String? = null
    private val attributes = mutableMapOf<String, String>()

    fun setNodeName(nodeName: String): Builder {
      this.nodeName = nodeName
      return this
    }

    fun setNodeText(nodeText: String): Builder {
      // Trims, and blank text becomes null: "  Buy  " is stored as "Buy", while "   " becomes null
      // and toNode omits it.
      this.nodeText = nodeText.trim().takeIf { it.isNotEmpty() }
      return this
    }

    @Deprecated("Unused")
    @Suppress("unused_parameter")
    fun addNodeTrait(nodeTrait: String): Builder {
      return this
    }

    @Deprecated("Unused")
    @Suppress("unused_parameter")
    fun addAllNodeTraits(nodeTraits: List<String>): Builder {
      return this
    }

    fun setNodeHtmlClass(nodeHtmlClass: String): Builder {
      // Same trimming and blank-to-null rule as setNodeText.
      this.nodeHtmlClass = nodeHtmlClass.trim().takeIf { it.isNotEmpty() }
      return this
    }

    fun setId(id: String): Builder {
      // Stored exactly as given: no trimming, and an empty string is kept and later written to the
      // message.
      this.id = id
      return this
    }

    fun setHref(href: String): Builder {
      // Not trimmed: only an exactly empty string is dropped, so " " is kept as the href.
      this.href = href.takeIf { it.isNotEmpty() }
      return this
    }

    @Deprecated("Unused")
    @Suppress("unused_parameter")
    fun setAccessibilityIdentifier(accessibilityIdentifier: String): Builder {
      return this
    }

    fun setAccessibilityLabel(accessibilityLabel: String): Builder {
      // Same trimming and blank-to-null rule as setNodeText.
      this.accessibilityLabel = accessibilityLabel.trim().takeIf { it.isNotEmpty() }
      return this
    }

    fun setReferencingPropertyName(referencingPropertyName: String): Builder {
      this.referencingPropertyName = referencingPropertyName
      return this
    }

    @Deprecated("Unused")
    @Suppress("unused_parameter")
    fun putSourceProperty(key: String, value: String): Builder {
      return this
    }

    @Deprecated("Unused")
    @Suppress("unused_parameter")
    fun putAllSourceProperties(properties: Map<String, String>): Builder {
      return this
    }

    fun putAttribute(key: String, value: String): Builder {
      // A later put with the same key overwrites the earlier value.
      this.attributes[key] = value
      return this
    }

    fun putAllAttributes(properties: Map<String, String>): Builder {
      // Keys already present are overwritten by the values in the given map.
      this.attributes.putAll(properties)
      return this
    }

    @Deprecated("Unused")
    @Suppress("unused_parameter")
    fun setBoundingBox(boundingBox: BoundingBoxInfo): Builder {
      return this
    }

    /**
     * attributes.toMap() takes a snapshot, so later puts on this builder do not change a NodeInfo
     * that was already built.
     */
    fun build(): NodeInfo {
      return NodeInfo(
        nodeName = nodeName,
        nodeText = nodeText,
        nodeHtmlClass = nodeHtmlClass,
        id = id,
        href = href,
        accessibilityLabel = accessibilityLabel,
        referencingPropertyName = referencingPropertyName,
        attributes = attributes.toMap(),
      )
    }
  }
}
