// Stand-in for the Capacitor web-view host activity (its androidx deps aren't served).
package com.getcapacitor;

/**
 * Empty here. Capacitor's builds its web-view bridge on create.
 */
public class BridgeActivity extends android.app.Activity {}
