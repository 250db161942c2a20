/*
 * Immutable holder for a coordinate pair and a button code; buttonInfo returns the button.
 */
package dev.telreren.client;

record MouseButtonEvent(double x, double y, int button) {
    int buttonInfo() {
        return button;
    }
}
