/*
 * Converts between numeric serials and eight-character Bluetooth names, and classifies boards by
 * the name's leading letter: 'B' means MICROCHIP and 'C' means BLUFI. For serials from 0 to
 * 99999999, buildBluetoothName yields names that isValidBluetoothName accepts. parseBoardType
 * validates a name before classifying it and reports bad names to Crashlytics.
 */
package app.laundry;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

public abstract class BluetoothNames {
	public static String buildBluetoothName(int serialNumber) {

		StringBuilder s = new StringBuilder(Integer.toString(serialNumber));

		// Left-pads to eight digits, then overwrites the first digit with the letter: 12345678
		// becomes B2345678, 23456789 becomes C3456789 and 345 becomes B0000345.
		while (s.length() < 8) {
			s.insert(0, "0");
		}

		if (serialNumber <= 19999999) {
			s.setCharAt(0, 'B');
		}
		else {
			s.setCharAt(0, 'C');
		}

		return s.toString();
	}

	public static BoardType parseBoardType(String bluetoothName) {
		// An invalid name is recorded as a non-fatal exception and yields UNKNOWN rather than
		// throwing.
		if (!BluetoothNames.isValidBluetoothName(bluetoothName)) {
			FirebaseCrashlytics.getInstance()
							   .recordException(new Exception(String.format(Locale.US, "Invalid bluetooth name (%s)",
															  bluetoothName))
			);

			return new BoardType(BoardType.UNKNOWN);
		}

		switch (bluetoothName.trim().charAt(0)) {
			case 'B':
				return new BoardType(BoardType.MICROCHIP);
			case 'C':
				return new BoardType(BoardType.BLUFI);
			default:
				break;
		}

		return new BoardType(BoardType.UNKNOWN);
	}

	public static boolean isValidBluetoothName(String bluetoothName) {
		if (TextUtils.isEmpty(bluetoothName)) {
			return false;
		}

		bluetoothName = bluetoothName.trim();

		if (bluetoothName.length() != 8) {
			return false;
		}

		if (bluetoothName.charAt(0) != 'B' && bluetoothName.charAt(0) != 'C') {
			return false;
		}

		for (int i = 1; i < bluetoothName.length(); i++) {
			if (bluetoothName.charAt(i) < '0' || bluetoothName.charAt(i) > '9') {
				return false;
			}
		}

		return true;
	}

	/**
	 * Unlike the name check, nothing is trimmed here. The first digit must be 1 or 2, matching the
	 * serial ranges that buildBluetoothName maps to 'B' and 'C'.
	 */
	public static boolean isValidSerial(String serial) {
		if (TextUtils.isEmpty(serial)) {
			return false;
		}

		if (serial.length() != 8) {
			return false;
		}

		if (serial.charAt(0) != '1' && serial.charAt(0) != '2') {
			return false;
		}

		for (int i = 1; i < 8; i++) {
			if (serial.charAt(i) < '0' || serial.charAt(i) > '9') {
				return false;
			}
		}

		return true;
	}

	public static class BoardType {
		public static final int BLUFI = 2;
		public static final int MICROCHIP = 1;
		static final int UNKNOWN = 0;
		public final int code;

		public BoardType(int code) {
			this.code = code;
		}

		@NonNull
		@Override
		public String toString() {
			switch (code) {
				case BLUFI:
					return "BLUFI";
				case MICROCHIP:
					return "MICROCHIP";
				case UNKNOWN:
					return "Unknown";
			}

			return String.format(Locale.US, "%d", code);
		}
	}
}
