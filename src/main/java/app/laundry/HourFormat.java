package app.laundry;

/**
 * Checks for the 24-hour time format setting.
 */
public abstract class HourFormat {

		/**
		 * Determines whether the given setting value selects the 24-hour format.
		 * @param str setting value
		 * @return true if the value is "24", ignoring case
		 */
		public static boolean isTwentyFourHour(final String str){
			// Only the exact text "24" matches; "24h" or " 24" do not, and a null string throws.
			return str.equalsIgnoreCase(Integer.toString(24));
		}

}
