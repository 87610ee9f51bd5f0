/*
 * Builds one fixed index of three chapters of clip a, one of clip b and a click link for each. It
 * checks chapter offsets, the walk over clip groups, and lookups by kind, time and clip.
 */
package jp.zalrirex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The chapter and link index of a meta file: offsets, lookups and groups of clips. */
public class SearchIndexTest
{
	/**
	 * Each entry has a kind, a clip key, a start and end in ms, and a text of clip, title and
	 * chapter name. Building a fresh index per test keeps the group position from carrying over.
	 */
	static SearchIndex chapters()
	{
		SearchIndex index = new SearchIndex();
		index.addEntry(SearchIndex.KIND_MAIN, "a", 0, 1999, "a&&One&&one");
		index.addEntry(SearchIndex.KIND_MAIN, "a", 2000, 2999, "a&&Two&&two");
		index.addEntry(SearchIndex.KIND_MAIN, "a", 3000, 4000, "a&&Three&&three");
		index.addEntry(SearchIndex.KIND_MAIN, "b", 0, 999, "b&&Four&&four");
		index.addEntry(SearchIndex.KIND_CLICK_LINK, "a", 0, 4000, "x&&_blank&&http://a.example/");
		index.addEntry(SearchIndex.KIND_CLICK_LINK, "b", 0, 999, "x&&_blank&&http://b.example/");
		return index;
	}

	@Test
	public void chapterOffsets()
	{
		SearchIndex index = chapters();
		assertEquals(2000, index.offsetOf("two"));
		// An unknown chapter name gives 0.
		assertEquals(0, index.offsetOf("none"));
		// 500 lies in One, so the next start is Two's 2000; 9000 lies past every chapter and gives
		// -1.
		assertEquals(2000, index.nextOffset(500));
		assertEquals(0, index.nextOffset(3500));
		assertEquals(-1, index.nextOffset(9000));
		// within 1.3 s of a chapter's start: the chapter before, else this one's start
		assertEquals(0, index.previousOffset(2500));
		assertEquals(2000, index.previousOffset(3400));
		assertEquals(0, index.previousOffset(500));
		assertTrue(index.containsOffset(3500));
	}

	@Test
	public void groupsOfClips()
	{
		SearchIndex index = chapters();
		// Groups follow the order in which clips were first added: a, then b, with null before a.
		assertEquals("a", index.current());
		assertEquals("b", index.next());
		assertTrue(index.containsOffset(500));
		// In group b, 500 lies in its only chapter and gives -2 rather than an offset.
		assertEquals(-2, index.previousOffset(500));
		assertEquals("a", index.previous());
		assertNull(index.previous());
		// past the last group: jumpTo goes to the first, setPosition stays
		index.jumpTo(1);
		index.setPosition(3);
		assertEquals("b", index.current());
		index.jumpTo(3);
		assertEquals("a", index.current());
	}

	@Test
	public void lookupByKindTimeAndClip()
	{
		SearchIndex index = chapters();
		assertEquals("x&&_blank&&http://a.example/", index.lookup(SearchIndex.KIND_CLICK_LINK, 1000, "a"));
		assertEquals("x&&_blank&&http://b.example/", index.lookup(SearchIndex.KIND_CLICK_LINK, 500, "b"));
		// b's link ends at 999 ms, so 2000 finds nothing.
		assertNull(index.lookup(SearchIndex.KIND_CLICK_LINK, 2000, "b"));
		assertTrue(index.hasEntries(SearchIndex.KIND_CLICK_LINK) && !index.hasEntries(SearchIndex.KIND_TIMED_LINK));
		// The filtered index keeps only b's entries, so a's link is gone.
		SearchIndex links = index.filterByKey("b");
		assertNull(links.lookup(SearchIndex.KIND_CLICK_LINK, 500, "a"));
		assertEquals("x&&_blank&&http://b.example/", links.lookup(SearchIndex.KIND_CLICK_LINK, 500, "b"));
	}
}
