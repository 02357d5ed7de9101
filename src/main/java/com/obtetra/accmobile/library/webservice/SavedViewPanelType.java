/*
 * Names the kinds of saved-view panel; these names are the panelType strings written to and read
 * from JSON.
 */
package com.obtetra.accmobile.library.webservice;

public enum SavedViewPanelType {
    Empty,
    Armed,
    Map,
    Web,
    Ttx,
    Image,
}
