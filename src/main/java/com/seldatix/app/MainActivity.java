/*
 * An activity whose behavior comes entirely from the inherited Capacitor BridgeActivity.
 */
package com.seldatix.app;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
