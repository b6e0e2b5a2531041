package app.tabs

/***
 * Enum used to extract what action should be taken
 */
enum class ToolbarAction {
    SEARCH,
    ORDERING
}
