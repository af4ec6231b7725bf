package io.heap.core.api.plugin.model

import io.heap.core.common.util.sanitizeProperties
import java.net.URI

/**
 * Data class holding the properties for a [Pageview].
 */
data class PageviewProperties @JvmOverloads private constructor(
  val componentOrClassName: String? = null,

  val title: String? = null,

  val uri: URI? = null,

  private val rawSourceProperties: Map<String, Any> = mapOf()
) {

  /**
   * Provides the source properties with their arbitrary non-null values sanitized to `String`.
   * Computed anew on each access.
   */
  val sourceProperties: Map<String, String>
    get() = sanitizeProperties(rawSourceProperties)

  /**
   * A builder pattern for creating [PageviewProperties]. Although [PageviewProperties]
   * contains fixed fields, it may also be possible to add variable or [source properties]
   * (PageviewProperties.sourceProperties).
   */
  class Builder {

    private var componentOrClassName: String? = null
    private var title: String? = null
    private var uri: URI? = null
    private val sourceProperties = mutableMapOf<String, Any>()

    /**
     * @param title of the [Pageview]'s base title attribute. (ex "Discover", "Browse")
     */
    fun setTitle(title: String?) = apply { this.title = title }

    /**
     * @param componentOrClassName of the [Pageview]'s component or class.
     * (ex "com.example.app.FeedFragment", "com.example.app.BrowseActivity")
     * <P>
     * Can be null.
     */
    fun setComponentOrClassName(componentOrClassName: String?) = apply { this.componentOrClassName = componentOrClassName }

    /**
     * @param uri of the [Pageview].
     * (ex file:///my/path.txt, heap://somescreen/)
     */
    fun setUri(uri: URI?) = apply { this.uri = uri }

    // A repeated key replaces the earlier value. Values stay raw here and are only sanitized when
    // sourceProperties is read.
    fun putSourceProperty(key: String, value: Any) = apply { sourceProperties[key] = value }

    // Merged into entries already added; where keys clash, the incoming map's values win.
    fun putAllSourceProperties(properties: Map<String, Any>) = apply { sourceProperties.putAll(properties) }

    // Fields never set stay null, and source properties stay empty.
    fun build() = PageviewProperties(componentOrClassName, title, uri, sourceProperties.toMap())
  }

  companion object {
    /**
     * All fields null and no source properties; Pageview.NONE uses this.
     */
    internal val EMPTY = PageviewProperties()
  }
}
