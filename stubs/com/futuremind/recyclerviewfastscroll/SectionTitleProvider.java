// Stand-in for the recyclerviewfastscroll library's SectionTitleProvider (com.futuremind, not
// served): the adapter names the section of a position for the FastScroller's bubble.
package com.futuremind.recyclerviewfastscroll;

public interface SectionTitleProvider {

    String getSectionTitle(int position);
}
