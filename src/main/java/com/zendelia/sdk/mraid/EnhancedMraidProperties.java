package com.zendelia.sdk.mraid;

/**
 * Helper classes for extended MRAID model-classes used to hold the information
 * of different MRAID properties.
 * 
 * @see MraidProperties from where this subclass is derived.
 */
public final class EnhancedMraidProperties extends MraidProperties {
	
	/**
	 * The class only holds nested types; it cannot be instantiated or subclassed.
	 */
	private EnhancedMraidProperties() {
		// hide constructor
	}

    /**
     * This enum represents the extended YOCMRAID ad positions
     * defined for the properties of expand and resize.
     */
    public enum AdPosition {
        TOP("top"),
        BOTTOM("bottom");

        AdPosition(String displayName) {
            this.displayName = displayName;
        }

        private final String displayName;
        /**
         * Returns the YOCMRAID string that create() maps back to this constant, so both must stay
         * in sync.
         */
        @Override
        public final String toString() {
            return displayName;
        }

        /**
         * Creates an instance of {@link AdPosition} from a String given e.g. via JavaScript.
         *
         * @param position The 'to-string' enum as expected by MRAID.
         * @return The created enum from the given String, or null if String didn't hold a value in enum.
         */
        public static AdPosition create(String position) {
            // The match is exact and case-sensitive: "Top" yields null. Callers must handle null,
            // unlike CloseButtonPosition.create(), which falls back to TOP_RIGHT.
            AdPosition pos = null;

            if (position == null) return null;

            if (position.equals("top"))
                pos = TOP;
            else if (position.equals("bottom"))
                pos = BOTTOM;

            return pos;
        }
    }
	
	/**
	 * This enum represents the extended YOCMRAID CloseButtonPositions
	 * in the {@link EnhancedMraidProperties.ResizeProperties}.
	 */
    public enum CloseButtonPosition {
        TOP_LEFT("top-left"), TOP_RIGHT("top-right"), BOTTOM_LEFT(
                "bottom-left"), BOTTOM_RIGHT("bottom-right"), CENTER("center"), TOP_CENTER(
                "top-center"), BOTTOM_CENTER("bottom-center");

        CloseButtonPosition(String displayName) {
            this.displayName = displayName;
        }

        // The value of the current close button position
        private final String displayName;

        // Converts the current close button position to a String
        // representationused by YOCMRAID.
        @Override
        public final String toString() {
            return displayName;
        }

        /**
         * Creates an instance of this enum type from a String given e.g. via
         * JavaScript.
         * 
         * @param closeButtonPosition
         *            The 'to-string' enum as described by YOCMRAID.
         * @return The created enum from the given String; if String didn't hold
         *         a value in the enum, the default value of the this enum type
         *         (as described by MRAID) will be returned, i.e.
         *         CloseButtonPosition#TOP_RIGHT.
         */
        public static CloseButtonPosition create(String closeButtonPosition) {

            // Null or any unknown string, such as "Top-Left" with capitals, yields TOP_RIGHT.
            CloseButtonPosition ret = TOP_RIGHT;

            if (closeButtonPosition == null)
                return ret;

            // These strings must equal the display names given to the constants above.
            if (closeButtonPosition.equals("top-left"))
                ret = TOP_LEFT;
            else if (closeButtonPosition.equals("top-right"))
                ret = TOP_RIGHT;
            else if (closeButtonPosition.equals("bottom-left"))
                ret = BOTTOM_LEFT;
            else if (closeButtonPosition.equals("bottom-right"))
                ret = BOTTOM_RIGHT;
            else if (closeButtonPosition.equals("center"))
                ret = CENTER;
            else if (closeButtonPosition.equals("top-center"))
                ret = TOP_CENTER;
            else if (closeButtonPosition.equals("bottom-center"))
                ret = BOTTOM_CENTER;

            return ret;
        }
	}

    /**
     * Model-class holding the title, message and button labels of an alert dialog.
     */
    public static class AlertData {
        private final String title;
        private final String message;
        private final String okButtonLabel;
        private final String cancelButtonLabel;
        /**
         * All fields are final, so an instance cannot change after construction.
         */
        public AlertData(String title, String message, String okBtnLabel, String cancelBtnLabel) {
            this.title = title;
            this.message = message;
            this.okButtonLabel = okBtnLabel;
            this.cancelButtonLabel = cancelBtnLabel;
        }
        public String getTitle() {return this.title;}
        public String getMessage() {return this.message;}
        public String getOKButtonLabel() {return this.okButtonLabel;}
        public String getCancelButtonLabel() {return this.cancelButtonLabel;}
    }

}
