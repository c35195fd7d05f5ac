/*
 * Drives a Bluetooth detector: a driver thread in run reads measurement frames and hands them to
 * VariableListeners, and between frames it serves requests from other threads. A caller posts a
 * request by clearing its done flag, setting its request flag, then spinning until the driver
 * thread sets the done flag back. The driver thread releases a request even when the exchange
 * fails. Read results land in the *ToRead fields that the getters return. connect starts the link
 * and both threads, and close stops them and prepares fresh Thread objects. A failed exchange
 * calls reconnect, which rebuilds the BluetoothHandler in place; disconnect listeners are told
 * only when a frame read fails.
 */
package com.norvirix.treasuremonitor;

import android.os.SystemClock;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public class Detector implements Runnable {

	/**
	 * Command characters that open each exchange with the detector; each is followed by its own
	 * payload, if any.
	 */
	private static final char WRITE_LANGUAGE = 'L';
	private static final char WRITE_GROUND_BALANCE_MODE = 'M';
	private static final char WRITE_GROUND_MINERALIZATION = 'D';
	private static final char IS_ALIVE = 'V';
	private static final char WRITE_CONFIGURATIONS = 'W';
	private static final char READ_CONFIGURATIONS = 'R';
	private static final char GROUND_BALANCE = 'G';

	public static final char PIN = (char) 0;
	public static final char THR = (char) 1;

	public static final char AUTOMATIC_GROUND_BALANCE = (char) 0;
	public static final char MANUAL_GROUND_BALANCE = (char) 1;

	/**
	 * TIMEOUT is handed to every blocking read; PRE_TIMEOUT goes only to the frame-marker read,
	 * together with a callback that stops the sound.
	 */
	private static final long TIMEOUT = 20000;
	private static final long PRE_TIMEOUT = 500;
	// Registered from the UI thread while the driver thread loops over them.
	private final Collection<VariableListener> listeners = new CopyOnWriteArrayList<>();
	private final Collection<IsConnectedListener> isConnectedListeners = new CopyOnWriteArrayList<>();
	private volatile BluetoothHandler bluetoothHandler = new BluetoothHandler();
	private volatile Thread threadBluetooth = new Thread(bluetoothHandler);
	private volatile Thread threadDetectorDriver = new Thread(this);
	/**
	 * Hold the values of the last read request; readConfigurations and the failure paths set them
	 * back to zero.
	 */
	private volatile int sensitivityToRead;
	private volatile int volumeToRead;
	private volatile char detectionModeToRead;
	private volatile int reflexToRead;
	private volatile int noiseReductionToRead;
	private volatile char languageToRead;
	private volatile char groundBalanceModeToRead;
	private volatile char groundMineralizationToRead;
	private volatile int timeoutCounter;
	/**
	 * Time of the last IS_ALIVE; each request handler sets it to 0 so that the keep-alive at the
	 * end of that pass goes out at once.
	 */
	private volatile long timeToSendIsAlive;
	/**
	 * Request flags set by caller threads and cleared by the driver thread, each paired with a
	 * done flag below that the caller spins on.
	 */
	private volatile boolean read;
	private volatile boolean write;
	private volatile boolean groundBalance;
	private volatile boolean writeLanguage;
	private volatile boolean writeGroundBalanceMode;
	private volatile boolean writeGroundMineralization;
	private volatile boolean doneReading;
	private volatile boolean doneWriting;
	private volatile boolean doneGroundBalance;
	private volatile boolean doneWritingGroundBalanceMode;
    private volatile boolean doneWritingGroundMineralization;
	private volatile boolean doneWritingLanguage;
    /**
     * Last frame start marker, '*' or '@', which decides whether frames and configuration reads
     * carry the extra chars; it is '\0' until the first frame arrives.
     */
    private volatile char firmwareVersion;
	/**
	 * Staged by the setters and sent only when a write request runs on the driver thread.
	 */
	private volatile char detectionModeToWrite;
	private volatile int sensitivityToWrite;
	private volatile int volumeToWrite;
	private volatile int reflexToWrite;
	private volatile int noiseReductionToWrite;
	private volatile char languageToWrite;
	private volatile char groundBalanceModeToWrite;
	private volatile char groundMineralizationToWrite;
	private volatile boolean isConnected;
	/**
	 * Static and shared by every instance; setPlayer must run before connect, since the driver
	 * thread calls stopSound on it.
	 */
	private static volatile Player player;

	@Override
	public void run() {
		// Runs while connected: it ends once a lost link cannot be made again, or when close()
		// ends it. Each pass reads one frame before serving any pending requests.
		while (isConnected()) {
			if (isConnected()) {
				try {
                    char value;
                    // Skip bytes until a frame start marker ('*' or '@') is received
                    do {
                        // The callback passed along with PRE_TIMEOUT only silences the player.
                        value = bluetoothHandler.readChar(TIMEOUT, PRE_TIMEOUT,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        player.stopSound();
                                    }
                                });
                    } while (value != '*' && value != '@');
                    // The start marker also tells the frame layout: '@' frames carry two extra
                    // chars for the inhibit sound and threshold flags, '*' frames do not.
                    firmwareVersion = value;
					// Ten ints, then three chars, in a fixed order that must match what the
					// detector sends, or every later field is read shifted.
					int tensao1 = bluetoothHandler.readInt(TIMEOUT);
					int tensao2 = bluetoothHandler.readInt(TIMEOUT);
					int tensao3 = bluetoothHandler.readInt(TIMEOUT);
					int bobina1 = bluetoothHandler.readInt(TIMEOUT);
					int bobina2 = bluetoothHandler.readInt(TIMEOUT);
					int bobina3 = bluetoothHandler.readInt(TIMEOUT);
					int sensibilidade1 = bluetoothHandler.readInt(TIMEOUT);
					int sensibilidade2 = bluetoothHandler.readInt(TIMEOUT);
					int sensibilidade3 = bluetoothHandler.readInt(TIMEOUT);
					int offset = bluetoothHandler.readInt(TIMEOUT);
					char permitirPulsado = bluetoothHandler.readChar(TIMEOUT);
					char filtroSolo = bluetoothHandler.readChar(TIMEOUT);
					char battery = bluetoothHandler.readChar(TIMEOUT);
                    char inhibitSound = '\0';
                    char threshold = '\0';
					if (firmwareVersion == '@') {
                        inhibitSound = bluetoothHandler.readChar(TIMEOUT);
                        threshold = bluetoothHandler.readChar(TIMEOUT);
					}
					// Only a trailing '#' makes the frame valid; any other char drops the frame
					// without notice, and the next pass hunts for a marker again.
					char id = bluetoothHandler.readChar(TIMEOUT);
					if (id == '#') {
						for (final VariableListener listener : listeners) {
							// A new event is built for each listener, so no two listeners share an
							// instance.
							listener.variableChanged(new VariableChangedEvent(bobina1, bobina2, bobina3, tensao1, tensao2, tensao3, sensibilidade1, sensibilidade2, sensibilidade3, offset, permitirPulsado, filtroSolo, battery, inhibitSound, threshold));
						}
					}
				} catch (Exception ex) {
					// Any frame read failure counts as a lost link. The write, read and
					// ground-balance requests are released through their done flags, so callers
					// waiting on them return before reconnect blocks this thread.
					player.stopSound();
					for (final IsConnectedListener listener : isConnectedListeners) {
						listener.onDisconnect();
					}
					doneWriting = true;
					write = false;
					sensitivityToRead = 0;
					volumeToRead = 0;
					detectionModeToRead = 0;
					reflexToRead = 0;
					noiseReductionToRead = 0;
					doneReading = true;
					read = false;
					doneGroundBalance = true;
					groundBalance = false;
					// If this attempt fails, isConnected is false and the outer loop ends after
					// this pass, ending the thread.
					reconnect();
				}

                // Each write sends its command, flushes, then sends the payload, and repeats the
                // whole exchange until the reply byte is 170. A read failure leaves the loop
                // through the catch.
                if (writeGroundMineralization) {
                    try {
                        do {
                            bluetoothHandler.sendChar(WRITE_GROUND_MINERALIZATION);
                            bluetoothHandler.flush();
                            bluetoothHandler.sendChar(groundMineralizationToWrite);
                        } while (bluetoothHandler.readSingleByte(TIMEOUT) != 170);
                    } catch (Exception ex) {
                        // Releasing the caller here, before reconnect blocks, keeps the waiting
                        // thread from spinning through the reconnect.
                        doneWritingGroundMineralization = true;
                        writeGroundMineralization = false;
                        reconnect();
                    }
                    doneWritingGroundMineralization = true;
                    writeGroundMineralization = false;
                    timeToSendIsAlive = 0;
                }

				// Same retry exchange as above, with the mode char as the payload.
				if (writeGroundBalanceMode) {
					try {
						do {
							bluetoothHandler.sendChar(WRITE_GROUND_BALANCE_MODE);
							bluetoothHandler.flush();
							bluetoothHandler.sendChar(groundBalanceModeToWrite);
						} while (bluetoothHandler.readSingleByte(TIMEOUT) != 170);
					} catch (Exception ex) {
						doneWritingGroundBalanceMode = true;
						writeGroundBalanceMode = false;
						reconnect();
					}
					doneWritingGroundBalanceMode = true;
					writeGroundBalanceMode = false;
					timeToSendIsAlive = 0;
				}

				// Same retry exchange, with the language char as the payload.
				if (writeLanguage) {
					try {
						do {
							bluetoothHandler.sendChar(WRITE_LANGUAGE);
							bluetoothHandler.flush();
							bluetoothHandler.sendChar(languageToWrite);
						} while (bluetoothHandler.readSingleByte(TIMEOUT) != 170);
					} catch (Exception ex) {
						doneWritingLanguage = true;
						writeLanguage = false;
						reconnect();
					}
					doneWritingLanguage = true;
					writeLanguage = false;
					timeToSendIsAlive = 0;
				}

				// Payload order is sensitivity, volume, detection mode char, reflex, then noise
				// reduction, all taken from the values staged by the setters.
				if (write) {
					try {
						do {
							bluetoothHandler.sendChar(WRITE_CONFIGURATIONS);
							bluetoothHandler.flush();
							bluetoothHandler.writeInt(sensitivityToWrite);
							bluetoothHandler.writeInt(volumeToWrite);
							bluetoothHandler.sendChar(detectionModeToWrite);
							bluetoothHandler.writeInt(reflexToWrite);
							bluetoothHandler.writeInt(noiseReductionToWrite);
						} while (bluetoothHandler.readSingleByte(TIMEOUT) != 170);
					} catch (Exception ex) {
						doneWriting = true;
						write = false;
						reconnect();
					}
					doneWriting = true;
					write = false;
					timeToSendIsAlive = 0;
				}
				// Reads have no retry loop. They send one command, then read the reply fields in
				// write-payload order, plus language, ground balance mode and mineralization on
				// '@' firmware. On '*' firmware those three keep their previous values.
				if (read) {
					try {
						bluetoothHandler.sendChar(READ_CONFIGURATIONS);
						bluetoothHandler.flush();

						sensitivityToRead = bluetoothHandler.readInt(TIMEOUT);
						volumeToRead = bluetoothHandler.readInt(TIMEOUT);
						detectionModeToRead = bluetoothHandler.readChar(TIMEOUT);
						reflexToRead = bluetoothHandler.readInt(TIMEOUT);
						noiseReductionToRead = bluetoothHandler.readInt(TIMEOUT);
						if (firmwareVersion == '@') {
							languageToRead = bluetoothHandler.readChar(TIMEOUT);
							groundBalanceModeToRead = bluetoothHandler.readChar(TIMEOUT);
							groundMineralizationToRead = bluetoothHandler.readChar(TIMEOUT);
						}

					} catch (Exception ex) {
						// Zeroed so that the getters show 0 rather than a partly read set.
						sensitivityToRead = 0;
						volumeToRead = 0;
						detectionModeToRead = 0;
						reflexToRead = 0;
						noiseReductionToRead = 0;
						languageToRead = 0;
						groundBalanceModeToRead = 0;
						doneReading = true;
						read = false;
						reconnect();
					}
					doneReading = true;
					read = false;
					timeToSendIsAlive = 0;
				}

				if (groundBalance) {
					try {
						bluetoothHandler.sendChar(GROUND_BALANCE);
						bluetoothHandler.flush();
						// The detector's one-char reply is read and thrown away. A failure here is
						// swallowed and does not lead to reconnect.
						bluetoothHandler.readChar(TIMEOUT);
					} catch (Exception ex) {
					}
					doneGroundBalance = true;
					groundBalance = false;
					timeToSendIsAlive = 0;
				}

				// Sends IS_ALIVE once more than 500 ms have passed since the last one or since the
				// last request; a failed send is ignored.
				if (SystemClock.elapsedRealtime() > (timeToSendIsAlive + 500)) {
					try {
						bluetoothHandler.sendChar(IS_ALIVE);
						timeToSendIsAlive = SystemClock.elapsedRealtime();
					} catch (Exception ex) {
					}
				}
			}
		}
	}

	/**
	 * Runs on the driver thread after a failure. It waits for the old Bluetooth thread to end,
	 * then builds a new handler and thread, because a Thread cannot be started twice. The link
	 * state ends up as the result of this single connect attempt.
	 */
	private void reconnect() {
		while (threadBluetooth.isAlive()) {

		}
		setConnected(false);
		bluetoothHandler = new BluetoothHandler();
		threadBluetooth = new Thread(bluetoothHandler);
		setConnected(bluetoothHandler.connect());
		if (isConnected()) {
			threadBluetooth.start();
		}
	}

	/**
	 * The setters only stage a value; nothing is sent until writeConfigurations runs.
	 */
	public void setSensitivity(final int value) {
		sensitivityToWrite = value;
	}

	public void setVolume(final int value) {
		volumeToWrite = value;
	}

	public void setDetectionMode(final char value) {
		detectionModeToWrite = value;
	}

	public void setReflex(final int value) {
		reflexToWrite = value;
	}

	public void setNoiseReduction(final int value) {
		noiseReductionToWrite = value;
	}

    /**
     * Blocks the caller until the driver thread finishes the language write or 2000 ms pass. On
     * timeout writeLanguage stays set, so the driver may still send it on a later pass. When not
     * connected, the value is only stored.
     */
    public void setLanguage(final char language) {
        languageToWrite = language;
        long startTime = SystemClock.elapsedRealtime();
        if (isConnected()) {
            doneWritingLanguage = false;
            writeLanguage = true;
            while (!doneWritingLanguage) {
                if (SystemClock.elapsedRealtime() > startTime
                        + 2000L) {
                    doneWritingLanguage = true;
                    return;
                }
            }
            // Cleared so that the done flag is false between requests.
            doneWritingLanguage = false;
        }
    }

	/**
	 * Same handshake with the same 2000 ms limit as setLanguage.
	 */
	public void setGroundBalanceMode(final char groundBalanceMode) {
		groundBalanceModeToWrite = groundBalanceMode;
		long startTime = SystemClock.elapsedRealtime();
		if (isConnected()) {
			doneWritingGroundBalanceMode = false;
			writeGroundBalanceMode = true;
			while (!doneWritingGroundBalanceMode) {
				if (SystemClock.elapsedRealtime() > startTime
						+ 2000L) {
					doneWritingGroundBalanceMode = true;
					return;
				}
			}
			doneWritingGroundBalanceMode = false;
		}
	}

    /**
     * Same handshake with the same 2000 ms limit as setLanguage.
     */
    public void setGroundMineralization(final char groundMineralization) {
        groundMineralizationToWrite = groundMineralization;
        long startTime = SystemClock.elapsedRealtime();
        if (isConnected()) {
            doneWritingGroundMineralization = false;
            writeGroundMineralization = true;
            while (!doneWritingGroundMineralization) {
                if (SystemClock.elapsedRealtime() > startTime
                        + 2000L) {
                    doneWritingGroundMineralization = true;
                    return;
                }
            }
            doneWritingGroundMineralization = false;
        }
    }

	/**
	 * The getters return what the last read request stored, or 0 after a failed or timed-out read.
	 */
	public int getSensitivity() {
		return sensitivityToRead;
	}

	public int getVolume() {
		return volumeToRead;
	}

	public char getDetectionMode() {
		return detectionModeToRead;
	}

	public int getReflex() {
		return reflexToRead;
	}

	public int getNoiseReduction() {
		return noiseReductionToRead;
	}

	/**
	 * Returns the language char widened to an int.
	 */
	public int getLanguage() {
		return languageToRead;
	}

	public char getGroundBalanceMode() {
		return groundBalanceModeToRead;
	}

    public char getGroundMineralization() {
        return groundMineralizationToRead;
    }

	/**
	 * Posts a read request and waits up to 2000 ms. The getters hold fresh values only if this
	 * returns without timing out; on timeout every read value is zeroed.
	 */
	public void readConfigurations() {
		long startTime = SystemClock.elapsedRealtime();
		if (isConnected()) {
			doneReading = false;
			read = true;
			while (!doneReading) {
				if (SystemClock.elapsedRealtime() > startTime
						+ 2000L) {
					doneReading = true;
					sensitivityToRead = 0;
					volumeToRead = 0;
					detectionModeToRead = 0;
					reflexToRead = 0;
					noiseReductionToRead = 0;
					languageToRead = 0;
					groundBalanceModeToRead = 0;
                    groundMineralizationToRead = 0;
					return;
				}
			}
			doneReading = false;
		}
	}

	/**
	 * Sends the staged values and waits like readConfigurations. A timeout leaves write set, so
	 * the driver may still send them later.
	 */
	public void writeConfigurations() {
		long startTime = SystemClock.elapsedRealtime();
		if (isConnected()) {
			doneWriting = false;
			write = true;
			while (!doneWriting) {
				if (SystemClock.elapsedRealtime() > startTime
						+ 2000L) {
					doneWriting = true;
					return;
				}
			}
			doneWriting = false;
		}
	}

	/**
	 * This wait has no time limit. It returns once the driver thread sets doneGroundBalance, which
	 * it does even when the exchange fails.
	 */
	public void groundBalance() {
		if (isConnected()) {
			doneGroundBalance = false;
			groundBalance = true;
			while (!doneGroundBalance) {
			}
			doneGroundBalance = false;
		}
	}

	/**
	 * Both threads start only when the link comes up, from the fresh ones that close() prepares. A
	 * second call while connected returns true without starting anything.
	 */
	public boolean connect() {
		if (!isConnected()) {
			close();
			setConnected(bluetoothHandler.connect());
			if (isConnected()) {
				threadBluetooth.start();
				threadDetectorDriver.start();
			}
			return isConnected();
		}
		return true;
	}

	public boolean isConnected() {
		return isConnected;
	}

	private void setConnected(final boolean isConnected) {
		this.isConnected = isConnected;
	}

	public void registerListener(final VariableListener listener) {
		listeners.add(listener);
	}

	public void unregisterListener(final VariableListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	public void registerOnDisconnectListener(
			final IsConnectedListener listener) {
		isConnectedListeners.add(listener);
	}

	public void unregisterOnDisconnectListener(
			final IsConnectedListener listener) {
		if (isConnectedListeners.contains(listener)) {
			isConnectedListeners.remove(listener);
		}
	}

	/**
	 * Ends the driver thread and then the link, and prepares new ones, because connect must start
	 * unstarted Threads.
	 */
	public boolean close() {
		setConnected(false);
		// Clearing isConnected lets the driver loop end. The spin returns only after the driver
		// thread has finished its current pass and left run.
		while (threadDetectorDriver.isAlive()) {
		}
		// The link is closed only after the driver thread has stopped, so the driver is not in the
		// middle of an exchange when it closes.
		bluetoothHandler.close();
		while (threadBluetooth.isAlive()) {
		}
		bluetoothHandler = new BluetoothHandler();
		threadBluetooth = new Thread(bluetoothHandler);
		threadDetectorDriver = new Thread(this);
		return true;
	}

    public char getFirmwareVersion() {
        return firmwareVersion;
    }

	public static void setPlayer(Player player) {
		Detector.player = player;
	}
}
