/*
 * Gathers exactly thirty FilterSetting values, in argument order, into an unmodifiable list.
 * getEntries exposes that list whole and get reads it by zero-based position, so argument n maps
 * to index n - 1. Instances are fixed once built, because there is no setter and the list rejects
 * changes.
 */
package com.allario.photoeditor.api;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Holds a fixed list of {@link FilterSetting} entries, one per filter.
 * All 30 filter slots must be provided explicitly.
 */
public final class FilterSettings {
    /**
     * Unmodifiable list of size thirty; callers of getEntries get an UnsupportedOperationException
     * if they try to add, remove or set an entry.
     */
    @NonNull private final List<FilterSetting> entries;

    public FilterSettings( @NonNull FilterSetting setting1,
            @NonNull FilterSetting setting2,
            @NonNull FilterSetting setting3,
            @NonNull FilterSetting setting4,
            @NonNull FilterSetting setting5,
            @NonNull FilterSetting setting6,
            @NonNull FilterSetting setting7,
            @NonNull FilterSetting setting8,
            @NonNull FilterSetting setting9,
            @NonNull FilterSetting setting10,
            @NonNull FilterSetting setting11,
            @NonNull FilterSetting setting12,
            @NonNull FilterSetting setting13,
            @NonNull FilterSetting setting14,
            @NonNull FilterSetting setting15,
            @NonNull FilterSetting setting16,
            @NonNull FilterSetting setting17,
            @NonNull FilterSetting setting18,
            @NonNull FilterSetting setting19,
            @NonNull FilterSetting setting20,
            @NonNull FilterSetting setting21,
            @NonNull FilterSetting setting22,
            @NonNull FilterSetting setting23,
            @NonNull FilterSetting setting24,
            @NonNull FilterSetting setting25,
            @NonNull FilterSetting setting26,
            @NonNull FilterSetting setting27,
            @NonNull FilterSetting setting28,
            @NonNull FilterSetting setting29,
            @NonNull FilterSetting setting30) {

        FilterSetting[] arr = {setting1, setting2, setting3, setting4, setting5, setting6, setting7, setting8, setting9, setting10, setting11, setting12, setting13, setting14, setting15, setting16, setting17, setting18, setting19, setting20, setting21, setting22, setting23, setting24, setting25, setting26, setting27, setting28, setting29, setting30};
        // List.of throws a NullPointerException if any argument is null, so the NonNull
        // annotations are enforced at run time here.
        this.entries = List.of(arr);
    }

    @NonNull
    public List<FilterSetting> getEntries() {
        return entries;
    }

    @NonNull
    public FilterSetting get(int index) {
        // Valid indexes are 0 to 29, with setting1 at 0; any other index throws
        // IndexOutOfBoundsException.
        return entries.get(index);
    }
}
