// Stand-in for the ArcGIS Runtime for Android 10.2 type of this name, which no registry serves: written from this project's callers.
package com.esri.android.map.event;

import java.io.Serializable;

public interface OnStatusChangedListener extends Serializable {
    void onStatusChanged(Object source, STATUS status);

    enum STATUS {
        INITIALIZED, LAYER_LOADED, INITIALIZATION_FAILED, LAYER_LOADING_FAILED;

        private StatusError error;

        /** Why the last failure of this status happened, or null. */
        public StatusError getError() {
            return error;
        }

        public STATUS withError(String description) {
            error = new StatusError(description);
            return this;
        }
    }

    final class StatusError {
        private final String description;

        StatusError(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }
}
