package com.dc.angry.base.arch.node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A slash-separated path such as "helper/pay". Empty segments are dropped, so "" (and "/") is the
 * root path with no segments.
 */
public class Path {

    private final String raw;
    private final List<String> segments;

    public Path(String path) {
        this.raw = path == null ? "" : path;
        List<String> parts = new ArrayList<>();
        for (String part : this.raw.split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        this.segments = Collections.unmodifiableList(parts);
    }

    public List<String> getSegments() {
        return segments;
    }

    @Override
    public String toString() {
        return raw;
    }
}
