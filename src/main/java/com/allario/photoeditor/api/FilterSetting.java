package com.allario.photoeditor.api;

/**
 * Represents a setting for a filter in the photo editor.
 * Use visibility flag to show/hide the filter.
 */
public final class FilterSetting {

    private final String title;
    private final boolean visible;

    public FilterSetting(String title, boolean visible) {
        // Hidden filters may have a null or blank title. Visible ones need at least one
        // non-whitespace character.
        if (visible && (title == null || title.trim().isEmpty())) {
            throw new IllegalArgumentException("The title must not be null or empty for visible filters.");
        }
        this.title = title;
        this.visible = visible;
    }

    public String getTitle() {
        return title;
    }

    public boolean isVisible() {
        return visible;
    }
}
