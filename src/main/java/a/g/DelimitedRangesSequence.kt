package a.g

/**
 * A sequence that returns the ranges of the substrings of the original string that lie between the matches
 * found by [getNextMatch]. The ranges are returned in the order in which they occur in the original string.
 *
 * @param input The string to search in.
 * @param startIndex The index marking the start of the first search.
 * @param limit The maximum number of ranges to return, or 0 for no limit.
 * @param getNextMatch A function that returns the index and length of the next match searching from the given index, or null if there is none.
 */
internal class DelimitedRangesSequence(
    private val input: CharSequence,
    private val startIndex: Int,
    private val limit: Int,
    private val getNextMatch: (input: CharSequence, startIndex: Int) -> Pair<Int, Int>?
) : Sequence<IntRange> {
    /**
     * Iteration is lazy: a range is computed only when hasNext or next asks for it, and each
     * iterator starts a fresh search.
     */
    override fun iterator(): Iterator<IntRange> = object : Iterator<IntRange> {
        // hasNext and next share one computed range. -1 means it is not computed yet, so repeated
        // hasNext calls search only once per range.
        private var nextState: Int = -1 // -1 for unknown, 0 for done, 1 for continue
        private var nextItem: IntRange? = null
        private var counter = 0
        // A negative startIndex searches from 0, and one past the end searches from input.length.
        private var nextSearchIndex: Int = startIndex.coerceIn(0, input.length)
        private var searchStart: Int = nextSearchIndex

        private fun calcNext() {
            // -1 here means the final range, which runs to the end of the input, has already been
            // produced.
            if (nextSearchIndex < 0) {
                nextState = 0
                nextItem = null
            } else {
                // The counter advances only when limit is positive. Once it reaches limit, the
                // rest of the input becomes the final range, so at most limit ranges come out.
                // After an empty match at the end, the search index passes input.length and no
                // further search runs.
                val match = if (limit > 0 && ++counter >= limit || nextSearchIndex > input.length) null else getNextMatch(input, nextSearchIndex)
                if (match == null) {
                    // If the last match ends the input, this range is empty.
                    nextItem = searchStart..input.lastIndex
                    nextSearchIndex = -1
                } else {
                    val (index, len) = match
                    // Example: in "a,b" a match (1, 1) gives the range 0..0, then searchStart is 2
                    // and the final range is 2..2.
                    nextItem = searchStart until index
                    searchStart = index + len
                    // Continue searching after the match. Bump the index in the case of an empty match.
                    nextSearchIndex = searchStart + (if (len == 0) 1 else 0)
                }
                nextState = 1
            }
        }

        override fun hasNext(): Boolean {
            if (nextState == -1)
                calcNext()
            return nextState == 1
        }

        override fun next(): IntRange {
            if (nextState == -1)
                calcNext()
            if (nextState == 0)
                throw NoSuchElementException()
            // The cast holds because nextState is 1 only after calcNext has set nextItem.
            val result = nextItem as IntRange
            nextItem = null
            nextState = -1
            return result
        }
    }
}
