/*
 * Renders a printable document into a spool file in the cache directory, opens a byte channel to
 * the printer over the configured connection, and copies the file to it once per copy. execute
 * runs on the calling thread and reports progress through setStage. cancel and reset are meant for
 * other threads: cancel interrupts the thread stored in printThread, and reset wakes execute where
 * it waits for the user between copies. For the application connection type the spool file is
 * handed to a viewer instead of a channel and is not deleted afterwards.
 */
package print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import bluetooth.BluetoothChannel;
import bluetooth.BluetoothHelper;
import bluetooth.BluetoothSwitch;

import connection.ConnectionType;
import usb.AccessoryChannel;
import usb.DeviceChannel;
import usb.PermissionReceiver;
import usb.UsbUtils;

import content.IntentFactory;
import content.SettingsStore;

import app.util.FileLogger;

import print.output.PrinterFactory;
import print.output.ReportPrinter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;

final class PrintTask extends PrintTask2 {

	private PrinterSettings settings;
	private File spoolDir;
	private File spoolFile;
	/**
	 * Volatile because cancel reads it from another thread while execute sets and clears it.
	 */
	private volatile Thread printThread;

	public PrintTask(PrintingService service, Printable document, String title, int copies) {
		super(service, document, title, copies);
		if (service == null) {
			throw new IllegalArgumentException("Service is null");
		}

		spoolDir = new File(service.getCacheDir(), "print");
		if (!spoolDir.exists()) {
			spoolDir.mkdirs();
		}
		spoolFile = new File(spoolDir, "print.txt");

		settings = new SettingsStore(service).getPrinterSettings();
		settings.commands = PrinterModel.getCommands(service, settings.model);

		// A non-null default charset of the model overrides the charset from the stored settings.
		String charset = settings.model.getDefaultCharset();
		if (charset != null) {
			settings.charset = charset;
		}
	}

	/**
	 * Returns null when no connection type is set or the type has no case here, such as the
	 * application type; execute turns that null into an IOException.
	 */
	private ByteChannel openChannel() throws IOException, InterruptedException {
		ByteChannel channel;

		if (settings.connectionType == null) {
			return null;
		}

		switch (this.settings.connectionType) {
			case NETWORK:
				final InetSocketAddress address = new InetSocketAddress(settings.networkAddress, settings.port);
				channel = net.TcpChannel.open(address);
				break;
			case WIFI_DIRECT:
				final net.wifidirect.WifiSwitch wd = new net.wifidirect.WifiSwitch(service);
				if (!wd.setEnabled(true)) {
					throw new IOException("WiFi enable timeout");
				}

				// Three attempts in all, with a five second pause after each of the first two
				// failures; the last failure is rethrown.
				int maxAttempts = 3;
				for (int attempt = 1; ; attempt++) {
					try {
						channel = net.wifidirect.WifiDirectChannel.open(service, settings.macAddress, settings.port);
						break;
					} catch (IOException ex) {
						if (attempt < maxAttempts) {
							Thread.sleep(5000);
						} else {
							throw ex;
						}
					}
				}
				break;
			case BLUETOOTH:
				final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				if (adapter == null) {
					throw new IOException("Bluetooth not supported");
				}
				final BluetoothSwitch bt = new BluetoothSwitch(service, adapter);
				if (!bt.setEnabled(true)) {
					throw new IOException("Bluetooth enable timeout");
				}

				// Discovery is cancelled before connecting, since an ongoing discovery slows down
				// a Bluetooth connection.
				adapter.cancelDiscovery();
				final BluetoothDevice device = adapter.getRemoteDevice(settings.deviceAddress);
				final int attemptLimit = 3;
				final int delay = 5000;

				// i counts the attempt in progress: with a limit of 3 the loop tries at attempts
				// 1, 2 and 3 and sleeps between them, so at most 10 seconds are spent waiting.
				int i = 1;
				while (true) {
					try {
						channel = BluetoothChannel.open(BluetoothHelper.connect(
								device,
								settings.channel,
								settings.secure,
								BluetoothHelper.DEFAULT_UUID));
						break;
					} catch (IOException ex) {
						if (++i <= attemptLimit) {
							Thread.sleep(delay);
						} else {
							throw ex;
						}
					}
				}
				break;
			case USB:
				final UsbManager manager = (UsbManager)service.getSystemService(Context.USB_SERVICE);
				if (manager == null) {
					throw new IOException("Usb service not available");
				}

				// A non-negative interface number selects the USB host path through a device;
				// otherwise the first attached accessory is used.
				if (settings.usbInterface > -1) {
					final UsbDevice usbDevice = UsbUtils.findDeviceByClass(manager, -1);
					if (usbDevice == null) {
						throw new IOException("Usb device not found");
					}

					if (!new PermissionReceiver(service, manager).requestPermission(usbDevice)) {
						throw new IOException("Usb permission denied");
					}

					channel = DeviceChannel.open(manager, usbDevice, settings.usbInterface);
					break;
				}

				final android.hardware.usb.UsbAccessory[] accessories = manager.getAccessoryList();
				if (accessories == null || accessories.length == 0) {
					throw new IOException("Usb accessory not found");
				}

				final PermissionReceiver pr = new PermissionReceiver(service, manager);
				final UsbAccessory a = accessories[0];
				if (!pr.requestPermission(a)) {
					throw new IOException("Usb permission denied");
				}

				channel = AccessoryChannel.open(manager, a);
				break;
			default:
				channel = null;
				break;
		}

		return channel;
	}

