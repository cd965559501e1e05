// Replaces com.futuremind.recyclerviewfastscroll.SectionTitleProvider (library not served by any
// registry): an adapter implementing it gives the FastScroller the bubble title of a position.
package com.futuremind.recyclerviewfastscroll;

public interface SectionTitleProvider {
    String getSectionTitle(int position);
}
