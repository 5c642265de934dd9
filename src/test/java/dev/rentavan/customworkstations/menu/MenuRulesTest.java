/*
 * Unit checks, with no server, for three pure rules the menus use: how StorageAmountPlan spreads
 * an amount over slots, how SearchText cleans and compares queries, and how Pagination clamps a
 * page index.
 */
package dev.rentavan.customworkstations.menu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rentavan.customworkstations.catalog.Page;
import dev.rentavan.customworkstations.catalog.Pagination;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** The rules the menu jobs rest on: storage limits, search text and catalog paging. */
class MenuRulesTest {

    @Test
    void storagePlanFillsMatchingStacksFirstThenEmptySlotsUpToTheirLimits() {
        StorageAmountPlan.Slot[] slots = {
                new StorageAmountPlan.Slot(0, 64, true, true),
                new StorageAmountPlan.Slot(60, 64, true, false),
                new StorageAmountPlan.Slot(10, 64, false, false),
                new StorageAmountPlan.Slot(0, 16, true, true)};
        // Trace for 70: the matching slot at 60 of 64 takes 4, the empty 64-slot takes 64, the
        // empty 16-slot takes the last 2, and the non-matching slot keeps its 10.
        StorageAmountPlan plan = StorageAmountPlan.into(slots, 70).orElseThrow();
        assertArrayEquals(new int[] {64, 64, 10, 2}, plan.amounts());
        assertEquals(70, plan.movedAmount());
        // Capacity counts only usable room, 4 + 64 + 16 = 84, so asking for 500 moves just 84.
        assertEquals(84, StorageAmountPlan.capacity(slots));
        assertEquals(84, StorageAmountPlan.into(slots, 500).orElseThrow().movedAmount());
        StorageAmountPlan.Slot[] full = {new StorageAmountPlan.Slot(64, 64, true, false)};
        // No room at all gives an empty Optional rather than a plan that moves zero.
        assertEquals(Optional.empty(), StorageAmountPlan.into(full, 1));
    }

    @Test
    void searchTextIsCleanedAndComparedWithoutCaseAccentsOrPunctuation() {
        // Runs of whitespace collapse to one space and the ends are trimmed.
        assertEquals("iron ingot", SearchText.cleanQuery("  iron \t  ingot "));
        assertEquals(SearchText.MAX_QUERY_CODE_POINTS, SearchText.cleanQuery("x".repeat(80)).length());
        // Accents are stripped, case is lowered and punctuation becomes single spaces.
        assertEquals("creme brulee 2", SearchText.normalize("Crème-Brûlée_#2!"));
        assertTrue(SearchText.matches("BRULEE", "crème brûlée"));
        // A blank query matches everything.
        assertTrue(SearchText.matches(" ", "anything"));
        assertFalse(SearchText.matches("gold", "Iron Ingot"));
    }

    @Test
    void catalogPagesAreClampedAndTheLastOneIsPartial() {
        List<Integer> values = List.of(1, 2, 3, 4, 5);
        // Five values at two per page make three pages; index 9 clamps to the last one, which
        // holds only 5 and has a previous page but no next.
        assertEquals(new Page<>(List.of(5), 2, 3, true, false), Pagination.page(values, 9, 2));
        // A negative index clamps to the first page.
        assertEquals(new Page<>(List.of(1, 2), 0, 3, false, true), Pagination.page(values, -1, 2));
        assertEquals(new Page<>(List.of(3, 4), 1, 3, true, true), Pagination.page(values, 1, 2));
        // An empty list gives zero pages at index 0, with neither flag set.
        assertEquals(new Page<Integer>(List.of(), 0, 0, false, false), Pagination.page(List.of(), 0, 2));
    }
}
