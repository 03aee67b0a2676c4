/*
 * Builds an edit place token such as "#invoice/42/EDIT" from entity type, id and view mode.
 */
package com.alrito.common.constants;

public class PlaceTokens {

    public static String getEditPlaceToken(String entityType, String entityId, ViewMode mode) {
        return "#" + entityType + "/" + entityId + "/" + mode;
    }
}
