/*
 * Holds the details of one interaction with a notification. Every field except source is optional
 * and defaults to null. Builder offers a fluent alternative to the constructor, and its setters
 * take nulls and store strings exactly as given, without trimming.
 */
package io.heap.core.api.model

data class NotificationInteractionProperties(
  val source: NotificationInteractionSource,
  val titleText: String? = null,
  val bodyText: String? = null,
  val category: String? = null,
  val action: String? = null,
  val componentOrClassName: String? = null,
) {
  class Builder {
    /**
     * Defaults to UNKNOWN, so build() succeeds without setSource, while the constructor itself has
     * no default for source.
     */
    private var source: NotificationInteractionSource = NotificationInteractionSource.UNKNOWN
    private var titleText: String? = null
    private var bodyText: String? = null
    private var category: String? = null
    private var action: String? = null
    private var componentOrClassName: String? = null

    fun setSource(source: NotificationInteractionSource): Builder {
      this.source = source
      return this
    }

    fun setTitleText(titleText: String?): Builder {
      this.titleText = titleText
      return this
    }

    fun setBodyText(bodyText: String?): Builder {
      this.bodyText = bodyText
      return this
    }

    fun setCategory(category: String?): Builder {
      this.category = category
      return this
    }

    fun setAction(action: String?): Builder {
      this.action = action
      return this
    }

    fun setComponentOrClassName(componentOrClassName: String?): Builder {
      this.componentOrClassName = componentOrClassName
      return this

    }

    /**
     * Each call builds a new instance from the current fields, so the builder can be reused and
     * later setters affect only later builds.
     */
    fun build(): NotificationInteractionProperties {
      return NotificationInteractionProperties(
        source = source,
        titleText = titleText,
        bodyText = bodyText,
        category = category,
        action = action,
        componentOrClassName = componentOrClassName,
      )
    }
  }
}
