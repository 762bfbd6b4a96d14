package unnamed;

public final class KeyQueue {
	
	private byte[] kinds;
	private char[] keys;
	private int head;
	private int tail;
	private int lastKind;
	private char lastKey;
	private boolean hasKey;
	
	public KeyQueue() {
		this.tail = 0;
		this.kinds = new byte[10];
		this.keys = new char[10];
		this.head = 0;
		this.hasKey = false;
	}
	
	public final int getLastKind() {
		return this.lastKind;
	}
	
	public final synchronized char poll() {
		if (!this.hasKey) {
			return '\uffff';
		}
		this.lastKind = this.kinds[this.head];
		this.lastKey = this.keys[this.head];
		if (++this.head == 10) {
			this.head = 0;
		}
		this.hasKey = (this.head != this.tail);
		return this.lastKey;
	}
	
	private void push(final byte kind, final char key) {
		this.keys[this.tail] = key;
		this.kinds[this.tail] = kind;
		if (++this.tail == 10) {
			this.tail = 0;
		}
		this.hasKey = true;
	}
	
	public final synchronized void pressKey(final int keyCode) {
		int index;
		if ((index = keyToIndex(keyCode)) != -1) {
			this.push((byte)0, "0123456789*#".charAt(index));
			return;
		}
		this.push((byte)0, keyToSpecial(keyCode));
	}
	
	public final synchronized void releaseKey(final int keyCode) {
		int index;
		if ((index = keyToIndex(keyCode)) != -1) {
			this.push((byte)1, "0123456789*#".charAt(index));
			return;
		}
		this.push((byte)1, keyToSpecial(keyCode));
	}
	
	// Maps keyboard letters to positions in the keypad character string.
	private static int keyToIndex(final int keyCode) {
		switch (keyCode) {
			case 109: {
				return 0;
			}
			case 114: {
				return 1;
			}
			case 116: {
				return 2;
			}
			case 121: {
				return 3;
			}
			case 102: {
				return 4;
			}
			case 103: {
				return 5;
			}
			case 104: {
				return 6;
			}
			case 118: {
				return 7;
			}
			case 98: {
				return 8;
			}
			case 110: {
				return 9;
			}
			case 117: {
				return 10;
			}
			case 106: {
				return 11;
			}
			default: {
				return -1;
			}
		}
	}
	
	// Maps negative device key codes to control characters.
	private static char keyToSpecial(final int keyCode) {
		switch (keyCode) {
			case -1: {
				return '\u0005';
			}
			case -2: {
				return '\u0006';
			}
			case -3: {
				return '\u0003';
			}
			case -4: {
				return '\u0004';
			}
			case -5: {
				return '\u0002';
			}
			case -6: {
				return '\0';
			}
			case -7: {
				return '\u0001';
			}
			case -8: {
				return '\u0007';
			}
			default: {
				return '\uffff';
			}
		}
	}
}
