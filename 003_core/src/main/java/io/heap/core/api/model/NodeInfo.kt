/*
 * Collects a UI element's name, text, identifiers, traits, properties, attributes and bounding box
 * into an immutable value that can only be created through Builder. Builder setters mutate private
 * fields and return the same builder, and build() takes a snapshot of them. toNode then copies
 * only some of the fields into a TrackProtos.ElementNode: name, text, id, accessibility label,
 * referencing property name and attributes. Traits, accessibilityIdentifier, source properties and
 * bounding box stay on NodeInfo only.
 */
package io.heap.core.api.model

import io.heap.core.common.proto.TrackProtos
import io.heap.core.common.util.toValueMap

/**
 * A Kotlin data class to represent the node information.
 * This class provides a builder pattern to create the node info and an internal method to convert
 * the node info to a [TrackProtos.ElementNode].
 */
data class NodeInfo
private constructor(
    val nodeName: String,
    val nodeText: String?,
    val nodeTraits: List<String> = emptyList(),
    val id: String?,
    val accessibilityIdentifier: String? = null,
    val accessibilityLabel: String?,
    val referencingPropertyName: String? = null,
    val sourceProperties: Map<String, String> = emptyMap(),
    val attributes: Map<String, String> = emptyMap(),
    val boundingBox: BoundingBoxInfo?
) {
  internal fun toNode(): TrackProtos.ElementNode =
      TrackProtos.ElementNode.newBuilder().apply {
        setNodeName(nodeName)
        // Null optional fields are skipped, so the proto field stays unset instead of receiving a
        // null.
        nodeText?.let { setNodeText(it) }
        id?.let { setNodeId(it) }
        accessibilityLabel?.let { setAccessibilityLabel(it) }
        referencingPropertyName?.let { setReferencingPropertyName(it) }
        putAllAttributes(attributes.toValueMap())
      }.build()

  class Builder {
    // If setNodeName was never called, build() throws UninitializedPropertyAccessException when it
    // reads this field.
    private lateinit var nodeName: String
    private var nodeText: String? = null
    private val nodeTraits: MutableList<String> = mutableListOf()
    private var id: String? = null
    private var accessibilityIdentifier: String? = null
    private var accessibilityLabel: String? = null
    private var referencingPropertyName: String? = null
    private val sourceProperties: MutableMap<String, String> = mutableMapOf()
    private val attributes: MutableMap<String, String> = mutableMapOf()
    private var boundingBox: BoundingBoxInfo? = null

    fun setNodeName(nodeName: String): Builder = apply { this.nodeName = nodeName }
    // Blank text is normalised to null, so toNode omits it. For example, "  " becomes null and "
    // Buy " becomes "Buy".
    fun setNodeText(nodeText: String): Builder =
        apply { this.nodeText = nodeText.trim().ifEmpty { null } }

    // Traits accumulate in call order, and duplicates are kept.
    fun addNodeTrait(nodeTrait: String): Builder = apply { nodeTraits.add(nodeTrait) }
    fun addAllNodeTraits(nodeTraits: List<String>): Builder = apply {
      this.nodeTraits.addAll(nodeTraits)
    }

    fun setId(id: String): Builder = apply { this.id = id }
    fun setAccessibilityIdentifier(accessibilityIdentifier: String): Builder = apply {
      this.accessibilityIdentifier = accessibilityIdentifier
    }

    fun setAccessibilityLabel(accessibilityLabel: String): Builder = apply {
      // Uses the same trim-or-null rule as setNodeText.
      this.accessibilityLabel = accessibilityLabel.trim().ifEmpty { null }
    }

    fun setReferencingPropertyName(referencingPropertyName: String): Builder = apply {
      this.referencingPropertyName = referencingPropertyName
    }

    fun putSourceProperty(key: String, value: String): Builder = apply {
      // A repeated key overwrites the earlier value; the same holds for putAll and for attributes.
      sourceProperties[key] = value
    }

    fun putAllSourceProperties(properties: Map<String, String>): Builder = apply {
      sourceProperties.putAll(properties)
    }

    fun putAttribute(key: String, value: String): Builder = apply { attributes[key] = value }
    fun putAllAttributes(properties: Map<String, String>): Builder = apply {
      attributes.putAll(properties)
    }

    fun setBoundingBox(boundingBox: BoundingBoxInfo): Builder = apply {
      this.boundingBox = boundingBox
    }

    // toList and toMap copy the builder's collections, so later builder calls cannot change an
    // already built NodeInfo.
    fun build(): NodeInfo = NodeInfo(
        nodeName,
        nodeText,
        nodeTraits.toList(),
        id,
        accessibilityIdentifier,
        accessibilityLabel,
        referencingPropertyName,
        sourceProperties.toMap(),
        attributes.toMap(),
        boundingBox
    )
  }
}
