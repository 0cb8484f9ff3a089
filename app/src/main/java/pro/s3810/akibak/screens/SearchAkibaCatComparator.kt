package pro.s3810.akibak.screens

import pro.s3810.akibak.api.Event

class SearchAkibaCatComparator<T> : Comparator<Event> {
    /**
     * Ascending by start; equal starts give 0, so a stable sort keeps input order.
     */
    override fun compare(a: Event, b: Event): Int = compareValues(a.start, b.start)
}
