/*
 * Picks how MixedFeedAdapter2 treats card headers: shown, hidden, or shown with fixed captions.
 */
package app.feed2

enum class FeedHeaderMode {
    DEFAULT, NO_HEADERS, PLUS_ONE
}
