package com.zendelia.sdk.mraid;

/**
 * Helper classes for three MRAID model-classes used to hold the information of
 * different MRAID properties.
 */
public class MraidProperties {

	/**
	 * Hides constructor.
	 */
	protected MraidProperties() {
	}

	/**
	 * Instead of Java's standard Boolean.parseBoolean() this method returns a
	 * boolean true if the given string equals "true" or "1" and false for all
	 * other strings - even if the given String object is null.
	 * 
	 * @return Boolean <code>true</code> if value is "true" or "1", 
	 * and otherwise <code>false</code>.
	 */
	public static final boolean createBoolean(String str) {
		// Examples: "1" and "true" give true; "TRUE", "yes", "" and null give false.
		return str != null && (str.equals("true") || str.equals("1"));
	}

	/**
	 * Creates an Integer object representing the integer value depicted by the
	 * given String. If the String does not contain a parsable Integer, an
	 * IllegalArgumentException is thrown.
	 * 
	 * @return int
	 * @throws IllegalArgumentException
	 */
	public static final int createInteger(String str) {

		try {
			// Null, surrounding spaces, decimals and values beyond the int range all fail parsing.
			// "2147483648" therefore throws IllegalArgumentException.
			return Integer.parseInt(str);
		} catch (NumberFormatException nfe) {
			throw new IllegalArgumentException(
					"The given string does not depict an integer value");
		}
	}

	/**
	 * This enum represents the common states an ad container can have.
	 * It is used to determine the state of the ad, but also
	 * for receiving new states of the ad by the web side.
	 */
    public enum State {
        /**
         * These display names are the YOCMRAID state strings; toString() returns them.
         */
        LOADING("loading"), DEFAULT("default"), EXPANDED("expanded"), RESIZED("resized"), HIDDEN(
                "hidden");

        // Hidden constructor for enum type
        State(String str) {
            displayName = str;
        }

        // The value of the current state
        private final String displayName;

        // Converts the current state to a String representation used by YOCMRAID.
        @Override
        public final String toString() {
            return displayName;
        }
    }

	/**
	 * Model-class holding the information for the expand action.
	 */
    public static class ExpandProperties {
		/**
		 * Immutable once constructed; the constructor stores values unchecked.
		 */
		private final int width;
		private final int height;
		private final boolean useCustomClose;

		public ExpandProperties(int width, int height, boolean useCustomClose) {
			this.width = width;
			this.height = height;
			this.useCustomClose = useCustomClose;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public boolean getUseCustomClose() {
			return useCustomClose;
		}

		/**
		 * @return always true; the expanded ad is always modal.
		 */
		public boolean getIsModal() {
			// Ignores all fields; the result never varies.
			return true;
		}
	}

	/**
	 * Model-class holding the information for the resize action.
	 */
    public static class ResizeProperties {
		private final int width;
		private final int height;
		private final EnhancedMraidProperties.CloseButtonPosition customClosePosition;
		private final int offsetX;
		private final int offsetY;
		private final boolean allowOffscreen;

		/**
		 * No validation: negative offsets or sizes and a null close position are stored as given.
		 */
		public ResizeProperties(int width, int height, EnhancedMraidProperties.CloseButtonPosition customClosePosition,
                         int offsetX, int offsetY, boolean allowOffscreen) {
			this.width = width;
			this.height = height;
			this.customClosePosition = customClosePosition;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.allowOffscreen = allowOffscreen;
		}

		public int getWidth() { return width; }

		public int getHeight() { return height; }

		public EnhancedMraidProperties.CloseButtonPosition getCustomClosePosition() {
			return customClosePosition;
		}

		public int getOffsetX() {
			return offsetX;
		}

		public int getOffsetY() {
			return offsetY;
		}

		public boolean getAllowOffscreen() {
			return allowOffscreen;
		}
	}

}
