/*
 * Views that accept a single tint color applied as a filter.
 */
package fi.fennovo.goteam.client.views;

public interface Colorable {
    public void setFilter(int color);
}
