/*
 * Entry point: prints its arguments, checks that the system temp directory exists, then picks the
 * backend. With the arguments "test" and a path, the test implementation is used and the path
 * replaces the temp directory, which is created if missing. Otherwise an ELOoffice connection is
 * built, and the server is started with the chosen interface and directory.
 */
package de.brivetor.office.connect;

import de.brivetor.office.connect.elooffice.ELOofficeInterface;

import java.io.File;

public class Main {

	public static void main(String[] args) {
		
		if (args != null) {
			for (String arg: args) {
				System.out.println("argument: " + arg);
			}
		}
		
		final String tmpDirStr = System.getProperty("java.io.tmpdir");
		if (tmpDirStr == null) {
			System.out.println("Could not get temp directory in java.io.tmpdir.");
			System.exit(-1);
		}

		File tmpDir = new File(tmpDirStr);
		// Checked even in test mode, although the directory is replaced afterwards.
		if (!tmpDir.exists()) {
			System.out.println("Temp directory does not exists: " + tmpDir.getAbsolutePath());
			System.exit(-1);
		}
		
		final EloInterface elo;
		// Needs at least two arguments; "test" alone falls through to the ELOoffice backend.
		if (args != null && args.length > 1 && args[0].equals("test")) {
			elo = new EloInterfaceImpl();
			tmpDir = new File(args[1]);
		} else {
			elo = new ELOofficeInterface();
		}
		
		if (!tmpDir.exists()) {
			boolean dirCreated = tmpDir.mkdirs();
			if (!dirCreated) {
				System.out.println("File directory does not exist and cannot be created: " + tmpDir.getAbsolutePath());
				System.exit(-1);
			}
		}
		
		final EloMobileConnect server = new EloMobileConnect(elo, tmpDir);
		server.start();
	}

}