	@Override
	public void cancel() {
		if (printThread != null) {
			printThread.interrupt();
		}
	}

	@Override
	public void reset() {
		// Wakes execute from its wait for the user's answer; the call must hold the same monitor
		// as that wait.
		synchronized (this) {
			this.notify();
		}
	}

	@Override
	public void execute() {
		ByteChannel out;
		FileInputStream fis;
		FileChannel fileChannel;

		out = null;
		fis = null;
		fileChannel = null;
		printThread = Thread.currentThread();

		try {
			setStage(2, null);

			final ReportPrinter printer = PrinterFactory.createPrinter(service, document);
			printer.setFooter(job.name);
			printer.setPreferences(settings);
			printer.printReport(document, spoolFile);

			// Application output (view intent)
			if (settings.connectionType == ConnectionType.APPLICATION) {
				setStage(3, null);
				final Intent intent = IntentFactory.createViewIntent(spoolFile, "text/plain");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (IntentFactory.canResolveIntent(service, intent)) {
					service.startActivity(intent);
				}
				setStage(5, null);
				return;
			}

			// Checked before the channel is opened, so a cancel during report generation does not
			// connect to the printer.
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}

			// Open output channel
			out = openChannel();
			if (out == null) {
				throw new IOException("Could not open channel");
			}

			// Open input stream
			fis = new FileInputStream(spoolFile);

			// Obtain input file channel
			fileChannel = fis.getChannel();

			// Obtain input file size
			final long inFileSize = fileChannel.size();

			if (settings.startDelay > 0) {
				Thread.sleep(settings.startDelay);
			}
			for (int i = 0; i < job.copies; i++) {
				// Interruption is polled here only when the page height is zero; otherwise it is
				// seen only by a sleep, a wait or the transfer.
				if (settings.pageHeight == 0 && Thread.interrupted()) {
					throw new InterruptedException();
				}

				// Example with three copies, zero page height and zero copy delay: copy 1 is sent
				// at once, and before copies 2 and 3 the task reports stage 4 with true and waits
				// for reset, so the user confirms each further copy.
				if (settings.pageHeight == 0 && settings.copyDelay <= 0 && i != 0) {
					// Ask for printing another copy ...
					setStage(4, true);

					// ... and waiting for the answer
					synchronized (this) {
						this.wait();
					}
				}

				// Send file
				setStage(3, null);
				// The whole spool file is sent from offset 0 for every copy, so each copy reuses
				// the report written once above.
				fileChannel.transferTo(0, inFileSize, out);

				// Delay next copy
				job.copiesLeft--;
				// copiesLeft is lowered after each transfer, so it counts copies not yet sent; the
				// delay is skipped after the last one.
				if (job.copiesLeft > 0 && settings.copyDelay > 0) {
					Thread.sleep(settings.copyDelay);
				}
			}

			// Without a copy delay the task reports stage 4 with false after the final copy and
			// waits for reset before finishing.
			if (settings.copyDelay <= 0) {
				// Ask for printing more
				setStage(4, false);

				// Waiting for the answer
				synchronized (this) {
					this.wait();
				}
			}

			if (settings.endDelay > 0) {
				Thread.sleep(settings.endDelay);
			}

			setStage(5, null);
		} catch (final ClosedByInterruptException | InterruptedException ex) {
			// Stage 7 reports a cancel; the service ignores later jobs once it sees it.
			setStage(7, null);
		} catch (final Exception ex) {
			ex.printStackTrace();
			FileLogger.logError(ex);
			// Stage 6 passes the exception on, so the service can show it and offer a retry.
			setStage(6, ex);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (final IOException ignored) {
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (final IOException ignored) {
				}
			}
			if (fileChannel != null) {
				try {
					fileChannel.close();
				} catch (final IOException ignored) {
				}
			}
			// The spool file is kept for the application type because the started viewer still
			// reads it.
			if (spoolFile.exists() && settings.connectionType != ConnectionType.APPLICATION) {
				spoolFile.delete();
			}

			// Cleared so that a late cancel does not interrupt this thread after the job has
			// ended.
			printThread = null;
		}
	}
}
