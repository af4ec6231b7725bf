/*
 * Carries a pageview's component or class name, title, URI and two raw property maps. Instances
 * come only from the nested Builder or from EMPTY, because the constructor is private. The Builder
 * collects values in mutable fields, and build() hands snapshots of them to the constructor. The
 * public map getters run sanitizeProperties on every read instead of storing the result.
 */
package io.heap.core.api.plugin.model

import io.heap.core.common.util.sanitizeProperties

import java.net.URI

/**
 * Container class for the properties of a pageview.
 */
data class PageviewProperties @JvmOverloads private constructor(
    val componentOrClassName: String? = null,
    val title: String? = null,
    val uri: URI? = null,
    private val rawSourceProperties: Map<String, Any> = mapOf(),
    private val rawProperties: Map<String, Any> = mapOf()
) {

    /**
     * Source properties for the Pageview event.
     */
    val sourceProperties: Map<String, String>
        get() = rawSourceProperties.sanitizeProperties()

    /**
     * Properties for the Pageview event.
     */
    val properties: Map<String, String>
        get() = rawProperties.sanitizeProperties()

    /**
     * A builder class for [PageviewProperties].
     */
    class Builder {
        private var componentOrClassName: String? = null
        private var title: String? = null
        private var uri: URI? = null

        // Source properties and event properties are kept in separate maps, and putting a key that
        // already exists replaces its earlier value.
        private val sourceProperties: MutableMap<String, Any> = mutableMapOf()
        private val properties: MutableMap<String, Any> = mutableMapOf()

        fun setTitle(title: String?) = apply { this.title = title }
        fun setComponentOrClassName(componentOrClassName: String?) = apply { this.componentOrClassName = componentOrClassName }
        fun setUri(uri: URI?) = apply { this.uri = uri }

        fun putSourceProperty(key: String, value: Any) = apply { sourceProperties[key] = value }
        fun putAllSourceProperties(properties: Map<String, Any>) = apply { sourceProperties.putAll(properties) }

        fun putAllProperties(properties: Map<String, Any>) = apply { this.properties.putAll(properties) }

        // toMap gives the instance its own map, so puts made on this builder after build() do not
        // change the built instance.
        fun build() = PageviewProperties(componentOrClassName, title, uri, sourceProperties.toMap(), properties.toMap())
    }

    companion object {
        internal val EMPTY = PageviewProperties()
    }
}
