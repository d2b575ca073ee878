package com.cyderex.model.query.webold;

import static com.cyderex.model.query.IntModelFixture.ids;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.cyderex.model.query.IntModelFixture;

import org.junit.Test;

public class PagePropagationExplorerTest {

	@Test
	public void showsAndSetsXorSubPages() throws Exception {
		// The generic fixture method casts to OldWebExplorer here; another explorer type fails
		// with ClassCastException.
		OldWebExplorer xp = IntModelFixture.explorer();
		PagePropagationExplorer pp = xp.pagePropagation();
		// from sp1 to a component of sp2: sp2 is shown, and selected
		assertEquals(asList("sp2"), ids(pp.getReachableXorSubPages(xp.getById("nf6"))));
		assertEquals(asList("sp2"), ids(pp.getSetXorSubPages(xp.getById("nf6"))));
		// to the XOR page itself: its default sub-page
		assertEquals(asList("sp1"), ids(pp.getReachableXorSubPages(xp.getById("nf7"))));
		// within sp2: shown, but already selected
		assertEquals(asList("sp2"), ids(pp.getReachableXorSubPages(xp.getById("nf10"))));
		// nf10 stays within the already-selected sp2, so nothing is set and the list is empty.
		assertEquals(asList(), ids(pp.getSetXorSubPages(xp.getById("nf10"))));
	}
}
