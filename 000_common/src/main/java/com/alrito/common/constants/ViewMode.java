/*
 * Lists the view modes a place token can carry; only EDIT exists.
 */
package com.alrito.common.constants;

public enum ViewMode {
    EDIT
}
